/*
 * A SwitchCompat whose checked state can be changed from code without firing the app's change
 * listener. Each listener passed in is wrapped so it runs only while isCallOnCheckedChangeListener
 * is true. The two-argument setChecked sets that flag around the super call and then restores it
 * to true.
 */
package com.nordero.chat.Misc;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class CustomSwitch extends SwitchCompat {
    /**
     * Set to true by init() in each constructor and reset to true after every setChecked call, so
     * a muted change never leaves the listener silenced.
     */
    private boolean isCallOnCheckedChangeListener;

    public CustomSwitch(Context context) {
        super(context);
        init();
    }

    public CustomSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        isCallOnCheckedChangeListener = true;
    }

    @Override
    public void setOnCheckedChangeListener(final CompoundButton.OnCheckedChangeListener listener) {
        // Wraps the listener with the mute check; a null listener clears it without a wrapper.
        if (listener == null) {
            super.setOnCheckedChangeListener(null);
            return;
        }
        super.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isCallOnCheckedChangeListener == false) return;
                        listener.onCheckedChanged(buttonView, isChecked);
                    }
                });
    }

    @Override
    public void setChecked(boolean isChecked) {
        // Forced to true before the super call, so a plain setChecked, including one made by the
        // base class when toggled, always notifies.
        isCallOnCheckedChangeListener = true;
        super.setChecked(isChecked);
    }

    public void setChecked(boolean isChecked, boolean isCallOnCheckedChangeListener) {
        this.isCallOnCheckedChangeListener = isCallOnCheckedChangeListener;
        super.setChecked(isChecked);
        this.isCallOnCheckedChangeListener = true;
    }
}
