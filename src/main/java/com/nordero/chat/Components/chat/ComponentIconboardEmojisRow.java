package com.nordero.chat.Components.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nordero.chat.R;

import org.json.JSONObject;

// Custom Component: a row of 8 emojis from Iconboard
public class ComponentIconboardEmojisRow extends LinearLayout {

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
    private ComponentIconboardEmojisItem componentIconboardEmojisItem0;
    /**
     * Filled in the same order as the layout ids 0 to 7, so an index into this array is the
     * column.
     */
    private ComponentIconboardEmojisItem[] componentIconboardEmojisItems;
    private ComponentIconboardEmojisItem componentIconboardEmojisItem1;
    private ComponentIconboardEmojisItem componentIconboardEmojisItem2;
    private ComponentIconboardEmojisItem componentIconboardEmojisItem3;
    private ComponentIconboardEmojisItem componentIconboardEmojisItem4;
    private ComponentIconboardEmojisItem componentIconboardEmojisItem5;
    private ComponentIconboardEmojisItem componentIconboardEmojisItem6;
    private ComponentIconboardEmojisItem componentIconboardEmojisItem7;


    /**
     * Main Method
     */

    public ComponentIconboardEmojisRow(Context context) {
        this(context, null, 0);
    }

    public ComponentIconboardEmojisRow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentIconboardEmojisRow(Context context, AttributeSet attrs, int defStyle) {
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
        inflater.inflate(R.layout.component_iconboard_emojis_row, this, true);

        // Map views
        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        componentIconboardEmojisItem0 = (ComponentIconboardEmojisItem) findViewById(R.id.componentIconboardEmojisItem0);
        componentIconboardEmojisItem1 = (ComponentIconboardEmojisItem) findViewById(R.id.componentIconboardEmojisItem1);
        componentIconboardEmojisItem2 = (ComponentIconboardEmojisItem) findViewById(R.id.componentIconboardEmojisItem2);
        componentIconboardEmojisItem3 = (ComponentIconboardEmojisItem) findViewById(R.id.componentIconboardEmojisItem3);
        componentIconboardEmojisItem4 = (ComponentIconboardEmojisItem) findViewById(R.id.componentIconboardEmojisItem4);
        componentIconboardEmojisItem5 = (ComponentIconboardEmojisItem) findViewById(R.id.componentIconboardEmojisItem5);
        componentIconboardEmojisItem6 = (ComponentIconboardEmojisItem) findViewById(R.id.componentIconboardEmojisItem6);
        componentIconboardEmojisItem7 = (ComponentIconboardEmojisItem) findViewById(R.id.componentIconboardEmojisItem7);

        // The array exists only outside the layout editor, so setItem and resetItems must not run
        // in preview.
        if(isInEditMode() == false) {

            // Store the items in an array
            componentIconboardEmojisItems = new ComponentIconboardEmojisItem[]{ componentIconboardEmojisItem0, componentIconboardEmojisItem1, componentIconboardEmojisItem2, componentIconboardEmojisItem3, componentIconboardEmojisItem4, componentIconboardEmojisItem5, componentIconboardEmojisItem6, componentIconboardEmojisItem7 };

        }

    }

    /**
     * Number of items shown per row, used to calculate the number of rows
     * of the list in the component where this row is used.
     *
     * @param context The context of the component
     * @return The number of emojis per row
     */

    public static int getNumberOfColumns(Context context) {
        // Must equal the length of componentIconboardEmojisItems. The parent list uses it to count
        // rows and to compute column indexes, so a larger value would index past the array in
        // setItem. The context is not used.
        return 8;
    }

    /**
     * index is the column, 0 to 7. itemDataValue must not be null because its text
     * form is compared.
     */
    public void setItem(int index, JSONObject itemDataValue) {

        ComponentIconboardEmojisItem componentIconboardEmojisItem = componentIconboardEmojisItems[index];

        // Reset only the data, if the item is new
        if(componentIconboardEmojisItem.getItemData() == null || componentIconboardEmojisItem.getItemData().toString().equals(itemDataValue.toString()) == false) {

            // Reset
            componentIconboardEmojisItem.resetItemData();

        }

        // Set item data
        componentIconboardEmojisItem.setItemData(itemDataValue);

        // Set action listener
        componentIconboardEmojisItem.setOnActionListener(new ComponentIconboardEmojisItem.OnActionListener() {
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
        componentIconboardEmojisItem.setVisibility(VISIBLE);

    }

    /**
     * Every column is hidden and detached from its listener. INVISIBLE, unlike GONE, keeps the
     * space, so a partly filled last row keeps the other items in their columns.
     */
    public void resetItems() {

        for(int i = 0; i<componentIconboardEmojisItems.length; i=i+1) {

            // Reset
            componentIconboardEmojisItems[i].resetItemData();

            // Be sure that it is invisibile and unclickable
            componentIconboardEmojisItems[i].setVisibility(INVISIBLE);
            componentIconboardEmojisItems[i].setOnActionListener(null);

        }

    }


    /**
     * Events
     */

    public void setOnActionListener(OnActionListener onActionListenerValue) {
        onActionListener = onActionListenerValue;
    }

}
