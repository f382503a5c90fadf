/*
 * Shows a text row for the group add-member list, taking its title and visibility from a JSON
 * object passed to setItemData. The view inflates its layout into itself once at construction.
 * setItemData then stores the object, writes its "title" as plain text and shows or collapses the
 * main layout from "isVisible". getItemData returns the stored object unchanged.
 */
package com.nordero.chat.Components.groupAddMember;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.R;

import org.json.JSONObject;

public class ComponentGroupAddMemberTextItem extends LinearLayout implements ComponentListViewDataItem {

    private Context context;

    private JSONObject itemData;

    private RelativeLayout layoutMain;
    private TextView textViewTitle;

    public ComponentGroupAddMemberTextItem(Context context) {
        this(context, null);
    }

    public ComponentGroupAddMemberTextItem(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ComponentGroupAddMemberTextItem(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        init(context, attributeSet, i);
    }

    public void init(Context context, AttributeSet attributeSet, int i) {
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching the inflated layout to this view makes its children findable by the lookups
        // below.
        inflater.inflate(R.layout.component_group_add_member_text_item, this, true);

        layoutMain = findViewById(R.id.layoutMain);
        textViewTitle = findViewById(R.id.textViewTitle);

        itemData = null;
    }

    /**
     * Method that set title to title text view
     *
     * @param title payload to set
     */
    private void setTitle(String title) {
        textViewTitle.setText(title);
    }

    /**
     * Method that set isVisible to view visibility
     *
     * @param isVisible payload to set
     */
    private void setIsVisible(boolean isVisible) {
        // GONE, unlike INVISIBLE, also frees the row's space, so a hidden item takes no height in
        // the list.
        layoutMain.setVisibility(isVisible ? VISIBLE : GONE);
    }

    @Override
    public void setItemData(JSONObject jsonObject) {
        itemData = jsonObject;

        final String title = itemData.optString("title");
        // optBoolean gives false when the key is missing or not a boolean. For example,
        // {"title":"Members"} alone produces a collapsed row, and only "isVisible": true shows it.
        final boolean isVisible = itemData.optBoolean("isVisible");

        setTitle(title);
        setIsVisible(isVisible);
    }

    @Override
    public JSONObject getItemData() {
        return itemData;
    }

    @Override
    public void setOnActionListener(OnActionListener onActionListener) {

    }

    @Override
    public void resetItemData() {
        // Only the text is cleared: visibility stays as last set, and itemData keeps the last
        // object.
        setTitle("");
    }
}
