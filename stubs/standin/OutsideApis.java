/*
 * Stands in for the outside servers the app's jobs call, which can't be had here: the News API
 * (newsapi.org v1), Giphy search, the image search pages of the built-in search providers
 * (Google images, IconArchive), TinyURL and the Google URL shortener, the CheckMobi phone
 * validation API, the Lannorex text-to-GIF API of the gif/sticker SDK, and web pages for link
 * previews, with the images they all point at. Its contexts are added to the chat server's own
 * HttpServer, so the one setting "chat.server" points the app at all of them: HttpRequest.getData
 * puts every url on that host keeping the path, CheckMobiService reads "checkmobi.url" and the
 * SDK's Configuration reads "lannorex.url.guggify"; ChatServer.start sets all three.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * The paths it serves, each computed from the request over the small data sets below:
 * GET /v1/sources?language=, GET /v1/articles?source=&sortBy=&apiKey= (News API);
 * GET /v1/gifs/search?q=&api_key=&lang=&limit=&offset= (Giphy);
 * GET /search?q=[&tbm=isch] (image search page, Google's format with tbm=isch, else IconArchive's);
 * GET /api-create.php?url= (TinyURL); POST /urlshortener/v1/url?key= (Google URL shortener);
 * POST /checkmobi/v1/validation/request, POST /checkmobi/v1/validation/verify,
 * DELETE /checkmobi/v1/call/<id> (CheckMobi); POST /lannorex/v2/generate (Lannorex);
 * GET /pages/<name> (an HTML page for link previews); GET /media/<seed>-<w>x<h>.<gif|png|jpg>
 * (a generated picture of that size, coloured by seed).
 */
public class OutsideApis {

    public static final String CHECKMOBI_PATH = "/checkmobi/v1";
    public static final String LANNOREX_PATH = "/lannorex/v2/generate";

    /** Subjects the GIF, image and sticker searches know: a name, then the words that find it. */
    private static final String[][] SUBJECTS = {
            {"cat", "cat", "cats", "kitten", "meow", "gato", "חתול", "قطة"},
            {"dog", "dog", "dogs", "puppy", "woof", "perro", "כלב", "كلب"},
            {"hello", "hello", "hi", "hey", "welcome", "hola", "שלום", "مرحبا"},
            {"love", "love", "heart", "kiss", "amor", "אהבה", "حب"},
            {"happy", "happy", "smile", "yay", "joy", "feliz", "שמח"},
            {"sad", "sad", "cry", "sorry", "triste", "עצוב"},
            {"party", "party", "birthday", "celebrate", "dance", "fiesta"},
            {"laugh", "lol", "laugh", "funny", "haha", "jaja"},
            {"thanks", "thanks", "thank", "thx", "gracias", "תודה", "شكرا"},
            {"wow", "wow", "omg", "amazing", "cool"},
            {"food", "food", "pizza", "hungry", "eat", "comida"},
            {"sleep", "sleep", "tired", "night", "bye", "goodnight"},
    };
    private static final int GIFS_PER_SUBJECT = 60;
    private static final int IMAGES_PER_SUBJECT = 6;

    /** News sources: id, name, category, language, country, sort orders, topics of its articles. */
    private static final String[][] SOURCES = {
            {"daily-planet", "Daily Planet", "general", "en", "us", "top,latest", "city council vote,heat wave,new bridge opens,local elections"},
            {"tech-beat", "Tech Beat", "technology", "en", "us", "top,latest,popular", "phone launch,chip shortage,app privacy rules"},
            {"goal-line", "Goal Line", "sport", "en", "gb", "top,latest", "cup final,transfer window,injury news"},
            {"market-watchers", "Market Watchers", "business", "en", "gb", "top", "rates hold,oil prices,startup funding"},
            {"el-diario-abierto", "El Diario Abierto", "general", "es", "es", "top,latest", "presupuesto aprobado,ola de calor,nuevo metro"},
            {"deporte-total", "Deporte Total", "sport", "es", "ar", "top", "final de copa,fichajes"},
            {"al-yawm", "Al Yawm", "general", "ar", "ae", "top,latest", "weather warning,new airport,trade fair"},
            {"al-riyada", "Al Riyada", "sport", "ar", "eg", "top", "league title,national team"},
    };

