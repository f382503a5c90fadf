package com.nordero.chat.Services;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.nordero.chat.Cache.CacheDrawables;
import com.nordero.chat.Misc.RunnableArgs;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsDebug;
import com.nordero.chat.Utils.UtilsImage;

import java.util.HashMap;

// downloads media through the download manager and reports the progress to the listeners
public class ServiceDownloader extends IntentService {
    private static final String TAG = "ServiceDownloader";

    /**
     * Values seen by the listeners. PREPARING is set only by start, before the download is
     * enqueued; the others are mapped from DownloadManager's STATUS_* codes.
     */
    public enum Status {
        PENDING,
        PREPARING,
        RUNNING,
        PAUSED,
        SUCCESSFUL,
        FAILED
    }

    // keep tracks of background processes tha are running
    private static volatile HashMap<String, HashMap<String, Object>> listeners = new HashMap<String, HashMap<String, Object>>();

    public ServiceDownloader() {
        super(ServiceDownloader.class.getName());
    }

    // user triggered this service start
    public static void start(Context context, String hash, String type, String mediaUri, String mediaUrl, String title, String description, RunnableArgs runnableArgs) {
        // prepare an args object that the listeners can hold
        HashMap<String, Object> listener = prepareListenerArgs(context, hash, type, mediaUri, mediaUrl, title, description, runnableArgs, -1, Status.PREPARING, 0, 0, 0, true, false);

        // put it in service's listener list
        synchronized (listeners) {
            listeners.put(hash, listener);
        }

        // notifiy everyone that we are preparing for download the media
        runnableArgs.run(listener);

        // prepare the intent for this service
        Intent intent = new Intent(context, ServiceDownloader.class);
        // Only the hash travels in the intent. onHandleIntent reads everything else from the
        // static listeners map, so the entry must be put before the service starts. A second start
        // with the same hash replaces the earlier entry.
        intent.putExtra("hash", hash);

        // and start running it
        context.startService(intent);
    }



    /**
     * Builds the state map shared by the service and its listeners. Values are read back by cast:
     * "status" as Status, "isDownloading" and "isCanceled" as Boolean. A changed key or value type
     * breaks those casts.
     */
    public static HashMap<String, Object> prepareListenerArgs(Context context, String hash, String type, String mediaUri, String mediaUrl, String title, String description, RunnableArgs runnableArgs, int downloadId, Status status, int bytesTotal, int bytesDownloaded, float bytesProgress, boolean isDownloading, boolean isCanceled) {
        HashMap<String, Object> args = new HashMap<>();
        args.put("context", context);
        args.put("hash", hash);
        args.put("type", type);
        args.put("mediaUri", mediaUri);
        args.put("mediaUrl", mediaUrl);
        args.put("title", title);
        args.put("description", description);
        args.put("runnableArgs", runnableArgs);
        args.put("downloadId", downloadId);
        args.put("status", status);
        args.put("bytesTotal", bytesTotal);
        args.put("bytesDownloaded", bytesDownloaded);
        args.put("bytesProgress", bytesProgress);
        args.put("isDownloading", isDownloading);
        args.put("isCanceled", isCanceled);
        return args;
    }



    /**
     * Returns null for a hash that was never started or that was removed after a successful
     * download.
     */
    public static HashMap<String, Object> getListener(String hash) {
        synchronized (listeners) {
            return listeners.get(hash);
        }
    }



    // user can press the stop button while media is beeing downloaded
    public static void stop(String hash) {
        // This only sets flags. The polling loop rereads "isDownloading" at the end of each pass,
        // then removes the download from DownloadManager because its status is not SUCCESSFUL. An
        // unknown hash does nothing.
        HashMap<String, Object> listener = getListener(hash);

        if (listener != null) {
            synchronized (listener) {
                listener.put("isDownloading", false);
                listener.put("isCanceled", true);
            }
        }
    }



