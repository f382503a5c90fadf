/*
 * Tests, under Robolectric, the chat backup to Google Drive started from its screen, its alarm
 * schedule and network rules, the hidden SD-card copy switch in settings, and Android's backup of
 * the settings store. Before each test the Drive folder is pointed at a JUnit temporary folder
 * through a system property, and GoogleDrive's static instance and client are cleared by
 * reflection. A fresh PubSub on ServiceIntentBackup collects each backup outcome into results.
 * Tests store choices in the "backup" store and put files in the chat store. They then run
 * ServiceIntentBackup directly, or through the alarm the screen or ServiceDriveBackup sets, and
 * check the zip in the Drive folder and the requests ChatServer recorded.
 */
package com.nordero.chat;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nordero.chat.Activities.ActivityChatBackup;
import com.nordero.chat.Activities.ActivityHome;
import com.nordero.chat.Activities.ActivitySettings;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Misc.BackupCloud;
import com.nordero.chat.Misc.GoogleDrive;
import com.nordero.chat.PubSub.PubSub;
import com.nordero.chat.Services.ServiceDriveBackup;
import com.nordero.chat.Services.ServiceIntentBackup;
import com.nordero.chat.Utils.UtilsLocalStorage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import standin.ChatServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 35-38: the hidden SD-card copy switch in settings, the Drive chat backup from its screen, the scheduled backup, and Android's backup
 * of the app's settings.
 */
public class BackupTest extends AppTest {

    /**
     * TemporaryFolder gives each test an empty directory and deletes it afterwards, so no zip
     * carries over between tests.
     */
    @Rule
    public TemporaryFolder drive = new TemporaryFolder();

    /**
     * Outcome strings published by the backup service, in order: "ok", "error", "no connection"
     * and "no wifi" are the ones these tests expect.
     */
    private final List<Object> results = new ArrayList<>();

