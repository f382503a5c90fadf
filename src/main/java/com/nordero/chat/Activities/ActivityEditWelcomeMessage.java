package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.misc.ComponentEditText;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatSetWelcomeMsg;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsTheme;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONObject;

/**
 * Edits a chat's welcome message. It saves the message to the server and marks the cached chat for
 * reset on success.
 */
public class ActivityEditWelcomeMessage extends Activity {

    // Constants.
    private static final int MAX_CHARS = 400;

    // Log tag.
    private static final String TAG = new Object() {}.getClass().getEnclosingClass().getSimpleName();

    // Layout views.
    private RelativeLayout layoutMain;
    private ComponentMenuBar componentMenuBar;
    private ComponentEditText componentEditText;
    private RelativeLayout layoutProgressBar;
    private TextView textViewWelcomeMessage;

    // Misc.
    private Context context;
    private String chatId;
    private String currentMessage;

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
        Utils.setKeyboardVisible(context, componentEditText, true);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Set keyboard invisible.
        Utils.setKeyboardVisible(context, componentEditText, false);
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
     * Needs an extras bundle. A missing "chatId" becomes "", which the save step still sends.
     */
    public void init() {

        // Get context.
        context = this;

        // Remove title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Set theme.
        UtilsTheme.loadTheme(context);

        // Set content view.
        setContentView(R.layout.activity_edit_welcome_message);

        // References to views.
        layoutMain = (RelativeLayout)findViewById(R.id.layoutMain);
        componentMenuBar = (ComponentMenuBar)findViewById(R.id.componentMenuBar);
        componentEditText = (ComponentEditText)findViewById(R.id.componentEditText);
        layoutProgressBar = (RelativeLayout)findViewById(R.id.layoutProgressBar);
        textViewWelcomeMessage = (TextView)findViewById(R.id.textViewWelcomeMessage);

        // Let the keyboard float over the layout.
        Utils.makeBottomLayoutFloatOverSoftKeyboard(context, layoutMain);

        // Fix the status bar height.
        Utils.fixStatusBarHeight(context, layoutMain);

        // Get chat id.
        chatId = getIntent().getExtras().getString("chatId", "");

        // Get current welcome message.
        currentMessage = getIntent().getExtras().getString("welcomeMessage", "");

        // Set current text in the edit text.
        componentEditText.setText(currentMessage);

        // Move cursor to the end of the text.
        componentEditText.setSelection(componentEditText.getText().length());

        // Only allow X characters in the filed.
        componentEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_CHARS)});

        // Listen to "ENTER" or "Done" key clicks.
        componentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener(){

            @Override
            public boolean onEditorAction(
                        TextView v,
                        int actionId,
                        KeyEvent event) {

                // ENTER button / done button clicked?
                if ((actionId == EditorInfo.IME_ACTION_DONE) ||
                        (actionId == EditorInfo.IME_NULL)) {

                    // Hide soft keyboard.
                    Utils.setKeyboardVisible(componentEditText.getContext(), componentEditText, false);

                    // Consumes Done/Enter so it only hides the keyboard and does not trigger a
                    // save.
                    return true;
                }

                return false;
            }
        });

        // Hide progress bar.
        layoutProgressBar.setVisibility(View.GONE);

        // Initialize menu bar.
        prepareMenuBar();
    }

    /**
     * The chat must already be in the cache, since optString is called on the result directly. A
     * missing "chatType" gives "", which selects the group title.
     */
    private void prepareMenuBar() {

        // Listen to events.
        componentMenuBar.setOnActionListenerButtons(new ComponentMenuBar.OnActionListenerButtons() {
            @Override
            public void onClickButton(String text) {

                // Process event.
                onClickMenuBarButton(text);
            }
        });

        // Get chat data.
        JSONObject jsonObjectChatData = DataAccessLayerChats.getDataFromCache(chatId);

        // Default title.
        String titleString = getResources().getString(R.string.activity_edit_welcome_message_title_group);

        // Chat of type channel?
        if(jsonObjectChatData.optString("chatType").equals("channel")) {

            // Use string for channel.
            titleString = getResources().getString(R.string.activity_edit_welcome_message_title_channel);
        }

        // Update title.
        textViewWelcomeMessage.setText(titleString);
    }

    private void onClickMenuBarButton(String text) {

        // Save button clicked?
        if(text.equals("save")) {

            // Update welcome message.
            updateWelcomeMessage();

            // Log Google analytics event.
            UtilsTracking.sendGAEvent(context, "ui_action_addEditAdminMessage", "Save", "", 0);
        }
    }

    /**
     * The trimmed text is sent even when empty. Unlike ActivityEditText, there is no fallback to
     * the current message.
     */
    private void updateWelcomeMessage() {

        // Get new welcome message.
        final String newWelcomeMessage = componentEditText.getText().toString().trim();

        // Display progress bar.
        layoutProgressBar.setVisibility(View.VISIBLE);

        // Create new promise.
        new Promise().then(new PromiseRunnableThen() {

            @Override
            public Object run(Object[] resolvedValuesArray) throws Exception {

                // Error code stays -1 when no data comes back, so only a response with
                // status.error 0, or no error field, resets the cache. A response without "status"
                // makes optJSONObject return null before optInt.
                if(chatId != null) {

                    // Save new welcome message to server.
                    JSONObject jsonObjectData = DataAccessLayerChatSetWelcomeMsg.getData(chatId, newWelcomeMessage);

                    // Default error code.
                    int errorCode = -1;

                    // Valid data received?
                    if(jsonObjectData != null) {

                        // Get error code.
                        errorCode = jsonObjectData.optJSONObject("status").optInt("error", 0);
                    }

                    // Update was successful?
                    if(errorCode == 0) {

                        // Trigger a cache reset for the chat.
                        DataAccessLayerChats.markToReset(chatId);
                    }
                }

                return null;
            }
        })
        .then(new PromiseRunnableThen() {

            @Override
            public Object run(Object[] resolvedValuesArray) throws Exception {

                // Promise steps may run off the main thread, so view changes and finish go through
                // runOnUiThread. The activity closes whether or not the save succeeded, and no
                // result is set.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // Hide progress bar.
                        layoutProgressBar.setVisibility(View.GONE);

                        // Close this activity.
                        finish();
                    }
                });

                return null;
            }
        })
        .fulfill(null);
    }
}
