/*
 * Runs the screen where the user enters the code sent by SMS, using the phone number, normalized
 * number and next-method key passed in the launching intent. A code typed into the field, or
 * handed to the public setVerificationCode through the static instance, is checked by
 * PhoneValidatorFactory.currentValidator inside a Promise chain that shows progress and
 * invalid-code popups. Each way off the screen (success, change number, next method, confirmed
 * back) publishes an isSuccess/isContinueNextMethod pair on the static PhoneValidationSMSPubSub. A
 * one-second countdown, cancelled in onPause and resumed in onResume from the last remaining time,
 * reveals the next-method button when it runs out.
 */
package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.popups.ComponentPopupGeneral;
import com.nordero.chat.Components.popups.ComponentPopupGeneralPromise;
import com.nordero.chat.Components.popups.ComponentPopupInProgress;
import com.nordero.chat.PhoneValidation.PhoneValidator;
import com.nordero.chat.PhoneValidation.PhoneValidatorFactory;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.PubSub.PubSub;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsDevice;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsSim;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONObject;

public class ActivityPhoneVerificationSMS extends Activity {
    private static final String TAG = "ActivityPhoneVerificationSMS";

    /**
     * Assigned in onResume and cleared in onDestroy, so it refers to this screen from its first
     * resume until it is destroyed, including while it is paused.
     */
    public static ActivityPhoneVerificationSMS instance = null;
    /**
     * Static, so subscribers get the outcome after the activity finishes. The pairs sent are
     * true/false on a valid code, false/true when moving to the next method, and false/false for
     * change number, edit, or a confirmed back press.
     */
    public static PubSub PhoneValidationSMSPubSub = new PubSub();

    private Context context;

    private RelativeLayout layoutMain;
    private TextView textViewVerificationSubTitle;
    private EditText editTextCode;
    private Button buttonNextMethod;
    private Button buttonChange;
    private TextView textViewNext;
    private RelativeLayout layoutProgressBar;
    private RelativeLayout countDownLayout;
    private TextView textViewTimer;
    private TextView textViewNextOptionIn;
    private ProgressBar progressBarTimer;

    private CountDownTimer countDownTimer;
    /**
     * Milliseconds left on the countdown. It starts at TIMER_LENGTH + 1000, is updated on every
     * tick and set to 0 at the end. onResume restarts the timer only while it is above 0, and
     * success timing is reported as TIMER_LENGTH + 1000 minus this value.
     */
    private long countDownTimerLastPosition;
    /**
     * Length of the countdown in milliseconds, also the denominator for the progress percentage in
     * updateTimer.
     */
    private static final long TIMER_LENGTH = 60000;

