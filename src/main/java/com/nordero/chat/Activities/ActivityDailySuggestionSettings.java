package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.RelativeLayout;

import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.popups.ComponentPopupRadioOptions;
import com.nordero.chat.Components.streamSettingsNotifications.ComponentStreamSettingsNotificationsItem;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsTheme;
import com.nordero.chat.Utils.UtilsTracking;

/**
 * Screen for choosing how daily suggestions are delivered: off, recurring or per push. It holds
 * one radio-style item per choice, and the choice is stored under
 * "stream"/"dailySuggestionSelection".
 */
public class ActivityDailySuggestionSettings extends Activity {

    /**
     * Used whenever no "recurringEveryIndex" is stored. The localized, English and minutes
     * interval arrays are all read at this index, so each needs at least four entries.
     */
    private static final int DEFAULT_RECURRING_INTERVAL_INDEX = 3;
    /**
     * Must equal one of the enum's string values. Otherwise restoreSettings checks no item and
     * getDailyNotificationSettings returns null.
     */
    private static final String DEFAULT_DAILY_SUGGESTION_TYPE = "recurring";

    /**
     * The string values are both the stored selection and the items' component names. Changing one
     * breaks the match with selections already saved on devices.
     */
    public enum DailySuggestionSettingsType {

        DAILY_SUGGESTION_SETTINGS_TYPE_OFF("off"),
        DAILY_SUGGESTION_SETTINGS_TYPE_RECURRING("recurring"),
        DAILY_SUGGESTION_SETTINGS_TYPE_PER_PUSH("perPush");

        private final String value;
        DailySuggestionSettingsType(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return this.value;
        }

        /**
         * The match is exact and case-sensitive. A null, unknown or differently cased string gives
         * null, so callers must handle null.
         */
        public static DailySuggestionSettingsType getEnum(String typeString) {

            for(DailySuggestionSettingsType type : DailySuggestionSettingsType.values()) {
                if(type.toString().equals(typeString)) {
                    return type;
                }
            }
            return null;
        }
    }

    // Log tag.
    private static final String TAG = new Object() {}.getClass().getEnclosingClass().getSimpleName();

    // Layout views.
    private RelativeLayout layoutMain;
    private ComponentMenuBar componentMenuBar;
    private ComponentStreamSettingsNotificationsItem componentDailySuggestionSettingsOff;
    private ComponentStreamSettingsNotificationsItem componentDailySuggestionSettingsRecurring;
    private ComponentStreamSettingsNotificationsItem componentDailySuggestionSettingsPerPost;
    private ComponentStreamSettingsNotificationsItem[] componentStreamSettingsNotificationsItems;

    // Misc.
    private Context context;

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
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        // Component popup?
        if(ComponentPopup.isVisible()) {

            // Hide popup.
            ComponentPopup.hide();
        }

