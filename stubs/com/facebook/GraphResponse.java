/*
 * Stand-in for com.facebook.GraphResponse (Facebook SDK).
 * It is a stand-in because the served SDK needs support libraries newer than the ones this app
 * builds with, and there is no Facebook service here.
 */
package com.facebook;

import org.json.JSONObject;

/**
 * The answer to a Graph request: a JSON object, or null when there is none.
 */
public class GraphResponse {

    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }
}
