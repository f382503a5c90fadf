/*
 * Displays a header row for a user page list and, when its container is tapped, opens the users
 * screen from its JSON item data. The list supplies that data through setItemData, and may also
 * register a listener. A tap reads the item data to start navigation, notifies any listener, and
 * then sends a tracking event. Because the item data is read without a null check, setItemData
 * must be called before the container can be tapped.
 */
package com.nordero.chat.Components.userPage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.R;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComponentUserPageHeaderItem extends LinearLayout implements ComponentListViewDataItem {
    private Context context;

    private JSONObject itemData;
    private ComponentListViewDataItem.OnActionListener onActionListener = null;

    private RelativeLayout layoutMain, layoutContainer;

    /**
     * Constructor
     */
    public ComponentUserPageHeaderItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    public ComponentUserPageHeaderItem(Context context) {
        this(context, null, 0);
    }

    public ComponentUserPageHeaderItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // Component Context
        this.context = context;

        // Inflate layout into this view
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the inflated children directly to this LinearLayout, which is why
        // findViewById on this view can find layoutMain and layoutContainer below.
        inflater.inflate(R.layout.component_user_page_header_item, this, true);

        // Layouts
        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        layoutContainer = (RelativeLayout) findViewById(R.id.layoutContainer);

        // The item data starts empty and stays null until the list calls setItemData;
        // resetItemData returns it to this state.
        itemData = null;

        // Only the inner container is clickable, so taps elsewhere on the row do nothing.
        layoutContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMore();
            }
        });
    }

    /**
     * Items Data
     */

    @Override
    public void setItemData(JSONObject itemData) {
        this.itemData = itemData;
    }

    @Override
    public JSONObject getItemData() {
        return this.itemData;
    }

    @Override
    public void resetItemData() {
        this.itemData = null;
    }

    /**
     * OnActionListener
     */
    @Override
    public void setOnActionListener(ComponentListViewDataItem.OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    /**
     * Utils Methods
     */
    private void onClickMore() {
        // Data
        String title = itemData.optString("title");
        // The org.json opt methods return an empty string for a missing string key and null for a
        // missing or non-array "users" value, so these values are passed on unchecked.
        JSONArray users = itemData.optJSONArray("users");
        String chatType = itemData.optString("chatType");
        String origin = itemData.optString("origin");

        // Go To Activity Users
        UtilsGoToActivity.goToActivityUsers(this.context, chatType, users, title, origin);

        // Notify listener
        if (onActionListener != null) {
            // The listener is told about the tap only after navigation has been started, and only
            // when one has been set.
            JSONObject data = UtilsJSON.createJSONObjectFromList("action", "more");
            onActionListener.onClick(data);
        }

        // Tracking
        String googleAnalyticsCategory = (origin.equals("MyUserProfilePage")) ? "ui_action_MyProfile" : "ui_action_UserProfile";
        UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, "SeeAll", chatType, 0L);
    }
}
