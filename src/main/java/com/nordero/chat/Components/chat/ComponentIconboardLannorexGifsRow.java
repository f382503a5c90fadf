/*
 * Holds one list row of two GIF cells, filled by column index from the adapter in
 * ComponentIconboardLannorexGifs. The adapter first calls resetItems, which clears, hides and
 * detaches every cell. It then calls setItem for each index that has data, which shows that cell
 * and routes its clicks through this row's listener. getNumberOfColumns returns 2, matching the
 * two cells in the items array.
 */
package com.nordero.chat.Components.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nordero.chat.R;

import org.json.JSONObject;

public class ComponentIconboardLannorexGifsRow extends LinearLayout {

    // INTERNAL
    private Context context;

    // UI
    private RelativeLayout layoutMain;
    /**
     * The order in the items array is the column index setItem expects: item0 is column 0 and
     * item1 is column 1.
     */
    private ComponentIconboardLannorexGifsItem componentIconboardLannorexGifsItem0;
    private ComponentIconboardLannorexGifsItem componentIconboardLannorexGifsItem1;

    // DATA
    private ComponentIconboardLannorexGifsItem[] componentIconboardLannorexGifsItems;

    // LISTENERS
    private OnActionListener onActionListener = null;

    // PUBLIC

    // CONSTRUCTORS
    public ComponentIconboardLannorexGifsRow(Context context) {
        this(context, null);
    }

    public ComponentIconboardLannorexGifsRow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentIconboardLannorexGifsRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context, attrs, defStyleAttr);
    }

    // INITIALIZE
    public void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_iconboard_lannorex_gifs_row, this, true);

        // UI
        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        componentIconboardLannorexGifsItem0 = (ComponentIconboardLannorexGifsItem) findViewById(R.id.componentIconboardLannorexGifsItem0);
        componentIconboardLannorexGifsItem1 = (ComponentIconboardLannorexGifsItem) findViewById(R.id.componentIconboardLannorexGifsItem1);
        // PREVIEW
        if (!isInEditMode()) {
            // Built only outside edit mode; setItem and resetItems both index into it.
            this.componentIconboardLannorexGifsItems = new ComponentIconboardLannorexGifsItem[]{
                    this.componentIconboardLannorexGifsItem0,
                    this.componentIconboardLannorexGifsItem1
            };
        }
    }

    // APIS
    public void setItem(int index, JSONObject data) {
        // The index must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException.
        ComponentIconboardLannorexGifsItem componentIconboardLannorexGifsItem = this.componentIconboardLannorexGifsItems[index];
        // Only clear the item when it shows different data
        if (componentIconboardLannorexGifsItem.getItemData() == null || !componentIconboardLannorexGifsItem.getItemData().toString().equals(data.toString())) {
            // resetItems clears the image but not the item's data, so getItemData still returns
            // the previous object. When a recycled row shows the same item, its JSON text matches
            // and this second reset is skipped.
            componentIconboardLannorexGifsItem.resetItemData();
        }
        // Data is set whether or not a reset happened, so the load and fade run again even for the
        // same item.
        componentIconboardLannorexGifsItem.setItemData(data);
        // A new forwarding listener is installed on each call, replacing the null one left by
        // resetItems. It reads the row's listener at click time.
        componentIconboardLannorexGifsItem.setOnActionListener(new ComponentIconboardLannorexGifsItem.OnActionListener() {
            @Override
            public void onClick(JSONObject data) {
                if (ComponentIconboardLannorexGifsRow.this.onActionListener != null) {
                    ComponentIconboardLannorexGifsRow.this.onActionListener.onClick(data);
                }
            }

            @Override
            public void onLongClick(JSONObject data) {
                if (ComponentIconboardLannorexGifsRow.this.onActionListener != null) {
                    ComponentIconboardLannorexGifsRow.this.onActionListener.onLongClick(data);
                }
            }
        });
        // Undoes the INVISIBLE set by resetItems for the cells that received data.
        componentIconboardLannorexGifsItem.setVisibility(VISIBLE);
    }

    public void resetItems() {
        for (int i = 0; i < this.componentIconboardLannorexGifsItems.length; i++) {
            this.componentIconboardLannorexGifsItems[i].resetItemData();
            // INVISIBLE rather than GONE keeps the empty cell's space. A lone GIF in the last row
            // therefore stays in its column width instead of spreading out.
            this.componentIconboardLannorexGifsItems[i].setVisibility(INVISIBLE);
            // Detaches the cell, so a hidden cell reports no clicks to the row.
            this.componentIconboardLannorexGifsItems[i].setOnActionListener(null);
        }
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    public static int getNumberOfColumns(Context context){
        // Fixed at 2 regardless of context; it must match the items array length, or setItem runs
        // out of bounds.
        return 2;
    }

    // LISTENERS
    public interface OnActionListener {
        void onClick(JSONObject data);

        void onLongClick(JSONObject data);
    }
}
