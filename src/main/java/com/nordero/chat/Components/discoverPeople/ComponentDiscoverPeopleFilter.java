/*
 * Inflates a two-option radio selector and turns the user's choice into a
 * DataAccessLayerPeople.Filter value passed to one registered callback. Each radio button gets an
 * integer tag (0 or 1) in init, and the group listener maps that tag to AROUND_ME or MAY_KNOW
 * before calling back. The host can also check, enable or disable either option by filter value,
 * and the first option starts checked.
 */
package com.nordero.chat.Components.discoverPeople;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.nordero.chat.DataAccessLayer.DataAccessLayerPeople;
import com.nordero.chat.R;

public class ComponentDiscoverPeopleFilter extends LinearLayout {

    private RelativeLayout layoutMain;
    private Context context;
    private RadioGroup radioGroupFilter;
    private RadioButton radioButtonAroundMe;
    private RadioButton radioButtonMayKnow;

    /**
     * Single callback slot; it stays null until setOnCheckedChangeListener is called, and group
     * changes made while it is null are dropped, not queued.
     */
    private OnCheckedChangeListener onCheckedChangeListener = null;

    public interface OnCheckedChangeListener {
        public void OnCheckedChanged(DataAccessLayerPeople.Filter newFilter);
    }

    public ComponentDiscoverPeopleFilter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public ComponentDiscoverPeopleFilter(Context context) {
        this(context, null, 0);
    }

    public ComponentDiscoverPeopleFilter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Runs once per instance from the three-argument constructor, which the other two delegate to;
     * the layout is attached to this view so the findViewById calls below search its inflated
     * children.
     */
    public void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater) context.getSystemService(infService);
        li.inflate(R.layout.component_discover_people_filter, this, true);

        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        radioGroupFilter = (RadioGroup) findViewById(R.id.radioGroupFilter);
        radioButtonAroundMe = (RadioButton) findViewById(R.id.radioButtonAroundMe);
        radioButtonMayKnow = (RadioButton) findViewById(R.id.radioButtonMayKnow);

        // Checked before the group listener is attached, so this initial selection reaches no
        // callback.
        radioButtonAroundMe.setChecked(true);
        // The tags link buttons to filter values: the switch in the group listener reads 0 as
        // AROUND_ME and 1 as MAY_KNOW, so changing one side means changing the other.
        radioButtonAroundMe.setTag(0);
        radioButtonMayKnow.setTag(1);

        radioGroupFilter.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // i is the id of the newly checked button, and its tag decides the filter; for
                // example, checking radioButtonMayKnow yields tag 1 and the callback receives
                // MAY_KNOW.
                RadioButton rb = (RadioButton) findViewById(i);
                int tag = (int) rb.getTag();

                if (onCheckedChangeListener != null) {

                    // Tag values other than 0 or 1 fall through without a callback.
                    switch (tag) {
                        case 0:
                            onCheckedChangeListener.OnCheckedChanged(DataAccessLayerPeople.Filter.AROUND_ME);
                            break;
                        case 1:
                            onCheckedChangeListener.OnCheckedChanged(DataAccessLayerPeople.Filter.MAY_KNOW);
                            break;
                    }
                }
            }
        });

        if (isInEditMode()) {

        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    /**
     * Only changes which button is checked; if that differs from the current one, RadioGroup
     * reports it through the listener set in init, so a registered callback fires too. A null or
     * other filter does nothing.
     */
    public void setCheckedFilter(DataAccessLayerPeople.Filter filter){
        if (filter == DataAccessLayerPeople.Filter.AROUND_ME){
            radioButtonAroundMe.setChecked(true);
        }else if (filter == DataAccessLayerPeople.Filter.MAY_KNOW){
            radioButtonMayKnow.setChecked(true);
        }
    }

    /**
     * Enables or disables just the button for the given filter without changing which one is
     * checked; other values are ignored.
     */
    public void setFilterEnabled(DataAccessLayerPeople.Filter filter, boolean isFilterEnabled){
        if (filter == DataAccessLayerPeople.Filter.AROUND_ME){
            radioButtonAroundMe.setEnabled(isFilterEnabled);
        }else if (filter == DataAccessLayerPeople.Filter.MAY_KNOW){
            radioButtonMayKnow.setEnabled(isFilterEnabled);
        }
    }

}
