package com.nordero.chat;

import com.nordero.chat.DataBase.DataBaseChat;
import com.nordero.chat.DataBase.DataBaseSQL;
import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Http.HttpRequest;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.PubSub.PubSub;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import standin.ChatServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 50 and the rules of job 45: promises, pub/sub, HttpJson's status handling, the file stores. */
public class PlumbingTest extends AppTest {

    private HttpServer server;
    private final ConcurrentLinkedQueue<Object[]> replies = new ConcurrentLinkedQueue<>();
    private final AtomicInteger hits = new AtomicInteger();

    /** A server that answers each request with the next scripted status and body (the last one repeats). */
    @Before
    public void scriptedServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            exchange.getRequestBody().readAllBytes();
            Object[] reply = replies.size() > 1 ? replies.poll() : replies.peek();
            byte[] body = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders((Integer) reply[0], body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty(ChatServer.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopScriptedServer() {
        server.stop(0);
        System.setProperty(ChatServer.SERVER_PROPERTY, ChatServer.url());
    }

    private void reply(int code, String body) {
        replies.add(new Object[] {code, body});
    }

    private static JSONObject signedArgs() throws Exception {
        return new JSONObject().put("phoneNumber", "+15550001111").put("smsCode", "1234");
    }

    @Test
    public void promiseChainPassesResultsAndRejectStopsIt() {
        List<Object> seen = new ArrayList<>();
        Promise chain = new Promise()
                .then(arg -> (Integer) arg[0] + 1, arg -> (Integer) arg[0] * 10)
                .then(arg -> { seen.add(arg[0]); seen.add(arg[1]); return null; });
        chain.fulfill(4);
        waitFor("the chain", () -> chain.getState() == Promise.State.FULFILLED);
        assertEquals(List.of(5, 40), seen);

        AtomicReference<Exception> rejected = new AtomicReference<>();
        AtomicInteger after = new AtomicInteger();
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
        pubSub.publish("chat1", "hello");
        assertEquals(List.of("hello"), chat1);
        assertTrue(chat2.isEmpty());
    }

    @Test
    public void statusErrorIsStoredAsPopup() throws Exception {
        reply(200, "{\"status\":{\"error\":20,\"message\":\"update\"},\"data\":{}}");
        JSONObject result = new HttpJson(false, false).getData("https://api.example/v4/settings", signedArgs());
        assertNotNull(result);
        assertEquals(20, UtilsLocalStorage.getLocalStorageInt(context(), "popup", "error", 0));
    }

    @Test
    public void serverAuthErrorClearsIdentity() throws Exception {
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

    @Test
    public void non200IsRetriedAnd404IsNot() throws Exception {
        reply(503, "busy");
        reply(200, "{\"ok\":1}");
        JSONObject result = new HttpRequest().getData("https://api.example/v4/x", new JSONObject(), 3, true, false);
        assertEquals(200, result.optInt("responseCode"));
        assertEquals(2, hits.get());

        replies.clear();
        hits.set(0);
        reply(404, "none");
        result = new HttpRequest().getData("https://api.example/v4/x", new JSONObject(), 3, true, false);
        assertEquals(404, result.optInt("responseCode"));
        assertEquals(1, hits.get());
    }

    @Test
    public void chatFileStoreKeepsAppendOrderAcrossFiles() throws Exception {
        DataBaseChat chat = new DataBaseChat("me", "chatOrder");
        chat.deleteChat();
        JSONArray lines = new JSONArray();
        for (int i = 0; i < 1150; i++) {
            lines.put(new JSONObject().put("userId", "me").put("text", "m" + i).put("hashKey", "h" + i).put("status", 1));
        }
        chat.appendLines(lines);
        JSONArray read = chat.readAllLines();
        assertEquals(1150, read.length());
        for (int i = 0; i < 1150; i++) {
            assertEquals("m" + i, read.getJSONObject(i).getString("text"));
        }
    }

    @Test
    public void sqlStoreUpsertsAndKeepsFreshRowsYoung() {
        DataBaseSQL store = new DataBaseSQL("plumbing");
        store.deleteAll();
        store.upsert("a", "1");
        store.upsert("a", "2");
        assertEquals("2", store.get("a").value);
        assertEquals(1, store.getSize());
        assertEquals(0, store.getAllOldItems(60000).length());
        assertEquals(1, store.getAllOldItems(-60000).length());
    }
}
