/*
 * Shows a popup with an optional title, an optional HTML message and up to three buttons, and
 * reports the user's choice through a Promise instead of a listener. init inflates the layout,
 * hides every section, and wires each button to hide the popup and fulfill the shared promise with
 * the matching result. Callers configure it with the chainable setters, then call show(boolean),
 * which schedules the inherited show() on the UI thread and returns the promise. Back presses are
 * tracked in dispatchKeyEventPreIme and fulfill BUTTON_BACK, and the flag passed to show(boolean)
 * decides whether they are consumed.
 */
package com.nordero.chat.Components.popups;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Promise.Promise;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;

public class ComponentPopupGeneralPromise extends ComponentPopup {
    /**
     * Result value passed to the promise: BUTTON_0 to BUTTON_2 for the matching button,
     * BUTTON_BACK for a completed back press.
     */
    public enum GeneralPromiseResult {
        BUTTON_0,
        BUTTON_1,
        BUTTON_2,
        BUTTON_BACK
    }

    /**
     * Created once in init and never reassigned, so every show(boolean) call on this instance
     * returns the same promise object.
     */
    private Promise promise;
    private RelativeLayout layoutTitle;
    private TextView textViewTitle;
    private RelativeLayout layoutMessage;
    private TextView textViewMessage;
    private RelativeLayout layoutButtons;
    private Button button0;
    private Button button1;
    private Button button2;
    /**
     * Set only by show(boolean); when true, back key events are consumed here instead of being
     * passed on to super.
     */
    private boolean isBackButtonCatch;

    public ComponentPopupGeneralPromise(Context context) {
        super(context);
    }

    public ComponentPopupGeneralPromise(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ComponentPopupGeneralPromise(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void init(Context context, AttributeSet attrs, int defStyle) {
        super.init(context, attrs, defStyle);
        promise = new Promise();
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.component_popup_general, this, true);
        layoutTitle = (RelativeLayout) findViewById(R.id.layoutTitle);
        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        layoutMessage = (RelativeLayout) findViewById(R.id.layoutMessage);
        textViewMessage = (TextView) findViewById(R.id.textViewMessage);
        layoutButtons = (RelativeLayout) findViewById(R.id.layoutButtons);
        button0 = (Button) findViewById(R.id.button0);
        button1 = (Button) findViewById(R.id.button1);
        button2 = (Button) findViewById(R.id.button2);
        // Hiding every section at the start means only the parts a caller sets appear; for
        // example, a popup given only setMessage and setButton0Text shows no title and one button.
        setTitle(null);
        setMessage(null);
        setButton0Text(null);
        setButton1Text(null);
        setButton2Text(null);
        // In the layout editor preview, no listeners are attached and no focus is requested.
        if (!isInEditMode()) {
            button0.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each button hides the popup before fulfilling, so code waiting on the
                    // promise runs with the popup already hidden.
                    ComponentPopup.hide();
                    promise.fulfill(GeneralPromiseResult.BUTTON_0);
                }
            });
            button1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ComponentPopup.hide();
                    promise.fulfill(GeneralPromiseResult.BUTTON_1);
                }
            });
            button2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ComponentPopup.hide();
                    promise.fulfill(GeneralPromiseResult.BUTTON_2);
                }
            });
            // Taking focus puts this view in the key dispatch path, which dispatchKeyEventPreIme
            // needs in order to see the back key.
            setFocusableInTouchMode(true);
            requestFocus();
        }
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            KeyEvent.DispatcherState state = getKeyDispatcherState();
            if (state != null) {
                // Tracking starts only on the first down event (repeat count 0), so auto-repeat
                // events do not restart it.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    state.startTracking(event, this);
                    if (isBackButtonCatch) {
                        return true;
                    }
                } else if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled() && state.isTracking(event)) {
                    hide();
                    promise.fulfill(GeneralPromiseResult.BUTTON_BACK);
                    // Without the catch flag the event still reaches super, so other handlers also
                    // see the back press after the popup resolves.
                    if (isBackButtonCatch) {
                        return true;
                    }
                }
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }

    public ComponentPopupGeneralPromise setTitle(String title) {
        if (title != null) {
            textViewTitle.setText(title);
            layoutTitle.setVisibility(RelativeLayout.VISIBLE);
        } else {
            textViewTitle.setText("");
            layoutTitle.setVisibility(RelativeLayout.GONE);
        }
        return this;
    }

    public ComponentPopupGeneralPromise setMessage(String message) {
        if (message != null) {
            // The message is parsed as HTML, while the title is set as plain text.
            textViewMessage.setText(Html.fromHtml(message));
            layoutMessage.setVisibility(RelativeLayout.VISIBLE);
        } else {
            textViewMessage.setText("");
            layoutMessage.setVisibility(RelativeLayout.GONE);
        }
        return this;
    }

    public ComponentPopupGeneralPromise setButton0Text(String text) {
        if (text == null) {
            button0.setVisibility(LinearLayout.GONE);
        } else {
            button0.setText(text);
            button0.setVisibility(LinearLayout.VISIBLE);
        }
        return this;
    }

    public ComponentPopupGeneralPromise setButton1Text(String text) {
        if (text == null) {
            button1.setVisibility(LinearLayout.GONE);
        } else {
            button1.setText(text);
            button1.setVisibility(LinearLayout.VISIBLE);
        }
        return this;
    }

    public ComponentPopupGeneralPromise setButton2Text(String text) {
        if (text == null) {
            button2.setVisibility(LinearLayout.GONE);
        } else {
            button2.setText(text);
            button2.setVisibility(LinearLayout.VISIBLE);
        }
        return this;
    }

    public String getPopupTitle() {
        // Returns an empty string when the title was last set to null.
        return textViewTitle.getText().toString();
    }

    /**
     * The flag is stored before show() is scheduled, so back handling reads the value from this
     * call.
     */
    public Promise show(boolean isBackButtonCatch) {
        this.isBackButtonCatch = isBackButtonCatch;
        final ComponentPopupGeneralPromise popup = this;
        // The inherited show() runs on the UI thread through Utils.runOnUiThread. The promise is
        // returned at once, possibly before the popup appears.
        Utils.runOnUiThread(context, new Runnable() {
            @Override
            public void run() {
                popup.show();
            }
        });
        return this.promise;
    }
}