    /** The Drive stand-in keeps the app folder here; the app's statics start afresh. */
    @Before
    public void freshDriveAndIdentity() throws Exception {
        // The Drive folder used by the app is this test's temporary folder.
        System.setProperty("stub.drive.dir", drive.getRoot().getPath());
        // No account name is set unless a test sets one itself.
        System.clearProperty("stub.account.name");
        // The static Drive instance and client are nulled through reflection, so each test
        // connects anew instead of reusing an earlier test's connection.
        for (String name : new String[] {"instance", "mGoogleApiClient"}) {
            Field f = GoogleDrive.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        // A new PubSub drops the subscribers of earlier tests, so only this test's list receives
        // outcomes.
        ServiceIntentBackup.pubSubDriveBackup = new PubSub();
        ServiceIntentBackup.pubSubDriveBackup.subscribe(results::add);
        // The Globals identity fields are emptied, so nothing from an earlier test's sign-in
        // carries over.
        com.nordero.chat.Misc.Globals.userId = "";
        com.nordero.chat.Misc.Globals.phoneNumber = "";
        com.nordero.chat.Misc.Globals.smsCode = "";
        com.nordero.chat.Misc.Globals.candidateId = "";
    }

    @After
    public void waitForBackground() throws Exception {
        // Runs GroupsTest.backgroundDone() before the Drive and account properties are cleared.
        GroupsTest.backgroundDone();
        System.clearProperty("stub.drive.dir");
        System.clearProperty("stub.account.name");
    }

    /**
     * wizard_process 1 marks setup as finished; the first-setup test reads 0 while the choices are
     * pending and 1 after them.
     */
    private static void backupPrefs(int period, int network) {
        Context context = context();
        UtilsLocalStorage.setLocalStorageInt(context, "backup", "wizard_process", 1);
        UtilsLocalStorage.setLocalStorageInt(context, "backup", "backupPeriod", period);
        UtilsLocalStorage.setLocalStorageInt(context, "backup", "backupWifi", network);
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    /** Fires the next alarm and runs the service it starts, as Android would. */
    private static void fireAlarmAndRunService() {
        // Peeking leaves the alarm in the schedule; fireAlarm then sends its PendingIntent, which
        // starts the service.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // Clearing the record of started services makes the next one found the alarm's.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        alarms().fireAlarm(alarm);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServiceIntentBackup.class.getName(), started.getComponent().getClassName());
        // create() then handleIntent() runs the whole backup on the test thread with the alarm's
        // own intent.
        Robolectric.buildIntentService(ServiceIntentBackup.class, started).create().handleIntent();
    }

    /** The entries of the backup zip in the Drive folder, by name. */
    private Map<String, String> backupOnDrive() throws Exception {
        File zip = new File(drive.getRoot(), GoogleDrive.BACKUP_FILE_NAME);
        Map<String, String> entries = new HashMap<>();
        // Returns null when no zip was uploaded, which the tests tell apart from a zip with no
        // entries.
        if (!zip.isFile()) {
            return null;
        }
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // Each entry is read fully before moving on, keyed by its path inside the zip, e.g.
            // "chats/chat-1".
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                entries.put(e.getName(), read(in));
            }
        }
        return entries;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read() returns -1 at the end of the current zip entry, not at the end of the whole file.
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** A chat file in the app's chat store, as the app keeps it under files/dbf_ver_1. */
    private static void chatStoreHolds(String name, String text) throws Exception {
        // Files under files/dbf_ver_1/chats are what the zip holds under "chats/".
        File file = new File(context().getFilesDir(), "dbf_ver_1/chats/" + name);
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Taps the row at position in the radio popup on screen. */
    private static void pickInPopup(int position) {
        // The popup is the shared ComponentPopup instance; the tests pass GoogleDrive constants as
        // row positions, so each constant must equal its row's index.
        ViewGroup options = ComponentPopup.getInstance().findViewById(R.id.layoutOptions);
        options.getChildAt(position).findViewById(R.id.layoutMain).performClick();
    }

    /** Backup zips the app copied anywhere under external storage. */
    private static List<File> copiesOnSdCard() {
        // A breadth-first walk of external storage, looking for any file named like the backup
        // zip.
        List<File> found = new ArrayList<>();
        List<File> dirs = new ArrayList<>();
        dirs.add(Environment.getExternalStorageDirectory());
        while (!dirs.isEmpty()) {
            // listFiles() returns null for a directory it cannot list, which is treated as empty.
            File[] files = dirs.remove(0).listFiles();
            for (File f : files == null ? new File[0] : files) {
                if (f.isDirectory()) {
                    dirs.add(f);
                } else if (f.getName().equals(GoogleDrive.BACKUP_FILE_NAME)) {
                    found.add(f);
                }
            }
        }
        return found;
    }

    @Test
    public void backUpNowPutsTheChatStoreAndTokenOnDriveAndTellsTheServer() throws Exception {
        // signIn returns the user id, which is checked against both the token in the zip and the
        // backupadd request.
        String me = signIn("+15550100036", "Indra");
        backupPrefs(GoogleDrive.BACKUP_WHEN_PRESSED, GoogleDrive.BACKUP_OVER_ANY_NETWORK);
        chatStoreHolds("chat-1", "hello backup");
        ActivityChatBackup screen = launch(ActivityChatBackup.class, new Intent());
        View backUpNow = screen.findViewById(R.id.layoutButtonBackup);
        // The button is enabled only once Drive has connected; tapping it earlier would not start
        // the backup.
        waitFor("Drive connected", backUpNow::isEnabled);

        backUpNow.performClick();
        // The tap schedules an alarm instead of running the backup; firing that alarm runs the
        // service.
        fireAlarmAndRunService();
        // frames let through: a pending layout holds back the main thread's posts until the next one
        waitFor("the outcome", () -> {
            // Each poll lets pending frames and main-thread posts through, so the outcome can be
            // published.
            settle();
            return !results.isEmpty();
        });
        assertEquals("ok", results.get(0));
        View info = screen.findViewById(R.id.layoutBackupInfo);
        waitFor("the backup's info on screen", () -> {
            settle();
            return info.getVisibility() == View.VISIBLE;
        });

        Map<String, String> zip = backupOnDrive();
        assertEquals("hello backup", zip.get("chats/chat-1"));
        // The zip also holds messages/usertoken.txt, a JSON object whose userId is the signed-in
        // user.
        assertEquals(me, new JSONObject(zip.get("messages/usertoken.txt")).optString("userId"));
        // Exactly one backupadd request reached ChatServer for this backup.
        waitFor("backupadd", () -> ChatServer.requests("/v4/user/backupadd").size() == 1);
        JSONObject added = new JSONObject(ChatServer.requests("/v4/user/backupadd").get(0));
        assertEquals(me, added.optString("userId"));
        // With no account name set, the default account name is what the server is told.
        assertEquals("user@localhost", added.optString("accountName"));
        // the local zip and token are gone once uploaded
        assertFalse(new File(context().getFilesDir(), GoogleDrive.BACKUP_FILE_NAME).exists());
        assertFalse(new File(context().getFilesDir(), "dbf_ver_1/messages/usertoken.txt").exists());
        // no copy on the SD card unless the hidden switch is on
        assertTrue(copiesOnSdCard().isEmpty());
    }

    /**
     * Job 36, first time: Backup asks for the account (the system picker, answered as Android
     * would), then the frequency and Wi-Fi choices, which are stored, and the first backup runs.
     */
    @Test
    public void firstSetupPicksTheAccountThenFrequencyAndWifiAndBacksUp() throws Exception {
        signIn("+15550100042", "Oona");
        chatStoreHolds("chat-1", "first backup");
        // This is the account name the system picker answers with below.
        System.setProperty("stub.account.name", "oona.p@localhost");
        // ChatServer keeps requests from earlier tests, so this count lets the check below look
        // only at this test's request.
        int added = ChatServer.requests("/v4/user/backupadd").size();
        // setup() creates, starts and resumes the screen, so it shows its state before any
        // preference is stored.
        ActivityController<ActivityChatBackup> controller = Robolectric.buildActivity(ActivityChatBackup.class, new Intent()).setup();
        ActivityChatBackup screen = controller.get();
        ShadowActivity shadow = shadowOf(screen);
        // With no preferences stored, the screen shows the layout for a first setup.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutNoPref).getVisibility());

        screen.findViewById(R.id.layoutButtonBackupNew).performClick();
        waitFor("the account picker", () -> {
            settle();
            // Peeking does not consume the request, so the next line can take it.
            return shadow.peekNextStartedActivityForResult() != null;
        });
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(GoogleDrive.DRIVE_REQUEST_CODE_RESOLUTION, picker.requestCode);
        // the picker covers the screen; the user picks the account
        controller.pause();
        Intent picked = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "oona.p@localhost")
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
        // receiveResult delivers the picked account to the screen under the request code it used.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, picked);
        controller.resume();

        waitFor("the frequency choice", () -> {
            settle();
            return ComponentPopup.isVisible();
        });
        // the picker is asked for once, not again
        assertNull(shadow.getNextStartedActivityForResult());
        // wizard_process is 0 while the choices are still pending.
        assertEquals(0, UtilsLocalStorage.getLocalStorageInt(context(), "backup", "wizard_process", -1));
        // The first popup asks for the frequency and the next one for the network; each tap stores
        // its choice.
        pickInPopup(GoogleDrive.BACKUP_DAILY);
        pickInPopup(GoogleDrive.BACKUP_OVER_ANY_NETWORK);

        assertEquals(GoogleDrive.BACKUP_DAILY, UtilsLocalStorage.getLocalStorageInt(context(), "backup", "backupPeriod", -1));
        assertEquals(GoogleDrive.BACKUP_OVER_ANY_NETWORK, UtilsLocalStorage.getLocalStorageInt(context(), "backup", "backupWifi", -1));
        // Both choices made, so wizard_process is 1 and setup counts as finished.
        assertEquals(1, UtilsLocalStorage.getLocalStorageInt(context(), "backup", "wizard_process", -1));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutPref).getVisibility());
        String shown = ((TextView) screen.findViewById(R.id.accountSettings).findViewById(R.id.textViewSubTitle)).getText().toString();
        assertEquals("oona.p@localhost", shown);

