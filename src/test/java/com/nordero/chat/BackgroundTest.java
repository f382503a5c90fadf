/*
 * Tests, under Robolectric, the app's background components and SDK pieces as Android would start
 * them: intent services, broadcast receivers, a service watching a content provider, the location
 * upload, the Lannorex gug SDK with its keyboard and file provider, the phone-validator factory
 * and the template screens. Before each test a local HttpServer starts, and ChatServer's server
 * property is pointed at it so the app's requests land there; it records every path and body and
 * answers with an error-0 status. call() then polls those records for one endpoint and returns the
 * parsed body. The identity store is filled before any component runs. The Lannorex tests
 * re-initialise the SDK through typeInto before asking it for gugs.
 */
package com.nordero.chat;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.inputmethodservice.InputMethodService;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lannorex.guggysdk.bll.Lannorex;
import com.lannorex.guggysdk.consts.RequestType;
import com.lannorex.guggysdk.contentprovider.LannorexProvider;
import com.lannorex.guggysdk.dataaccess.LannorexResult;
import com.lannorex.guggysdk.interfaces.ICallback;
import com.lannorex.guggysdk.interfaces.IErrorCallback;
import com.lannorex.guggysdk.kik.KikShareActivity;
import com.nordero.chat.Activities.ActivityEmpty;
import com.nordero.chat.Activities.ActivityEmptyListViewData;
import com.nordero.chat.Activities.ActivityGeneralPopup;
import com.nordero.chat.Activities.ActivityPhoneVerificationIVR;
import com.nordero.chat.Activities.ActivityPhoneVerificationMissedCall;
import com.nordero.chat.Activities.ActivityPhoneVerificationSMS;
import com.nordero.chat.BusinessLogicLayer.BusinessLogicLayerGeo;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.PhoneValidation.PhoneValidatorCheckMobi;
import com.nordero.chat.PhoneValidation.PhoneValidatorFactory;
import com.nordero.chat.PhoneValidation.PhoneValidatorSila;
import com.nordero.chat.PhoneValidation.PhoneValidatorSinch;
import com.nordero.chat.PhoneValidation.PhoneValidatorTwilio;
import com.nordero.chat.Services.RegistrationIntentService;
import com.nordero.chat.Services.ServiceConnectivityMonitor;
import com.nordero.chat.Services.ServiceSmsMmsListener;
import com.nordero.chat.Services.ServiceTimeLog;
import com.nordero.chat.Services.ServiceUpdateReferrer;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import standin.ChatServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 40-44, 46-49 and 51: the background work and the pieces for callers, as Android starts them. */
public class BackgroundTest extends AppTest {

    /**
     * Bound to port 0, so each test gets whatever free port the system picks; it is stopped after
     * each test.
     */
    private HttpServer recorder;
    /**
     * Each entry is {path, body}. A CopyOnWriteArrayList is used because the server's handler
     * thread adds entries while the test thread iterates them in call().
     */
    private final List<String[]> requests = new CopyOnWriteArrayList<>();

