/*
 * Collects a phone number and a country, checks and normalizes the number, asks the user to
 * confirm it in a popup, then sends a new-user request and reacts to the error code in the
 * response. The country reaches the shared `country` field from the SIM's MCC at startup, from a
 * dialling prefix in the typed number, or from the country picker through onActivityResult. Every
 * route goes through updateFields, which also enables Next. onClickNext validates the number and
 * shows the confirmation popup, whose OK button calls onClickConfirmation. That method runs
 * PhoneValidationNewUser.newUser in a Promise chain and posts each UI outcome with runOnUiThread.
 */
package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.popups.ComponentPopupGeneral;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Misc.Pushwoosh;
import com.nordero.chat.PhoneValidation.PhoneValidationNewUser;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsDevice;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsSim;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONObject;

/**
 * Once `country` is non-null it never becomes null again, because updateFields only assigns
 * non-null objects. prepareNormalizedNumber and prepareFormattedNumber both dereference it, so
 * every path that calls them checks `country` first.
 */
public class ActivityPhoneValidation extends Activity {

    // Main
    private static final String TAG = "ActivityPhoneValidation";

    // Object
    private Context context;
    /**
     * Root layout, adjusted so the bottom bar floats over the soft keyboard and the status bar
     * height is corrected.
     */
    private RelativeLayout layoutMain;
    /**
     * Country field, clickable but not typeable; it shows text such as "Germany (+49)".
     */
    private EditText editTextCountry;
    private EditText editTextPhone;
    /**
     * Next button; setNextEnabled toggles it based on the length of the typed number.
     */
    private TextView textViewNext;
    /**
     * Visible while the new-user request is in flight, and also read by onWindowFocusChanged to
     * decide whether to open the keyboard.
     */
    private RelativeLayout layoutProgressBar;

