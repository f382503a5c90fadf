/*
 * A chat list row that shows a sticker message with its time, a delivery status icon, a retry
 * control and a cover layer that marks it as selected. setItemData stores the row's JSON and
 * pushes its date, checked flag and status into the child views. It takes the sticker's url and
 * size from the row's "media" JSON string, or from link attributes parsed out of the message text
 * when that string yields no object. resetItemData returns the same views to a blank state so the
 * row can be reused. Taps, long presses and retry taps are forwarded with the stored JSON to the
 * one OnActionListener, if one is set.
 */
package com.nordero.chat.Components.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.DataBase.DataBaseChat;
import com.nordero.chat.Misc.CustomImageView;
import com.nordero.chat.Misc.CustomLink;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsScreen;

import org.json.JSONObject;

/**
 * Inflates its own layout into itself, and shows its Checkable state through the visibility of the
 * cover layer.
 */
public class ComponentChatMeSticker extends RelativeLayout implements Checkable, ComponentListViewDataItem {

    // CONSTANTS
    private static final String TAG = "ComponentChatMeSticker";

    // EVENTS
    private OnActionListener onActionListener = null;

    // VARS
    // Context
    private Context context;

    // Checkable
    private boolean isChecked;

    // Data
    private JSONObject itemData;

    // Components
    private RelativeLayout layoutContent;
    private RelativeLayout layoutRetry;
    private RelativeLayout layoutDate;
    private TextView textViewDate;
    private CustomImageView customImageViewSticker;
    private RelativeLayout layoutCover;
    private ImageView imageViewStatus;

    // Init
    public ComponentChatMeSticker(Context context) {
        // Every constructor chains to the three-argument one, so init runs exactly once per
        // instance.
        this(context, null, 0);
    }

