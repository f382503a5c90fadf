/*
 * Loads an animated GIF for a URL as a GifDrawable through three tiers in turn: the shared
 * CacheDrawables, a file under the app's gifs directory, then raw bytes from HttpImage. get
 * creates one task per request and ties it to a view through the view's tag. onPreExecute may
 * answer from cache and stop, doInBackground reads or downloads, and onPostExecute passes the
 * result to the listener. The key is the URL-derived path alone, and downloaded bytes are saved
 * unchanged, so the file on disk is the original GIF. init must run before get, because it sets
 * the directory.
 */
package com.nordero.chat.Images;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.nordero.chat.Activities.ChatMahal;
import com.nordero.chat.Cache.CacheDrawables;
import com.nordero.chat.Http.HttpImage;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.Utils.UtilsDebug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import pl.droidsonroids.gif.GifDrawable;

public class AsyncGif extends AsyncTask<Void, Void, Drawable> {
    private static final String TAG = "AsyncGif";

    /**
     * This class has its own pool with 5 threads until 4096 jobs are queued and up to 16 after
     * that; once 16 threads are busy and the queue is full, executeOnExecutor throws
     * RejectedExecutionException.
     */
    private static final ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(5, 16, 3, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(4096));
    /**
     * Set by init to the files directory plus /gifs; until then keys start with a bare slash. The
     * separate directory keeps GIF keys apart from other keys in the shared cache.
     */
    public static String directoryName = "";
    /**
     * Incremented under the class lock in the constructor, giving each task its own number for the
     * logs.
     */
    public static volatile int counter = 0;
    public int taskCounter;
    /**
     * 12 × 60 × 60 × 1000 = 43,200,000 ms; it marks both a stale cache entry and an expired file
     * on disk.
     */
    public static final int TIME_TO_LIVE = 12 * 60 * 60 * 1000; // 12 hours

    private WeakReference<ImageView> weakReferenceImageView;
    private String url;
    private Resources resources;
    private String fileNameFromUrl;
    private boolean isSaveToDisk;
    private OnActionListener onLoadingFinished;
    // Keeps a view created in get alive, since nothing else holds it.
    private ImageView substituteImageView;

