package com.lannorex.guggysdk.autoresult.handlers;

import android.content.Intent;
import android.net.Uri;

import com.lannorex.guggysdk.autoresult.KeyboardRequestConfiguration;

public class ShareIntentHandlerSingle extends BaseShareIntentHandler {

    @Override
    protected void handleIntent(Intent sendIntent, KeyboardRequestConfiguration config, String result_url, String thumb_url) {
        // With ACTION_SEND, EXTRA_STREAM holds the one result Uri, a file:// or content:// URI
        // depending on the config's URI mode.
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(result_url));
        // NEW_TASK allows starting from the keyboard's non-activity context. The read grant lets
        // the receiver open a content URI.
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
