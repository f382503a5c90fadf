package com.nordero.chat;

import android.content.Context;
import android.content.Intent;

import com.nordero.chat.Activities.ActivitySettings;
import com.nordero.chat.Activities.ActivitySplash;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Utils.UtilsLocalStorage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import standin.ChatServer;

import static com.nordero.chat.SettingsTest.ExitTrapped;
import static com.nordero.chat.SettingsTest.stopThreadsWaitingForExit;
import static com.nordero.chat.SettingsTest.waitForExit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Job 35: logout from the settings screen. In a JVM of its own: the restarts of the other settings
 * tests leave the app's statics in a state that no fresh start has.
 */
public class LogoutTest extends AppTest {

    private final SettingsTest settingsTest = new SettingsTest();

    @Before
    public void trapExit() {
        settingsTest.forgetIdentity();
        settingsTest.trapExit();
    }

    @After
    public void waitForBackground() throws Exception {
        settingsTest.waitForBackground();
    }

    @Test
    public void logoutTellsTheServerClearsTheIdentityAndRestartsAtSplash() throws Exception {
        String me = signIn("+15550100034", "Gale");
        Context context = context();
        UtilsLocalStorage.setLocalStorageString(context, "backup", "lastAccount", "user@localhost");
        ActivitySettings settings = launch(ActivitySettings.class, new Intent());
        // The start-up requests finish first: signed out, they would fail and restart the app too.
        GroupsTest.backgroundDone();
        settings.findViewById(R.id.settingsLogoutItem).performClick();
        settings.findViewById(R.id.button0).performClick();

        List<Intent> started = new ArrayList<>();
        ExitTrapped exit;
        try {
            exit = waitForExit("the logout", () -> {
                for (Intent next = nextStarted(); next != null; next = nextStarted()) {
                    started.add(next);
                }
                return !started.isEmpty();
            });
        } finally {
            stopThreadsWaitingForExit();
        }
        assertEquals(0, exit.status);
        assertEquals(me, new JSONObject(ChatServer.requests("/v4/user/logout").get(0)).optString("userId"));
        // The logout's steps run side by side on background threads; the clearing one may end last.
        for (long end = System.currentTimeMillis() + 20000; !Globals.userId.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals("", Globals.userId);
        assertEquals("", UtilsLocalStorage.getLocalStorageString(context, "identity", "userId", ""));
        assertFalse(UtilsLocalStorage.getLocalStorageBoolean(context, "identity", "isPhoneValidationCompleted", false));
        assertEquals("", UtilsLocalStorage.getLocalStorageString(context, "backup", "lastAccount", ""));
        assertEquals(ActivitySplash.class.getName(), started.get(0).getComponent().getClassName());
    }
}
