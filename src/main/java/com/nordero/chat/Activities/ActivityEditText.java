package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;

/**
 * Single-line text editor. It receives the starting text in the "editText" extra and returns the
 * trimmed result in the same extra with RESULT_OK.
 */
public class ActivityEditText extends Activity {

    /**
     * Applies to typing and pasting. The filter is set after setText, so a longer starting text is
     * not cut until the user edits it.
     */
    private static final int MAX_CHARS = 100;

    // Log tag.
    private static final String TAG = new Object() {}.getClass().getEnclosingClass().getSimpleName();

    // Layout views.
    private RelativeLayout layoutMain;
    private ComponentMenuBar componentMenuBar;
    private EditText editText;

    // Misc.
    private Context context;
    private String currentText;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set keyboard to automatically appear when the activity starts up.
        Utils.setKeyboardVisible(context, editText, true);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Set keyboard invisible.
        Utils.setKeyboardVisible(context, editText, false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        // Finish this activity.
        finish();

        // Transition back.
        UtilsGoToActivity.setActivityTransition(context);
    }

    /**
     * Must be started with an extras bundle, because getExtras() is dereferenced directly. A
     * missing "editText" key starts the field empty.
     */
    public void init() {

        // Get context.
        context = this;

        // Remove title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Set content view.
        setContentView(R.layout.activity_edit_text);

        // References to views.
        layoutMain = (RelativeLayout)findViewById(R.id.layoutMain);
        componentMenuBar = (ComponentMenuBar)findViewById(R.id.componentMenuBar);
        editText = (EditText)findViewById(R.id.editText);

        // Let the keyboard float over the layout.
        Utils.makeBottomLayoutFloatOverSoftKeyboard(context, layoutMain);

        // Fix the status bar height.
        Utils.fixStatusBarHeight(context, layoutMain);

        // Get current text.
        currentText = getIntent().getExtras().getString("editText", "");

        // Set current text in the edit text.
        editText.setText(currentText);

        // Move cursor to the end of the text.
        editText.setSelection(editText.getText().length());

        // Only allow X characters in the filed.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_CHARS)});

        // Listen to "text changed" events from the edit text.
        editText.addTextChangedListener(new TextWatcher() {

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }

            // Strips every newline, including pasted ones, so the field stays on one line. For
            // example, "a\nb\nc" becomes "abc". indexOf is re-run after each removal because
            // replace shifts later positions.
            @Override
            public void afterTextChanged(Editable s) {

                // Get index of the first new line char.
                int startIndex = s.toString().indexOf("\n");

                // Found?
                while(startIndex != -1) {

                    // Get the position that ends the new line char.
                    int endIndex = startIndex + 1;

                    // Remove the new line char to have only one line in the edit text.
                    s.replace(startIndex, endIndex, "");

                    // Get index of the first new line char.
                    startIndex = s.toString().indexOf("\n");
                }
            }
        });

        // Listen to "ENTER" or "Done" key clicks.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener(){

            @Override
            public boolean onEditorAction(
                        TextView v,
                        int actionId,
                        KeyEvent event) {

                // ENTER button / done button clicked?
                if ((actionId == EditorInfo.IME_ACTION_DONE) ||
                    (actionId == EditorInfo.IME_NULL)) {

                    // Hide soft keyboard.
                    Utils.setKeyboardVisible(editText.getContext(), editText, false);

                    return true;
                }

                return false;
            }
        });

        // Listen to hardware key events.
        editText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(
                        View v,
                        int keyCode,
                        KeyEvent event) {

                // ENTER key clicked?
                if (keyCode == KeyEvent.KEYCODE_ENTER) {

                    // Consume event.
                    return true;
                }

                return false;
            }
        });

        // Initialize menu bar.
        prepareMenuBar();
    }

    private void prepareMenuBar() {

        // Listen to events.
        componentMenuBar.setOnActionListenerButtons(new ComponentMenuBar.OnActionListenerButtons() {
            @Override
            public void onClickButton(String text) {

                // Process event.
                onClickMenuBarButton(text);
            }
        });
    }

    /**
     * Only "ok" is handled. Empty or whitespace-only input returns the original text instead, so
     * the result is never blank unless the starting text was.
     */
    private void onClickMenuBarButton(String text) {

        // OK button clicked?
        if (text.equals("ok")) {

            // Create a new intent.
            Intent intent = new Intent();

            // Get current text.
            String text2 = editText.getText().toString().trim();

            // Put the new text into the desired intent extra.
            if(text2.length() > 0) {
                intent.putExtra("editText", text2);
            }

            // No?
            else {

                // Put the current text into the desired intent extra.
                intent.putExtra("editText", currentText);
            }

            // Return an 'operation successful' status.
            setResult(Activity.RESULT_OK, intent);

            // Close this activity.
            finish();
        }
    }
}
