/*
 * Renders a trending article card: a title, an image loaded from a URL, and optional silhouette
 * and cover drawables sized from per-item properties. setItemData applies the "properties" object.
 * It then loads the given image, or, when the title or image is empty, fetches a link preview for
 * the "url" entry. The preview result is applied on the UI thread only if the row still holds the
 * same JSONObject. The result is then written into that object and saved through DataBaseFileChat.
 * The outcome of each image load sets the cover's visibility, falls back to a link preview, or
 * sends analytics events.
 */
package com.nordero.chat.Components.homeTrending;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.DataBase.DataBaseFileChat;
import com.nordero.chat.Misc.CustomImageView;
import com.nordero.chat.Misc.LinkPreview;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsScreen;
import com.nordero.chat.Utils.UtilsTracking;
import com.nordero.chat.Utils.UtilsUser;

import org.json.JSONObject;

public class ComponentHomeTrendingItemArticle extends LinearLayout implements ComponentListViewDataItem {

    private Context context;
    private JSONObject itemData;
    private RelativeLayout layoutMain, layoutCover, layoutContainer;
    private CustomImageView customImageView;
    private ImageView imageViewCover;
    private TextView textViewTitle;
    private ProgressBar progressBar;
    private OnActionListener onActionListener;

    public ComponentHomeTrendingItemArticle(Context context) {
        this(context, null);
    }

