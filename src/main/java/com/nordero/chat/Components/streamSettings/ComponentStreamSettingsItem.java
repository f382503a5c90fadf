/*
 * Shows a settings row with a title, an optional subtitle, an optional count and a divider line.
 * Values can come from XML attributes when the view is inflated from a layout, or from the public
 * setters at runtime. The subtitle and count are removed from the layout whenever they are empty.
 */
package com.nordero.chat.Components.streamSettings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.R;

public class ComponentStreamSettingsItem extends RelativeLayout {

    // Constructors
    public ComponentStreamSettingsItem(Context context) {
        this(context, null, 0);
    }

    public ComponentStreamSettingsItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentStreamSettingsItem(Context context, AttributeSet attrs,
                                       int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs, defStyle);
    }

    // Members
    private Context context;

    private TextView textViewTitle;
    private TextView textViewSubTitle;
    private TextView textViewCount;
    private ImageView imageViewLine;

    // Init
    public void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;

        // Inflate layout
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the row's layout directly into this RelativeLayout so the findViewById calls
        // below can find its views.
        inflater.inflate(R.layout.component_stream_settings_item, this, true);

        // Get Views
        textViewTitle = (TextView) this.findViewById(R.id.textViewTitle);
        textViewSubTitle = (TextView) this.findViewById(R.id.textViewSubTitle);
        textViewCount = (TextView) this.findViewById(R.id.textViewCount);
        imageViewLine = (ImageView) this.findViewById(R.id.imageViewLine);

        // Initialize values
        if (attrs != null) {
            // Attributes are read by index: 3 gives the title, 2 the subtitle, 7 the count and 4
            // the line flag, which defaults to true when not set.
            TypedArray typedArray = context.obtainStyledAttributes(attrs,
                    R.styleable.attr);

            String strTitle = typedArray.getString(3);
            textViewTitle.setText(strTitle);

            setSubTitle(typedArray.getString(2));

            setTextViewCount(typedArray.getString(7));

            boolean showLine = typedArray.getBoolean(4, true);
            // INVISIBLE hides the divider but keeps its space in the layout.
            imageViewLine.setVisibility(showLine ? View.VISIBLE : View.INVISIBLE);

            // The TypedArray must be recycled after use and must not be read after this call.
            typedArray.recycle();
        }

        // Do nothing while in edit mode
        if (isInEditMode()) {
            return;
        }
    }

    // Getter && Setter
    // =================
    public void setTitle(String strTitle) {
        textViewTitle.setText(strTitle);
    }

    /**
     * A null or empty subtitle sets the view to GONE and leaves its old text in place; "Daily"
     * makes it visible and shows that text.
     */
    public void setSubTitle(String strSubTitle) {
        if (strSubTitle != null && strSubTitle.length() > 0) {
            textViewSubTitle.setVisibility(View.VISIBLE);
            textViewSubTitle.setText(strSubTitle);
        } else {
            textViewSubTitle.setVisibility(View.GONE);
        }
    }

    /**
     * Follows the same rule as the subtitle: "3" shows the count, while null or "" removes it from
     * the layout.
     */
    public void setTextViewCount(String strCount) {
        if (strCount != null && strCount.length() > 0) {
            textViewCount.setVisibility(View.VISIBLE);
            textViewCount.setText(strCount);
        } else {
            textViewCount.setVisibility(View.GONE);
        }
    }
}
