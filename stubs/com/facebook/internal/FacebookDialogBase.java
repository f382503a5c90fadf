/*
 * Stand-in for the Facebook SDK's common base of its share dialogs (ShareDialog, MessageDialog).
 * It is a stand-in because the served SDK needs support libraries newer than the ones this app
 * builds with, and there is no Facebook or Messenger app here: a dialog reports that it cannot show.
 */
package com.facebook.internal;

import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

/**
 * A dialog that hands content to another app. With no such app here, it can show nothing.
 */
public class FacebookDialogBase {

    private FacebookCallback<Sharer.Result> callback;

    /**
     * No content type can be shown here.
     */
    public static boolean canShow(Class<?> contentType) {
        return false;
    }

    /**
     * No share screen opens here, so no activity result comes back under requestCode; the
     * callback is kept for show().
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback, int requestCode) {
        this.callback = callback;
    }

    /**
     * Nothing can show the content, so the registered callback hears an error through the main
     * looper.
     */
    public void show(ShareLinkContent content) {
        final FacebookCallback<Sharer.Result> target = callback;
        if (target == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.onError(new FacebookException("There is no app here to share the content with"));
            }
        });
    }
}