    /**
     * Creates the gifs directory, then loads saved GIFs into the cache through a Promise fulfilled
     * with null, whose step ignores its argument.
     */
    public static void init(final Context context)
    {
        directoryName = context.getFilesDir() + "/gifs";
        File directory = new File(directoryName);
        directory.mkdirs();

        // load images from disk to cache
        new Promise().then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
                AsyncGif asyncGif = new AsyncGif();
                asyncGif.readAllImagesFromDiskToCache(context);
                return null;
            }
        }).fulfill(null);
    }

    /**
     * Takes no size or scaling arguments, so each URL is cached and stored once. A null imageView
     * is replaced by a view made from the ChatMahal application context, so callers without a view
     * still get a callback.
     */
    public static void get(String url, ImageView imageView, boolean isSaveToDisk, OnActionListener onLoadingFinished)
    {
        ImageView substituteImageView = null;
        if (imageView == null)
        {
            Context context = ChatMahal.getInstance().getApplicationContext();
            imageView = new ImageView(context);
            substituteImageView = imageView;
        }

        // cancel a previous task of this image view in any case, even if the image is in cache
        if (imageView.getTag() != null && imageView.getTag() instanceof AsyncGif)
        {
            AsyncGif asyncGif = (AsyncGif) imageView.getTag();
            // cancel(true) keeps the earlier task's result from reaching the listener, and
            // interrupts its thread if that task is already running.
            asyncGif.cancel(true);
        }

        AsyncGif asyncGif = new AsyncGif();
        // Setting the tag lets the next get on this view find this task and cancel it.
        imageView.setTag(asyncGif);
        asyncGif.url = url;
        asyncGif.weakReferenceImageView = new WeakReference<>(imageView);
        // Kept from the view at request time, though GIF decoding here does not need it.
        asyncGif.resources = imageView.getResources();
        asyncGif.isSaveToDisk = isSaveToDisk;
        asyncGif.onLoadingFinished = onLoadingFinished;
        asyncGif.substituteImageView = substituteImageView;

        // create the file name by replacing slashes and backslashes with _
        String fileNameFromUrl = url;
        fileNameFromUrl = fileNameFromUrl.replaceAll("/", "_").replaceAll("\\\\", "_");
        fileNameFromUrl = directoryName + "/" + fileNameFromUrl;
        asyncGif.fileNameFromUrl = fileNameFromUrl;

        // AsyncTask runs onPreExecute synchronously on the calling thread before queuing the work.
        asyncGif.executeOnExecutor(threadPoolExecutor);
    }

    public AsyncGif() {
        synchronized (AsyncGif.class) {
            this.taskCounter = counter++;
        }
    }

    /**
     * A cached GIF goes to the listener at once while the view is alive. A fresh entry then
     * cancels the task. A stale entry lets the task continue, so the listener can run twice: first
     * with the old GIF, then with the reloaded one.
     */
    @Override
    protected void onPreExecute() {
        UtilsDebug.logD(TAG, getTaskInfo() + ", get image - URL: " + this.url);

        ImageView imageView = this.weakReferenceImageView.get();
        CacheDrawables cacheDrawables = CacheDrawables.getInstance();
        Drawable drawable = cacheDrawables.getValue(this.fileNameFromUrl);
        if (imageView != null && drawable != null && this.onLoadingFinished != null) {
            UtilsDebug.logD(TAG, getTaskInfo() + ", image found in cache - URL: " + this.fileNameFromUrl);
            this.onLoadingFinished.onLoadingFinished(drawable);
        }

        if (drawable == null) {
            UtilsDebug.logD(TAG, getTaskInfo() + ", image is not in cache so continue in task - URL: " + this.fileNameFromUrl);
        } else {
            boolean isDrawableOld = cacheDrawables.isItemOld(this.fileNameFromUrl, TIME_TO_LIVE);
            if (isDrawableOld == false) {
                // no need to continue in task since image found in cache
                UtilsDebug.logD(TAG, getTaskInfo() + ", get image finished - URL: " + this.fileNameFromUrl);
                // Cancelling before the work starts skips doInBackground, and AsyncTask calls
                // onCancelled instead of onPostExecute, so there is no second callback.
                this.cancel(true);
            } else {
                UtilsDebug.logD(TAG, getTaskInfo() + ", image in cache but too old so continue in task - URL: " + this.fileNameFromUrl);
            }
        }
    }

    /**
     * Disk first, then network, checking cancellation and the view after each slow step. Returns
     * null if nothing loaded or the result is no longer wanted.
     */
    @Override
    protected Drawable doInBackground(Void... params) {
        Drawable drawable = null;
        UtilsDebug.logD(TAG, getTaskInfo() + ", image task started - URL: " + this.fileNameFromUrl);

        if (!isCancelled() && this.weakReferenceImageView.get() != null) {

            // load from disk
            UtilsDebug.logD(TAG, getTaskInfo() + ", read image from disk... - URL: " + this.url);
            // An expired file is still decoded and used here while its deletion is queued, so no
            // download follows.
            drawable = readImageFromDiskAsync(this.fileNameFromUrl);

            if (drawable != null) {
                UtilsDebug.logD(TAG, getTaskInfo() + ", image found in disk - URL: " + this.fileNameFromUrl);

                // insert image read from disk to cache
                CacheDrawables cacheDrawables = CacheDrawables.getInstance();
                cacheDrawables.insert(this.fileNameFromUrl, drawable);
            } else {
                UtilsDebug.logD(TAG, getTaskInfo() + ", image is not found in disk so continue task - URL: " + this.fileNameFromUrl);
            }

            if (!isCancelled() && this.weakReferenceImageView.get() != null) {
                if (drawable == null) {
                    // load from url
                    UtilsDebug.logD(TAG, getTaskInfo() + ", downloading image... - URL: " + this.url);
                    HttpImage httpImage = new HttpImage();
                    // Downloads the whole body. If GifDrawable rejects the bytes, the exception is
                    // caught and drawable stays null, so nothing is cached or saved.
                    byte[] bytes = httpImage.getBytes(this.url);
                    try {
                        drawable = new GifDrawable(bytes);
                    } catch (Exception e) {

                    }
                    UtilsDebug.logD(TAG, getTaskInfo() + ", downloading image finished - URL: " + this.url + ", " +
                            " bitmap: " + bytes + " " + isCancelled());

                    if (drawable != null) {
                        // update cache
                        CacheDrawables cacheDrawables = CacheDrawables.getInstance();
                        // Inserted before the final cancellation check, so the cache keeps the GIF
                        // even if this task's listener gets null.
                        cacheDrawables.insert(this.fileNameFromUrl, drawable);

                        // write image to disk
                        if (this.isSaveToDisk)
                            writeBytesToDiskAsync(this.fileNameFromUrl, bytes);
                    }
                }

                // no need to update view
                if (isCancelled() || this.weakReferenceImageView.get() == null) {
                    // The view is gone or the task was cancelled; the listener will receive null.
                    drawable = null;
                }
            } else {
                drawable = null;
            }
        } else {
            drawable = null;
        }

        return drawable;
    }

    @Override
    protected void onProgressUpdate(Void... values) {

    }

    /**
     * Clears the view's tag so a later get has nothing to cancel, then calls the listener only
     * while the view is still reachable, with null on failure.
     */
    @Override
    protected void onPostExecute(Drawable drawable) {
        UtilsDebug.logD(TAG, getTaskInfo() + ", image task finished - URL: " + this.fileNameFromUrl);

        if (isCancelled()) {
            drawable = null;
        }

        final ImageView imageView = this.weakReferenceImageView.get();
        if (imageView != null) {
            imageView.setTag(null);

            if (this.onLoadingFinished != null) {
                this.onLoadingFinished.onLoadingFinished(drawable);
            }
        }
    }

    /**
     * Builds the log prefix from the task number, the active thread count and the queue length.
     */
    private String getTaskInfo() {
        return "counter:" + taskCounter + ", task:" + threadPoolExecutor.getActiveCount() + ", queue:" + threadPoolExecutor.getQueue().size();
    }

    /**
     * Errors are printed, not rethrown. The finally block closes the stream even when write
     * throws; after a normal close, the second close has no effect.
     */
    private void writeBytesToDisk(String fileName, byte[] bytes) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fileName);
            out.write(bytes);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Queued on the same pool so doInBackground returns without waiting for the write to finish.
     */
    private void writeBytesToDiskAsync(final String fileName, final byte[] bytes) {
        class WriteFile extends AsyncTask<Void, Void, Void> {
            private String fileName;
            private byte[] bytes;

            public WriteFile(String fileName, byte[] bytes) {
                this.fileName = fileName;
                this.bytes = bytes;
            }

            @Override
            protected Void doInBackground(Void... params) {
                UtilsDebug.logD(TAG, "write image to disk started... - URL: " + this.fileName);
                writeBytesToDisk(this.fileName, this.bytes);
                UtilsDebug.logD(TAG, "write image to disk finished - URL: " + this.fileName);
                return null;
            }
        }
        WriteFile writeFile = new WriteFile(fileName, bytes);
        writeFile.executeOnExecutor(threadPoolExecutor);
    }

    /**
     * File.delete returns false when the file is absent or cannot be removed.
     */
    private boolean deleteImageFromDisk(String fileName) {
        File file = new File(fileName);
        boolean isDeleted = file.delete();
        return isDeleted;
    }

    /**
     * The IOException from GifDrawable is caught, so a missing or undecodable file gives null.
     */
    private Drawable readImageFromDisk(String fileName) {
        Drawable drawable = null;
        try {
            drawable = new GifDrawable(fileName);
        } catch (IOException e) {
        }
        return drawable;
    }

    /**
     * Reads on the current thread; only deleting a file older than 43,200,000 ms is handed to the
     * pool.
     */
    private Drawable readImageFromDiskAsync(String fileName) {
        Drawable drawable = null;

        File file = new File(fileName);
        long now = System.currentTimeMillis();
        if (file.exists()) {
            UtilsDebug.logD(TAG, getTaskInfo() + ", reading image from disk started - URL: " + fileName);
            drawable = readImageFromDisk(fileName);
            UtilsDebug.logD(TAG, getTaskInfo() + ", reading image from disk finished - URL: " + fileName);

            // delete old image from disk
            if ((now - file.lastModified()) > TIME_TO_LIVE) {

                class DeleteFile extends AsyncTask<Void, Void, Void> {
                    private String fileName;

                    public DeleteFile(String fileName) {
                        this.fileName = fileName;
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        UtilsDebug.logD(TAG, getTaskInfo() + ", delete old image from disk - URL: " + this.fileName);
                        deleteImageFromDisk(this.fileName);
                        return null;
                    }
                }
                DeleteFile deleteFile = new DeleteFile(fileName);
                deleteFile.executeOnExecutor(threadPoolExecutor);
            }
        }

        return drawable;
    }

    /*
    On app start read all images from disk to cache
     */
    public void readAllImagesFromDiskToCache(Context context) {
        UtilsDebug.logD(TAG, "loading images from disk to cache started...");
        File directory = new File(directoryName);
        // listFiles returns null for a missing or unreadable directory, and then nothing is
        // loaded.
        if (directory.listFiles() != null) {
            File[] files = directory.listFiles();

            // Sorts newest first: with lastModified 200 and 100, compare returns -1, so recent
            // files are loaded before the cache fills.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    long t1 = f1.lastModified();
                    long t2 = f2.lastModified();
                    return ((t1 > t2)? -1 : ((t1 < t2)? 1 : 0));
                }
            });

            CacheDrawables cacheDrawables = CacheDrawables.getInstance();
            for (int i = 0; i < files.length; i++) {
                String logString = "Loading images from disk to cache (" + (i + 1) + "/" + files.length + ")";
                UtilsDebug.logD(TAG, logString);
                File file = files[i];
                // getPath equals directoryName, a slash and the file name, which is the key get
                // builds for the same URL.
                String fileName = file.getPath();
                Drawable drawable = readImageFromDisk(fileName);
                // A true result from insert is taken as a full cache and ends the loading of older
                // files.
                if (cacheDrawables.insert(fileName, drawable) == true) {
                    UtilsDebug.logD(TAG, "images cache is full");
                    break;
                }
            }
        }
        UtilsDebug.logD(TAG, "loading images from disk to cache finished");
    }


    /**
     * Called from onPreExecute on a cache hit and from onPostExecute, where the drawable may be
     * null.
     */
    public interface OnActionListener {
        public abstract void onLoadingFinished(Drawable drawable);
    }
}