    /** The app's calls go to a server that records each path and body and answers status 0. */
    @Before
    public void recordCalls() throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        recorder.createContext("/", exchange -> {
            // The whole body is read before replying, so the recorded body is complete when call()
            // sees it.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(new String[] {exchange.getRequestURI().getPath(), body});
            // Every reply carries status.error 0 and an empty data object, whatever the path, so
            // each request the app makes is answered as succeeded.
            byte[] reply = "{\"status\":{\"error\":0,\"message\":\"\"},\"data\":{}}".getBytes(StandardCharsets.UTF_8);
            // The content length is set to the reply's exact size, so the client reads just this
            // body and the exchange can close.
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        recorder.start();
        // The port is only known after binding, so it is read from the live address; the app's
        // requests now reach this recorder instead of ChatServer.
        System.setProperty(ChatServer.SERVER_PROPERTY, "http://127.0.0.1:" + recorder.getAddress().getPort());
        // The identity store holds a user id, a phone number, an SMS code and a
        // completed-validation flag before any service or receiver runs.
        UtilsLocalStorage.setLocalStorageString(context(), "identity", "userId", "u1");
        UtilsLocalStorage.setLocalStorageString(context(), "identity", "phoneNumber", "+15550002222");
        UtilsLocalStorage.setLocalStorageString(context(), "identity", "smsCode", "1234");
        UtilsLocalStorage.setLocalStorageBoolean(context(), "identity", "isPhoneValidationCompleted", true);
    }

    @After
    public void stopRecorder() {
        // stop(0) closes the server at once, without waiting for open exchanges to finish.
        recorder.stop(0);
        // Restores the property to ChatServer's own URL, so later tests send their requests there
        // again.
        System.setProperty(ChatServer.SERVER_PROPERTY, ChatServer.url());
    }

    /** Waits for a recorded call to the path's endpoint and returns its body. */
    private JSONObject call(String endpoint) throws Exception {
        // The poll lambda cannot assign a local variable, so the matched body is carried out
        // through an AtomicReference.
        AtomicReference<String> body = new AtomicReference<>();
        waitFor("a call to " + endpoint, () -> {
            for (String[] request : requests) {
                // Matching on endpoint + "/" means "/v4/user/update" matches "/v4/user/update/x"
                // but not "/v4/user/updates", and not a request to the bare endpoint path with
                // nothing after it.
                if (request[0].startsWith(endpoint + "/")) {
                    body.set(request[1]);
                    // The first matching record wins; any later request to the same endpoint is
                    // ignored.
                    return true;
                }
            }
            return false;
        });
        // The recorded body must be JSON, since JSONObject throws on anything else, and that
        // failure ends the test.
        return new JSONObject(body.get());
    }

    @Test
    public void registrationSendsThePushToken() throws Exception {
        // handleIntent runs the service's work on the test thread, so the request has been made or
        // queued by the time call() starts polling.
        Robolectric.buildIntentService(RegistrationIntentService.class, new Intent()).handleIntent();
        JSONObject update = call("/v4/user/update");
        // The expected token is whatever FirebaseInstanceId returns in this environment, so the
        // assertion only checks that the service forwards it unchanged.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), update.getJSONObject("data").getString("pushToken"));
    }

    @Test
    public void installReferrerIsStoredAndForwarded() throws Exception {
        Globals.isAppStartReferrerRead = true;
        // The referrer arrives URL-encoded. utm_source=news being stored shows the receiver turns
        // %3D into "=" and %26 into "&" and splits the result into key/value pairs.
        context().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(context().getPackageName())
                .putExtra("referrer", "utm_source%3Dnews%26utm_medium%3Dbanner"));
        // Robolectric queues the broadcast on the main looper; idling the looper delivers it to
        // the receiver.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("news", UtilsLocalStorage.getLocalStorageString(context(), "install", "utm_source", ""));
        AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm's PendingIntent is unwrapped to the Intent it would fire, which
        // names the service to run.
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(ServiceUpdateReferrer.class.getName(), alarm.getComponent().getClassName());

        // Runs the referrer service with the alarm's own intent, as Android would when the alarm
        // goes off.
        Robolectric.buildIntentService(ServiceUpdateReferrer.class, alarm).handleIntent();
        // The forwarded body nests the decoded pairs under "referrer", e.g. utm_source "news" and
        // utm_medium "banner".
        JSONObject referrer = call("/v4/user/referrer").getJSONObject("referrer");
        assertEquals("news", referrer.getString("utm_source"));
        assertEquals("banner", referrer.getString("utm_medium"));
    }

