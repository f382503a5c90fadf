/*
 * Lays out one grid row of three category cells and binds the cell objects of a row's "columns"
 * array to them by position. Each filled cell gets a listener that passes its clicks and long
 * clicks on to the row's own listener. resetItemData hides and detaches every cell, and
 * getNumberOfColumns tells the popup how many cells to put in each row.
 */
package com.nordero.chat.Components.homeStream;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComponentPopupStreamIntroRow extends LinearLayout implements ComponentListViewDataItem {
    private ComponentListViewDataItem.OnActionListener onActionListener = null;
    private Context context;

    private RelativeLayout layoutMain;

    private ComponentPopupStreamIntroCol componentPopupStreamIntroCol0;
    private ComponentPopupStreamIntroCol componentPopupStreamIntroCol1;
    private ComponentPopupStreamIntroCol componentPopupStreamIntroCol2;

    /**
     * Cells in on-screen order; the index matches the position in the "columns" array. It is only
     * built outside edit mode.
     */
    private ComponentPopupStreamIntroCol componentPopupStreamIntroCols[];

    public ComponentPopupStreamIntroRow(Context context) {
        this(context, null);
    }

    public ComponentPopupStreamIntroRow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentPopupStreamIntroRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context, attrs, defStyleAttr);
    }

    public void init(Context context, AttributeSet attrs, int defStyleAttr) {
        this.context = context;

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.component_popup_stream_intro_row, this, true);

        this.layoutMain = (RelativeLayout) this.findViewById(R.id.layoutMain);

        this.componentPopupStreamIntroCol0 = (ComponentPopupStreamIntroCol) this.findViewById(R.id.componentPopupStreamIntroCol0);
        this.componentPopupStreamIntroCol1 = (ComponentPopupStreamIntroCol) this.findViewById(R.id.componentPopupStreamIntroCol1);
        this.componentPopupStreamIntroCol2 = (ComponentPopupStreamIntroCol) this.findViewById(R.id.componentPopupStreamIntroCol2);

        if (this.isInEditMode()) {
            return;
        }

        this.componentPopupStreamIntroCols = new ComponentPopupStreamIntroCol[]{
                this.componentPopupStreamIntroCol0,
                this.componentPopupStreamIntroCol1,
                this.componentPopupStreamIntroCol2
        };
    }

    /**
     * The row keeps none of this data itself; it only hands each cell object to the cell at the
     * same index.
     */
    @Override
    public void setItemData(JSONObject itemData) {
        JSONArray columns = itemData.optJSONArray("columns");
        // At most three columns fit; the popup groups by getNumberOfColumns so this bound holds.
        // Slots past the column count are left untouched, so in a one-cell last row, cells 1 and 2
        // stay as resetItemData left them.
        for (int i = 0; i < columns.length(); i++) {
            JSONObject itemDataColumn = columns.optJSONObject(i);

            ComponentPopupStreamIntroCol componentPopupStreamIntroCol = this.componentPopupStreamIntroCols[i];
            // Clearing before binding means no name or icon from a previously bound cell shows
            // through.
            componentPopupStreamIntroCol.resetItemData();
            componentPopupStreamIntroCol.setItemData(itemDataColumn);
            // A fresh forwarder is set on each bind and reads the row's listener at click time, so
            // a later setOnActionListener still takes effect.
            componentPopupStreamIntroCol.setOnActionListener(new OnActionListener() {
                @Override
                public void onClick(JSONObject itemData) {
                    if (ComponentPopupStreamIntroRow.this.onActionListener != null) {
                        ComponentPopupStreamIntroRow.this.onActionListener.onClick(itemData);
                    }
                    return;
                }

                @Override
                public void onLongClick(JSONObject itemData) {
                    if (ComponentPopupStreamIntroRow.this.onActionListener != null) {
                        ComponentPopupStreamIntroRow.this.onActionListener.onLongClick(itemData);
                    }
                    return;
                }

                // Retry has no meaning for a category cell, so it is not forwarded.
                @Override
                public void onClickRetry(JSONObject itemData) {
                }
            });

            componentPopupStreamIntroCol.setVisibility(View.VISIBLE);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps each cell's space, so a short last row does not reflow its
     * remaining cells.
     */
    @Override
    public void resetItemData() {
        for (int i = 0; i < this.componentPopupStreamIntroCols.length; i++) {
            ComponentPopupStreamIntroCol componentPopupStreamIntroCol = this.componentPopupStreamIntroCols[i];
            componentPopupStreamIntroCol.resetItemData();
            // Removing the listener stops a hidden cell from sending clicks for stale data.
            componentPopupStreamIntroCol.setOnActionListener(null);
            componentPopupStreamIntroCol.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    /**
     * Must match the three cell slots built in init; a larger value would make setItemData index
     * past the array.
     */
    public static int getNumberOfColumns() {
        return 3;
    }

    /**
     * Returns null because the row keeps no reference to the data passed to setItemData.
     */
    @Override
    public JSONObject getItemData() {
        return null;
    }
}
