/*
 * Settings row with a title, a summary, a switch and a separator line, configured from XML
 * attributes when it is built. Afterwards its three setters can change the title, the summary and
 * the switch state.
 */
package com.nordero.chat.Components.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.R;

public class ComponentSettingsToggleItem extends RelativeLayout {

    private TextView mTextViewTitle;
    private TextView mTextViewSummary;
    private SwitchCompat mSwitchButton;

    public ComponentSettingsToggleItem(Context context) {

        // Each constructor calls the matching super constructor and then init, unlike the other
        // settings rows, which chain through this(...).
        super(context);

        init(context, null, 0);
    }

    public ComponentSettingsToggleItem(Context context, @Nullable AttributeSet attrs) {

        super(context, attrs);

        init(context, attrs, 0);
    }

    public ComponentSettingsToggleItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        init(context, attrs, defStyleAttr);
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.component_settings_toggle_item, this, true);

        mTextViewTitle = (TextView) findViewById(R.id.textView_title);
        mTextViewSummary = (TextView) findViewById(R.id.textView_summary);
        mSwitchButton = (SwitchCompat) findViewById(R.id.switchButton);
        // The separator is needed only while attributes are read, so it stays in a local rather
        // than a field.
        FrameLayout separator = (FrameLayout) findViewById(R.id.separator);

        // In the layout editor the XML attributes are skipped, so the preview shows the inflated
        // layout's defaults.
        if (this.isInEditMode()) {

            return;
        }

        if (attrs != null) {
            // Styleable indexes used: 0 for the title, 1 for the summary, 3 for separator
            // visibility and 5 for the initial switch state.
            TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.attr);
            String title = styledAttributes.getString(0);
            mTextViewTitle.setText(title);
            String summary = styledAttributes.getString(1);
            mTextViewSummary.setText(summary);
            boolean hasLine = styledAttributes.getBoolean(3, true);
            // INVISIBLE rather than removed, so the row keeps the separator's space.
            separator.setVisibility(hasLine ? VISIBLE : INVISIBLE);

            // The switch starts checked when the attribute is absent.
            boolean switchStatus = styledAttributes.getBoolean(5, true);
            mSwitchButton.setChecked(switchStatus);
            styledAttributes.recycle();
        }

    }

    public void setTitle(String title) {

        mTextViewTitle.setText(title);
    }

    /**
     * Writes to the summary view, the same one filled from index 1 at inflation.
     */
    public void setSubTitle(String subTitle) {

        mTextViewSummary.setText(subTitle);
    }

    public void setSwitchButtonChecked(boolean status) {

        mSwitchButton.setChecked(status);
    }
}
