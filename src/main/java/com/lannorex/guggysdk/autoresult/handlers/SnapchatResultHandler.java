/*
 * Fills the base share intent as a single ACTION_SEND with the parsed result URL as EXTRA_STREAM
 * and ignores the thumbnail.
 */
package com.lannorex.guggysdk.autoresult.handlers;

import android.content.Intent;
import android.net.Uri;

import com.lannorex.guggysdk.autoresult.KeyboardRequestConfiguration;

public class SnapchatResultHandler extends BaseShareIntentHandler {

    @Override
    protected void handleIntent(Intent sendIntent, KeyboardRequestConfiguration config, String result_url, String thumb_url) {
        sendIntent.setAction(Intent.ACTION_SEND);
        // Besides the new task and URI read grant, these flags keep the target out of recents,
        // close activities above an existing instance of it and forward any result to the original
        // caller.
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
                | Intent.FLAG_ACTIVITY_FORWARD_RESULT
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(result_url));
    }
}