        // No?
        else {

            // Finish this activity.
            finish();

            // Transition back.
            UtilsGoToActivity.setActivityTransition(context);
        }
    }

    public void init() {

        // Get context.
        context = this;

        // Remove title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Set theme.
        UtilsTheme.loadTheme(context);

        // Set content view.
        setContentView(R.layout.activity_daily_suggestion_settings);

        // References to views.
        layoutMain = (RelativeLayout)findViewById(R.id.layoutMain);
        componentMenuBar = (ComponentMenuBar)findViewById(R.id.componentMenuBar);
        componentDailySuggestionSettingsOff = (ComponentStreamSettingsNotificationsItem)findViewById(R.id.componentDailySuggestionSettingsOff);
        componentDailySuggestionSettingsRecurring = (ComponentStreamSettingsNotificationsItem)findViewById(R.id.componentDailySuggestionSettingsRecurring);
        componentDailySuggestionSettingsPerPost = (ComponentStreamSettingsNotificationsItem)findViewById(R.id.componentDailySuggestionSettingsPerPost);
        // Keeping all three items in one array lets selecting, un-checking and restoring treat
        // them alike.
        componentStreamSettingsNotificationsItems = new ComponentStreamSettingsNotificationsItem[] {
                componentDailySuggestionSettingsOff,
                componentDailySuggestionSettingsRecurring,
                componentDailySuggestionSettingsPerPost
        };

        // Fix the status bar height.
        Utils.fixStatusBarHeight(context, layoutMain);

        // Set component name.
        componentDailySuggestionSettingsOff.setComponentName(DailySuggestionSettingsType.DAILY_SUGGESTION_SETTINGS_TYPE_OFF.toString());
        // Names must be set before restoreSettings, which compares them against the stored
        // selection.
        componentDailySuggestionSettingsRecurring.setComponentName(DailySuggestionSettingsType.DAILY_SUGGESTION_SETTINGS_TYPE_RECURRING.toString());
        componentDailySuggestionSettingsPerPost.setComponentName(DailySuggestionSettingsType.DAILY_SUGGESTION_SETTINGS_TYPE_PER_PUSH.toString());

        // Restore settings.
        restoreSettings();

        // Listen to "on action" event of the notification items.
        for(int i=0; i<componentStreamSettingsNotificationsItems.length; i++) {
            componentStreamSettingsNotificationsItems[i].setOnActionListener(new ComponentStreamSettingsNotificationsItem.OnActionListener() {

                // The selection is saved on every click, even a repeat one. The last-notification
                // reset and tracking happen only when the item was not already checked. That check
                // reads the state before unCheckAllItems, so moving it below would make it always
                // true.
                @Override
                public void onItemClicked(ComponentStreamSettingsNotificationsItem item) {

                    // Get selection.
                    String selection = item.getComponentName();

                    // Save selection.
                    UtilsLocalStorage.setLocalStorageString(context, "stream", "dailySuggestionSelection", selection);

                    // Check the item settings.
                    if (!item.getIsChecked()) {

                        // Remove "last notification" info.
                        UtilsLocalStorage.removeLocalStorage(context, "stream", "lastNotification");

                        // Log Google analytics event.
                        UtilsTracking.sendGAEvent(context, "ui_action_StrSettingsDailyNotification", selection, "", 0);

                        // Log DB event.
                        UtilsTracking.sendDBEvent("StrSettingsDailyNotification", selection, null);
                    }

                    // Un-check all items.
                    unCheckAllItems();

                    // Check the selected item.
                    item.setCheckRadioButton(true);
                }

                // Only the recurring item reacts to its subtitle; clicks on the other subtitles
                // are ignored.
                @Override
                public void onSubTitleClicked(ComponentStreamSettingsNotificationsItem item) {

                    // It is the every N minutes option?
                    if(DailySuggestionSettingsType.getEnum(item.getComponentName()) == DailySuggestionSettingsType.DAILY_SUGGESTION_SETTINGS_TYPE_RECURRING) {
                        /**
                         * Handles the user click on the recurring settings option.
                         */
                        onClickRecurringPopUp();
                    }
                }
            });
        }

        // Mark stream notification as visited for now.
        UtilsLocalStorage.setLocalStorageBoolean(context, "homeStreamBanners", "isStreamNotificationVisited", true);
    }

    private void unCheckAllItems() {

        // Un-check all items.
        for(int i=0; i<componentStreamSettingsNotificationsItems.length; i++) {
            componentStreamSettingsNotificationsItems[i].setCheckRadioButton(false);
        }
    }

    /**
     * Opens the interval picker, preselected with the stored index or the default. Cancel changes
     * nothing but is still tracked.
     */
    private void onClickRecurringPopUp() {

        // Get pop up options.
        String popupTitle = getResources().getString(R.string.activity_daily_suggestion_popup_title);
        // Final because the OK handler indexes into it.
        final String[] popupOptions = getResources().getStringArray(R.array.activity_daily_suggestion_popup_options);

        // Get selected option index.
        int selectedOptionIndex = UtilsLocalStorage.getLocalStorageInt(context, "stream", "recurringEveryIndex", DEFAULT_RECURRING_INTERVAL_INDEX);

        // Initialize pop up.
        ComponentPopupRadioOptions optionsPopUp = new ComponentPopupRadioOptions(context);
        // The stored index must be within the options array, the same bound the static getters
        // rely on.
        optionsPopUp.set(popupTitle, popupOptions, selectedOptionIndex);
        optionsPopUp.show();

        // Listen to events.
        optionsPopUp.setOnActionListener(new ComponentPopupRadioOptions.OnActionListener() {

            // The same index selects the localized subtitle, the stored value and the English
            // text. So the localized and English arrays must keep the same order and length.
            // Tracking uses the English text so logged values do not vary with the device
            // language.
            @Override
            public void onClickButtonOk(int index) {

                // Set new title.
                componentDailySuggestionSettingsRecurring.setSubTitle(popupOptions[index]);

                // Save to local storage.
                UtilsLocalStorage.setLocalStorageInt(context, "stream", "recurringEveryIndex", index);

                // Remove "last notification" info.
                UtilsLocalStorage.removeLocalStorage(context, "stream", "lastNotification");

                // Get English option.
                String englishOption = context.getResources().getStringArray(R.array.activity_daily_suggestion_popup_options_en)[index];

                // Log Google analytics event.
                UtilsTracking.sendGAEvent(context, "ui_action_StrSettingsDailyInterval", "OK", englishOption, 0);

                // Log DB event.
                UtilsTracking.sendDBEvent("StrSettingsDailyInterval", englishOption, null);
            }

            @Override
            public void onClickButtonCancel() {

                // Log Google analytics event.
                UtilsTracking.sendGAEvent(context, "ui_action_StrSettingsDailyInterval", "Cancel", "", 0);
            }

            @Override
            public void onClickItem(int index) {
                // Not handling this event.
            }
        });

        // Log Google analytics event.
        UtilsTracking.sendGAEvent(context, "ui_action_StrSettingsDailyNotification", "TimeInterval", "", 0);
    }

    /**
     * Clears all checks, then checks the first item whose name equals the stored selection. If
     * nothing matches, every item stays unchecked.
     */
    private void restoreSettings() {

        // Un-check all radio buttons.
        unCheckAllItems();

        // Restore settings from local storage.
        componentDailySuggestionSettingsRecurring.setSubTitle(getDailyNotificationRecurringInterval(false));
        String selectedOption = UtilsLocalStorage.getLocalStorageString(context, "stream", "dailySuggestionSelection", DEFAULT_DAILY_SUGGESTION_TYPE);

        // Go over all the notification items.
        for(int i=0; i<componentStreamSettingsNotificationsItems.length; i++) {

            // Get current notification item.
            ComponentStreamSettingsNotificationsItem notificationItem = componentStreamSettingsNotificationsItems[i];

            // This is the selected notification option?
            if(notificationItem.getComponentName().equals(selectedOption)) {

                // Check this notification item.
                notificationItem.setCheckRadioButton(true);

                // Stop iterating, we found the notification item to check.
                break;
            }
        }
    }

    /**
     * Uses the application context so it can be called without this screen open. Returns null when
     * the stored string is not a known type.
     */
    public static DailySuggestionSettingsType getDailyNotificationSettings() {

        // Get context.
        Context context =  ChatMahal.getInstance().getApplicationContext();

        // Get the daily notification selection from the local storage.
        return DailySuggestionSettingsType.getEnum(UtilsLocalStorage.getLocalStorageString(context, "stream", "dailySuggestionSelection", DEFAULT_DAILY_SUGGESTION_TYPE));
    }

    /**
     * The minutes array shares the index with the option arrays. Integer.valueOf throws
     * NumberFormatException if the chosen entry is not a plain integer.
     */
    public static int getDailyNotificationRecurringMinutes() {

        // Get context.
        Context context =  ChatMahal.getInstance().getApplicationContext();

        // Get recurring interval selection from local storage.
        int selectedRecurringIntervalIndex = UtilsLocalStorage.getLocalStorageInt(context, "stream", "recurringEveryIndex", DEFAULT_RECURRING_INTERVAL_INDEX);

        // Get minutes.
        String[] minutes = context.getResources().getStringArray(R.array.activity_daily_suggestion_popup_options_minutes);

        // Return the minutes as a number.
        return Integer.valueOf(minutes[selectedRecurringIntervalIndex]);
    }

    /**
     * Pass true for the English text used in tracking, or false for the text shown to the user.
     */
    public static String getDailyNotificationRecurringInterval(boolean isEnglish) {

        // Get context.
        Context context =  ChatMahal.getInstance().getApplicationContext();

        // Get recurring interval selection from local storage.
        int selectedRecurringIntervalIndex = UtilsLocalStorage.getLocalStorageInt(context, "stream", "recurringEveryIndex", DEFAULT_RECURRING_INTERVAL_INDEX);

        // Get popup options.
        String[] popupOptions;

        // English?
        if(isEnglish) {

            // Get English option.
            popupOptions = context.getResources().getStringArray(R.array.activity_daily_suggestion_popup_options_en);
        }

        // No?
        else {

            // Get localized option.
            popupOptions = context.getResources().getStringArray(R.array.activity_daily_suggestion_popup_options);
        }

        // Return the selected option.
        return popupOptions[selectedRecurringIntervalIndex];
    }
}