    private String phoneNumber;
    private String normalizedNumber;
    private String nextAvailableMethod;
    /**
     * Makes the "EnterCodeManual" tracking event fire at most once per activity instance.
     */
    private boolean isUserTypedCode;
    /**
     * Set just before the validation chain starts and cleared in its last step. While it is true,
     * setVerificationCode returns at once, so a second submit cannot start another
     * confirmValidation.
     */
    private boolean verificationInProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        init();
    }

    /**
     * Called once from onCreate. It binds the views, reads the intent extras, wires the listeners,
     * labels the next-method controls and records that an SMS was requested. The countdown itself
     * is started by onResume, not here.
     */
    private void init() {
        context = this;
        setContentView(R.layout.activity_phone_verification_sms);
        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        textViewVerificationSubTitle = (TextView) findViewById(R.id.textViewVerificationSubTitle);
        editTextCode = (EditText) findViewById(R.id.editTextCode);
        buttonNextMethod = (Button) findViewById(R.id.buttonNextMethod);
        buttonChange = (Button) findViewById(R.id.buttonChange);
        textViewNext = (TextView) findViewById(R.id.textViewNext);
        layoutProgressBar = (RelativeLayout) findViewById(R.id.layoutProgressBar);
        countDownLayout = (RelativeLayout) findViewById(R.id.countDownLayout);
        textViewTimer = (TextView) findViewById(R.id.textViewTimer);
        textViewNextOptionIn = (TextView) findViewById(R.id.textViewNextOptionIn);
        progressBarTimer = (ProgressBar) findViewById(R.id.progressBarTimer);


        Utils.makeBottomLayoutFloatOverSoftKeyboard(context, layoutMain);
        Utils.fixStatusBarHeight(context, layoutMain);

        Intent intent = getIntent();
        phoneNumber = intent.getStringExtra("phoneNumber");
        normalizedNumber = intent.getStringExtra("normalizedNumber");
        nextAvailableMethod = intent.getStringExtra("nextAvailableMethod");

        isUserTypedCode = false;
        verificationInProgress = false;

        String subTitleStrOriginal = getResources().getString(R.string.phone_verification_sms_sub_title);
        // The string resource holds a %%number%% placeholder and HTML markup; the raw phone number
        // is substituted before the markup is parsed.
        String subTitleStr = subTitleStrOriginal.replace("%%number%%", phoneNumber);
        textViewVerificationSubTitle.setText(Html.fromHtml(subTitleStr));

        editTextCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean isHandled = false;

                // Both the keyboard's Done action and IME_NULL, which an Enter key press reports,
                // submit the code. Any other action is left for the default handling by returning
                // false.
                if ((actionId == EditorInfo.IME_ACTION_DONE) ||
                    (actionId == EditorInfo.IME_NULL)) {

                    Utils.setKeyboardVisible(context, editTextCode, false);

                    onClickNext();

                    isHandled = true;
                }

                return  isHandled;
            }
        });

        editTextCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Spaces are stripped before the emptiness test, so a field holding only "  "
                // keeps Next disabled.
                String code = editTextCode.getText().toString().replace(" ", "");
                if (code.length() > 0) {
                    setNextEnabled(true);
                } else {
                    setNextEnabled(false);
                }
                // Track: User start to type code
                if (editTextCode.getText().toString().length() == 1 && !isUserTypedCode) {
                    isUserTypedCode = true;
                    UtilsTracking.sendGAEvent(context, "UI_Action_EnterCodeSMS", "EnterCodeManual", "", 0);
                }
            }
        });

        buttonNextMethod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonNextMethod();
            }
        });

        buttonChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UtilsTracking.sendGAEvent(context, "UI_Action_EnterCodeSMS", "ChangeNumber", "", 0);
                // Changing the number reports neither success nor a move to the next method, and
                // then closes the screen.
                PhoneValidationSMSPubSub.publish(UtilsJSON.createJSONObjectFromList(
                        "isSuccess", false,
                        "isContinueNextMethod", false));
                ActivityPhoneVerificationSMS.this.finish();
            }
        });

        // Update next button text
        JSONObject nextData = PhoneValidatorFactory.getNextAvailableMethodData(nextAvailableMethod);
        // The contact-support text is the fallback when the method data has no "nextButtonText".
        // This matches onClickButtonNextMethod, which opens the support email when
        // nextAvailableMethod is empty.
        String buttonNextStr = getResources().getString(R.string.phone_verification_sms_contact_support);
        buttonNextStr = UtilsJSON.JSONObjectOptString(nextData, buttonNextStr, "nextButtonText");
        buttonNextMethod.setText(buttonNextStr);

        String textViewNextOptionStr = "";
        textViewNextOptionStr = UtilsJSON.JSONObjectOptString(nextData, textViewNextOptionStr, "nextOptionInLabel");
        textViewNextOptionIn.setText(textViewNextOptionStr);


        textViewNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickNext();
            }
        });

        // Next starts disabled and is enabled only by the TextWatcher once the field holds a
        // non-space character.
        setNextEnabled(false);

        // Timer
        countDownTimerLastPosition = TIMER_LENGTH + 1000;

        // GA
        UtilsTracking.sendGAEvent(context, "ValidationMethodsDelivery", "SMS", "Requested", 0);
        // FB
        UtilsTracking.sendFBEvent(context, "SMSDelivery_Requested");
        // DB
        UtilsTracking.sendDBEvent("SMSDeliveryRate", "Requested", null);

        // Set the SMS request time
        UtilsLocalStorage.setLocalStorageLong(context, "validation", "SMSDeliveryTimeStart", System.currentTimeMillis());
    }


    private void setNextEnabled(boolean set) {
        if (set) {
            textViewNext.setEnabled(true);
        } else {
            textViewNext.setEnabled(false);
        }
    }

    /**
     * Shared by the Done key and the Next view. It passes isService false, so the tracking in
     * setVerificationCode labels the submit "Manual".
     */
    private void onClickNext() {
        String code = editTextCode.getText().toString().replace(" ", "");
        if (code.length() > 0) {
            Utils.setKeyboardVisible(context, editTextCode, false);
            setVerificationCode(code, false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected  void onDestroy() {
        super.onDestroy();
        // Clearing the static reference stops callers from reaching a destroyed activity through
        // it.
        instance = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only cancels the timer. countDownTimerLastPosition keeps the last tick value, so
        // onResume continues from there; paused at 42300 ms left, a new 42300 ms timer is started.
        stopCountDownTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        instance = this;
        if (countDownTimerLastPosition > 0) {
            runCountDownTimer();
        }
    }


    /**
     * With a popup showing, back only closes it and tracks which one it was, matched by title. A
     * popup with an empty title counts as the invalid-code popup, whose text is set as a message
     * only. The leave popup from showBackPressedPopup reuses the in-progress title, so a back
     * press there is tracked as an in-progress back too. With no popup, back asks whether to
     * leave.
     */
    @Override
    public void onBackPressed() {
        if (ComponentPopup.isVisible()) {
            ComponentPopup popup = ComponentPopup.getInstance();
            if (popup instanceof ComponentPopupGeneral) {
                String popupTitleStr = ((ComponentPopupGeneral) popup).getPopupTitle();

                if (popupTitleStr.equals(getResources().getString(R.string.phone_validation_verification_popup_title))) {
                    // Track: Back in confirmation popup
                    UtilsTracking.sendGAEvent(context, "UI_Action_NumberConfirmPopup", "Back", "Resend Code", 0);
                    // The confirmation popup hid the keyboard when it opened, so closing it with
                    // back brings the keyboard back for typing the code.
                    Utils.setKeyboardVisible(context, editTextCode, true);

                } else if (popupTitleStr.equals(getResources().getString(R.string.phone_verification_sms_popup_progress_title))) {
                    // Track: SMS validation in progress Back button pressed
                    UtilsTracking.sendGAEvent(context, "UI_Action_InValidationPopup", "Back", "", 0);

                } else if (popupTitleStr.equals("")) {
                    // Track: Back in invalid code popup
                    UtilsTracking.sendGAEvent(context, "UI_Action_InvalidCode", "Back", "", 0);
                }
            }

            ComponentPopup.hide();
        } else {
            showBackPressedPopup();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }


    /**
     * Public and callable from any thread, because every view change inside runs through
     * runOnUiThread. isService only changes the tracking label ("Automatic" versus "Manual"). A
     * null or empty code, or a check already running, is ignored. With no connection, a retry
     * popup calls this method again with the same arguments. With no current validator it returns
     * before setting verificationInProgress.
     */
    public void setVerificationCode(final String code, final boolean isService) {

        if (code == null || code.length() == 0 || verificationInProgress) {
            return;
        }

        Utils.setKeyboardVisible(context, editTextCode, false);

        if (!UtilsDevice.isInternetConnectionExist(context)) {
            Utils.showNoInternetConnectionPopup(context, new Utils.OnRetryNoInternetListener() {
                @Override
                public void onTryAgain() {
                    setVerificationCode(code, isService);
                }
            });
            return;
        }


        final PhoneValidator currentValidator = PhoneValidatorFactory.currentValidator;
        if (currentValidator == null) {
            return;
        }
        verificationInProgress = true;

        final ComponentPopupInProgress componentPopupInProgress = new ComponentPopupInProgress(context);
        componentPopupInProgress.set(getResources().getString(R.string.phone_verification_sms_popup_progress_title));

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layoutProgressBar.setVisibility(View.VISIBLE);
                // Writing the code into the field also runs the TextWatcher, so a code supplied by
                // a service shows in the field and enables Next.
                editTextCode.setText(code);
                componentPopupInProgress.show();
            }
        });

        // Validate the verification code
        new Promise().then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
                // Whatever confirmValidation returns becomes this step's result, and its value
                // reaches the next step as arg[0].
                Object promise = currentValidator.confirmValidation(code);
                return promise;
            }
        })
                .then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] arg) throws Exception {
                        // A null result skips both publishing and tracking, but the last step
                        // still releases the validator and clears the in-progress flag.
                        JSONObject result = (JSONObject) arg[0];
                        if (result != null) {
                            boolean success = UtilsJSON.JSONObjectOptBoolean(result, false, "success");
                            if (!success) {
                                // An unsuccessful check returns the popup's promise, so the result
                                // of the popup is what the last step receives.
                                Promise promise = showInvalidCodePopup();
                                return promise;
                            }
                            PhoneValidationSMSPubSub.publish(UtilsJSON.createJSONObjectFromList(
                                    "isSuccess", true,
                                    "isContinueNextMethod", false));

                            // GA timing
                            UtilsTracking.sendGATiming(context, "PhoneValidation", TIMER_LENGTH + 1000 - countDownTimerLastPosition, "SMS", "");

                            UtilsTracking.sendDBEvent("PhoneValidation", currentValidator.getTypeName(),
                                    UtilsJSON.createJSONObjectFromList(
                                            "time", TIMER_LENGTH + 1000 - countDownTimerLastPosition,
                                            "phoneNumber", normalizedNumber));

                        }

                        return null;
                    }
                })
                .then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] arg) throws Exception {
                        // On success the step before returns null, so a non-null result here comes
                        // from the invalid-code popup. Only then is the keyboard reopened for
                        // another try.
                        final ComponentPopupGeneralPromise.GeneralPromiseResult result = (ComponentPopupGeneralPromise.GeneralPromiseResult) arg[0];

                        // Releases the validator and clears verificationInProgress on every path
                        // through this step, success or failure, so a later code can be submitted.
                        currentValidator.release();
                        verificationInProgress = false;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                layoutProgressBar.setVisibility(View.GONE);
                                ComponentPopupInProgress.hide();

                                if (result != null) {
                                    Utils.setKeyboardVisible(context, editTextCode, true);
                                }
                            }
                        });

                        return null;
                    }
                }).fulfill(null);


        // Track: User clicked on Next button
        UtilsTracking.sendGAEvent(context, "UI_Action_EnterCodeSMS", "Next", (isService ? "Automatic" : "Manual"), 0);
    }

    /**
     * The failed-title string is set as the popup's message with a single button; no title is set.
     * That empty title is what onBackPressed matches for its invalid-code tracking.
     */
    private Promise showInvalidCodePopup() {
        ComponentPopupGeneralPromise codeFailedPopup = new ComponentPopupGeneralPromise(context);

        String title =  getResources().getString(R.string.phone_verification_sms_popup_failed_title);
        String ok =  getResources().getString(R.string.phone_verification_sms_popup_failed_ok);

        codeFailedPopup.setMessage(title);
        codeFailedPopup.setButton0Text(ok);

        return codeFailedPopup.show(false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // While any popup is showing, focus changes leave the keyboard alone.
        if (ComponentPopup.isVisible()) {
            return;
        } else if (hasFocus) {
            // A hidden progress bar means no check is running, so the keyboard is reopened for
            // typing the code.
            if (layoutProgressBar.getVisibility() == View.GONE) {
                Utils.setKeyboardVisible(context, editTextCode, true);
            }
        }
    }

    /**
     * Shows whole seconds left and a percentage of TIMER_LENGTH; with 30500 ms left the text is
     * "30" and the progress is 50.
     */
    private void updateTimer(long time) {
        final long pentage = 100;
        int progress = (int) (pentage * time / TIMER_LENGTH);

        textViewTimer.setText(String.valueOf(time / 1000));
        progressBarTimer.setProgress(progress);
    }

    private void runCountDownTimer() {
        // The old timer is cancelled first so that two timers never both write
        // countDownTimerLastPosition.
        stopCountDownTimer();

        updateTimer(countDownTimerLastPosition);

        // Counts down from the saved remaining time rather than from TIMER_LENGTH, with a tick
        // every 1000 ms.
        countDownTimer = new CountDownTimer(countDownTimerLastPosition, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countDownTimerLastPosition = millisUntilFinished;
                updateTimer(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                // Setting 0 stops onResume from starting the timer again once it has finished.
                countDownTimerLastPosition = 0;
                updateTimer(0);
                countDownFinished();
            }
        }.start();
    }

    private void stopCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Swaps the countdown display for the next-method button.
     */
    private void countDownFinished() {
        buttonNextMethod.setVisibility(View.VISIBLE);
        countDownLayout.setVisibility(View.GONE);

        // Track
        UtilsTracking.sendGAEvent(context, "PhoneValidation", "TimeoutOver", "SMS", 0);
    }

    /**
     * An empty nextAvailableMethod means no other method is left, so the button opens the support
     * email instead. Otherwise the factory data for the method decides whether the user must first
     * confirm the number.
     */
    private void onClickButtonNextMethod() {
        if (nextAvailableMethod.length() == 0) {
            onClickButtonContactSupport();

        } else {
            // Check if we need to show confirmation popup
            JSONObject nextData = PhoneValidatorFactory.getNextAvailableMethodData(nextAvailableMethod);
            Boolean isShowConfirmationPopup = nextData.optBoolean("isShowConfirmationPopup", false);
            if (isShowConfirmationPopup) {
                showConfirmationPopup();
            } else {
                completeButtonNextAction();
            }
        }
    }

    /**
     * Tells subscribers to go on to the next method, tracks it with the method's "googleAction"
     * from the factory data, and closes the screen.
     */
    private void completeButtonNextAction() {
        PhoneValidationSMSPubSub.publish(UtilsJSON.createJSONObjectFromList(
                "isSuccess", false,
                "isContinueNextMethod", true));

        JSONObject nextData = PhoneValidatorFactory.getNextAvailableMethodData(nextAvailableMethod);
        String googleAction = nextData.optString("googleAction", "");
        UtilsTracking.sendGAEvent(context, "UI_Action_EnterCodeSMS", googleAction, "", 0);

        finish();
    }

    /**
     * Composes a support email whose subject carries the normalized number and whose body ends
     * with SIM details. The activity stays open behind the mail app.
     */
    private void onClickButtonContactSupport() {
        Utils.setKeyboardVisible(context, editTextCode, false);

        // Open mail app
        String subject = getResources().getString(R.string.phone_verification_sms_support_title);
        subject = subject.replace("%%number%%", normalizedNumber);

        String body = getResources().getString(R.string.phone_verification_sms_support_body) +
                UtilsSim.getInfoForSupportEmail(context);

        UtilsDevice.composeEmail(context,
                getResources().getString(R.string.phone_verification_sms_support_email),
                subject,
                body);

        // Track: Show contact support email
        UtilsTracking.sendGAEvent(context, "UI_Action_EnterCodeSMS", "ContactSupport", "", 0);
    }

    /**
     * Yes moves on to the next method. Edit publishes false/false and closes the screen so the
     * number can be changed. The keyboard is hidden after the popup is shown.
     */
    private void showConfirmationPopup() {
        String title = getResources().getString(R.string.phone_validation_verification_popup_title);
        String message = getResources().getString(R.string.phone_validation_verification_popup_message);
        message = message.replace("%%number%%", phoneNumber);
        String buttonYes = getResources().getString(R.string.phone_validation_verification_popup_ok);
        String buttonEdit = getResources().getString(R.string.phone_validation_verification_popup_edit);

        ComponentPopupGeneral popup = new ComponentPopupGeneral(context);
        popup.set(title, message, buttonYes, buttonEdit, null);
        popup.setOnActionListener(new ComponentPopupGeneral.OnActionListener() {
            @Override
            public void onButtonClicked0(View view) {
                // Yes
                completeButtonNextAction();

                // Track: Confirm yes in confirmation popup
                UtilsTracking.sendGAEvent(context, "UI_Action_NumberConfirmPopup", "YES", "Resend Code", 0);
            }

            @Override
            public void onButtonClicked1(View view) {
                // Edit
                PhoneValidationSMSPubSub.publish(UtilsJSON.createJSONObjectFromList(
                        "isSuccess", false,
                        "isContinueNextMethod", false));

                // Track: Confirm edit in confirmation popup
                UtilsTracking.sendGAEvent(context, "UI_Action_NumberConfirmPopup", "Edit", "Resend Code", 0);

                finish();
            }

            @Override
            public void onButtonClicked2(View view) {
            }
        });

        popup.show();

        Utils.setKeyboardVisible(context, editTextCode, false);
    }

    /**
     * Asks whether to leave the screen. Yes publishes false/false and finishes with the app's
     * transition animation, while Cancel only records tracking events.
     */
    private void showBackPressedPopup() {
        String title = getResources().getString(R.string.phone_verification_sms_popup_progress_title);
        String message = getResources().getString(R.string.phone_validation_back_popup_message);
        String buttonYes = getResources().getString(R.string.phone_validation_back_popup_ok);
        String buttonCancel = getResources().getString(R.string.phone_validation_back_popup_cancel);

        ComponentPopupGeneral popup = new ComponentPopupGeneral(context);
        popup.set(title, message, buttonYes, buttonCancel, null);
        popup.setOnActionListener(new ComponentPopupGeneral.OnActionListener() {
            @Override
            public void onButtonClicked0(View view) {
                PhoneValidationSMSPubSub.publish(UtilsJSON.createJSONObjectFromList(
                        "isSuccess", false,
                        "isContinueNextMethod", false));

                // Track: SMS validation in progress popup YES Back button pressed
                UtilsTracking.sendGAEvent(context, "UI_Action_InValidationPopup", "Yes", "SMS", 0);
                UtilsTracking.sendFBEvent(context, "InValidationPopup_Yes");
                UtilsTracking.sendDBEvent("InValidationPopup", "Yes", null);

                finish();
                UtilsGoToActivity.setActivityTransition(context);
            }

            @Override
            public void onButtonClicked1(View view) {
                // Track: SMS validation in progress popup CANCEL Back button pressed
                UtilsTracking.sendGAEvent(context, "UI_Action_InValidationPopup", "Cancel", "SMS", 0);
                UtilsTracking.sendFBEvent(context, "InValidationPopup_Cancel");
                UtilsTracking.sendDBEvent("InValidationPopup", "Cancel", null);
            }

            @Override
            public void onButtonClicked2(View view) {
            }
        });

        popup.show();

        Utils.setKeyboardVisible(context, editTextCode, false);
    }

}
