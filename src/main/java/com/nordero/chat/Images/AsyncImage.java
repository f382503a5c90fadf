/*
 * Loads images for ImageViews in the background, trying a memory cache, then a disk file, then an
 * HTTP download. get() builds one task per request, cancels the task already tagged on the same
 * view, derives a disk file name from the encoded URL, size, scaling and rounding, and runs the
 * task on a shared pool. onPreExecute stops the task on a fresh memory hit. doInBackground tries
 * disk, then network, caching the result and optionally saving it. init sets directoryName, which
 * get uses for every file name, and preloads disk files into the cache while deleting files older
 * than TIME_TO_LIVE.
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
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import pl.droidsonroids.gif.GifDrawable;

public class AsyncImage extends AsyncTask<Void, Void, Drawable> {
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; older cache entries are refetched and older files
     * deleted.
     */
    public static final int TIME_TO_LIVE = 86400000; //24 hours
    /**
     * Resolves to the simple name of the enclosing class, AsyncImage, without writing the name
     * literally.
     */
    private static final String TAG =  new Object() {}.getClass().getEnclosingClass().getSimpleName();
    /**
     * Shared by image tasks and the write and delete tasks: 5 core threads, up to 16, extra
     * threads end after 3 s idle. A ThreadPoolExecutor starts threads beyond the core 5 only once
     * the 4096-slot queue is full.
     */
    private static final ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(5, 16, 3, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(64 * 64));
    /**
     * Global numbering for log lines; only changed under the class lock in the constructor.
     */
    private static volatile int counter;
    /**
     * Empty until init runs; it is the prefix of every disk file name.
     */
    private static String directoryName = "";
    private String url;
    /**
     * Full disk path, also used as the memory cache key; it stays null if URL encoding throws.
     */
    private String fileNameFromUrl;
    /**
     * Weak, so a pending task does not keep the view alive; each stage checks get() to decide
     * whether to go on.
     */
    private WeakReference<ImageView> weakReferenceImageView;
    /**
     * Set only when get() made a temporary view. Otherwise nothing strong would point at that
     * view, and it could be collected, ending the task early. Released in onPostExecute.
     */
    private ImageView strongReferenceImageView;
    /**
     * Taken from the view in get, so the background decode needs no view to build the
     * BitmapDrawable.
     */
    private Resources resources;
    private int reqWidth;
    private int reqHeight;
    private UtilsImage.ScalingLogic scalingLogic;
    private boolean isNeedToBeRounded;
    private boolean isSaveToDisk;
    private int taskCounter;
    /**
     * Can fire twice for one request: once in onPreExecute with a stale cached drawable, then in
     * onPostExecute with the new result or null.
     */
    private OnActionListener onLoadingFinished;

    public static void init(final Context context) {
        //for the cache
        directoryName = context.getFilesDir() + "/images";

        //make sure dir exists
        File file = new File(directoryName);
        // Returns false if the folder already exists; the result is ignored.
        file.mkdirs();

        //read all images from disk to cache and delete old files if necessary
        new Promise()
                .then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] p) throws Exception {
                        // An instance is needed only because the scan is an instance method; this
                        // also consumes one counter value.
                        new AsyncImage().readAllImagesFromDiskToCache(context);
                        return null;
                    }
                })
                .fulfill(null);
    }

    /**
     * An empty or null url returns at once, and the listener is never called.
     */
    public static void get(String url, ImageView imageView, int reqWidth, int reqHeight, UtilsImage.ScalingLogic scalingLogic, boolean isNeedToBeRounded, boolean isSaveToDisk, final OnActionListener onLoadingFinished) {
        if (url == null || url.length() == 0) {
            UtilsDebug.logD(TAG, "get image of null is not possible");
            return;
        }

        //Create anyway the image view, if the url != null but the view is null
        ImageView tmpImageView = null;
        // With no view given, a temporary one from the application context lets the load and
        // caching still happen.
        if (imageView == null) {
            Context context = ChatMahal.getInstance().getApplicationContext();
            tmpImageView = new ImageView(context);
            imageView = tmpImageView;
        }

        // The view's tag holds its running task; cancelling it means only the latest request for a
        // view delivers a result.
        if (imageView.getTag() != null && imageView.getTag() instanceof AsyncImage) {
            AsyncImage oldTask = (AsyncImage)imageView.getTag();
            oldTask.cancel(true);
        }

        AsyncImage task = new AsyncImage();
        imageView.setTag(task);
        task.url = url;
        task.weakReferenceImageView = new WeakReference<>(imageView);
        task.strongReferenceImageView = tmpImageView;
        task.resources = imageView.getResources();
        task.reqWidth = reqWidth;
        task.reqHeight = reqHeight;
        task.scalingLogic = scalingLogic;
        task.isNeedToBeRounded = isNeedToBeRounded;
        task.isSaveToDisk = isSaveToDisk;
        task.onLoadingFinished = onLoadingFinished;
        String fileName = (isNeedToBeRounded ? "rounded" : "notRounded");
        String scalingLogicString = scalingLogic.toString().toLowerCase(Locale.ENGLISH);
        try {
            // Encoding turns '/' into %2F, so the name makes no subfolders. Only the local url
            // changes; task.url keeps the raw address for downloading.
            url = URLEncoder.encode(url, "UTF-8");
            fileName = directoryName + "/" + url + "___" + reqWidth + "x" + reqHeight + "_" + scalingLogicString + "_" + fileName;
            task.fileNameFromUrl = fileName;
        }
        catch (UnsupportedEncodingException e) {

        }

        // The shared pool lets many images load in parallel rather than one after another.
        task.executeOnExecutor(threadPoolExecutor);
    }
    
    private AsyncImage(){
        synchronized (AsyncImage.class) {
            // Locked on the class because tasks are created from get and init, and the increment
            // must not be lost.
            taskCounter = counter++;
        }
    }

    //called in UI thread
    @Override
    protected void onPreExecute() {
        UtilsDebug.logD(TAG, getTaskInfo() + ", get image - URL: " + url);
        ImageView imageView = weakReferenceImageView.get();
        CacheDrawables cacheDrawables = CacheDrawables.getInstance();
        Drawable drawable = cacheDrawables.getValue(fileNameFromUrl);

        // A cached drawable, even a stale one, is shown at once; a stale hit lets the task
        // continue and call again later.
        if (imageView != null && drawable != null && onLoadingFinished != null) {
            UtilsDebug.logD(TAG, getTaskInfo() + ", image found in cache - URL: " + fileNameFromUrl);
            onLoadingFinished.onLoadingFinished(drawable);
        }

        if (drawable == null) {
            UtilsDebug.logD(TAG, getTaskInfo() + ", image is not in cache so continue in task - URL: " + fileNameFromUrl);
        } else if (!cacheDrawables.isItemOld(fileNameFromUrl, TIME_TO_LIVE)) {
            UtilsDebug.logD(TAG, getTaskInfo() + ", get image finished - URL: " + fileNameFromUrl);
            // A fresh hit needs no background work; a cancelled AsyncTask skips onPostExecute, so
            // the listener gets only the cached drawable.
            cancel(true);
        } else {
            // A stale entry is kept on screen while disk and network are tried for a newer copy.
            UtilsDebug.logD(TAG, getTaskInfo() + ", image in cache but too old so continue in task - URL: " + fileNameFromUrl);
        }
    }

    //Running in AsyncTask Thread
    @Override
    protected Drawable doInBackground(Void... params) {
        Drawable drawable = null;

        UtilsDebug.logD(TAG, getTaskInfo() + ", image task started - URL: " + fileNameFromUrl);

        //if image view is still alive
        if (!isCancelled() && weakReferenceImageView.get() != null) {
            // Liveness is rechecked before each costly step because a newer get() on the same view
            // cancels this task.
            UtilsDebug.logD(TAG, getTaskInfo() + ", read image from disk... - URL: " + url);
            // A disk file is used even if it is past TIME_TO_LIVE; it is returned once and deleted
            // in the background, so the next miss downloads.
            drawable = readImageFromDiskAsync(fileNameFromUrl);
            if (drawable != null) {
                UtilsDebug.logD(TAG, getTaskInfo() + ", image found in disk - URL: " + fileNameFromUrl);
                CacheDrawables.getInstance().insert(fileNameFromUrl, drawable);
            } else {
                UtilsDebug.logD(TAG, getTaskInfo() + ", image is not found in disk so continue task - URL: " + fileNameFromUrl);
            }

            if (!isCancelled() && weakReferenceImageView.get() != null) {
                if (drawable == null) {
                    UtilsDebug.logD(TAG, getTaskInfo() + ", downloading image... - URL: " + url);
                    HttpImage httpImage = new HttpImage();
                    Bitmap bitmap;
                    if (url.toLowerCase(Locale.ENGLISH).indexOf(".gif") > 0) {
                        byte[] bytes = httpImage.getBytes(url);
                        if (bytes != null) {
                            try {
                                // A decode failure leaves drawable null, yet the bytes are still
                                // written to disk below when isSaveToDisk is set.
                                drawable = new GifDrawable(bytes);
                            } catch (Exception e) {
                            }

                            if (isSaveToDisk) {
                                writeGifToDiskAsync(fileNameFromUrl, bytes);
                            }
                        }
                    } else {
                        bitmap = httpImage.getBitmap(url, reqWidth, reqHeight, scalingLogic);
                        if (bitmap != null && isNeedToBeRounded) {
                            // Rounding happens before caching and saving, so the copy stored under
                            // the "rounded" key is already rounded.
                            bitmap = UtilsImage.getRoundedBitmap(bitmap);
                        }

                        if (bitmap != null) {
                            drawable = new BitmapDrawable(resources, bitmap);
                        }

                        if (isSaveToDisk && bitmap != null) {
                            // The PNG is written by a separate pool task, so this task returns
                            // without waiting for disk.
                            writeBitmapToDiskAsync(fileNameFromUrl, bitmap);
                        }
                    }

                    UtilsDebug.logD(TAG, getTaskInfo() + ", downloading image finished - URL: " + url + ", isCanceled: " + isCancelled());
                    if (drawable != null) {
                        // The key carries size, scaling and rounding, so one URL can have several
                        // cached variants.
                        CacheDrawables.getInstance().insert(fileNameFromUrl, drawable);
                    }
                }
            } else {
                return null;
            }
        } else {
            return null;
        }

        // A result finished after cancellation or after the view died is dropped here, though it
        // already sits in the cache.
        if (isCancelled() || weakReferenceImageView.get() == null) {
            drawable = null;
        }

        return drawable;
    }

    //called in UI thread
    @Override
    protected void onPostExecute(Drawable drawable) {
        UtilsDebug.logD(TAG, getTaskInfo() + ", image task finished - URL: " + fileNameFromUrl);
        //if task is canceled
        if (isCancelled()) {
            drawable = null;
        }

        ImageView imageView = weakReferenceImageView.get();
        if (imageView != null) {
            // Clearing the tag stops a later get() on this view from cancelling a task that has
            // already finished.
            imageView.setTag(null);
            strongReferenceImageView = null;

            if (onLoadingFinished != null) {
                // The drawable is null when the download or decode failed, so listeners must
                // handle null.
                onLoadingFinished.onLoadingFinished(drawable);
            }
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {

    }

    /**
     * Log suffix: this task's number, the pool's active threads and the queued task count.
     */
    private String getTaskInfo() {
        return "counter:" + taskCounter +
               ", task:" + threadPoolExecutor.getActiveCount() +
               ", queue:" + threadPoolExecutor.getQueue().size();
    }

    private void writeBitmapToDisk(String fileName, Bitmap bitmap) {
        try {
            FileOutputStream fos = new FileOutputStream(fileName);
            // PNG is lossless, so the quality value 100 has no effect; errors are only logged.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            UtilsDebug.logE(TAG, getTaskInfo() + ", write image to disk error - URL: " + fileName);
        }
    }

    private void writeBitmapToDiskAsync(String fileName, Bitmap bitmap) {
        class WriteFile extends AsyncTask<Void, Void, Void> {
            private String fileName;
            private Bitmap bitmap;

            public WriteFile(String fileName, Bitmap bitmap) {
                this.fileName = fileName;
                this.bitmap = bitmap;
            }

            @Override
            protected Void doInBackground(Void... params) {
                UtilsDebug.logD(TAG, getTaskInfo() + ", write image to disk started... - URL: " +  fileName);
                writeBitmapToDisk(fileName, bitmap);
                UtilsDebug.logD(TAG, getTaskInfo() + ", write image to disk finished - URL: " +  fileName);
                return null;
            }
        }
        // Runs on the shared pool, so the downloading task is not held up by disk writes.
        new WriteFile(fileName, bitmap).executeOnExecutor(threadPoolExecutor);
    }

    private void writeGifToDisk(String fileName, byte[] bytes) {
        try {
            FileOutputStream fos = new FileOutputStream(fileName);
            try {
                // The raw downloaded bytes are stored unchanged, so reading them back yields the
                // same GIF.
                fos.write(bytes);
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            UtilsDebug.logE(TAG, getTaskInfo() + ", write image to disk error - URL: " +  fileName);
        }
    }

    private void writeGifToDiskAsync(String fileName, byte[] bytes) {
        class WriteFile extends AsyncTask<Void, Void, Void> {
            private String fileName;
            private byte[] bytes;

            public WriteFile(String fileName, byte[] bytes) {
                this.fileName = fileName;
                this.bytes = bytes;
            }

            @Override
            protected Void doInBackground(Void... params) {
                UtilsDebug.logD(TAG, "write image to disk started... - URL: " +  fileName);
                writeGifToDisk(fileName, bytes);
                UtilsDebug.logD(TAG, "write image to disk finished - URL: " +  fileName);
                return null;
            }
        }

        new WriteFile(fileName, bytes).executeOnExecutor(threadPoolExecutor);
    }

    private boolean deleteImageFromDisk(String fileName) {
        File file = new File(fileName);
        // Returns false if nothing was deleted; every caller ignores the result.
        return file.delete();
    }

    private Drawable readBitmapFromDisk(String fileName) {
        // Returns null when the file can't be decoded, which callers treat as a miss.
        return  Drawable.createFromPath(fileName);
    }

    private Drawable readGifFromDisk(String fileName) {
        GifDrawable gifFromPath = null;
        try {
            // An IOException yields null, which callers treat as a miss.
            gifFromPath = new GifDrawable(fileName);
        } catch (IOException e) {
        }

        return gifFromPath;
    }

    /**
     * Reads on the calling thread; only the deletion of an expired file is handed to the pool.
     */
    private Drawable readImageFromDiskAsync(String fileName) {
        File file = new File(fileName);
        Drawable drawable = null;
        long now = System.currentTimeMillis();

        if (file.exists()) {
            UtilsDebug.logD(TAG, getTaskInfo() + ", reading image from disk started - URL: " +  fileName);

            // The file name keeps ".gif" from the encoded URL, since URLEncoder leaves '.'
            // unchanged, so the same test as for URLs applies.
            if (fileName.toLowerCase(Locale.ENGLISH).indexOf(".gif") > 0) {
                drawable = readGifFromDisk(fileName);
            } else {
                drawable = readBitmapFromDisk(fileName);
            }

            UtilsDebug.logD(TAG, getTaskInfo() + ", reading image from disk finished - URL: " + fileName);

            // Example: a file last modified 25 hours ago gives 90,000,000 > 86,400,000, so it is
            // deleted after this read.
            if (now - file.lastModified() > TIME_TO_LIVE) {
                class DeleteFile extends AsyncTask<Void, Void, Void> {
                    private String fileName;

                    public DeleteFile(String fileName) {
                        this.fileName = fileName;
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        UtilsDebug.logD(TAG, getTaskInfo() + ", delete old image from disk - URL: " + fileName);
                        deleteImageFromDisk(fileName);
                        return null;
                    }
                }
                new DeleteFile(fileName).executeOnExecutor(threadPoolExecutor);
            }
        }

        return drawable;
    }

    /**
     * Files are loaded newest first, so the most recent images fill the cache before it reports
     * full.
     */
    public void readAllImagesFromDiskToCache(Context context) {
        UtilsDebug.logD(TAG, "loading images from disk to cache started...");
        File dir = new File(directoryName);
        // listFiles returns null when the folder is missing or unreadable, and the scan is then
        // skipped.
        if (dir.listFiles() != null) {
            File[] files = dir.listFiles();

            // Sort files by last modify
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    long firstTime = f1.lastModified();
                    long secondTime = f2.lastModified();

                    // Descending order: a newer f1 returns -1 and sorts first.
                    return (firstTime > secondTime) ? -1 : ((firstTime < secondTime) ? 1 : 0);
                }
            });

            Drawable drawable;
            CacheDrawables cacheDrawables = CacheDrawables.getInstance();
            long now = System.currentTimeMillis();

            boolean isCacheFull = false;
            for (int i = 0; i < files.length; i++) {
                UtilsDebug.logD(TAG, "Loading images from disk to cache (" + (i + 1) + "/" + files.length + ")");
                File file = files[i];
                String fileName = file.getPath();

                // Once the cache is full, reading stops, but the loop goes on so that expired
                // files are still deleted.
                if (!isCacheFull) {
                    if (fileName.toLowerCase(Locale.ENGLISH).indexOf(".gif") > 0) {
                        drawable = readGifFromDisk(fileName);
                    } else {
                        drawable = readBitmapFromDisk(fileName);
                    }

                    // A true return from insert is treated as a full cache; a null drawable from a
                    // failed decode is passed in as it is.
                    isCacheFull = cacheDrawables.insert(fileName, drawable);
                    if (isCacheFull) {
                        UtilsDebug.logD(TAG, "images cache is full");
                    }
                }

                // Expired files are deleted even if just loaded, so their cached copy lasts only
                // until it is evicted.
                if (now - file.lastModified() > TIME_TO_LIVE) {
                    //delete the file from disk
                    UtilsDebug.logD(TAG, "delete old image from disk - URL: " +  fileName);
                    deleteImageFromDisk(fileName);
                }
            }
        }
        UtilsDebug.logD(TAG, "loading images from disk to cache finished");
    }

    /**
     * Invoked from onPreExecute and onPostExecute, both of which AsyncTask runs on the UI thread.
     */
    public interface OnActionListener {
        public abstract void onLoadingFinished(Drawable drawable);
    }

}
