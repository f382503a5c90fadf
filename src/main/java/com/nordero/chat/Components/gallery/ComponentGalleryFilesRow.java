/*
 * Lays out one row of up to three file cells and turns each cell's click events into row callbacks
 * that also pass the cell. setItem binds JSON to a column index and makes that cell visible.
 * resetItems clears, hides and unhooks every cell, so a caller resets a row and then fills the
 * columns it has data for. The cell array is built only outside the layout editor, so setItem and
 * resetItems depend on normal runtime construction.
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

public class ComponentGalleryFilesRow extends LinearLayout {

    private RelativeLayout layoutMain;

    private ComponentGalleryFilesItem componentGalleryFilesItem0;
    private ComponentGalleryFilesItem componentGalleryFilesItem1;
    private ComponentGalleryFilesItem componentGalleryFilesItem2;

    /**
     * Maps a column index from 0 to 2 to its cell. setItem indexes it directly, so an index
     * outside that range throws.
     */
    private ComponentGalleryFilesItem[] componentGalleryFilesItems;

    private OnActionListener onActionListener = null;

    public interface OnActionListener{
        void onClick(JSONObject data, ComponentGalleryFilesItem componentGalleryFilesItem);
        void onLongClick(JSONObject data, ComponentGalleryFilesItem componentGalleryFilesItem);
    }

    private Context context;

    public ComponentGalleryFilesRow(Context context) {
        this(context, null, 0);
    }

    public ComponentGalleryFilesRow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentGalleryFilesRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs, defStyle);
    }

    public void init(Context context, AttributeSet attrs, int defStyle){
        this.context = context;

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.component_gallery_files_row, this, true);

        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);

        componentGalleryFilesItem0 = (ComponentGalleryFilesItem) findViewById(R.id.componentGalleryItem0);
        componentGalleryFilesItem1 = (ComponentGalleryFilesItem) findViewById(R.id.componentGalleryItem1);
        componentGalleryFilesItem2 = (ComponentGalleryFilesItem) findViewById(R.id.componentGalleryItem2);

        if(!isInEditMode()) {
            componentGalleryFilesItems = new ComponentGalleryFilesItem[]{
                    componentGalleryFilesItem0,
                    componentGalleryFilesItem1,
                    componentGalleryFilesItem2,
            };
        }
    }

    /**
     * The cell is reset only when it has no data or the new JSON serializes differently. Rebinding
     * identical content, for example the same file with the same isSelected value, keeps the
     * current image instead of clearing it first.
     */
    public void setItem(int i, JSONObject itemData){
        final ComponentGalleryFilesItem componentGalleryFilesItem = componentGalleryFilesItems[i];

        if(componentGalleryFilesItem.getItemData() == null || !componentGalleryFilesItem.getItemData().toString().equals(itemData.toString())) {
            componentGalleryFilesItem.resetItemData();
        }

        componentGalleryFilesItem.setItemData(itemData);
        // A new listener is set on each bind. It captures this cell and forwards to whatever row
        // listener is set at click time, so setOnActionListener may be called before or after
        // setItem.
        componentGalleryFilesItem.setOnActionListener(new ComponentGalleryFilesItem.OnActionListener() {
            @Override
            public void onClick(JSONObject data) {
                if(onActionListener != null){
                    onActionListener.onClick(data, componentGalleryFilesItem);
                }
            }

            @Override
            public void onLongClick(JSONObject data) {
                if(onActionListener != null){
                    onActionListener.onLongClick(data, componentGalleryFilesItem);
                }
            }
        });

        // Reverses the INVISIBLE set by resetItems.
        componentGalleryFilesItem.setVisibility(View.VISIBLE);

    }
    public void resetItems(){

        for (int i = 0; i < componentGalleryFilesItems.length; i++) {
            componentGalleryFilesItems[i].resetItemData();
            // INVISIBLE rather than GONE keeps the empty cell's space, so the filled cells stay in
            // their columns.
            componentGalleryFilesItems[i].setVisibility(View.INVISIBLE);
            // Dropping the listener stops taps on an empty cell from reaching the row listener.
            componentGalleryFilesItems[i].setOnActionListener(null);
        }

    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    /**
     * The context argument is not read. The count matches the three cells in the row layout.
     */
    public static int getNumberOfColumns(Context context)
    {
        return 3;
    };
}
