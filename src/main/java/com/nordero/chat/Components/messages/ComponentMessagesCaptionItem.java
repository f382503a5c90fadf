/*
 * Shows one caption row of a list: a title and an icon taken from a JSON item, and reports taps to
 * a listener. The constructors call init, which inflates the row and wires the tap handler once.
 * setItemData then fills the views for each item and keeps the JSON so a tap can hand the same
 * object back. An item with an empty "name" shows the coming-soon label.
 */
package com.nordero.chat.Components.messages;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.R;

import org.json.JSONObject;

public class ComponentMessagesCaptionItem extends LinearLayout implements ComponentListViewDataItem{

    private RelativeLayout layoutContainer, layoutMain;
    private TextView textViewTitle, textViewComingSoon;
    private ImageView imageViewIcon;
    private Context context;
    private JSONObject itemData;
    /**
     * Optional, and set through setOnActionListener; while it is null, taps on the row do nothing.
     */
    private OnActionListener onActionListener;

    public ComponentMessagesCaptionItem(Context context){
        this(context, null, 0);
    }

    public ComponentMessagesCaptionItem(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public ComponentMessagesCaptionItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * The layout is inflated with attachToRoot true, so its views become children of this row and
     * findViewById on this finds them.
     */
    public void init(Context context, AttributeSet attrs, int defStyle){
        // save context
        this.context = context;

        // inflate layout
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.component_messages_caption_item, this, true);

        // retrieve views
        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        layoutContainer = (RelativeLayout) findViewById(R.id.layoutContainer);
        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        textViewComingSoon = (TextView) findViewById(R.id.textViewComingSoon);
        imageViewIcon = (ImageView) findViewById(R.id.imageViewIcon);

        // init data
        itemData = null;

        // init events
        layoutContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener gets itemData as it is at tap time, which is null until setItemData
                // has run.
                if(onActionListener != null){
                    onActionListener.onClick(itemData);
                }
            }
        });

    }

    private void setTitle(String title){
        // The title is parsed as HTML, so markup in the item's "title" is rendered as formatting
        // rather than shown as text.
        textViewTitle.setText(Html.fromHtml(title));
    }

    private void setIcon(int resourceId){
        imageViewIcon.setBackgroundResource(resourceId);
    }

    /**
     * itemData must not be null. optString and optInt return "" and 0 for missing keys, so an item
     * without "name" shows the coming-soon label.
     */
    public void setItemData(JSONObject itemData){
        // save item data
        this.itemData = itemData;

        // retrieve data
        String title = itemData.optString("title");
        String name = itemData.optString("name");
        int iconResourceId = itemData.optInt("iconResourceId");

        // set data
        setTitle(title);
        setIcon(iconResourceId);

        // set visibility for coming soon label
        if(name.length() == 0) {
            textViewComingSoon.setVisibility(View.VISIBLE);
        }
        else{
            textViewComingSoon.setVisibility(View.GONE);
        }
    }

    @Override
    public JSONObject getItemData() {
        return itemData;
    }

    @Override
    public void resetItemData(){
        setTitle("");
        setIcon(R.drawable.new_group);
    }

    public void setOnActionListener(OnActionListener obj){
        onActionListener = obj;
    }
}
