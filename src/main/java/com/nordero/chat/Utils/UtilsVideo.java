/*
 * Re-encodes a video from a content URI to a smaller H.264 format with MediaTranscoder, and grabs
 * still frames from videos. createScaledVideo opens the source, takes an early frame as a preview
 * and starts the transcode with Android360pFormatStrategy. It reports to the caller's pubsub with
 * arrays of progress, status, exception and bitmap. The most recent transcode future is kept in a
 * shared static so that cancelVideo can stop it.
 */
package com.nordero.chat.Utils;

import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.nordero.chat.Activities.ChatMahal;
import com.nordero.chat.PubSub.PubSubRunnable;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.concurrent.Future;

import net.ypresto.androidtranscoder.MediaTranscoder;
import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

public class UtilsVideo {

    private static final String TAG = "UtilsVideo";
    /**
     * Status codes sent as the second element of each pubsub array.
     */
    public static int FINISHED = 1;
    public static int CANCELED = 2;
    public static int RUNNING = 0;
    public static int EXCEPTION = 3;

    /**
     * Future of the last transcode started; each successful createScaledVideo call replaces it.
     */
    private static Future<Void> mFuture;

    public static void cancelVideo() {
       mFuture.cancel(true);
    }

    public static Future<Void> createScaledVideo(String videoUri, String localVideoUri, final PubSubRunnable pubsub) throws  IOException{
        ParcelFileDescriptor parcelFileDescriptor = null;
        Future<Void> future = null;

        try {
            // The read-only descriptor stays open during transcoding. It is closed by the
            // completed, canceled or failed callback, or in the catch below if setup fails.
            parcelFileDescriptor = ChatMahal.getInstance().getApplicationContext().getContentResolver().openFileDescriptor(Uri.parse(videoUri), "r");
            final FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            // A one-element array lets the listener clear the frame, so only the first progress
            // update carries the preview. A failure passes the preview on only if no progress
            // update came first.
            final Bitmap[] bitmap = new Bitmap[1];
            final  ParcelFileDescriptor finalParcelFileDescriptor = parcelFileDescriptor;

            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                mediaMetadataRetriever.setDataSource(fileDescriptor);
                // Frame near 1000 microseconds into the video, used as the preview; it may be
                // null.
                bitmap[0] = mediaMetadataRetriever.getFrameAtTime( 1000 );
            } finally {
                mediaMetadataRetriever.release();
            }
            UtilsDebug.logD(TAG," file descriptor " + fileDescriptor.valid() );

            future = MediaTranscoder.getInstance().transcodeVideo(fileDescriptor, localVideoUri,createAndroid360pStrategy(), new MediaTranscoder.Listener() {
                @Override
                public void onTranscodeProgress(double progress) {
                    UtilsDebug.logD(TAG,"onTranscodeProgress " + progress );
                    // Array layout: progress as a float, then status, then the exception or null,
                    // then the preview bitmap or null.
                    pubsub.run(new Object[]{(float) progress, RUNNING,null, bitmap[0] });
                    if (bitmap[0] != null) {
                        bitmap[0] = null;
                    }
                }
                @Override
                public void onTranscodeCompleted() {
                    UtilsDebug.logD(TAG,"onTranscodeCompleted");
                    // Completion always reports progress 1 with FINISHED, while cancel and failure
                    // report 0.
                    pubsub.run(new Object[]{ 1f, FINISHED,null,null});
                    try {
                        finalParcelFileDescriptor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onTranscodeCanceled() {
                    UtilsDebug.logD(TAG,"onTranscodeCanceled");
                    pubsub.run(new Object[]{ 0f, CANCELED,null,null});
                    try{
                        finalParcelFileDescriptor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onTranscodeFailed(Exception exception) {
                    UtilsDebug.logD(TAG,"onTranscodeFailed" + exception.getCause());
                    UtilsDebug.logD(TAG,"onTranscodeFailed" + exception.getClass().getName());
                    pubsub.run(new Object[]{ 0f, EXCEPTION,exception,bitmap[0]});
                    try {
                        finalParcelFileDescriptor.close();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            mFuture = future;
        } catch(Exception e) {
            // Any setup failure is only logged. The descriptor is closed, the returned future is
            // null and mFuture keeps its earlier value.
            UtilsDebug.logD(TAG, e.getMessage());
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException closeException) {
                    UtilsDebug.logD(TAG, closeException.getMessage());
                }
            }
        }

        return future;
    }

    public static MediaFormatStrategy createAndroid360pStrategy(){
        return new Android360pFormatStrategy();
    }

    /**
     * Picks the output video format from the source dimensions. Instances come only from
     * createAndroid360pStrategy, through the private constructor.
     */
    static class Android360pFormatStrategy implements MediaFormatStrategy {

        private static final String TAG = "360pFormatStrategy";
        public static final int AUDIO_BITRATE_AS_IS = -1;
        public static final int AUDIO_CHANNELS_AS_IS = -1;
        private static final int LONGER_LENGTH = 854;
        private static final int LONGER_LENGTH_LOWER = 640;

        private static final int SHORTER_LENGTH = 480;

        private static final int DEFAULT_VIDEO_BITRATE = 2459520;

        private Android360pFormatStrategy() {}

        @Override
        public MediaFormat createVideoOutputFormat(MediaFormat inputFormat) {
            MediaFormat format = null;

            int width = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
            int height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
            UtilsDebug.logD(TAG , " video format received is width:" + width+ " height:"+ height);
            int longer, shorter, outWidth, outHeight;
            // The long side becomes 854 when the aspect ratio exceeds 1.4, otherwise 640, and the
            // short side becomes 480. Example: 1920x1080 has ratio 1.78 and gives 854x480, while
            // 1440x1080 has ratio 1.33 and gives 640x480. Portrait input swaps width and height.
            if (width >= height) {
                longer = width; shorter = height;
                outWidth = ((float) longer / shorter > 1.4f) ? LONGER_LENGTH : LONGER_LENGTH_LOWER ; outHeight = SHORTER_LENGTH;
            } else {
                longer = height; shorter = width;
                outWidth = SHORTER_LENGTH; outHeight = ((float) longer / shorter > 1.4f) ? LONGER_LENGTH : LONGER_LENGTH_LOWER;
            }

            // A null format means no re-encode, so sources whose short side is 480 or less, such
            // as 640x360, keep their size.
            if (shorter <= SHORTER_LENGTH) {
                UtilsDebug.logD(TAG, "This video is less or equal to 360p, pass-through. (" + width + "x" + height + ")");
            } else {
                // On devices whose model starts with this prefix and that run KitKat or older,
                // transcoding is skipped and null is returned whatever the size.
                if (Build.MODEL.startsWith("SM-N900") && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    UtilsDebug.logD(TAG,"bug in note 3 no transcode");
                } else {
                    UtilsDebug.logD(TAG,"transcoding  (" + outWidth + "x" + outHeight + ") " + DEFAULT_VIDEO_BITRATE );
                    // H.264 output at the fixed bitrate and 30 frames per second, with a key frame
                    // every 10 seconds and surface input color format for the encoder.
                    format = MediaFormat.createVideoFormat("video/avc", outWidth, outHeight);
                    format.setInteger(MediaFormat.KEY_BIT_RATE, DEFAULT_VIDEO_BITRATE);
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
                    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                }
            }
            return format;
        }

        @Override
        public MediaFormat createAudioOutputFormat(MediaFormat inputFormat) {
            // Returns null, the same value the video method uses for pass-through.
            return null;
        }
    }

    /**
     * time is in microseconds. The retriever is released and the descriptor closed in nested
     * finally blocks, and any exception yields null.
     */
    public static Bitmap getBitmapFrameFromVideo( String filePath , long time) {
        Bitmap bitmap = null;
        try {
            ParcelFileDescriptor parcelFileDescriptor = UtilsMedia.getParcelFileDescriptor( filePath);
            try {
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                try {
                    mediaMetadataRetriever.setDataSource(fileDescriptor);
                    bitmap = mediaMetadataRetriever.getFrameAtTime( time );
                } finally {
                    mediaMetadataRetriever.release();
                }
            } finally {
                parcelFileDescriptor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;

    }

}
