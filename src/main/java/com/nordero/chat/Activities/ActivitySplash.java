/*
 * Shows the welcome screen, where five feature panels animate one after another in an endless
 * loop. The terms and privacy text is shown with clickable links, and tapping Agree stores the
 * consent and moves on to phone validation. init finds the views, builds the ordered list of
 * name/view pairs, wires the listeners and then starts the loop. prepareSplashImageAnimation must
 * run before animateNextSplashImage so every panel starts hidden. At launch a stored error code or
 * stop-restart flag picks one popup (force update, phone verification or unrecoverable error), and
 * onBackPressed uses the visible popup to decide whether to close it or end the activity.
 */
package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.nordero.chat.Components.misc.ComponentTextView;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.popups.ComponentPopupGeneral;
import com.nordero.chat.Components.popups.ComponentPopupUpdate;
import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Misc.CustomImageView;
import com.nordero.chat.Misc.CustomLink;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsTracking;
import com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;

public class ActivitySplash extends Activity {
	private static final String TAG = "ActivitySplash";
	
	private Context context;
	private RelativeLayout layoutMain;
	private RelativeLayout layoutSplashImages;
	private RelativeLayout layoutSplashImageExpress;
	private RelativeLayout layoutSplashImageLannorex;
	private RelativeLayout layoutSplashImageCoolMask;
	private RelativeLayout layoutSplashImageMeetNew;
	private RelativeLayout layoutSplashImageSecure;
	private Button buttonAgree;
	private ComponentTextView textViewAgreement;
	/**
	 * Position in splashImages of the panel being animated; the modulo in the animation end
	 * callback keeps it in 0..length-1, and the Agree click also reads it to report which panel
	 * was showing.
	 */
	private int splashImageIndex;
	/**
	 * Ordered entries, each with a "name" used as the tracking label and a "view" holding the
	 * panel layout; the order they are added in is the order the panels play in.
	 */
	private JSONArray splashImages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Remove title bar.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        init();
    }
    
    public void init() {
    	// context is set first because the listeners, popups and tracking calls below all use it.
    	context = this;
    	
    	setContentView(R.layout.activity_splash);
    	
    	layoutMain = (RelativeLayout)findViewById(R.id.layoutMain);
		layoutSplashImages = (RelativeLayout)findViewById(R.id.layoutSplashImages);
		layoutSplashImageExpress = (RelativeLayout)findViewById(R.id.layoutSplashImageExpress);
		layoutSplashImageLannorex = (RelativeLayout)findViewById(R.id.layoutSplashImageLannorex);
		layoutSplashImageCoolMask = (RelativeLayout)findViewById(R.id.layoutSplashImageCoolMask);
		layoutSplashImageMeetNew = (RelativeLayout)findViewById(R.id.layoutSplashImageMeetNew);
		layoutSplashImageSecure = (RelativeLayout)findViewById(R.id.layoutSplashImageSecure);
		buttonAgree = (Button)findViewById(R.id.buttonAgree);
		textViewAgreement = (ComponentTextView)findViewById(R.id.textViewAgreement);
		
		// Fix status bar translucent height
		Utils.fixStatusBarHeight(context, layoutMain);
		
		splashImageIndex = 0;
		
		// Each entry holds the View object itself inside the JSON object, so it is read back later
		// with opt and a cast rather than as a string; with five entries the loop index runs from
		// 0 to 4.
		splashImages = new JSONArray();
		splashImages.put(UtilsJSON.createJSONObjectFromList(
				"name", "Express",
				"view", layoutSplashImageExpress));
		splashImages.put(UtilsJSON.createJSONObjectFromList(
				"name", "Lannorex",
				"view", layoutSplashImageLannorex));
		splashImages.put(UtilsJSON.createJSONObjectFromList(
				"name", "CoolMask",
				"view", layoutSplashImageCoolMask));
		splashImages.put(UtilsJSON.createJSONObjectFromList(
				"name", "MeetNew",
				"view", layoutSplashImageMeetNew));
		splashImages.put(UtilsJSON.createJSONObjectFromList(
				"name", "Secure",
				"view", layoutSplashImageSecure));
		
	    buttonAgree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	    		// The modulo is a second guard; with index 3 and five entries it gives 3, so the
	    		// label sent is MeetNew, and the raw index goes as the event value.
	    		int index = splashImageIndex % splashImages.length();
	    		String name = splashImages.optJSONObject(index).optString("name");
	    		
				UtilsTracking.sendGAEvent(context, "ui_action_Welcome", "Agree", name, splashImageIndex);
				UtilsTracking.sendFBEvent(context, "WelcomeScreen_Agree");
				UtilsTracking.sendDBEvent("WelcomeScreen", "Agree", null);

				// Track AppLaunchFunnel Agree (Only track first time).
				if (!UtilsLocalStorage.getLocalStorageBoolean(context, "googleAnalytics", "AppLaunchFunnel_Agree", false)) {
					UtilsTracking.sendGAEvent(context, "ui_action_AppLaunchFunnel", "Agree", "", 0);
					UtilsTracking.sendFCMEvent(context, "LaunchFunnel_Agree", "", "");
					UtilsTracking.sendFBEvent(context, "AppLaunchFunnel_Agree");
					UtilsTracking.sendDBEvent("AppLaunchFunnel:Agree", "", null);
					// Setting this flag after the four events is what stops the funnel step from
					// being sent again on later agreements.
					UtilsLocalStorage.setLocalStorageBoolean(context, "googleAnalytics", "AppLaunchFunnel_Agree", true);
				}

				// The agreement flag is stored before navigating, and the intent that started this
				// activity is passed on to the phone-validation navigation.
				UtilsLocalStorage.setLocalStorageBoolean(context, "identity", "isTermsAndConditionsAgreementConfirmed", true);
				UtilsGoToActivity.goToActivityPhoneValidation(context, getIntent(), false);
			}
		});
		
	    // termsLink
	    String termsLink = CustomLink.getLink(getResources().getString(R.string.activity_splash_terms_link), getResources().getString(R.string.activity_splash_terms_text), true);
	    // The terms string resource carries %%terms%% and %%privacy%% markers; if a marker is
	    // absent, replace changes nothing and that link is simply not shown.
	    String privacyLink = CustomLink.getLink(getResources().getString(R.string.activity_splash_privacy_link), getResources().getString(R.string.activity_splash_privacy_text), true);
		
	    // termsString
	    String termsAgreement = getResources().getString(R.string.activity_splash_terms);
	    	    
	    // termsAgreementText
	    termsAgreement = termsAgreement
	    		.replace("%%terms%%", termsLink)
	    		.replace("%%privacy%%", privacyLink);
	    
	    textViewAgreement.setText(termsAgreement);
	    // Link taps in the agreement text are forwarded with the ui_action_Welcome category, so
	    // opening terms or privacy is tracked under the welcome screen.
	    textViewAgreement.setOnActionListener(new ComponentTextView.OnActionListener() {
			public void onClickLink(String urlString, String replaceString, int start, int end, String regex) {
				CustomLink.onClickLink(context, urlString, replaceString, start, end, regex, "ui_action_Welcome");
			}
	    });
	    
	    // splash image
		CustomImageView customImageViewSplash2 = (CustomImageView)findViewById(R.id.customImageViewSplash2);
		
		// If the GIF resource cannot be read, the exception is only logged and the image view
		// keeps what the layout gave it; the rest of the screen still works.
		try {
			Drawable gif = new GifDrawable(context.getResources(), R.drawable.tc_screen_lannorex);
			customImageViewSplash2.setImageDrawable(gif);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// Order matters: every panel is first hidden and cleared, then only panel 0 is made
		// visible and animated.
		prepareSplashImageAnimation();
		animateNextSplashImage();

		// Start global launch timer
		Utils.startLaunchTimer(Utils.TIMER_STATUS_LAUNCH);
		
	    // A positive code saved under popup/error takes priority over the stopRestart flag; the
	    // flag is checked only when no code is stored, and is then shown as code 999.
	    int errorCode = UtilsLocalStorage.getLocalStorageInt(context, "popup", "error", 0);
	    if (errorCode > 0) {
	    	stopAppErrorPopup(errorCode);
	    } else {
	    	boolean stopRestart = UtilsLocalStorage.getLocalStorageBoolean(Globals.context, "settings", "stopRestart", false);
	    	if (stopRestart) {
	    		stopAppErrorPopup(999);
	    	}
	    }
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
    public void onResume() {
    	super.onResume();
    	
		// Runs on every resume, not just the first, so the activation event and the reporting call
		// repeat each time the screen comes back to the foreground.
		UtilsTracking.sendFBEvent(context, "App Activated");
		
		AdWordsAutomatedUsageReporter.enableAutomatedUsageReporting(context, 
    			context.getResources().getString(R.string.google_adwords_conversion_id));
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
    }
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    @Override            
    public void onBackPressed() {
    	if (ComponentPopup.isVisible()) {
    		ComponentPopup popup = ComponentPopup.getInstance();
    		if (popup instanceof ComponentPopupGeneral) {
    			String currentTitle = ((ComponentPopupGeneral)popup).getPopupTitle();
    			// An empty title is taken as the phone-verification popup, which is built with no
    			// title, and back only tracks it; the unrecoverable-error popup is recognised by
    			// its title resource, and back then does the same reset and finish as its OK
    			// button.
    			if (currentTitle.equals("")) {
    				UtilsTracking.sendGAEvent(context, "UI_Action_VerifyPhonePopup", "Back", "", 0);
    			} else if (currentTitle.equals(getResources().getString(R.string.activity_splash_popup_error_title))) {
    				HttpJson.resetRestartCount();
                    UtilsLocalStorage.setLocalStorageBoolean(Globals.context, "settings", "stopRestart", false);
    				finish();
    			}
    		} else if (popup instanceof ComponentPopupUpdate) {
				// Backing out of the forced-update popup ends the activity, since that popup's
				// cancel button is hidden.
				UtilsTracking.sendGAEvent(context, "ui_action_ForceUpdate", "Cancel", "", 0);
				
				finish();
    		}
    		
    		// The popup is hidden in every branch, even after finish, and a popup of any other
    		// type is simply closed.
    		ComponentPopup.hide();
    	} else {
			UtilsTracking.sendGAEvent(context, "ui_action_Welcome", "Back", "", 0);
			UtilsTracking.sendFBEvent(context, "WelcomeScreen_Back");
			UtilsTracking.sendDBEvent("WelcomeScreen", "Back", null);
			
    		// With no popup showing, back leaves the welcome screen after recording the exit in
    		// all three trackers.
    		finish();
    		UtilsGoToActivity.setActivityTransition(context);
    	}
    }
    
    /**
     * Codes other than 600, 530 and 999 show nothing, so an unknown stored code leaves the splash
     * screen usable with no popup.
     */
    private void stopAppErrorPopup(int errorCode) {
    	switch (errorCode) {
		case 600:
			showUpdateNowPopup();
			break;
		case 530:
			showValidationErrorPopup();
			break;
		case 999:
            showUnRecoverableErrorPopup();
    	default:
    		break;
    	}
    }
    
	/**
	 * Built without a title; its OK button only records a tracking event.
	 */
	private void showValidationErrorPopup() {
		// Instantiate a ComponentPopupGeneral
		ComponentPopupGeneral componentPopupGeneral = new ComponentPopupGeneral(context);
        String popupText = getResources().getString(R.string.activity_splash_popup_verify_title);
        String buttonOKTitle = getResources().getString(R.string.activity_splash_popup_verify_ok);
        
	    componentPopupGeneral.set(null, popupText, buttonOKTitle, null, null);

	    componentPopupGeneral.setOnActionListener(new ComponentPopupGeneral.OnActionListener() {
			@Override
			public void onButtonClicked0(View v) {
				UtilsTracking.sendGAEvent(context, "UI_Action_VerifyPhonePopup", "OK", "", 0);
			}
			
			@Override
			public void onButtonClicked1(View v) {
			}
			
			@Override
			public void onButtonClicked2(View v) {
			}
		});
		
	    componentPopupGeneral.show();
	}
    
	private void showUpdateNowPopup() {
        String popupTitle = getResources().getString(R.string.update_popup_title);
        String popupMessage = getResources().getString(R.string.update_popup_message);
        String popupButtonUpdate = getResources().getString(R.string.update_popup_button_update);
        String popupButtonCancel = getResources().getString(R.string.update_popup_button_cancel);
        
        // Extra
		String extraString = UtilsLocalStorage.getLocalStorageString(context, "popup", "extra", "");
        // Extra JSON stored with the error can override each text on its own; for example
        // {"title":"X"} changes only the title and keeps the other three resource strings, while
        // malformed JSON is logged and every default kept.
        if (extraString.length() > 0) { // There is an extra data
        	try {
				JSONObject extraJson = new JSONObject(extraString);

		        popupTitle = extraJson.optString("title", popupTitle);
		        popupMessage = extraJson.optString("message", popupMessage);
		        popupButtonUpdate = extraJson.optString("buttonUpdate", popupButtonUpdate);
		        popupButtonCancel = extraJson.optString("buttonCancel", popupButtonCancel);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        
        final ComponentPopupUpdate componentPopupUpdate = new ComponentPopupUpdate(this);
        componentPopupUpdate.setTitle(popupTitle);
        componentPopupUpdate.setMessage(popupMessage);
        componentPopupUpdate.setButtonUpdateText(popupButtonUpdate);
        componentPopupUpdate.setButtonCancelText(popupButtonCancel);
        // Cancel is hidden, leaving the update button and back as the ways out; the cancel
        // listener below is still set even though its button is not shown.
        componentPopupUpdate.getButtonCancel().setVisibility(View.GONE);
        componentPopupUpdate.setOnActionListener(new ComponentPopupUpdate.OnActionListener() {
			@Override
			public void onButtonUpdateNow() {
				UtilsGoToActivity.goToGooglePlay(context, "com.nordero.chat");
				
				// Remove popup data
				UtilsLocalStorage.removeLocalStorage(Globals.context, "popup", "error");
				UtilsLocalStorage.removeLocalStorage(Globals.context, "popup", "extra");
				
				UtilsTracking.sendGAEvent(context, "ui_action_ForceUpdate", "Update", "", 0);
				UtilsTracking.sendFBEvent(context, "ForceUpdate_Update");
				UtilsTracking.sendDBEvent("ForceUpdate", "Update", null);
			}
			
			@Override
			public void onButtonCancel() {
				UtilsTracking.sendGAEvent(context, "ui_action_ForceUpdate", "Cancel", "", 0);
				UtilsTracking.sendFBEvent(context, "ForceUpdate_Cancel");
				UtilsTracking.sendDBEvent("ForceUpdate", "Cancel", null);
			}
		});
	    
        componentPopupUpdate.show();
	}
    
	private void showUnRecoverableErrorPopup() {
		// Instantiate a ComponentPopupGeneral
		ComponentPopupGeneral componentPopupGeneral = new ComponentPopupGeneral(context);
        String popupTitle = getResources().getString(R.string.activity_splash_popup_error_title);
        String popupText = getResources().getString(R.string.your_friend_invite_failure);
        String buttonOKTitle = getResources().getString(R.string.activity_splash_popup_verify_ok);

	    componentPopupGeneral.set(popupTitle, popupText, buttonOKTitle, null, null);

	    componentPopupGeneral.setOnActionListener(new ComponentPopupGeneral.OnActionListener() {
			@Override
			public void onButtonClicked0(View v) {
				// Resetting the restart count and the stopRestart flag before finishing is what
				// lets a later launch start normally instead of reopening this popup.
				HttpJson.resetRestartCount();
                UtilsLocalStorage.setLocalStorageBoolean(Globals.context, "settings", "stopRestart", false);
                UtilsTracking.sendGAEvent(context, "ui_action_GeneralErrorPopup", "OK", "", 0);
                finish();
			}
			
			@Override
			public void onButtonClicked1(View v) {
			}
			
			@Override
			public void onButtonClicked2(View v) {
			}
		});
		
	    componentPopupGeneral.show();
	}

	/**
	 * Hides every panel and drops any animation still attached, so at the start only the panel
	 * chosen by animateNextSplashImage is visible.
	 */
	private void prepareSplashImageAnimation() {
		for (int i = 0; i < splashImages.length(); i++) {
    		JSONObject splashImageItem = splashImages.optJSONObject(i);
    		View layout = (View)splashImageItem.opt("view");
    		layout.setVisibility(View.INVISIBLE);
    		layout.clearAnimation();
		}
	}
	
	/**
	 * Shows the current panel and runs the splash animation on it; the end callback advances the
	 * index and schedules the next call, so the loop keeps going for as long as the activity is
	 * alive.
	 */
	private void animateNextSplashImage() {
		JSONObject splashImageItem = splashImages.optJSONObject(splashImageIndex);
		
		final View view = (View)splashImageItem.opt("view");
		view.setVisibility(View.VISIBLE);
		view.clearAnimation();
		
    	// A fresh animation is loaded for each panel, and the cast assumes the splash resource has
    	// a set as its root.
    	AnimationSet animation = (AnimationSet)AnimationUtils.loadAnimation(context, R.anim.splash);
    	animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Wraps around with modulo: with five panels, index 4 becomes (4 + 1) % 5 = 0,
				// which goes back to Express.
				splashImageIndex = (splashImageIndex + 1) % splashImages.length();
				
				// Posting delays the next start until the current end callback has returned,
				// rather than starting a new animation from inside it.
				view.post(new Runnable() {
					@Override
					public void run() {
						animateNextSplashImage();
					}
				});
			}
		});
    	
		view.startAnimation(animation);
	}

}
