/*
 * Reads the whole text of the field the keyboard is attached to through an extracted-text request.
 * It returns null when there is no keyboard service, no input connection or no extracted text.
 */
package com.lannorex.guggysdk.autoresult;

import android.inputmethodservice.InputMethodService;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import com.lannorex.guggysdk.bll.Lannorex;
import com.lannorex.guggysdk.interfaces.IRetrieveTextCallback;

public class KeyboardRetrieveTextCallback implements IRetrieveTextCallback {

    public String getText() {
        String temp = null;
        InputMethodService service = Lannorex.getKeyboard();
        if (service == null) {
            return null;
        }

        InputConnection con = service.getCurrentInputConnection();
        if (con != null) {
            ExtractedText txt = con.getExtractedText(new ExtractedTextRequest(), 0);
            // Only a plain String is returned; text held in any other CharSequence type, such as
            // styled text, yields null.
            if (txt != null && txt.text!= null && txt.text instanceof String) {
                temp = (String) txt.text;
            }
        }

        return temp;
    }
}
