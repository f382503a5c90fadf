/*
 * Shows a header row for the group add-member list. The view inflates its layout into itself at
 * construction, then setItemData stores a JSON object and renders its "title" entry as HTML.
 * getItemData returns that stored object, and resetItemData blanks the shown title while keeping
 * the object.
 */
package com.nordero.chat.Components.groupAddMember;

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

public class ComponentGroupAddMemberHeaderItem extends LinearLayout implements ComponentListViewDataItem {

    private Context context;

    private JSONObject itemData;

    private RelativeLayout layoutMain;
    private TextView textViewTitle;

    public ComponentGroupAddMemberHeaderItem(Context context) {
        this(context, null);
    }

    public ComponentGroupAddMemberHeaderItem(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ComponentGroupAddMemberHeaderItem(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        init(context, attributeSet, i);
    }

    public void init(Context context, AttributeSet attributeSet, int i) {
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching the inflated layout to this view is what lets the findViewById calls below
        // find the title and main layout.
        inflater.inflate(R.layout.component_group_add_member_header_item, this, true);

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
        // Html.fromHtml lets the title carry markup such as bold tags; an empty string gives empty
        // text.
        textViewTitle.setText(Html.fromHtml(title));
    }

    @Override
    public void setItemData(JSONObject jsonObject) {
        // The object must be non-null, because optString is called on it next. A missing "title"
        // gives an empty string and so a blank header.
        itemData = jsonObject;

        final String title = itemData.optString("title");

        setTitle(title);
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
        // Only the visible text is cleared; itemData still holds the last object, so getItemData
        // keeps returning it.
        setTitle("");
    }
}
