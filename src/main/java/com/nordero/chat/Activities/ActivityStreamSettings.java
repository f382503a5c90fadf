/*
 * Shows the settings screen for the user's stream chat: the number of feeds in it, a subtitle for
 * the daily-suggestion setting, and an active-hours window. init binds the views, attaches click
 * handlers and fills the time window from local storage once. Each onResume calls refreshData,
 * which reloads the chat data and fills the feed count and subtitle on the UI thread. Time changes
 * made in the pickers are written back as one JSON object,
 * {"from":{hour,minutes},"to":{hour,minutes}}, through the static getActiveTime and setActiveTime
 * pair.
 */
package com.nordero.chat.Activities;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.streamSettings.ComponentStreamSettingsItem;
import com.nordero.chat.Components.streamSettings.ComponentStreamSettingsTimeIntervalItem;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Misc.RequestCodes;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Services.ServiceIntentStreamNotification;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsTheme;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityStreamSettings extends Activity {

	/**
	 * Takes the enclosing class of an anonymous subclass, so the tag is "ActivityStreamSettings"
	 * without writing the name as a literal.
	 */
	private static final String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();

	private Context context;
	private RelativeLayout layoutMain;
	private LinearLayout layoutContainer;
	private ComponentMenuBar componentMenuBar;
	/**
	 * Id of the stream chat, read once in init and used by refreshData and onClickMyFeeds.
	 */
	private String chatIdStream;
	private ComponentStreamSettingsItem componentStreamSettingsSourcesMyFeeds;
	private ComponentStreamSettingsItem componentStreamSettingsDailySuggestion;
	private ComponentStreamSettingsTimeIntervalItem componentStreamSettingsTimeIntervalItem;
	private RelativeLayout layoutProgressBar;

	/**
	 * Non-null while a load is running, so a second onResume during a load returns at once instead
	 * of starting a parallel load.
	 */
	private Promise promiseGetData;

	/**
	 * Fallback hours for restoreSavedActiveTimes when no hour is stored; minutes fall back to 0,
	 * so an empty store shows 08:00 to 23:00.
	 */
	public static final int ACTIVE_HOUR_FROM_DEFAULT = 8; // 08:00
	public static final int ACTIVE_HOUR_TO_DEFAULT = 23; // 23:00

	// ------------------------------
	// Android Activity events
	// ------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	public void init() {
		this.context = this;
		// Android requires window features to be requested before setContentView adds content, so
		// this call must stay above it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		UtilsTheme.loadTheme(context);
		setContentView(R.layout.activity_stream_settings);
		this.layoutMain = (RelativeLayout)this.findViewById(R.id.layoutMain);
		this.layoutContainer = (LinearLayout)this.findViewById(R.id.layoutSettingsContainer);
		this.componentMenuBar = (ComponentMenuBar)this.findViewById(R.id.componentMenuBar);
		this.componentStreamSettingsSourcesMyFeeds = (ComponentStreamSettingsItem)this.findViewById(R.id.componentStreamSettingsSourcesMyFeeds);
		this.componentStreamSettingsDailySuggestion = (ComponentStreamSettingsItem)this.findViewById(R.id.componentStreamSettingsDailySuggestion);
		this.componentStreamSettingsTimeIntervalItem = (ComponentStreamSettingsTimeIntervalItem)this.findViewById(R.id.componentStreamSettingsTimeIntervalItem);
		this.layoutProgressBar = (RelativeLayout)this.findViewById(R.id.layoutProgressBar);

		Utils.fixStatusBarHeight(context, layoutMain);

		// The settings stay hidden until the first refreshData result makes them visible, so
		// placeholder values never show while the progress bar runs.
		layoutContainer.setVisibility(View.GONE);

		this.chatIdStream = DataAccessLayerChats.getChatIdStream();
		// finish() only schedules the close and does not leave init, so the listeners below are
		// still bound.
		if (this.chatIdStream == null) {
			finish();
		}

		this.componentStreamSettingsSourcesMyFeeds.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ActivityStreamSettings.this.onClickMyFeeds();
			}
		});
		this.componentStreamSettingsDailySuggestion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ActivityStreamSettings.this.onClickDailySuggestion();
			}
		});


		// The item reports which end of the window was tapped ("from" or "to") together with its
		// current time; optInt yields 0 for any missing field.
		this.componentStreamSettingsTimeIntervalItem.setOnActionListener(new ComponentStreamSettingsTimeIntervalItem.OnActionListener() {
			@Override
			public void onSelectionClicked(JSONObject jsonObject) {
				String hourType = jsonObject.optString("hourType");
				int hour = jsonObject.optInt("hour");
				int minutes = jsonObject.optInt("minutes");
				ActivityStreamSettings.this.showTimePicker(hourType, hour, minutes);
			}
		});


		// Runs once per creation; the feed count and subtitle are reloaded on every resume by
		// refreshData instead.
		restoreSavedActiveTimes();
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
		this.refreshData();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results carrying this request code refresh the subtitle and the notification
		// service; other results are ignored.
		if (requestCode == RequestCodes.REQUEST_CODE_STREAM_SETTINGS) {
			// Update the Notifications

			updateDailySuggestionComponent();

			// Restart or Stop the Stream-Notifications-Service
			if (ActivityDailySuggestionSettings.getDailyNotificationSettings() == ActivityDailySuggestionSettings.DailySuggestionSettingsType.DAILY_SUGGESTION_SETTINGS_TYPE_OFF) {
				// Stop the Stream-Notifications-Service
				context.startService(new Intent(context, ServiceIntentStreamNotification.class));
			} else {
				// Start the Stream-Notifications-Service
				Utils.startNotificationStreamService(context);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// A visible popup takes the first back press and is closed; only a press with no popup
		// showing leaves the screen.
		if (ComponentPopup.isVisible()) { ComponentPopup.hide(); return; }
		finish();
		UtilsGoToActivity.setActivityTransition(context);
	}

	// ------------------------------
	// Private (data)
	// ------------------------------

	private void refreshData() {
		// Returns early while a load is already in flight, which keeps the progress bar and the
		// views from being driven by two loads.
		if(this.promiseGetData != null) { return; }
		this.layoutProgressBar.setVisibility(View.VISIBLE);
		// Clears the old count so a stale number is not shown while the data reloads.
		this.componentStreamSettingsSourcesMyFeeds.setTextViewCount("");
		this.promiseGetData = new Promise().then(new PromiseRunnableThen() {
			@Override
			public Object run(Object[] arguments) throws Exception {
				DataAccessLayerChats.getData(ActivityStreamSettings.this.chatIdStream, true);
				JSONArray chatFeedIds = DataAccessLayerChats.getChatFeedsOnly(ActivityStreamSettings.this.chatIdStream);
				// An empty feed list gives "" rather than "0", so the count label is blank; three
				// feed ids give "3".
				final String feedsCount = chatFeedIds.length() > 0 ? String.valueOf(chatFeedIds.length()) : "";

				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateMyFeedsComponent(feedsCount);
						updateDailySuggestionComponent();
						layoutContainer.setVisibility(View.VISIBLE);
						layoutProgressBar.setVisibility(View.GONE);

						// Cleared inside the UI runnable, after the views are updated, so the
						// guard covers the whole load including the UI step.
						promiseGetData = null;
					}
				});

				return null;
			}
		}).fulfill(null);
	}

	private void onClickMyFeeds() {
		// The edit screen receives the current feeds as a users object built from the cached feed
		// ids.
		JSONArray activeFeedIds = DataAccessLayerChats.getChatFeedsOnly(this.chatIdStream);
		JSONObject activeFeeds = DataAccessLayerUsers.createUsersObjectFromUserIds(activeFeedIds);
		UtilsGoToActivity.goToActivityStreamEdit(context, this.chatIdStream, activeFeeds);

		UtilsTracking.sendGAEvent(context, "ui_action_StreamSettings", "MyFeeds", "", 0);
	}

	private void onClickDailySuggestion() {
		UtilsGoToActivity.goToActivityDailySuggestionSettings(context);

		UtilsTracking.sendGAEvent(context, "ui_action_StreamSettings", "ReceiveDailyNotifications", "", 0);
	}

	private void updateMyFeedsComponent(String feedsCount) {
		this.componentStreamSettingsSourcesMyFeeds.setTextViewCount(feedsCount);
	}

	private void updateDailySuggestionComponent() {
		String subTitleText = "";
		// Any setting outside these three cases leaves the subtitle empty.
		switch (ActivityDailySuggestionSettings.getDailyNotificationSettings()) {
			case DAILY_SUGGESTION_SETTINGS_TYPE_PER_PUSH: {
				subTitleText = getResources().getString(R.string.activity_stream_settings_notifications_daily_suggestion_subTitle_per_push);
				break;
			}
			case DAILY_SUGGESTION_SETTINGS_TYPE_OFF: {
				subTitleText = getResources().getString(R.string.activity_stream_settings_notifications_daily_suggestion_subTitle_off);
				break;
			}
			case DAILY_SUGGESTION_SETTINGS_TYPE_RECURRING: {
				String recurringIntervalString = ActivityDailySuggestionSettings.getDailyNotificationRecurringInterval(false);
				// The %%recurringInterval%% placeholder in the string resource is replaced with
				// the interval text, so the sentence stays translatable.
				subTitleText = getResources().getString(R.string.activity_stream_settings_notifications_daily_suggestion_subTitle_recurring).replace("%%recurringInterval%%", recurringIntervalString);
				break;
			}
		}
		this.componentStreamSettingsDailySuggestion.setSubTitle(subTitleText);
	}

	private void showTimePicker(final String hourType, final int hour, final int minutes) {
		// Opens a 24-hour picker (last argument true) set to the current time; hourType is
		// captured so the callback knows which end to store.
		TimePickerDialog timePicker = new TimePickerDialog(this.context, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker timePicker, int hourOfDay, int minutes) {
				ActivityStreamSettings.this.onTimePickerSelection(hourType, hourOfDay, minutes);
			}
		}, hour, minutes, true);
		String timePickerTitle = "";
		// Any hourType other than "from" gets the "to" title.
		if (hourType.equals("from")) {
			timePickerTitle = context.getResources().getString(R.string.activity_stream_settings_notifications_alert_time_from);
		} else {
			timePickerTitle = context.getResources().getString(R.string.activity_stream_settings_notifications_alert_time_to);
		}
		timePicker.setTitle(timePickerTitle);
		timePicker.show();
	}

	private void onTimePickerSelection(String hourType, int hour, int minutes) {
		// Set the values
		JSONObject activeTime = getActiveTime();
		// Reads the whole stored object and replaces only the chosen end, so the other end
		// survives. Example: with {"from":{"hour":8,"minutes":0}} stored, picking 22:30 for "to"
		// saves both "from" and "to":{"hour":22,"minutes":30}.
		JSONObject timeObject = UtilsJSON.createJSONObjectFromList(
				"hour", hour,
				"minutes", minutes
		);
		UtilsJSON.JSONObjectPut(activeTime, hourType, timeObject);

		// Save the values
		setActiveTime(activeTime);

		// Reflect on the UI
		if (hourType.equals("from")) {
			// Only "from" and "to" update the UI; the tracking label below reports "end" for any
			// value other than "from".
			this.componentStreamSettingsTimeIntervalItem.setTimeFrom(hour, minutes);
		} else if (hourType.equals("to")) {
			this.componentStreamSettingsTimeIntervalItem.setTimeTo(hour, minutes);
		}

		// Event Tracking
		UtilsTracking.sendGAEvent(context, "ui_action_NotificationActiveInterval", "OK", hourType.equals("from") ? "start" : "end", 0);
	}

	private void restoreSavedActiveTimes() {
		JSONObject activeTimesObject = getActiveTime();

		// A missing "from" or "to" becomes an empty object, so the optInt defaults below apply to
		// it.
		JSONObject fromTimeObject = (JSONObject)UtilsJSON.JSONObjectOptObject(activeTimesObject, new JSONObject(), "from");
		JSONObject toTimeObject = (JSONObject)UtilsJSON.JSONObjectOptObject(activeTimesObject, new JSONObject(), "to");

		// Reflect on the UI
		int fromHour = fromTimeObject.optInt("hour", ACTIVE_HOUR_FROM_DEFAULT);
		int fromMinute = fromTimeObject.optInt("minutes", 0);
		this.componentStreamSettingsTimeIntervalItem.setTimeFrom(fromHour, fromMinute);

		int toHour = toTimeObject.optInt("hour", ACTIVE_HOUR_TO_DEFAULT);
		int toMinute = toTimeObject.optInt("minutes", 0);
		this.componentStreamSettingsTimeIntervalItem.setTimeTo(toHour, toMinute);
	}

	public static void setActiveTime(JSONObject activeTime) {
		// Uses the application context from ChatMahal rather than an activity, so other code can
		// call this static method without this screen being open.
		UtilsLocalStorage.setLocalStorageString(ChatMahal.getInstance().getApplicationContext(), "stream", "activeTimeSettings", activeTime.toString());
	}

	public static JSONObject getActiveTime() {
		// The "{}" default makes the first read, before anything is saved, return an empty object.
		return UtilsJSON.createJSONObject(UtilsLocalStorage.getLocalStorageString(ChatMahal.getInstance().getApplicationContext(), "stream", "activeTimeSettings", "{}"));
	}

}
