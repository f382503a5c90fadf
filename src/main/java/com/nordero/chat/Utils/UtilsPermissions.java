/*
 * Narrows a list of runtime permissions down to those not yet granted and passes a request for
 * them to the system, doing nothing on null input.
 */
package com.nordero.chat.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class UtilsPermissions {
    static String TAG = "UtilsPermissions";

    /**
     * Returns null when either argument is null and an empty array when every permission is
     * granted, so callers can skip the request when the length is 0.
     */
    public static String[] getNeededPermissions(Context context, String... permissions) {
        if (null == context || null == permissions) return null;

        List<String> neededPermissions = new ArrayList<>();

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) neededPermissions.add(permission);
        }

        return neededPermissions.toArray(new String[neededPermissions.size()]);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int code) {
        if (null == activity || null == permissions) return;

        ActivityCompat.requestPermissions(activity, permissions, code);
    }
}
