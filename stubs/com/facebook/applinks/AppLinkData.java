/*
 * Stand-in for com.facebook.applinks.AppLinkData (Facebook SDK).
 * It is a stand-in because the served SDK needs support libraries newer than the ones this app
 * builds with, and there is no Facebook service here to hold a deferred link, so the fetch
 * always answers with none.
 */
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

/**
 * A deep link that brought the user to install the app.
 */
public class AppLinkData {

    /**
     * Told the deferred link, or null when there is none.
     */
    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private final Uri targetUri;

    private AppLinkData(Uri targetUri) {
        this.targetUri = targetUri;
    }

    public Uri getTargetUri() {
        return targetUri;
    }

    /**
     * Answers on a background thread; there is never a deferred link here, so the handler gets
     * null.
     */
    public static void fetchDeferredAppLinkData(Context context, final CompletionHandler completionHandler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                completionHandler.onDeferredAppLinkDataFetched(null);
            }
        }, "AppLinkData").start();
    }
}
