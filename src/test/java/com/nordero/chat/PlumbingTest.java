/*
 * Tests the app's plumbing under Robolectric: promise chains, pub/sub delivery, the way JSON
 * status codes become stored popup errors and exits, the hourly settings refresh, the
 * memory-then-disk image cache, the web view's long-press result, and the chat file and SQL
 * stores. Before each test a local HttpServer starts and answers each request with the next status
 * and body queued through reply, while hits and paths record what reached it. A system property
 * points the app at that server and is reset after each test. Restart tests install ExitTrap so
 * that System.exit becomes a counted SecurityException, and a second @After removes it.
 */
package com.nordero.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.nordero.chat.Activities.ActivityEmpty;
import com.nordero.chat.Activities.ActivitySplash;
import com.nordero.chat.Activities.ActivityWebView;
import com.nordero.chat.Activities.ChatMahal;
import android.graphics.drawable.Drawable;
import android.webkit.WebView;
import android.widget.ImageView;

import com.nordero.chat.Cache.CacheDrawables;
import com.nordero.chat.Cache.CacheUsers;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.popups.ComponentPopupGeneral;
import com.nordero.chat.DataBase.DataBaseChat;
import com.nordero.chat.DataBase.DataBaseSQL;
import com.nordero.chat.DataAccessLayer.DataAccessLayerSettings;
import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Http.HttpRequest;
import com.nordero.chat.Images.AsyncBitmap;
import com.nordero.chat.Utils.UtilsImage;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.PubSub.PubSub;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import standin.ChatServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 50 and the rules of job 45: promises, pub/sub, HttpJson's status popups and restarts, the hourly settings, image caching, the web view's result, the file stores. */
public class PlumbingTest extends AppTest {

    private HttpServer server;
    /**
     * Each entry is {Integer status, String or byte[] body}; the queue is concurrent because the
     * server's handler thread reads it while the test thread adds to it.
     */
    private final ConcurrentLinkedQueue<Object[]> replies = new ConcurrentLinkedQueue<>();
    /**
     * The number of requests the scripted server has answered; the cache and retry tests compare
     * it to prove whether the network was used.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * The path of each request in arrival order; settingsCalls filters it to count settings
     * fetches.
     */
    private final List<String> paths = new CopyOnWriteArrayList<>();

