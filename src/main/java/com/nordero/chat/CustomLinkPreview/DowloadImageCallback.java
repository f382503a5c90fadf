/*
 * Callback that delivers a loaded bitmap together with its target ImageView and source URL.
 */
package com.nordero.chat.CustomLinkPreview;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface DowloadImageCallback {
    void onLoaded(ImageView iv, Bitmap bmp, String url);
}
