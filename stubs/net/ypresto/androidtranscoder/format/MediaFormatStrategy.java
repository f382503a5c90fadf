/*
 * Stand-in for net.ypresto.androidtranscoder.format.MediaFormatStrategy (Android transcoder
 * library). It is a stand-in because the transcoder library is not served.
 */
package net.ypresto.androidtranscoder.format;

import android.media.MediaFormat;

/**
 * Chooses the output formats for an input; null means the track is passed through as it is.
 */
public interface MediaFormatStrategy {

    MediaFormat createVideoOutputFormat(MediaFormat inputFormat);

    MediaFormat createAudioOutputFormat(MediaFormat inputFormat);
}
