/*
 * Shows an incoming GIF message and lets the user open, select or long-press it. setItemData reads
 * the GIF's URLs and size from the message's media object and resolves the chat type and sender
 * from caches. It then calls one setter per view. setImageUrl starts a preview download and the
 * full GIF download, and sizes the image to the GIF's aspect ratio. Taps and long presses on the
 * row, bubble or image go through onClickMessage or onLongClickMessage to the listener, with one
 * exception: a tap on the image outside check mode opens the GIF URL in another app. resetItemData
 * blanks the fields so the row can be rebound.
 */
package com.nordero.chat.Components.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.nordero.chat.Activities.ActivityChat;
import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.Components.misc.ComponentTextView;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatCreate;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Misc.CustomImageView;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsScreen;
import com.nordero.chat.Utils.UtilsDevice;

import org.json.JSONObject;

/**
 * Chat list row for a Lannorex GIF sent by another user. It implements Checkable so the list can
 * select it in multi-select mode, and a selected row shows layoutCover over its content.
 */
public class ComponentChatOtherLannorexGif extends RelativeLayout implements Checkable, ComponentListViewDataItem {

    /**
     * Gets each click and long click with itemData; while it is null, those events are dropped.
     */
    private OnActionListener onActionListener = null;
    private ComponentTextView componentTextViewUserName;
    private RelativeLayout layoutContent;
    private RelativeLayout layoutCover;
    private RelativeLayout layoutMain;
    private TextView textViewDate;
    private CustomImageView customImageView;
    /**
     * Hidden loader for the preview; its drawable is moved into customImageView only while that
     * view is still empty.
     */
    private CustomImageView imageViewTemp;
    private Space bubbleSpace;

    private boolean isChecked;
    /**
     * Message JSON from the last setItemData call; resetItemData does not clear it.
     */
    private JSONObject itemData;
    /**
     * URL opened when the image is tapped outside check mode; null or empty makes that tap do
     * nothing.
     */
    private String imageUrl;

    //if the class is instantiated from a Java code
    public ComponentChatOtherLannorexGif(Context context) {
        this(context, null, 0);
    }

