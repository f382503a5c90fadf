/*
 * Provides a list row that shows a progress spinner, with no-op item methods so it fits the data
 * list's row contract. Callers show or hide the spinner with setVisible, and getVisibility reports
 * the spinner's state instead of the row's. The data adapter never rebinds this row; a recycled
 * one is replaced with a blank row.
 */
package com.nordero.chat.Components.listView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nordero.chat.R;

import org.json.JSONObject;

public class ComponentListViewLoading extends LinearLayout implements ComponentListViewDataItem {

    private Context context;

    private RelativeLayout layoutMain;
    private ProgressBar    progressBar;

    public ComponentListViewLoading(Context context) {
        this(context, null, 0);
    }

    public ComponentListViewLoading(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentListViewLoading(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;

        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.component_list_view_loading, this, true);

        layoutMain  = (RelativeLayout) findViewById(R.id.layoutMain);
        progressBar = (ProgressBar)    findViewById(R.id.progressBar);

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
     * Showing makes the spinner visible and fades its alpha to 1 over 300 ms from its current
     * value, which is 0 after a hide. Hiding is instant: the spinner becomes invisible with alpha
     * 0.
     */
    public void setVisible(boolean isVisible) {
        if(isVisible) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.animate().setDuration(300);
            progressBar.animate().alpha(1);
            progressBar.animate().start();
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            progressBar.setAlpha(0);
        }
    }

    @Override
    public int getVisibility() {
        return progressBar.getVisibility();
    }

}