    private Pushwoosh pushwoosh;
    /**
     * Selected country as a JSON object with "country", "country_code" and "iso" keys; null until
     * a country is known.
     */
    private JSONObject country;
    /**
     * Country objects keyed by lower-case ISO code; the phone TextWatcher uses it to switch
     * country from a typed prefix.
     */
    private JSONObject countryMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title feature must be requested before setContentView, which init calls next;
        // requesting it afterwards throws on Android.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Init
        init();
    }

    /**
     * Binds views and listeners, then picks a default country from the SIM and pre-fills the
     * stored phone number. Listeners are attached before the defaults are set, so the pre-fill
     * runs through the same watcher logic as typing.
     */
    private void init() {

        context = this;

        // Layout
        setContentView(R.layout.activity_phone_validation);
        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        editTextCountry = (EditText) findViewById(R.id.editTextCountry);
        editTextPhone = (EditText) findViewById(R.id.editTextPhone);
        textViewNext = (TextView) findViewById(R.id.textViewNext);
        layoutProgressBar = (RelativeLayout) findViewById(R.id.layoutProgressBar);

        // Set status bar
        Utils.makeBottomLayoutFloatOverSoftKeyboard(context, layoutMain);
        Utils.fixStatusBarHeight(context, layoutMain);

        pushwoosh = Pushwoosh.getInstance();
        country = null;

        // Country
        editTextCountry.setKeyListener(null);
        // Tapping the country field hides the keyboard and opens the picker; the picker's result
        // comes back in onActivityResult.
        editTextCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Utils.setKeyboardVisible(context, editTextPhone, false);
                UtilsGoToActivity.goToActivitySelectCountry(context);

                UtilsTracking.sendGAEvent(context, "UI_Action_PhoneValidationScreen", "ChooseCountry", "", 0);
            }
        });

        // EditText
        editTextPhone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // IME_NULL covers a hardware Enter key, so both the keyboard's Done action and
                // Enter submit the number like the Next button.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    Utils.setKeyboardVisible(context, editTextPhone, false);
                    onClickNext();
                    handled = true;
                }
                return handled;
            }
        });
        // On each edit, re-detects the country from the number and enables Next only when more
        // than five characters remain after spaces are stripped.
        editTextPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Spaces are removed first, so "12 345" counts as five characters and leaves Next
                // disabled.
                String phone = editTextPhone.getText().toString().replace(" ", "");

                String countryCode = Utils.getCountryByPhone(phone);
                if (countryCode != null) {
                    // If the detected ISO code is not in countryMap, updateFields receives null
                    // and leaves the current country unchanged.
                    JSONObject countryObject = countryMap.optJSONObject(countryCode.toLowerCase());
                    updateFields(countryObject);
                }

                // Without a country nothing is enabled or disabled here; updateFields re-checks
                // the length once a country arrives.
                if (country != null) {

                    if (phone.length() > 5) {
                        setNextEnabled(true);
                    } else {
                        setNextEnabled(false);
                    }

                }
            }
        });

        // TextView
        textViewNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickNext();
            }
        });

        // Next starts disabled; the setText below may enable it again through the watcher.
        setNextEnabled(false);

        // Init by default
        String mcc = UtilsSim.getOperatorInfo(context).optString("simMcc", "");
        // May be null if the SIM's MCC matches no country; the user must then pick one.
        country = UtilsSim.getCountryInfoByMcc(context, mcc);
        // countryMap must be assigned before the setText call two lines down, because setText
        // fires afterTextChanged, which reads countryMap whenever a prefix is recognised.
        countryMap = UtilsSim.getCountryMap(context, "iso");
        updateFields(country);
        editTextPhone.setText(Utils.getPhoneNumber());

        // isAutoNext flag
        boolean isAutoNext = getIntent().getBooleanExtra("isAutoNext", false);
        // With isAutoNext set and a known country, the request goes out straight away, skipping
        // the confirmation popup and the isPhoneNumberValid check.
        if (isAutoNext && country != null) {
            onClickConfirmation();
        }

        // Records whether a default country could be derived from the SIM.
        String result = country != null ? "Success" : "Fail";
        UtilsTracking.sendGAEvent(context, "UI_Action_GetCountryCode", result, "", 0);

        Utils.sendReferrer(context);
    }

    /**
     * Only enables or disables the Next view; nothing else about the screen changes.
     */
    private void setNextEnabled(boolean isEnabled) {
        if(isEnabled){
            textViewNext.setEnabled(true);
        }else{
            textViewNext.setEnabled(false);
        }
    }

    /**
     * Entry point from the Next button and the keyboard action. It does nothing while no country
     * is known, which protects the country-dependent helpers called below.
     */
    private void onClickNext() {

        if (country != null) {

            Utils.setKeyboardVisible(context, editTextPhone, false);

            /* Prepare normalized number from input */
            String normalizedNumber = prepareNormalizedNumber();

            // A valid number leads to the confirmation popup, and an invalid one to
            // showInvalidPhonePopup with no server data, so default texts are used.
            Utils.setKeyboardVisible(context, editTextPhone, false);

            /* Check if the normalized number is valid */
            if (isPhoneNumberValid(normalizedNumber)) {

                /* Format the number as international */
                final String formattedNumber = prepareFormattedNumber(normalizedNumber);

                /* Get popup strings */
                String title = getResources().getString(R.string.phone_validation_verification_popup_title);
                // The confirmation message shows the internationally formatted number in place of
                // %%number%%.
                String verificationPopupMessage = getResources().getString(R.string.phone_validation_verification_popup_message).replace("%%number%%", formattedNumber);
                String verificationPopupOK = getResources().getString(R.string.phone_validation_verification_popup_ok);
                String verificationPopupEdit = getResources().getString(R.string.phone_validation_verification_popup_edit);

                /* Create and set popup */
                final ComponentPopupGeneral popupGeneral = new ComponentPopupGeneral(context);
                // Buttons are OK (index 0) and Edit (index 1); no third button is set, so
                // onButtonClicked2 stays empty.
                popupGeneral.set(title, verificationPopupMessage, verificationPopupOK, verificationPopupEdit, null);

                /* Add popup listener */
                popupGeneral.setOnActionListener(new ComponentPopupGeneral.OnActionListener() {
                    @Override
                    public void onButtonClicked0(View view) {

                        /* OK clicked starts process */
                        onClickConfirmation();
                        UtilsTracking.sendGAEvent(context, "UI_Action_NumberConfirmPopup", "YES", "Phone Number Screen", 0);

                        // Stored flag that makes the funnel events below fire at most once per
                        // installation, however many times the user confirms.
                        String flag = "AppLaunchFunnel_ValidationFlowStarted";
                        boolean sentEvent = UtilsLocalStorage.getLocalStorageBoolean(context, "googleAnalytics", flag, false);
                        if (!sentEvent) {
                            UtilsTracking.sendGAEvent(context, "ui_action_AppLaunchFunnel", "ValidationFlowStarted", "", 0);
                            UtilsTracking.sendFCMEvent(context, "LaunchFunnel_ValidationStarted", "", "");
                            UtilsTracking.sendFBEvent(context, "AppLaunchFunnel_ValidationFlowStarted");
                            UtilsTracking.sendDBEvent("AppLaunchFunnel:ValidationFlowStarted", "", null);

                            UtilsLocalStorage.setLocalStorageBoolean(context, "googleAnalytics", flag, true);
                        }
                    }

                    @Override
                    public void onButtonClicked1(View view) {
                        UtilsTracking.sendGAEvent(context, "UI_Action_NumberConfirmPopup", "Edit", "Phone Number Screen", 0);
                    }

                    @Override
                    public void onButtonClicked2(View view) {
                    }
                });

                /* Show popup */
                popupGeneral.show();

            } else {

                /* If the number is invalid show specific number popup */
                showInvalidPhonePopup(null, normalizedNumber);
            }

            // GA event
            UtilsTracking.sendGAEvent(context, "UI_Action_PhoneValidationScreen", "Next", "", 0);
        }
    }

    /**
     * Stores a non-null country, then updates the field text on the UI thread. It enables Next if
     * more than five characters are typed, but it never disables it; the TextWatcher handles
     * disabling. A null argument is ignored, so the previous country stays in place.
     */
    private void updateFields(JSONObject country) {
        if (country != null) {

            final String name = country.optString("country", "");
            final String dialCode = country.optString("country_code", "");
            final String iso = country.optString("iso", "");
            this.country = country;

            // Posted with runOnUiThread so that callers off the main thread can safely update the
            // views.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    editTextCountry.setText(name + " (+" + dialCode + ")");

                    // Reads the number at the time the runnable executes, not when updateFields
                    // was called.
                    String phone = editTextPhone.getText().toString().replace(" ", "");

                    if( phone.length() > 5) {
                        setNextEnabled(true);
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Activity context = (Activity) this.context;

        // Any result with RESULT_OK is treated as a country pick, whatever the requestCode.
        if(resultCode == context.RESULT_OK){

            String dataString = intent.getStringExtra("result");
            // The picker returns the country as a JSON string under "result"; its object replaces
            // `country` through updateFields.
            JSONObject country = UtilsJSON.createJSONObject(dataString);

            updateFields(country);
        }
    }

    /**
     * Sends the new-user request for the current number. It is reached from the confirmation
     * popup, from isAutoNext, and from the retry callbacks of the no-internet popup. With no
     * connection it only shows that popup, whose retry button re-enters this method.
     */
    private void onClickConfirmation() {

        if (!UtilsDevice.isInternetConnectionExist(this)) {
            Utils.showNoInternetConnectionPopup(context, new Utils.OnRetryNoInternetListener() {
                @Override
                public void onTryAgain() {
                    onClickConfirmation();
                }
            });

        } else {

            // The number is normalized and formatted again here because the isAutoNext path never
            // ran onClickNext.
            final String normalizedNumber = prepareNormalizedNumber();
            final String formattedNumber = prepareFormattedNumber(normalizedNumber);

            // Reset the stored SMS code
            Globals.smsCode = "";
            // Any earlier SMS code is cleared both in memory and in storage before a new
            // validation starts.
            UtilsLocalStorage.removeLocalStorage(context, "identity", "smsCode");

            // Remember the chat to open after validation
            String chatId = getIntent().getStringExtra("chatId");
            // Only a non-empty chatId is stored; otherwise any values already stored under
            // "install" are left as they are.
            if (chatId != null && chatId.length() > 0) {
                UtilsLocalStorage.setLocalStorageString(context, "install", "activityName", "ActivityChat");
                UtilsLocalStorage.setLocalStorageString(context, "install", "chatId", chatId);
            }

            // The progress overlay stays visible until one of the response branches below hides
            // it.
            layoutProgressBar.setVisibility(View.VISIBLE);

            /* New user */
            new Promise()
                    .then(new PromiseRunnableThen() {
                        @Override
                        public Object run(Object[] arg) throws Exception {
                            // The first step's return value is what the next step reads as arg[0].
                            return PhoneValidationNewUser.newUser(context, null, formattedNumber, normalizedNumber);
                        }
                    }).then(new PromiseRunnableThen() {
                @Override
                public Object run(Object[] arg) throws Exception {

                    // A null response is handled separately at the bottom, with the no-internet
                    // popup or a toast.
                    JSONObject response = (JSONObject) arg[0];
                    if (response != null) {

                        // Get error
                        int error = 0;

                        // A missing status object leaves error at 0, so that response is treated
                        // like the plain success branch and only the progress overlay is hidden.
                        JSONObject status = response.optJSONObject("status");
                        if (status != null) {
                            error = status.optInt("error", 0);
                        }

                        // Show the server's message in a popup
                        if (error == 120) {

                            // For error 120 the server's own message is shown in a one-button
                            // popup.
                            final ComponentPopupGeneral componentPopupGeneral = new ComponentPopupGeneral(context);


                            // status is non-null here, because error can only be non-zero when it
                            // was read from status.
                            JSONObject extra = response.optJSONObject("status").optJSONObject("extra");

                            String title = null;
                            if (extra != null) {
                                title = extra.optString("title", null);
                            }

                            // A missing message gives an empty body; a missing "extra" or "title"
                            // leaves the popup title null.
                            String body = response.optJSONObject("status").optString("message", "");

                            String buttonOK = getResources().getString(R.string.phone_verification_sms_popup_failed_ok);

                            componentPopupGeneral.set(title, body, buttonOK, null, null);

                            // This branch runs inside the promise step, so popup and view changes
                            // are posted to the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    componentPopupGeneral.show();
                                    layoutProgressBar.setVisibility(View.GONE);
                                    Utils.setKeyboardVisible(context, editTextPhone, false);
                                }
                            });

                        } else if (error == 140) { // Invalid phone number
                            /* Get fallback options */
                            final JSONObject extra = response.optJSONObject("status").optJSONObject("extra");
                            // For error 140 the status "extra" object, which may be null, is
                            // passed on so the popup can use server-provided texts.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showInvalidPhonePopup(extra, normalizedNumber);
                                    layoutProgressBar.setVisibility(View.GONE);
                                    Utils.setKeyboardVisible(context, editTextPhone, false);
                                }
                            });
                        } else if (error == 190) {

                            // For error 190 a support email is composed instead of a popup. Its
                            // subject includes the normalized number, and device and SIM details
                            // are appended to the body.
                            String title = getResources().getString(R.string.phone_verification_sms_support_title).replace("%%number%%", normalizedNumber);
                            String body = getResources().getString(R.string.phone_verification_missed_call_support_body);
                            String infoForSupport = UtilsSim.getInfoForSupportEmail(context);
                            body += infoForSupport;

                            final String subject = title;
                            final String text = body;

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    layoutProgressBar.setVisibility(View.GONE);
                                    Utils.setKeyboardVisible(context, editTextPhone, false);

                                    UtilsDevice.composeEmail(
                                            context,
                                            getResources().getString(R.string.phone_verification_sms_support_email),
                                            subject,
                                            text
                                    );
                                }
                            });

                        } else if (error == 0) {
                            // Error 0 only hides the progress overlay; no other screen change is
                            // made here.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    layoutProgressBar.setVisibility(View.GONE);
                                }
                            });
                        } else {
                            // Any other error first re-checks connectivity. It offers a retry if
                            // the device is offline, and otherwise shows a failure toast.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    layoutProgressBar.setVisibility(View.GONE);

                                    // Connectivity is checked again here because it may have
                                    // changed since the check at the start of onClickConfirmation.
                                    if (!UtilsDevice.isInternetConnectionExist(context)) {
                                        Utils.showNoInternetConnectionPopup(context, new Utils.OnRetryNoInternetListener() {
                                            @Override
                                            public void onTryAgain() {
                                                onClickConfirmation();
                                            }
                                        });

                                    } else {
                                        String toastText = getResources().getString(R.string.your_friend_invite_failure);
                                        Toast.makeText(context, toastText, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }

                    } else {
                        // A null response follows the same offline-retry-or-toast logic as an
                        // unknown error code.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                layoutProgressBar.setVisibility(View.GONE);

                                if (!UtilsDevice.isInternetConnectionExist(context)) {
                                    Utils.showNoInternetConnectionPopup(context, new Utils.OnRetryNoInternetListener() {
                                        @Override
                                        public void onTryAgain() {
                                            onClickConfirmation();
                                        }
                                    });
                                } else {
                                    String toastText = getResources().getString(R.string.your_friend_invite_failure);
                                    Toast.makeText(context, toastText, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }

                    // The chain's final value is unused; all results are delivered through the UI
                    // runnables above.
                    return null;
                }
            }).fulfill(null);
        }
    }


    /**
     * Builds the number that is validated and sent. It strips spaces and "+" from the dial code
     * and spaces from the input, then tries three sources in turn: dial code plus input, input
     * alone, and finally the raw input.
     */
    private String prepareNormalizedNumber() {

        /* Get iso and dial code */
        String dialCode = country.optString("country_code", "").replace(" ", "");
        // Example: a country_code of "+49" becomes "49", and input "0151 234" becomes "0151234",
        // so the first attempt uses "490151234" with ISO "DE".
        dialCode = dialCode.replace("+", "");
        final String inputNumber = editTextPhone.getText().toString().replace(" ", "");
        // The ISO code is upper-cased for the normalization helper, while countryMap uses
        // lower-case keys.
        String iso = country.optString("iso", "").toUpperCase();

        /* Get normalized number */
        String normalizedNumber = Utils.getNormalizedPhone(dialCode + inputNumber, iso);
        // A null result from the combined string triggers a retry with the input alone, for
        // numbers already typed with their country code.
        if (normalizedNumber == null) {
            normalizedNumber = Utils.getNormalizedPhone(inputNumber, iso);
        }
        // If both attempts fail, the raw input is kept so that isPhoneNumberValid and the popups
        // still get a string.
        if (normalizedNumber == null) {
            normalizedNumber = inputNumber;
        }

        normalizedNumber = normalizedNumber.trim();
        return normalizedNumber;
    }

    /**
     * Formats the normalized number for display and, as a side effect, stores the country ISO
     * under "identity"/"countryIso". It runs on both onClickNext and onClickConfirmation, so the
     * stored ISO always matches the last country used.
     */
    private String prepareFormattedNumber(String normalizedNumber) {

        /* Get iso */
        String iso = country.optString("iso", "").toUpperCase();
        UtilsLocalStorage.setLocalStorageString(context, "identity", "countryIso", iso);

        /* Format the number as international */
        String formattedNumber = Utils.getFormattedNumber(normalizedNumber, iso);

        // This is the value shown in the confirmation popup and sent to newUser alongside the
        // normalized number.
        return formattedNumber;
    }

    /**
     * Accepts an optional leading "+" followed by 10 to 15 digits and nothing else. For example,
     * "+4915123456789" (13 digits) passes, while "1234567" (7 digits) or "+49 151" (contains a
     * space) fail.
     */
    private boolean isPhoneNumberValid(String normalizedNumber) {

        /* Check if the normalized number is valid */
        return normalizedNumber.matches("^\\+?\\d{10,15}$");
    }

    /**
     * Back first closes any visible popup, logging which one was dismissed; with no popup open it
     * finishes the screen with the app's transition.
     */
    @Override
    public void onBackPressed() {

        // Hide PopupGeneral
        if (ComponentPopup.isVisible()) {

            ComponentPopup popup = ComponentPopup.getInstance();

            // Only general popups are told apart by title. Any other popup type is hidden without
            // a tracking event.
            if (popup instanceof ComponentPopupGeneral) {
                // The confirmation popup is recognised by its resource title; a popup with an
                // empty title is reported as the invalid-number popup.
                String currentTitle = ((ComponentPopupGeneral) popup).getPopupTitle();
                if (currentTitle.equals(getResources().getString(R.string.phone_validation_verification_popup_title))) {
                    UtilsTracking.sendGAEvent(context, "UI_Action_NumberConfirmPopup", "Back", "Phone Number Screen", 0);
                } else if (currentTitle.equals("")) {
                    UtilsTracking.sendGAEvent(context, "UI_Action_InvalidPhonePopup", "Back", "", 0);
                }
            }

            ComponentPopup.hide();
        } else {
            finish();
            UtilsGoToActivity.setActivityTransition(context);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        /* Pushwoosh */
        if ( pushwoosh != null ) {
            // Pushwoosh lifecycle calls are forwarded only when the singleton exists.
            pushwoosh.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        /* Pushwoosh */
        if ( pushwoosh != null ) {
            pushwoosh.onPause();
        }
    }

    @Override
    protected void onNewIntent(Intent intent ) {
        super.onNewIntent(intent);

        /* Pushwoosh */
        if ( pushwoosh != null ) {
            pushwoosh.onNewIntent(intent);
        }
    }

    /**
     * Opens the keyboard whenever the window regains focus, except while a popup is shown or a
     * request is in progress.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if(!ComponentPopup.isVisible()){
            /* Open keyboard */
            if (hasFocus && layoutProgressBar.getVisibility() == View.GONE) {
                Utils.setKeyboardVisible(context, editTextPhone, true);
            }
        }
    }

    /**
     * Shows the invalid-number popup with an OK button, which reopens the keyboard, and a Support
     * button, which composes an email. Defaults come from string resources, and server "extra"
     * data, when given, overrides them key by key.
     */
    private void showInvalidPhonePopup(JSONObject data, String inputPhone) {

        /* Fallback options */
        String number = inputPhone;
        String title = null;
        String body = getString(R.string.phone_validation_confirmation_popup_message);
        String validationPopupOK = getResources().getString(R.string.phone_validation_confirmation_popup_ok);
        String validationPopupSupport = getResources().getString(R.string.phone_validation_confirmation_popup_support);

        // Each override falls back to the default when its key is missing, so partial server data
        // still yields a complete popup.
        if(data != null){
            /* If 140 options received from api use them */
            number = data.optString("number", inputPhone);
            title = data.optString("title", title);
            body = data.optString("title", body);
            validationPopupOK = data.optString("buttonOk", validationPopupOK);
            validationPopupSupport = data.optString("buttonSupport", validationPopupSupport);
        }

        /* Prepare email data */
        String subject = getResources().getString(R.string.phone_validation_support_subject).replace("%%number%%", number);
        // The support subject and body take the number from the server data when given, otherwise
        // the user's normalized number.
        String message = getResources().getString(R.string.phone_validation_support_body).replace("%%number%%", number);
        String infoForSupport = UtilsSim.getInfoForSupportEmail(context);
        message += infoForSupport;

        /* Set popup */
        final ComponentPopupGeneral popupGeneral = new ComponentPopupGeneral(context);
        // A null title is passed when no server data supplies one.
        popupGeneral.set(title, body, validationPopupOK, validationPopupSupport, null);
        // Copied into final locals so the anonymous listener below can capture them.
        final String finalSubject = subject;
        final String finalMessageStr = message;

        popupGeneral.setOnActionListener(new ComponentPopupGeneral.OnActionListener() {
            // Index 0 is OK, which reopens the keyboard so the user can correct the number.
            @Override
            public void onButtonClicked0(View view) {
                // OK
                Utils.setKeyboardVisible(context, editTextPhone, true);
                UtilsTracking.sendGAEvent(context, "UI_Action_InvalidPhonePopup", "OK", "", 0);
            }

            // Index 1 is Support, which opens an email addressed to the support address from
            // resources.
            @Override
            public void onButtonClicked1(View view) {
                // Support
                UtilsDevice.composeEmail(
                        context,
                        getResources().getString(R.string.phone_validation_support_email),
                        finalSubject,
                        finalMessageStr
                );
            }

            @Override
            public void onButtonClicked2(View view) {
            }
        });

        // The popup is shown directly, so callers must already be on the UI thread, as both
        // callers are.
        popupGeneral.show();
    }
}
