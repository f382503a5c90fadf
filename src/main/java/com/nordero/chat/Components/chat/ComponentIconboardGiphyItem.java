/*
 * Shows a tappable gif cell, first as a still frame and then as the animated gif. setItemData
 * reads the "fixed_height_still" and "fixed_height_downsampled" objects of an image entry, starts
 * both downloads and sizes the view from the downsampled width and height. Taps and long presses
 * are forwarded with the stored JSON object. ComponentIconboardGiphyRow calls resetItemData before
 * setItemData only when the JSON text changes, and that reset is what lets the still show again
 * for a new gif.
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

// Custom Component: gif from Giphy
public class ComponentIconboardGiphyItem extends LinearLayout {

    // Variables
    private Context context;
    /**
     * Holds the last object given to setItemData, which the click handlers read at tap time.
     */
    private JSONObject itemData;
    private OnActionListener onActionListener = null;


    /**
     * Defining the events of this component
     */

    public interface OnActionListener {

        // Simple touch on the item
        void onClick(JSONObject itemData);

        // Long touch on the item
        void onLongClick(JSONObject itemData);

    }


    /**
     * Stuff to show in the custom component
     */

    // Views
    private RelativeLayout layoutMain;
    private CustomImageView customImageViewGif;
    /**
     * Created in code and never added to the layout. It only downloads the still frame, whose
     * result is copied into customImageViewGif.
     */
    private CustomImageView imageViewTemp;


    /**
     * Main Method
     */

    public ComponentIconboardGiphyItem(Context context) {
        this(context, null, 0);
    }

    public ComponentIconboardGiphyItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentIconboardGiphyItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }


    /**
     * Custom Scripting
     */

    // Init
    public void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;

        // Init the layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_iconboard_giphy_item, this, true);

        // Map views
        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        customImageViewGif = (CustomImageView) findViewById(R.id.customImageViewGif);

        if(isInEditMode() == false) {
            // Prepare data
            itemData = null;
            imageViewTemp = new CustomImageView(context);

            // Set listeners
            customImageViewGif.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onActionListener != null) {
                        onActionListener.onClick(itemData);
                    }
                }
            });
            customImageViewGif.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if(onActionListener != null) {
                        onActionListener.onLongClick(itemData);
                    }
                    // Returning true consumes the long press, so no normal click follows it.
                    return true;
                }
            });
        }
    }

    public JSONObject getItemData() {
        return itemData;
    }

    /**
     * Both "fixed_height_still" and "fixed_height_downsampled" must be JSON objects. Otherwise
     * optJSONObject returns null and the chained call throws NullPointerException.
     */
    public void setItemData(JSONObject itemDataValue) {
        itemData = itemDataValue;

        String fixedHeightStillImageUrl = itemData.optJSONObject("fixed_height_still").optString("url", "");
        itemData.optJSONObject("fixed_height_still").optInt("width", 0);
        itemData.optJSONObject("fixed_height_still").optInt("height", 0);
        String imageUrl = itemData.optJSONObject("fixed_height_downsampled").optString("url", "");
        int androidWidth = itemData.optJSONObject("fixed_height_downsampled").optInt("width", 0);
        int androidHeight = itemData.optJSONObject("fixed_height_downsampled").optInt("height", 0);

        // Fade the gif in
        Utils.performAnimationAlpha(customImageViewGif, 0L, 500L, 0f, 1f, null);

        // The still of the first frame is loaded in the temp image view and shown only while no drawable is set yet,
        // the animated gif replaces it once its download has finished.
        imageViewTemp.setUrl(fixedHeightStillImageUrl, 0, 0, new CustomImageView.OnActionListener() {
            @Override
            public void onLoadingFinished(Drawable drawable) {
                // When the same gif is set again without a reset, the gif already fills the view
                // and the still is not put back over it. After a reset the drawable is null, so
                // the still shows until the gif arrives.
                if(customImageViewGif.getDrawable() == null) {
                    customImageViewGif.setImageDrawable(drawable);
                }
            }
        });
        customImageViewGif.setUrlGif(imageUrl, false, new CustomImageView.OnActionListener() {
            @Override
            public void onLoadingFinished(Drawable drawable) {
                customImageViewGif.setImageDrawable(drawable);
            }
        });

        // Fill ratio
        customImageViewGif.setWidthRatio(1f);
        // A width ratio of 1 with height/width as the height ratio keeps the downsampled gif's
        // shape; for example, 200 high by 356 wide gives 0.562.
        customImageViewGif.setHeightRatio((float) androidHeight / (float) androidWidth);
    }

    /**
     * Alpha goes back to 1 because setItemData starts a fade from 0. The drawable is cleared so
     * that the still callback in setItemData fills the view again.
     */
    public void resetItemData() {
        // Reset images
        customImageViewGif.setAlpha(1f);
        customImageViewGif.setImageDrawable(null);
        // Reset temp image view
        imageViewTemp.setUrl(null, 0, 0, null);
    }


    /**
     * Events
     */

    public void setOnActionListener(OnActionListener onActionListenerValue) {
        onActionListener = onActionListenerValue;
    }

}
