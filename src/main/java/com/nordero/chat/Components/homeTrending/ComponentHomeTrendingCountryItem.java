/*
 * Renders one selectable country row: a country label, plus a check mark shown when the row is
 * selected. setItemData takes the label from "countryToDisplay", falling back to "country", and
 * the check mark from "isChecked". resetItemData clears the label and check mark for reuse. A tap
 * anywhere on the row passes the stored JSONObject to the listener unchanged, with no action key
 * added.
 */
package com.nordero.chat.Components.homeTrending;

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

public class ComponentHomeTrendingCountryItem extends LinearLayout implements ComponentListViewDataItem {

    private Context context;
    private JSONObject itemData;
    private RelativeLayout layoutMain;
    private TextView textViewCountry;
    private ImageView imageViewChecked;
    private OnActionListener onActionListener;

    /**
     * All constructors route here, and the listener starts out null.
     */
    public ComponentHomeTrendingCountryItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onActionListener = null;
        init(context, attrs, defStyleAttr);
    }

    public ComponentHomeTrendingCountryItem(Context context) {
        this(context, null);
    }

    public ComponentHomeTrendingCountryItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void init(Context context, AttributeSet attrs, int defStyleAttr) {

        this.context = context;

        // Inflate
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_home_trending_country_item, this, true);

        layoutMain          = findViewById(R.id.layoutMain);
        textViewCountry     = findViewById(R.id.textViewCountry);
        imageViewChecked    = findViewById(R.id.imageViewChecked);

        // Click on country
        layoutMain.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onClickCountry();
            }
        });

    }

    @Override
    public void setItemData(JSONObject itemData) {

        this.itemData = itemData;

        // With {"country":"France"} the label is "France". If "countryToDisplay" is also present,
        // its value wins. With neither key the label is "".
        String  countryTitle    = itemData.optString("countryToDisplay",
                itemData.optString("country"));

        // optBoolean gives false when "isChecked" is missing or not convertible, so rows default
        // to unchecked.
        boolean isChecked       = itemData.optBoolean("isChecked");

        setCountryTitle(countryTitle);
        setIsChecked(isChecked);

    }

    @Override
    public JSONObject getItemData() {
        return null;
    }

    @Override
    public void resetItemData() {
        this.itemData = null;
        setCountryTitle("");
        setIsChecked(false);
    }

    @Override
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    private void setCountryTitle(String title) {
        textViewCountry.setText(Html.fromHtml(title));
    }

    private void setIsChecked(boolean isChecked) {
        // INVISIBLE rather than GONE keeps the check mark's space reserved, so the label does not
        // shift between checked and unchecked rows.
        int visibility = (isChecked)? View.VISIBLE : View.INVISIBLE;
        this.imageViewChecked.setVisibility(visibility);
    }

    private void onClickCountry() {
        if (onActionListener != null) {
            // After resetItemData this passes null, because itemData is cleared there.
            onActionListener.onClick(itemData);
        }
    }

}