        // finishing the choices starts the first backup
        fireAlarmAndRunService();
        waitFor("the outcome", () -> {
            settle();
            return !results.isEmpty();
        });
        assertEquals("ok", results.get(0));
        assertEquals("first backup", backupOnDrive().get("chats/chat-1"));
        // Waits for one more backupadd than existed before this test.
        waitFor("backupadd", () -> ChatServer.requests("/v4/user/backupadd").size() == added + 1);
        assertEquals("oona.p@localhost", new JSONObject(ChatServer.requests("/v4/user/backupadd").get(added)).optString("accountName"));
    }

    /** Job 35: eight taps on the version in settings switch on a copy of each backup to the SD card. */
    @Test
    public void eightTapsOnTheVersionMakeTheBackupAlsoCopyToTheSdCard() throws Exception {
        signIn("+15550100043", "Pia");
        backupPrefs(GoogleDrive.BACKUP_WHEN_PRESSED, GoogleDrive.BACKUP_OVER_ANY_NETWORK);
        chatStoreHolds("chat-1", "sd copy");
        ActivitySettings settings = launch(ActivitySettings.class, new Intent());
        View version = settings.findViewById(R.id.textViewVersion);
        // Eight taps in a row turn on the SD-card copy switch, which the toast confirms.
        for (int i = 0; i < 8; i++) {
            version.performClick();
        }
        assertEquals("Copy Backup to SDCard is now enabled", ShadowToast.getTextOfLatestToast());

        // Runs the backup directly with an explicit intent, with no alarm involved.
        Robolectric.buildIntentService(ServiceIntentBackup.class, new Intent(context(), ServiceIntentBackup.class)).create().handleIntent();
        waitFor("the outcome", () -> {
            settle();
            return !results.isEmpty();
        });
        assertEquals("ok", results.get(0));
        List<File> copies = copiesOnSdCard();
        // Exactly one copy of the zip is found under external storage.
        assertEquals(1, copies.size());
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(copies.get(0)))) {
            ZipEntry entry = in.getNextEntry();
            // Skips the other entries until the chat file is reached.
            while (entry != null && !entry.getName().equals("chats/chat-1")) {
                entry = in.getNextEntry();
            }
            assertNotNull(entry);
            assertEquals("sd copy", read(in));
        }
    }

    @Test
    public void withNoAccountTheBackupFailsAndHomeIsAskedToReconnect() throws Exception {
        signIn("+15550100037", "Jules");
        backupPrefs(GoogleDrive.BACKUP_DAILY, GoogleDrive.BACKUP_OVER_ANY_NETWORK);
        chatStoreHolds("chat-1", "hello backup");
        System.setProperty("stub.account.name", "");

        Robolectric.buildIntentService(ServiceIntentBackup.class, new Intent(context(), ServiceIntentBackup.class)).create().handleIntent();
        waitFor("the outcome", () -> !results.isEmpty());

        assertEquals("error", results.get(0));
        // A failed backup sets the "reconnect" flag in the backup store to true.
        assertTrue(UtilsLocalStorage.getLocalStorageBoolean(context(), "backup", "reconnect", false));
        assertNull(backupOnDrive());
        // the next try is still scheduled
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void scheduledBackupRunsAtTwoAfterThePeriodAndSchedulesTheNext() throws Exception {
        signIn("+15550100038", "Kit");
        backupPrefs(GoogleDrive.BACKUP_WEEKLY, GoogleDrive.BACKUP_OVER_ANY_NETWORK);
        chatStoreHolds("chat-1", "weekly");
        // The last backup is set to one day before now.
        long lastBackup = System.currentTimeMillis() - 24 * 3600 * 1000L;
        UtilsLocalStorage.setLocalStorageLong(context(), "backup", "lastBackup", lastBackup);

        // Home starts the service, which sets the alarm
        Robolectric.buildService(ServiceDriveBackup.class, new Intent(context(), ServiceDriveBackup.class)).create().startCommand(0, 1);
        // Due is the last backup plus 7 days, at 02:00:00 local time; a last backup on a Monday at
        // 15:30 gives the following Monday at 02:00.
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(lastBackup);
        due.add(Calendar.DATE, 7);
        due.set(Calendar.HOUR_OF_DAY, 2);
        due.set(Calendar.MINUTE, 0);
        due.set(Calendar.SECOND, 0);
        // Milliseconds are not zeroed in due, so the alarm is only required to be within 5 seconds
        // of it.
        long at = alarms().peekNextScheduledAlarm().triggerAtTime;
        assertTrue("alarm at " + at + ", due " + due.getTimeInMillis(), Math.abs(at - due.getTimeInMillis()) < 5000);

        fireAlarmAndRunService();
        waitFor("the outcome", () -> !results.isEmpty());
        assertEquals("ok", results.get(0));
        assertEquals("weekly", backupOnDrive().get("chats/chat-1"));
        // A successful run stores a newer lastBackup time.
        long newLast = UtilsLocalStorage.getLocalStorageLong(context(), "backup", "lastBackup", 0);
        assertTrue(newLast > lastBackup);
        // the next alarm is a week after this backup
        long next = alarms().peekNextScheduledAlarm().triggerAtTime;
        // The next alarm is set from the new backup time; a backup at 15:00 gives 02:00 seven days
        // on, 6 days 11 hours ahead, so the next alarm is always more than six days away.
        assertTrue(next > System.currentTimeMillis() + 6 * 24 * 3600 * 1000L);
    }

    @Test
    public void scheduledRunWithoutNetworkMakesNoBackup() throws Exception {
        signIn("+15550100039", "Lane");
        backupPrefs(GoogleDrive.BACKUP_DAILY, GoogleDrive.BACKUP_OVER_ANY_NETWORK);
        chatStoreHolds("chat-1", "offline");
        Robolectric.buildService(ServiceDriveBackup.class, new Intent(context(), ServiceDriveBackup.class)).create().startCommand(0, 1);
        // The network is removed only after the service has set the alarm, so the scheduled run is
        // the one that finds no connection.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        fireAlarmAndRunService();
        waitFor("the outcome", () -> !results.isEmpty());
        assertEquals("no connection", results.get(0));
        assertNull(backupOnDrive());
        // lastBackup still reads the default 0, so no backup was recorded.
        assertEquals(0, UtilsLocalStorage.getLocalStorageLong(context(), "backup", "lastBackup", 0));
    }

    @Test
    public void wifiOnlyBackupWaitsForWifi() throws Exception {
        signIn("+15550100040", "Morgan");
        // Backups are allowed only over Wi-Fi for this test.
        backupPrefs(GoogleDrive.BACKUP_DAILY, GoogleDrive.BACKUP_OVER_WIFI_ONLY);
        chatStoreHolds("chat-1", "mobile");
        // Robolectric's device is on mobile data

        Robolectric.buildIntentService(ServiceIntentBackup.class, new Intent(context(), ServiceIntentBackup.class)).create().handleIntent();
        waitFor("the outcome", () -> !results.isEmpty());
        // On mobile data the service reports "no wifi" and uploads nothing.
        assertEquals("no wifi", results.get(0));
        assertNull(backupOnDrive());
    }

    @Test
    public void homeAsksAndroidToBackUpTheSettingsOnEveryResume() throws Exception {
        signIn("+15550100041", "Noor");
        ActivityController<ActivityHome> home = Robolectric.buildActivity(ActivityHome.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        settle();
        org.robolectric.shadows.ShadowBackupManager backups = shadowOf(new BackupManager(context()));
        // Launching Home has already asked Android to back up at least once.
        int first = backups.getDataChangedCount();
        assertTrue(first >= 1);

        // One pause and resume adds exactly one more request.
        home.pause().resume();
        settle();
        assertEquals(first + 1, backups.getDataChangedCount());
    }

    @Test
    public void theBackupAgentBacksUpTheSettingsStore() throws Exception {
        BackupAgentHelper agent = Robolectric.buildBackupAgent(BackupCloud.class).create().get();
        // Reads the private fields of BackupAgentHelper through reflection: its dispatcher, the
        // dispatcher's helper map, then the first helper's preference groups.
        Object dispatcher = field(BackupAgentHelper.class, "mDispatcher").get(agent);
        Map<?, ?> helpers = (Map<?, ?>) field(dispatcher.getClass(), "mHelpers").get(dispatcher);
        // Only the first helper is inspected; the agent's first registered helper is taken to be
        // the settings one.
        Object helper = helpers.values().iterator().next();
        String[] prefs = (String[]) field(helper.getClass(), "mPrefGroups").get(helper);

        // the store where the settings screen keeps the language and wallpaper
        assertEquals(1, prefs.length);
        // Writing through UtilsLocalStorage's "settings" store and reading it back from the
        // backed-up preference file shows both are the same file.
        UtilsLocalStorage.setLocalStorageString(context(), "settings", "wallpaperName", "Sea");
        assertEquals("Sea", context().getSharedPreferences(prefs[0], Context.MODE_PRIVATE).getString("wallpaperName", ""));
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, and setAccessible lets
        // private ones be read.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
