/*
 * List row for one news article: setItemData takes a JSON object with a nested "article" object
 * and fills the title, description, date and image from its fields. The whole container reports
 * both click and long click to the listener, passing along the row's current JSON. resetItemData
 * clears the shown fields and the image for reuse but keeps the stored JSON. With no listener set,
 * taps do nothing beyond normal view handling.
 */
package com.nordero.chat.Components.newsArticles;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.Misc.CustomImageView;
import com.nordero.chat.R;

import org.json.JSONObject;

public class ComponentNewsArticlesSourceItem extends LinearLayout implements ComponentListViewDataItem {

    private Context context;

    private JSONObject itemData;

    private RelativeLayout layoutMain;
    private RelativeLayout layoutContainer;

    private CustomImageView customImageView;

    private TextView textViewTitle;
    private TextView textViewDescription;
    private TextView textViewDate;

    private OnActionListener onActionListener;

    public ComponentNewsArticlesSourceItem(Context context) {
        this(context, null);
    }

    public ComponentNewsArticlesSourceItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentNewsArticlesSourceItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_news_articles_source_item, this, true);

        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        layoutContainer = (RelativeLayout) findViewById(R.id.layoutContainer);

        customImageView = (CustomImageView) findViewById(R.id.customImageView);

        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        textViewDescription = (TextView) findViewById(R.id.textViewDescription);
        textViewDate = (TextView) findViewById(R.id.textViewDate);

        // Passes the row's whole JSON, not just the article object; this is null if the row is
        // tapped before setItemData.
        layoutContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onActionListener != null) {
                    onActionListener.onClick(itemData);
                }
            }
        });

        layoutContainer.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(onActionListener != null)
                {
                    onActionListener.onLongClick(itemData);
                }

                // Returning false leaves the long press unconsumed, so the click listener may also
                // fire when the finger lifts.
                return false;
            }
        });

        itemData = null;
    }

    @Override
    public void setItemData(JSONObject data) {
        itemData = data;

        JSONObject articleObject = itemData.optJSONObject("article");

        String title = articleObject.optString("title");
        String description = articleObject.optString("description");
        // Missing fields come back as empty strings, so the row shows blanks rather than failing.
        String date = articleObject.optString("publishedAt");
        String pictureUrl = articleObject.optString("urlToImage");

        setTitle(title);
        setDescription(description);
        setDate(date);
        setImage(pictureUrl);
    }

    @Override
    public JSONObject getItemData() {
        return itemData;
    }

    @Override
    public void resetItemData() {
        setTitle("");
        setDescription("");
        setDate("");
        setImage(null);
    }

    @Override
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    private void setTitle(String title) {
        textViewTitle.setText(Html.fromHtml(title));
    }

    private void setDescription(String description)
    {
        textViewDescription.setText(Html.fromHtml(description));
    }

    /**
     * The value is shown exactly as received, run through the HTML parser with no date formatting.
     */
    private void setDate(String date) {
        textViewDate.setText(Html.fromHtml(date));
    }

    private void setImage(String imageUrl)
    {
        // A null URL, as passed from resetItemData, is handed on to CustomImageView unchanged.
        customImageView.setUrl(imageUrl, 0, 0, null);
    }
}
