package com.nordero.chat.Components.listView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nordero.chat.R;

import org.json.JSONObject;

public class ComponentListViewBlank extends LinearLayout implements ComponentListViewDataItem {

    private Context context;

    private RelativeLayout layoutMain;

    public ComponentListViewBlank(Context context) {
        this(context, null, 0);
    }

    public ComponentListViewBlank(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentListViewBlank(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;

        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.component_list_view_blank, this, true);

        layoutMain  = (RelativeLayout) findViewById(R.id.layoutMain);

        if(isInEditMode()) {
        }
    }

    /**
     * Carries no data, so this always returns null and the setters below do nothing.
     */
    @Override
    public JSONObject getItemData() {
        return null;
    }

    @Override
    public void setItemData(JSONObject itemData) {

    }

    @Override
    public void resetItemData() {

    }

    @Override
    public void setOnActionListener(OnActionListener onActionListener) {

    }

    /**
     * Writes the height in pixels into the existing layout params of the inner layout.
     */
    public void setHeight(int height) {
        layoutMain.getLayoutParams().height = height;
    }

}
