/*
 * Renders a list row that shows a category title from its JSON data and reports taps on it. A list
 * hands the row a JSONObject through setItemData, which fills the label from "categoryTitle".
 * resetItemData clears both the stored object and the label so the row can be reused. When the
 * category area is tapped and a listener is set, the same JSONObject is tagged with action
 * "category" and passed to the listener, so the listener sees the changed row data.
 */
package com.nordero.chat.Components.homeTrending;

import android.content.Context;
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

public class ComponentHomeTrendingCategoryButtonItem extends LinearLayout implements ComponentListViewDataItem {

    private Context context;
    private JSONObject itemData;
    private RelativeLayout layoutMain, layoutCategory;
    private TextView textViewCategory;
    private OnActionListener onActionListener;

    /**
     * All three constructors end up here. The listener starts as null, so taps are ignored until
     * setOnActionListener is called.
     */
    public ComponentHomeTrendingCategoryButtonItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onActionListener = null;
        init(context, attrs, defStyleAttr);
    }

    public ComponentHomeTrendingCategoryButtonItem(Context context) {
        this(context, null);
    }

    public ComponentHomeTrendingCategoryButtonItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void init(Context context, AttributeSet attrs, int defStyleAttr) {

        this.context = context;

        // Inflate
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the inflated layout as this row's own children, which is why the
        // findViewById calls below find its views.
        inflater.inflate(R.layout.component_home_trending_category_button_item, this, true);

        layoutMain          = findViewById(R.id.layoutMain);
        layoutCategory      = findViewById(R.id.layoutCategory);
        textViewCategory    = findViewById(R.id.textViewCategory);

        itemData = null;

        // Click on category
        layoutCategory.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onClickCategory();
            }
        });

    }

    private void setCategory(String category) {
        textViewCategory.setText(category);
    }

    @Override
    public void setItemData(JSONObject itemData) {
        this.itemData = itemData;
        // optString returns "" when "categoryTitle" is missing, so the label is blanked rather
        // than showing "null".
        setCategory(itemData.optString("categoryTitle"));
    }

    @Override
    public JSONObject getItemData() {
        return this.itemData;
    }

    @Override
    public void resetItemData() {
        this.itemData = null;
        setCategory("");
    }

    @Override
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    private void onClickCategory() {
        if (onActionListener != null) {
            // The action key is written into the shared itemData object itself. It stays there
            // after the click, so later reads through getItemData include it.
            UtilsJSON.JSONObjectPut(itemData, "action", "category");
            onActionListener.onClick(itemData);
        }
    }

}
