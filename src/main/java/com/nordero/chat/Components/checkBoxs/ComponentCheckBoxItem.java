/*
 * A list row view that inflates a layout holding a title text and a check box, and reports taps
 * anywhere on the row to one registered listener. The row never toggles the check box itself:
 * callers read and change it through getIsChecked and setIsChecked, usually from inside the
 * listener.
 */
package com.nordero.chat.Components.checkBoxs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.R;

public class ComponentCheckBoxItem extends LinearLayout {

    // Special
    private Context context;

    // Elements
    private RelativeLayout layoutMain;
    private TextView textViewOption;
    private CheckBox checkBoxButton;

    // Action listener
    private OnActionListener onActionListener = null;
    /**
     * Receives the row that was tapped, so one listener can serve many rows and tell them apart.
     */
    public interface OnActionListener {
        void onItemClicked(ComponentCheckBoxItem item);
    }

    public ComponentCheckBoxItem(Context context) {
        this(context, null, 0);
    }

    public ComponentCheckBoxItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentCheckBoxItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs, defStyle);
    }

    /**
     * Called from every constructor; inflating with attachToRoot true makes the layout's views
     * children of this LinearLayout, so findViewById can reach them right after.
     */
    public void init(Context context, AttributeSet attrs, int defStyle) {

        //
        // Special
        //

        this.context = context;

        //
        // Inflate view
        //

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.component_check_box_item, this, true);

        //
        // Elements
        //

        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        textViewOption = (TextView) findViewById(R.id.textViewOption);
        checkBoxButton = (CheckBox) findViewById(R.id.checkBoxButton);

        //
        // Handle User Actions
        //

        final ComponentCheckBoxItem item = this;

        // The listener field is read at click time, so a listener set after construction still
        // takes effect; with none set, taps are ignored.
        layoutMain.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onActionListener != null) {
                    onActionListener.onItemClicked(item);
                }
            }
        });

        // The check box gets no click handling and cannot take taps, so a tap on it never flips it
        // directly; only setIsChecked changes its state.
        checkBoxButton.setOnClickListener(null);
        checkBoxButton.setClickable(false);
    }

    //
    // Methods
    //

    public void setTitle(String title) {
        textViewOption.setText(title);
    }

    public String getTitle() {
        return textViewOption.getText().toString();
    }

    public void setIsChecked(boolean isChecked) {
        checkBoxButton.setChecked(isChecked);
    }

    public boolean getIsChecked() {
        return checkBoxButton.isChecked();
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }
}
