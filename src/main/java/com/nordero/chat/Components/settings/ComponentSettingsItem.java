/*
 * Plain settings row with a title and a divider line, both set from XML attributes; only the title
 * can be changed later, through setTitle.
 */
package com.nordero.chat.Components.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordero.chat.R;

public class ComponentSettingsItem extends LinearLayout {

    //------------------------------------------------------------------------------------------------------------------
    // region Fields
    //------------------------------------------------------------------------------------------------------------------

    private Context context;
    private TextView textViewTitle;
    private ImageView imageViewLine;

    //endregion

    public ComponentSettingsItem(Context context) {
        this(context, null, 0);
    }

    public ComponentSettingsItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentSettingsItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {

        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_settings_item, this, true);

        this.textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        this.imageViewLine = (ImageView) findViewById(R.id.imageViewLine);

        // Without XML attributes the title and the divider keep what the inflated layout gives
        // them.
        if (attrs != null) {
            TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.attr);
            String title = styledAttributes.getString(0);
            this.textViewTitle.setText(title);
            // Index 3 controls the divider and defaults to true. When false the divider becomes
            // INVISIBLE, so it keeps its space and the row stays the same height as rows that show
            // a line.
            boolean hasLine = styledAttributes.getBoolean(3, true);
            this.imageViewLine.setVisibility(hasLine ? VISIBLE : INVISIBLE);
            styledAttributes.recycle();
        }

        if (this.isInEditMode()) {
            return;
        }

    }

    /**
     * Replaces any title set from XML.
     */
    public void setTitle(String title) {
        this.textViewTitle.setText(title);
    }
}
