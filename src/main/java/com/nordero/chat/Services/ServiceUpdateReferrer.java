/*
 * Reads the install referrer string saved in local storage, parses it as JSON and passes the
 * object to DataAccessLayerReferrer.getData with the application context. A null intent, a missing
 * stored value or an unparseable value ends the call without sending anything.
 */
package com.nordero.chat.Services;

import android.app.IntentService;
import android.content.Intent;

import com.nordero.chat.DataAccessLayer.DataAccessLayerReferrer;
import com.nordero.chat.Utils.UtilsLocalStorage;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ServiceUpdateReferrer extends IntentService {

    public ServiceUpdateReferrer() {
        // IntentService uses this name for its worker thread, so onHandleIntent runs off the main
        // thread.
        super(ServiceUpdateReferrer.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            JSONObject referrerObj = null;
            String referrer = UtilsLocalStorage.getLocalStorageString(getApplicationContext(),
                    "install", "referrer", null);
            if (referrer != null)
                try {
                    // If the stored text parses to something other than a JSON object, the cast
                    // throws ClassCastException, which this catch also handles, so referrerObj
                    // stays null.
                    referrerObj = (JSONObject) new JSONTokener(referrer).nextValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            // Only a successfully parsed object reaches the data layer; every failure path above
            // leaves referrerObj null.
            if (referrerObj != null)
                DataAccessLayerReferrer.getData(getApplicationContext(), referrerObj);
        }
    }
}
