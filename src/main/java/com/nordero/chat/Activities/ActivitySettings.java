/*
 * Builds the settings screen. init finds the layout's rows, wires each one to a handler, and fills
 * in current values from cached settings and local storage. Taps open popups (language, wallpaper,
 * logout confirmation) or browser intents, and most handled actions send an analytics event. The
 * contacts-only switch is the one setting pushed to the server: its listener goes through a
 * confirmation popup into setReceiveMessagesFromContactsOnly, which sends the inverted flag in a
 * two-step Promise chain and then stores it locally. Back presses close a visible popup before
 * they finish the activity.
 */
package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordero.chat.BusinessLogicLayer.BusinessLogicLayerLogout;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.popups.ComponentPopupChangeLanguage;
import com.nordero.chat.Components.popups.ComponentPopupGeneral;
import com.nordero.chat.Components.popups.ComponentPopupRadioOptions;
import com.nordero.chat.Components.settings.ComponentSettingsItem;
import com.nordero.chat.Components.settings.ComponentSettingsToggleItem;
import com.nordero.chat.DataAccessLayer.DataAccessLayerSettings;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUpdate;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Misc.GoogleDrive;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsDevice;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONObject;

public class ActivitySettings extends Activity {

    private static final String TAG = "ActivitySettings";

    private Context context;
    private RelativeLayout layoutMain;
    private ComponentSettingsItem componentSettingsLanguage,
                                  componentSettingsPrivacyPolicy,
                                  componentSettingsBetaTester,
                                  componentSettingsWallpaper;
    private ComponentSettingsToggleItem componentSettingsToggleItem;
    private LinearLayout layoutSettingsBetaTesterHeader;

    private ComponentMenuBar componentMenuBar;
    private TextView textViewVersion,
                     textViewSettingsLogoutItem;

    private JSONObject user;
    /**
     * Address of the privacy policy page, opened in a browser by onClickPrivacyPolicy.
     */
    private String privacyPolicyUrl = "http://img.example/privacy_policy.html";

    /**
     * The switch inside the block-strangers toggle row. When checked it means contacts only, so it
     * always shows the inverse of isChatWithEverybodyAllowed.
     */
    private SwitchCompat receiveFromContacts;
    /**
     * The most recent contacts-only confirmation popup, kept so onBackPressed can tell whether the
     * visible popup is this one.
     */
    private ComponentPopupGeneral popupReceiveFromContacts;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView, so this must run
        // before init.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        String userId = Utils.getUserId();
        // The cached record for the logged-in user is loaded before the views are built.
        user = DataAccessLayerUsers.getDataFromCache(userId);

