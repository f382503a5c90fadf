/*
 * Stand-in for com.facebook.share.widget.MessageDialog (Facebook SDK).
 * It is a stand-in because the served SDK needs support libraries newer than the ones this app
 * builds with, and there is no Messenger app here: the dialog reports that it cannot show.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.internal.FacebookDialogBase;

/**
 * Shares content as a message. With no Messenger app to hand it to, it can show nothing.
 */
public class MessageDialog extends FacebookDialogBase {

    /**
     * The dialog would open over activity; nothing opens here.
     */
    public MessageDialog(Activity activity) {
    }
}