    /** The sent-SMS box, holding one invite. */
    public static class SentSms extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Returns the same one-row cursor for any uri, projection, selection or order, so any
         * query the listener makes finds the invite text.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"body"});
            cursor.addRow(new Object[] {"Join me: http://share.example/invite/abc"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void sentInviteSmsIsTracked() throws Exception {
        Robolectric.setupContentProvider(SentSms.class, "sms");
        // A sticky restart first delivers no intent; the app's start with the search string follows.
        ServiceSmsMmsListener service = Robolectric.buildService(ServiceSmsMmsListener.class).create().get();
        // A null intent with start id 1 is what a restarted sticky service receives, so the
        // service has to accept a start without extras.
        service.onStartCommand(null, 0, 1);
        // The second start carries the text to look for in sent messages and the origin that is
        // passed along to the log.
        service.onStartCommand(new Intent()
                .putExtra("stringToFind", "share.example/invite/abc").putExtra("origin", "SMSFrequently"), 0, 2);
        // A change notice on the conversations uri is what sets the listener searching the sent
        // box; without it no log is sent.
        context().getContentResolver().notifyChange(Uri.parse("content://mms-sms/conversations"), null);
        JSONObject log = call("/logs/app-live");
        assertEquals("SMSSent", log.getString("action"));
        assertEquals("ChatsTab", log.getString("initBy"));
    }

    @Test
    public void locationIsUploaded() throws Exception {
        // The location lookup reads its coordinates from these two system properties in this
        // environment.
        System.setProperty("stub.location.lat", "51.5");
        System.setProperty("stub.location.lng", "-0.12");
        // Created, not shown: a shown screen's first layout waits on a frame, which the paused frames hold back.
        Activity activity = Robolectric.buildActivity(ActivityEmpty.class, new Intent().putExtra("activityTitle", "")).create().get();
        // getData's result is fulfilled with null so the upload can go ahead.
        BusinessLogicLayerGeo.getData(activity).fulfill(null);
        JSONObject geo = call("/v4/user/update").getJSONObject("data").getJSONObject("geo");
        // The properties are cleared once the upload has been seen, so other tests read no
        // coordinates.
        System.clearProperty("stub.location.lat");
        System.clearProperty("stub.location.lng");
        // A delta of 0.0001 absorbs floating-point round-off from the JSON round trip.
        assertEquals(51.5, geo.getDouble("latitude"), 0.0001);
        assertEquals(-0.12, geo.getDouble("longitude"), 0.0001);
    }

    @Test
    public void timeLogIsSent() throws Exception {
        // The timeLog extra is a JSON array in a string; the service sends it parsed, under
        // extra.timeLog, so the first entry's screen reads back as "home".
        Robolectric.buildIntentService(ServiceTimeLog.class, new Intent().putExtra("timeLog", "[{\"screen\":\"home\",\"ms\":1200}]")).handleIntent();
        JSONObject log = call("/logs/app-live");
        assertEquals("timeLog", log.getString("action"));
        assertEquals("home", log.getJSONObject("extra").getJSONArray("timeLog").getJSONObject(0).getString("screen"));
    }

    @Test
    public void connectivityChangeStartsItsMonitor() {
        // Clearing the record of started services makes the next one found the one the broadcast
        // started.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // setPackage limits the broadcast to this app's receivers, which Robolectric delivers when
        // the main looper is idled on the next line.
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(context().getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        assertEquals(ServiceConnectivityMonitor.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void lannorexMakesGugsForASentence() {
        // The SDK's provider authority is this app's package name plus ".lannorexprovider".
        assertEquals("com.nordero.chat.lannorexprovider", Lannorex.getContentProviderAuthority());
        AtomicReference<Object> outcome = new AtomicReference<>();
        Lannorex.createGug("happy cat", new ICallback<LannorexResult>() {
            @Override public void onComplete(LannorexResult result) { outcome.set(result); }
            @Override public void onError(Exception e) { outcome.set(e); }
        });
        // Polls until either callback has stored something, a result or an exception.
        waitFor("the gugs", () -> outcome.get() != null);
        // If onError stored an exception, this cast throws ClassCastException and the test fails.
        LannorexResult result = (LannorexResult) outcome.get();
        assertFalse(result.getAnimated().isEmpty());
        assertTrue(result.getAnimated().get(0).getGif().getOriginal().getUrl().startsWith("http"));
        assertFalse(result.getSticker().isEmpty());
    }

    /** A keyboard of another app bound to a text field whose app the editor info names. */
    public static class Keyboard extends InputMethodService {
        /**
         * Package-private so typeInto can plug in an EditText's connection; whatever the SDK
         * commits or deletes through the keyboard lands in that field.
         */
        InputConnection connection;
        /**
         * The editor info's packageName tells the SDK which app the keyboard is typing into.
         */
        EditorInfo editor = new EditorInfo();
        @Override public InputConnection getCurrentInputConnection() { return connection; }
        @Override public EditorInfo getCurrentInputEditorInfo() { return editor; }
    }

    /** Starts the SDK again for a keyboard typing into a field of packageName, holding text. */
    private static EditText typeInto(String packageName, String text) {
        // The activity is only created, because the EditText just needs a Context.
        Activity host = Robolectric.buildActivity(ActivityEmpty.class, new Intent().putExtra("activityTitle", "")).create().get();
        EditText field = new EditText(host);
        field.setText(text);
        Keyboard keyboard = Robolectric.buildService(Keyboard.class).get();
        keyboard.editor.packageName = packageName;
        // The keyboard's input connection now writes into the field, so the tests read the SDK's
        // edits from field.getText().
        keyboard.connection = field.onCreateInputConnection(new EditorInfo());
        // destroy() comes before init() so the SDK binds to this keyboard and this package, not to
        // those of an earlier test.
        Lannorex.destroy();
        Lannorex.init("test-key", keyboard, context());
        return field;
    }

    private static LannorexResult gugs(String sentence) {
        AtomicReference<Object> outcome = new AtomicReference<>();
        Lannorex.createGug(sentence, new ICallback<LannorexResult>() {
            @Override public void onComplete(LannorexResult result) { outcome.set(result); }
            @Override public void onError(Exception e) { outcome.set(e); }
        });
        waitFor("the gugs", () -> outcome.get() != null);
        // As in the first gug test, a stored exception makes this cast fail the test.
        return (LannorexResult) outcome.get();
    }

    /**
     * Polls nextStarted() until some activity intent appears and keeps the first one found. It
     * stops polling once one is held, because nextStarted() consumes each intent.
     */
    private static AtomicReference<Intent> awaitStarted(String what) {
        AtomicReference<Intent> started = new AtomicReference<>();
        waitFor(what, () -> {
            if (started.get() == null) {
                started.set(nextStarted());
            }
            return started.get() != null;
        });
        return started;
    }

    /**
     * Any error passed to this callback becomes an AssertionError, thrown on whichever thread the
     * SDK reports from.
     */
    private static final IErrorCallback FAIL = e -> { throw new AssertionError(e); };

    @Test
    public void keyboardSentenceGoesToKikAsItsVideo() {
        EditText field = typeInto("kik.android", "happy cat");
        // The expected value is the first animated result's original mp4 URL, fetched for the same
        // sentence before the auto-result call.
        String video = gugs("happy cat").getAnimated().get(0).getMp4().getOriginal().getUrl();
        // Clears the queue of started activities, so the share intent is the first one
        // awaitStarted finds.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Lannorex.createGugAndAutoResult(RequestType.Animated, FAIL);
        AtomicReference<Intent> started = awaitStarted("the share to Kik");
        assertEquals(KikShareActivity.class.getName(), started.get().getComponent().getClassName());
        assertEquals(video, started.get().getStringExtra("RESULT_URL"));
        // After sharing, the sentence typed in the field has been deleted through the input
        // connection.
        assertEquals("", field.getText().toString());
        // Launching the share activity with the captured intent leaves it finishing at once.
        assertTrue(launch(KikShareActivity.class, started.get()).isFinishing());
    }

    @Test
    public void aFailedGugReachesTheErrorCallbackAndNothingIsShared() {
        // A lone space as the sentence makes the SDK report an error instead of a result.
        typeInto("kik.android", " ");
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        AtomicReference<Exception> error = new AtomicReference<>();
        Lannorex.createGugAndAutoResult(RequestType.Animated, error::set);
        waitFor("the error", () -> error.get() != null);
        // After the error nothing was started, so nothing was shared.
        assertNull(nextStarted());
    }

    @Test
    public void remoteResultsArePastedIntoTheField() {
        EditText field = typeInto("com.example.notes", "cat");
        LannorexResult result = gugs("cat");
        String sticker = result.getSticker().get(0).getPng().getOriginal().getUrl();
        // For this package and a Sticker request, the field's text is replaced by the first
        // sticker's original PNG URL.
        Lannorex.autoResult(result, "com.example.notes", RequestType.Sticker, context(), FAIL);
        assertEquals(sticker, field.getText().toString());

        String gif = result.getAnimated().get(0).getGif().getLowQuality().getUrl();
        // For this package and an Animated request, the first animated result's low-quality GIF
        // URL is used, followed by a space.
        Lannorex.autoResult(result, "com.facebook.katana", RequestType.Animated, context(), FAIL);
        // The field holds only the GIF URL and a space, so the sticker URL pasted earlier was
        // replaced, not appended to.
        assertEquals(gif + " ", field.getText().toString());
    }

    @Test
    public void localResultIsSharedOnlyWithAnInstalledApp() throws Exception {
        EditText field = typeInto("com.viber.voip", "dog");
        LannorexResult result = gugs("dog");
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // No activity for this package is registered with the package manager, so no share is
        // started, though the sentence is still deleted.
        Lannorex.autoResult(result, "com.viber.voip", RequestType.Animated, context(), FAIL);
        // The emptied field is the sign that delivery has finished, so the check that nothing was
        // started runs after it.
        waitFor("the result delivered", () -> field.getText().length() == 0);
        assertNull(nextStarted());

        ComponentName telegram = new ComponentName("org.telegram.messenger", "org.telegram.ui.LaunchActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("image/*");
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(telegram);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(telegram, filter);
        Lannorex.autoResult(result, "org.telegram.messenger", RequestType.Animated, context(), FAIL);
        AtomicReference<Intent> started = awaitStarted("the share to Telegram");
        assertEquals(Intent.ACTION_SEND, started.get().getAction());
        assertEquals("org.telegram.messenger", started.get().getPackage());
        Uri stream = started.get().getParcelableExtra(Intent.EXTRA_STREAM);
        // The SDK saves the GIF as lannorex.gif under files/<the SDK's folder string>.
        File gif = new File(new File(context().getFilesDir(), context().getString(com.lannorex.guggysdk.R.string.folder)), "lannorex.gif");
        assertEquals(LannorexProvider.getUriForFile(context(), Lannorex.getContentProviderAuthority(), gif), stream);
        // The first four bytes "GIF8" are the GIF signature, so a real GIF file was written before
        // the share.
        assertEquals("GIF8", new String(java.nio.file.Files.readAllBytes(gif.toPath()), 0, 4, StandardCharsets.US_ASCII));
    }

    @Test
    public void lannorexProviderServesItsFiles() throws Exception {
        String authority = Lannorex.getContentProviderAuthority();
        // Registers the SDK's provider under its authority, so the resolver calls below reach it.
        Robolectric.setupContentProvider(LannorexProvider.class, authority);
        File folder = new File(context().getFilesDir(), context().getString(com.lannorex.guggysdk.R.string.folder));
        folder.mkdirs();
        File gif = new File(folder, "lannorex.gif");
        try (FileOutputStream out = new FileOutputStream(gif)) {
            // Six bytes are written, which the provider must report back as the size.
            out.write(new byte[] {'G', 'I', 'F', '8', '9', 'a'});
        }
        Uri uri = LannorexProvider.getUriForFile(context(), authority, gif);
        // The MIME type comes from the .gif name, since the file holds only a GIF header.
        assertEquals("image/gif", context().getContentResolver().getType(uri));
        try (Cursor cursor = context().getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The provider's cursor reports the display name and size columns that OpenableColumns
            // defines.
            assertEquals("lannorex.gif", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(6, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void phoneValidatorFactoryPicksEachValidator() {
        // Each row holds a method constant, the validator class expected for it and the PubSub
        // expected for it; SILA_DELAYED expects none.
        Object[][] cases = {
                {PhoneValidatorFactory.CHECKMOBI_SMS, PhoneValidatorCheckMobi.class, ActivityPhoneVerificationSMS.PhoneValidationSMSPubSub},
                {PhoneValidatorFactory.CHECKMOBI_REVERSECLI, PhoneValidatorCheckMobi.class, ActivityPhoneVerificationMissedCall.PhoneValidationMissedCallPubSub},
                {PhoneValidatorFactory.CHECKMOBI_IVR, PhoneValidatorCheckMobi.class, ActivityPhoneVerificationIVR.PhoneValidationIVRPubSub},
                {PhoneValidatorFactory.SILA_SMS, PhoneValidatorSila.class, ActivityPhoneVerificationSMS.PhoneValidationSMSPubSub},
                {PhoneValidatorFactory.SILA_DELAYED, PhoneValidatorSila.class, null},
                {PhoneValidatorFactory.TWILIO_SMS, PhoneValidatorTwilio.class, ActivityPhoneVerificationSMS.PhoneValidationSMSPubSub},
                {PhoneValidatorFactory.SINCH_SMS, PhoneValidatorSinch.class, ActivityPhoneVerificationSMS.PhoneValidationSMSPubSub},
                {PhoneValidatorFactory.SINCH_REVERSECLI, PhoneValidatorSinch.class, ActivityPhoneVerificationMissedCall.PhoneValidationMissedCallPubSub},
        };
        for (Object[] c : cases) {
            // The method constant is the assertion message, so a failure names the row that broke.
            assertEquals((String) c[0], c[1], PhoneValidatorFactory.create(context(), (String) c[0]).getClass());
            // assertSame requires the very same PubSub instance the verification screen holds, not
            // an equal one.
            assertSame((String) c[0], c[2], PhoneValidatorFactory.getPubSubForMethod((String) c[0]));
        }
    }

    /**
     * A depth-first search for any TextView whose text equals the given string exactly.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void templateScreensOpen() {
        // The screen the other screens are opened from; only its Intent-starting role matters.
        Activity from = launch(ActivityEmpty.class, new Intent().putExtra("activityTitle", "From"));
        UtilsGoToActivity.goToActivityEmpty(from, "Empty");
        // nextStarted() gives the intent goToActivityEmpty started, and launching it checks that
        // the title it carries is shown.
        Activity empty = launch(ActivityEmpty.class, nextStarted());
        assertTrue(shows(empty.getWindow().getDecorView(), "Empty"));

        UtilsGoToActivity.goToActivityEmptyListViewData(from, "List");
        Activity list = launch(ActivityEmptyListViewData.class, nextStarted());
        assertTrue(shows(list.getWindow().getDecorView(), "List"));

        // The popup is given a fragment class name and a Bundle; the check below finds the
        // fragment added under that class name as its tag.
        UtilsGoToActivity.goToActivityGeneralPopup(from, android.app.Fragment.class.getName(), new android.os.Bundle());
        ActivityGeneralPopup popup = launch(ActivityGeneralPopup.class, nextStarted());
        assertNotNull(popup.getFragmentManager().findFragmentByTag(android.app.Fragment.class.getName()));
    }
}
