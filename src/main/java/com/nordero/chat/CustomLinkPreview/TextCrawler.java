package com.nordero.chat.CustomLinkPreview;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a web page and reads what a link preview needs: title, description, images and the
 * site's name. The fetch runs on its own thread.
 */
public class TextCrawler {

    private static final String TAG = "TextCrawler";

    private static final int TIMEOUT = 15 * 1000;
    private static final int MAX_REDIRECTS = 5;

    private static final Pattern PATTERN_META = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern PATTERN_IMG = Pattern.compile("<img\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern PATTERN_TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern PATTERN_ATTRIBUTE = Pattern.compile("([a-zA-Z_:-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))");
    private static final Pattern PATTERN_CHARSET = Pattern.compile("charset=[\"']?([a-zA-Z0-9_-]+)", Pattern.CASE_INSENSITIVE);

    /**
     * onPre is called at once on the calling thread. onPos is called on the crawler's thread with
     * a SourceContent that is never null; isNull is true when the page could not be fetched or
     * gave neither a title, a description nor an image.
     */
    public void makePreview(final LinkPreviewCallback callback, final String url) {
        callback.onPre();

        new Thread(new Runnable() {
            @Override
            public void run() {
                SourceContent sourceContent = crawl(url);

                boolean isNull = sourceContent.getFinalUrl().isEmpty() ||
                        (sourceContent.getTitle().isEmpty() && sourceContent.getDescription().isEmpty() && sourceContent.getImages().isEmpty());

                callback.onPos(sourceContent, isNull);
            }
        }, TAG).start();
    }

    private SourceContent crawl(String url) {
        SourceContent sourceContent = new SourceContent();

        if (url == null || url.trim().isEmpty()) {
            return sourceContent;
        }

        // A typed link such as "example.com/page" has no scheme; http is assumed.
        String address = url.trim();
        if (!address.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) {
            address = "http://" + address;
        }

        HttpURLConnection connection = null;

        try {
            URL currentUrl = new URL(address);

            // Redirects are followed here because HttpURLConnection does not follow a change of
            // protocol, such as http to https.
            for (int i = 0; ; i++) {
                connection = (HttpURLConnection) currentUrl.openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36");
                connection.setRequestProperty("Accept", "text/html,application/xhtml+xml,*/*");

                int responseCode = connection.getResponseCode();
                String location = connection.getHeaderField("Location");

                boolean isRedirect = (responseCode >= 300 && responseCode < 400 && location != null);
                if (!isRedirect) {
                    break;
                }
                if (i >= MAX_REDIRECTS) {
                    throw new IOException("Too many redirects");
                }

                currentUrl = new URL(currentUrl, location);
                connection.disconnect();
                connection = null;
            }

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return sourceContent;
            }

            String finalUrl = currentUrl.toString();
            sourceContent.setFinalUrl(finalUrl);
            sourceContent.setUrl(finalUrl);
            sourceContent.setCannonicalUrl(currentUrl.getHost());

            String contentType = connection.getContentType();
            String mimeType = (contentType != null) ? contentType.toLowerCase() : "";

            // A link straight to a picture previews as that picture.
            if (mimeType.startsWith("image/")) {
                sourceContent.getImages().add(finalUrl);
                return sourceContent;
            }

            if (!mimeType.isEmpty() && !mimeType.contains("html")) {
                return sourceContent;
            }

            byte[] body = readAll(connection.getInputStream());
            String html = new String(body, getCharset(contentType, body));

            parseHtml(html, currentUrl, sourceContent);
        } catch (Exception e) {
            e.printStackTrace();
            sourceContent.setFinalUrl("");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return sourceContent;
    }

    private void parseHtml(String html, URL pageUrl, SourceContent sourceContent) {
        String ogTitle = null;
        String ogDescription = null;
        String description = null;
        String ogImage = null;
        String ogUrl = null;

        Matcher metaMatcher = PATTERN_META.matcher(html);
        while (metaMatcher.find()) {
            String tag = metaMatcher.group();
            String key = getAttribute(tag, "property");
            if (key == null) {
                key = getAttribute(tag, "name");
            }
            String content = getAttribute(tag, "content");

            if (key == null || content == null) {
                continue;
            }

            // The first value of each kind wins.
            key = key.toLowerCase();
            if (key.equals("og:title") && ogTitle == null) {
                ogTitle = content;
            } else if (key.equals("og:description") && ogDescription == null) {
                ogDescription = content;
            } else if (key.equals("description") && description == null) {
                description = content;
            } else if ((key.equals("og:image") || key.equals("og:image:url")) && ogImage == null) {
                ogImage = content;
            } else if (key.equals("og:url") && ogUrl == null) {
                ogUrl = content;
            }
        }

        String title = ogTitle;
        if (title == null) {
            Matcher titleMatcher = PATTERN_TITLE.matcher(html);
            if (titleMatcher.find()) {
                title = titleMatcher.group(1);
            }
        }

        sourceContent.setTitle(decode(title));
        sourceContent.setDescription(decode(ogDescription != null ? ogDescription : description));

        if (ogUrl != null && !ogUrl.trim().isEmpty()) {
            try {
                sourceContent.setUrl(new URL(pageUrl, decode(ogUrl)).toString());
            } catch (Exception e) {
                // Not an address; the page address stays.
            }
        }

        List<String> images = new ArrayList<>();
        addImage(images, pageUrl, ogImage);

        Matcher imgMatcher = PATTERN_IMG.matcher(html);
        while (imgMatcher.find()) {
            addImage(images, pageUrl, getAttribute(imgMatcher.group(), "src"));
        }

        sourceContent.setImages(images);
    }

    /**
     * Adds the image made absolute against the page address. Empty values, inline data images
     * and repeats are skipped.
     */
    private static void addImage(List<String> images, URL pageUrl, String image) {
        if (image == null) {
            return;
        }

        image = Html.fromHtml(image).toString().trim();
        if (image.isEmpty() || image.toLowerCase().startsWith("data:")) {
            return;
        }

        try {
            String absolute = new URL(pageUrl, image).toString();
            if (!images.contains(absolute)) {
                images.add(absolute);
            }
        } catch (Exception e) {
            // Not an address; skipped.
        }
    }

    /**
     * Returns the value of the attribute in the tag, or null when the tag does not have it.
     */
    private static String getAttribute(String tag, String name) {
        Matcher matcher = PATTERN_ATTRIBUTE.matcher(tag);
        while (matcher.find()) {
            if (matcher.group(1).equalsIgnoreCase(name)) {
                if (matcher.group(3) != null) {
                    return matcher.group(3);
                }
                if (matcher.group(4) != null) {
                    return matcher.group(4);
                }
                return matcher.group(5);
            }
        }
        return null;
    }

    /**
     * Turns entities such as "&amp;" into text and folds white space. null gives "".
     */
    private static String decode(String text) {
        if (text == null) {
            return "";
        }
        return Html.fromHtml(text).toString().replaceAll("\\s+", " ").trim();
    }

    /**
     * The charset comes from the Content-Type header, else from a meta tag near the top of the
     * page, else UTF-8.
     */
    private static Charset getCharset(String contentType, byte[] body) {
        String name = null;

        if (contentType != null) {
            Matcher matcher = PATTERN_CHARSET.matcher(contentType);
            if (matcher.find()) {
                name = matcher.group(1);
            }
        }

        if (name == null) {
            String head = new String(body, 0, Math.min(body.length, 2048), Charset.forName("ISO-8859-1"));
            Matcher matcher = PATTERN_CHARSET.matcher(head);
            if (matcher.find()) {
                name = matcher.group(1);
            }
        }

        try {
            if (name != null) {
                return Charset.forName(name);
            }
        } catch (Exception e) {
            // Unknown charset name; UTF-8 below.
        }

        return Charset.forName("UTF-8");
    }

    private static byte[] readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
        } finally {
            inputStream.close();
        }
        return outputStream.toByteArray();
    }
}
