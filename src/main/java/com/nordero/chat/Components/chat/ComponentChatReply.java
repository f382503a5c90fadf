/*
 * Shows a preview strip for the message being replied to: sender name over a colored separator, a
 * summary line, an optional type icon and thumbnail, and a close button. setItemData looks up the
 * sender in the user cache and derives a color from the userId. It then parses the "media" JSON
 * string and, per media type, picks the icon, summary and thumbnail source, which it hands to
 * fillItemData. Closing notifies OnActionPerform and then clears the views; hideReplyView also
 * clears them while sliding out.
 */
package com.nordero.chat.Components.chat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.Components.misc.ComponentTextView;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Misc.CustomImageView;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsImage;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsShare;

import org.json.JSONObject;

public class ComponentChatReply extends RelativeLayout implements ComponentListViewDataItem {

    private Context context;
    /**
     * The message being replied to, as given to setItemData; it is null before the first call and
     * after resetItemData.
     */
    private JSONObject itemData;

    private ImageView horizantolSeparator;
    private TextView name;
    private ImageView close;
    private ComponentTextView messageText;
    private CustomImageView thumbnail;

    private ImageView messageTextIcon;


    private OnActionPerform onActionPerform;


    public ComponentChatReply(Context context) {
        this(context, null);
    }

    public ComponentChatReply(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ComponentChatReply(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;


        LayoutInflater simpleInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        simpleInflater.inflate(R.layout.component_chat_reply, this, true);

        horizantolSeparator = findViewById(R.id.imageViewVerticalLine);
        name = findViewById(R.id.username);
        messageText = findViewById(R.id.textViewMessage);
        thumbnail = findViewById(R.id.customImageViewReply);
        close = findViewById(R.id.close);
        messageTextIcon = findViewById(R.id.imageViewIcon);


        // Index 0 of the ComponentChatReply styleable chooses the close button's visibility;
        // without attributes the button keeps its layout visibility.
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ComponentChatReply);

            int iCloseVisibility = ta.getInt(0, CloseVisibility.INVISIBLE.getIntValue());
            // The button starts GONE and becomes VISIBLE only when the attribute equals 0; a
            // missing attribute defaults to 1, and 1 or any other value leaves it GONE.
            this.close.setVisibility(View.GONE);
            if (iCloseVisibility == CloseVisibility.VISIBLE.getIntValue())
                this.close.setVisibility(View.VISIBLE);

            ta.recycle();
        }


        // If running in edit mode, don't do anything fancy
        if (this.isInEditMode())
            return;


