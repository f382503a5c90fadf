/*
 * Shows a restore-in-progress popup and, on the first resume, runs a promise chain that loads
 * settings, then syncs contacts and sends the push token, then hides the popup, opens the home
 * screen and finishes. Without an internet connection it shows a retry popup whose retry calls
 * refreshData again, so the chain starts only once a connection is found. The first arrival at the
 * home screen is also recorded once in the launch funnel.
 */
package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.RelativeLayout;

import com.nordero.chat.BusinessLogicLayer.BusinessLogicLayerContactsSync;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.popups.ComponentPopupInProgress;
import com.nordero.chat.DataAccessLayer.DataAccessLayerSettings;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsDevice;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsTracking;

public class ActivitySyncContacts extends Activity {

	@SuppressWarnings("unused")
	private static final String TAG = "ActivitySyncContacts";

	private Context context;
	private RelativeLayout layoutMain;
	private boolean isSyncStarted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//  Remove title bar.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		init();
	}

	private void init() {
    	context = this;
		
		setContentView(R.layout.activity_sync_contacts);

		layoutMain = (RelativeLayout)findViewById(R.id.layoutMain);
		
		Utils.makeBottomLayoutFloatOverSoftKeyboard(context, layoutMain);
		
		// Fix status bar translucent height
		Utils.fixStatusBarHeight(context, layoutMain);
		
		// The progress popup stays up for the whole chain and is closed only by the final step, on
		// the UI thread.
		ComponentPopupInProgress componentPopupProgress = new ComponentPopupInProgress(context);
		componentPopupProgress.set(getResources().getString(R.string.messages_popup_restore_in_process));
		componentPopupProgress.show();

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The sync chain starts on the first resume only, so returning to this screen does not start it again.
		if (!isSyncStarted) {
			isSyncStarted = true;
			refreshData();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

    private void refreshData() {
		// Each retry goes through this check again, so the chain is never started while the device
		// reports no connection.
		if (!UtilsDevice.isInternetConnectionExist(context)) {
			Utils.showNoInternetConnectionPopup(context, new Utils.OnRetryNoInternetListener() {
				public void onTryAgain() {
					refreshData();
				}
			});
		} else {
			new Promise()
			.then(new PromiseRunnableThen(){
				@Override
				public Object run(Object[] value) throws Exception {
					// The reset flag is returned as this step's value, but none of the later steps
					// read their value argument.
					DataAccessLayerSettings.getData();
					boolean isResetUpdateContactsNeeded = DataAccessLayerSettings.getIsResetUpdateContactsNeeded();
					return isResetUpdateContactsNeeded;
				}
			})
			.then(new PromiseRunnableThen(){
				@Override
				public Object run(Object[] value) throws Exception {
					// This stage is given two runnables, one for the contact sync and one for
					// sending the push token.
					return BusinessLogicLayerContactsSync.getData(context);
				}
			}, new PromiseRunnableThen(){
				@Override
				public Object run(Object[] value) throws Exception {
					UtilsTracking.sendPushToken();
					
					return null;
				}
			})
			.then(new PromiseRunnableThen(){
				@Override
				public Object run(Object[] value) throws Exception {
					// Hiding the popup, navigating and finishing touch views, so they are handed
					// to the UI thread instead of being run directly in this promise step.
					Utils.runOnUiThreadWithPromise(context, new Runnable(){
						@Override
						public void run() {
							ComponentPopup.hide();
							UtilsGoToActivity.goToActivityHome(context, 0, true);
							finish();
						}
					});

					// Track AppLaunchFunnel HomeScreen (Only track first time).
					if (!UtilsLocalStorage.getLocalStorageBoolean(context, "googleAnalytics", "AppLaunchFunnel_HomeScreen", false)) {
						UtilsTracking.sendGAEvent(context, "ui_action_AppLaunchFunnel", "HomeScreen", "", 0);
						UtilsTracking.sendFCMEvent(context, "LaunchFunnel_HomeScreen", "", "");
						UtilsTracking.sendFBEvent(context, "AppLaunchFunnel_HomeScreen");
						UtilsTracking.sendDBEvent("AppLaunchFunnel:HomeScreen", "", null);
						// The flag is set after the events are sent, so the HomeScreen funnel step
						// is recorded only for the first time the chain completes.
						UtilsLocalStorage.setLocalStorageBoolean(context, "googleAnalytics", "AppLaunchFunnel_HomeScreen", true);
					}
					
					return null;
				}
			}).fulfill(null);
		}
	}

}
