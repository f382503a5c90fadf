/*
 * Resolves a short link into a JSON object of invitation fields by requesting it once, taking the
 * redirect target from the Location header and copying eight named query parameters from that
 * target. All the work happens inside a single promise step that is started at once, and the
 * promise is handed back so callers can attach further steps that receive the JSON object.
 */
package com.nordero.chat.Misc;

import android.net.Uri;

import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.Utils.UtilsJSON;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ShortUrlPreview
{
    /**
     * Simple name of the enclosing class, obtained through an anonymous inner class so no class
     * literal has to be written.
     */
    private static final String TAG = new Object() {}.getClass().getEnclosingClass().getSimpleName();

    public static Promise getShortUrlPreview(String _url)
    {
        final String url = _url;

        final Promise promise = new Promise();

        // The returned promise runs this step and completes with the parsed fields, or rejects
        // when the request fails. Callers get it before the request has run.
        promise.then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] params) throws Exception {
                // Read the redirect target of the short url without following it
                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                con.setInstanceFollowRedirects(false);
                con.setRequestProperty("User-agent", System.getProperty("http.agent"));

                String location;
                try {
                    // Sends the request; the status code is ignored, and only the header read next
                    // matters.
                    con.getResponseCode();
                    location = con.getHeaderField("location");
                } finally {
                    con.disconnect();
                }

                Uri uri = Uri.parse( location );
                // A parameter missing from the target comes back as null, and that null is what
                // goes into the JSON under its key.
                JSONObject jbody = UtilsJSON.createJSONObjectFromList(
                        "activityName", uri.getQueryParameter("activityName"),
                        "chatToken", uri.getQueryParameter("chatToken"),
                        "title", uri.getQueryParameter("title"),
                        "icon", uri.getQueryParameter("icon"),
                        "invitedBy", uri.getQueryParameter("invitedBy"),
                        "feedId", uri.getQueryParameter("feedId"),
                        "webViewTitle", uri.getQueryParameter("webViewTitle"),
                        "chatType", uri.getQueryParameter("chatType")
                );

                return jbody;
            }
        }).fulfill(null);

        return promise;
    }
}