        this.close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without a listener the tap does nothing, not even a reset; with one, the
                // listener is told first and the views are cleared afterwards.
                if (onActionPerform != null) {
                    onActionPerform.onCloseClicked();
                    resetItemData();
                }
            }
        });

    }


    /**
     * Attribute values for the close button, not View visibility constants: VISIBLE is 0 and
     * INVISIBLE is 1.
     */
    private enum CloseVisibility {
        VISIBLE(0),
        INVISIBLE(1);

        private final int value;

        private CloseVisibility(int value) {
            this.value = value;
        }

        public int getIntValue() {
            return value;
        }

        public static CloseVisibility getEnum(int value) {
            for (CloseVisibility item : CloseVisibility.values()) {
                if (item.getIntValue() == value)
                    return item;
            }
            return null;
        }
    }

    /**
     * onCloseClicked fires from the close button, onItemClick from tapping the text of a link
     * preview or news reply.
     */
    public interface OnActionPerform {

        void onCloseClicked();

        void onItemClick(JSONObject itemData);
    }

    public void setOnActionPerform(OnActionPerform onActionPerform) {
        this.onActionPerform = onActionPerform;
    }


    public void setComponentColorTheme(int color) {

        this.horizantolSeparator.setBackgroundColor(color);
        this.name.setTextColor(color);

    }


    /**
     * The "media" field is a JSON string that defaults to "{}", so a reply with no media parses to
     * an empty object with type ""; that matches no case and leaves every view as it was.
     */
    @Override
    public void setItemData(final JSONObject itemData) {

        this.itemData = itemData;
        String userId = itemData.optString("userId");
        JSONObject user = DataAccessLayerUsers.getDataFromCache(userId);
        String userName = DataAccessLayerUsers.getUserName(user);
        int color = Utils.getColorForUserName(userId);
        setComponentColorTheme(color);


        JSONObject media = UtilsJSON.createJSONObject(itemData.optString("media", "{}"));
        // Drops a click handler left by a previous linkPreview or news item; only those two cases
        // add one back.
        messageText.setOnClickListener(null);

        switch (media.optString("type", "")) {

            // Photos use the base64 string in "thumbnailBase64", which fillItemData decodes to a
            // bitmap instead of loading a URL.
            case "picture":
            case "image": {

                messageTextIcon.setVisibility(View.VISIBLE);
                messageTextIcon.setImageResource(R.drawable.forward_ic_pic);

                String url = media.optString("thumbnailBase64");
                fillItemData(userName, "Photo", url, color, media);


            }
            break;
            case "video": {

                messageTextIcon.setVisibility(View.VISIBLE);
                messageTextIcon.setImageResource(R.drawable.forward_ic_mov);

                String image = media.optString("thumbnailBase64");
                fillItemData(userName, "Video", image, color, media);

            }
            break;

            // The three sticker and GIF types load their thumbnail from the "url" field as an
            // address, not from base64.
            case "sticker":
            case "lannorexGif":
            case "lannorexSticker": {
                messageTextIcon.setVisibility(View.VISIBLE);
                messageTextIcon.setImageResource(R.drawable.forward_ic_gif);

                String url = media.optString("url");
                fillItemData(userName, "GIF", url, color, media);
            }
            break;

            case "giphyGif": {
                messageTextIcon.setVisibility(View.VISIBLE);
                messageTextIcon.setImageResource(R.drawable.forward_ic_gif);

                String url = media.optJSONObject("images").optJSONObject("fixed_height_downsampled").optString("url");
                fillItemData(userName, "GIF", url, color, media);
            }
            break;

            // The empty image string makes fillItemData hide the thumbnail for text replies.
            case "text": {

                messageTextIcon.setVisibility(View.GONE);

                fillItemData(userName, itemData.optString("text"), "", color, media);

            }
            break;
            // Tapping the text of a link preview reports the whole item through onItemClick.
            case "linkPreview": {

                messageTextIcon.setVisibility(View.GONE);

                String url = media.optString("image");
                fillItemData(userName, itemData.optString("text"), url, color, media);

                messageText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        onActionPerform.onItemClick(itemData);

                    }
                });

            }
            break;

            // News replies summarize with the article title from media instead of the message
            // text.
            case "news": {

                messageTextIcon.setVisibility(View.GONE);

                String image = media.optString("imageUrl");
                String title = media.optString("title");


                fillItemData(userName, title, image, color, media);

                messageText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        onActionPerform.onItemClick(itemData);
                    }
                });

            }
            break;
            case "groupJoin": {

                messageTextIcon.setVisibility(View.GONE);

                String image = media.optString("icon");
                fillItemData(userName, itemData.optString("text"), image, color, media);
            }
            break;

            case "feedShare": {

                messageTextIcon.setVisibility(View.GONE);

                String image = media.optString("icon");
                fillItemData(userName, itemData.optString("text"), image, color, media);
            }
            break;
        }

    }

    /**
     * Fills the thumbnail by type, then writes summary, name and separator color. For example, a
     * "video" with a non-empty "thumbnailBase64" is decoded from base64, while a "news" item with
     * an "imageUrl" goes through setUrl.
     */
    private void fillItemData(String username, String messageTextText, String image, int color, JSONObject media) {

        switch (media.optString("type", "")) {

            case "groupJoin": {

                // Without an icon, a group join shows the placeholder for its chat type
                if (image == null || image.isEmpty()) {

                    // "privateGroup" and "publicGroup" each get their own placeholder; any other
                    // chatType shows the thumbnail with whatever image it already held.
                    String iconValue = media.optString("chatType");

                    thumbnail.setVisibility(View.VISIBLE);

                    if (iconValue.equals("privateGroup")) {
                        thumbnail.setImageResource(R.drawable.placeholder_group);
                    } else if (iconValue.equals("publicGroup")) {
                        thumbnail.setImageResource(R.drawable.placeholder_group_public);
                    }
                    // This break leaves the outer switch; a group join that has an icon falls
                    // through into default and loads it as a URL.
                    break;
                }
            }

            default: {
                if (image == null || image.isEmpty()) {

                    thumbnail.setVisibility(View.GONE);
                } else {

                    thumbnail.setVisibility(View.VISIBLE);
                    switch (media.optString("type", "")) {
                        case "picture":
                        case "image":
                        case "video": {
                            setThumbnail(image);
                        }
                        break;

                        default: {

                            thumbnail.setUrl(image, null, 0, 0, null);
                        }
                        break;
                    }
                }
            }
        }


        this.messageText.setText(messageTextText);
        this.name.setText(username);
        this.horizantolSeparator.setBackgroundColor(color);
    }

    /**
     * Wraps the decoded bitmap in a BitmapDrawable built with the view's resources so it uses the
     * screen density.
     */
    private void setThumbnail(String imgStr) {


        Bitmap bitmap = UtilsImage.getBitmapFromBase64(imgStr);

        BitmapDrawable drawable = new BitmapDrawable(thumbnail.getResources(), bitmap);
        thumbnail.setImageDrawable(drawable);

    }


    @Override
    public JSONObject getItemData() {
        return itemData;
    }

    @Override
    public void setOnActionListener(OnActionListener onActionListener) {
    }

    /**
     * Leaves the separator color, the close button and any text click handler as they are.
     */
    @Override
    public void resetItemData() {


        this.messageTextIcon.setVisibility(View.GONE);

        this.thumbnail.setVisibility(View.GONE);
        this.messageText.setText("");
        this.name.setText("");

        itemData = null;
    }

    /**
     * Runs only when GONE, so an INVISIBLE strip stays hidden. Visibility is set right after the
     * slide starts so it plays on screen; the end callback clears the finished animation.
     */
    public void showReplyView() {

        if (this.getVisibility() == View.GONE) {
            Utils.performAnimation(R.anim.slide_in_from_bottom, this, null, new Runnable() {
                @Override
                public void run() {
                    ComponentChatReply.this.clearAnimation();
                }
            });
            this.setVisibility(View.VISIBLE);
        }
    }

    /**
     * GONE is set only in the end callback so the strip stays shown while sliding, but its content
     * is cleared at once.
     */
    public void hideReplyView() {
        if (this.getVisibility() == View.VISIBLE) {
            Utils.performAnimation(R.anim.slide_out_to_bottom, this, null, new Runnable() {
                @Override
                public void run() {
                    ComponentChatReply.this.setVisibility(View.GONE);
                    ComponentChatReply.this.clearAnimation();
                }
            });
            resetItemData();

        }
    }

    /**
     * News items open "url", every other type "typedUrl". Reads itemData directly, so setItemData
     * must have run since the last reset.
     */
    public void onClickLinkPreview() {
        JSONObject media = UtilsJSON.createJSONObject(itemData.optString("media"));
        String type = media.optString("type");

        String url;
        switch (type) {
            case "news": {
                url = media.optString("url");
            }
            break;

            default: {
                url = media.optString("typedUrl");
            }
        }


        String origin = UtilsShare.getWebViewOriginName(itemData.optString("chatId"));
        String userId = itemData.optString("userId", "");

        Utils.openLink(context, url, url, UtilsJSON.createJSONObjectFromList("origin", origin, "userId", userId));
    }
}
