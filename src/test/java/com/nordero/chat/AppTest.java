package com.nordero.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.nordero.chat.Activities.ActivityChat;
import com.nordero.chat.DataAccessLayer.DataAccessLayerCompleteProfile;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUserNew;
import com.nordero.chat.DataAccessLayer.DataAccessLayerVerify;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Utils.UtilsLocalStorage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import standin.ChatClient;
import standin.ChatServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the stand-in servers run for each test class, the app runs under
 * Robolectric as the manifest declares it, and the helpers drive it as a user and Android would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ChatServer.start();
        // The device trusts the stand-in's certificate for uploads, as it trusts the real servers' CA.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server/server.p12")) {
            trusted.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    @AfterClass
    public static void stopServer() {
        ChatServer.stop();
    }

    @Before
    public void pauseFrames() {
        // Frames run only when due, so the app's endless animations don't spin the paused looper.
        ShadowChoreographer.setPaused(true);
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, letting background tasks finish meanwhile. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets due frames and delayed posts run, as a second of screen time would. */
    protected static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * As waitFor, but lets the clock run a frame at a time: a shown view puts a sync barrier on
     * the main queue that only a frame lifts, and the app's AsyncTask results queue behind it.
     */
    protected static void settle(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /** Opens the private chat with the other user as the app does, by type and users. */
    protected static ActivityChat openPrivateChat(ChatClient other) {
        Intent intent = new Intent(context(), ActivityChat.class)
                .putExtra("chatType", "pm")
                .putExtra("users", new JSONArray().put(other.getUserId()).toString());
        ActivityChat chat = launch(ActivityChat.class, intent);
        waitFor("chat created", () -> chat.getChatId() != null && chat.getChatId().length() > 0);
        return chat;
    }

    /** Starts the activity as Android would, through create, start, resume and visible. */
    protected static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The next activity that the app started, or null. */
    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Registers this install's user on the stand-in server through the app's own calls (new user,
     * the code the server sent, verify, complete profile) and stores the identity as the
     * onboarding screens do. Must run off the main thread's looper tasks, as the app's own
     * background work does. Returns the user id.
     */
    protected static String signIn(String phoneNumber, String name) throws Exception {
        Context context = context();
        // A previous test's identity must not sign the new user's first request.
        Globals.smsCode = "";
        Globals.userId = "";
        JSONObject candidate = DataAccessLayerUserNew.getData(context, phoneNumber, null, false);
        Globals.candidateId = candidate.optString("candidateId");
        Globals.phoneNumber = phoneNumber;
        UtilsLocalStorage.setLocalStorageString(context, "identity", "candidateId", Globals.candidateId);
        UtilsLocalStorage.setLocalStorageString(context, "identity", "phoneNumber", phoneNumber);
        Globals.smsCode = ChatServer.lastCode(phoneNumber);
        UtilsLocalStorage.setLocalStorageString(context, "identity", "smsCode", Globals.smsCode);
        DataAccessLayerVerify.getData(false, new JSONObject(), true);
        JSONObject profile = DataAccessLayerCompleteProfile.getData(name, "", "");
        Globals.userId = profile.optString("userId");
        Globals.candidateId = "";
        UtilsLocalStorage.setLocalStorageString(context, "identity", "userId", Globals.userId);
        UtilsLocalStorage.setLocalStorageString(context, "identity", "userIdToken", profile.optString("userIdToken"));
        UtilsLocalStorage.setLocalStorageString(context, "identity", "candidateId", "");
        UtilsLocalStorage.setLocalStorageBoolean(context, "identity", "isPhoneValidationCompleted", true);
        return Globals.userId;
    }
}
