/*
 * Runs the waiting screen for phone verification by missed call. It reads the display number, the
 * normalized number and the next fallback method from the launching intent, then shows a countdown
 * that pauses in onPause and continues in onResume from the last remaining time. Each outcome is
 * published on the shared static PubSub as a JSON object with isSuccess and isContinueNextMethod:
 * changing the number or confirming back sends false/false, a confirmed validation sends
 * true/false, and a timeout sends false/true when a fallback exists or opens a support email when
 * none does.
 */
package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.popups.ComponentPopupGeneral;
import com.nordero.chat.Components.popups.ComponentPopupInProgress;
import com.nordero.chat.PhoneValidation.PhoneValidator;
import com.nordero.chat.PhoneValidation.PhoneValidatorFactory;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.PubSub.PubSub;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsDebug;
import com.nordero.chat.Utils.UtilsDevice;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsSim;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONObject;

public class ActivityPhoneVerificationMissedCall extends Activity {

	private final static String TAG = "ActivityPhoneVerificationMissedCall";

    /**
     * Length in milliseconds that the progress bar treats as 100 percent; the countdown itself
     * starts 1000 ms above this.
     */
    private final static long TIMER_LENGTH = 30000;

	/**
	 * Set to the activity in onResume and cleared in onDestroy, so it still refers to the activity
	 * while it is paused.
	 */
	public static ActivityPhoneVerificationMissedCall instance;

	private Context context;

	private RelativeLayout layoutMain;
	private TextView textViewMissedSubTitle;
	private TextView textViewMissedMessage;
	private Button buttonChange;
	private ProgressBar progressBarTimer;
	private TextView textViewTimer;

	private String phoneNumber;
	private String normalizedNumber;

	/**
	 * Static, so one channel is shared by every instance of this activity for the life of the
	 * process; every outcome here publishes on it.
	 */
	public static PubSub PhoneValidationMissedCallPubSub = new PubSub();

	private CountDownTimer countDownTimer;
	/**
	 * Remaining countdown time in milliseconds, so a pause and resume continues from the same
	 * point; 0 means the countdown has finished, and the success branch also derives elapsed time
	 * from it.
	 */
	private long countDownTimerLastPosition;

	/**
	 * Set before the promise chain starts and reset in its final step, so a second setVerification
	 * call made meanwhile returns at once.
	 */
	private boolean verificationInProgress;

