package com.nordero.chat.Misc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that reports the back key to its listener while the soft keyboard is still open, before
 * the keyboard handles it.
 */
public class CustomEditText extends EditText {

    private static final String TAG = "CustomEditText";

    public interface OnActionListener {
        /**
         * Returning true consumes the back press, so the keyboard stays open. Returning false
         * lets it close as usual.
         */
        public boolean onBackClicked();
    }

    private OnActionListener onActionListener = null;

    public CustomEditText(Context context) {
        this(context, null);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release of the back key is reported, so one press gives one call.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (onActionListener != null && onActionListener.onBackClicked()) {
                return true;
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }
}