    public ComponentHomeTrendingItemArticle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other constructors delegate here, and the listener starts out null.
     */
    public ComponentHomeTrendingItemArticle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onActionListener = null;
        init(context, attrs, defStyleAttr);
    }

    public void init(Context context, AttributeSet attrs, int defStyleAttr) {

        this.context = context;

        // Inflate
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_home_trending_item_article, this, true);

        layoutMain              = findViewById(R.id.layoutMain);
        layoutContainer         = findViewById(R.id.layoutContainer);
        layoutCover             = findViewById(R.id.layoutCover);
        customImageView         = findViewById(R.id.customImageView);
        imageViewCover          = findViewById(R.id.imageViewCover);
        textViewTitle           = findViewById(R.id.textViewTitle);
        progressBar             = findViewById(R.id.progressBar);

        // Click
        layoutContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (onActionListener != null) {
                    // The action tag goes into itemData itself before the object reaches the
                    // listener.
                    UtilsJSON.JSONObjectPut(itemData, "action", "article");
                    onActionListener.onClick(itemData);
                }
            }
        });

        // Long click
        layoutContainer.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                if (onActionListener != null) {
                    onActionListener.onLongClick(itemData);
                }
                // Returning false reports the long press as not consumed, so the click listener
                // above can still fire when the finger lifts.
                return false;
            }
        });

        itemData = null;

    }

    @Override
    public void setItemData(JSONObject itemData) {

        this.itemData = itemData;

        String title    = this.itemData.optString("title");
        String image    = this.itemData.optString("image");
        String url      = this.itemData.optString("url");

        // -1 means "no drawable" throughout this class. It stays -1 when "properties" is absent,
        // so setImagePlaceHolder below then changes nothing.
        int silhouetteResourceId    = -1;

        JSONObject properties = this.itemData.optJSONObject("properties");

        if (properties != null) {

            // optInt returns 0 for missing sizes, so properties without them give zero width and
            // height.
            int imageHeight     = properties.optInt("imageHeight");
            int imageWidth      = properties.optInt("imageWidth");

            this.customImageView.setHeight(imageHeight);
            this.customImageView.setWidth(imageWidth);

            // Absent resource ids default to -1, which the setters turn into a cleared drawable.
            silhouetteResourceId    = properties.optInt("silhouetteResourceId", -1);
            int coverImageResourceId= properties.optInt("coverImageResourceId", -1);

            setSilhouetteResourceId(silhouetteResourceId);
            setCoverImageResourceId(coverImageResourceId);

            // The title width and the cover's minimum size follow the image size, so text and
            // cover match the image's dimensions.
            this.textViewTitle.setWidth(imageWidth);
            this.layoutCover.setMinimumWidth(imageWidth);
            this.layoutCover.setMinimumHeight(imageHeight);

            String  titleTextStyle  = properties.optString("titleTextStyle", "");
            setTitleTextStyle(titleTextStyle);

            String  trimTextFromTitle = properties.optString("trimTextFromTitle", "");

            // For example, the title "Daily news - Site" with trimTextFromTitle " - Site" becomes
            // "Daily news". replace removes every occurrence.
            if (trimTextFromTitle.length() > 0) {
                title = title.replace(trimTextFromTitle, "");
            }

        }

        setImagePlaceHolder(silhouetteResourceId);

        // With both title and image present, the image loads as server-provided, so a failed load
        // falls back to a link preview. Otherwise the link preview supplies what is missing, and
        // the title shown now may be empty.
        if (title.length() > 0 && image.length() > 0) {
            setTitle(title);
            setImage(image, true);
        } else {
            setTitle(title);
            setLinkPreviewData(url);
        }

    }

    @Override
    public JSONObject getItemData() {
        return this.itemData;
    }

    @Override
    public void resetItemData() {

        // Clearing itemData first makes any pending image callback or preview result for the old
        // data return early.
        itemData = null;

        setTitle("");
        setImagePlaceHolder(-1);
        setImage(null, false);

        setSilhouetteResourceId(-1);
        setCoverImageResourceId(-1);

        setTitleTextStyle("");

        // The cover stays hidden until a later image load delivers a drawable.
        layoutCover.setVisibility(View.GONE);
    }

    @Override
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    private void setTitle(String title) {
        textViewTitle.setText(Html.fromHtml(title));
    }

    private void setTitleTextStyle(String style) {
        // Any style other than exactly "normal", including "", gives bold #555555 text. "normal"
        // gives regular #999999 text.
        textViewTitle.setTypeface(null, style.equals("normal")? Typeface.NORMAL : Typeface.BOLD);
        textViewTitle.setTextColor(Color.parseColor(style.equals("normal")? "#999999" : "#555555"));
    }

    private void setSilhouetteResourceId(int resourceId) {
        if (resourceId == -1) {
            customImageView.setImageDrawable(null);
        } else {
            customImageView.setImageDrawable(getResources().getDrawable(resourceId));
        }
    }

    private void setCoverImageResourceId(int resourceId) {
        if (resourceId == -1) {
            imageViewCover.setImageDrawable(null);
        } else {
            imageViewCover.setImageDrawable(getResources().getDrawable(resourceId));
        }
    }

    private void setImagePlaceHolder(int resourceId) {
        // With -1 nothing is set, so any earlier placeholder remains.
        if (resourceId != -1) {
            Drawable imagePlaceHolder = getResources().getDrawable(resourceId);
            customImageView.setImagePlaceHolder(imagePlaceHolder);
        }
    }

    private void setImage(String image, final boolean isImageUrlFromServer) {

        // A null image is forwarded to clear the view, with no size or callback.
        if (image == null) {
            customImageView.setUrl(image, null, 0, 0, false, null);
            return;
        }

        // The 100 dp load size is converted to pixels for this screen.
        int imageSize = (int) UtilsScreen.convertDpToPixel(context, 100f);

        customImageView.setUrl(image, "", 0, imageSize, true, new CustomImageView.OnActionListener() {

            @Override
            public void onLoadingFinished(Drawable drawable) {

                // A loaded drawable reveals the cover layer; a failed load leaves the cover as it
                // was.
                if (drawable != null) {
                    layoutCover.setVisibility(View.VISIBLE);
                }

                // The row may have been reset while the image was loading.
                if (itemData == null) {
                    return;
                }

                String  feedId      = itemData.optString("feedId");
                String  category    = itemData.optString("category", "");
                String  url         = itemData.optString("url", "");

                // A failed server image retries through the link preview. Preview images are
                // loaded with isImageUrlFromServer false, so their failure is only reported and
                // does not request another preview.
                if (drawable == null && isImageUrlFromServer) {
                    setLinkPreviewData(url);
                } else if (drawable == null && !isImageUrlFromServer) {
                    // Throw fabric event
                    UtilsTracking.sendFeedImageFabricEvent(feedId, image, url);
                    // Throw google analytics event
                    UtilsTracking.sendGAEvent(context,
                            "ui_action_TrendImageLoad_Fail",
                            category,
                            image,
                            0L);
                } else {
                    // Throw google analytics event
                    UtilsTracking.sendGAEvent(context,
                            "ui_action_TrendImageLoad_Success",
                            category,
                            image,
                            0L);
                }

            }
        });

    }

    private void setLinkPreviewData(final String url) {

        // With no URL there is nothing to preview, so the title is emptied and the image cleared.
        if (url == null || url.length() == 0) {
            setTitle("");
            setImagePlaceHolder(-1);
            setImage(null, false);
            return;
        }

        // The object bound at request time is captured so the result can be discarded if the row
        // was reset or rebound meanwhile.
        final JSONObject requestItemData = itemData;

        new Promise()
                .then(new PromiseRunnableThen() {

                    @Override
                    public Object run(Object[] args) throws Exception {
                        // The value returned here arrives as args[0] in the next step.
                        return LinkPreview.getLinkPreview(url);
                    }

                }).then(new PromiseRunnableThen() {

            @Override
            public Object run(Object[] args) throws Exception {

                final JSONObject linkPreview = (JSONObject) args[0];

                // Views are updated on the UI thread.
                Utils.runOnUiThread(context, new Runnable() {

                    @Override
                    public void run() {

                        // The item may have been reset or replaced while the preview was loading
                        if (linkPreview == null || itemData == null || itemData != requestItemData) {
                            return;
                        }

                        String title = linkPreview.optString("title", "");
                        // A null default lets a preview without an image clear the view through
                        // setImage's null branch.
                        String image = linkPreview.optString("image", null);

                        // This is the same reference as itemData, so it also carries the title and
                        // image written below.
                        JSONObject previousItemData = itemData;

                        // The preview title is used only when no title is shown yet, so a title
                        // from the row data is kept.
                        if (textViewTitle.getText().toString().isEmpty()) {
                            setTitle(title);
                            UtilsJSON.JSONObjectPut(itemData, "title", title);
                        }

                        setImage(image, false);
                        UtilsJSON.JSONObjectPut(itemData, "image", image);

                        // The updated row is saved to the chat store of the current user and the
                        // row's "chatId".
                        String userId = UtilsUser.getUserId();
                        String chatId = itemData.optString("chatId");

                        DataBaseFileChat dataBaseFileChat = new DataBaseFileChat(userId, chatId);
                        dataBaseFileChat.updateLine(previousItemData, itemData);

                    }

                });

                return null;
            }
        }).fulfill(null);

    }

}
