/*
 * Renders one trending-news card from a JSON item. A media entry stored as a JSON string supplies
 * the image, title and text. The cached user supplies the name, the icon and a template name;
 * together with a YouTube check on the news URL, these pick a card type. The type sets the image
 * placeholder, the visible overlays and the image's height-to-width ratio, which setImage then
 * reads, so setType must run before setImage. Taps on the content, menu, plus button and user name
 * write an action, and for the first three also the tapped view, into the stored item JSON, then
 * pass that same object to the listener.
 */
package com.nordero.chat.Components.homeStream;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.Components.misc.ComponentTextView;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Misc.CustomImageView;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsScreen;

import org.json.JSONObject;

public class ComponentHomeStreamNewsItem extends RelativeLayout implements Checkable, ComponentListViewDataItem {
    /**
     * Resolves to this class's simple name, found through an anonymous class's enclosing class.
     */
    private static final String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();

    /**
     * Layout related variables. They are assigned in the init fuction via findViewById
     * and used to modfy the layout.
     */
    private RelativeLayout layoutContent;
    private CustomImageView customImageViewImage;
    private ComponentTextView componentTextViewTitle;
    private ComponentTextView componentTextViewContent;
    private CustomImageView imageViewUserIcon;
    private TextView textViewUserName;
    private ImageView imageViewMenu;
    private ImageView imageViewPlus;
    private ImageView gradientCover;
    private RelativeLayout layoutUserName;
    private RelativeLayout layoutYoutubeCover;
    private Space spaceTitle;

    /**
     * Member variables.
     */
    private Context context;
    private OnActionListener onActionListener = null;
    private JSONObject itemData;
    private boolean isChecked;
    /**
     * The current card type. It is set only through setType.
     */
    private Type type;
    /**
     * Image height as a fraction of screen width. setType resets it to 0.67 on every call and
     * raises it to 1.0 only for Instagram.
     */
    private float ratio;

    private enum Type {
        NEWS,
        YOUTUBE,
        INSTAGRAM,
        FACEBOOK,
        TWITTER,
    }

    public ComponentHomeStreamNewsItem(Context context) {
        this(context, null, 0);
    }

    public ComponentHomeStreamNewsItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentHomeStreamNewsItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs, defStyleAttr);
    }

    public void init(Context context, AttributeSet attrs, int defStyleAttr) {
        /**
         * Init member variables.
         */
        this.context = context;

        /**
         * Inflate the layout and get the layout objects.
         */
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_home_stream_news_item, this, true);

        this.layoutContent = (RelativeLayout) this.findViewById(R.id.layoutContent);
        this.customImageViewImage = (CustomImageView) this.findViewById(R.id.customImageViewImage);
        this.componentTextViewTitle = (ComponentTextView) this.findViewById(R.id.componentTextViewTitle);
        this.componentTextViewContent = (ComponentTextView) this.findViewById(R.id.componentTextViewContent);
        this.imageViewUserIcon = (CustomImageView) this.findViewById(R.id.imageViewUserIcon);
        this.textViewUserName = (TextView) this.findViewById(R.id.textViewUserName);
        this.imageViewMenu = (ImageView) this.findViewById(R.id.imageViewMenu);
        this.imageViewPlus = (ImageView) this.findViewById(R.id.imageViewPlus);
        this.gradientCover = (ImageView) this.findViewById(R.id.gradientCover);
        this.layoutYoutubeCover = (RelativeLayout) this.findViewById(R.id.layoutYoutubeCover);
        this.layoutUserName = (RelativeLayout) this.findViewById(R.id.layoutUserName);
        this.spaceTitle = (Space) this.findViewById(R.id.spaceTitle);

        // The layout preview stops here, before text selection is turned off and before any
        // listeners are attached.
        if (isInEditMode()) {
            return;
        }

        /**
         * Prepate layout.
         */
        this.itemData = null;
        isChecked = false;
        setChecked(isChecked);

        this.componentTextViewTitle.setTextSelectionEnabled(false);
        this.componentTextViewContent.setTextSelectionEnabled(false);

        layoutContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickContent();
            }
        });
        imageViewMenu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickMenu();
            }
        });
        imageViewPlus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickPlus();
            }
        });
        layoutUserName.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickUserName();
            }
        });
    }

    /**
     * Checkable
     */

    @Override
    public void setChecked(boolean checked) {
        isChecked = checked;
        // Asks the view to recompute its drawable state after every change, including the change
        // made by toggle.
        refreshDrawableState();
    }

    @Override
    public boolean isChecked() {
        return isChecked;
    }

    @Override
    public void toggle() {
        boolean checked = isChecked();
        setChecked(!checked);
    }

    /**
     * ComponentListitemData
     */

    @Override
    public void setItemData(JSONObject data) {

        /**
         * Extract data from the JSONObject.
         */
        this.itemData = data;
        String chatId = this.itemData.optString("chatId");
        String userId = this.itemData.optString("userId");
        boolean isChecked = this.itemData.optBoolean("isChecked");
        // The media entry is read as a string and parsed into its own object, whose keys then fill
        // the card.
        JSONObject media = UtilsJSON.createJSONObject(this.itemData.optString("media"));
        String type = media.optString("type");
        String url = media.optString("url", null);
        String newsUrl = media.optString("newsUrl", null);
        String imageUrl = media.optString("imageUrl", "");
        // The null defaults let setTitle and setContent hide their views when a key is absent. A
        // missing imageUrl becomes an empty string instead.
        String title = media.optString("title", null);
        String content = media.optString("content", null);

        JSONObject user = DataAccessLayerUsers.getDataFromCache(userId);
        String userName = DataAccessLayerUsers.getUserName(user);
        // Stays null when no cached user is found, which keeps the user icon hidden in
        // setUserIconUrl.
        String userIconUrl = null;
        String contentTemplate = "";
        if (user != null) {
            userIconUrl = user.optString("icon");
            contentTemplate = user.optString("trendingName");
        }

        // A YouTube news URL takes priority over the template name. Otherwise trendingName must
        // equal one of three exact strings, and any other value, including the case where no user
        // was found, gives NEWS.
        if (Utils.isYoutubeUrl(newsUrl)) {
            setType(Type.YOUTUBE);
        } else {
            if (contentTemplate.equals("Top_trending_instagram_posts")) {
                setType(Type.INSTAGRAM);
            } else if (contentTemplate.equals("Top_trending_news_from_Twitter")) {
                setType(Type.TWITTER);
            } else if (contentTemplate.equals("Top_trending_Facebook_posts")) {
                setType(Type.FACEBOOK);
            } else {
                setType(Type.NEWS);
            }
        }

        /**
         * Set data to the layout.
         */
        setChecked(isChecked);
        // setType has already run, so the image is sized with this item's ratio. The user icon URL
        // is the fallback if the main image fails to load.
        setImage(imageUrl, userIconUrl);
        setTitle(title);
        setContent(content);
        setUserName(userName);
        setUserIconUrl(userIconUrl);

    }

    @Override
    public void resetItemData() {
        this.itemData = null;

        setChecked(false);
        setImage(null, null);
        setTitle(null);
        setContent(null);
        setUserName(null);
        setUserIconUrl(null);
        // setType(NEWS) restores the default ratio, placeholder and overlays for the next item.
        setType(Type.NEWS);
    }

    @Override
    public JSONObject getItemData() {
        return this.itemData;
    }

