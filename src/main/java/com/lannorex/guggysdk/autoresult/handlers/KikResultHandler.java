/*
 * Opens KikShareActivity with the result and thumbnail URLs as RESULT_URL and THUMB_URL extras,
 * without first checking that the activity resolves.
 */
package com.lannorex.guggysdk.autoresult.handlers;

import android.content.Context;
import android.content.Intent;

import com.lannorex.guggysdk.autoresult.KeyboardRequestConfiguration;
import com.lannorex.guggysdk.kik.KikShareActivity;

public class KikResultHandler implements IResultHandler{

    @Override
    public void handle(String result_url, String thumb_url, KeyboardRequestConfiguration config, Context context) {
        Intent intent = new Intent(context, KikShareActivity.class);
        intent.putExtra("RESULT_URL", result_url);
        intent.putExtra("THUMB_URL", thumb_url);
        // Android requires NEW_TASK when starting an activity from a non-activity context, such as
        // an application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
