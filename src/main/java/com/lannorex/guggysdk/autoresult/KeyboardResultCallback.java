/*
 * Delivers a finished result to the app being typed into. It first clears text around the cursor
 * through the keyboard's current input connection. It then instantiates the handler class named in
 * the configuration and passes it both URLs, the configuration and the context.
 */
package com.lannorex.guggysdk.autoresult;

import android.content.Context;
import android.inputmethodservice.InputMethodService;
import android.view.inputmethod.InputConnection;

import com.lannorex.guggysdk.autoresult.handlers.IResultHandler;
import com.lannorex.guggysdk.bll.Lannorex;
import com.lannorex.guggysdk.consts.RequestType;
import com.lannorex.guggysdk.interfaces.IFourParamsCallback;

public class KeyboardResultCallback  implements IFourParamsCallback<String, String, KeyboardRequestConfiguration, Context> {
    private RequestType type;

    public KeyboardResultCallback() {
        // This is the request type until setType replaces it.
        this.type = RequestType.Animated;
    }

    public KeyboardResultCallback setType(RequestType requestType) {
        this.type = requestType;

        return this;
    }

    public void onComplete(String fullUrl, String thumbUrl, KeyboardRequestConfiguration config, Context context) {
        InputMethodService service = Lannorex.getKeyboard();
        // With no keyboard service or no input connection, the clearing is skipped, but the
        // handler below still runs.
        if (service != null) {
            InputConnection con = service.getCurrentInputConnection();
            if (con != null) {
                // Clear the text around the cursor before the result is delivered
                con.deleteSurroundingText(1000, 1000);
                con.commitText("", 0);
            }
        }

        try {
            // A new handler is created by reflection on every call. Only the two reflection
            // exceptions are caught; on either one the stack trace is printed and the result is
            // not delivered.
            IResultHandler handler = (IResultHandler) config.getHandler().newInstance();
            handler.handle(fullUrl, thumbUrl, config, context);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public void onError(Exception e) {
    }
}
