/*
 * Header for a group of settings rows: it inflates its layout and, when declared in XML, takes its
 * title from index 0 of the attr styleable. No setter is shown, so the title is fixed once the
 * view is built.
 */
package com.nordero.chat.Components.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordero.chat.R;

public class ComponentSettingsGroupHeader extends LinearLayout {

    //------------------------------------------------------------------------------------------------------------------
    // region Fields
    //------------------------------------------------------------------------------------------------------------------

    private Context context;
    private TextView textViewTitle;

    //endregion

    public ComponentSettingsGroupHeader(Context context) {
        this(context, null, 0);
    }

    public ComponentSettingsGroupHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other constructors delegate here with null attributes and style 0; in that case the
     * title stays as the layout defines it.
     */
    public ComponentSettingsGroupHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {

        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_settings_group_header, this, true);

        this.textViewTitle = (TextView) findViewById(R.id.textViewTitle);

        if (attrs != null) {
            // The typed array is recycled once the title has been read, as TypedArray requires.
            TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.attr);
            String title = styledAttributes.getString(0);
            this.textViewTitle.setText(title);
            styledAttributes.recycle();
        }

        if (this.isInEditMode()) {
            return;
        }

    }

}
