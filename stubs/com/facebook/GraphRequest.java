/*
 * Stand-in for com.facebook.GraphRequest (Facebook SDK).
 * It is a stand-in because the served SDK needs support libraries newer than the ones this app
 * builds with, and there is no Facebook service or account here: every request is answered
 * with no data, as for a user who is not signed in.
 */
package com.facebook;

import android.os.Bundle;

/**
 * A request for the signed-in user's data.
 */
public class GraphRequest {

    /**
     * Told the response when the request has run.
     */
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final Callback callback;

    /**
     * The path, parameters and method are not kept: there is no service to send them to.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.callback = callback;
    }

    /**
     * Runs on the calling thread and calls the callback before returning. No account can be
     * signed in here, so the response carries no JSON.
     */
    public GraphResponse executeAndWait() {
        GraphResponse response = new GraphResponse(null);
        if (callback != null) callback.onCompleted(response);
        return response;
    }
}
