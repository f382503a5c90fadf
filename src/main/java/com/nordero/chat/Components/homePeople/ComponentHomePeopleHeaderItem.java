package com.nordero.chat.Components.homePeople;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.R;

import org.json.JSONObject;

/**
 *
 * Description: This component is a header item view for the people list.
 *
 * The layout is layout/component_home_people_header_item.xml.
 *
 * Usage:
 * 1) Add to view hierarchy.
 * 2) Set init values
 *
 */

public class ComponentHomePeopleHeaderItem extends LinearLayout implements ComponentListViewDataItem {

    /**
     Layout related objects.
     */
    private TextView textViewTitle;
    private RelativeLayout layoutMain;

    /**
     * Member variables.
     */
    private Context context;
    private JSONObject itemData;


    /**
     * Constructors all delegate to the three-argument form, so init runs exactly once per
     * instance.
     */
    public ComponentHomePeopleHeaderItem(Context context) {
        this(context, null, 0);
    }

    public ComponentHomePeopleHeaderItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentHomePeopleHeaderItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs, defStyleAttr);
    }

    /**
     * Inflates the header layout into this view itself (attach is true), so the views found below
     * are children of this item.
     */
    public void init(Context context, AttributeSet attrs, int defStyleAttr) {

        /**
         * Init member variables.
         */
        this.context = context;

        /**
         * Inflate the layout and get the layout objects.
         */
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_home_people_header_item, this, true);

        layoutMain = (RelativeLayout) this.findViewById(R.id.layoutMain);
        textViewTitle = (TextView) this.findViewById(R.id.textViewTitle);

        /**
         * Prepare layout
         */
        this.itemData = null;
    }

    /**
     * API
     */

    private void setTitle(String title) {
        // The title is parsed as HTML, so tags in the "title" field render as markup. A missing
        // field gives "", which shows an empty header.
        textViewTitle.setText(Html.fromHtml(title));
    }

    /**
     * Callbacks
     */

    @Override
    public void setItemData(JSONObject itemData) {
        /**
         * Set item data
         */
        this.itemData = itemData;

        /**
         * Extract data from the JSONObject
         */
        String title = this.itemData.optString("title");

        /**
         * Display data in the layout.
         */
        setTitle(title);
    }


    /**
     * Returns the object last passed to setItemData, or null before the first call.
     */
    @Override
    public JSONObject getItemData() {
        return this.itemData;
    }

    @Override
    public void resetItemData() {
        // Clears only the shown text; itemData keeps the last object.
        setTitle("");
    }

    /**
     * Header rows raise no actions, so the listener is not kept.
     */
    @Override
    public void setOnActionListener(OnActionListener onActionListener) {

    }

}