	/**
	 * An empty value means there is no fallback method, which makes the timeout open a support
	 * email instead of finishing.
	 */
	private String nextAvailableMethod;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		init();

	}

	private void init() {
		this.context = this;

		this.setContentView(R.layout.activity_phone_verification_missed_call);

		this.layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
		this.textViewMissedSubTitle = (TextView) findViewById(R.id.textViewMissedSubTitle);
		this.textViewMissedMessage = (TextView) findViewById(R.id.textViewMissedMessage);
		this.buttonChange = (Button) findViewById(R.id.buttonChange);
		this.progressBarTimer = (ProgressBar) findViewById(R.id.progressBarTimer);
		this.textViewTimer = (TextView) findViewById(R.id.textViewTimer);


		Utils.makeBottomLayoutFloatOverSoftKeyboard(this.context, this.layoutMain);
		Utils.fixStatusBarHeight(this.context, this.layoutMain);

		// ----

		this.phoneNumber = this.getIntent().getStringExtra("phoneNumber");
		this.normalizedNumber = this.getIntent().getStringExtra("normalizedNumber");
		this.nextAvailableMethod = this.getIntent().getStringExtra("nextAvailableMethod");

		this.verificationInProgress = false;

		// ----

		String subTitle = this.getResources().getString(R.string.phone_verification_missed_sub_title);
		this.textViewMissedSubTitle.setText(Html.fromHtml(subTitle));

		String message = this.getResources().getString(R.string.phone_verification_missed_message);
		// The message resource carries a %%number%% placeholder, replaced with the number as the
		// user entered it rather than the normalized one.
		message = message.replace("%%number%%", this.phoneNumber);
		this.textViewMissedMessage.setText(Html.fromHtml(message));

		// Change
		this.buttonChange.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UtilsTracking.sendGAEvent(ActivityPhoneVerificationMissedCall.this.context, "UI_Action_MissedCall", "ChangeNumber", "", 0);

				// Publishes failure with no continuation, so the fallback to the next method is
				// not requested when the user goes back to change the number.
				ActivityPhoneVerificationMissedCall.PhoneValidationMissedCallPubSub.publish(UtilsJSON.createJSONObjectFromList("isSuccess", false, "isContinueNextMethod", false));

				finish();
			}
		});

		// ----

		// Initial timer position; the timer itself is started in onResume
		this.countDownTimerLastPosition = TIMER_LENGTH + 1000;

		// ----

		// Track that the missed call method was requested
		UtilsTracking.sendGAEvent(this.context, "ValidationMethodsDelivery", "MissedCall", "Requested", 0);
		UtilsTracking.sendFBEvent(this.context, "MissedCall_Requested");
		UtilsTracking.sendDBEvent("MissedCallDeliveryRate", "Requested", null);
		// Stores the wall-clock time of the request in local storage under the validation group.
		UtilsLocalStorage.setLocalStorageLong(context, "validation", "MissedCallDeliveryTimeStart", System.currentTimeMillis());
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	protected void onDestroy() {
		super.onDestroy();

		ActivityPhoneVerificationMissedCall.instance = null;
	}

	@Override
	protected void onPause() {
		super.onPause();

		stopCountDownTimer();
	}

	@Override
	protected void onResume() {
		super.onResume();

		ActivityPhoneVerificationMissedCall.instance = this;

		// Once onFinish has set the position to 0, returning to the activity neither restarts the
		// countdown nor fires countDownFinished again.
		if (this.countDownTimerLastPosition > 0) {
			runCountDownTimer();
		}
	}

	@Override
	public void onBackPressed() {
		// If popup is opened - close popup
		if (ComponentPopup.isVisible()) {

			ComponentPopup popup = ComponentPopup.getInstance();

			if (popup instanceof ComponentPopupGeneral) {
				String currentTitle = ((ComponentPopupGeneral) popup).getPopupTitle();

				// The back-confirmation popup from showBackPressedPopup uses this same title, so a
				// back press while it is open is tracked as InValidationPopup Back; a popup with
				// an empty title is tracked as InvalidCode.
				if (currentTitle.equals(this.getResources().getString(R.string.phone_verification_sms_popup_progress_title)))
					UtilsTracking.sendGAEvent(this.context, "UI_Action_InValidationPopup", "Back", "", 0);
				else if (currentTitle.equals(""))
					UtilsTracking.sendGAEvent(this.context, "UI_Action_InvalidCode", "Back", "", 0);
			}
			ComponentPopup.hide();

		} else {

			// Back click - show confirm activity close popup
			showBackPressedPopup();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	// ------------------------------------------
	// Verification
	// ------------------------------------------

	public void setVerification(String number) {

		// Ignores the call while an earlier confirmation is still running.
		if (this.verificationInProgress) {
			return;
		}

		final PhoneValidator currentValidator = PhoneValidatorFactory.currentValidator;

		// With no current validator nothing happens and the in-progress flag stays false.
		if (currentValidator == null) {
			return;
		}

		this.verificationInProgress = true;

		// ----

		// Phone verification in process
		final ComponentPopupInProgress componentPopupInProgress = new ComponentPopupInProgress(this.context);
		componentPopupInProgress.set(this.getResources().getString(R.string.phone_verification_sms_popup_progress_title));
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				componentPopupInProgress.show();
			}
		});

		// ----
		Promise validationPromise = new Promise();
		// The first step confirms the number with the validator; the second step reads that step's
		// return value as arg[0].
		validationPromise.then(new PromiseRunnableThen() {

			@Override
			public Object run(Object[] arg) throws Exception {

				return currentValidator.confirmValidation(number);
			}

		}).then(new PromiseRunnableThen() {
			@Override
			public Object run(Object[] arg) throws Exception {
				JSONObject response = (JSONObject) arg[0];

				// A null response publishes nothing and shows no toast, but the cleanup step below
				// still runs.
				if (response == null) {

					// Validation failed - no response

				} else {

					// A response without a success key defaults to false and takes the failure
					// branch.
					boolean isSuccess = UtilsJSON.JSONObjectOptBoolean(response, false, "success");

					if (isSuccess) {

						// Validation success

						ActivityPhoneVerificationMissedCall.PhoneValidationMissedCallPubSub.publish(UtilsJSON.createJSONObjectFromList("isSuccess", true, "isContinueNextMethod", false));

						// track
						UtilsTracking.sendGATiming(ActivityPhoneVerificationMissedCall.this.context, "PhoneValidation", TIMER_LENGTH + 1000 - ActivityPhoneVerificationMissedCall.this.countDownTimerLastPosition, "MissedCalls", "");
						// Elapsed time is the starting position minus the last recorded position:
						// with the last tick at 21000 ms, 31000 - 21000 gives 10000 ms.
						UtilsTracking.sendDBEvent("PhoneValidation", currentValidator.getTypeName(), UtilsJSON.createJSONObjectFromList("time", TIMER_LENGTH + 1000 - ActivityPhoneVerificationMissedCall.this.countDownTimerLastPosition, "phoneNumber", ActivityPhoneVerificationMissedCall.this.normalizedNumber));

					} else {

						// Validation failed

						String error = response.optString("error", "");

						// Log failure reason
						UtilsDebug.logD(TAG, error);

                        // The toast, like the popup's show and hide, goes through runOnUiThread,
                        // so it works whichever thread the promise step runs on.
                        ActivityPhoneVerificationMissedCall.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ActivityPhoneVerificationMissedCall.this.context, ActivityPhoneVerificationMissedCall.this.getResources().getString(R.string.your_friend_invite_failure), Toast.LENGTH_LONG).show();
                            }
                        });

					}
				}

				return null;
			}

		}).then(new PromiseRunnableThen() {

			@Override
			public Object run(Object[] arg) throws Exception {

				// Runs after a null, successful or failed response: it releases the validator,
				// clears the guard flag and hides the progress popup.
				currentValidator.release();

				ActivityPhoneVerificationMissedCall.this.verificationInProgress = false;

				ActivityPhoneVerificationMissedCall.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						componentPopupInProgress.hide();
					}
				});

				return null;
			}

		}).fulfill(null);
	}

	// ------------------------------------------
	// Timer
	// ------------------------------------------

	private void updateTimer(long value) {
		// Integer division gives whole seconds, so 21999 ms shows as 21 and the starting 31000 ms
		// shows as 31.
		this.textViewTimer.setText(String.valueOf(value / 1000));

		// Multiplying before dividing keeps precision in long arithmetic: 15000 ms gives 100 *
		// 15000 / 30000 = 50.
		this.progressBarTimer.setProgress((int) (100 * value / TIMER_LENGTH));
	}

	private void runCountDownTimer() {
		// Cancels any running timer first so two timers never update the same views.
		this.stopCountDownTimer();

		updateTimer(this.countDownTimerLastPosition);

		// Counts down from the saved remaining time with one tick per second, so a resumed timer
		// continues rather than restarting at full length.
		this.countDownTimer = new CountDownTimer(this.countDownTimerLastPosition, 1000) {

	        public void onTick(long millisUntilFinished) {
	        	ActivityPhoneVerificationMissedCall.this.countDownTimerLastPosition = millisUntilFinished;

	        	updateTimer(millisUntilFinished);
	        }

	        public void onFinish() {
	        	// Setting the position to 0 is what stops onResume from starting the timer again.
	        	ActivityPhoneVerificationMissedCall.this.countDownTimerLastPosition = 0;
	        	updateTimer(0);

				countDownFinished();
	        }

	     }.start();
	}

	private void stopCountDownTimer() {
		// The timer is null until the first runCountDownTimer call.
		if (this.countDownTimer != null) {
			this.countDownTimer.cancel();
		}
	}

	private void countDownFinished() {
		// TimeOver
		UtilsTracking.sendGAEvent(this.context, "PhoneValidation", "TimeoutOver", "MissedCalls", 0);

		// With no fallback method the activity stays open and composes a support email; otherwise
		// it publishes false with continuation and finishes.
		if (this.nextAvailableMethod.length() == 0) {
			contactSupport();
		} else {
			ActivityPhoneVerificationMissedCall.PhoneValidationMissedCallPubSub.publish(UtilsJSON.createJSONObjectFromList("isSuccess", false, "isContinueNextMethod", true));

			finish();
		}
	}

	private void contactSupport() {
		String subject = this.getResources().getString(R.string.phone_verification_sms_support_title);
		// The subject carries the normalized number, and the body has SIM information from
		// UtilsSim appended.
		subject = subject.replace("%%number%%", this.normalizedNumber);

		String text = this.getResources().getString(R.string.phone_verification_missed_call_support_body)
			+ UtilsSim.getInfoForSupportEmail(this.context);

		// ----

		String supportEmail = this.getResources().getString(R.string.phone_verification_sms_support_email);

		UtilsDevice.composeEmail(this.context, supportEmail, subject, text);
	}

	// ------------------------------------------
	// Back
	// ------------------------------------------

	private void showBackPressedPopup() {
		String popupTitle = this.getResources().getString(R.string.phone_verification_sms_popup_progress_title);
		String popupMessage = getResources().getString(R.string.phone_validation_back_popup_message);
		String popupButtonYes = getResources().getString(R.string.phone_validation_back_popup_ok);
		String popupButtonNo = getResources().getString(R.string.phone_validation_back_popup_cancel);

		ComponentPopupGeneral componentPopup = new ComponentPopupGeneral(this.context);
		componentPopup.set(popupTitle, popupMessage, popupButtonYes, popupButtonNo, null);
		componentPopup.setOnActionListener(new ComponentPopupGeneral.OnActionListener() {

			@Override
			public void onButtonClicked0(View v) {
				// Confirming exit publishes failure without continuation before finishing with the
				// activity transition.
				ActivityPhoneVerificationMissedCall.PhoneValidationMissedCallPubSub.publish(UtilsJSON.createJSONObjectFromList("isSuccess", false, "isContinueNextMethod", false));

				UtilsTracking.sendGAEvent(ActivityPhoneVerificationMissedCall.this.context, "UI_Action_InValidationPopup", "Yes", "Missed_Call", 0);
				UtilsTracking.sendFBEvent(ActivityPhoneVerificationMissedCall.this.context, "InValidationPopup_Yes");
				UtilsTracking.sendDBEvent("InValidationPopup", "Yes", null);

				finish();
				UtilsGoToActivity.setActivityTransition(ActivityPhoneVerificationMissedCall.this.context);

			}

			@Override
			public void onButtonClicked1(View v) {
				// Cancel only records tracking events and publishes nothing, so the verification
				// and countdown carry on.
				UtilsTracking.sendGAEvent(ActivityPhoneVerificationMissedCall.this.context, "UI_Action_InValidationPopup", "Cancel", "Missed_Call", 0);
				UtilsTracking.sendFBEvent(ActivityPhoneVerificationMissedCall.this.context, "InValidationPopup_Cancel");
				UtilsTracking.sendDBEvent("InValidationPopup", "Cancel", null);

			}

			@Override
			public void onButtonClicked2(View v) {

			}
		});
		componentPopup.show();
	}
}
