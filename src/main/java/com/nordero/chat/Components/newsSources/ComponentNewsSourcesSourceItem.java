/*
 * Renders one news-source row in the list and reports taps on it. setItemData stores the JSON
 * object and shows the name from its nested "source" object. The click and long-click handlers set
 * up in init pass that same stored object to the OnActionListener the list has set. The listener
 * may be set before or after the data, because both are read at tap time.
 */
package com.nordero.chat.Components.newsSources;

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

import org.json.JSONObject;

public class ComponentNewsSourcesSourceItem extends LinearLayout implements ComponentListViewDataItem {

	private Context context;
	private RelativeLayout layoutMain;
	private RelativeLayout layoutContainer;
	private TextView textViewTitle;
	
	private JSONObject itemData;

	private OnActionListener onActionListener;
	
	public ComponentNewsSourcesSourceItem(Context context) { this(context, null, 0); }
    public ComponentNewsSourcesSourceItem(Context context, AttributeSet attrs) { this(context, attrs, 0); }
    public ComponentNewsSourcesSourceItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {
    	this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_news_sources_source_item, this, true);
                		
        layoutMain		= (RelativeLayout)	findViewById(R.id.layoutMain);
        layoutContainer	= (RelativeLayout)	findViewById(R.id.layoutContainer);
        textViewTitle	= (TextView)		findViewById(R.id.textViewTitle);
        
        // Both handlers read itemData and onActionListener when the tap happens, not when they are
        // created, so they report the row's current data. A row tapped before setItemData passes
        // null.
        layoutContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(onActionListener!=null) {
					onActionListener.onClick(itemData);
				}
			}
		});

        layoutContainer.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if(onActionListener!=null) {
					onActionListener.onLongClick(itemData);
				}
				// Returning false leaves the long press unconsumed, so the view may still deliver
				// its ordinary click when the finger lifts.
				return false;
			}
		});
        
        itemData = null;
    }
    
    // PRIVATE METHODS

    private void setTitle(String newTitle) {
    	textViewTitle.setText(Html.fromHtml(newTitle));
    }
    
	@Override
	public void setItemData(JSONObject itemData) {
		this.itemData = itemData;
		// The title is the "name" field of the nested "source" object, so data passed here is
		// expected to carry that object.
		String title = itemData.optJSONObject("source").optString("name");
		setTitle(title);
	}
	
	@Override
	public JSONObject getItemData() {
		return itemData;
	}
	
	@Override
	public void resetItemData() {
		// Clears only the shown title. The stored data, and what taps report, stay until the next
		// setItemData.
		setTitle("");
	}
	@Override
	public void setOnActionListener(OnActionListener onActionListener) {
		this.onActionListener = onActionListener;		
	}
}
