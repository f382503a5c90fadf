package com.nordero.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.nordero.chat.Activities.ActivityHome;
import com.nordero.chat.Activities.ActivitySettings;
import com.nordero.chat.Components.backup.ComponentBackupRadioItem;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.settings.ComponentLanguageItem;
import com.nordero.chat.DataAccessLayer.DataAccessLayerSettings;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Utils.UtilsLocalStorage;

import org.junit.Before;
import org.junit.Test;

import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 35: the settings screen: language, wallpaper and "only contacts can message me" (logout: LogoutTest). */
public class SettingsTest extends AppTest {

    /** The process exit that Utils.restartApp ends in, stopped so the test can look at what came before. */
    static class ExitTrapped extends SecurityException {
        final int status;

        ExitTrapped(int status) {
            super("System.exit(" + status + ")");
            this.status = status;
        }
    }

    @Before
    public void trapExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitTrapped(status);
            }
        });
    }

    @org.junit.After
    public void waitForBackground() throws Exception {
        try {
            for (int i = 0; ; i++) {
                stopThreadsWaitingForExit();
                try {
                    GroupsTest.backgroundDone();
                    break;
                } catch (RuntimeException e) {
                    // a restart that a signed-out request asked for after the one under test
                    exitIn(e);
                    if (i == 5) {
                        throw e;
                    }
                }
            }
        } finally {
            System.setSecurityManager(null);
        }
    }

    /** The trapped exit that e is or was caused by; e itself is rethrown when it is something else. */
    static ExitTrapped exitIn(RuntimeException e) {
        for (Throwable c = e; c != null; c = c.getCause()) {
            if (c instanceof ExitTrapped) {
                return (ExitTrapped) c;
            }
        }
        throw e;
    }

    /** Runs the main looper until the app tries to end the process; the trapped exit. */
    static ExitTrapped waitForExit(String what) {
        return waitForExit(what, () -> true);
    }

    /**
     * Runs the main looper until the app has tried to end the process and the condition holds
     * (other restarts may come first: requests still under way when the user signs out fail and
     * restart the app too); the first trapped exit.
     */
    static ExitTrapped waitForExit(String what, java.util.function.BooleanSupplier condition) {
        ExitTrapped first = null;
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            if (first != null && condition.getAsBoolean()) {
                return first;
            }
            try {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            } catch (RuntimeException e) {
                ExitTrapped exit = exitIn(e);
                first = first == null ? exit : first;
                continue;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("no exit after " + what);
    }

    /** The activity the restart relaunched (the last one started). */
    static Intent lastStarted() {
        Intent last = null;
        for (Intent next = nextStarted(); next != null; next = nextStarted()) {
            last = next;
        }
        return last;
    }

    /** The app's statics outlive a test; a new install starts with no identity. */
    @Before
    public void forgetIdentity() {
        Globals.userId = "";
        Globals.phoneNumber = "";
        Globals.smsCode = "";
        Globals.candidateId = "";
    }

    @Test
    public void onlyContactsCanMessageMe() throws Exception {
        signIn("+15550100031", "Drew");
        DataAccessLayerSettings.getData(); // as the first sync does
        ActivitySettings settings = launch(ActivitySettings.class, new Intent());
        CompoundButton onlyContacts = settings.findViewById(R.id.componentSettingsBlockStrangers).findViewById(R.id.switchButton);
        assertFalse(onlyContacts.isChecked());

        onlyContacts.performClick();
        settle();
        settings.findViewById(R.id.button0).performClick();
        waitFor("the server's setting", () -> !DataAccessLayerSettings.getData().optBoolean("isChatWithEverybodyAllowed", true));
        assertFalse(DataAccessLayerSettings.isChatWithEverybodyAllowed());
    }

    @Test
    public void cancellingTheConfirmationLeavesEverybodyAllowed() throws Exception {
        signIn("+15550100032", "Ellis");
        DataAccessLayerSettings.getData(); // as the first sync does
        ActivitySettings settings = launch(ActivitySettings.class, new Intent());
        CompoundButton onlyContacts = settings.findViewById(R.id.componentSettingsBlockStrangers).findViewById(R.id.switchButton);

        onlyContacts.performClick();
        settle();
        settings.findViewById(R.id.button1).performClick();
        settle();
        assertFalse(onlyContacts.isChecked());
        assertTrue(DataAccessLayerSettings.getData().optBoolean("isChatWithEverybodyAllowed", false));
    }

    @Test
    public void choosingAnotherLanguageStoresItAndRestartsAtHome() throws Exception {
        signIn("+15550100033", "Fran");
        Globals.language = "en";
        ActivitySettings settings = launch(ActivitySettings.class, new Intent());
        settings.findViewById(R.id.componentSettingsLanguage).performClick();
        LinearLayout languages = ComponentPopup.getInstance().findViewById(R.id.languageContainer);
        ComponentLanguageItem arabic = (ComponentLanguageItem) languages.getChildAt(1);
        assertEquals("ar", arabic.getLanguageCode());

        arabic.findViewById(R.id.layoutMain).performClick();
        ExitTrapped exit = waitForExit("the language change");
        assertEquals(0, exit.status);
        Context context = context();
        assertEquals("ar", UtilsLocalStorage.getLocalStorageString(context, "settings", "language", ""));
        assertTrue(UtilsLocalStorage.getLocalStorageBoolean(context, "push", "language_changed", false));
        Intent restart = lastStarted();
        assertEquals(ActivityHome.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void choosingAWallpaperStoresItsName() throws Exception {
        signIn("+15550100035", "Hollis");
        ActivitySettings settings = launch(ActivitySettings.class, new Intent());
        settings.findViewById(R.id.componentSettingsWallpaper).performClick();
        LinearLayout options = ComponentPopup.getInstance().findViewById(R.id.layoutOptions);
        // the first one, as "Ramadan" is the wallpaper before any choice
        ComponentBackupRadioItem first = (ComponentBackupRadioItem) options.getChildAt(0);
        first.findViewById(R.id.layoutMain).performClick();
        ComponentPopup.getInstance().findViewById(R.id.buttonOk).performClick();

        String[] names = settings.getResources().getStringArray(R.array.settings_wallpaper_popup_list_names);
        String chosen = names[0];
        assertNotEquals("Ramadan", chosen);
        assertEquals(chosen, UtilsLocalStorage.getLocalStorageString(context(), "settings", "wallpaperName", ""));
    }

    /**
     * Utils.restartApp, called off the main thread, hands the restart to the main thread and then
     * waits for the process to end; with the exit trapped it would wait forever, so it is stopped.
     */
    @SuppressWarnings("deprecation")
    static void stopThreadsWaitingForExit() throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getMethodName().equals("restartApp") && thread != Thread.currentThread()) {
                    // Its death is expected: the app's crash reporter must not take it for a crash.
                    thread.setUncaughtExceptionHandler((t, e) -> { });
                    thread.stop();
                    thread.join(5000);
                    break;
                }
            }
        }
    }
}
