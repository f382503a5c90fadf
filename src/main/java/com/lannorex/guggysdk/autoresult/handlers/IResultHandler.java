/*
 * Contract for delivering a result URL and its thumbnail URL to a target app.
 */
package com.lannorex.guggysdk.autoresult.handlers;

import android.content.Context;

import com.lannorex.guggysdk.autoresult.KeyboardRequestConfiguration;

public interface IResultHandler {

    void handle(String result_url, String thumb_url, KeyboardRequestConfiguration config, Context context);
}
