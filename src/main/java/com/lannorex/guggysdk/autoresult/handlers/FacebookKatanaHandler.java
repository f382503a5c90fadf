package com.lannorex.guggysdk.autoresult.handlers;

import android.content.Context;
import android.view.inputmethod.InputConnection;

import com.lannorex.guggysdk.autoresult.KeyboardRequestConfiguration;
import com.lannorex.guggysdk.bll.Lannorex;

/**
 * Behaves like PasteURLHandler but appends a trailing space after the URL. Nothing is inserted
 * when no keyboard is registered or no input connection is bound.
 */
public class FacebookKatanaHandler extends PasteURLHandler {

    @Override
    public void handle(String result_url, String thumb_url, KeyboardRequestConfiguration config, Context context) {
        if (Lannorex.getKeyboard() == null) {
            return;
        }
        InputConnection inputConnection = Lannorex.getKeyboard().getCurrentInputConnection();
        if (inputConnection != null) {
            inputConnection.commitText(result_url + " ", 0);
        }
    }

}
