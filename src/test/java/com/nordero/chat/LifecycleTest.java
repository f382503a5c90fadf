package com.nordero.chat;

import android.content.Intent;
import android.os.Looper;

import com.nordero.chat.Activities.ActivitySelectCountry;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Services.ServiceTimeLog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import standin.ChatServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the application's foreground and background work. */
public class LifecycleTest extends AppTest {

    @Test
    public void foregroundFetchesSettingsAndBackgroundSendsTheTimeLog() throws Exception {
        // A fresh process: the identity earlier test classes left in Globals belongs to a server
        // that has since stopped.
        Globals.userId = "";
        Globals.candidateId = "";
        Globals.smsCode = "";
        String userId = signIn("+447400222333", "Grace Hopper");
        ActivityController<ActivitySelectCountry> screen = Robolectric.buildActivity(ActivitySelectCountry.class, new Intent()).setup();
        waitFor("settings fetched", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return ChatServer.requests("/v4/user/settings").stream().anyMatch(body -> body.contains("\"userId\":\"" + userId + "\""));
        });

        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // A pause and resume without a stop, as under a translucent screen, keeps the app in the
        // foreground; the stop after it still takes the app to the background.
        screen.pause().resume();
        screen.pause().stop();
        Intent timeLog = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServiceTimeLog.class.getName(), timeLog.getComponent().getClassName());
        assertTrue(timeLog.getStringExtra("timeLog").contains("\"name\":\"ActivitySelectCountry\""));
        Robolectric.buildIntentService(ServiceTimeLog.class, timeLog).create().handleIntent();
        assertTrue(ChatServer.requests("/logs/app-live").stream().anyMatch(body -> body.contains("ActivitySelectCountry")));
    }
}
