/*
 * Lays out two ComponentDiscoverPeopleItem views side by side as one row of the discover-people
 * list. A caller fills a slot by index with setItem, which resets the slot when it holds no data
 * or different data, binds the item and makes the slot visible. resetItems hides both slots
 * without clearing their data, and getNumberOfColumns reports 2, matching the two slots.
 */
package com.nordero.chat.Components.discoverPeople;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nordero.chat.Components.misc.ComponentDataItem;
import com.nordero.chat.R;

import org.json.JSONObject;

public class ComponentDiscoverPeopleRow extends LinearLayout {

    //*****************************************************************************
    //
    // Members
    //
    //*****************************************************************************
    private ComponentDiscoverPeopleItem componentDiscoverPeopleItem0;
    private ComponentDiscoverPeopleItem componentDiscoverPeopleItem1;
    private RelativeLayout layoutMain;
    private Context context;

    //*****************************************************************************
    //
    // Code
    //
    //*****************************************************************************



    public ComponentDiscoverPeopleRow(Context context) {
        this(context, null, 0);
    }

    public ComponentDiscoverPeopleRow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentDiscoverPeopleRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }


    public void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater) context.getSystemService(infService);
        li.inflate(R.layout.component_discover_people_row, this, true);

        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        componentDiscoverPeopleItem0 = (ComponentDiscoverPeopleItem) findViewById(R.id.componentMessagesDiscoverPeopleItem0);
        componentDiscoverPeopleItem1 = (ComponentDiscoverPeopleItem) findViewById(R.id.componentMessagesDiscoverPeopleItem1);

        if (isInEditMode()) {

        }
    }

    /**
     * i must be 0 or 1, since the array has exactly two entries; a null item leaves the slot
     * untouched, visibility included.
     */
    public void setItem(int i, JSONObject item){
        if (item != null){
            ComponentDataItem componentDataItem;
            // Here we could loop through the items to get the right one, since its known we only
            // have two, it is ok to hard code the logic.
            ComponentDiscoverPeopleItem list[] = new ComponentDiscoverPeopleItem[2];
            list[0] = componentDiscoverPeopleItem0;
            list[1] = componentDiscoverPeopleItem1;

            componentDataItem = list[i];

            String userId = item.optString("userId");

            // Resetting clears leftover fields from a previous user before new data is bound; it
            // is skipped only when the stored item's id string equals the new item's userId.
            if (componentDataItem.getItemData() == null || !componentDataItem.getItemData().optString("id").equals(userId)){
                componentDataItem.resetItemData();
            }

            componentDataItem.setItemData(item);
            // Visibility is restored here because resetItems leaves slots INVISIBLE.
            list[i].setVisibility(VISIBLE);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps each slot's space, so a row with a single filled slot keeps
     * it in its column; the items' data is not cleared here.
     */
    public void resetItems(){
        ComponentDiscoverPeopleItem list[] = new ComponentDiscoverPeopleItem[2];
        list[0] = componentDiscoverPeopleItem0;
        list[1] = componentDiscoverPeopleItem1;

        for (int i = 0; i < list.length; ++i){
            list[i].setVisibility(INVISIBLE);
        }
    }

    /**
     * Matches the two slots handled above; setItem accepts only indices below this value.
     */
    public static int getNumberOfColumns(){
        return 2;
    }

}
