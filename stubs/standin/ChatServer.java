/*
 * Stands in for the app's chat server, which can't be had here. It is a small working server
 * with its data in memory: an HTTP server for the JSON API the app signs and posts to, and an
 * HTTPS server for the upload slots the app PUTs files to. The app reaches it through the system
 * property "chat.server" (see DataAccessLayer.getNextUrl), which start() sets.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts by one command: java standin.ChatServer [port] prints the API url and serves until
 * killed. Tests and the app's start host call start() and stop() in-process instead.
 *
 * Besides the app's endpoints (POST <url>/<signature>, see ChatApi) it serves:
 * GET /files/<name> (uploaded files, sticker and mask images), PUT https /upload/<name> (the slots
 * upload/media and upload/image hand out), GET /s/<code> (redirect of a short url) and
 * GET /outbox?phone=<number> (the last verification code "sent by SMS" to that number).
 */
public class ChatServer {

    public static final String SERVER_PROPERTY = "chat.server";
    public static final String FIREBASE_SECRET_PROPERTY = "stub.firebase.secret";
    public static final String KEYSTORE_PROPERTY = "standin.keystore";
    static final String KEYSTORE_PATH = "stubs/server/server.p12";
    static final String KEYSTORE_PASSWORD = "changeit";

    private static ChatServer instance = null;

    private final HttpServer http;
    private final HttpsServer https;
    private final ExecutorService executor;
    private final ChatApi api = new ChatApi(this);
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Names handed out by the upload endpoints, which a PUT may fill. */
    private final Set<String> uploadSlots = ConcurrentHashMap.newKeySet();
    /** Every API request's endpoint and body, in arrival order (see requests()). */
    private final List<String[]> requests = java.util.Collections.synchronizedList(new ArrayList<>());

    public static void main(String[] args) throws Exception {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
        System.out.println("uploads: " + instance.httpsUrl());
        Thread.currentThread().join();
    }

    /**
     * Starts the server on a free port, unless one runs already. Returns its url, e.g.
     * "http://127.0.0.1:41234", after setting "chat.server" to it and "stub.firebase.secret" to
     * the secret its custom auth tokens are signed with.
     */
    public static synchronized String start() throws IOException {
        return start(0);
    }

    public static synchronized String start(int port) throws IOException {
        if (instance == null) {
            instance = new ChatServer(port);
            System.setProperty(SERVER_PROPERTY, instance.baseUrl());
            System.setProperty(FIREBASE_SECRET_PROPERTY, ChatApi.newId());
            OutsideApis.register(instance.http);
            System.setProperty("checkmobi.url", instance.baseUrl() + OutsideApis.CHECKMOBI_PATH);
            System.setProperty("lannorex.url.guggify", instance.baseUrl() + OutsideApis.LANNOREX_PATH);
        }
        return instance.baseUrl();
    }

    /**
     * Stops the server and drops its data. The next start() begins empty.
     */
    public static synchronized void stop() {
        if (instance != null) {
            instance.http.stop(0);
            instance.https.stop(0);
            instance.executor.shutdownNow();
            if (instance.baseUrl().equals(System.getProperty(SERVER_PROPERTY))) {
                System.clearProperty(SERVER_PROPERTY);
            }
            instance = null;
        }
    }

    /**
     * The url of the running server, or null.
     */
    public static synchronized String url() {
        return instance == null ? null : instance.baseUrl();
    }

    /**
     * The bodies of the API requests made to endpoint (e.g. "/v4/user/settings") so far, oldest
     * first; empty when the server is not running.
     */
    public static List<String> requests(String endpoint) {
        ChatServer server;
        synchronized (ChatServer.class) {
            server = instance;
        }
        List<String> bodies = new ArrayList<>();
        if (server != null) {
            synchronized (server.requests) {
                for (String[] request : server.requests) {
                    if (request[0].equals(endpoint)) {
                        bodies.add(request[1]);
                    }
                }
            }
        }
        return bodies;
    }

    /**
     * The last verification code sent to phoneNumber, or null when none was.
     */
    public static String lastCode(String phoneNumber) {
        ChatServer server;
        synchronized (ChatServer.class) {
            server = instance;
        }
        if (server == null) {
            return null;
        }
        synchronized (server.api) {
            String code = server.api.outbox.get(phoneNumber);
            for (Map.Entry<String, String> sent : server.api.outbox.entrySet()) {
                if (code == null && ChatApi.isSamePhone(sent.getKey(), phoneNumber)) {
                    code = sent.getValue();
                }
            }
            return code;
        }
    }

