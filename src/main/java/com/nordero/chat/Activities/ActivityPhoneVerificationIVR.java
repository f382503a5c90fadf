/*
 * Runs a voice-call phone verification screen. It opens on a call-me view; tapping Call Me
 * publishes a call request on PhoneValidationIVRCallMePubSub, switches to a code-entry view and
 * starts a 60-second countdown. A typed code goes through PhoneValidatorFactory.currentValidator
 * on a three-step Promise chain. The outcome is published on PhoneValidationIVRPubSub as an
 * isSuccess/isContinueNextMethod object: success, change number, back, or continue with the next
 * method. The countdown's remaining time lives in a field, so onPause cancels the timer and
 * onResume restarts it from that point; when it runs out, the next-method button replaces the
 * countdown.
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
import android.widget.ScrollView;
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
import com.nordero.chat.Utils.UtilsSim;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONObject;

public class ActivityPhoneVerificationIVR extends Activity
{
	private static final String TAG = "ActivityPhoneVerificationIVR";

	private Context context;
	/**
	 * Countdown length in milliseconds, 60 s. It is also the 100% mark for the progress bar and
	 * the base for the elapsed time reported on success.
	 */
	private static final long TIMER_LENGTH = 60 * 1000;
	/**
	 * Assigned in onResume and cleared in onPause, so it is non-null only while this activity is
	 * resumed.
	 */
	public static ActivityPhoneVerificationIVR instance;
	/**
	 * Carries the code-entry outcome to subscribers as a JSON object with isSuccess and
	 * isContinueNextMethod flags; change number, back, the next-method paths and a confirmed code
	 * all publish here.
	 */
	public static PubSub PhoneValidationIVRPubSub = new PubSub();
	/**
	 * Carries call-me requests: isSuccess is true when Call Me is tapped, and false when the user
	 * changes number or presses back.
	 */
	public static PubSub PhoneValidationIVRCallMePubSub = new PubSub();

	private RelativeLayout layoutMain;
	private RelativeLayout layoutNext;
	private RelativeLayout layoutCallMe;
	private ScrollView layoutEnterCode;

	private TextView textViewVerificationSubTitle;
	private TextView textViewIVRCallMeSubTitle;
	private RelativeLayout layoutProgressBar;
	private EditText editTextCode;
	private Button buttonCallMe;
	private Button buttonNextMethod;
	private TextView textViewNext;
	private TextView textViewNextOptionIn;
	private Button buttonChange;
	private Button buttonChangeCallMe;
	private CountDownTimer countDownTimer;
	/**
	 * Milliseconds left on the countdown. It starts at TIMER_LENGTH + 1000, is updated on each
	 * tick and set to 0 on finish; a new timer always runs for exactly this long.
	 */
	private long countDownTimerLastPosition;
	private RelativeLayout countDownLayout;
	private TextView textViewTimer;
	private ProgressBar progressBarTimer;
	/**
	 * Blocks a second submission in setVerificationCode while a confirmation request is running;
	 * the last step of the promise chain clears it.
	 */
	private boolean verificationInProgress;
	/**
	 * Key for PhoneValidatorFactory.getNextAvailableMethodData, which supplies the next button's
	 * text, label, tracking action and confirmation setting; an empty string sends the user to
	 * contact support instead.
	 */
	private String nextAvailableMethod;
	
	private String phoneNumber;
	private String normalizedNumber;

	/**
	 * Makes the EnterCodeManual tracking event fire at most once per activity instance.
	 */
	private boolean isUserTypedCode;

	// override methods ============================================================================
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A window feature must be requested before content is set, so this precedes init, which
		// calls setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		init();
	}

	private void init()
	{
		context = this;
		// inflate layout
		setContentView(R.layout.activity_phone_verification_ivr);

		layoutMain = (RelativeLayout)findViewById(R.id.layoutMain);
		layoutNext = (RelativeLayout)findViewById(R.id.layoutNext);
		layoutCallMe = (RelativeLayout)findViewById(R.id.layoutCallMe);
		layoutEnterCode = (ScrollView)findViewById(R.id.layoutEnterCode);
		textViewVerificationSubTitle = (TextView)findViewById(R.id.textViewVerificationSubTitle);
		textViewIVRCallMeSubTitle = (TextView)findViewById(R.id.textViewIVRCallMeSubTitle);
		editTextCode = (EditText)findViewById(R.id.editTextCode);
		buttonCallMe = (Button)findViewById(R.id.buttonCallMe);
		buttonNextMethod = (Button)findViewById(R.id.buttonNextMethod);
		buttonChange = (Button)findViewById(R.id.buttonChange);
		buttonChangeCallMe = (Button)findViewById(R.id.buttonChangeCallMe);
		textViewNext = (TextView)findViewById(R.id.textViewNext);
		layoutProgressBar = (RelativeLayout)findViewById(R.id.layoutProgressBar);
		countDownLayout = (RelativeLayout)findViewById(R.id.countDownLayout);
		textViewTimer = (TextView)findViewById(R.id.textViewTimer);
		textViewNextOptionIn = (TextView)findViewById(R.id.textViewNextOptionIn);
		progressBarTimer = (ProgressBar)findViewById(R.id.progressBarTimer);

		Utils.makeBottomLayoutFloatOverSoftKeyboard(context, layoutMain);
		Utils.fixStatusBarHeight(context, layoutMain);

		// init fields
		phoneNumber = getIntent().getStringExtra("phoneNumber");
		// phoneNumber is the form shown to the user in sub-titles and popups; normalizedNumber
		// goes only into the support email subject and the DB tracking event.
		normalizedNumber = getIntent().getStringExtra("normalizedNumber");
		nextAvailableMethod = getIntent().getStringExtra("nextAvailableMethod");
		isUserTypedCode = false;

		verificationInProgress = false;

		// set listeners ----------------------------------------------------------------
		editTextCode.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;

				// IME_NULL also covers the enter key of a hardware keyboard, so both paths submit
				// the code.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL)
				{
					Utils.setKeyboardVisible(context, editTextCode, false);
					onClickNext();
					handled = true;
				}
				return handled;
			}
		});

		editTextCode.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Spaces are stripped before the length check, so a field holding only spaces
				// keeps Next disabled; onClickNext strips them the same way.
				if (editTextCode.getText().toString().replace(" ", "").length() > 0)
					setNextEnabled(true);
				else
					setNextEnabled(false);

				// check if the 'enter code' field is empty
				// and we get the first char - which means we start typing
				if (editTextCode.getText().toString().length() == 1 && !isUserTypedCode)
				{
					// Fires only when the text is exactly one character long, i.e. on the first
					// typed character. Pasting several characters at once skips it, and deleting
					// then retyping does not repeat it because of the flag.
					isUserTypedCode = true;
					UtilsTracking.sendGAEvent(context, "UI_Action_VoiceCall_EnterCode", "EnterCodeManual", "", 0);
				}
			}
		});

		buttonNextMethod.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onClickButtonNextMethod();
			}
		});

		buttonChange.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				UtilsTracking.sendGAEvent(context, "UI_Action_VoiceCall_EnterCode", "ChangeNumber", "", 0);
				// Change number: reports neither success nor continuation on the code-entry
				// channel, then closes.
				PhoneValidationIVRPubSub.publish(UtilsJSON.createJSONObjectFromList("isSuccess", false, "isContinueNextMethod", false));
				ActivityPhoneVerificationIVR.this.finish();
			}
		});

		buttonChangeCallMe.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The same change-number report, sent on the call-me channel, since this button
				// sits on the call-me view.
				PhoneValidationIVRCallMePubSub.publish(UtilsJSON.createJSONObjectFromList("isSuccess", false, "isContinueNextMethod", false));				
				UtilsTracking.sendGAEvent(context, "UI_Action_VoiceCall_CallMe", "ChangeNumber", "", 0);
				ActivityPhoneVerificationIVR.this.finish();
			}
		});

		// set texts --------------------------------------------------------------------
		String subTitle = getResources().getString(R.string.phone_verification_ivr_call_me_sub_title).replace("%%number%%", phoneNumber);
		// The string resource may carry HTML markup; %%number%% is replaced with the display
		// number before parsing.
		textViewIVRCallMeSubTitle.setText(Html.fromHtml(subTitle));

		subTitle = getResources().getString(R.string.phone_verification_ivr_sub_title).replace("%%number%%", phoneNumber);
		textViewVerificationSubTitle.setText(Html.fromHtml(subTitle));
		
		JSONObject nextAvailableData = PhoneValidatorFactory.getNextAvailableMethodData(nextAvailableMethod);
		
		// If the method data has no nextButtonText, the button falls back to the contact-support
		// text, matching the empty-method case in onClickButtonNextMethod.
		String nextButtonText = UtilsJSON.JSONObjectOptString(nextAvailableData,
				getResources().getString(R.string.phone_verification_sms_contact_support),
				"nextButtonText");
		buttonNextMethod.setText(nextButtonText);
		
		String nextOptionInLabel = UtilsJSON.JSONObjectOptString(nextAvailableData, "", "nextOptionInLabel"); 
		textViewNextOptionIn.setText(nextOptionInLabel);

		textViewNext.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onClickNext();
			}
		});

		buttonCallMe.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// A disabled Call Me button also records that the call was requested; onResume
				// checks it to decide whether to restart the countdown.
				buttonCallMe.setEnabled(false);
				setLayoutCallMeButton(false);
				runCountDownTimer();
				// Here isSuccess true means the user asked to be called, not that verification
				// passed.
				PhoneValidationIVRCallMePubSub.publish(UtilsJSON.createJSONObjectFromList("isSuccess", true, "isContinueNextMethod", false));
				UtilsTracking.sendGAEvent(context, "UI_Action_VoiceCall_CallMe", "CallMe", "", 0);
			}
		});

		// Starting state: call-me view shown, code entry hidden, Next disabled.
		setLayoutCallMeButton(true);
		setNextEnabled(false);
		// One second above TIMER_LENGTH, so the first countdown runs 61000 ms and first shows
		// "61". On success the elapsed time is TIMER_LENGTH + 1000 minus the last position: a last
		// tick at 41000 ms reports 20000 ms.
		countDownTimerLastPosition = TIMER_LENGTH + 1000;
	}

	// set layout Call Me button or enter code
	private void setLayoutCallMeButton(boolean isCallMeLayout)
	{
		if (isCallMeLayout)
		{
			layoutCallMe.setVisibility(View.VISIBLE);
			layoutEnterCode.setVisibility(View.GONE);
			layoutNext.setVisibility(View.GONE);
			// The keyboard is hidden on the call-me view and shown for code entry, so the caller
			// never has to manage it separately.
			Utils.setKeyboardVisible(context, editTextCode, false);
		}
		else
		{
			layoutEnterCode.setVisibility(View.VISIBLE);
			layoutCallMe.setVisibility(View.GONE);
			layoutNext.setVisibility(View.VISIBLE);
			Utils.setKeyboardVisible(context, editTextCode, true);
		}
	}

	// set layout Next button enabled or disabled
	private void setNextEnabled(boolean isEnabled)
	{
		if (isEnabled)
			textViewNext.setEnabled(true);
		else
			textViewNext.setEnabled(false);
	}

	private void onClickNext()
	{
		final String code = editTextCode.getText().toString().replace(" ", "");

		if (code.length() > 0)
		{
			Utils.setKeyboardVisible(context, editTextCode, false);
			setVerificationCode(code);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Cleared here so static users of instance never see a paused activity.
		instance = null;
		// Cancels the timer but leaves countDownTimerLastPosition at the last tick, which onResume
		// uses to continue.
		stopCountDownTimer();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		instance = this;

		// Restarts only once Call Me has been tapped and time remains; after onFinish the position
		// is 0, so a finished countdown stays finished.
		if (!buttonCallMe.isEnabled() && countDownTimerLastPosition > 0)
			runCountDownTimer();
	}

	@Override
	public void onBackPressed()
	{
		// With a popup open, back only hides the popup. Tracking depends on its title: the
		// number-confirmation title reopens the keyboard, and an empty title is tracked as the
		// invalid-code case.
		if (ComponentPopup.isVisible())
		{
			ComponentPopup popup = ComponentPopup.getInstance();
			if (popup instanceof ComponentPopupGeneral)
			{
				String currentTitle = ((ComponentPopupGeneral)popup).getPopupTitle();
				if (currentTitle.equals(getResources().getString(R.string.phone_validation_verification_popup_title)))
				{
					UtilsTracking.sendGAEvent(context, "UI_Action_NumberConfirmPopup", "Back", "Resend Code", 0);
					Utils.setKeyboardVisible(context, editTextCode, true);
				}
				else if (currentTitle.equals(""))
				{
					UtilsTracking.sendGAEvent(context, "UI_Action_InvalidCode", "Back", "", 0);
				}
			}
			ComponentPopup.hide();
		}
		else
		{			
			// Without a popup, failure is published on both channels before closing, so whichever
			// listener is waiting gets an answer.
			PhoneValidationIVRPubSub.publish(UtilsJSON.createJSONObjectFromList("isSuccess", false, "isContinueNextMethod", false));
			PhoneValidationIVRCallMePubSub.publish(UtilsJSON.createJSONObjectFromList("isSuccess", false, "isContinueNextMethod", false));
			finish();
			UtilsGoToActivity.setActivityTransition(context);
		}

	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	// custom methods ==============================================================================
	private void setVerificationCode(final String code)
	{
		// Empty or null codes are ignored, as are new submissions while one is in progress.
		if (code == null || code.length() == 0 || verificationInProgress)
			return;

		Utils.setKeyboardVisible(context, editTextCode, false);

		if (!UtilsDevice.isInternetConnectionExist(context))
		{
			// Retry calls this method again with the same code, so all checks run again.
			Utils.showNoInternetConnectionPopup(context, new Utils.OnRetryNoInternetListener()
			{
				@Override
				public void onTryAgain()
				{
					setVerificationCode(code);
				}
			});
			return;
		}

		// The validator is read once and captured, so the final step releases the same object that
		// confirmed the code. With no validator, nothing is submitted and verificationInProgress
		// stays false.
		final PhoneValidator currentValidator = PhoneValidatorFactory.currentValidator;
		if(currentValidator == null)
		{
			return;
		}
		
		verificationInProgress = true;
		
		final ComponentPopupInProgress componentPopupInProgress = new ComponentPopupInProgress(context);
		componentPopupInProgress.set(getResources().getString(R.string.phone_verification_sms_popup_progress_title));

		// Shows the progress overlay and writes the stripped code back into the field.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				layoutProgressBar.setVisibility(View.VISIBLE);
				editTextCode.setText(code);
				componentPopupInProgress.show();
			}
		});
		
		// Step one passes confirmValidation's response to step two as arg[0]. Step two returns
		// either the invalid-code popup's promise or null. Step three treats a non-null arg[0] as
		// that popup's result and reopens the keyboard for another try.
		new Promise().then(new PromiseRunnableThen()
		{
			@Override
			public Object run(Object[] arg) throws Exception
			{
				return currentValidator.confirmValidation(code);
			}
		}).then(new PromiseRunnableThen()
		{
			@Override
			public Object run(Object[] arg) throws Exception
			{
				JSONObject response = (JSONObject)arg[0];
				if(response != null)
				{
					// A missing success key counts as failure; a null response skips both branches
					// and goes straight to cleanup.
					boolean success = UtilsJSON.JSONObjectOptBoolean(response, false, "success");
					if(!success)
					{
						return showInvalidCodePopup();
					}
					else
					{
						// On success, publish the result, then send the elapsed time since the
						// countdown started to both GA timing and the DB event.
						PhoneValidationIVRPubSub.publish(UtilsJSON.createJSONObjectFromList("isSuccess", true, "isContinueNextMethod", false));

						// send GA time tracking
						UtilsTracking.sendGATiming(context,
								"PhoneValidation",
								TIMER_LENGTH + 1000 - countDownTimerLastPosition,
								"VoiceCall",
								"");
						// send DB time tracking
						UtilsTracking.sendDBEvent("PhoneValidation",
								currentValidator.getTypeName(),
								UtilsJSON.createJSONObjectFromList("time", TIMER_LENGTH + 1000 - countDownTimerLastPosition,
																   "phoneNumber", normalizedNumber
								));
					}
				}
				return null;
			}
		}).then(new PromiseRunnableThen()
		{
			@Override
			public Object run(Object[] arg) throws Exception
			{
				final ComponentPopupGeneralPromise.GeneralPromiseResult result = (ComponentPopupGeneralPromise.GeneralPromiseResult)arg[0];
				
				// Runs after both success and failure, so the validator is released and the
				// in-progress flag is cleared in either case.
				currentValidator.release();
				verificationInProgress = false;
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						layoutProgressBar.setVisibility(View.GONE);
						componentPopupInProgress.hide();
						if(result != null)
							Utils.setKeyboardVisible(context, editTextCode, true);
					}
				});
				return null;
			}
		}).fulfill(null);
		
		// Sent when the request starts, before any response arrives.
		UtilsTracking.sendGAEvent(context, "UI_Action_VoiceCall_EnterCode", "Next", "Manual", 0);
	}

	/**
	 * Builds a one-button message popup and hands back the promise returned by show, which the
	 * chain passes on as its next value.
	 */
	private Promise showInvalidCodePopup()
	{
		final ComponentPopupGeneralPromise invalidCodePopup = new ComponentPopupGeneralPromise(context);
		String message = getResources().getString(R.string.phone_verification_sms_popup_failed_title);
		String buttonOK = getResources().getString(R.string.phone_verification_sms_popup_failed_ok);
		
		invalidCodePopup.setMessage(message);
		invalidCodePopup.setButton0Text(buttonOK);
		
		return invalidCodePopup.show(false);
	}
	


	/**
	 * Example: time 30000 shows "30" and sets progress to 100 * 30000 / 60000 = 50.
	 */
	private void updateTimer(final long time)
	{
		// time in seconds
		textViewTimer.setText(String.valueOf(time / 1000));
		// progressBar in percentage
		progressBarTimer.setProgress((int)(100 * time / TIMER_LENGTH));
	}

	private void runCountDownTimer()
	{
		// Cancels any earlier timer first, so two timers never update the same field.
		stopCountDownTimer();
		updateTimer(countDownTimerLastPosition);

		// Ticks every second for the remaining time; each tick stores the new position, which
		// onPause leaves in place.
		countDownTimer = new CountDownTimer(countDownTimerLastPosition, 1000)
		{
			public void onTick(long millisUntilFinished)
			{
				countDownTimerLastPosition = millisUntilFinished;
				updateTimer(countDownTimerLastPosition);
			}

			public void onFinish()
			{
				// Zeroed so onResume does not restart a finished countdown.
				countDownTimerLastPosition = 0;
				updateTimer(0);
				countDownFinished();
			}
		}.start();
	}

	private void stopCountDownTimer()
	{
		if (countDownTimer != null)
			countDownTimer.cancel();
	}

	private void countDownFinished()
	{
		// Once time is up, the next-method button replaces the countdown display.
		buttonNextMethod.setVisibility(View.VISIBLE);
		countDownLayout.setVisibility(View.GONE);
		UtilsTracking.sendGAEvent(context, "PhoneValidation", "TimeoutOver", "VoiceCall", 0);
	}

	private void onClickButtonNextMethod()
	{
		// if the next action is Contact Support we do it without a confirmation
		if(nextAvailableMethod.length() == 0)
		{
			// An empty method key means contact support, which opens an email without a
			// confirmation popup.
			onClickButtonContactSupport();
		}
		else
		{
			// The method data decides whether the user must first confirm the number; a missing
			// flag means no popup.
			Boolean isShowConfirmationPopup = PhoneValidatorFactory.getNextAvailableMethodData(nextAvailableMethod).optBoolean("isShowConfirmationPopup", false);
			
			if(isShowConfirmationPopup)
				showConfirmationPopup();
			else
				completeButtonNextAction();
		}
	}
	
	private void completeButtonNextAction()
	{
		// isContinueNextMethod true tells the listener to move on to the next method. The method's
		// googleAction string is used as the tracking action, empty if absent.
		PhoneValidationIVRPubSub.publish(UtilsJSON.createJSONObjectFromList("isSuccess", false, "isContinueNextMethod", true));
		String googleAction = PhoneValidatorFactory.getNextAvailableMethodData(nextAvailableMethod).optString("googleAction", "");
		UtilsTracking.sendGAEvent(context, "UI_Action_VoiceCall_EnterCode", googleAction, "", 0);
		finish();
	}
	
	private void onClickButtonContactSupport()
	{
		Utils.setKeyboardVisible(context, editTextCode, false);

		// create email
		String title = getResources().getString(R.string.phone_verification_sms_support_title).replace("%%number%%", normalizedNumber);
		// The support email body appends SIM details from UtilsSim to the fixed text, and the
		// subject carries the normalized number.
		String body = getResources().getString(R.string.phone_verification_ivr_support_body) + UtilsSim.getInfoForSupportEmail(context);
		
		UtilsDevice.composeEmail(context,
				getResources().getString(R.string.phone_verification_sms_support_email),
								 title, body);

		UtilsTracking.sendGAEvent(context, "UI_Action_VoiceCall_EnterCode", "ContactSupport", "", 0);
	}
	
	private void showConfirmationPopup()
	{
		String title = getResources().getString(R.string.phone_validation_verification_popup_title);
		String message = getResources().getString(R.string.phone_validation_verification_popup_message).replace("%%number%%", phoneNumber);
		String buttonOk = getResources().getString(R.string.phone_validation_verification_popup_ok);
		String buttonEdit = getResources().getString(R.string.phone_validation_verification_popup_edit);
		
		ComponentPopupGeneral popupGeneral = new ComponentPopupGeneral(context);
		// Button 0 (OK) continues to the next method. Button 1 (edit) publishes a change-number
		// result and closes. No third button is set.
		popupGeneral.set(title, message, buttonOk, buttonEdit, null);
		popupGeneral.setOnActionListener(new ComponentPopupGeneral.OnActionListener()
		{
			@Override
			public void onButtonClicked0(View view)
			{
				completeButtonNextAction();
				UtilsTracking.sendGAEvent(context, "UI_Action_NumberConfirmPopup", "YES", "Resend Code", 0);
			}
			
			@Override
			public void onButtonClicked1(View view)
			{
				PhoneValidationIVRPubSub.publish(UtilsJSON.createJSONObjectFromList("isSuccess", false, "isContinueNextMethod", false));
				UtilsTracking.sendGAEvent(context, "UI_Action_NumberConfirmPopup", "Edit", "Resend Code", 0);
				finish();
			}
			
			@Override
			public void onButtonClicked2(View view)
			{
			}
		});
		
		popupGeneral.show();
		
		// The keyboard is hidden while the popup is up; onBackPressed reopens it when this popup
		// is dismissed with back.
		Utils.setKeyboardVisible(context, editTextCode, false);		
	}
}