/**
     * API
     */

    public void setImage(String url, final String fallbackUrl) {
        // Example: a 1080-pixel-wide screen with ratio 0.67 gives 723.6, which the cast cuts to
        // 723 pixels high. An Instagram card with ratio 1.0 gets 1080.
        float width = UtilsScreen.getScreenSize(context).widthPixels;
        float height = ratio * width;
        customImageViewImage.setWidth(width);
        customImageViewImage.setHeight((int)height);

        final int defaultHeight = (int) UtilsScreen.convertDpToPixel(context, 100);
        // Both loads pass a default height of 100 dp in pixels. A failed load hands the listener a
        // null drawable, which loads the fallback URL once with no listener, so a failing fallback
        // is not retried.
        customImageViewImage.setUrl(url, "", 0, defaultHeight, true, new CustomImageView.OnActionListener() {
            @Override
            public void onLoadingFinished(Drawable drawable) {
                if (drawable == null) {
                    customImageViewImage.setUrl(fallbackUrl, "", 0, defaultHeight, true, null);
                }
            }
        });
    }

    @Override
    public void setOnActionListener(OnActionListener onActionListener) {

        this.onActionListener = onActionListener;
    }

    /**
     * API
     */
    public void setTitle(String title) {
        // A null title hides the view. Any other value, even an empty one, is parsed as HTML and
        // shown.
        if (title == null) {
            componentTextViewTitle.setVisibility(View.GONE);
        } else {
            componentTextViewTitle.setText(Html.fromHtml(title));
            componentTextViewTitle.setVisibility(View.VISIBLE);
        }
    }

    public void setContent(String content) {
        if (content == null) {
            componentTextViewContent.setVisibility(View.GONE);
        } else {
            componentTextViewContent.setText(Html.fromHtml(content));
            componentTextViewContent.setVisibility(View.VISIBLE);
        }
    }

    public void setUserIconUrl(String url) {
        // The icon is hidden first, so a null URL leaves it hidden even when the previous item
        // showed one.
        imageViewUserIcon.setVisibility(View.GONE);

        if (url == null)
            return;

        imageViewUserIcon.setVisibility(View.VISIBLE);
        imageViewUserIcon.setUrl(url, null, 0, 0, true, null);
    }

    public void setUserName(String userName) {
        // As with the icon, the name is hidden first, and only a non-null name shows it again.
        textViewUserName.setVisibility(View.GONE);

        if (userName == null) {
            return;
        }

        textViewUserName.setVisibility(View.VISIBLE);
        textViewUserName.setText(userName);
    }

    /**
     * Callbacks
     */

    private void onClickContent() {
        if (onActionListener != null) {
            // The stored item itself is changed by writing the action and the tapped view into it.
            // getItemData afterwards still carries the keys from the last click.
            UtilsJSON.JSONObjectPut(itemData,"action", "content");
            UtilsJSON.JSONObjectPut(itemData, "imageView", customImageViewImage);
            onActionListener.onClick(itemData);
        }
    }

    private void onClickMenu() {
        if (onActionListener != null) {
            UtilsJSON.JSONObjectPut(itemData, "action", "menu");
            // The menu icon, not the main image, is passed as the tapped view.
            UtilsJSON.JSONObjectPut(itemData, "imageView", imageViewMenu);
            onActionListener.onClick(itemData);
        }
    }

    private void onClickPlus() {
        if (onActionListener != null) {
            UtilsJSON.JSONObjectPut(itemData, "action", "plus");
            UtilsJSON.JSONObjectPut(itemData, "imageView", imageViewPlus);
            onActionListener.onClick(itemData);
        }
    }

    private void setType(Type type) {
        this.type = type;
        // Each call first restores the defaults: YouTube cover hidden, gradient shown, title
        // spacer hidden and ratio 0.67. A reused view therefore never keeps a previous type's
        // overlays.
        layoutYoutubeCover.setVisibility(View.GONE);
        gradientCover.setVisibility(View.VISIBLE);
        spaceTitle.setVisibility(View.GONE);
        this.ratio = 0.67f;

        switch (type) {
            case NEWS:
                this.customImageViewImage.setImagePlaceHolder(context.getResources().getDrawable(R.drawable.trending_news_placeholder));
                break;

            case YOUTUBE:
                this.customImageViewImage.setImagePlaceHolder(context.getResources().getDrawable(R.drawable.trending_youtube_placeholder));
                // YouTube cards swap the gradient for the YouTube cover and show the title spacer.
                layoutYoutubeCover.setVisibility(View.VISIBLE);
                gradientCover.setVisibility(View.GONE);
                spaceTitle.setVisibility(View.VISIBLE);
                break;

            case INSTAGRAM:
                // Only Instagram cards use a square image.
                this.ratio = 1.0f;
                this.customImageViewImage.setImagePlaceHolder(context.getResources().getDrawable(R.drawable.trending_instagram_placeholder));
                break;

            case FACEBOOK:
                this.customImageViewImage.setImagePlaceHolder(context.getResources().getDrawable(R.drawable.trending_facebook_placeholder));
                break;

            case TWITTER:
                this.customImageViewImage.setImagePlaceHolder(context.getResources().getDrawable(R.drawable.trending_twitter_placeholder));
                break;
        }
    }

    private void onClickUserName() {
        if (onActionListener != null) {
            // Only the action is written for this tap; no view is added.
            UtilsJSON.JSONObjectPut(itemData, "action", "userName");
            onActionListener.onClick(itemData);
        }
    }

}
