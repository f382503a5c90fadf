/*
 * Shows a single header row in a list: inflates its layout into itself, then sets the title from
 * the item JSON's "title" value, with HTML markup rendered. The list drives it through
 * setItemData, getItemData and resetItemData. The listener is stored but never called here, so
 * this row sends no actions.
 */
package com.nordero.chat.Components.streamEdit;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.R;

import org.json.JSONObject;

/**
 * Header row for the stream edit list; unlike the user rows, it has no buttons or selection state.
 */
public class ComponentStreamEditHeaderItem extends LinearLayout implements
        ComponentListViewDataItem {

    // Constructors
    public ComponentStreamEditHeaderItem(Context context) {
        this(context, null, 0);
    }

    public ComponentStreamEditHeaderItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentStreamEditHeaderItem(Context context, AttributeSet attrs,
                                         int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs, defStyle);
    }

    // Members
    private Context context;

    private TextView textViewTitle;

    // Data & Listener
    private JSONObject itemData;
    private OnActionListener onActionListener = null;

    // Init
    public void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;

        // Inflate layout
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this with attachToRoot true puts the inflated views directly inside this
        // LinearLayout, so findViewById below can find textViewTitle.
        inflater.inflate(R.layout.component_edit_stream_header_item, this,
                true);

        // Get Views
        textViewTitle = (TextView) this.findViewById(R.id.textViewTitle);

        // Init values
        this.itemData = null;
    }

    // Getter & Setter
    // ===============

    private void setTitle(String stringTitle) {
        // Html.fromHtml renders markup, so a title like "<b>Team</b>" is shown bold rather than
        // with the tags visible.
        textViewTitle.setText(Html.fromHtml(stringTitle));
    }

    @Override
    public void setItemData(JSONObject jsonItemData) {
        // jsonItemData must not be null, because the next line reads from it.
        itemData = jsonItemData;

        // optString gives "" when "title" is absent, so a missing title shows an empty header
        // instead of throwing.
        String strTitle = itemData.optString("title");

        setTitle(strTitle);
    }

    @Override
    public JSONObject getItemData() {
        return itemData;
    }

    @Override
    public void resetItemData() {
        // Clearing both the stored JSON and the visible title lets a recycled row hold nothing
        // from its previous item.
        this.itemData = null;

        setTitle("");
    }

    @Override
    public void setOnActionListener(OnActionListener listener) {
        onActionListener = listener;
    }
}