    public ComponentChatMeSticker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentChatMeSticker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle );
    }

    public void init(final Context context, AttributeSet attrs, int defStyle) {
        this.context = context;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true, the layout's views become children of this view, which is
        // why the findViewById calls below can find them.
        inflater.inflate(R.layout.component_chat_me_sticker, this, true);

        // get components
        layoutContent = (RelativeLayout) findViewById(R.id.layoutContent);
        layoutRetry = (RelativeLayout) findViewById(R.id.layoutRetry);
        layoutDate = (RelativeLayout) findViewById(R.id.layoutDate);
        textViewDate = (TextView) findViewById(R.id.textViewDate);
        customImageViewSticker = (CustomImageView) findViewById(R.id.customImageViewSticker);
        layoutCover = (RelativeLayout) findViewById(R.id.layoutCover);
        imageViewStatus = (ImageView) findViewById(R.id.imageViewStatus);

        // In the layout editor the view stops here, after the lookups but before state and
        // listeners are set up.
        if (isInEditMode()) {
            return;
        }

        itemData = null;

        isChecked = false;
        // Hides the cover at start so a new row is not shown as selected.
        setChecked(false);

        // Returning true consumes the long press, so no click is also delivered for the same
        // gesture.
        layoutContent.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ComponentChatMeSticker.this.onLongClickMessage();
                        return true;
                    }
                }
        );
        layoutContent.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ComponentChatMeSticker.this.onClickMessage();
                    }
                }
        );
        // A retry tap forwards the stored row JSON to onClickRetry, not to onClick.
        layoutRetry.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ComponentChatMeSticker.this.onClickRetry();
                    }
                }
        );
    }

    public void setDate(long date) {
        // Formatting is left to Utils.formatMillisToTime; resetItemData calls this method with -1.
        String dateString = Utils.formatMillisToTime(date);
        textViewDate.setText(dateString);
    }

    // negative sizes are passed through unchanged, others are converted from dp to pixels
    public void setStickerUrl(String stickerUrl, int width, int height) {
        // A value of 0 passes this check and is converted like any other, while a value such as -1
        // is passed on unchanged; for example, on a screen where the conversion doubles values,
        // width 120 becomes 240.
        if(width >= 0) {
            width = (int) UtilsScreen.convertDpToPixel(context, width);
        }
        if(height >= 0) {
            height = (int) UtilsScreen.convertDpToPixel(context, height);
        }

        // The view's size and the size given to setUrl are the same pixel values, so the image is
        // loaded for the size it is shown at.
        customImageViewSticker.setWidth(width);
        customImageViewSticker.setHeight(height);
        customImageViewSticker.setUrl(stickerUrl, width, height, null);
    }

    @Override
    public void setItemData(JSONObject itemData) {
        // Stored before the fields are read, so later click callbacks carry this row.
        this.itemData = itemData;

        itemData.optString("userId");
        String text = itemData.optString("text");
        long date = itemData.optLong("date");
        itemData.optString("fileId");
        itemData.optString("lineId");
        boolean isChecked = itemData.optBoolean("isChecked");
        // A missing status becomes -1, which setStatus sends to its default branch and so hides
        // both the date and the retry control.
        int status = itemData.optInt("status", -1);
        // The media entry is itself a JSON string inside the row, so it is parsed into a separate
        // object here.
        JSONObject media = UtilsJSON.createJSONObject(itemData.optString("media"));

        setDate(date);
        setChecked(isChecked);
        setStatus(status);

        if(media != null) {
            media.optString("type");
            String stickerUrl = media.optString("url");
            media.optString("alt");
            // A missing width or height reads as 0, which then converts to 0 pixels.
            int width = media.optInt("width");
            int height = media.optInt("height");
            setStickerUrl(stickerUrl, width, height);
        } else {
            // no media object: sticker attributes are read from the message text
            JSONObject linkAttributes = CustomLink.getLinkAttributes(text);
            String stickerUrl = linkAttributes.optString("url");
            linkAttributes.optString("alt");
            int width = linkAttributes.optInt("width");
            int height = linkAttributes.optInt("height");
            linkAttributes.optString("tagText");
            setStickerUrl(stickerUrl, width, height);
        }
    }

    @Override
    public void resetItemData() {
        // Clears the date, sticker and status; the checked state and the stored itemData are left
        // as they were.
        layoutContent.setVisibility(View.VISIBLE);
        setDate(-1);
        // A null url with a 0 by 0 size empties the sticker view.
        setStickerUrl(null, 0, 0);
        setStatus(-1);
    }

    @Override
    public JSONObject getItemData() {
        return itemData;
    }

    @Override
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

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

    private void onClickRetry() {
        if (onActionListener != null) {
            onActionListener.onClickRetry(itemData);
        }
    }

    // Checkable
    @Override
    public void setChecked(boolean checked) {
        isChecked = checked;
        if (checked) {
            layoutCover.setVisibility(View.VISIBLE);
        } else {
            layoutCover.setVisibility(View.GONE);
        }
        refreshDrawableState();
    }

    @Override
    public boolean isChecked() {
        return isChecked;
    }

    @Override
    public void toggle() {
        // Goes through setChecked so the cover and the flag change together.
        setChecked(!isChecked());
    }

    // Status
    public void setStatus(int status) {
        // The four delivery states set their icon and show the date row while hiding retry. The
        // unsent state hides the date and shows retry. Any other value, including -1, hides both.
        // The last two branches leave the status icon image as it was.
        switch (status) {
            case DataBaseChat.CHAT_STATUS_CREATED: { // sending
                imageViewStatus.setImageResource(R.drawable.chatstatus_sending);
                layoutDate.setVisibility(View.VISIBLE);
                layoutRetry.setVisibility(View.GONE);
                break;
            }
            case DataBaseChat.CHAT_STATUS_SENT: { // sent
                imageViewStatus.setImageResource(R.drawable.chatstatus_sent);
                layoutDate.setVisibility(View.VISIBLE);
                layoutRetry.setVisibility(View.GONE);
                break;
            }
            case DataBaseChat.CHAT_STATUS_READ: { // read
                imageViewStatus.setImageResource(R.drawable.chatstatus_read);
                layoutDate.setVisibility(View.VISIBLE);
                layoutRetry.setVisibility(View.GONE);
                break;
            }
            case DataBaseChat.CHAT_STATUS_DELIVERED: { // delivered
                imageViewStatus.setImageResource(R.drawable.chatstatus_delivered);
                layoutDate.setVisibility(View.VISIBLE);
                layoutRetry.setVisibility(View.GONE);
                break;
            }
            case DataBaseChat.CHAT_STATUS_UNSENT: { // failed, offer retry
                layoutDate.setVisibility(View.GONE);
                layoutRetry.setVisibility(View.VISIBLE);
                break;
            }
            default: {
                layoutDate.setVisibility(View.GONE);
                layoutRetry.setVisibility(View.GONE);
                break;
            }
        }
    }

}
