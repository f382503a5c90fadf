/*
 * Shows one tappable emoji: setItemData reads a JSON item and displays either a remote image from
 * its "url", sized from its "width" and "height", or the Drawable stored under "drawable" when the
 * url is empty or missing. Taps and long presses on the image are passed, with the stored JSON
 * object, to one OnActionListener. ComponentIconboardEmojisRow holds eight of these cells. On each
 * setItem it calls resetItemData before setItemData only when the new JSON text differs, and it
 * registers the listener again.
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
import com.nordero.chat.Utils.UtilsScreen;

import org.json.JSONObject;

// Custom Component: emoji from Iconboard
public class ComponentIconboardEmojisItem extends LinearLayout {

    // Variables
    private Context context;
    /**
     * Holds the last object given to setItemData, or null until then. The click handlers read it
     * at tap time, so they report the item shown at that moment.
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
    private CustomImageView customImageViewEmoji;


    /**
     * Main Method
     */

    public ComponentIconboardEmojisItem(Context context) {
        this(context, null, 0);
    }

    public ComponentIconboardEmojisItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentIconboardEmojisItem(Context context, AttributeSet attrs, int defStyle) {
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
        inflater.inflate(R.layout.component_iconboard_emojis_item, this, true);

        // Map views
        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        customImageViewEmoji = (CustomImageView) findViewById(R.id.customImageViewEmoji);

        // In the layout editor preview, no data is prepared and no listeners are attached.
        if(isInEditMode() == false) {
            // Prepare data
            itemData = null;

            // Set listeners
            customImageViewEmoji.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onActionListener != null) {
                        onActionListener.onClick(itemData);
                    }
                }
            });
            customImageViewEmoji.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if(onActionListener != null) {
                        onActionListener.onLongClick(itemData);
                    }
                    // Returning true consumes the long press, so Android does not also deliver a
                    // normal click for the same touch.
                    return true;
                }
            });
        }
    }

    public JSONObject getItemData() {
        return itemData;
    }

    /**
     * itemDataValue must not be null, because its fields are read at once.
     */
    public void setItemData(JSONObject itemDataValue) {
        itemData = itemDataValue;

        // Extract data
        String imageUrlOriginal = itemData.optString("url", "");
        itemData.optString("alt", "");
        int androidWidthOriginal = itemData.optInt("width", 0);
        int androidHeightOriginal = itemData.optInt("height", 0);

        // An empty or missing url selects the drawable branch. A non-empty url loads the remote
        // image at the converted size; for example, a width of 24 is treated as 24 dp and turned
        // into pixels.
        if(imageUrlOriginal.equals("") == false) {

            // Convert the dp to px
            int androidWidth = (int) UtilsScreen.convertDpToPixel(context, androidWidthOriginal);
            int androidHeight = (int) UtilsScreen.convertDpToPixel(context, androidHeightOriginal);

            // Set url
            customImageViewEmoji.setUrl(imageUrlOriginal, androidWidth, androidHeight, null);

        } else {
            // opt returns null when "drawable" is absent, and that null is passed to the image
            // view. A value of any other type makes the cast throw ClassCastException.
            Drawable drawableValue = (Drawable) itemData.opt("drawable");
            customImageViewEmoji.setImageDrawable(drawableValue);
        }

    }

    public void resetItemData() {
        // Sets an empty URL with zero size, so the row can blank a cell before a different emoji
        // is loaded into it.
        customImageViewEmoji.setUrl("",0,0,null);
    }


    /**
     * Events
     */

    public void setOnActionListener(OnActionListener onActionListenerValue) {
        onActionListener = onActionListenerValue;
    }

}
