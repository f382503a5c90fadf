/*
 * Lays out one row of two folder cells and turns each cell's click events into row callbacks that
 * also pass the cell. It follows the same pattern as the file row. setItem binds a folder JSON to
 * column 0 or 1 and shows the cell, and resetItems blanks, hides and unhooks both cells.
 * getNumberOfColumns reports how many folders fit in one row. The cell array exists only at
 * runtime, not in the layout editor preview.
 */
package com.nordero.chat.Components.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nordero.chat.R;

import org.json.JSONObject;

public class ComponentGalleryFoldersRow extends LinearLayout {

    private RelativeLayout layoutMain;

    private ComponentGalleryFoldersItem componentGalleryFoldersItem0;
    private ComponentGalleryFoldersItem componentGalleryFoldersItem1;

    /**
     * Maps a column index, 0 or 1, to its cell. Any other index throws in setItem.
     */
    private ComponentGalleryFoldersItem[] componentGalleryFoldersItems;

    private OnActionListener onActionListener = null;

    public interface OnActionListener{
        void onClick(JSONObject data, ComponentGalleryFoldersItem componentGalleryFoldersItem);
        void onLongClick(JSONObject data, ComponentGalleryFoldersItem componentGalleryFoldersItem);
    }

    private Context context;

    public ComponentGalleryFoldersRow(Context context) {
        this(context, null, 0);
    }

    public ComponentGalleryFoldersRow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentGalleryFoldersRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs, defStyle);
    }

    public void init(Context context, AttributeSet attrs, int defStyle){
        this.context = context;

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.component_gallery_folders_row, this, true);

        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);

        componentGalleryFoldersItem0 = (ComponentGalleryFoldersItem) findViewById(R.id.componentGalleryItem0);
        componentGalleryFoldersItem1 = (ComponentGalleryFoldersItem) findViewById(R.id.componentGalleryItem1);

        if(!isInEditMode()) {
            componentGalleryFoldersItems = new ComponentGalleryFoldersItem[]{
                    componentGalleryFoldersItem0,
                    componentGalleryFoldersItem1,
            };
        }
    }

    public void setItem(int i, JSONObject itemData){
        final ComponentGalleryFoldersItem componentGalleryFoldersItem = componentGalleryFoldersItems[i];

        // Reset runs only when the cell is empty or the serialized JSON differs. With the same
        // content, the shown thumbnail and labels stay, and setItemData then rebinds, reusing a
        // cached thumbnail when one exists.
        if(componentGalleryFoldersItem.getItemData() == null || !componentGalleryFoldersItem.getItemData().toString().equals(itemData.toString())) {
            componentGalleryFoldersItem.resetItemData();
        }

        componentGalleryFoldersItem.setItemData(itemData);
        // Created again on each bind so it captures this cell. The row listener is read when the
        // click happens, not when it is bound.
        componentGalleryFoldersItem.setOnActionListener(new ComponentGalleryFoldersItem.OnActionListener() {
            @Override
            public void onClick(JSONObject data) {
                if(onActionListener != null){
                    onActionListener.onClick(data, componentGalleryFoldersItem);
                }
            }

            @Override
            public void onLongClick(JSONObject data) {
                if(onActionListener != null){
                    onActionListener.onLongClick(data, componentGalleryFoldersItem);
                }
            }
        });

        // Reverses the INVISIBLE set by resetItems.
        componentGalleryFoldersItem.setVisibility(View.VISIBLE);

    }
    public void resetItems(){

        for (int i = 0; i < componentGalleryFoldersItems.length; i++) {
            componentGalleryFoldersItems[i].resetItemData();
            // INVISIBLE keeps the slot's space, so a lone folder in the last row stays in its own
            // column.
            componentGalleryFoldersItems[i].setVisibility(View.INVISIBLE);
            // Unhooking stops taps on a hidden cell from reaching the row listener.
            componentGalleryFoldersItems[i].setOnActionListener(null);
        }

    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    /**
     * The context argument is unused. Two matches the two cells in the row layout.
     */
    public static int getNumberOfColumns(Context context)
    {
        return 2;
    };

}
