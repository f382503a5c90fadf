/*
 * Loads an image for a URL through three tiers in turn: the in-memory CacheDrawables, a file under
 * the app's images directory, then the network through HttpImage. get builds one task per request
 * and ties it to a view through the view's tag. Its key is built from the URL, size, scaling logic
 * and rounding, and the task runs on a shared pool. onPreExecute can answer from cache and stop,
 * doInBackground reads the disk or downloads, and onPostExecute passes the result to the listener.
 * init must run first, since it sets the directory that every key is built from, and it also fills
 * the cache from disk.
 */
package com.nordero.chat.Images;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.nordero.chat.Activities.ChatMahal;
import com.nordero.chat.Cache.CacheDrawables;
import com.nordero.chat.Http.HttpImage;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.Utils.UtilsDebug;
import com.nordero.chat.Utils.UtilsImage;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AsyncBitmap extends AsyncTask<Void, Void, Drawable> {
    private static final String TAG = "AsyncBitmap";

    /**
     * Shared by every load, disk write and delete task. With a bounded queue of 4096, the pool
     * stays at 5 threads until the queue is full and only then grows toward 16. Once 16 threads
     * are busy and the queue is full, executeOnExecutor throws RejectedExecutionException; extra
     * threads end after 3 idle seconds.
     */
    private static final ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(5, 16, 3, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(4096));
    /**
     * Empty until init sets it to the files directory plus /images, so a key built in get before
     * that starts with a bare slash.
     */
    public static String directoryName = "";
    /**
     * Incremented under the class lock in the constructor, so each task gets its own number for
     * the log lines.
     */
    public static volatile int counter = 0;
    public int taskCounter;
    /**
     * 12 × 60 × 60 × 1000 = 43,200,000 ms, well inside int range; it is used both for cache
     * staleness and for expiring files on disk.
     */
    public static final int TIME_TO_LIVE = 12 * 60 * 60 * 1000; // 12 hours

    /**
     * Lets the view be collected while the task runs; a cleared reference at any checkpoint makes
     * the task drop its result.
     */
    private WeakReference<ImageView> weakReferenceImageView;
    private String url;
    private Resources resources;
    private String fileNameFromUrl;
    private int reqWidth;
    private int reqHeight;
    private UtilsImage.ScalingLogic scalingLogic;
    private boolean isNeedToBeRounded;
    private boolean isSaveToDisk;
    private OnActionListener onLoadingFinished;
    // Keeps a throwaway view reachable for the task's lifetime when the caller passes none.
    private ImageView throwawayImageView;

    /**
     * Creates the images directory (mkdirs does nothing if it already exists), then loads saved
     * files into the cache through a Promise fulfilled with null, whose step ignores its argument.
     */
    public static void init(final Context context)
    {
        directoryName = context.getFilesDir() + "/images";
        File directory = new File(directoryName);
        directory.mkdirs();

        // load images from disk to cache
        new Promise().then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
                AsyncBitmap asyncBitmap = new AsyncBitmap();
                asyncBitmap.readAllImagesFromDiskToCache(context);
                return null;
            }
        }).fulfill(null);
    }

    /**
     * A null imageView is replaced by a new view built from the ChatMahal application context, so
     * the listener still gets a result when no view is on screen. url and scalingLogic must be
     * non-null, because both are dereferenced here.
     */
    public static void get(String url, ImageView imageView, int reqWidth, int reqHeight, UtilsImage.ScalingLogic scalingLogic, boolean isNeedToBeRounded, boolean isSaveToDisk, OnActionListener onLoadingFinished)
    {
        ImageView throwawayImageView = null;
        if (imageView == null)
        {
            Context context = ChatMahal.getInstance().getApplicationContext();
            imageView = new ImageView(context);
            throwawayImageView = imageView;
        }

        // cancel a previous task of this image view in any case, even if the bitmap is in cache
        if (imageView.getTag() != null && imageView.getTag() instanceof AsyncBitmap)
        {
            AsyncBitmap asyncBitmap = (AsyncBitmap) imageView.getTag();
            asyncBitmap.cancel(true);
        }

        AsyncBitmap asyncBitmap = new AsyncBitmap();
        // The tag links the view to its current task, so the next get on the same view, such as a
        // reused list row, cancels this task first.
        imageView.setTag(asyncBitmap);
        asyncBitmap.url = url;
        asyncBitmap.weakReferenceImageView = new WeakReference<>(imageView);
        asyncBitmap.throwawayImageView = throwawayImageView;
        // Read now on the calling thread and kept, so doInBackground can wrap the downloaded
        // bitmap without touching the view.
        asyncBitmap.resources = imageView.getResources();
        asyncBitmap.reqWidth = reqWidth;
        asyncBitmap.reqHeight = reqHeight;
        asyncBitmap.scalingLogic = scalingLogic;
        asyncBitmap.isNeedToBeRounded = isNeedToBeRounded;
        asyncBitmap.isSaveToDisk = isSaveToDisk;
        asyncBitmap.onLoadingFinished = onLoadingFinished;

        // create the file name by replacing slashes and backslashes with _
        String isRoundedString = (isNeedToBeRounded)? "rounded" : "notRounded";
        String scaleLogicString = scalingLogic.toString().toLowerCase();
        String fileNameFromUrl = url;
        // The second pattern is a regex for a single backslash, which takes four backslashes in
        // Java source.
        fileNameFromUrl = fileNameFromUrl.replaceAll("/", "_").replaceAll("\\\\", "_");
        fileNameFromUrl = directoryName + "/" + fileNameFromUrl;
        // The key is both the cache key and the file path, so one URL at different sizes or
        // rounding gets separate entries. Example: URL a/b.png at 100x50, rounded, with a scaling
        // logic whose toString is FIT, gives directoryName + /a_b.png___100x50_fit_rounded.
        asyncBitmap.fileNameFromUrl = fileNameFromUrl + "___" + reqWidth + "x" + reqHeight + "_" + scaleLogicString + "_" + isRoundedString;

        // AsyncTask runs onPreExecute synchronously on the thread that calls this, so get is
        // expected to be called from the main thread.
        asyncBitmap.executeOnExecutor(threadPoolExecutor);
    }

    public AsyncBitmap() {
        synchronized (AsyncBitmap.class) {
            this.taskCounter = counter++;
        }
    }

    /**
     * A cached drawable goes to the listener at once, but only while the view is still alive. A
     * fresh hit then cancels the task. A stale hit lets the task continue, so the listener can be
     * called twice: first with the old drawable, then with the reloaded one.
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
                // no need to continue in task since bitmap found in cache
                UtilsDebug.logD(TAG, getTaskInfo() + ", get image finished - URL: " + this.fileNameFromUrl);
                // Cancelling before the work starts means doInBackground does not run, and
                // AsyncTask calls onCancelled instead of onPostExecute. As a result the listener
                // is not called a second time and the view's tag still points at this task.
                this.cancel(true);
            } else {
                UtilsDebug.logD(TAG, getTaskInfo() + ", image in cache but too old so continue in task - URL: " + this.fileNameFromUrl);
            }
        }
    }

    /**
     * Tries the disk first, then the network. After each slow step it checks for cancellation and
     * for a collected view, so nothing is returned for a view that is gone or reused. Returns null
     * when nothing was found or the result is no longer wanted.
     */
    @Override
    protected Drawable doInBackground(Void... params) {
        Drawable drawable = null;
        UtilsDebug.logD(TAG, getTaskInfo() + ", image task started - URL: " + this.fileNameFromUrl);

        if (!isCancelled() && this.weakReferenceImageView.get() != null) {

            // load from disk
            UtilsDebug.logD(TAG, getTaskInfo() + ", read image from disk... - URL: " + this.url);
            // A file older than TIME_TO_LIVE is still decoded and returned here while its deletion
            // is queued, so it serves this load and no download happens.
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
                    // HttpImage returns the bitmap already scaled to the requested size; a null
                    // result leaves drawable null, so nothing is cached or written.
                    Bitmap bitmap = httpImage.getBitmap(this.url, this.reqWidth, this.reqHeight, this.scalingLogic);
                    UtilsDebug.logD(TAG, getTaskInfo() + ", downloading image finished - URL: " + this.url + ", " +
                            " bitmap: " + bitmap + " " + isCancelled());

                    // create rounded bitmap
                    if (bitmap != null && this.isNeedToBeRounded) {
                        // Rounding happens before caching and saving, matching the _rounded suffix
                        // in the key.
                        bitmap = UtilsImage.getRoundedBitmap(bitmap);
                    }

                    if (bitmap != null) {
                        drawable = new BitmapDrawable(this.resources, bitmap);

                        // update cache
                        CacheDrawables cacheDrawables = CacheDrawables.getInstance();
                        // Cached even if the task is cancelled later, so a following request for
                        // the same key can be served from memory.
                        cacheDrawables.insert(this.fileNameFromUrl, drawable);

                        // write image to disk
                        if (this.isSaveToDisk)
                            writeBitmapToDiskAsync(this.fileNameFromUrl, bitmap);
                    }
                }

                // no need to update view
                if (isCancelled() || this.weakReferenceImageView.get() == null) {
                    // The cache and the disk keep the image, but the listener will receive null.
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
     * Clearing the tag means a later get on this view finds no task to cancel. The listener is
     * called only while the view is still reachable, and it receives null when loading failed.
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
     * Builds the log prefix from this task's number, the count of active pool threads and the
     * count of queued jobs.
     */
    private String getTaskInfo() {
        return "counter:" + taskCounter + ", task:" + threadPoolExecutor.getActiveCount() + ", queue:" + threadPoolExecutor.getQueue().size();
    }

    /**
     * Exceptions are printed and not rethrown, so a failed write shows up only in the log.
     */
    private void writeBitmapToDisk(String fileName, Bitmap bitmap) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fileName);
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The write runs as a separate task on the same pool, so doInBackground does not wait for it.
     * The local class calls this task's getTaskInfo and writeBitmapToDisk.
     */
    private void writeBitmapToDiskAsync(final String fileName, final Bitmap bitmap) {
        class WriteFile extends AsyncTask<Void, Void, Void> {
            private String fileName;
            private Bitmap bitmap;

            public WriteFile(String fileName, Bitmap bitmap) {
                this.fileName = fileName;
                this.bitmap = bitmap;
            }

            @Override
            protected Void doInBackground(Void... params) {
                UtilsDebug.logD(TAG, getTaskInfo() + ", write image to disk started... - URL: " + this.fileName);
                writeBitmapToDisk(this.fileName, this.bitmap);
                UtilsDebug.logD(TAG, getTaskInfo() + ", write image to disk finished - URL: " + this.fileName);
                return null;
            }
        }
        WriteFile writeFile = new WriteFile(fileName, bitmap);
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
     * Drawable.createFromPath returns null for a missing or undecodable file.
     */
    private Drawable readImageFromDisk(String fileName) {
        Drawable drawable = Drawable.createFromPath(fileName);
        return drawable;
    }

    /**
     * Reads on the current thread; only the deletion of an expired file is handed to the pool.
     * Example: a file last modified 13 hours ago is 46,800,000 ms old, which is above 43,200,000,
     * so it is read and then queued for deletion.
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
        // listFiles returns null when the directory is missing or unreadable, and in that case
        // nothing is loaded.
        if (directory.listFiles() != null) {
            File[] files = directory.listFiles();

            // Newest first. With lastModified values of 200 and 100, compare returns -1, so the
            // more recent file is loaded before the cache fills up.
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
                // getPath gives directoryName, a slash and the file name, which is the same string
                // get builds as its key, so later requests find these entries.
                String fileName = file.getPath();
                Drawable drawable = readImageFromDisk(fileName);
                // A true result from insert is treated as a full cache, and the remaining, older
                // files are not loaded.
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
