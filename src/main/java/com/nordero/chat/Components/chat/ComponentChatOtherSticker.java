/*
 * Renders one sticker message from another user as a checkable list row. The list hands a message
 * JSON object to setItemData, which parses the nested media JSON for the sticker URL and size,
 * looks up the chat and the sender in caches, and pushes date, sender name, name colour, name
 * visibility, checked state and image into the inflated child views. resetItemData blanks those
 * views again, and getItemData returns the last object stored. Clicks and long clicks on the
 * content area are forwarded with that stored object to the registered OnActionListener, and the
 * checked state is shown by toggling a cover layout.
 */
package com.nordero.chat.Components.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

import org.json.JSONObject;

public class ComponentChatOtherSticker extends RelativeLayout implements Checkable, ComponentListViewDataItem {

    private static final String TAG = "ComponentChatOtherSticker";
    private Context context;
    private OnActionListener onActionListener = null;

    private RelativeLayout layoutContent;
    private TextView textViewDate;
    private ComponentTextView componentTextViewUserName;
    private CustomImageView customImageViewSticker;
    private RelativeLayout layoutCover;

    private boolean isChecked;
    private JSONObject itemData;

    public ComponentChatOtherSticker(Context context) {
        this(context, null);
    }

    public ComponentChatOtherSticker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentChatOtherSticker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Inflates the sticker layout into this view and caches its children; every setter below
     * dereferences these fields, so this must run first, which the constructors ensure. Listeners
     * and the unchecked start state are set up only outside the layout editor's edit mode.
     */
    public void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_chat_other_sticker, this, true);

        layoutContent = (RelativeLayout) findViewById(R.id.layoutContent);
        textViewDate = (TextView) findViewById(R.id.textViewDate);
        componentTextViewUserName = (ComponentTextView) findViewById(R.id.componentTextViewUserName);
        customImageViewSticker = (CustomImageView) findViewById(R.id.customImageViewSticker);
        layoutCover = (RelativeLayout) findViewById(R.id.layoutCover);

        if (!isInEditMode()) {
            itemData = null;
            isChecked = false;
            // Hides the cover so a freshly built row starts unselected.
            setChecked(false);
            layoutContent.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onLongClickMessage();
                    // Returning true consumes the long press, so it is reported only as a long
                    // click and not also as a click.
                    return true;
                }
            });
            layoutContent.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickMessage();
                }
            });
        }
    }

    public void setDate(long createdAt) {
        String date = Utils.formatMillisToTime(createdAt);
        textViewDate.setText(date);
    }

    public void setUserName(String userName) {
        componentTextViewUserName.setText(userName);
    }

    public void setUserNameColor(int color) {
        componentTextViewUserName.setTextColor(color);
    }

    /**
     * Hides the sender name only when getEnum maps chatType to PRIVATE_MESSAGE; any other result
     * shows it.
     */
    public void setUserNameVisibility(String chatType) {
        DataAccessLayerChatCreate.ChatType chatTypeEnum = DataAccessLayerChatCreate.ChatType.getEnum(chatType);
        if (chatTypeEnum == DataAccessLayerChatCreate.ChatType.PRIVATE_MESSAGE)
            componentTextViewUserName.setVisibility(View.GONE);
        else
            componentTextViewUserName.setVisibility(View.VISIBLE);
    }

    public void setStickerUrl(String url, int width, int height) {
        // negative sizes are passed through unchanged, others are converted from dp to pixels
        int widthPx = -1;
        // For example, a width of -1 is passed on as -1, while 0 (as resetItemData passes) goes
        // through the dp conversion like any positive size.
        if (width < 0)
            widthPx = width;
        else
            widthPx = (int) UtilsScreen.convertDpToPixel(context, width);

        int heightPx = -1;
        if (height < 0)
            heightPx = height;
        else
            heightPx = (int) UtilsScreen.convertDpToPixel(context, height);

        // The view gets the same pixel sizes that setUrl receives, so the image and its container
        // agree; resetItemData passes a null URL here.
        customImageViewSticker.setWidth(widthPx);
        customImageViewSticker.setHeight(heightPx);
        customImageViewSticker.setUrl(url, widthPx, heightPx, null);
    }

    @Override
    public void setItemData(JSONObject itemData) {
        this.itemData = itemData;

        String chatId = itemData.optString("chatId");
        String userId = itemData.optString("userId");
        itemData.optString("text");
        long messageDate = itemData.optLong("date");
        itemData.optString("fileId");
        itemData.optString("lineId");
        boolean messageIsChecked = itemData.optBoolean("isChecked");

        String messageMedia = itemData.optString("media");
        JSONObject mediaObject = UtilsJSON.createJSONObject(messageMedia);
        mediaObject.optString("type");
        String mediaStickerUrl = mediaObject.optString("url");
        mediaObject.optString("alt");
        int mediaStickerWidth = mediaObject.optInt("width");
        int mediaStickerHeight = mediaObject.optInt("height");

        // Chat type and sender first name come from caches keyed by the ids in the message; the
        // name colour depends only on the user id.
        JSONObject chatObject = DataAccessLayerChats.getDataFromCache(chatId);
        String chatType = chatObject.optString("chatType");

        JSONObject userObject = DataAccessLayerUsers.getDataFromCache(userId);
        String userName = userObject.optString("firstName");

        int userNameColor = Utils.getColorForUserName(userId);

        // Applying the stored isChecked value restores selection when a row is reused for another
        // message.
        setDate(messageDate);
        setChecked(messageIsChecked);
        setUserName(userName);
        setUserNameColor(userNameColor);
        setUserNameVisibility(chatType);
        setStickerUrl(mediaStickerUrl, mediaStickerWidth, mediaStickerHeight);
    }

    @Override
    public void resetItemData() {
        // Only this method touches layoutContent's visibility; checked state and the stored
        // itemData are left as they were.
        layoutContent.setVisibility(View.VISIBLE);

        setDate(-1);
        setStickerUrl(null, 0, 0);
        setUserName("");
        setUserNameColor(0);
        setUserNameVisibility("");
    }

    @Override
    public JSONObject getItemData() {
        return itemData;
    }

    @Override
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    /**
     * Both callbacks do nothing without a listener and pass itemData, which is null until
     * setItemData has run.
     */
    private void onClickMessage() {
        if (onActionListener != null)
            onActionListener.onClick(itemData);
    }

    private void onLongClickMessage() {
        if (onActionListener != null)
            onActionListener.onLongClick(itemData);
    }

    /**
     * Shows the cover layout when checked and removes it from layout when not, then asks the view
     * to recompute its drawable state.
     */
    @Override
    public void setChecked(boolean checked) {
        isChecked = checked;
        if (isChecked)
            layoutCover.setVisibility(View.VISIBLE);
        else
            layoutCover.setVisibility(View.GONE);

        refreshDrawableState();
    }

    @Override
    public boolean isChecked() {
        return isChecked;
    }

    @Override
    public void toggle() {
        // Goes through setChecked so the cover stays in step with the flag.
        setChecked(!isChecked());
    }
}
