/*
 * List row that shows a section header: setItemData reads the "title" string from the row's JSON
 * and renders it as HTML. resetItemData blanks the title but keeps the stored JSON, and
 * setOnActionListener discards its listener, so this row reports no taps.
 */
package com.nordero.chat.Components.newsArticles;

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

public class ComponentNewsArticlesHeaderItem extends LinearLayout implements ComponentListViewDataItem{

    private Context context;

    private JSONObject itemData;

    private RelativeLayout layoutMain;

    private TextView textViewTitle;

    public ComponentNewsArticlesHeaderItem(Context context)
    {
        this(context, null);
    }

    public ComponentNewsArticlesHeaderItem(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ComponentNewsArticlesHeaderItem(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void init(Context context, AttributeSet attrs, int defStyle){
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_news_articles_header_item, this, true);

        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        textViewTitle = (TextView) findViewById(R.id.textViewTitle);

        // Stays null until setItemData, so getItemData returns null for a fresh row.
        itemData = null;
    }

    private void setTitle(String title)
    {
        textViewTitle.setText(Html.fromHtml(title));
    }

    @Override
    public void setItemData(JSONObject data) {
        itemData = data;

        String title = itemData.optString("title");
        setTitle(title);
    }

    @Override
    public JSONObject getItemData() {
        return itemData;
    }

    @Override
    public void resetItemData() {
        setTitle("");
    }

    @Override
    public void setOnActionListener(OnActionListener onActionListener) {

    }
}
