/*
 * Fetches a preview of a web page through TextCrawler and fulfils the returned Promise with a JSON
 * object holding the origin URL, resolved URL, canonical URL, title, description and first image.
 * When the crawler finds nothing, the promise is fulfilled with null. The page URL and image URL
 * are resolved against the requested URL, so relative links become absolute.
 */
package com.nordero.chat.Misc;

import android.util.Log;

import com.nordero.chat.CustomLinkPreview.LinkPreviewCallback;
import com.nordero.chat.CustomLinkPreview.SourceContent;
import com.nordero.chat.CustomLinkPreview.TextCrawler;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Utils.UtilsJSON;

import java.net.MalformedURLException;
import java.net.URL;

public class LinkPreview {

    private static final String TAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();

    public static Promise getLinkPreview(final String url) {
        final Promise callback = new Promise();
        TextCrawler crawler = new TextCrawler();

        crawler.makePreview(new LinkPreviewCallback() {
            @Override
            public void onPre() { }
            @Override
            public void onPos(SourceContent sourceContent, boolean isNull) {
                Object result = null;
                // A result needs a non-null source with a non-empty final URL; otherwise null is
                // passed on. Either way, this callback fulfils the promise.
                if (!isNull && !sourceContent.getFinalUrl().isEmpty()) {
                    String image = null;
                    // Only the first image is used; when there are none, image stays null.
                    if (sourceContent.getImages().size() > 0) {
                        image = sourceContent.getImages().get(0);
                    }
                    result = UtilsJSON.createJSONObjectFromList("originUrl", url,
                            "url", resolveUrl(url, sourceContent.getUrl()),
                            "cannonicalUrl", sourceContent.getCannonicalUrl(),
                            "title", sourceContent.getTitle(),
                            "description", sourceContent.getDescription(),
                            "image", resolveUrl(url, image));
                }
                Log.d(TAG, "result: " + result + ", sourceContent.getUrl(): " + sourceContent.getUrl() +
                        ", sourceContent.getCannonicalUrl(): " + sourceContent.getCannonicalUrl() +
                        ", sourceContent.getImages(): " + sourceContent.getImages());
                callback.fulfill(result);
            }
        }, url);

        return callback;
    }

    // Resolves a possibly relative URL against the base URL; falls back to the target as given
    private static String resolveUrl(String baseUrl, String targetUrl) {
        String result;
        try {
            URL u = new URL(baseUrl);
            // A target starting with a slash keeps the base's scheme and host and replaces its
            // path, while an absolute target keeps its own scheme and host.
            result = new URL(u, targetUrl).toString();
        } catch (MalformedURLException e) {
            result = targetUrl;
        }
        return result;
    }
}
