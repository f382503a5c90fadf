/*
 * Stands in for the app's chat server, which can't be had here: this is the small client a test
 * uses to act as another user of the stand-in server, through the same HTTP API the app uses.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * One user of the chat server. Requests are signed as HttpJson signs them: "version" is added,
 * then the body is signed with phoneNumber + adId + smsCode (each taken from the body when it has
 * the key) and posted to <url>/<uppercase hex signature>.
 */
public class ChatClient {

    static final int VERSION = 1;

    private final String server;
    private final String phoneNumber;
    private final String adId = ChatApi.newId();
    private String smsCode = "";
    private String userId = "";

    /**
     * server is the url start() returned, e.g. "http://127.0.0.1:41234".
     */
    public ChatClient(String server, String phoneNumber) {
        this.server = server;
        this.phoneNumber = phoneNumber;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Registers the phone number as the app does: user/new, the code from the outbox, verify,
     * then completeprofile with name.
     */
    public ChatClient register(String name) throws IOException {
        JSONObject candidate = call("/v4/user/new", obj("phoneNumber", phoneNumber, "adId", adId, "isRetry", false));
        String candidateId = candidate.optString("candidateId");
        smsCode = read(server + "/outbox?phone=" + URLEncoder.encode(phoneNumber, "UTF-8")).optString("code");
        JSONObject verify = call("/v4/user/verify", obj("candidateId", candidateId, "data", obj("isRetry", true)));
        userId = verify.optString("userId");
        call("/v4/user/completeprofile", obj("candidateId", candidateId, "userId", userId,
                "data", obj("name", name, "taglineText", "", "icon", "")));
        return this;
    }

    /**
     * Sets the push token the server delivers this user's pushes to.
     */
    public void setPushToken(String pushToken) throws IOException {
        call("/v4/user/update", obj("data", obj("pushToken", pushToken)));
    }

    /**
     * Returns the id of the private chat with otherUserId, made on first use.
     */
    public String createPrivateChat(String otherUserId) throws IOException {
        return call("/v4/msg/create", obj("chatType", "pm", "users", new JSONArray().put(otherUserId))).optString("chatId");
    }

    public String createGroup(String name, String... userIds) throws IOException {
        JSONArray users = new JSONArray();
        for (String id : userIds) {
            users.put(id);
        }
        return call("/v4/msg/create", obj("chatType", "closedGroup", "users", users, "name", name, "icon", "")).optString("chatId");
    }

    /**
     * Sends a text line to chatId and returns its hashKey.
     */
    public String send(String chatId, String message) throws IOException {
        String hashKey = ChatApi.newId();
        call("/v4/msg/add", obj("chatId", chatId, "message", message, "media", obj("type", "text"), "hashKey", hashKey));
        return hashKey;
    }

    /**
     * Marks the lines hashKeys that senderUserId sent to chatId as read.
     */
    public void acknowledge(String chatId, String senderUserId, String... hashKeys) throws IOException {
        JSONArray keys = new JSONArray();
        for (String hashKey : hashKeys) {
            keys.put(hashKey);
        }
        call("/v4/msg/acknowledge", obj("chatId", chatId, "senderUserId", senderUserId, "hashKeys", keys, "state", 2));
    }

    /**
     * Posts args to path as this user (its userId is added once known) and returns the reply. A
     * reply whose status error is not 0 throws.
     */
    public JSONObject call(String path, JSONObject args) throws IOException {
        try {
            if (userId.length() > 0 && !args.has("userId")) {
                args.put("userId", userId);
            }
            args.put("version", VERSION);
            String key = args.optString("phoneNumber", phoneNumber) + args.optString("adId", adId) + args.optString("smsCode", smsCode);
            String body = args.toString();
            HttpURLConnection connection = (HttpURLConnection) new URL(server + path + "/" + ChatServer.hmacHex(key, body)).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            JSONObject reply = new JSONObject(readAll(connection));
            JSONObject status = reply.optJSONObject("status");
            if (status == null || status.optInt("error") != 0) {
                throw new IOException(path + " failed: " + reply);
            }
            return reply;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static JSONObject read(String url) throws IOException {
        try {
            return new JSONObject(readAll((HttpURLConnection) new URL(url).openConnection()));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static String readAll(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; in != null && (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static JSONObject obj(Object... keysAndValues) throws IOException {
        try {
            return ChatApi.obj(keysAndValues);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
