/*
 * Renders a drop-down style row that shows the selected country and reports taps on it.
 * setItemData reads the country name from the "country" entry inside the row's "data" object and
 * renders it as HTML. When the container is tapped and a listener is set, the row stamps action
 * "country" onto the same JSONObject and hands that object to the listener.
 */
package com.nordero.chat.Components.homeTrending;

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

public class ComponentHomeTrendingCountryDropDown extends LinearLayout implements ComponentListViewDataItem {

    private Context context;
    private JSONObject itemData;
    private RelativeLayout layoutMain, layoutContainer;
    private TextView textViewCountry;
    private OnActionListener onActionListener;

    /**
     * Every constructor ends here with no listener, so taps do nothing until one is set.
     */
    public ComponentHomeTrendingCountryDropDown(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onActionListener = null;
        init(context, attrs, defStyleAttr);
    }

    public ComponentHomeTrendingCountryDropDown(Context context) {
        this(context, null);
    }

    public ComponentHomeTrendingCountryDropDown(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void init(Context context, AttributeSet attrs, int defStyleAttr) {

        this.context = context;

        // Inflate
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is attached to this view, so the findViewById lookups below search the
        // inflated children.
        inflater.inflate(R.layout.component_home_trending_country_drop_down, this, true);

        layoutMain          = findViewById(R.id.layoutMain);
        layoutContainer     = findViewById(R.id.layoutContainer);
        textViewCountry     = findViewById(R.id.textViewCountry);

        itemData = null;

        // Click on drop down
        layoutContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onClickDropDown();
            }
        });

    }

    private void setCountryName(String countryName) {
        // Html.fromHtml parses the name as markup, so an entity such as &amp; shows as its
        // character. An empty string gives a blank label.
        textViewCountry.setText(Html.fromHtml(countryName));
    }

    @Override
    public void setItemData(JSONObject itemData) {
        this.itemData = itemData;
        // The country is read from "country" inside "data", with "" passed as the fallback value.
        setCountryName(UtilsJSON.JSONObjectOptString(itemData, "", "data", "country"));
    }

    @Override
    public JSONObject getItemData() {
        return this.itemData;
    }

    @Override
    public void resetItemData() {
        setCountryName("");
    }

    @Override
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    private void onClickDropDown() {
        if (onActionListener != null) {
            // The tag is written into the stored object, so the listener and any later getItemData
            // caller see action "country".
            UtilsJSON.JSONObjectPut(itemData, "action", "country");
            onActionListener.onClick(itemData);
        }
    }

}
