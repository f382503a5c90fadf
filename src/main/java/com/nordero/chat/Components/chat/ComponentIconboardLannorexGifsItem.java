/*
 * Shows one GIF cell. It fills the view with a still frame first and then the animated preview,
 * and sizes it by the item's height-to-width ratio. setItemData starts both loads. The still frame
 * goes through the off-screen imageViewTemp and is copied into the visible view only if nothing is
 * drawn there yet, while setUrlGif loads the animation straight into the visible view. Clicks and
 * long clicks report whatever itemData holds at that moment. resetItemData blanks the drawable,
 * which the still-frame check depends on when the cell is reused.
 */
package com.nordero.chat.Components.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nordero.chat.Misc.CustomImageView;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;

import org.json.JSONObject;

public class ComponentIconboardLannorexGifsItem extends LinearLayout {

    // INTERNAL
    private Context context;

    // UI
    private RelativeLayout layoutMain;
    /**
     * The visible image, which receives both the still frame and the animated GIF.
     */
    private CustomImageView customImageViewGif;

    /**
     * Created in init and not added to any layout. It serves only to load the still frame, so that
     * load can't overwrite the visible view by itself.
     */
    private CustomImageView imageViewTemp;

    // DATA
    private JSONObject itemData;

    // LISTENERS
    private OnActionListener onActionListener = null;

    // PUBLIC

    // CONSTRUCTORS
    public ComponentIconboardLannorexGifsItem(Context context) {
        this(context, null);
    }

    public ComponentIconboardLannorexGifsItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentIconboardLannorexGifsItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context, attrs, defStyleAttr);
    }

    // INITIALIZE
    public void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_iconboard_lannorex_gifs_item, this, true);

        // UI
        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        customImageViewGif = (CustomImageView) findViewById(R.id.customImageViewGif);
        // PREVIEW
        if (!isInEditMode()) {
            // Stays null until setItemData, so a click before any data is set reports null.
            this.itemData = null;

            // Created only outside edit mode; setItemData and resetItemData rely on it existing.
            this.imageViewTemp = new CustomImageView(context);

            customImageViewGif.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ComponentIconboardLannorexGifsItem.this.onActionListener != null) {
                        ComponentIconboardLannorexGifsItem.this.onActionListener.onClick(ComponentIconboardLannorexGifsItem.this.itemData);
                    }
                }
            });
            customImageViewGif.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (ComponentIconboardLannorexGifsItem.this.onActionListener != null) {
                        ComponentIconboardLannorexGifsItem.this.onActionListener.onLongClick(ComponentIconboardLannorexGifsItem.this.itemData);
                    }
                    // Returning true consumes the long press, so no ordinary click follows it.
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
        // Stored before loading starts, so a click during loading already reports the new item.
        this.itemData = itemData;
        // GIF
        String url = itemData.optString("url", "");
        // The animated source is read from "previewUrl" and the still frame from "singleFrameUrl".
        // Missing keys give empty strings.
        String urlGif = itemData.optString("previewUrl", "");
        String alt = itemData.optString("alt", "");
        String previewUrl = itemData.optString("singleFrameUrl", "");
        int width = itemData.optInt("width", 0);
        int height = itemData.optInt("height", 0);

        // Runs the alpha animation each time data is set, including when a row is refilled with
        // the same item.
        Utils.performAnimationAlpha(customImageViewGif, 0, 500, 0F, 1, null);

        // The single frame only fills the view while the animated gif is not loaded yet
        imageViewTemp.setUrl(previewUrl, 0, 0, new CustomImageView.OnActionListener() {
            @Override
            public void onLoadingFinished(Drawable drawable) {
                // If the animated GIF arrived first, the still frame is discarded instead of
                // covering it.
                if (customImageViewGif.getDrawable() == null) {
                    customImageViewGif.setImageDrawable(drawable);
                }
            }
        });
        customImageViewGif.setUrlGif(urlGif, false, new CustomImageView.OnActionListener() {
            @Override
            public void onLoadingFinished(Drawable drawable) {
                // The animated result always replaces what is shown, including a still frame that
                // is already there.
                customImageViewGif.setImageDrawable(drawable);
            }
        });
        customImageViewGif.setWidthRatio(1f);
        // Width is fixed at ratio 1 and height follows the item's ratio: 200 x 150 gives 0.75. A
        // width of 0 or a missing width gives 1, a square, and avoids dividing by zero.
        customImageViewGif.setHeightRatio(width > 0 ? (float) height / (float) width : 1f);
    }

    public void resetItemData() {
        // Restores alpha and clears the drawable, so the next setItemData starts from an empty
        // view and the still-frame check can apply. itemData itself is not cleared.
        customImageViewGif.setAlpha(1f);
        customImageViewGif.setImageDrawable(null);
        imageViewTemp.setUrl(null, 0, 0, null);
    }

    /**
     * The row replaces this in setItem and sets it to null in resetItems.
     */
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    // LISTENERS
    public interface OnActionListener {
        void onClick(JSONObject data);

        void onLongClick(JSONObject data);
    }
}
