/*
 * Turns a long URL into a short one and caches the result per URL in CacheShortUrl. On a cache
 * miss it tries the app's own shortening endpoint, then TinyURL, then the Google URL shortener,
 * and the first non-null result wins. If all fail, the long URL itself is used. markToReset makes
 * the next getData call for one given URL skip its cached entry and shorten it again.
 */
package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Cache.Cache;
import com.nordero.chat.Cache.CacheShortUrl;
import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Http.HttpRequest;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsJSON;

import org.json.JSONObject;
import org.json.JSONTokener;

public class DataAccessLayerShortUrl extends DataAccessLayer {
    private static final String TAG = "DataAccessLayerShortUrl";
    /**
     * Holds at most one URL, and a new mark replaces the old one. It is volatile so that a mark
     * set on one thread is seen by getData on another.
     */
    private static volatile String markToReset = null;

    /**
     * Returns the cached short URL when present and not marked. Otherwise it runs the fallback
     * chain and upserts the result. When every service fails, the long URL itself is cached, and
     * it is returned until that URL is marked for reset.
     */
    public static String getData(String url) {
        Cache cache = CacheShortUrl.getInstance();
        JSONObject cacheItem = cache.get(url);
        String shortUrl = null;

        // With no mark set, url.equals(null) is false, so only a cache miss triggers the requests.
        if (null == cacheItem || url.equals(markToReset)) {
            // The mark is cleared before the requests, so only one refresh happens per mark.
            if (url.equals(markToReset)) {
                markToReset = null;
            }
            if (null == shortUrl) {
                shortUrl = getShortUrl(url);
            }
            if (null == shortUrl) {
                shortUrl = getTinyShortUrl(url);
            }
            if (null == shortUrl) {
                shortUrl = getGoogleShortUrl(url);
            }
            if (null == shortUrl) {
                shortUrl = url;
            }

            JSONObject response = new JSONObject();
            UtilsJSON.JSONObjectPut(response, "shortUrl", shortUrl);

            cache.upsert(url, response, false);

        } else {
            shortUrl = cacheItem.optString("shortUrl");
        }

        return shortUrl;
    }

    /**
     * Posts the long URL to the Google shortener with the API key from resources. A missing or
     * unparsable "response" string leaves js empty, so the result is null.
     */
    protected static String getGoogleShortUrl(String url) {
        String apiUrl = "https://www.googleapis.com/urlshortener/v1/url?key=" + Globals.context.getString(R.string.google_api_key);
        String quotaUser = "";
        String shortUrl = null;

        JSONObject params = new JSONObject();
        try {
            params.putOpt("longUrl", url);
            params.putOpt("quotaUser", quotaUser);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest httpRequest = new HttpRequest();
        JSONObject res = httpRequest.getData(apiUrl, params, 2, true, false);

        JSONObject js = new JSONObject();

        try {
            js = (JSONObject) new JSONTokener(res.optString("response")).nextValue();
        } catch (Exception e) {
        }

        // optString returns "", never null, so the length check is the test that decides.
        if (null != js && null != js.optString("id") && 0 < js.optString("id").length()) {
            shortUrl = js.optString("id");
        }

        return shortUrl;
    }

    protected static String getTinyShortUrl(String url) {
        String apiUrl = "http://tinyurl.com/api-create.php?url=" + url;
        HttpRequest httpRequest = new HttpRequest();
        JSONObject res = httpRequest.getData(apiUrl, null, 1, false, false);
        String shortUrl = null;

        if (null != res) {
            JSONObject error = res.optJSONObject("error");
            if (null == error) {
                String r = res.optString("response");
                if (r.startsWith("http://tinyurl.com/")) {
                    shortUrl = r;
                }
            }
        }

        return shortUrl;
    }

    /**
     * Asks the app's own service to shorten the URL. The "url" value is used only when the answer
     * has success set to true, otherwise the result is null.
     */
    protected static String getShortUrl(String url) {
        String apiUrl = "https://apis.chatservice.example/v4/s/create";
        String shortUrl = null;

        JSONObject params = new JSONObject();
        try {
            params.put("userId", Utils.getUserId());
            params.putOpt("url", url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpJson httpRequest = new HttpJson(false,false);

        JSONObject res = httpRequest.getData(apiUrl, params);

        if (null != res && res.optBoolean("success", false)) {
            shortUrl = res.optString("url");
        }

        return shortUrl;
    }

    /**
     * Reads the cache without any network call, returning null when the URL has no entry.
     */
    public static JSONObject getDataFromCache(String url) {
        Cache cache = CacheShortUrl.getInstance();

        JSONObject cacheItem = cache.get(url);

        return cacheItem;
    }

    /**
     * Makes the next getData call for this exact URL bypass its cached entry.
     */
    public static void markToReset(String url) {
        markToReset = url;
    }
}
