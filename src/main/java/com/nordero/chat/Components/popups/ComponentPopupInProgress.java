/*
 * Shows a progress popup whose only content is an optional message, inflated from
 * component_popup_in_progress. set() fills or hides that message, and getPopupMessage() reads it
 * back.
 */
package com.nordero.chat.Components.popups;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.nordero.chat.R;

public class ComponentPopupInProgress extends ComponentPopup {
    private TextView textViewMessage;

    public ComponentPopupInProgress(Context context) {
        super(context);
    }

    public ComponentPopupInProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ComponentPopupInProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void init(Context context, AttributeSet attrs, int defStyle) {
        super.init(context, attrs, defStyle);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.component_popup_in_progress, this, true);
        textViewMessage = (TextView) findViewById(R.id.textViewMessage);
    }

    /**
     * A null message hides the text view entirely rather than leaving an empty line;
     * getPopupMessage then returns an empty string.
     */
    public void set(String message) {
        if (message != null) {
            textViewMessage.setText(message);
            textViewMessage.setVisibility(TextView.VISIBLE);
        } else {
            textViewMessage.setText("");
            textViewMessage.setVisibility(TextView.GONE);
        }
    }

    public String getPopupMessage() {
        return textViewMessage.getText().toString();
    }
}
