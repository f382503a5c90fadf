/*
 * Fills the base share intent as ACTION_SEND_MULTIPLE with a one-element EXTRA_STREAM list holding
 * the parsed result URL. It adds the new-task and URI read-grant flags and ignores the thumbnail.
 */
package com.lannorex.guggysdk.autoresult.handlers;

import android.content.Intent;
import android.net.Uri;

import com.lannorex.guggysdk.autoresult.KeyboardRequestConfiguration;

import java.util.ArrayList;

public class ShareIntentHandlerMultiple extends BaseShareIntentHandler {

    @Override
    protected void handleIntent(Intent sendIntent, KeyboardRequestConfiguration config, String result_url, String thumb_url) {
        ArrayList<Uri> imageUris = new ArrayList<Uri>();
        imageUris.add(Uri.parse(result_url));

        sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        // The read grant lets the receiver open the stream when it is a content URI from the local
        // URI modes.
        sendIntent.addFlags(   Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
