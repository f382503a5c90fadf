/*
 * Stand-in for com.facebook.share.widget.ShareDialog (Facebook SDK).
 * It is a stand-in because the served SDK needs support libraries newer than the ones this app
 * builds with, and there is no Facebook app here: the dialog reports that it cannot show.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.internal.FacebookDialogBase;

/**
 * Shares content as a post. With no Facebook app to hand it to, it can show nothing.
 */
public class ShareDialog extends FacebookDialogBase {

    /**
     * The dialog would open over activity; nothing opens here.
     */
    public ShareDialog(Activity activity) {
    }
}
