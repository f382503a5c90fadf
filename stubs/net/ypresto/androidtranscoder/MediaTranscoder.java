/*
 * Stand-in for net.ypresto.androidtranscoder.MediaTranscoder (Android transcoder library).
 * It is a stand-in because the transcoder library is not served. This one does not re-encode: it copies the input file to the output on a background thread
 * (every track passed through as it is), so the upload goes on with the original video.
 */
package net.ypresto.androidtranscoder;

import android.os.Handler;
import android.os.Looper;

import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.channels.FileChannel;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Runs one copy per call, each on its own thread. The listener is called on the main looper.
 */
public class MediaTranscoder {

    private static final int BUFFER_SIZE = 64 * 1024;

    private static MediaTranscoder instance = null;

    /**
     * Told the progress and then exactly one outcome.
     */
    public interface Listener {
        /**
         * progress runs from 0 to 1.
         */
        void onTranscodeProgress(double progress);

        void onTranscodeCompleted();

        void onTranscodeCanceled();

        void onTranscodeFailed(Exception exception);
    }

    private MediaTranscoder() {}

    public static synchronized MediaTranscoder getInstance() {
        if (instance == null) instance = new MediaTranscoder();
        return instance;
    }

    /**
     * Copies the input, read from its start, to outPath. The descriptor is left open for the
     * caller to close. Cancelling the returned Future stops the copy and reports
     * onTranscodeCanceled.
     */
    public Future<Void> transcodeVideo(final FileDescriptor inFileDescriptor, final String outPath,
                                       MediaFormatStrategy outFormatStrategy, final Listener listener) throws IOException {
        final Handler handler = new Handler(Looper.getMainLooper());
        final FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                copy(inFileDescriptor, outPath, handler, listener);
                return null;
            }
        }) {
            @Override
            protected void done() {
                Exception failure = null;
                boolean canceled = isCancelled();
                if (!canceled) {
                    try {
                        get();
                    } catch (ExecutionException e) {
                        failure = e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                    } catch (InterruptedException e) {
                        failure = e;
                    }
                    if (failure instanceof InterruptedIOException) canceled = true;
                }
                final boolean wasCanceled = canceled;
                final Exception error = canceled ? null : failure;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (wasCanceled) {
                            listener.onTranscodeCanceled();
                        } else if (error != null) {
                            listener.onTranscodeFailed(error);
                        } else {
                            listener.onTranscodeCompleted();
                        }
                    }
                });
            }
        };
        new Thread(task, "MediaTranscoder").start();
        return task;
    }

    /**
     * Reads from the start of the input. The stream is not closed, since closing it would close
     * the caller's descriptor. Progress is reported after each block.
     */
    private static void copy(FileDescriptor in, String outPath, Handler handler, final Listener listener) throws IOException {
        FileInputStream source = new FileInputStream(in);
        FileChannel channel = source.getChannel();
        long size = channel.size();
        channel.position(0);
        FileOutputStream out = new FileOutputStream(outPath);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            long copied = 0;
            int read;
            while ((read = source.read(buffer)) >= 0) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Transcode canceled");
                out.write(buffer, 0, read);
                copied += read;
                final double progress = size > 0 ? Math.min(1.0, (double) copied / size) : 1.0;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTranscodeProgress(progress);
                    }
                });
            }
        } finally {
            out.close();
        }
    }
}
