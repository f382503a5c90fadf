// Stands in for the Kik messenger SDK's KikVideoMessage: the real one is a message for the Kik
// app, and the Kik app isn't on this machine. Only the members KikShareActivity calls are here,
// plus a getter the KikClient stand-in reads.
package com.lannorex.guggysdk.kik;

import android.content.Context;

/**
 * A video to send through Kik, by URL, with its preview image URL. Either may be null; the
 * stand-in keeps only the video URL.
 */
public class KikVideoMessage {
    private final String videoUrl;

    public KikVideoMessage(Context context, String videoUrl, String previewUrl) {
        this.videoUrl = videoUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }
}
