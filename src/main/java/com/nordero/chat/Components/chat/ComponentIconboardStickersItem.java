/*
 * Shows one sticker cell. It loads the item's "url" into a CustomImageView at a size taken from
 * the item's width and height converted from dp to pixels. Clicks and long clicks report the
 * itemData held at that moment. resetItemData blanks the image by loading an empty url and leaves
 * itemData as it was.
 */
package com.nordero.chat.Components.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nordero.chat.Misc.CustomImageView;
import com.nordero.chat.R;
import com.nordero.chat.Utils.UtilsScreen;

import org.json.JSONObject;

public class ComponentIconboardStickersItem extends LinearLayout {

    // INTERNAL
    private Context context;

    // UI
    private RelativeLayout layoutMain;
    /**
     * The only image in the cell; it receives both the loaded sticker and the click listeners.
     */
    private CustomImageView customImageViewSticker;

    // DATA
    private JSONObject itemData;

    // LISTENERS
    private OnActionListener onActionListener = null;

    // PUBLIC

    // CONSTRUCTORS
    public ComponentIconboardStickersItem(Context context) {
        this(context, null);
    }

    public ComponentIconboardStickersItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentIconboardStickersItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context, attrs, defStyleAttr);
    }

    // INITIALIZE
    public void init(Context context, AttributeSet attrs, int defStyle) {
        // Kept for the dp-to-pixel conversion in setItemData.
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_iconboard_stickers_item, this, true);

        // UI
        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        customImageViewSticker = (CustomImageView) findViewById(R.id.customImageViewSticker);
        // PREVIEW
        if (!isInEditMode()) {
            // Null until setItemData, so an early click reports null.
            this.itemData = null;
            customImageViewSticker.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ComponentIconboardStickersItem.this.onActionListener != null) {
                        ComponentIconboardStickersItem.this.onActionListener.onClick(ComponentIconboardStickersItem.this.itemData);
                    }
                }
            });
            customImageViewSticker.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (ComponentIconboardStickersItem.this.onActionListener != null) {
                        ComponentIconboardStickersItem.this.onActionListener.onLongClick(ComponentIconboardStickersItem.this.itemData);
                    }
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }
    }

    // APIS
    public JSONObject getItemData() {
        return this.itemData;
    }

    public void setItemData(JSONObject itemData) {
        // Stored before loading, so clicks during loading report this item.
        this.itemData = itemData;
        String url = itemData.optString("url", "");
        String alt = itemData.optString("alt", "");
        // A missing width or height becomes 0, which is passed on as a zero target size.
        int width = itemData.optInt("width", 0);
        int height = itemData.optInt("height", 0);
        // Sticker size is given in dp
        int widthScaled = (int) UtilsScreen.convertDpToPixel(this.context, width);
        int heightScaled = (int) UtilsScreen.convertDpToPixel(this.context, height);
        // No load callback is given, so nothing here reacts when the image finishes.
        customImageViewSticker.setUrl(url, widthScaled, heightScaled, null);
    }

    public void resetItemData() {
        // Only the image is cleared; getItemData still returns the previous item after this call.
        customImageViewSticker.setUrl("", 0, 0, null);
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        // Replaced or cleared by whoever owns the cell; it is read at click time.
        this.onActionListener = onActionListener;
    }

    // LISTENERS
    public interface OnActionListener {
        void onClick(JSONObject data);

        void onLongClick(JSONObject data);
    }
}
