/*
 * Shows a section header row in a list. The list passes a JSON object to setItemData, and its
 * "title" string is rendered as HTML in the inflated title view. resetItemData blanks that text.
 * The action listener it receives is not used.
 */
package com.nordero.chat.Components.messages;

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

public class ComponentMessagesHeaderItem extends LinearLayout implements ComponentListViewDataItem {
    
    private Context context;
    private JSONObject itemData;
    
    private RelativeLayout layoutMain;
    private TextView textViewTitle;
    
    public ComponentMessagesHeaderItem(Context context) {
        this(context, null, 0);
    }
    
    public ComponentMessagesHeaderItem(Context context, AttributeSet attrs) {
        this(context, attrs ,0);
    }
    
    public ComponentMessagesHeaderItem(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }
    
    
    public void init(final Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        // Inflates the header layout directly into this LinearLayout, so the title view must be
        // found with findViewById afterwards.
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.component_messages_header_item, this, true);
        
        
        // References
        this.layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        
        this.textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        
        // No data is held until setItemData is called, so getItemData returns null before then.
        this.itemData = null;
    }
    
    
    // Title
    private void setTitle(String title) {
        // HTML tags in the title are parsed, so markup such as <b>Today</b> shows as bold text
        // rather than literal tags.
        this.textViewTitle.setText(Html.fromHtml(title));
    }
    
    
    //=====================================================================================
    // ComponentListViewDataItem interface.
    //=====================================================================================
    
    @Override
    public void setItemData(JSONObject itemData) {
        this.itemData = itemData;
        
        
        // optString returns an empty string when "title" is absent; itemData itself must not be
        // null or this line throws.
        String header = itemData.optString("title");
        setTitle(header);
    }
    
    @Override
    public JSONObject getItemData() {
        return itemData;
    }
    
    @Override
    public void resetItemData() {
        // Only the visible title is cleared; the stored JSON is kept, so getItemData still returns
        // the last data set.
        setTitle("");
    }
    
    
    @Override
    public void setOnActionListener(ComponentListViewDataItem.OnActionListener onActionListener) {
    }
    
}
