package com.lannorex.guggysdk.autoresult.handlers;

import android.content.Context;
import android.view.inputmethod.InputConnection;

import com.lannorex.guggysdk.autoresult.KeyboardRequestConfiguration;
import com.lannorex.guggysdk.bll.Lannorex;

public class PasteURLHandler implements IResultHandler {

    @Override
    public void handle(String result_url, String thumb_url, KeyboardRequestConfiguration config, Context context) {
        // Commits the URL as plain text into the focused field. Nothing happens when no keyboard is
        // registered or it has no active input connection.
        if (Lannorex.getKeyboard() == null) {
            return;
        }
        InputConnection inputConnection = Lannorex.getKeyboard().getCurrentInputConnection();
        if (inputConnection != null) {
            inputConnection.commitText(result_url, 0);
        }
    }
}
