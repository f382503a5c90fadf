/*
 * Builds an Android share intent aimed at the target app's package, typed video/mp4 when the
 * configured animated format is MP4 and image/gif otherwise. A subclass then fills in the action,
 * extras and flags through handleIntent, and the intent is started only if some activity resolves
 * it.
 */
package com.lannorex.guggysdk.autoresult.handlers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.lannorex.guggysdk.autoresult.KeyboardRequestConfiguration;
import com.lannorex.guggysdk.consts.FileFormatEnum;

import java.util.List;

public abstract class BaseShareIntentHandler implements IResultHandler {

    @Override
    public void handle(String result_url, String thumb_url, KeyboardRequestConfiguration config, Context context) {
        Intent sendIntent = new Intent();
        String type = "image/gif";
        if (config.fileFormatAnimated()== FileFormatEnum.MP4) type="video/mp4";
        sendIntent.setType(type);

        sendIntent.setPackage(config.getPackageName());

        // The hook runs after the type and package are set, so the resolution check below sees the
        // finished intent.
        handleIntent(sendIntent, config, result_url, thumb_url);

        // Verify that the intent will resolve to an activity
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(sendIntent, 0);
        // If nothing matches, for example when the target app is not installed, nothing starts and
        // no error is reported.
        if (activities.size() > 0) {
            context.startActivity(sendIntent); //start the activity
        }
    }

    protected abstract void handleIntent(Intent sendIntent, KeyboardRequestConfiguration config, String result_url, String thumb_url);
}
