/*
 * Lets the user set up and run chat backups to Google Drive, and shows details of the last backup
 * file. A persisted wizard step (no account, account accepted, setup complete) decides which
 * layout onStart shows and what both the backup buttons and the Drive connection listener do next.
 * The order is: pick an account, then choose frequency and Wi-Fi options in two chained popups,
 * then start ServiceIntentBackup through AlarmManager. Backup results arrive through
 * ServiceIntentBackup.pubSubDriveBackup, which is subscribed only between onResume and onPause. On
 * success the last-backup date and size are read from Drive through a Promise chain. Frequency and
 * Wi-Fi choices are stored as indexes into string arrays under the "backup" local-storage group.
 */
package com.nordero.chat.Activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordero.chat.Components.backup.ComponentBackupSettingsItem;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.popups.ComponentPopupRadioOptions;
import com.nordero.chat.Misc.GoogleDrive;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.PubSub.PubSubRunnable;
import com.nordero.chat.R;
import com.nordero.chat.Services.ServiceDriveBackup;
import com.nordero.chat.Services.ServiceIntentBackup;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsDebug;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsTracking;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityChatBackup extends Activity {

    /**
     * Set to this activity in init and used for every resource, storage, tracking and GoogleDrive
     * call, including the calls made from the anonymous listeners.
     */
    private Context context;


    private RelativeLayout layoutMain;
    private RelativeLayout layoutPref;
    private RelativeLayout layoutNoPref;
    private RelativeLayout layoutButtonBackup;
    private RelativeLayout layoutButtonBackupNew;
    private RelativeLayout layoutProgressBar;
    private ProgressBar progressBarBackup;
    private RelativeLayout layoutBackupInfo;

    private ComponentBackupSettingsItem accountSettings;
    private ComponentBackupSettingsItem frequencySettings;
    private ComponentBackupSettingsItem wifiSettings;
    private TextView textViewLastBackup;
    private TextView textViewBackupSize;

    /**
     * Handles each backup result published by ServiceIntentBackup; it is built in init and
     * subscribed only while the activity is resumed.
     */
    private PubSubRunnable pubSubRunnableDriveBackup;
    /**
     * Registered on the GoogleDrive singleton in onStart and again on each backup result, so
     * connection outcomes reach this screen.
     */
    private GoogleDrive.OnConnectListener googleDriveConnectionListener;

    /**
     * Current wizard step, one of the three constants below; it is loaded from the local-storage
     * key wizard_process in init and saved each time it changes.
     */
    private int newWizardStatus;
    /**
     * -1 means no account has been accepted yet, 0 means an account was accepted but frequency and
     * Wi-Fi are not set, and 1 means setup is done and backups can run.
     */
    private static int NEW_WIZARD_NO_PREF = -1;
    private static int NEW_WIZARD_START = 0;
    private static int NEW_WIZARD_COMPLETE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView, which init calls next.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        init();
    }


    public void init(){
        context = this;


        this.setContentView(R.layout.activity_chat_backup);

        layoutMain = (RelativeLayout) this.findViewById(R.id.layoutMain);
        layoutPref = (RelativeLayout) this.findViewById(R.id.layoutPref);
        layoutNoPref = (RelativeLayout) this.findViewById(R.id.layoutNoPref);
        layoutButtonBackup = (RelativeLayout) this.findViewById(R.id.layoutButtonBackup);
        layoutButtonBackupNew = (RelativeLayout) this.findViewById(R.id.layoutButtonBackupNew);
        layoutProgressBar = (RelativeLayout) this.findViewById(R.id.layoutProgressBar);
        progressBarBackup = (ProgressBar) this.findViewById(R.id.progressBarBackup);
        layoutBackupInfo = (RelativeLayout) this.findViewById(R.id.layoutBackupInfo);
        textViewLastBackup = (TextView) this.findViewById(R.id.textViewLastBackup);
        textViewBackupSize = (TextView) this.findViewById(R.id.textViewBackupSize);
        accountSettings = (ComponentBackupSettingsItem) this.findViewById(R.id.accountSettings);
        frequencySettings = (ComponentBackupSettingsItem) this.findViewById(R.id.frequencySettings);
        wifiSettings = (ComponentBackupSettingsItem) this.findViewById(R.id.wifiSettings);


        Utils.fixStatusBarHeight(context, layoutMain);

        // Backup details stay hidden until getDriveInfo finds a backup file, and the
        // existing-backup button stays disabled until Drive connects.
        layoutBackupInfo.setVisibility(View.GONE);
        layoutButtonBackup.setEnabled(false);
        progressBarBackup.setVisibility(View.GONE);


        layoutButtonBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backup();
                UtilsTracking.sendGAEvent(context, "ui_action_ChatBackup", "Backup", "Existing", 0);
            }
        });

        layoutButtonBackupNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled to block repeated taps. It is enabled again by the connection listener,
                // or by backup itself in the START state.
                layoutButtonBackupNew.setEnabled(false);
                backup();
                UtilsTracking.sendGAEvent(context, "ui_action_ChatBackup", "Backup", "First", 0);
                UtilsTracking.sendDBEvent("Backup", "", null);
                UtilsTracking.sendFBEvent(context, "Backup");
            }
        });


        // Receives the outcome string of a backup run, which may come from outside the main
        // thread, and updates the screen from it.
        pubSubRunnableDriveBackup = new PubSubRunnable() {
            @Override
            public void run(Object arg) {
                // Points the Drive singleton back at this activity and its listener before the
                // result is handled.
                GoogleDrive.getInstance(context).updateContext(context);
                GoogleDrive.getInstance(context).setOnConnectListener(googleDriveConnectionListener);

                // The handled values are "ok", "no connection" and "no wifi"; any other string
                // shows the generic failure text.
                final String result = (String) arg;

                // Posted to the main thread because views and a Toast are touched here.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if(result.equals("ok")){
                            // Refreshes the backup details without the full-screen spinner, since
                            // a backup has just finished.
                            getDriveInfo(GoogleDrive.getInstance(context), false);

                        }
                        else {
                            String message = getResources().getString(R.string.your_friend_invite_failure);
                            if(result.equals("no connection")){
                                message = getResources().getString(R.string.no_internet_connection_title);
                            }
                            else if(result.equals("no wifi")){
                                message = getResources().getString(R.string.messages_backup_no_wifi);
                            }
                            UtilsDebug.logD("GoogleDrive", "Backup error: " + result);
                            // Both progress indicators are cleared so the screen is usable again
                            // after a failed run.
                            layoutProgressBar.setVisibility(View.GONE);
                            progressBarBackup.setVisibility(View.GONE);
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();

                        }

                    }
                });
            }
        };



        // onSuccess enables both buttons, shows the account name, then continues the current
        // wizard step: NO_PREF reopens the account picker, START opens the frequency popup, and
        // any other value loads the backup details with the spinner.
        googleDriveConnectionListener = new GoogleDrive.OnConnectListener() {
            @Override
            public void onSuccess(String accountName) {
                final GoogleDrive drive = GoogleDrive.getInstance(context);
                layoutButtonBackup.setEnabled(true);
                layoutButtonBackupNew.setEnabled(true);
                accountSettings.setSubTitle(accountName);
                if(newWizardStatus == NEW_WIZARD_NO_PREF){
                    drive.showUsersPicker();
                }
                else if(newWizardStatus == NEW_WIZARD_START){
                    startPrefWizard();
                }
                else {
                    getDriveInfo(drive, true);
                }
            }

            @Override
            public void onFailure() {
                // On failure only the buttons are re-enabled so the user can retry; the wizard
                // step is left unchanged.
                layoutButtonBackup.setEnabled(true);
                layoutButtonBackupNew.setEnabled(true);
            }
        };



        accountSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleDrive.getInstance(context).showUsersPicker();
                // The subtitle reads as no account until onSuccess writes the newly connected
                // account name.
                accountSettings.setSubTitle(getResources().getString(R.string.messages_backup_account_none));

                UtilsTracking.sendGAEvent(context, "ui_action_ChatBackup", "Account", "", 0);
            }
        });


        // -1 marks an unset period; otherwise the stored value is an index into the frequency
        // list, so a stored 2 shows options[2].
        int backupPeriod = UtilsLocalStorage.getLocalStorageInt(context, "backup", "backupPeriod", -1);
        if(backupPeriod > -1) {
            final String[] options = getResources().getStringArray(R.array.messages_backup_frequency_list);
            frequencySettings.setSubTitle(options[backupPeriod]);
        }
        frequencySettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFrequencyPrefClick();

                UtilsTracking.sendGAEvent(context, "ui_action_ChatBackup", "Frequency", "", 0);
            }
        });


        // Same scheme as the period: -1 means unset, and any other value indexes the Wi-Fi option
        // list.
        int backupWifi= UtilsLocalStorage.getLocalStorageInt(context, "backup", "backupWifi", -1);
        if(backupWifi > -1) {
            final String[] options = getResources().getStringArray(R.array.messages_backup_wifi_list);
            wifiSettings.setSubTitle(options[backupWifi]);
        }
        wifiSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onWifiPrefClick();

                UtilsTracking.sendGAEvent(context, "ui_action_ChatBackup", "BackupOver", "", 0);
            }
        });



        // Neither layout shows until onStart picks one from the wizard step.
        layoutPref.setVisibility(View.GONE);
        layoutNoPref.setVisibility(View.GONE);

        layoutButtonBackup.setEnabled(false);

        // Read last, after all listeners exist; it defaults to NO_PREF when nothing was saved.
        newWizardStatus = UtilsLocalStorage.getLocalStorageInt(context, "backup", "wizard_process", NEW_WIZARD_NO_PREF);


    }


    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so the singleton always refers to this activity and its listener
        // before any connection work.
        final GoogleDrive drive = GoogleDrive.getInstance(context);
        drive.updateContext(context);
        drive.setOnConnectListener(googleDriveConnectionListener);
        // Both unfinished steps show the setup layout; only the complete step shows the settings
        // and needs a Drive connection here.
        if(newWizardStatus == NEW_WIZARD_NO_PREF || newWizardStatus == NEW_WIZARD_START){
            layoutNoPref.setVisibility(View.VISIBLE);
            layoutPref.setVisibility(View.GONE);
        }
        else {
            layoutPref.setVisibility(View.VISIBLE);
            layoutNoPref.setVisibility(View.GONE);
            if(drive.isDriveConnected()){
                layoutButtonBackup.setEnabled(true);
                getDriveInfo(drive, true);
            }
            else{
                // The outcome comes back through googleDriveConnectionListener, whose
                // complete-step branch loads the backup details.
                GoogleDrive.connect();
            }
        }
    }


    /**
     * Shared by both backup buttons and by wizardFinished; what it does depends on the wizard step
     * rather than on which button was pressed.
     */
    private void backup(){

        GoogleDrive drive = GoogleDrive.getInstance(context);

        // In the complete step, a missing Drive connection is requested first and the press ends
        // here. onSuccess then only loads details, so the user must press again to back up.
        if(newWizardStatus != NEW_WIZARD_NO_PREF  && newWizardStatus != NEW_WIZARD_START && !drive.isDriveConnected()){
            GoogleDrive.connect();
            return;
        }

        if(newWizardStatus == NEW_WIZARD_NO_PREF){
            drive.showUsersPicker();
        }
        else if(newWizardStatus == NEW_WIZARD_START){
            startPrefWizard();
            // Re-enables the first-backup button that its click handler disabled, since no backup
            // starts until the popups finish.
            layoutButtonBackupNew.setEnabled(true);
        }
        else{

            // The small bar stays visible until a result arrives through
            // pubSubRunnableDriveBackup.
            progressBarBackup.setVisibility(View.VISIBLE);
            Intent intent = new Intent(context, ServiceIntentBackup.class);
            PendingIntent pendingIntent = PendingIntent.getService(context, 577882, intent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The alarm is set for the current time, so ServiceIntentBackup starts as soon as
            // AlarmManager delivers it rather than on a schedule.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pendingIntent);

        }

    }


    /**
     * Looks up the backup file on Drive and shows its creation date and size. The show flag
     * decides whether the full-screen spinner covers the screen while this loads.
     */
    private void getDriveInfo(final GoogleDrive drive, boolean show){
        if(show){
            layoutProgressBar.setVisibility(View.VISIBLE);
            progressBarBackup.setVisibility(View.GONE);
        }
        // The second step reads the search result of the first as arg[0]; fulfill(null) starts the
        // chain.
        new Promise()
                .then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] arg) throws Exception {
                        return drive.searchDirectory(null, GoogleDrive.BACKUP_FILE_NAME);
                    }
                })
                .then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] arg) throws Exception {
                        // Only the first match is used; a null or empty result hides the details
                        // panel.
                        final JSONArray result = (JSONArray) arg[0];
                        if(result != null && result.length() > 0){
                            final JSONObject fileInfo = result.optJSONObject(0);
                            if(fileInfo != null){
                                // View changes are posted with runOnUiThread so they run on the
                                // main thread, whichever thread the Promise uses.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        layoutBackupInfo.setVisibility(View.VISIBLE);
                                        // createdDate must hold a Date object for this cast; a
                                        // missing fileSize shows as 0 bytes through displayBytes.
                                        String lastBackup = getResources().getString(R.string.messages_backup_last) + " " + Utils.formatDate((Date) fileInfo.opt("createdDate"));
                                        String size = getResources().getString(R.string.messages_backup_size) + " " + drive.displayBytes(fileInfo.optLong("fileSize", 0));
                                        textViewLastBackup.setText(lastBackup);
                                        textViewBackupSize.setText(size);
                                        layoutProgressBar.setVisibility(View.GONE);
                                        progressBarBackup.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                        else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    layoutBackupInfo.setVisibility(View.GONE);
                                    layoutProgressBar.setVisibility(View.GONE);
                                    progressBarBackup.setVisibility(View.GONE);
                                }
                            });

                        }
                        return null;
                    }
                })
                .fulfill(null);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Paired with the unsubscribe in onPause, so backup results are handled only while the
        // screen is in the foreground.
        ServiceIntentBackup.pubSubDriveBackup.subscribe(pubSubRunnableDriveBackup);
    }


    @Override
    protected void onPause() {
        // Drive is disconnected on every pause, and any exception from that is ignored so
        // super.onPause still runs; onStart connects again once setup is complete.
        try {
            GoogleDrive.getInstance(context).disconnect();
        }
        catch (Exception ex){
        }
        super.onPause();

        ServiceIntentBackup.pubSubDriveBackup.unsubscribe(pubSubRunnableDriveBackup);
    }




    @Override
    protected void onStop() {
        super.onStop();
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The wizard moves from NO_PREF to START only on RESULT_OK for the Drive resolution. Every
        // result is still passed on to GoogleDrive.
        if(requestCode == GoogleDrive.DRIVE_REQUEST_CODE_RESOLUTION && resultCode == Activity.RESULT_OK && newWizardStatus == NEW_WIZARD_NO_PREF){
            newWizardStatus = NEW_WIZARD_START;
            UtilsLocalStorage.setLocalStorageInt(context, "backup", "wizard_process", newWizardStatus);
        }
        GoogleDrive.getInstance(context).handleOnActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {

        // Back closes an open popup first, such as a wizard step, and finishes the screen only
        // when none is showing.
        if(ComponentPopup.isVisible()){
            ComponentPopup.hide();
        }
        else{
            finish();
            UtilsGoToActivity.setActivityTransition(context);
        }

    }

    /**
     * First wizard popup: the frequency list with nothing preselected (-1).
     */
    private void startPrefWizard(){
        String title = getResources().getString(R.string.messages_backup_frequency_title);
        final String[] options = getResources().getStringArray(R.array.messages_backup_frequency_list);
        ComponentPopupRadioOptions componentPopupRadioOptions = new ComponentPopupRadioOptions(context);
        componentPopupRadioOptions.set(title, options, -1);
        componentPopupRadioOptions.show();
        componentPopupRadioOptions.setOnActionListener(new ComponentPopupRadioOptions.OnActionListener() {
            @Override
            public void onClickItem(int position) {
                // Stores the index and reports the English label at the same index, so the
                // localized and English arrays must stay parallel.
                if(position > -1){
                    UtilsLocalStorage.setLocalStorageInt(context, "backup", "backupPeriod", position);
                    frequencySettings.setSubTitle(options[position]);

                    String[] optionsEnglish = getResources().getStringArray(R.array.messages_backup_frequency_list_english);
                    UtilsTracking.sendGAEvent(context, "ui_action_BackupFrequencyPopup", optionsEnglish[position], "New",  0);

                }
                // Any choice other than GoogleDrive.BACKUP_OFF opens the Wi-Fi popup. BACKUP_OFF
                // stops here and leaves the wizard in START, so the next connection or press shows
                // this popup again.
                if(position != GoogleDrive.BACKUP_OFF){
                    prefWizardWifi();
                }
            }

            // OK and Cancel do nothing here; only an item tap moves the wizard on.
            @Override
            public void onClickButtonOk(int position) {

            }

            @Override
            public void onClickButtonCancel() {

            }
        });
    }

    /**
     * Second wizard popup, also with nothing preselected; any item tap completes setup.
     */
    private void prefWizardWifi(){
        String title = getResources().getString(R.string.messages_backup_wifi_title);
        final String[] options = getResources().getStringArray(R.array.messages_backup_wifi_list);
        ComponentPopupRadioOptions componentPopupRadioOptions = new ComponentPopupRadioOptions(context);
        componentPopupRadioOptions.set(title, options, -1);
        componentPopupRadioOptions.show();
        componentPopupRadioOptions.setOnActionListener(new ComponentPopupRadioOptions.OnActionListener() {
            @Override
            public void onClickItem(int position) {
                if(position > -1){
                    UtilsLocalStorage.setLocalStorageInt(context, "backup", "backupWifi", position);
                    wifiSettings.setSubTitle(options[position]);

                    String[] optionsEnglish = getResources().getStringArray(R.array.messages_backup_wifi_list_english);
                    UtilsTracking.sendGAEvent(context, "ui_action_BackupOverPopup", optionsEnglish[position], "New",  0);
                }
                // Called even when no position was stored, so setup completes on any item tap.
                wizardFinished();
            }

            @Override
            public void onClickButtonOk(int position) {

            }

            @Override
            public void onClickButtonCancel() {

            }
        });
    }


    /**
     * Marks setup complete, saves that, and swaps to the settings layout. It then runs backup,
     * which now takes the complete-step branch: it connects Drive if needed, or else starts the
     * backup service.
     */
    private void wizardFinished(){
        newWizardStatus = NEW_WIZARD_COMPLETE;
        UtilsLocalStorage.setLocalStorageInt(context, "backup", "wizard_process", newWizardStatus);
        layoutNoPref.setVisibility(View.GONE);
        layoutPref.setVisibility(View.VISIBLE);

        backup();

    }


    /**
     * Edits the stored frequency outside the wizard, preselecting the saved index, or nothing when
     * it is unset.
     */
    private void onFrequencyPrefClick(){
        String title = getResources().getString(R.string.messages_backup_frequency_title);
        final String[] options = getResources().getStringArray(R.array.messages_backup_frequency_list);
        int selectedOption = UtilsLocalStorage.getLocalStorageInt(context, "backup", "backupPeriod", -1);
        ComponentPopupRadioOptions componentPopupRadioOptions = new ComponentPopupRadioOptions(context);
        componentPopupRadioOptions.set(title, options, selectedOption);
        componentPopupRadioOptions.show();
        componentPopupRadioOptions.setOnActionListener(new ComponentPopupRadioOptions.OnActionListener() {
            @Override
            public void onClickItem(int position) {
                if(position > -1){
                    UtilsLocalStorage.setLocalStorageInt(context, "backup", "backupPeriod", position);
                    frequencySettings.setSubTitle(options[position]);

                    // Called only after the new period has been stored, and given the application
                    // context rather than this activity.
                    ServiceDriveBackup.backupAlarmManager(getApplicationContext());
                    // Turning backups off sends the wizard back to NO_PREF and shows the setup
                    // layout, so the next backup press starts again from the account picker.
                    if(position == GoogleDrive.BACKUP_OFF){
                        newWizardStatus = NEW_WIZARD_NO_PREF;
                        UtilsLocalStorage.setLocalStorageInt(context, "backup", "wizard_process", newWizardStatus);
                        layoutNoPref.setVisibility(View.VISIBLE);
                        layoutPref.setVisibility(View.GONE);
                    }

                    String[] optionsEnglish = getResources().getStringArray(R.array.messages_backup_frequency_list_english);
                    UtilsTracking.sendGAEvent(context, "ui_action_BackupFrequencyPopup", optionsEnglish[position], "Update",  0);
                }
            }

            // OK and Cancel only send tracking events; the choice itself is applied on item tap.
            @Override
            public void onClickButtonOk(int position) {
                UtilsTracking.sendGAEvent(context, "ui_action_BackupFrequencyPopup", "Ok", "",  0);
            }

            @Override
            public void onClickButtonCancel() {
                UtilsTracking.sendGAEvent(context, "ui_action_BackupFrequencyPopup", "Cancel", "",  0);
            }
        });
    }

    /**
     * Works like the frequency editor for the Wi-Fi setting, but never changes the wizard step.
     */
    private void onWifiPrefClick(){
        String title = getResources().getString(R.string.messages_backup_wifi_title);
        final String[] options = getResources().getStringArray(R.array.messages_backup_wifi_list);
        int selectedOption = UtilsLocalStorage.getLocalStorageInt(context, "backup", "backupWifi", -1);
        ComponentPopupRadioOptions componentPopupRadioOptions = new ComponentPopupRadioOptions(context);
        componentPopupRadioOptions.set(title, options, selectedOption);
        componentPopupRadioOptions.show();
        componentPopupRadioOptions.setOnActionListener(new ComponentPopupRadioOptions.OnActionListener() {
            @Override
            public void onClickItem(int position) {
                if(position > -1){
                    UtilsLocalStorage.setLocalStorageInt(context, "backup", "backupWifi", position);
                    wifiSettings.setSubTitle(options[position]);

                    ServiceDriveBackup.backupAlarmManager(getApplicationContext());

                    String[] optionsEnglish = getResources().getStringArray(R.array.messages_backup_wifi_list_english);
                    UtilsTracking.sendGAEvent(context, "ui_action_BackupOverPopup", optionsEnglish[position], "Update",  0);
                }
            }

            @Override
            public void onClickButtonOk(int position) {
                UtilsTracking.sendGAEvent(context, "ui_action_BackupOverPopup", "Ok", "",  0);
            }

            @Override
            public void onClickButtonCancel() {
                UtilsTracking.sendGAEvent(context, "ui_action_BackupOverPopup", "Cancel", "",  0);
            }
        });
    }


}