        init();
    }
    public void init () {
        this.context = this;
        setContentView(R.layout.activity_settings);

        this.layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        this.componentSettingsLanguage = (ComponentSettingsItem) findViewById(R.id.componentSettingsLanguage);
        this.componentSettingsPrivacyPolicy = (ComponentSettingsItem) findViewById(R.id.componentSettingsPrivacyPolicy);
        this.componentSettingsBetaTester = (ComponentSettingsItem) findViewById(R.id.componentSettingsBetaTester);
        this.componentSettingsWallpaper = (ComponentSettingsItem) findViewById(R.id.componentSettingsWallpaper);
        this.componentSettingsToggleItem = (ComponentSettingsToggleItem) findViewById(R.id.componentSettingsBlockStrangers);
        this.layoutSettingsBetaTesterHeader = (LinearLayout) findViewById(R.id.settingsBetaTesterHeaderContainer);
        this.componentMenuBar = (ComponentMenuBar) findViewById(R.id.componentMenuBar);
        this.textViewVersion = (TextView) findViewById(R.id.textViewVersion);
        this.textViewSettingsLogoutItem = (TextView) findViewById(R.id.settingsLogoutItem);

        // The layout is adjusted for the status bar height before any content is populated.
        Utils.fixStatusBarHeight(this.context, this.layoutMain);

        // The language row's title shows the display name of the current language code, not the
        // code itself.
        this.componentSettingsLanguage.setTitle(getCurrentLanguage());

        this.componentSettingsLanguage.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickLanguauge();
                    }
                }
        );

        componentSettingsPrivacyPolicy.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickPrivacyPolicy(v);
                    }
                }
        );

        componentSettingsWallpaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickWallpaper();
            }
        });


        // The beta tester row and its header appear only when settings hold a non-empty beta URL.
        // Otherwise the click listener is cleared and both views are removed from the layout with
        // GONE.
        if (DataAccessLayerSettings.getBetaTesterUrl().length() > 0) {
            componentSettingsBetaTester.setVisibility(View.VISIBLE);
            layoutSettingsBetaTesterHeader.setVisibility(View.VISIBLE);
            componentSettingsBetaTester.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickComponentSettingsBetaTester(view);
                }
            });
        } else {
            componentSettingsBetaTester.setOnClickListener(null);
            componentSettingsBetaTester.setVisibility(View.GONE);
            layoutSettingsBetaTesterHeader.setVisibility(View.GONE);
        }

        textViewSettingsLogoutItem.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupLogOut();
                }
            }
        );


        // A final local copy is needed because the anonymous listener and the popup callbacks
        // below capture it. The field copy serves onBackPressed and setViewDefaultValues.
        final SwitchCompat receiveFromContacts = (SwitchCompat) componentSettingsToggleItem.findViewById(R.id.switchButton);
        this.receiveFromContacts = receiveFromContacts;
        // Defaults are applied before the change listener is attached, so setting the initial
        // checked state does not trigger a server update.
        this.setViewDefaultValues();

        receiveFromContacts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // Turning the switch on asks for confirmation first and saves only on OK. Turning
                // it off saves immediately.
                if (isChecked) {
                    String title = ActivitySettings.this.getResources().getString(R.string.settings_receive_messages_from_contacts_popup_title);

                    String buttonConfirm = ActivitySettings.this.getResources().getString(R.string.ok);
                    String buttonCancel = ActivitySettings.this.getResources().getString(R.string.cancel);

                    ComponentPopupGeneral componentPopupGeneral = new ComponentPopupGeneral(ActivitySettings.this.context);
                    componentPopupGeneral.set(title, null, buttonConfirm, buttonCancel, null);
                    popupReceiveFromContacts = componentPopupGeneral;
                    componentPopupGeneral.setOnActionListener(new ComponentPopupGeneral.OnActionListener() {
                        @Override
                        public void onButtonClicked0(View view) {
                            // isChecked is true here, so OK stores contacts-only.
                            setReceiveMessagesFromContactsOnly(isChecked);
                        }

                        @Override
                        public void onButtonClicked1(View view) {
                            // Cancel unchecks the switch, which fires this same listener with
                            // false and saves the permissive setting.
                            receiveFromContacts.setChecked(false);
                        }

                        @Override
                        public void onButtonClicked2(View view) {

                        }
                    });
                    componentPopupGeneral.show();
                } else {
                    setReceiveMessagesFromContactsOnly(isChecked);
                }
            }
        });

        prepareMenuBar();
        prepareVersion();

    }

    /**
     * status is the switch state (true = contacts only). Every store below receives !status, the
     * isChatWithEverybodyAllowed value. For example, checking the switch sends and stores false.
     */
    private void setReceiveMessagesFromContactsOnly(final boolean status) {
        // A local update is made right away, before the asynchronous chain runs.
        Utils.updateReceiveFromContactsOnly(Utils.getUserId(), !status);
        try {
            // The first step sends the flag to the server through DataAccessLayerUpdate. The
            // second step stores the flag in local settings and then calls
            // DataAccessLayerSettings.getData.
            new Promise()
                    .then(new PromiseRunnableThen() {
                        @Override
                        public Object run(Object[] arg) throws Exception {
                            JSONObject data = new JSONObject();
                            UtilsJSON.JSONObjectPut(data, "isChatWithEverybodyAllowed", !status);

                            DataAccessLayerUpdate.getData(data);

                            return null;
                        }
                    })
                    .then(new PromiseRunnableThen() {
                        @Override
                        public Object run(Object[] arg) throws Exception {

                            DataAccessLayerSettings.setIsChatWithEverybodyAllowed(!status);

                            DataAccessLayerSettings.getData();

                            return null;
                        }
                    })
                    .fulfill(null);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The analytics label mirrors the switch: ON when contacts-only was chosen, OFF otherwise.
        String GAStatus = "ON";
        if(!status) GAStatus = "OFF";
        UtilsTracking.sendGAEvent(context, "ui_action_Settings", "BlockStrangers", GAStatus, 0);

    }

    @Override
    public void onStart () {
        super.onStart();
    }
    @Override
    public void onStop () {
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
    public void onBackPressed () {
        // Back while the contacts-only confirmation popup is showing inverts the switch before the
        // popup is hidden, undoing the toggle that opened the confirmation.
        if (ComponentPopup.getInstance() instanceof ComponentPopupGeneral && ComponentPopup.isVisible()
                && ComponentPopup.getInstance() == popupReceiveFromContacts) {
            // setChecked fires the change listener. Inverting a just-checked switch reports false,
            // so the listener also saves the permissive setting.
            this.receiveFromContacts.setChecked(!this.receiveFromContacts.isChecked());
        }
        // Any visible popup is closed first, so it takes a second back press to leave the screen.
        if (ComponentPopup.isVisible()) {
            ComponentPopup.hide();
        } else {
            finish();
            // The transition is applied right after finish so the exit uses the app's animation.
            UtilsGoToActivity.setActivityTransition(this.context);
        }
    }

    private void prepareMenuBar() {
        componentMenuBar.setOnActionListenerButtons(new ComponentMenuBar.OnActionListenerButtons() {
            @Override
            public void onClickButton(String itemId) {
                // Only the "logOut" item id is handled. Other menu bar ids are ignored.
                if (itemId.equals("logOut")) showPopupLogOut();
            }
        });
    }

    private void prepareVersion() {
        String str = getString(R.string.version);
        // The placeholder is replaced with the version name. A null version name would render as
        // the text "null".
        str = str.replaceAll("%%version%%", "" + Utils.getVersionName());
        textViewVersion.setText(str);

        // Tapping the version text eight times enables copying the backup to the SD card
        textViewVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap count lives in local storage, so it keeps growing across app restarts
                // until it reaches the enable threshold.
                int copyBackupToSDCardCounter = UtilsLocalStorage.getLocalStorageInt(context, "settings", "copyBackupToSDCardCounter", 0);
                // Once the threshold is reached, further taps only show the already-enabled toast
                // and no longer change the stored count.
                if (copyBackupToSDCardCounter >= GoogleDrive.COPY_BACKUP_TO_SDCARD_ENABLE_COUNTER) {
                    Toast.makeText(context, "Copy Backup to SDCard is already enabled", Toast.LENGTH_SHORT).show();
                } else {
                    copyBackupToSDCardCounter++;
                    UtilsLocalStorage.setLocalStorageInt(context, "settings", "copyBackupToSDCardCounter", copyBackupToSDCardCounter);
                    if (copyBackupToSDCardCounter >= GoogleDrive.COPY_BACKUP_TO_SDCARD_ENABLE_COUNTER) {
                        Toast.makeText(context, "Copy Backup to SDCard is now enabled", Toast.LENGTH_SHORT).show();
                    } else if (copyBackupToSDCardCounter >= 5) {
                        Toast.makeText(context, "You're " + (GoogleDrive.COPY_BACKUP_TO_SDCARD_ENABLE_COUNTER - copyBackupToSDCardCounter) + " times from it.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
    /**
     * This runs after the logout confirmation. The first step starts the logout promise from
     * BusinessLogicLayerLogout, fulfills it and returns it as its result. The second step then
     * restarts the app.
     */
    private void onClickLogout() {
        new Promise()
                .then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] arg) throws Exception {

                        Promise promise = BusinessLogicLayerLogout.getData(context);

                        promise.fulfill(null);

                        return promise;
                    }
                })
                .then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] arg) throws Exception {
                        Utils.restartApp(context, null);

                        return null;
                    }
                }).fulfill(null);
    }

    public void onClickPrivacyPolicy(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicyUrl));
        // The intent goes through UtilsDevice.startActivityWithCheck rather than startActivity
        // directly.
        UtilsDevice.startActivityWithCheck(context, browserIntent, true);
        UtilsTracking.sendGAEvent(this.context, "ui_action_Settings", "PrivacyPolicy", "", 0);
    }
    public void onClickComponentSettingsBetaTester(View view) {
        // The URL is read again at tap time, not taken from the value checked in init.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(DataAccessLayerSettings.getBetaTesterUrl()));
        UtilsDevice.startActivityWithCheck(context, browserIntent, true);
        UtilsTracking.sendGAEvent(this.context, "ui_action_Settings", "BetaTester", "", 0);
    }
    /**
     * client_languages and client_languages_codes are parallel arrays. The display name at the
     * position of the matching code is returned. For example, if Globals.language equals the third
     * code, the third name is returned. If the arrays differ in length or no code matches, the
     * result stays "English".
     */
    private String getCurrentLanguage() {
        String result = "English";
        String[] clientLanguages = this.context.getResources().getStringArray(R.array.client_languages);
        String[] clientLanguagesCodes = this.context.getResources().getStringArray(R.array.client_languages_codes);
        if (clientLanguages != null && clientLanguagesCodes != null && clientLanguages.length == clientLanguagesCodes.length) {
            for (int i = 0; i < clientLanguagesCodes.length; i++) {
                if (Globals.language.equals(clientLanguagesCodes[i])) {
                    result = clientLanguages[i];
                    break;
                }
            }
        }
        return result;
    }
    /**
     * Button 0 starts the logout and button 1 hides the popup. Each press is tracked under the
     * LogoutPopup category.
     */
    private void showPopupLogOut() {
        String title = this.getResources().getString(R.string.settings_logout_popup);
        String buttonLogout = this.getResources().getString(R.string.settings_logout_popup_logout);
        String buttonCancel = this.getResources().getString(R.string.settings_logout_popup_cancel);

        ComponentPopupGeneral componentPopupGeneral = new ComponentPopupGeneral(this.context);
        componentPopupGeneral.set(title, null, buttonLogout, buttonCancel, null);
        componentPopupGeneral.setOnActionListener(new ComponentPopupGeneral.OnActionListener() {
            @Override
            public void onButtonClicked0(View view) {
                onClickLogout();
                UtilsTracking.sendGAEvent(context, "ui_action_LogoutPopup", "Logout", "", 0);
            }

            @Override
            public void onButtonClicked1(View view) {
                ComponentPopup.hide();
                UtilsTracking.sendGAEvent(context, "ui_action_LogoutPopup", "Cancel", "", 0);
            }

            @Override
            public void onButtonClicked2(View view) {

            }
        });
        componentPopupGeneral.show();
    }
    private void onClickLanguauge() {
        ComponentPopupChangeLanguage componentPopupChangeLanguage = new ComponentPopupChangeLanguage(this.context);
        // Choosing and applying the new language is left to ComponentPopupChangeLanguage. This
        // method only shows it and tracks the tap.
        componentPopupChangeLanguage.show();
        UtilsTracking.sendGAEvent(this.context, "ui_action_Settings", "Language", "", 0);
    }
    private void onClickWallpaper() {
        // wallpaperNames holds the stored identifiers. The options read below are the labels shown
        // in the popup, indexed the same way.
        final String[] wallpaperNames = getResources().getStringArray(R.array.settings_wallpaper_popup_list_names);
        String wallpaperName = UtilsLocalStorage.getLocalStorageString(context, "settings", "wallpaperName", "Ramadan");
        // The index stays -1 when the stored name, or its "Ramadan" default, is not among the
        // names. That value is passed to the popup as the preselection.
        int wallpaperIndex = -1;
        for (int i=0; i < wallpaperNames.length; i++) {
            if (wallpaperNames[i].equals(wallpaperName)) {
                wallpaperIndex = i;
                break;
            }
        }

        String title = getResources().getString(R.string.settings_wallpaper_popup_title);
        String[] options = getResources().getStringArray(R.array.settings_wallpaper_popup_list);
        ComponentPopupRadioOptions componentPopupRadioOptions = new ComponentPopupRadioOptions(this.context);
        componentPopupRadioOptions.set(title, options, wallpaperIndex);
        componentPopupRadioOptions.show();
        // The listener is attached after show(), so it must be set before the user can press a
        // button.
        componentPopupRadioOptions.setOnActionListener(new ComponentPopupRadioOptions.OnActionListener() {
            @Override
            public void onClickItem(int index) {

            }

            @Override
            public void onClickButtonOk(int index) {
                // The chosen position is mapped back through the names array, so the stored value
                // is an identifier rather than the displayed label.
                String wallpaperName = wallpaperNames[index];
                UtilsLocalStorage.setLocalStorageString(context, "settings", "wallpaperName", wallpaperName);
                UtilsTracking.sendGAEvent(context, "ui_action_ChangeWallPaperPopup", "Ok", "" + wallpaperName, 0);
            }

            @Override
            public void onClickButtonCancel() {
                UtilsTracking.sendGAEvent(context, "ui_action_ChangeWallPaperPopup", "Cancel", "", 0);
            }
        });

        UtilsTracking.sendGAEvent(this.context, "ui_action_Settings", "Wallpaper", "", 0);
    }
    private void setViewDefaultValues () {
        // The switch is checked exactly when chatting with everybody is not allowed.
        boolean isChatWithEverybodyAllowed = DataAccessLayerSettings.isChatWithEverybodyAllowed();
        this.receiveFromContacts.setChecked(!isChatWithEverybodyAllowed);
    }

}