    private ChatServer(int port) throws IOException {
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "standin-chat-server");
            thread.setDaemon(true);
            return thread;
        });
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        http = HttpServer.create(address, 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this::handle);
            server.setExecutor(executor);
        }
        Color[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.ORANGE};
        for (int i = 1; i <= 4; i++) {
            files.put("sticker" + i + ".png", png(colors[i - 1]));
        }
        files.put("mask1.png", png(Color.MAGENTA));
        files.put("mask2.png", png(Color.CYAN));
        http.start();
        https.start();
    }

    String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    String httpsUrl() {
        return "https://127.0.0.1:" + https.getAddress().getPort();
    }

    /**
     * Opens an upload slot for name and returns the https url to PUT it to.
     */
    String uploadSlot(String name) {
        uploadSlots.add(name);
        return httpsUrl() + "/upload/" + name;
    }

    /**
     * The url name is served from once put.
     */
    String fileUrl(String name) {
        return baseUrl() + "/files/" + name;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if (method.equals("POST")) {
                handleApi(exchange, path);
            } else if (method.equals("PUT") && path.startsWith("/upload/") && exchange.getHttpContext().getServer() == https) {
                String name = path.substring("/upload/".length());
                if (!uploadSlots.contains(name)) {
                    sendJson(exchange, 404, ChatApi.error(ChatApi.ERROR_NOT_FOUND, "no such upload slot"));
                    return;
                }
                files.put(name, readAll(exchange.getRequestBody()));
                sendJson(exchange, 200, ChatApi.ok());
            } else if (method.equals("GET") && path.startsWith("/files/")) {
                String name = path.substring("/files/".length());
                byte[] bytes = files.get(name);
                if (bytes == null) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, contentType(name), bytes);
                }
            } else if (method.equals("GET") && path.startsWith("/s/")) {
                String url;
                synchronized (api) {
                    url = api.shortUrls.get(path.substring("/s/".length()));
                }
                if (url == null) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    exchange.getResponseHeaders().set("Location", url);
                    exchange.sendResponseHeaders(302, -1);
                }
            } else if (method.equals("GET") && path.equals("/outbox")) {
                String phone = query(exchange, "phone");
                String code = lastCode(phone);
                if (code == null) {
                    sendJson(exchange, 404, ChatApi.error(ChatApi.ERROR_NOT_FOUND, "nothing sent to " + phone));
                } else {
                    sendJson(exchange, 200, ChatApi.ok().put("phoneNumber", phone).put("code", code).put("text", "Your verification code is: " + code));
                }
            } else {
                sendJson(exchange, 404, ChatApi.error(ChatApi.ERROR_NOT_FOUND, "no such endpoint"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /**
     * POST <endpoint>/<signature> with the JSON body. The pushes a request causes are handed to
     * PushDelivery before the reply goes out.
     */
    private void handleApi(HttpExchange exchange, String path) throws Exception {
        int slash = path.lastIndexOf('/');
        String endpoint = path.substring(0, Math.max(slash, 0));
        String signature = path.substring(slash + 1);
        if (!api.isRoute(endpoint)) {
            endpoint = path;
            signature = "";
        }
        if (!api.isRoute(endpoint)) {
            sendJson(exchange, 404, ChatApi.error(ChatApi.ERROR_NOT_FOUND, "no such endpoint"));
            return;
        }
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        requests.add(new String[]{endpoint, body});
        List<ChatApi.Push> pushes = new ArrayList<>();
        JSONObject reply = api.handle(endpoint, signature, body, pushes);
        for (ChatApi.Push push : pushes) {
            try {
                PushDelivery.deliver(push.token, push.data);
            } catch (Throwable t) {
                System.err.println("standin.ChatServer: push to " + push.token + " not delivered: " + t);
            }
        }
        sendJson(exchange, 200, reply);
    }

    /**
     * Uppercase hex HMAC-SHA256 of message keyed with key, as HttpJson signs a request.
     */
    static String hmacHex(String key, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // An empty key cannot sign anything.
            return "";
        }
    }

    private static SSLContext sslContext() throws IOException {
        File file = new File(System.getProperty(KEYSTORE_PROPERTY, KEYSTORE_PATH));
        try (InputStream in = new FileInputStream(file)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw new IOException("cannot read the key store " + file.getAbsolutePath(), e);
        } catch (Exception e) {
            throw new IOException("cannot use the key store " + file.getAbsolutePath(), e);
        }
    }

    /**
     * A small square PNG of one colour, for the sticker and mask images.
     */
    private static byte[] png(Color color) throws IOException {
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillOval(8, 8, 112, 112);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String contentType(String name) {
        if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (name.endsWith(".mp4")) {
            return "video/mp4";
        }
        return "application/octet-stream";
    }

    private static String query(HttpExchange exchange, String name) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && pair.substring(0, equals).equals(name)) {
                String value = URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
                // An unencoded "+" of a phone number arrives as a space.
                return value.startsWith(" ") ? "+" + value.trim() : value.trim();
            }
        }
        return "";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange exchange, int code, JSONObject json) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
