/*
 * Provides a placeholder row for the trending list that meets the ComponentListViewDataItem
 * contract but shows nothing from its data. setItemData and resetItemData only store or clear the
 * JSONObject, which getItemData returns. A listener can be stored, but no click handler is
 * registered, so taps produce no callback.
 */
package com.nordero.chat.Components.homeTrending;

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

public class ComponentHomeTrendingEmptyRowItem extends LinearLayout implements ComponentListViewDataItem {

    private Context context;
    private JSONObject itemData;
    private RelativeLayout layoutMain;
    private TextView textViewTitle;
    private OnActionListener onActionListener;

    /**
     * Each constructor ends here with the listener unset.
     */
    public ComponentHomeTrendingEmptyRowItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onActionListener = null;
        init(context, attrs, defStyleAttr);
    }

    public ComponentHomeTrendingEmptyRowItem(Context context) {
        this(context, null);
    }

    public ComponentHomeTrendingEmptyRowItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void init(Context context, AttributeSet attrs, int defStyleAttr) {

        this.context = context;

        // Inflate
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is attached to this view so its children can be looked up below.
        inflater.inflate(R.layout.component_home_trending_empty_row_item, this, true);

        layoutMain      = findViewById(R.id.layoutMain);
        textViewTitle   = findViewById(R.id.textViewTitle);

        itemData = null;

    }

    private void setTitle(String title) {
        textViewTitle.setText(Html.fromHtml(title));
    }

    @Override
    public void setItemData(JSONObject itemData) {
        // The object is only kept for getItemData; no view is updated from it.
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

    @Override
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

}
