/*
 * Sends a time log to the server in the background: the "timeLog" extra, a JSON array in string
 * form, is parsed, wrapped in an object under the key "timeLog" and passed to
 * DataAccessLayerLog.getData. A null intent does nothing.
 */
package com.nordero.chat.Services;

import android.app.IntentService;
import android.content.Intent;

import com.nordero.chat.DataAccessLayer.DataAccessLayerLog;
import com.nordero.chat.Utils.UtilsDebug;
import com.nordero.chat.Utils.UtilsJSON;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceTimeLog extends IntentService
{
    private static final String TAG = "ServiceTimeLog";

    public ServiceTimeLog()
    {
        super(ServiceTimeLog.class.getName());
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            String strTimeLog = intent.getStringExtra("timeLog");

            JSONArray timeLog = UtilsJSON.createJSONArray(strTimeLog);

            UtilsDebug.logD(TAG, "sending time log: " + timeLog);

            // send the time log information to the server
            JSONObject extra = new JSONObject();
            // The array is put as a JSON value, so it is sent nested rather than as an escaped
            // string.
            UtilsJSON.JSONObjectPut(extra, "timeLog", timeLog);

            DataAccessLayerLog.getData("timeLog", "com.nordero.chat", true, null, extra);
        }
    }
}