    @Override
    protected void onHandleIntent(Intent intent) {
        final String hash = intent.getStringExtra("hash");
        // Expects the entry that start put in the map for this hash.
        final HashMap<String, Object> listener = ServiceDownloader.getListener(hash);

        String mediaUri = (String)listener.get("mediaUri");
        String mediaUrl = (String)listener.get("mediaUrl");
        String title = (String)listener.get("title");
        String description = (String)listener.get("description");

        // prepare the download manager to find the media to download
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mediaUrl));
        request.setTitle(title);
        request.setDescription(description);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        // The file itself: since Android 10 a public directory must be a standard one, and "" is not.
        request.setDestinationUri(Uri.fromFile(new java.io.File(mediaUri)));

        final DownloadManager downloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns at once. The transfer itself runs inside the system DownloadManager.
        final long downloadId = downloadManager.enqueue(request);



        // poll the download manager with the downloadId and the listener object prepared in 'start'
        //
        // allows us to track downloading progress and send it to the ui. this is because download manager
        // does not emit 'progress' events to its BroadcastReceiver
        //

        new Promise().then(new PromiseRunnableThen()
        {
            @Override public Object run(Object[] arg) throws Exception
            {
                boolean isDownloading = (Boolean)listener.get("isDownloading");
                RunnableArgs runnableArgs = (RunnableArgs)listener.get("runnableArgs");
                // A computed progress is never -1, so the first poll always publishes.
                float bytesProgress = -1;



                // keep polling while the media is being downloaded. if the process is aborted by the user (by stop icon) then
                // this loop ends cos listener parameter 'isDownloading' is modified elsewhere
                while (isDownloading) {
                    int status = 0;
                    int bytesTotal = 0;
                    int bytesDownloaded = 0;

                    // with downloadId we query the download manager to get
                    // the status of this particular download with the given downloadId
                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(downloadId);



                    // execute query
                    Cursor cursor = downloadManager.query(q);
                    if (cursor.moveToFirst()) {
                        // get info about the status of downloading process from the cursor database (instead of searching for a particular file)
                        status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        bytesTotal = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        bytesDownloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    }
                    else {
                        // the download no longer exists in the download manager
                        status = DownloadManager.STATUS_FAILED;
                    }

                    cursor.close();



                    // calculate percentage of completion
                    float bytesProgressOld = bytesProgress;

                    // the first 30% of the progress bar are reserved for preparing the download,
                    // the downloaded bytes fill the remaining 70%
                    bytesProgress = (float) bytesDownloaded / (float) bytesTotal;
                    // A fraction from 0.30 to 1.0, not a percent. For example, 500 of 1000 bytes
                    // gives 0.5, and 0.30 + 0.70 × 0.5 = 0.65.
                    bytesProgress = 0.30f + 0.70f * bytesProgress;



                    // and we are not interested about many statuses.
                    // no connection - we wait
                    if (status == DownloadManager.STATUS_PENDING)
                        status = DownloadManager.STATUS_RUNNING;


                    // finished but the progress still changed - report it as running once more
                    if (status == DownloadManager.STATUS_SUCCESSFUL && bytesProgress != bytesProgressOld)
                        status = DownloadManager.STATUS_RUNNING;



                    // translate the result of our query to a string of equivalend level
                    Status progressStatus = Status.RUNNING;

                    // After the two remaps above, STATUS_PENDING never reaches this switch. An
                    // unlisted code stays RUNNING.
                    switch(status) {
                        case DownloadManager.STATUS_PENDING:
                            progressStatus = Status.PENDING;
                            break;

                        case DownloadManager.STATUS_RUNNING:
                            progressStatus = Status.RUNNING;
                            break;

                        case DownloadManager.STATUS_PAUSED:
                            progressStatus = Status.PAUSED;
                            break;

                        case DownloadManager.STATUS_SUCCESSFUL:
                            progressStatus = Status.SUCCESSFUL;
                            break;

                        case DownloadManager.STATUS_FAILED:
                            progressStatus = Status.FAILED;
                            break;
                    }



                    // update listener object with the info we got
                    listener.put("status", progressStatus);
                    listener.put("bytesTotal", bytesTotal);
                    listener.put("bytesDownloaded", bytesDownloaded);
                    listener.put("bytesProgress", bytesProgress);



                    // finish service
                    if (progressStatus == Status.SUCCESSFUL) {
                        // Runs before the final publish, so listeners told SUCCESSFUL can already
                        // find the thumbnail in the cache. It reads the map entry through
                        // getListener, so it must come before listeners.remove(hash).
                        postProcessDownloadedMedia(hash);

                        // SUCCESSFUL is only seen on a poll where progress stopped changing, so
                        // the last progress step is always published as RUNNING first.
                        isDownloading = false;
                        listener.put("isDownloading", isDownloading);
                    }
                    else if (progressStatus == Status.FAILED) {
                        isDownloading = false;
                        listener.put("isDownloading", isDownloading);
                    }



                    // publish the events
                    if (bytesProgress != bytesProgressOld) {
                        // bytesProgress is a fraction even though "%" is appended.
                        UtilsDebug.logD(TAG, "downloadId: " + downloadId + ", status: " + getDownloadStatusAsString(status) + ", progress: " + bytesProgress + "%");
                        runnableArgs.run(listener);
                    }

                    // Re-read on every pass so that stop() can end the loop.
                    isDownloading = (Boolean)listener.get("isDownloading");
                }



                // if listener is canceled the download is canceled
                boolean isCanceled = (Boolean)listener.get("isCanceled");

                // A cancelled download is reported as PENDING. Its status is then not SUCCESSFUL,
                // so it is removed from DownloadManager below.
                if (isCanceled) {
                    listener.put("status", Status.PENDING);
                }



                // if the download did not succeed, remove it from the download manager
                Status status = (Status)listener.get("status");

                if (status != Status.SUCCESSFUL) {
                    // Removing the download also stops the transfer and deletes any partial file.
                    downloadManager.remove(downloadId);
                }



                // Only successful entries leave the map. Cancelled and failed ones stay, so
                // getListener still returns them.
                if (status == ServiceDownloader.Status.SUCCESSFUL) {
                    synchronized (listeners) {
                        listeners.remove(hash);
                    }
                }



                // publish last result
                runnableArgs.run(listener);



                return null;
            }
        }).fulfill(null);
    }



    /**
     * Used only for the debug log. Codes outside DownloadManager's five map to "STATUS_UNKNOWN".
     */
    private String getDownloadStatusAsString(int status) {
        String strStatus;

        switch (status) {
            case DownloadManager.STATUS_FAILED:
                strStatus = "STATUS_FAILED";
                break;
            case DownloadManager.STATUS_PAUSED:
                strStatus = "STATUS_PAUSED";
                break;
            case DownloadManager.STATUS_PENDING:
                strStatus = "STATUS_PENDING";
                break;
            case DownloadManager.STATUS_RUNNING:
                strStatus = "STATUS_RUNNING";
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                strStatus = "STATUS_SUCCESSFUL";
                break;
            default:
                strStatus = "STATUS_UNKNOWN";
                break;
        }

        return strStatus;
    }



    // we need to do some signalling here for example for images and videos where their thumbnails are not yet in cache
    private void postProcessDownloadedMedia(String hash) {
        // "file" gets no post-processing, and any other type is only logged.
        String type = (String)ServiceDownloader.getListener(hash).get("type");

        if (type.equals("picture")) {
            postProcessDownloadedPicture(hash);
        }
        else if (type.equals("video")) {
            postProcessDownloadedVideo(hash);
        }
        else if (type.equals("file")) {
            postProcessDownloadedFile(hash);
        }
        else {
            UtilsDebug.logD(TAG, "unrecognized media type: " + type);
        }
    }



    private void postProcessDownloadedPicture(String hash) {
        HashMap<String, Object> listener = ServiceDownloader.getListener(hash);
        Context context = (Context) listener.get("context");
        String mediaUri = (String) listener.get("mediaUri");

        Bitmap bitmap = UtilsImage.loadBitmap(context, mediaUri);
        CacheDrawables cacheDrawables = CacheDrawables.getInstance();
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);

        cacheDrawables.insert(mediaUri, drawable);
    }



    private void postProcessDownloadedVideo(String hash) {
        HashMap<String, Object> listener = ServiceDownloader.getListener(hash);
        Context context = (Context) listener.get("context");
        String mediaUri = (String) listener.get("mediaUri");

        // When no frame can be taken, nothing is cached.
        Bitmap bitmap = Utils.getBitmapFrameFromVideo(mediaUri);

        if (bitmap != null) {
            CacheDrawables cacheDrawables = CacheDrawables.getInstance();
            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);

            cacheDrawables.insert(mediaUri, drawable);
        }
    }



    private void postProcessDownloadedFile(String hash) {
    }
}
