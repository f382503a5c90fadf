package com.nordero.chat.Misc;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView base for the app's text components. Selection of the text can be switched on and off
 * from code.
 */
public class CustomTextView extends TextView {

    private final static String TAG = "CustomTextView";

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Turns long-press selection of the text on or off. Switching a selectable view off also
     * clears its clickable and long-clickable flags and its movement method, so click listeners
     * and a link movement method have to be set after this call.
     */
    public void setTextSelectionEnabled(boolean isEnabled) {
        setTextIsSelectable(isEnabled);
    }
}
