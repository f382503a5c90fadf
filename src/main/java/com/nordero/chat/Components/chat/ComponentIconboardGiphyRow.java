package com.nordero.chat.Components.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nordero.chat.R;

import org.json.JSONObject;

// Custom Component: a row of 2 gifs from giphy
public class ComponentIconboardGiphyRow extends LinearLayout {

    // Variables
    private Context context;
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
    private ComponentIconboardGiphyItem componentIconboardGiphyItem0;
    private ComponentIconboardGiphyItem componentIconboardGiphyItem1;
    /**
     * Filled in the order of the layout ids 0 and 1, so an index into this array is the column.
     */
    private ComponentIconboardGiphyItem[] componentIconboardGiphyItems;


    /**
     * Main Method
     */

    public ComponentIconboardGiphyRow(Context context) {
        this(context, null, 0);
    }

    public ComponentIconboardGiphyRow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentIconboardGiphyRow(Context context, AttributeSet attrs, int defStyle) {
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
        inflater.inflate(R.layout.component_iconboard_giphy_row, this, true);

        // Map views
        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        componentIconboardGiphyItem0 = (ComponentIconboardGiphyItem) findViewById(R.id.componentIconboardGiphyItem0);
        componentIconboardGiphyItem1 = (ComponentIconboardGiphyItem) findViewById(R.id.componentIconboardGiphyItem1);

        if(isInEditMode() == false) {

            // Store the items in an array
            componentIconboardGiphyItems = new ComponentIconboardGiphyItem[]{ componentIconboardGiphyItem0, componentIconboardGiphyItem1 };

        }
    }

    /**
     * Number of items shown per row, used to calculate the number of rows
     * of the list in the component where this row is used.
     *
     * @param context The context of the component
     * @return The number of gifs per row
     */

    public static int getNumberOfColumns(Context context) {
        // Must equal the length of componentIconboardGiphyItems. ComponentIconboardGiphy uses it
        // both to count rows and to choose column indexes. The context is not used.
        return 2;
    }

    /**
     * index is the column, 0 or 1. itemDataValue must not be null because its text
     * form is compared.
     */
    public void setItem(int index, JSONObject itemDataValue) {

        ComponentIconboardGiphyItem componentIconboardGiphyItem = componentIconboardGiphyItems[index];

        // Reset only the data, if the item is new
        if(componentIconboardGiphyItem.getItemData() == null || componentIconboardGiphyItem.getItemData().toString().equals(itemDataValue.toString()) == false) {

            // Reset
            componentIconboardGiphyItem.resetItemData();

        }

        // Set item data
        componentIconboardGiphyItem.setItemData(itemDataValue);

        // Set action listener
        componentIconboardGiphyItem.setOnActionListener(new ComponentIconboardGiphyItem.OnActionListener() {
            @Override
            public void onClick(JSONObject itemData) {
                if(onActionListener != null) {
                    onActionListener.onClick(itemData);
                }
            }

            @Override
            public void onLongClick(JSONObject itemData) {
                if(onActionListener != null) {
                    onActionListener.onLongClick(itemData);
                }
            }
        });

        // Be sure that it is visible
        componentIconboardGiphyItem.setVisibility(VISIBLE);

    }

    /**
     * INVISIBLE keeps the column's space, so a lone gif in the last row stays in column 0. The
     * null listener makes the hidden item inert.
     */
    public void resetItems() {

        for(int i = 0; i<componentIconboardGiphyItems.length; i=i+1) {

            // Reset
            componentIconboardGiphyItems[i].resetItemData();

            // Be sure that it is invisibile and unclickable
            componentIconboardGiphyItems[i].setVisibility(INVISIBLE);
            componentIconboardGiphyItems[i].setOnActionListener(null);

        }

    }


    /**
     * Events
     */

    public void setOnActionListener(OnActionListener onActionListenerValue) {
        onActionListener = onActionListenerValue;
    }

}
