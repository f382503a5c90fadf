/*
 * Reports a view of app content to the Google App Indexing API, pairing a web URL with an app
 * deep-link URI that share the same urlParams suffix. init builds the client. start connects it
 * and begins a view action, and stop ends the matching action and disconnects. For the actions to
 * match, stop needs the same client, urlParams and title that start received.
 */
package com.nordero.chat.Utils;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

public class UtilsGoogleIndexing {

    private static String TAG = "UtilsGoogleIndexing";
    private static final String APP_URI = "android-com.nordero.chat://com.nordero.chat/demovendor/sharse.demovendor.example/demochat/";
    private static final String WEB_URL = "http://shares.demovendor.example/demochat/";

    public static GoogleApiClient init(Context context) {
        return new GoogleApiClient.Builder(context).addApi(AppIndex.API).build();
    }

    public static void start(GoogleApiClient googleApiClient, String urlParams, String title) {

        // Keeps at most the first 50000 characters of the title. A 120-character title is
        // unchanged, and a 60000-character one is cut to 50000. A null title throws
        // NullPointerException here.
        title = title.substring(0, Math.min(50000, title.length()));
        Uri app_uri = Uri.parse(APP_URI + urlParams);
        Uri web_url = Uri.parse(WEB_URL + urlParams);

        googleApiClient.connect();

        Action viewAction = Action
                .newAction(Action.TYPE_VIEW, title, web_url, app_uri);

        AppIndex.AppIndexApi.start(googleApiClient, viewAction);
    }

    public static void stop(GoogleApiClient googleApiClient, String urlParams, String title) {
        title = title.substring(0, Math.min(50000, title.length()));
        Uri app_uri = Uri.parse(APP_URI + urlParams);
        Uri web_url = Uri.parse(WEB_URL + urlParams);

        Action viewAction = Action
                .newAction(Action.TYPE_VIEW, title, web_url, app_uri);

        AppIndex.AppIndexApi.end(googleApiClient, viewAction);
        googleApiClient.disconnect();
    }
}
