/*
 * Builds one selectable row for a notification setting: a title, a subtitle, a radio button and a
 * divider line, all inflated from a layout into this LinearLayout. The subtitle is shown in one of
 * two TextViews, a clickable one and a disabled one. Title, subtitle and divider visibility come
 * from XML attributes during construction or later from setters. The radio button ignores taps, so
 * its state changes only through setCheckRadioButton, which also swaps which subtitle view shows.
 * Taps on the row and on the enabled subtitle go to one OnActionListener along with this row, and
 * getComponentName lets the owner tell rows apart.
 */
package com.nordero.chat.Components.streamSettingsNotifications;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.R;

public class ComponentStreamSettingsNotificationsItem extends LinearLayout {
    private Context context;
    private RelativeLayout layoutMain;
    private TextView textViewTitle;
    private TextView textViewSubTitle;
    private TextView textViewSubTitleDisabled;
    private RadioButton radioButton;
    private ImageView imageViewLine;
    private String componentName;
    /**
     * Held so the anonymous click listeners can pass this row out, since inside them this would
     * mean the listener object.
     */
    private ComponentStreamSettingsNotificationsItem item = this;
    /**
     * Stays null until setOnActionListener is called, so taps before that are dropped.
     */
    private ComponentStreamSettingsNotificationsItem.OnActionListener onActionListener = null;

    public ComponentStreamSettingsNotificationsItem(Context context) {
        this(context, null);
    }

    public ComponentStreamSettingsNotificationsItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentStreamSettingsNotificationsItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Every constructor ends here, because the shorter ones delegate to the three-argument one.
     * The layout must be inflated before the findViewById calls, since the child views only exist
     * once inflate attaches them to this layout.
     */
    public void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_stream_settings_notifications_item, this, true);

        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        textViewSubTitle = (TextView) findViewById(R.id.textViewSubTitle);
        textViewSubTitleDisabled = (TextView) findViewById(R.id.textViewSubTitleDisabled);
        radioButton = (RadioButton) findViewById(R.id.radioButton);
        imageViewLine = (ImageView) findViewById(R.id.imageViewLine);

        if (attrs != null) {
            // Rows built in code without attributes keep the layout's defaults. Here index 3 feeds
            // the title, index 2 the subtitle and index 4 the line, which stays visible when that
            // attribute is absent.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.attr);

            String title = a.getString(3);
            textViewTitle.setText(title);

            String subTitle = a.getString(2);
            setSubTitle(subTitle);

            boolean isLineVisible = a.getBoolean(4, true);
            // INVISIBLE rather than GONE keeps the line's space, so the row has the same height
            // either way.
            imageViewLine.setVisibility(isLineVisible ? View.VISIBLE : View.INVISIBLE);

            a.recycle();
        }

        layoutMain.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onActionListener != null) onActionListener.onItemClicked(item);
            }
        });

        textViewSubTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onActionListener != null) onActionListener.onSubTitleClicked(item);
            }
        });

        // The disabled subtitle gets no handler, so subtitle taps reach the listener only while
        // the enabled subtitle is showing.
        textViewSubTitleDisabled.setOnClickListener(null);
        radioButton.setOnClickListener(null);
        // The radio button cannot be toggled by a tap, so its checked state comes only from
        // setCheckRadioButton.
        radioButton.setClickable(false);

        // Starts empty rather than null, so getComponentName returns null only if a caller sets
        // null.
        componentName = "";

        if (isInEditMode()) return;
    }

    public void setTitle(String title) {
        textViewTitle.setText(title);
    }

    /**
     * Both subtitle views get the same text, so switching the enabled state never shows stale
     * text. A null or empty subtitle also loses its click handler and background, so the blank
     * area cannot be tapped.
     */
    public void setSubTitle(String subTitle) {
        textViewSubTitle.setText(subTitle);
        textViewSubTitleDisabled.setText(subTitle);

        if (subTitle == null || subTitle.length() <= 0) {
            textViewSubTitle.setOnClickListener(null);
            textViewSubTitle.setBackground(null);
        }
    }

    /**
     * Checking a row enables its subtitle and unchecking disables it, so only the selected row has
     * a tappable subtitle.
     */
    public void setCheckRadioButton(boolean isChecked) {
        radioButton.setChecked(isChecked);
        setIsSubTitleEnabled(isChecked);
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }
    public String getComponentName() {
        return componentName;
    }

    public boolean getIsChecked() {
        return radioButton.isChecked();
    }

    /**
     * Swaps the two views using INVISIBLE so the row keeps its size, and only the enabled view
     * carries a click handler.
     */
    public void setIsSubTitleEnabled(boolean isEnabled) {
        if (!isEnabled) {
            textViewSubTitle.setVisibility(View.INVISIBLE);
            textViewSubTitleDisabled.setVisibility(View.VISIBLE);
        }
        else {
            textViewSubTitle.setVisibility(View.VISIBLE);
            textViewSubTitleDisabled.setVisibility(View.INVISIBLE);
        }
    }

    public void setOnActionListener(ComponentStreamSettingsNotificationsItem.OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    public interface OnActionListener {
        void onItemClicked(ComponentStreamSettingsNotificationsItem item);
        void onSubTitleClicked(ComponentStreamSettingsNotificationsItem item);
    }
}
