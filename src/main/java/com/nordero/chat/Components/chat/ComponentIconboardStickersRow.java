/*
 * Shows one row of four sticker slots, fills each slot by column index from JSON data, and
 * forwards clicks and long clicks from any slot to one row-level listener. init inflates the
 * layout and gathers the four item views into an array in column order. setItem and resetItems
 * both index that array, so they rely on init having run outside the layout editor. resetItems
 * hides every slot and clears its data and listener; setItem then makes a single slot visible
 * again with new data.
 */
package com.nordero.chat.Components.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nordero.chat.R;

import org.json.JSONObject;

public class ComponentIconboardStickersRow extends LinearLayout {

    private RelativeLayout layoutMain;
    private ComponentIconboardStickersItem componentIconboardStickersItem0;
    private ComponentIconboardStickersItem componentIconboardStickersItem1;
    private ComponentIconboardStickersItem componentIconboardStickersItem2;
    private ComponentIconboardStickersItem componentIconboardStickersItem3;
    private OnActionListener onActionListener = null;

    private Context context;
    /**
     * Slots in column order 0 to 3, so the index given to setItem selects the matching column;
     * stays null in the layout editor preview.
     */
    private ComponentIconboardStickersItem[] componentIconboardStickersItems;

    public ComponentIconboardStickersRow(Context context) {

        this(context, null, 0);
    }

    public ComponentIconboardStickersRow(Context context, AttributeSet attrs) {

        this(context, attrs, 0);
    }

    public ComponentIconboardStickersRow(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {

        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_iconboard_stickers_row, this, true);

        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        componentIconboardStickersItem0 = (ComponentIconboardStickersItem) findViewById(R.id.componentIconboardStickersItem0);
        componentIconboardStickersItem1 = (ComponentIconboardStickersItem) findViewById(R.id.componentIconboardStickersItem1);
        componentIconboardStickersItem2 = (ComponentIconboardStickersItem) findViewById(R.id.componentIconboardStickersItem2);
        componentIconboardStickersItem3 = (ComponentIconboardStickersItem) findViewById(R.id.componentIconboardStickersItem3);

        // The array is built only outside the layout editor preview, and setItem and resetItems
        // depend on it.
        if( !isInEditMode() ) {

            //collect all items
            componentIconboardStickersItems = new ComponentIconboardStickersItem[] {

                componentIconboardStickersItem0,
                componentIconboardStickersItem1,
                componentIconboardStickersItem2,
                componentIconboardStickersItem3
            };
        }
    }

    /**
     * Always returns 4 whatever the context, matching the four slot views, so the index passed to
     * setItem must be 0 to 3.
     */
    public static int getNumberOfColumns(Context context) {

        //get number of columns
        return 4;
    }

    /**
     * index must be 0 to 3; any other value throws ArrayIndexOutOfBoundsException on the array
     * lookup.
     */
    public void setItem(int index, JSONObject itemData) {

        ComponentIconboardStickersItem componentIconboardStickersItem = componentIconboardStickersItems[index];

        //is a new item?
        if(componentIconboardStickersItem.getItemData() == null || !componentIconboardStickersItem.getItemData().toString().equals(itemData.toString())) {

            //reset previous item data
            componentIconboardStickersItem.resetItemData();
        }

        // The slot is reset only when its data is new or differs from itemData by JSON string
        // comparison, so binding identical data to the same slot again skips resetItemData;
        // setItemData runs in every case.
        componentIconboardStickersItem.setItemData(itemData);

        //set action listener
        componentIconboardStickersItem.setOnActionListener(new ComponentIconboardStickersItem.OnActionListener() {
            @Override
            public void onClick(JSONObject itemData) {


                // The row listener is read when the click happens, so setOnActionListener may be
                // called before or after setItem; while it is null, taps are ignored.
                if(onActionListener!=null) onActionListener.onClick(itemData);
            }

            @Override
            public void onLongClick(JSONObject itemData) {

                if(onActionListener!=null) onActionListener.onLongClick(itemData);
            }
        });

        //make visible
        componentIconboardStickersItem.setVisibility(View.VISIBLE);
    }

    /**
     * Slots become INVISIBLE rather than GONE, so they keep their space and the stickers that stay
     * visible hold their column positions.
     */
    public void resetItems() {

        int i;
        for(i=0;i<componentIconboardStickersItems.length;i++) {

            componentIconboardStickersItems[i].resetItemData();
            componentIconboardStickersItems[i].setVisibility(View.INVISIBLE);
            // Dropping the slot listener stops a hidden slot from forwarding events until setItem
            // binds it again.
            componentIconboardStickersItems[i].setOnActionListener(null);
        }
    }

    /**
     * OnActionListener
     */

    public interface OnActionListener {

        void onClick(JSONObject itemData);
        void onLongClick(JSONObject itemData);
    }

    public void setOnActionListener(OnActionListener onActionListener) {

        this.onActionListener = onActionListener;
    }
}
