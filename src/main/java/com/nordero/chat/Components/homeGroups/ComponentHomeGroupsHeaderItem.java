/*
 * Renders one category header row of the groups list: it shows the row's "title" as HTML and, when
 * "more" is tapped, reports {"action": "homeGroupsItemMore", "itemData": the row} to the listener
 * set by the list. The list sets rows with setItemData and clears them with resetItemData. The
 * header rows built in ComponentHomeGroups carry title, categoryFilter and chatType, and its
 * onClickMore reads all three back from itemData.
 */
package com.nordero.chat.Components.homeGroups;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.R;
import com.nordero.chat.Utils.UtilsJSON;

import org.json.JSONObject;

public class ComponentHomeGroupsHeaderItem extends LinearLayout implements ComponentListViewDataItem {

    private static final String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();

    // view
    private Context context;
    /**
     * Stays null until the list calls setOnActionListener, and clicks are ignored until then.
     */
    private ComponentListViewDataItem.OnActionListener onActionListener = null;
    private RelativeLayout layoutMain;
    private TextView textViewTitle;
    private TextView textViewMore;

    // business logic
    private JSONObject itemData;

    public ComponentHomeGroupsHeaderItem(Context context) {
        this(context, null);
    }

    public ComponentHomeGroupsHeaderItem(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ComponentHomeGroupsHeaderItem(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.component_home_groups_header_item, this, true);
        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        textViewMore = (TextView) findViewById(R.id.textViewMore);
        // initialization of business logic variables
        itemData = null;

        textViewMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMore();
            }
        });
    }

    private void setTitle(String text) {
        // The title is parsed as HTML, so markup in the category title is rendered rather than
        // shown literally.
        textViewTitle.setText(Html.fromHtml(text));
    }

    @Override
    public void setItemData(JSONObject itemData) {
        this.itemData = itemData;
        // A row without "title" shows an empty string.
        setTitle(itemData.optString("title"));
    }

    @Override
    public JSONObject getItemData() {
        return itemData;
    }

    @Override
    public void resetItemData() {
        // Clears the bound row, so a "more" click on a reset header reports null itemData.
        itemData = null;
        setTitle("");
    }

    @Override
    public void setOnActionListener(final OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    private void onClickMore() {
        if (onActionListener != null) {
            // The action string must match the "homeGroupsItemMore" branch in ComponentHomeGroups
            // for the click to reach its handler.
            JSONObject data = UtilsJSON.createJSONObjectFromList("action", "homeGroupsItemMore", "itemData", itemData);
            onActionListener.onClick(data);
        }
    }
}
