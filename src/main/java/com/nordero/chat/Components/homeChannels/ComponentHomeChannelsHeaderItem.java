/*
 * Renders a header row for the home channels list: a title read as HTML and a clickable "more"
 * text. setItemData keeps the given JSON object and shows its "title" value. resetItemData drops
 * the object and blanks the title so the view can be reused. A click on the "more" text, when a
 * listener is registered, passes the listener an event naming homeChannelsItemMore along with
 * whatever item data is stored at that moment.
 */
package com.nordero.chat.Components.homeChannels;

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

public class ComponentHomeChannelsHeaderItem extends LinearLayout implements ComponentListViewDataItem {

    // LOG
    private static final String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();

    // Members variable
    private Context context;
    /**
     * Last object given to setItemData, returned by getItemData and attached to click events; null
     * from init and again after resetItemData.
     */
    private JSONObject itemData;
    private ComponentListViewDataItem.OnActionListener onActionListener = null;

    // Views
    private RelativeLayout layoutMain;
    private TextView textViewTitle;
    private TextView textViewMore;

    // Constructor to use when creating a view from code.
    public ComponentHomeChannelsHeaderItem(Context context) {
        this(context, null);
    }

    // Constructor that is called when inflating a view from XML.
    public ComponentHomeChannelsHeaderItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    // Constructor that is called when inflating a view from XML and apply a class-specific base style.
    public ComponentHomeChannelsHeaderItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super (context, attrs, defStyleAttr);
        init (context, attrs, defStyleAttr);
    }

    public void init (Context context, AttributeSet attrs, int defStyleAttr) {
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching with this as the root adds the layout's views as children of this
        // LinearLayout, so the findViewById calls below can find them.
        inflater.inflate(R.layout.component_home_channels_header_item, this, true);

        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        textViewMore = (TextView) findViewById(R.id.textViewMore);

        itemData = null;

        textViewMore.setOnClickListener (new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMore();
            }
        });

    }

    private void setTitle(String title) {
        textViewTitle.setText(Html.fromHtml(title));
    }

    public void setItemData(JSONObject itemData) {
        // Stored first so that a later click reports this object. itemData must not be null,
        // because optString is called on it directly; a missing "title" key yields an empty string
        // and so an empty title.
        this.itemData = itemData;

        // Получаем данные.
        String title = itemData.optString("title");

        // Заполняем компонент данными.
        setTitle(title);
    }

    public JSONObject getItemData() {
        return itemData;
    }

    public void resetItemData() {
        itemData = null;
        setTitle("");
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    private void onClickMore() {
        if (onActionListener != null) {
            // The event has two keys: "action", naming what was clicked, and "itemData", the
            // stored row data; with no listener the click is ignored.
            JSONObject actionData = UtilsJSON.createJSONObjectFromList("action", "homeChannelsItemMore", "itemData", itemData);
            onActionListener.onClick(actionData);
        }
    }

}