    /** A server that answers each request with the next scripted status and body (the last one repeats). */
    @Before
    public void scriptedServer() throws Exception {
        // Port 0 lets the system pick a free port, which scriptedServer then reads back to build
        // the property value.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            paths.add(exchange.getRequestURI().getPath());
            // The request body is read in full before the response is written.
            exchange.getRequestBody().readAllBytes();
            // An entry is polled only while more than one is queued, so the last entry stays and
            // repeats: with 503 then 200 queued, the first request gets 503 and every later one
            // gets 200. A test must queue at least one reply before the app makes a request.
            Object[] reply = replies.size() > 1 ? replies.poll() : replies.peek();
            // PNG data is sent as given, and text is encoded as UTF-8.
            byte[] body = reply[1] instanceof byte[] ? (byte[]) reply[1] : ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
            // The declared content length is the body's exact byte count.
            exchange.sendResponseHeaders((Integer) reply[0], body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The app's calls in these tests reach the scripted server through this property, which is
        // what the assertions on hits and paths rely on.
        System.setProperty(ChatServer.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopScriptedServer() {
        server.stop(0);
        // The property is set back to ChatServer.url() so that later tests talk to that server
        // again.
        System.setProperty(ChatServer.SERVER_PROPERTY, ChatServer.url());
    }

    private void reply(int code, Object body) {
        replies.add(new Object[] {code, body});
    }

    /**
     * Phone number and SMS code sent as the request arguments of the HttpJson calls below.
     */
    private static JSONObject signedArgs() throws Exception {
        return new JSONObject().put("phoneNumber", "+15550001111").put("smsCode", "1234");
    }

    @Test
    public void promiseChainPassesResultsAndRejectStopsIt() {
        List<Object> seen = new ArrayList<>();
        // Fulfilling with 4 runs both callbacks of the first then, giving 4+1=5 and 4*10=40. The
        // next then receives the two results as arg[0] and arg[1], so seen becomes [5, 40].
        Promise chain = new Promise()
                .then(arg -> (Integer) arg[0] + 1, arg -> (Integer) arg[0] * 10)
                .then(arg -> { seen.add(arg[0]); seen.add(arg[1]); return null; });
        chain.fulfill(4);
        // waitFor polls until the condition holds, so the test does not depend on whether the
        // chain runs on the calling thread.
        waitFor("the chain", () -> chain.getState() == Promise.State.FULFILLED);
        assertEquals(List.of(5, 40), seen);

        AtomicReference<Exception> rejected = new AtomicReference<>();
        AtomicInteger after = new AtomicInteger();
        // The exception thrown in the first callback rejects the chain: the second then never runs
        // and onReject receives the exception itself.
        Promise failing = new Promise()
                .then(arg -> { throw new IllegalStateException("down"); })
                .then(arg -> after.incrementAndGet())
                .onReject(rejected::set);
        failing.fulfill(null);
        waitFor("the reject", () -> rejected.get() != null);
        assertEquals("down", rejected.get().getMessage());
        assertEquals(Promise.State.REJECTED, failing.getState());
        assertEquals(0, after.get());
    }

    @Test
    public void pubSubDeliversBySubject() {
        PubSub pubSub = new PubSub();
        List<Object> chat1 = new ArrayList<>();
        List<Object> chat2 = new ArrayList<>();
        pubSub.subscribe("chat1", chat1::add);
        pubSub.subscribe("chat2", chat2::add);
        // Only the subscriber to "chat1" is called; the "chat2" list stays empty.
        pubSub.publish("chat1", "hello");
        assertEquals(List.of("hello"), chat1);
        assertTrue(chat2.isEmpty());
    }

    @Test
    public void statusErrorIsStoredAsPopup() throws Exception {
        // The HTTP status is 200, but status.error is 20. The result is still returned, and the
        // code is stored under popup/error for later display.
        reply(200, "{\"status\":{\"error\":20,\"message\":\"update\"},\"data\":{}}");
        JSONObject result = new HttpJson(false, false).getData("https://api.example/v4/settings", signedArgs());
        assertNotNull(result);
        assertEquals(20, UtilsLocalStorage.getLocalStorageInt(context(), "popup", "error", 0));
    }

    @Test
    public void serverAuthErrorClearsIdentity() throws Exception {
        // Identity values are stored before the call so the test can show that error 530 wipes all
        // three.
        UtilsLocalStorage.setLocalStorageString(context(), "identity", "smsCode", "1234");
        UtilsLocalStorage.setLocalStorageString(context(), "identity", "phoneNumber", "+15550001111");
        UtilsLocalStorage.setLocalStorageBoolean(context(), "identity", "isPhoneValidationCompleted", true);
        reply(200, "{\"status\":{\"error\":530,\"message\":\"bad key\"}}");
        new HttpJson(false, false).getData("https://api.example/v4/settings", signedArgs());
        assertEquals(530, UtilsLocalStorage.getLocalStorageInt(context(), "popup", "error", 0));
        assertNull(UtilsLocalStorage.getLocalStorageString(context(), "identity", "smsCode", null));
        assertNull(UtilsLocalStorage.getLocalStorageString(context(), "identity", "phoneNumber", null));
        assertFalse(UtilsLocalStorage.getLocalStorageBoolean(context(), "identity", "isPhoneValidationCompleted", false));
    }

    /** Turns the app's System.exit into an exception, counting the exits. */
    private static final class ExitTrap extends SecurityManager {
        final AtomicInteger exits = new AtomicInteger();
        /**
         * Both checkPermission overrides allow everything, so only exits are stopped; other
         * operations, including removing this manager in releaseExits, still go through.
         */
        @Override public void checkPermission(Permission permission) { }
        @Override public void checkPermission(Permission permission, Object context) { }
        /**
         * Throwing here stops the exit before it happens, and the exception travels back up into
         * the test's call.
         */
        @Override public void checkExit(int status) {
            exits.incrementAndGet();
            throw new SecurityException("exit " + status);
        }
    }

    private ExitTrap trapExits() {
        Globals.currentActivity = null;
        ExitTrap trap = new ExitTrap();
        System.setSecurityManager(trap);
        return trap;
    }

    @After
    public void releaseExits() {
        // Only a manager of this test's own kind is removed, and only if one was installed.
        if (System.getSecurityManager() instanceof ExitTrap) {
            System.setSecurityManager(null);
        }
    }

    /** Calls the server through HttpJson with restarts enabled; true when the app tried to exit. */
    private static boolean restartingCall() throws Exception {
        try {
            // The second constructor flag turns restarts on; an exit surfaces as the
            // SecurityException thrown by ExitTrap.
            new HttpJson(false, true).getData("https://api.example/v4/settings", signedArgs());
            return false;
        } catch (SecurityException exit) {
            return true;
        }
    }

    @Test
    public void badHttpAnswerStoresPopup100AndRestarts() throws Exception {
        ExitTrap trap = trapExits();
        // A non-200 answer counts as a bad answer: the call stores popup error 100 and exits once.
        reply(404, "none");
        assertTrue(restartingCall());
        assertEquals(100, UtilsLocalStorage.getLocalStorageInt(context(), "popup", "error", 0));
        assertEquals(1, trap.exits.get());
    }

    @Test
    public void forceUpdate600RestartsEvenWithRestartsOffAndLowErrorsDont() throws Exception {
        ExitTrap trap = trapExits();
        // Error 600 exits even with restarts off, and its extra object is stored as a JSON string
        // under popup/extra.
        reply(200, "{\"status\":{\"error\":600,\"message\":\"update\",\"extra\":{\"url\":\"market\"}}}");
        assertNotNull(new HttpJson(false, false).getData("https://api.example/v4/settings", signedArgs()));
        assertEquals(1, trap.exits.get());
        assertEquals(600, UtilsLocalStorage.getLocalStorageInt(context(), "popup", "error", 0));
        assertEquals("{\"url\":\"market\"}", UtilsLocalStorage.getLocalStorageString(context(), "popup", "extra", ""));

        // The queue is cleared so that the 600 reply, which would otherwise repeat, is replaced by
        // 150 alone.
        replies.clear();
        reply(200, "{\"status\":{\"error\":150,\"message\":\"note\"}}");
        // With restarts on, error 150 only stores its code and returns without exiting.
        assertFalse(restartingCall());
        assertEquals(150, UtilsLocalStorage.getLocalStorageInt(context(), "popup", "error", 0));
    }

    @Test
    public void serverErrorsRestartGraduallyThenStop() throws Exception {
        // The returned trap is not needed here; installing it only keeps each exit from ending the
        // test run.
        trapExits();
        // A cached user is added so the first restart can be shown to clear local caches.
        CacheUsers.getInstance().insert("u9", new JSONObject().put("name", "Ada"), false);
        UtilsLocalStorage.setLocalStorageString(context(), "identity", "smsCode", "1234");
        reply(200, "{\"status\":{\"error\":530,\"message\":\"bad key\"}}");

        // First: local data cleared, the time noted, then a restart.
        assertTrue(restartingCall());
        assertEquals(1, UtilsLocalStorage.getLocalStorageInt(context(), "settings", "restart", 0));
        // The time of the first restart starts the one-minute window that the third call is
        // measured against.
        assertTrue(UtilsLocalStorage.getLocalStorageLong(context(), "settings", "firstRestartTime", 0) > 0);
        assertNull(CacheUsers.getInstance().get("u9"));
        assertNull(UtilsLocalStorage.getLocalStorageString(context(), "identity", "smsCode", null));
        // Second: just a restart.
        assertTrue(restartingCall());
        assertEquals(2, UtilsLocalStorage.getLocalStorageInt(context(), "settings", "restart", 0));
        assertFalse(UtilsLocalStorage.getLocalStorageBoolean(context(), "settings", "stopRestart", false));
        // Third within a minute of the first: restarts stop.
        assertTrue(restartingCall());
        assertTrue(UtilsLocalStorage.getLocalStorageBoolean(context(), "settings", "stopRestart", false));

        // Past the minute the count starts over instead.
        UtilsLocalStorage.setLocalStorageBoolean(context(), "settings", "stopRestart", false);
        // Backdating by 61000 ms puts the first restart just past the 60000 ms window, so the next
        // error resets the count instead of stopping restarts.
        UtilsLocalStorage.setLocalStorageLong(context(), "settings", "firstRestartTime", System.currentTimeMillis() - 61000);
        assertTrue(restartingCall());
        // A default of -1 makes sure the 0 was really written, not just read as a missing value.
        assertEquals(0, UtilsLocalStorage.getLocalStorageInt(context(), "settings", "restart", -1));
        assertFalse(UtilsLocalStorage.getLocalStorageBoolean(context(), "settings", "stopRestart", false));
    }

    @Test
    public void splashShowsTheStoredValidationAndStoppedRestartPopups() {
        // A stored 530 makes the splash screen open the verification popup.
        UtilsLocalStorage.setLocalStorageInt(context(), "popup", "error", 530);
        launch(ActivitySplash.class, new Intent());
        ComponentPopupGeneral validation = (ComponentPopupGeneral) ComponentPopup.getInstance();
        assertEquals(context().getString(R.string.activity_splash_popup_verify_title), validation.getPopupMessage());

        UtilsLocalStorage.setLocalStorageInt(context(), "popup", "error", 0);
        // A restart count with stopRestart set makes the splash show the error popup instead of
        // moving on.
        UtilsLocalStorage.setLocalStorageInt(context(), "settings", "restart", 2);
        UtilsLocalStorage.setLocalStorageBoolean(context(), "settings", "stopRestart", true);
        Activity splash = launch(ActivitySplash.class, new Intent());
        ComponentPopupGeneral stopped = (ComponentPopupGeneral) ComponentPopup.getInstance();
        assertEquals(context().getString(R.string.activity_splash_popup_error_title), stopped.getPopupTitle());
        // Pressing the popup's first button finishes the splash and resets both restart settings;
        // the defaults of -1 and true below make sure the reset values were really written.
        stopped.findViewById(R.id.button0).performClick();
        assertTrue(splash.isFinishing());
        assertEquals(0, UtilsLocalStorage.getLocalStorageInt(context(), "settings", "restart", -1));
        assertFalse(UtilsLocalStorage.getLocalStorageBoolean(context(), "settings", "stopRestart", true));
    }

    @Test
    public void longPressOnAPageImageReturnsItsUrlAndElsewhereDoesNot() {
        String image = ChatServer.url() + "/media/cat-120x120.png";
        ActivityWebView page = launch(ActivityWebView.class, new Intent().putExtra("title", "Cats")
                .putExtra("url", ChatServer.url() + "/pages/cats").putExtra("isDisableLongClick", false));
        WebView web = page.findViewById(R.id.webView);
        // WebView's own long press goes through its engine, which isn't here: its listener gets it as Android hands it on.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, ChatServer.url() + "/pages/dogs"));
        shadowOf(web).getOnLongClickListener().onLongClick(web);
        assertFalse(page.isFinishing());

        // A long press on an image finishes the page with RESULT_OK and returns the image URL
        // under "selection".
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image));
        shadowOf(web).getOnLongClickListener().onLongClick(web);
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals(image, shadowOf(page).getResultIntent().getStringExtra("selection"));
    }

    private long settingsCalls() {
        // Settings requests are recognised by their path prefix, whatever user id follows it.
        return paths.stream().filter(path -> path.startsWith("/v4/user/settings/")).count();
    }

    /** Lets the main looper and the app's background tasks run for the given time. */
    private static void settle(long millis) throws InterruptedException {
        // Alternates 20 ms of virtual main-looper time with 20 ms of real sleep, so that posted
        // callbacks and background threads both move forward; 500 ms gives about 25 rounds.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    @Test
    public void settingsAreFetchedAtMostHourlyOnReturnToForeground() throws Exception {
        // This one reply repeats for every request, so each settings fetch gets the same sticker
        // list.
        reply(200, "{\"status\":{\"error\":0,\"message\":\"\"},\"stickers\":[{\"name\":\"cats\"}]}");
        Globals.userId = "u1";
        Globals.smsCode = "1234";
        Globals.phoneNumber = "+15550001111";
        // setup() takes the activity through create, start and resume, which triggers the first
        // settings fetch.
        ActivityController<ActivityEmpty> screen = Robolectric.buildActivity(ActivityEmpty.class,
                new Intent().putExtra("activityTitle", "")).setup();
        waitFor("the settings", () -> settingsCalls() == 1);
        waitFor("the settings read", () -> DataAccessLayerSettings.getStickers().toString().contains("cats"));

        // Back within the hour: no new request.
        screen.pause().stop().restart().resume();
        // The wait gives time for a request that should not be made, before the count is checked.
        settle(500);
        assertEquals(1, settingsCalls());

        // Back after more than an hour: fetched again.
        ReflectionHelpers.setStaticField(ChatMahal.class, "settingsLastRun", System.currentTimeMillis() - 3600001L);
        screen.pause().stop().restart().resume();
        waitFor("the refresh", () -> settingsCalls() == 2);
    }

    @Test
    public void imagesComeFromMemoryThenDiskBeforeTheNetwork() throws Exception {
        // A blank 40x40 image encoded as PNG becomes the server's reply body.
        BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        reply(200, png.toByteArray());
        String url = System.getProperty(ChatServer.SERVER_PROPERTY) + "/media/face.png";
        ImageView view = new ImageView(context());
        List<Drawable> loaded = new CopyOnWriteArrayList<>();

        AsyncBitmap.get(url, view, 40, 40, UtilsImage.ScalingLogic.FIT, false, true, loaded::add);
        File images = new File(AsyncBitmap.directoryName);
        // The wait ends only when the callback has run and exactly one file exists in the cache
        // directory.
        waitFor("the image saved", () -> loaded.size() == 1 && images.list().length == 1);
        assertNotNull(loaded.get(0));
        assertEquals(1, hits.get());

        // Again: from memory, at once.
        AsyncBitmap.get(url, view, 40, 40, UtilsImage.ScalingLogic.FIT, false, true, loaded::add);
        assertEquals(2, loaded.size());
        assertSame(loaded.get(0), loaded.get(1));

        // Memory dropped: read back from disk.
        CacheDrawables.getInstance().clear();
        AsyncBitmap.get(url, view, 40, 40, UtilsImage.ScalingLogic.FIT, false, true, loaded::add);
        waitFor("the image read", () -> loaded.size() == 3);
        assertNotNull(loaded.get(2));
        // The hit count is still 1, so the disk copy was used and the network was not.
        assertEquals(1, hits.get());
    }

    @Test
    public void non200IsRetriedAnd404IsNot() throws Exception {
        // A 503 answer followed by 200, with 3 as the retry argument, ends in success after
        // exactly two requests.
        reply(503, "busy");
        reply(200, "{\"ok\":1}");
        JSONObject result = new HttpRequest().getData("https://api.example/v4/x", new JSONObject(), 3, true, false);
        assertEquals(200, result.optInt("responseCode"));
        assertEquals(2, hits.get());

        replies.clear();
        hits.set(0);
        // A 404 is returned as the result on the first request, with no retry.
        reply(404, "none");
        result = new HttpRequest().getData("https://api.example/v4/x", new JSONObject(), 3, true, false);
        assertEquals(404, result.optInt("responseCode"));
        assertEquals(1, hits.get());
    }

    @Test
    public void chatFileStoreKeepsAppendOrderAcrossFiles() throws Exception {
        DataBaseChat chat = new DataBaseChat("me", "chatOrder");
        // Deleting first clears any lines left in the store by an earlier run under the same
        // names.
        chat.deleteChat();
        JSONArray lines = new JSONArray();
        for (int i = 0; i < 1150; i++) {
            // Each line's text and hashKey carry its index, so the read-back order can be checked
            // line by line.
            lines.put(new JSONObject().put("userId", "me").put("text", "m" + i).put("hashKey", "h" + i).put("status", 1));
        }
        chat.appendLines(lines);
        JSONArray read = chat.readAllLines();
        assertEquals(1150, read.length());
        // Every line must come back in the order it was appended, across the full count.
        for (int i = 0; i < 1150; i++) {
            assertEquals("m" + i, read.getJSONObject(i).getString("text"));
        }
    }

    @Test
    public void sqlStoreUpsertsAndKeepsFreshRowsYoung() {
        DataBaseSQL store = new DataBaseSQL("plumbing");
        store.deleteAll();
        store.upsert("a", "1");
        // A second upsert on the same key replaces the value instead of adding a row, so the store
        // holds one row whose value is "2".
        store.upsert("a", "2");
        assertEquals("2", store.get("a").value);
        assertEquals(1, store.getSize());
        // A row written a moment ago is younger than 60000 ms, so it is not returned; a negative
        // age makes even this new row count as old.
        assertEquals(0, store.getAllOldItems(60000).length());
        assertEquals(1, store.getAllOldItems(-60000).length());
    }
}