    //if the class is instantiated from an XML layout file
    public ComponentChatOtherLannorexGif(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    // if a style attribute is set
    public ComponentChatOtherLannorexGif(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // All three constructors end here, so inflation and view binding always happen.
        init(context, attrs, defStyle);
    }

    /**
     * Kept for converting dp sizes in setItemData and for the Activity cast in the image tap
     * handler.
     */
    private Context context;
    public void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true makes this view the parent, so the findViewById lookups below search
        // the inflated children.
        inflater.inflate(R.layout.component_chat_other_lannorex_gif, this, true);

        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        layoutContent = (RelativeLayout) findViewById(R.id.layoutContent);
        textViewDate = (TextView) findViewById(R.id.textViewDate);
        componentTextViewUserName = (ComponentTextView) findViewById(R.id.componentTextViewUserName);
        customImageView = (CustomImageView) findViewById(R.id.customImageViewLannorex);
        layoutCover = (RelativeLayout) findViewById(R.id.layoutCover);
        bubbleSpace = (Space) findViewById(R.id.spaceBubbleTop);

        // Listeners, the preview loader and the initial state are set up only at runtime, not in
        // the layout editor preview.
        if (!isInEditMode()) {
            itemData = null;
            isChecked = false;
            imageUrl = null;
            imageViewTemp = new CustomImageView(context);
            // Hides layoutCover so a new row begins unselected.
            setChecked(false);


            layoutContent.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    onLongClickMessage();
                    // Returning true consumes the long press so no click is delivered after it.
                    return true;
                }
            });

            layoutContent.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickMessage();
                }
            });

            // In check mode a tap on the image acts like a tap on the row; otherwise it opens the
            // full GIF.
            customImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ActivityChat.instance.isCheckModeEnabled()) {
                        onClickMessage();
                    } else {
                        if (imageUrl != null && !imageUrl.isEmpty()) {
                            // The context must be an Activity; any other Context type throws
                            // ClassCastException here.
                            Activity a = (Activity) context;
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            Uri uri = Uri.parse(imageUrl);
                            // The explicit GIF MIME type lets the system pick a suitable viewer
                            // for the URL.
                            intent.setDataAndType(uri, "image/gif");
                            UtilsDevice.startActivityWithCheck(a, intent, false);
                        }
                    }
                }
            });

            customImageView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    onLongClickMessage();
                    return true;
                }
            });


            // The outer layout forwards taps and long presses too, so the whole row area reaches
            // the listener.
            layoutMain.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    onLongClickMessage();
                    return true;
                }
            });

            layoutMain.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickMessage();
                }
            });
        }
    }

    public void setDate(long dateInMilis) {
        String date = Utils.formatMillisToTime(dateInMilis);
        textViewDate.setText(date);
    }

    public void setUserName(String userName) {
        componentTextViewUserName.setText(userName);
    }

    public void setUserNameColor(int color) {
        componentTextViewUserName.setTextColor(color);
    }

    /**
     * Hides the sender name only when getEnum yields PRIVATE_MESSAGE; any other result, including
     * the empty value passed by resetItemData unless it maps to that type, shows it.
     */
    public void setUserNameVisibility(String chatType) {
        DataAccessLayerChatCreate.ChatType chatTypeEnum = DataAccessLayerChatCreate.ChatType.getEnum(chatType);
        if (chatTypeEnum == DataAccessLayerChatCreate.ChatType.PRIVATE_MESSAGE) {
            componentTextViewUserName.setVisibility(GONE);
        } else {
            componentTextViewUserName.setVisibility(VISIBLE);
        }
    }

    public void setImageUrl(String imageUrl, String imageUrlTemp, float width, float height) {
        this.imageUrl = imageUrl;

        // Width follows the aspect ratio at the view's height. For a height size of 240 and a GIF
        // 320 wide and 160 high, 240 / 160 * 320 gives 480. A height of 0 from resetItemData
        // leaves the width unchanged and avoids dividing by zero.
        if (height > 0) {
            customImageView.setWidth(customImageView.getHeightSize() / height * width);
        }

        // The preview is started first and shown only if the full GIF has not already filled the
        // image.
        imageViewTemp.setUrlGif(imageUrlTemp, false, new CustomImageView.OnActionListener() {
            @Override
            public void onLoadingFinished(Drawable drawable) {
                //Only sets it if the main image is not set
                if (customImageView.getDrawable() == null) {
                    customImageView.setImageDrawable(drawable);
                }
            }
        });

        customImageView.setUrlGif(imageUrl, false, new CustomImageView.OnActionListener() {
            @Override
            public void onLoadingFinished(Drawable drawable) {
                // The full GIF overwrites whatever is displayed, including an earlier preview.
                customImageView.setImageDrawable(drawable);
            }
        });
    }

    /**
     * Reads chatId, userId, date, media, isChecked and isDescendant; absent scalar keys take the
     * opt* defaults.
     */
    public void setItemData(final JSONObject itemData) {
        this.itemData = itemData;

        final String chatId = itemData.optString("chatId");
        final String userId = itemData.optString("userId");
        final String text = itemData.optString("text");
        final long date = itemData.optLong("date");
        final String fileId = itemData.optString("fileId");
        final String lineId = itemData.optString("lineId");

        final boolean isChecked = itemData.optBoolean("isChecked");
        // media arrives as a JSON string and is parsed here.
        final JSONObject media = UtilsJSON.createJSONObject(itemData.optString("media"));
        final boolean isDescendant = itemData.optBoolean("isDescendant");

        // Lannorex media is a flat object with url, previewUrl, width and height.
        final String imageUrl = media.optString("url", "");

        // Without a previewUrl the preview falls back to the full URL, so the same GIF is
        // requested by both loaders.
        final String imageUrlTemp = media.optString("previewUrl", imageUrl);
        final String singleFrameUrl = media.optString("singleFrameUrl", imageUrl);
        final double width = media.optDouble("width", 0);
        final double height = media.optDouble("height", 0);

        // The GIF's dp size is converted to pixels before setImageUrl derives the width from it.
        float fWidth = UtilsScreen.convertDpToPixel(context, (float) width);
        float fHeight = UtilsScreen.convertDpToPixel(context, (float) height);

        // Chat type and sender name come from local caches as they stand when the row is bound.
        final JSONObject chat = DataAccessLayerChats.getDataFromCache(chatId);
        final String chatType = chat.optString("chatType");

        final JSONObject otherUser = DataAccessLayerUsers.getDataFromCache(userId);
        final String userName = otherUser.optString("firstName");
        final int userNameColor = Utils.getColorForUserName(userId);

        setDate(date);
        setImageUrl(imageUrl, imageUrlTemp, fWidth, fHeight);
        setChecked(isChecked);
        setUserName(userName);
        setUserNameColor(userNameColor);
        setUserNameVisibility(chatType);
        // isDescendant true gives the rounded bubble with the top spacer hidden.
        setBubbleImage(isDescendant);
    }

    private void setBubbleImage(boolean show) {
        // Padding is captured before the background change because a background resource can
        // impose its own padding; it is restored below.
        int paddingLeft = layoutContent.getPaddingLeft();
        int paddingRight = layoutContent.getPaddingRight();
        int paddingTop = layoutContent.getPaddingTop();
        int paddingBottom = layoutContent.getPaddingBottom();

        if(show){
            layoutContent.setBackgroundResource(R.drawable.button_background_messages_chat_round_other);
            bubbleSpace.setVisibility(View.GONE);
        } else {
            layoutContent.setBackgroundResource(R.drawable.button_background_messages_chat_arrow_other);
            bubbleSpace.setVisibility(View.VISIBLE);
        }

        layoutContent.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Clears the visible fields for reuse; itemData and the checked state keep their values.
     */
    public void resetItemData() {
        layoutContent.setVisibility(VISIBLE);
        setDate(-1);
        setImageUrl(null, null, 0, 0);
        setUserName("");
        setUserNameColor(0);
        setUserNameVisibility("");
        setBubbleImage(false);
    }

    public JSONObject getItemData() {
        return this.itemData;
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    /**
     * itemData is null here until setItemData has been called.
     */
    private void onClickMessage() {
        if (onActionListener != null) {
            onActionListener.onClick(itemData);
        }
    }

    private void onLongClickMessage() {
        if (onActionListener != null) {
            onActionListener.onLongClick(itemData);
        }
    }

    @Override
    public void setChecked(boolean checked) {
        this.isChecked = checked;
        if (checked) {
            layoutCover.setVisibility(VISIBLE);
        } else {
            layoutCover.setVisibility(GONE);
        }

        // Makes the view recompute its drawable state after the checked flag changes.
        refreshDrawableState();
    }

    @Override
    public boolean isChecked() {
        return this.isChecked;
    }

    @Override
    public void toggle() {
        // Routes through setChecked so layoutCover follows the new state.
        setChecked(!isChecked());
    }
}
