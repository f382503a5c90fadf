/*
 * Loads a local image for an ImageView off the main thread, either as a MediaStore thumbnail when
 * a thumbnail id is given or as a scaled full image, and stores the result in the shared
 * CacheDrawables. execute first runs onPreExecute, which shows a cached copy and stops the task if
 * that copy is still fresh. doInBackground loads and caches the image, and onPostExecute sets the
 * bitmap only if the view still points at this task. A view points at its task through
 * AsyncDrawable, a placeholder that cancelPotentialWork and getBitmapTask read back to cancel
 * loads for another key.
 */
package com.nordero.chat.Images;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.nordero.chat.Cache.CacheDrawables;
import com.nordero.chat.Utils.UtilsImage;

import java.lang.ref.WeakReference;

public class AsyncUri extends AsyncTask<Integer, Void, Bitmap> {
    private static final String TAG = "AsyncUri";
    private OnActionListener onLoadingFinished;

    public interface OnActionListener {
        void onLoadingFinished(Drawable drawable);
    }

    /**
     * Age limit passed to isItemOld; a cached entry younger than this lets the task stop without
     * reloading.
     */
    public static final int TIME_TO_LIVE = 60*60*1000;

    private String uriName;
    private String uriThumb;
    private String uri;
    private final WeakReference<ImageView> imageViewReference;
    private Context context;
    private long thumbnailId;
    private int orientation;
    private String type;

    public AsyncUri(Context context, ImageView imageView, String uri, long thumbnailId, int orientation, String type, OnActionListener onLoadingFinished) {
        this.context = context;
        this.uriName = uri;
        this.uriThumb = uri+"_thumb";
        // The cache key is the plain uri for a full image, or the uri plus "_thumb" when a
        // thumbnail id is set, so the full image and thumbnail of "photo" are kept apart as
        // "photo" and "photo_thumb".
        this.uri = (thumbnailId == 0) ? uriName : uriThumb;
        this.onLoadingFinished = onLoadingFinished;
        this.thumbnailId = thumbnailId;
        this.orientation = orientation;
        this.type = type;
        this.imageViewReference = new WeakReference<ImageView>(imageView);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // A cached hit goes straight to the view and the listener, and only when a listener is
        // set. If the hit is younger than TIME_TO_LIVE the task is cancelled, so AsyncTask calls
        // onCancelled instead of onPostExecute. An older hit stays on screen while the load runs
        // again and refreshes the cache.
        CacheDrawables cacheBitmaps = CacheDrawables.getInstance();
        BitmapDrawable bitmapDrawable = (BitmapDrawable) cacheBitmaps.getValue(uri);
        if(bitmapDrawable != null && onLoadingFinished != null) {
            imageViewReference.get().setImageDrawable(bitmapDrawable);
            onLoadingFinished.onLoadingFinished(bitmapDrawable);
            boolean isBitmapOld = cacheBitmaps.isItemOld(uri.toString(), TIME_TO_LIVE);
            if(!isBitmapOld) {
                cancel(true);
            }
        }
    }

    @Override
    protected Bitmap doInBackground(Integer... params) {
        Bitmap bitmap = null;
        int reqWidth = params[0];
        int reqHeight = params[1];
        if(thumbnailId != 0) {
            if(type.equals("video")) {
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), thumbnailId, MediaStore.Video.Thumbnails.MINI_KIND, null);
            } else {
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), thumbnailId, MediaStore.Images.Thumbnails.MINI_KIND, null);
            }
            if(bitmap != null) {
                // orientation is in degrees, as Matrix.setRotate takes it; 0 leaves the thumbnail
                // as MediaStore returned it.
                if(orientation != 0) {
                    Matrix matrix = new Matrix();
                    matrix.setRotate(orientation);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
            }
        } else {
            bitmap = UtilsImage.loadBitmapScaled(context, uriName, reqWidth, reqHeight);
        }
        if(bitmap != null) {
            CacheDrawables cacheBitmaps = CacheDrawables.getInstance();
            BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
            // Stored from the worker thread under the same key that onPreExecute looks up, so the
            // next task for this uri finds it.
            cacheBitmaps.insert(uri, bitmapDrawable);
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (isCancelled()) {
            bitmap = null;
        }

        if (imageViewReference != null && bitmap != null) {
            ImageView imageView = imageViewReference.get();
            // Only the task that the view's AsyncDrawable points at may set the image, so a view
            // reused for another uri keeps the newer load; the listener still hears about every
            // finished bitmap.
            AsyncUri bitmapTask = getBitmapTask(imageView);
            if (this == bitmapTask && imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
            if(onLoadingFinished != null) {                
                BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
                onLoadingFinished.onLoadingFinished(bitmapDrawable);
            }
        }
    }

    /**
     * Returns true when a new load should start: either the view has no task, or its task loads a
     * different key and has just been cancelled. Returns false when the task already loads this
     * uri. The comparison uses the task's cache key, which for a thumbnail task ends in "_thumb".
     */
    public static boolean cancelPotentialWork(String uri, ImageView imageView) {
        boolean result = true;
        AsyncUri asyncUriTask = getBitmapTask(imageView);

        if (asyncUriTask != null) {
            String bitmapUri = asyncUriTask.uri;
            if ((bitmapUri == null) || (!bitmapUri.toString().equals(uri))) {
                asyncUriTask.cancel(true);
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Null when the view is null, when it shows something other than an AsyncDrawable, or when its
     * task has already been collected.
     */
    private static AsyncUri getBitmapTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                AsyncDrawable downloadedDrawable = (AsyncDrawable)drawable;
                return downloadedDrawable.getBitmapTask();
            }
        }
        return null;
    }

    /**
     * The weak reference lets the task be collected even while the view still shows this
     * placeholder.
     */
    public static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<AsyncUri> bitmapTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, AsyncUri asyncUriTask) {
            super(res, bitmap);
            bitmapTaskReference = new WeakReference<AsyncUri>(asyncUriTask);
        }

        public AsyncUri getBitmapTask() {
            return bitmapTaskReference.get();
        }
    }

}
