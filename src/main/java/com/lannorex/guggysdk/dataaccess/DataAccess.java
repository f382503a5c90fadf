package com.lannorex.guggysdk.dataaccess;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lannorex.guggysdk.config.Configuration;
import com.lannorex.guggysdk.interfaces.ICallback;
import com.lannorex.guggysdk.util.GsonRequest;
import com.lannorex.guggysdk.util.NetUtils;

import java.util.HashMap;

/**
 * Data access layer for SDK, handles network communication, and JSON object deserialization
 */
public class DataAccess {

    /**
     * Method that actually sends the Lannorex creation request, and returns a response callback
     *
     * @param query    Input for the Lannorex
     * @param callback Action to perform when a request is complete or encountered an error
     */
    public static void createGug(String query, ICallback<LannorexResult> callback, HashMap<String, String> headers, HashMap<String, Object> params) {
        // Reads the static endpoint at call time, so changing it affects only later requests.
        createGug(query, callback, headers, params, Configuration.LANNOREX_URL_GUGGIFY);
    }

    /**
     * Method that actually sends the Lannorex creation request, and returns a response callback
     *
     * @param query    Input for the Lannorex
     * @param callback Action to perform when a request is complete or encountered an error
     * @param url      override for the guggify URL
     */
    private static void createGug(String query, ICallback<LannorexResult> callback, HashMap<String, String> headers, HashMap<String, Object> params, String url) {
        // A null or empty query sends nothing, and neither onComplete nor onError is ever called.
        if (query != null && !query.isEmpty()) {
            // The request is a POST to the given URL, with the parsed LannorexResult delivered to the
            // success listener.
            GsonRequest<LannorexResult> req = new GsonRequest<>(url, LannorexResult.class, Request.Method.POST, headers, params,
                    successCallback(callback), errorCallback(callback));
            NetUtils.request(req);
        }
    }

    /**
     * The VolleyError is passed through unchanged; a null callback would throw inside this
     * listener.
     */
    private static Response.ErrorListener errorCallback(final ICallback<LannorexResult> callback) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error);
            }
        };
    }

    /**
     * Hands the parsed result straight to onComplete, with no null check on lannorexResult.
     */
    private static Response.Listener<LannorexResult> successCallback(final ICallback<LannorexResult> callback) {
        return new Response.Listener<LannorexResult>() {
            @Override
            public void onResponse(LannorexResult lannorexResult) {
                callback.onComplete(lannorexResult);
            }
        };
    }
}
