/*
 * Settings row for one language choice, holding a title, a stored language code and a radio button
 * that shows whether the row is selected. The radio button is made display-only, so its checked
 * state changes only through setCheckRadioButton. A tap on the row is handed to the
 * OnActionListener along with this item.
 */
package com.nordero.chat.Components.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.R;

public class ComponentLanguageItem extends LinearLayout {

    /**
     * Callback for a tap on the row; it receives the tapped item, so one listener can serve
     * several rows.
     */
    public interface OnActionListener {
        void onItemClicked(ComponentLanguageItem item);
    }

    //------------------------------------------------------------------------------------------------------------------
    // region Fields
    //------------------------------------------------------------------------------------------------------------------

    private Context context;
    private RelativeLayout layoutMain;
    private TextView textViewTitle;
    /**
     * Defaults to "en" until setLanguageCode is called.
     */
    private String languageCode;
    private RadioButton radioButton;

    //endregion

    public ComponentLanguageItem(Context context) {
        this(context, null, 0);
    }

    public ComponentLanguageItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentLanguageItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {

        this.context = context;
        this.languageCode = "en";
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_language_item, this, true);

        this.layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        this.textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        this.radioButton = (RadioButton) findViewById(R.id.radioButton);

        if (attrs != null) {
            // When the row is declared in XML, index 0 of the attr styleable is read as the title.
            TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.attr);
            String title = styledAttributes.getString(0);
            this.textViewTitle.setText(title);
            styledAttributes.recycle();
        }


        // Kept in a local so the anonymous listener can hand out this view; inside the listener,
        // this would refer to the listener itself.
        ComponentLanguageItem languageItem = this;
        this.layoutMain.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, taps on the row are ignored.
                if (onActionListener != null) {
                    onActionListener.onItemClicked(languageItem);
                }
            }
        });


        // Without its listener and clickability the radio button no longer changes its own state
        // on touch.
        radioButton.setOnClickListener(null);
        radioButton.setClickable(false);

        if (this.isInEditMode()) {
            return;
        }

    }

    public void setTitle(String title) {
        this.textViewTitle.setText(title);
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getLanguageCode() {
        return  this.languageCode;
    }

    public void setCheckRadioButton(boolean isChecked) {
        radioButton.setChecked(isChecked);
    }

    public boolean getIsChecked() {
        return radioButton.isChecked();
    }

    /**
     * Starts as null; setOnActionListener may replace it at any time, and passing null turns tap
     * handling off again.
     */
    private OnActionListener onActionListener = null;

    public void setOnActionListener (OnActionListener actionListener){
        onActionListener = actionListener;
    }
}
