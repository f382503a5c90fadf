/*
 * Shows one header row of the news-sources list as a ComponentListViewDataItem. The list passes a
 * JSON object to setItemData, and the row keeps it for getItemData and renders its "title" field
 * as HTML. Header rows take no actions, so setOnActionListener ignores the listener it gets.
 */
package com.nordero.chat.Components.newsSources;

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

public class ComponentNewsSourcesHeaderItem extends LinearLayout implements ComponentListViewDataItem {

	private Context context;
	private RelativeLayout layoutMain;
	private TextView textViewTitle;
	
	private JSONObject itemData;

	
	public ComponentNewsSourcesHeaderItem(Context context) { this(context, null, 0); }
    public ComponentNewsSourcesHeaderItem(Context context, AttributeSet attrs) { this(context, attrs, 0); }
    public ComponentNewsSourcesHeaderItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Inflates the layout into this view itself (attach true), so findViewById finds the children
     * directly. The row holds no data until setItemData is called.
     */
    public void init(Context context, AttributeSet attrs, int defStyle) {
    	this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_news_sources_header_item, this, true);
                		
        layoutMain		= (RelativeLayout)	findViewById(R.id.layoutMain);
        textViewTitle	= (TextView)		findViewById(R.id.textViewTitle);
        
        itemData = null;
    }
    
    // PRIVATE METHODS

    private void setTitle(String newTitle) {
    	textViewTitle.setText(Html.fromHtml(newTitle));
    }
    
	@Override
	public void setItemData(JSONObject itemData) {
		this.itemData = itemData;
		// optString yields an empty string when "title" is missing, so a data object without one
		// shows a blank row.
		String title = itemData.optString("title");
		setTitle(title);
	}
	
	@Override
	public JSONObject getItemData() {
		return itemData;
	}
	
	@Override
	public void resetItemData() {
		// Only blanks the shown title. The stored object stays, so getItemData returns the last
		// data until the next setItemData.
		setTitle("");
	}
	@Override
	public void setOnActionListener(OnActionListener onActionListener) {}
}