    private static volatile OutsideApis current = null;

    private final String base;
    private final SecureRandom random = new SecureRandom();
    /** The pin of each CheckMobi validation, by id. */
    private final Map<String, String> validationPins = new HashMap<>();
    /** Ids of the reverse_cli validations whose call nobody hung up yet. */
    private final Set<String> activeCalls = new HashSet<>();
    /** What the last validation of a number "sent": the pin, or for reverse_cli the calling number. */
    private final Map<String, String> sentPins = new ConcurrentHashMap<>();

    private OutsideApis(String base) {
        this.base = base;
    }

    /**
     * Adds the stand-ins' contexts to server. Their data starts empty on each call.
     */
    public static synchronized void register(HttpServer server) {
        InetSocketAddress address = server.getAddress();
        OutsideApis apis = new OutsideApis("http://" + address.getHostString() + ":" + address.getPort());
        for (String path : new String[]{"/v1/", "/search", "/api-create.php", "/urlshortener/", CHECKMOBI_PATH + "/", LANNOREX_PATH, "/pages/", "/media/"}) {
            server.createContext(path, apis::handle);
        }
        current = apis;
    }

    /**
     * What the last CheckMobi validation of phoneNumber "sent", as an SMS or a voice call would:
     * the pin for sms and ivr; for reverse_cli the number the missed call comes from, whose last 4
     * digits are the pin. Null when none was requested.
     */
    public static String lastPin(String phoneNumber) {
        OutsideApis apis = current;
        return apis == null ? null : apis.sentPins.get(digits(phoneNumber));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
            if (method.equals("GET") && path.equals("/v1/sources")) {
                sendJson(exchange, 200, newsSources(query.getOrDefault("language", "")));
            } else if (method.equals("GET") && path.equals("/v1/articles")) {
                newsArticles(exchange, query);
            } else if (method.equals("GET") && path.equals("/v1/gifs/search")) {
                giphySearch(exchange, query);
            } else if (method.equals("GET") && path.equals("/search")) {
                send(exchange, 200, "text/html; charset=utf-8", imageSearchPage(query.getOrDefault("q", ""), query.containsKey("tbm")).getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") && path.equals("/api-create.php")) {
                // The app puts the long url in unencoded, so everything after "url=" is the url.
                String raw = exchange.getRequestURI().getRawQuery();
                String url = raw == null || !raw.startsWith("url=") ? "" : raw.substring("url=".length());
                byte[] body = (url.isEmpty() ? "Error" : "http://tinyurl.com/" + shortCode(url)).getBytes(StandardCharsets.UTF_8);
                send(exchange, url.isEmpty() ? 400 : 200, "text/plain", body);
            } else if (method.equals("POST") && path.equals("/urlshortener/v1/url")) {
                String longUrl = new JSONObject(readBody(exchange)).optString("longUrl");
                if (longUrl.isEmpty()) {
                    sendJson(exchange, 400, new JSONObject().put("error", new JSONObject().put("code", 400).put("message", "Required")));
                } else {
                    sendJson(exchange, 200, new JSONObject().put("kind", "urlshortener#url").put("id", "https://goo.gl/" + shortCode(longUrl)).put("longUrl", longUrl));
                }
            } else if (path.startsWith(CHECKMOBI_PATH + "/")) {
                checkMobi(exchange, method, path.substring(CHECKMOBI_PATH.length()));
            } else if (method.equals("POST") && path.equals(LANNOREX_PATH)) {
                lannorex(exchange);
            } else if (method.equals("GET") && path.startsWith("/pages/") && path.length() > "/pages/".length()) {
                send(exchange, 200, "text/html; charset=utf-8", page(path.substring("/pages/".length())).getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") && path.startsWith("/media/")) {
                media(exchange, path.substring("/media/".length()));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    // News API

    private JSONObject newsSources(String language) throws JSONException {
        JSONArray sources = new JSONArray();
        for (String[] source : SOURCES) {
            if (language.isEmpty() || source[3].equals(language)) {
                sources.put(new JSONObject().put("id", source[0]).put("name", source[1])
                        .put("description", source[1] + ": " + source[6].replace(",", ", ") + " and more.")
                        .put("url", base + "/pages/" + source[0]).put("category", source[2]).put("language", source[3])
                        .put("country", source[4]).put("sortBysAvailable", new JSONArray(Arrays.asList(source[5].split(","))))
                        .put("urlsToLogos", new JSONObject().put("small", mediaUrl(source[0], 64, 64, "png"))
                                .put("medium", mediaUrl(source[0], 128, 128, "png")).put("large", mediaUrl(source[0], 256, 256, "png"))));
            }
        }
        return new JSONObject().put("status", "ok").put("sources", sources);
    }

    private void newsArticles(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        String[] source = null;
        for (String[] candidate : SOURCES) {
            source = candidate[0].equals(query.get("source")) ? candidate : source;
        }
        String sortBy = query.getOrDefault("sortBy", "");
        sortBy = sortBy.isEmpty() ? "top" : sortBy;
        // Any non-empty apiKey is accepted in this stub, while the real News API rejects a key it
        // did not issue; a wrong key here only matters if it is empty, which gives 401
        // apiKeyMissing.
        if (query.getOrDefault("apiKey", "").isEmpty()) {
            sendJson(exchange, 401, newsError("apiKeyMissing", "Your API key is missing. Append it to the request with the apiKey param."));
        } else if (source == null) {
            sendJson(exchange, 400, newsError("sourceDoesntExist", "The news source you've entered doesn't exist."));
        } else if (!Arrays.asList(source[5].split(",")).contains(sortBy)) {
            sendJson(exchange, 400, newsError("sourceUnavailableSortedBy", "The news source you've selected isn't available sorted by " + sortBy + "."));
        } else {
            List<JSONObject> articles = new ArrayList<>();
            // The real News API returns current articles, but this stub always dates each of its
            // few articles on this one fixed day, moved 0 to 19 whole hours earlier by the CRC-32
            // of its slug, so the same source always gives the same times.
            long day = 1493625600000L; // 2017-05-01T08:00:00Z, the articles' day
            for (String topic : source[6].split(",")) {
                String slug = source[0] + "-" + slug(topic);
                long published = day - (hash(slug) % 20) * 3600000L;
                articles.add(new JSONObject().put("author", source[1] + " staff").put("title", capitalize(topic))
                        .put("description", "The latest on " + topic + ", reported by " + source[1] + ".")
                        .put("url", base + "/pages/" + slug).put("urlToImage", mediaUrl(slug, 640, 360, "jpg"))
                        .put("publishedAt", java.time.Instant.ofEpochMilli(published).toString()).put("views", hash(topic) % 10000));
            }
            if (sortBy.equals("latest")) {
                articles.sort(Comparator.comparing((JSONObject a) -> a.optString("publishedAt")).reversed());
            } else if (sortBy.equals("popular")) {
                articles.sort(Comparator.comparingLong((JSONObject a) -> a.optLong("views")).reversed());
            }
            sendJson(exchange, 200, new JSONObject().put("status", "ok").put("source", source[0]).put("sortBy", sortBy).put("articles", new JSONArray(articles)));
        }
    }

    private static JSONObject newsError(String code, String message) throws JSONException {
        return new JSONObject().put("status", "error").put("code", code).put("message", message);
    }

    // Giphy and image search

    private void giphySearch(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        // Any non-empty api_key passes here, unlike Giphy, which rejects a key it did not issue.
        if (query.getOrDefault("api_key", "").isEmpty()) {
            sendJson(exchange, 401, new JSONObject().put("message", "No API key found in request."));
            return;
        }
        // Unlike Giphy, which searches its whole library, this stub finds only the words listed in
        // SUBJECTS, so any other query gives total_count 0 and an empty data array; each subject
        // found adds 60 results, e.g. "cat dog" gives 120.
        List<String[]> subjects = subjects(query.getOrDefault("q", ""));
        int total = subjects.size() * GIFS_PER_SUBJECT;
        int offset = Math.max(0, intParam(query, "offset", 0));
        int limit = Math.min(100, Math.max(1, intParam(query, "limit", 25)));
        JSONArray data = new JSONArray();
        for (int i = offset; i < Math.min(total, offset + limit); i++) {
            String id = subjects.get(i / GIFS_PER_SUBJECT)[0] + "-" + (i % GIFS_PER_SUBJECT);
            // Giphy gives sizes as strings.
            String width = String.valueOf(200 + (i % 5) * 40);
            JSONObject images = new JSONObject();
            for (String rendition : new String[]{"fixed_height", "fixed_height_still", "fixed_height_downsampled"}) {
                String url = mediaUrl(id, Integer.parseInt(width), 200, rendition.endsWith("still") ? "png" : "gif");
                images.put(rendition, new JSONObject().put("url", url).put("width", width).put("height", "200"));
            }
            data.put(new JSONObject().put("type", "gif").put("id", id).put("title", id.replace('-', ' ') + " GIF").put("images", images));
        }
        sendJson(exchange, 200, new JSONObject().put("data", data)
                .put("pagination", new JSONObject().put("total_count", total).put("count", data.length()).put("offset", offset))
                .put("meta", new JSONObject().put("status", 200).put("msg", "OK")));
    }

    /**
     * One result a line, in the markup the app's patterns for that provider read.
     */
    private String imageSearchPage(String text, boolean isGoogle) {
        StringBuilder html = new StringBuilder("<html><head><title>" + escape(text) + "</title></head><body>\n");
        // Unlike the real Google and IconArchive search pages, which give results for any query,
        // only the SUBJECTS words yield rows here, six per subject found, each pointing at a
        // generated 130x130 picture.
        for (String[] subject : subjects(text)) {
            for (int i = 0; i < IMAGES_PER_SUBJECT; i++) {
                String id = subject[0] + "-pic" + i;
                String url = mediaUrl(id, 130, 130, "png");
                if (isGoogle) {
                    html.append("<div class=\"rg_meta\">{\"id\":\"").append(id).append("\",\"ou\":\"").append(url).append("\",\"ow\":130,\"oh\":130}</div>\n");
                } else {
                    html.append("<div class=\"icondetail\"><a href=\"/icon/").append(id).append("\"><img src=\"").append(url).append("\" alt=\"").append(subject[0]).append("\"></a></div>\n");
                }
            }
        }
        return html.append("</body></html>\n").toString();
    }

    /**
     * The subjects the words of text find, in the order of the words, each once.
     */
    private static List<String[]> subjects(String text) {
        List<String[]> found = new ArrayList<>();
        for (String word : text.toLowerCase().split("[^\\p{L}\\p{N}]+")) {
            for (String[] subject : SUBJECTS) {
                if (!found.contains(subject) && Arrays.asList(subject).subList(1, subject.length).contains(word)) {
                    found.add(subject);
                }
            }
        }
        return found;
    }

    // CheckMobi

    private void checkMobi(HttpExchange exchange, String method, String path) throws IOException, JSONException {
        // Any non-empty Authorization header is taken as a valid secret here, while CheckMobi
        // rejects a wrong key.
        String key = exchange.getRequestHeaders().getFirst("Authorization");
        if (key == null || key.isEmpty()) {
            sendJson(exchange, 401, checkMobiError(1, "Invalid API secret key"));
            return;
        }
        if (method.equals("DELETE") && path.startsWith("/call/")) {
            String id = URLDecoder.decode(path.substring("/call/".length()), "UTF-8");
            boolean hungUp;
            synchronized (this) {
                hungUp = activeCalls.remove(id);
            }
            if (hungUp) {
                send(exchange, 204, "application/json", new byte[0]);
            } else {
                sendJson(exchange, 404, checkMobiError(0, "No call in progress for this id"));
            }
            return;
        }
        JSONObject body = method.equals("POST") ? new JSONObject(readBody(exchange)) : new JSONObject();
        JSONObject reply;
        synchronized (this) {
            if (method.equals("POST") && path.equals("/validation/request")) {
                reply = checkMobiRequest(body.optString("type"), body.optString("number"));
            } else if (method.equals("POST") && path.equals("/validation/verify")) {
                String pin = validationPins.get(body.optString("id"));
                if (pin == null) {
                    reply = checkMobiError(0, "Invalid validation id");
                } else {
                    boolean validated = pin.equals(body.optString("pin"));
                    if (validated && body.optBoolean("use_server_hangup", false)) {
                        activeCalls.remove(body.optString("id"));
                    }
                    reply = new JSONObject().put("validated", validated);
                }
            } else {
                reply = checkMobiError(0, "No such endpoint");
            }
        }
        sendJson(exchange, reply.has("error") ? 400 : 200, reply);
    }

    /**
     * Starts a validation: a random 4 digit pin goes "out" to the number (see lastPin). For
     * reverse_cli the pin is the end of the number that calls, and the reply holds the hash of its
     * last 3 digits, lowercase hex SHA-1, which the app checks the incoming number against.
     */
    private JSONObject checkMobiRequest(String type, String number) throws JSONException {
        if (!number.matches("\\+?[1-9][0-9]{6,14}")) {
            return checkMobiError(2, "Invalid phone number");
        }
        if (!Arrays.asList("sms", "ivr", "reverse_cli").contains(type)) {
            return checkMobiError(0, "Invalid validation type");
        }
        String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        // Nothing reaches the phone, unlike CheckMobi, which delivers the pin by SMS or a voice
        // call; here the pin is only kept in validationPins for verify and in sentPins for
        // lastPin.
        String pin = String.valueOf(1000 + random.nextInt(9000));
        validationPins.put(id, pin);
        JSONObject reply = new JSONObject().put("id", id).put("type", type).put("validation_info", new JSONObject().put("number", number));
        if (type.equals("reverse_cli")) {
            // No call is placed for reverse_cli in this stub: the calling number is made up from a
            // fixed prefix, a random 4 digit block and then the pin, so its last 4 digits are the
            // pin and lastPin returns the whole number.
            String caller = "+4420" + (1000 + random.nextInt(9000)) + pin;
            activeCalls.add(id);
            sentPins.put(digits(number), caller);
            reply.put("pin_hash", sha1Hex(pin.substring(1)));
        } else {
            sentPins.put(digits(number), pin);
        }
        return reply;
    }

    private static JSONObject checkMobiError(int code, String error) throws JSONException {
        return new JSONObject().put("code", code).put("error", error);
    }

    // Lannorex

    /**
     * One GIF and one sticker for each subject the sentence's words find, in the order of the
     * words. The stand-in makes no video or WebP, so those renditions point at the GIF and PNG.
     */
    private void lannorex(HttpExchange exchange) throws IOException, JSONException {
        String apiKey = exchange.getRequestHeaders().getFirst("apikey");
        JSONObject body = new JSONObject(readBody(exchange));
        if (apiKey == null || apiKey.isEmpty()) {
            sendJson(exchange, 401, new JSONObject().put("error", "Invalid API key"));
            return;
        }
        if (body.optString("sentence").trim().isEmpty()) {
            sendJson(exchange, 400, new JSONObject().put("error", "sentence is required"));
            return;
        }
        JSONArray animated = new JSONArray();
        JSONArray stickers = new JSONArray();
        for (String[] subject : subjects(body.optString("sentence"))) {
            String id = "gug-" + subject[0];
            JSONObject gif = new JSONObject().put("original", container(id, 480, 360, "gif"))
                    .put("lowQuality", container(id, 240, 180, "gif")).put("preview", container(id, 200, 150, "gif"));
            JSONObject mp4 = new JSONObject().put("original", container(id, 480, 360, "gif")).put("preview", container(id, 200, 150, "gif"));
            animated.put(new JSONObject().put("gif", gif).put("mp4", mp4)
                    .put("thumbnail", new JSONObject().put("original", container(id, 480, 360, "png"))));
            JSONObject png = new JSONObject().put("original", container(id + "-sticker", 260, 260, "png"))
                    .put("hires", container(id + "-sticker", 512, 512, "png"));
            stickers.put(new JSONObject().put("png", png).put("webp", png).put("contextId", stickers.length() + 1));
        }
        sendJson(exchange, 200, new JSONObject().put("animated", animated).put("sticker", stickers));
    }

    private JSONObject container(String seed, int width, int height, String extension) throws JSONException {
        String url = mediaUrl(seed, width, height, extension);
        return new JSONObject().put("url", url).put("secureUrl", url)
                .put("dimensions", new JSONObject().put("width", width).put("height", height));
    }

    // Pages and media

    /**
     * A page titled after the words of name, e.g. "daily-planet-heat-wave" gives "Daily Planet
     * Heat Wave", with the og and plain tags a link preview reads and two pictures.
     */
    private String page(String name) {
        String title = escape(capitalize(name.replaceAll("[-_.+]+", " ").trim()));
        String seed = slug(name).isEmpty() ? "page" : slug(name);
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">\n<title>" + title + "</title>\n"
                + "<meta property=\"og:title\" content=\"" + title + "\">\n"
                + "<meta property=\"og:description\" content=\"All about " + title + ", in one page.\">\n"
                + "<meta name=\"description\" content=\"A page about " + title + ".\">\n"
                + "<meta property=\"og:image\" content=\"" + mediaUrl(seed, 600, 315, "png") + "\">\n"
                + "<meta property=\"og:url\" content=\"" + base + "/pages/" + seed + "\">\n"
                + "</head><body><h1>" + title + "</h1>\n<img src=\"/media/" + seed + "-1-120x120.png\">\n"
                + "<p>Read more about " + title + " here.</p></body></html>\n";
    }

    private void media(HttpExchange exchange, String name) throws IOException {
        Matcher matcher = Pattern.compile("(.+)-([0-9]{1,4})x([0-9]{1,4})\\.(gif|png|jpg)").matcher(name);
        int width = matcher.matches() ? Integer.parseInt(matcher.group(2)) : 0;
        int height = matcher.matches() ? Integer.parseInt(matcher.group(3)) : 0;
        if (width < 1 || height < 1 || width > 1024 || height > 1024) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String format = matcher.group(4);
        Color color = Color.getHSBColor((hash(matcher.group(1)) % 360) / 360f, 0.6f, 0.9f);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(color.darker());
        graphics.fillOval(width / 8, height / 8, width * 3 / 4, height * 3 / 4);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        send(exchange, 200, format.equals("jpg") ? "image/jpeg" : "image/" + format, out.toByteArray());
    }

    private String mediaUrl(String seed, int width, int height, String extension) {
        return base + "/media/" + seed + "-" + width + "x" + height + "." + extension;
    }

    // Helpers

    private static String shortCode(String url) {
        return Long.toString(hash(url), 36);
    }

    /** A CRC-32 of text, the same on every run. */
    private static long hash(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        return crc.getValue();
    }

    private static String sha1Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.ISO_8859_1))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String digits(String phoneNumber) {
        return phoneNumber == null ? "" : phoneNumber.replaceAll("[^0-9]", "");
    }

    private static String slug(String text) {
        return text.toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", "-").replaceAll("^-|-$", "");
    }

    private static String capitalize(String text) {
        StringBuilder out = new StringBuilder();
        for (String word : text.split(" ")) {
            out.append(out.length() > 0 ? " " : "").append(word.isEmpty() ? "" : word.substring(0, 1).toUpperCase() + word.substring(1));
        }
        return out.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static int intParam(Map<String, String> query, String name, int fallback) {
        String value = query.getOrDefault(name, "");
        return value.matches("[0-9]{1,6}") ? Integer.parseInt(value) : fallback;
    }

    private static Map<String, String> params(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            try {
                value = URLDecoder.decode(value, StandardCharsets.UTF_8.name());
            } catch (IllegalArgumentException | IOException e) {
                // A stray "%" in typed text: the value stays as sent.
            }
            params.putIfAbsent(name, value);
        }
        return params;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        String body = new String(out.toByteArray(), StandardCharsets.UTF_8);
        return body.trim().isEmpty() ? "{}" : body;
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
