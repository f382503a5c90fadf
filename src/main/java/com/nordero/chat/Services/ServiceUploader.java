/*
 * Runs media uploads for chat messages as an Android bound service that clients talk to through a
 * Messenger. A client sends MSG_START_NEW_TASK with an Intent keyed by a "hash" extra. The service
 * then registers a PubSub for that hash and prepares the media: a scaled picture with a blurred
 * thumbnail, a transcoded video, or nothing for files. It uploads the media through
 * DataAccessLayerMediaUpload and, once finished, posts the chat line and updates the local chat
 * database. Progress from preparation and upload is published on the per-hash PubSub, whose
 * subscriber forwards MSG_PUBLISH_TASKS_STATE to the client and refreshes a foreground progress
 * notification. The static maps listeners, progressAggregator and futuresTranscoders are shared
 * state keyed by hash, and removing a hash from listeners is how a cancel reaches a running
 * upload.
 */
package com.nordero.chat.Services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Base64;

import com.nordero.chat.Activities.ActivityChat;
import com.nordero.chat.Activities.ActivityHome;
import com.nordero.chat.Activities.ChatMahal;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatAdd;
import com.nordero.chat.DataAccessLayer.DataAccessLayerMediaUpload;
import com.nordero.chat.DataBase.DataBaseChat;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Misc.RunnableArgs;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.PubSub.PubSub;
import com.nordero.chat.PubSub.PubSubRunnable;
import com.nordero.chat.R;
import com.nordero.chat.Utils.UtilsDebug;
import com.nordero.chat.Utils.UtilsImage;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsMedia;
import com.nordero.chat.Utils.UtilsVideo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Future;

import net.ypresto.androidtranscoder.engine.InvalidOutputFormatException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceUploader extends Service {
    /**
     * Handed to clients by onBind and set as replyTo on each reply. IncomingHandler is built with
     * no Looper argument, so messages are handled on the thread that constructs the service, which
     * for an Android service is the main thread.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    private static final String TAG = "ServiceUploader";

    /**
     * Message codes shared with the client. Codes 1 to 4 and 8 are requests the handler acts on. 5
     * (per-task state), 6 (all tasks done) and 7 (list of running hashes) are what the service
     * sends back, and receiving 5 or 6 only logs.
     */
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_GET_RUNNING_TASK_BY_KEY = 3;
    public static final int MSG_START_NEW_TASK = 4;
    public static final int MSG_PUBLISH_TASKS_STATE = 5;
    public static final int MSG_TASK_COMPLETED = 6;
    public static final int MSG_PUBLISH_RUNNING_TASKS = 7;
    public static final int MSG_CANCEL_TASK = 8;

    /**
     * One PubSub per upload hash. A present key means the task is still live; the upload code and
     * the transcoder callback both check it, so removing a key is how cancellation is signalled.
     */
    private static HashMap<String, PubSub> listeners = new HashMap<String, PubSub>();
    /**
     * Transcoder futures for videos still being converted, kept so MSG_CANCEL_TASK can cancel them
     * with interruption; the entry is removed when video preparation returns.
     */
    private static HashMap<String, Future<Void>> futuresTranscoders = new HashMap<String, Future<Void>>();
    /**
     * Percent done, 0 to 100, per live hash. showNotification averages these values and stops the
     * service when the map is empty, so the paths that end a task remove its entry.
     */
    private static HashMap<String, Integer> progressAggregator = new HashMap<String, Integer>();


    /**
     * Messenger of the last client that registered, started or canceled a task. It is cleared on
     * unregister and when some sends throw RemoteException, and the progress subscriber reads it
     * again on each publish.
     */
    private Messenger mController;

    private NotificationManager mNM;
    private Notification notification;

    /**
     * Last average percent put on the notification; showNotification skips rebuilding while the
     * average is unchanged.
     */
    private int globalProgress = 0;

    /**
     * Number of uploads holding one of the two upload slots; changed only inside synchronized
     * (ServiceUploader.class) in processDownload.
     */
    private static volatile int uploadCount = 0;
    /**
     * Receives a JSON object with error (the response code) and errorMessage whenever
     * sendMessageToRemote gets a non-zero responseCode for a line found in the database.
     */
    public static PubSub pubSubServiceUploaderError = new PubSub();

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(final Message msg) {

            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    UtilsDebug.logD(TAG, "MSG_REGISTER_CLIENT");
                    // Remembers the client for replies and takes the user id that
                    // sendMessageToRemote later uses to open the chat database.
                    mController = msg.replyTo;
                    Intent intentToken = (Intent) msg.obj;
                    Globals.userId = intentToken.getStringExtra("userId");
                    // A reconnecting client is told which hashes are still running. The keys are
                    // copied under the listeners lock and sent back in the same Intent as a "keys"
                    // extra.
                    if(listeners.size() > 0) {
                        final ArrayList<String> keys = new ArrayList<>();
                        synchronized (listeners) {
                            for (Iterator<String> name = listeners.keySet().iterator(); name.hasNext(); ) {
                                String key = name.next();
                                keys.add(key);
                            }
                        }

                        intentToken.putExtra("keys", keys);
                        Message result = Message.obtain(null, MSG_PUBLISH_RUNNING_TASKS, intentToken);
                        result.replyTo = mMessenger;
                        try {
                            mController.send(result);
                        } catch (RemoteException e) {
                            e.printStackTrace();

                        }
                    }
                    break;
                case MSG_UNREGISTER_CLIENT:
                    UtilsDebug.logD(TAG, "MSG_UNREGISTER_CLIENT");
                    mController = null;
                    // With no client and no live tasks the service has nothing left to do;
                    // showNotification stops it when the progress map is empty too, otherwise it
                    // only refreshes the foreground notification.
                    if(listeners.size() <= 0){
                        UtilsDebug.logD(TAG, "MSG_UNREGISTER_CLIENT stop self");
                        showNotification();

                    }
                    break;
                case MSG_GET_RUNNING_TASK_BY_KEY:
                    UtilsDebug.logD(TAG, "MSG_GET_RUNNING_TASK_BY_KEY");
                    final Intent intentGetTask = (Intent) msg.obj;
                    if(intentGetTask != null) {

                        String hash = intentGetTask.getExtras().getString("hash");
                        UtilsDebug.logD(TAG, "MSG_GET_RUNNING_TASK_BY_KEY" + hash);

                        Integer percent;
                        synchronized (progressAggregator) { percent = progressAggregator.get(hash); }
                        if(percent != null) {
                            // Percent becomes a 0 to 1 fraction, for example 45 becomes 0.45.
                            float progress = (float) percent / 100;
                            intentGetTask.putExtra("progress", progress);
                        }else{
                            // A hash with no progress entry is reported as canceled with progress
                            // 0, which covers both finished and canceled tasks.
                            intentGetTask.putExtra("progress", 0f);
                            intentGetTask.putExtra("isCanceled", true);
                        }
                        Message result = Message.obtain(null, MSG_PUBLISH_TASKS_STATE, intentGetTask);
                        result.replyTo = mMessenger;
                        try {
                            mController.send(result);
                        } catch (RemoteException e) {
                            mController = null;
                            e.printStackTrace();
                        }
                    }
                    break;
                case MSG_START_NEW_TASK:
                    UtilsDebug.logD(TAG, "MSG_START_NEW_TASK");
                    mController = msg.replyTo;
                    Intent intent = (Intent) msg.obj;
                    if (intent != null) {

                        // Subscribes this runnable to the hash's PubSub and starts the work. Every
                        // publish passes a seven-slot array: intent, progress fraction, finished
                        // flag, picture bitmap, thumbnail bitmap, picture URL and thumbnail URL.
                        startService(intent, new PubSubRunnable() {
                            @Override
                            public void run(Object args) {
                                Object[] pubSubArgs = (Object[])args;

                                Intent intent = (Intent)pubSubArgs[0];

                                String hash = intent.getExtras().getString("hash");

                                // Extras added below go on a clone, so per-publish values do not
                                // pile up on the Intent that processDownload keeps publishing.
                                Intent intentClone = (Intent)intent.clone();

                                float progress = (float) pubSubArgs[1];

                                boolean isFinished = (boolean)pubSubArgs[2];

                                Bitmap bitmapPicture = (Bitmap) pubSubArgs[3];
                                Bitmap bitmapThumbnail = (Bitmap) pubSubArgs[4];
                                String mediaPictureUrl = (String) pubSubArgs[5];
                                String mediaThumbnailUrl = (String) pubSubArgs[6];

                                UtilsDebug.logD(TAG, " is bitmap " +bitmapThumbnail );

                                // A finished upload posts the chat message with the uploaded
                                // media. The local "uri" is dropped from the media JSON first, so
                                // only the upload fields such as URLs and thumbnail go to the
                                // server and the database line.
                                if(isFinished){
                                    JSONObject media = UtilsJSON.createJSONObject(intentClone.getStringExtra("media"));

                                    media.remove("uri");

                                    String message = intentClone.getStringExtra("message");
                                    String chatId = intentClone.getStringExtra("chatId");
                                    long chatTimeStamp = intentClone.getLongExtra("chatTimeStamp",0);
                                    String mHashKey = intentClone.getStringExtra("hashKey");
                                    // uploadStatus is set to finished even if the send then fails;
                                    // failure travels separately as isFailed.
                                    intentClone.putExtra("uploadStatus", "finished");

                                    JSONObject newLine = sendMessageToRemote(  mHashKey,
                                                        message,
                                                        media,
                                                        chatId);


                                    // A null line means no database row matched hashKey, and the
                                    // task is then reported as not finished. A failed send is
                                    // passed on as isFailed, and that marker is stripped from the
                                    // newLine JSON sent to the client.
                                    if(newLine != null){
                                        boolean isFailed = newLine.optBoolean("isFailed",false);
                                        if(isFailed){
                                            intentClone.putExtra("isFailed",true);
                                            newLine.remove("isFailed");
                                        }
                                        intentClone.putExtra("newLine",newLine.toString());
                                    }else{
                                        isFinished = false;
                                    }
                                }


                                // Read once into a local because other paths can set mController
                                // to null between the check and the send.
                                Messenger controller = mController;
                                if(controller != null){
                                    intentClone.putExtra("progress",progress);
                                    intentClone.putExtra("isFinished", isFinished);
                                    intentClone.putExtra("bitmapPicture",bitmapPicture);
                                    intentClone.putExtra("bitmapThumbnail",bitmapThumbnail);
                                    intentClone.putExtra("mediaPictureUrl",mediaPictureUrl);
                                    intentClone.putExtra("mediaThumbnailUrl",mediaThumbnailUrl);
                                    Message msg = Message.obtain(null, MSG_PUBLISH_TASKS_STATE, intentClone);
                                    msg.replyTo = mMessenger;
                                    try {
                                        controller.send(msg);
                                    } catch (RemoteException e) {
                                        mController = null;
                                        e.printStackTrace();
                                    }
                                }

                                // Each state change refreshes the notification, which also stops
                                // the service once all progress entries are gone.
                                showNotification();

                            }
                        });
                    }
                    break;
                case MSG_PUBLISH_TASKS_STATE:
                    UtilsDebug.logD(TAG, "MSG_PUBLISH_TASKS_STATE");
                    break;
                case MSG_TASK_COMPLETED:
                    UtilsDebug.logD(TAG, "MSG_TASK_COMPLETED");
                    break;
                case MSG_CANCEL_TASK:
                    UtilsDebug.logD(TAG, "MSG_CANCEL_TASK");
                    mController = msg.replyTo;
                    Intent intentCancel = (Intent) msg.obj;
                    // Removing the hash from listeners is what the running upload watches: its
                    // progress callback then runs cancelPut and later stages skip publishing. A
                    // video still transcoding is interrupted through its future.
                    String hash =  intentCancel.getStringExtra("hash");
                    listeners.remove(hash);
                    synchronized (progressAggregator) { progressAggregator.remove(hash); }
                    if(futuresTranscoders.containsKey(hash)){
                        futuresTranscoders.get(hash).cancel(true);
                        futuresTranscoders.remove(hash);
                    }
                    // Runs before the reply so the notification average no longer counts the
                    // canceled task, or the service stops if it was the last one.
                    showNotification();
                    intentCancel.putExtra("progress",0f);
                    intentCancel.putExtra("isCanceled", true);
                    intentCancel.putExtra("uploadStatus","canceled");
                    Message progress = Message.obtain(null, MSG_PUBLISH_TASKS_STATE, intentCancel);
                    progress.replyTo = mMessenger;
                    try {
                        mController.send(progress);
                    } catch (RemoteException e) {
                        mController = null;
                        e.printStackTrace();
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    private void startService(Intent intent,final PubSubRunnable pubSubRunnable) {

        // A repeated start whose hash is already in listeners reuses its PubSub and progress
        // entry, subscribes this runnable again and starts another processDownload run for the
        // same hash.
        final String hash = intent.getExtras().getString("hash");

        if (!listeners.containsKey(hash)) {
            listeners.put(hash, new PubSub());
            synchronized (progressAggregator) { progressAggregator.put(hash,0); }
        }


        final PubSub pubSub = listeners.get(hash);
        pubSub.subscribe(hash, pubSubRunnable);


        processDownload(intent);
    }

    /**
     * When binding to the service, we return an interface to our messenger
     * for sending messages to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Clears notifications left from an earlier instance of the service, for example after a
        // START_STICKY restart.
        mNM.cancelAll();
        UtilsDebug.logD(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. Uploads start
        // only through messages, so the Intent passed here is ignored.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removes the progress notification, which is posted under the application_name string id.
        mNM.cancel(R.string.application_name);

        UtilsDebug.logD(TAG, "service Destroyed");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent){
        // When the app's task is swiped away, the service keeps its foreground notification for
        // running uploads, or stops itself if none remain.
        showNotification();

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Keeps the foreground notification in step with progressAggregator. With no entries it leaves
     * the foreground and stops the service; otherwise it shows the average percent of all tasks as
     * a progress bar.
     */
    @TargetApi(16)
    private void showNotification() {

        int size = progressAggregator.size();
        UtilsDebug.logD(TAG, "size of progress " + size);

        if(size <= 0){
            stopForeground(true);
            stopSelf();
        }else{
            int progress = 0;
            synchronized (progressAggregator) {
                for (Iterator<String> name = progressAggregator.keySet().iterator(); name.hasNext(); ) {
                    String key = name.next();
                    progress = progress + progressAggregator.get(key);
                }
            }

            // Integer division truncates before rounding: entries 30 and 61 sum to 91, and 91 / 2
            // gives 45.
            progress = Math.round(progress / size);

            // Rebuilding only on a change keeps frequent upload callbacks from reposting the same
            // notification.
            if(globalProgress != progress) {
                globalProgress = progress;

                Intent notificationIntent = new Intent(this, ActivityHome.class);

                // Tapping the notification opens ActivityHome.
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(this, 0, notificationIntent, 0);
                String plural = " upload";

                // The title counts tasks by progress entries, for example "1 upload" or "3
                // uploads".
                if (size > 1) {
                    plural = " uploads";
                }

                notification = new Notification.Builder(this)
                        .setSmallIcon(android.R.drawable.stat_sys_upload)
                        .setContentTitle(size + plural)
                        .setContentText("sending in progress")
                        .setContentIntent(pendingIntent).setWhen(System.currentTimeMillis())
                        .setProgress(100, progress, false)
                        .build();

                mNM.notify(R.string.application_name, notification);
                // The same id is used for notify and startForeground, so promoting the service to
                // the foreground reuses this notification instead of showing a second one.
                startForeground(R.string.application_name, notification);
            }
        }
    }

    /**
     * Runs one upload for the hash in the Intent. It publishes 0 progress, waits for an upload
     * slot, prepares media by type, uploads while fitting progress into the share left after
     * preparation, publishes the final state and clears the hash's entries. The hash must already
     * be in listeners, which startService ensures.
     */
    protected void processDownload(final Intent intent){
        final String chatId = intent.getStringExtra("chatId");
        final long chatTimeStamp = intent.getLongExtra("chatTimeStamp",0);
        final String url = intent.getStringExtra("url");
        final String hash = intent.getStringExtra("hash");
        final JSONObject media = UtilsJSON.createJSONObject(intent.getStringExtra("media"));
        final boolean isSent = intent.getBooleanExtra("isSent", false);

        final PubSub pubSub = listeners.get(hash);
        // The first publish lets the client show the task at 0 before any slot is free.
        pubSub.publish(new Object[]{intent, 0f, false, null, null, null, null});

        new Promise().then(new PromiseRunnableThen() {

            @Override
            public Object run(Object[] objs) throws Exception {
                // at most two uploads run at the same time
                while(true){
                    synchronized (ServiceUploader.class) {
                        if (uploadCount < 2) {
                            uploadCount++;
                            break;
                        }
                    }
                    // Polls every 100 ms until another upload gives back its slot in its finally
                    // block.
                    SystemClock.sleep(100);
                }
                try {
                // Blocks for the preparation stage; for video this waits until transcoding ends.
                // The returned map supplies maxProgress, the file descriptor and the thumbnails
                // used below.
                final HashMap<String,Object> mediaTypeArgs = getArgsByMediaType(intent, pubSub);

                // If the task was canceled while waiting or preparing, nothing is uploaded, its
                // progress entry is dropped and the slot is released.
                if(listeners.containsKey(hash)) {
                    // The callback receives five values from the upload layer: progress, finished
                    // flag, picture URL, thumbnail URL and a runnable that cancels the upload.
                    JSONObject json = DataAccessLayerMediaUpload.getData(mediaTypeArgs, new RunnableArgs() {
                        @Override
                        public void run(Object... objs) {
                            float progress = (float) objs[0];
                            boolean isFinished = (boolean) objs[1];
                            String mediaPictureUrl = (String) objs[2];
                            String mediaThumbnailUrl = (String) objs[3];
                            Runnable cancelPut = (Runnable) objs[4];

                            String thumbnailBase64 = (String) mediaTypeArgs.get("thumbnailBase64");
                            Bitmap bitmapPicture = (Bitmap) mediaTypeArgs.get("bitmapPicture");
                            Bitmap bitmapThumbnail = (Bitmap) mediaTypeArgs.get("bitmapThumbnail");
                            float maxProgress = (float) mediaTypeArgs.get("maxProgress");

                            // Upload progress fills the share left after preparation: with
                            // maxProgress 0.2 (picture), an upload fraction of 0.5 gives 0.2 + 0.8
                            // × 0.5 = 0.6, stored as 60. Video uses 0.5 and files 0.
                            progress = maxProgress + (1 - maxProgress) * progress;

                            synchronized (progressAggregator) { progressAggregator.put(hash, Math.round(progress * 100)); }

                            if(listeners.containsKey(hash)) {
                                // Once URLs are known, they and the thumbnail go into the media
                                // JSON on the shared intent, which is what the subscriber reads
                                // when the finished flag arrives.
                                if (mediaPictureUrl != null) {
                                    UtilsDebug.logD(TAG, " size of base64 " + thumbnailBase64.length());
                                    UtilsJSON.JSONObjectPut(media, "mediaPictureUrl", mediaPictureUrl);
                                    UtilsJSON.JSONObjectPut(media, "mediaThumbnailUrl", mediaThumbnailUrl);
                                    UtilsJSON.JSONObjectPut(media, "thumbnailBase64", thumbnailBase64);

                                    intent.putExtra("media", media.toString());
                                    pubSub.publish(new Object[]{intent, progress, isFinished, null, null, mediaPictureUrl, mediaThumbnailUrl});
                                } else {
                                    pubSub.publish(new Object[]{intent, progress, isFinished, null, null, null, null});
                                }
                            }else{
                                // The hash was removed by a cancel, so the running upload is
                                // stopped through the runnable the upload layer supplied.
                                cancelPut.run();
                                UtilsDebug.logD(TAG,"cancel upload");
                            }
                        }
                    });
                    UtilsDebug.logD(TAG, "finished upload");

                    // Outcome by status.error: 0 publishes finished, which makes the subscriber
                    // post the chat message. Any other value except 2 marks the intent isFailed. A
                    // null response or error 2 publishes unfinished without isFailed.
                    if (json != null && json.optJSONObject("status").optInt("error") != 2) {

                        if (json != null && json.optJSONObject("status").optInt("error") == 0) {
                            pubSub.publish(new Object[]{intent, 0f, true, null, null, null, null});

                        } else {
                            intent.putExtra("isFailed", true);
                            pubSub.publish(new Object[]{intent, 0f, false, null, null, null, null});
                        }
                    } else {


                        pubSub.publish(new Object[]{intent, 0f, false, null, null, null, null});

                    }

                    // The task is over either way, so its subscription, listener and progress
                    // entry are dropped and showNotification no longer counts it.
                    pubSub.unsubscribe(hash);
                    synchronized (listeners) { listeners.remove(hash); }
                    synchronized (progressAggregator) { progressAggregator.remove(hash); }

                    // The client gets MSG_TASK_COMPLETED only when this was the last live task.
                    if(listeners.size() <= 0) {
                        if (mController != null) {
                            Message msg = Message.obtain(null, MSG_TASK_COMPLETED);
                            msg.replyTo = mMessenger;
                            try {
                                mController.send(msg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    showNotification();

                } else {
                    // Canceled before upload: only the progress entry is left to clear, since the
                    // cancel already removed the listener.
                    synchronized (progressAggregator) { progressAggregator.remove(hash); }
                    showNotification();
                }
                } finally {
                    // This is reached after an upload, when the task was canceled before it
                    // started, and when preparing or uploading failed.
                    synchronized (ServiceUploader.class) {
                        uploadCount--;
                    }
                }
                return null;
            }
        }).fulfill(null);
    }

    /**
     * Chooses the preparation step by the media JSON's type: picture, video or file. Any other
     * type yields null.
     */
    private HashMap<String,Object> getArgsByMediaType(Intent intent, PubSub pubSub) {
        JSONObject media = UtilsJSON.createJSONObject(intent.getStringExtra("media"));

        String type = media.optString("type");
        HashMap<String,Object> mediaTypeArgs = null;
        if(type.equals("picture")){
            mediaTypeArgs = getArgsByMediaTypeForPicture(intent, pubSub);
        }else if(type.equals("video")){
            mediaTypeArgs = getArgsByMediaTypeForVideo(intent, pubSub);
        }else if(type.equals("file")){
            mediaTypeArgs = getArgsByMediaTypeForFile(intent, pubSub);
        }else{
            UtilsDebug.logD(TAG, "unrecognized media type: " + type);
        }

        return mediaTypeArgs;
    }

    /**
     * Prepares a picture. It loads it scaled to 1200, saves it locally, builds the blurred base64
     * thumbnail and opens a local file for upload, reporting 10% and then 20%. maxProgress 0.2
     * tells the upload stage where its progress starts.
     */
    private HashMap<String, Object> getArgsByMediaTypeForPicture(Intent intent, PubSub pubSub){
        final HashMap<String, Object> result = new HashMap<>();
        String chatId = intent.getStringExtra("chatId");
        long chatTimeStamp = intent.getLongExtra("chatTimeStamp",0);
        String url = intent.getStringExtra("url");
        String hash = intent.getStringExtra("hash");
        boolean isSent = intent.getBooleanExtra("isSent", false);
        JSONObject media = UtilsJSON.createJSONObject(intent.getStringExtra("media"));

        String type = media.optString("type");

        Bitmap bitmapPicture = UtilsImage.loadBitmapScaled(ChatMahal.getInstance().getApplicationContext(), url, 1200, 0);
        bitmapPicture = getCompressedBitmap(bitmapPicture);


        synchronized (progressAggregator) { progressAggregator.put(hash,Math.round(10.0f)); }

        // Both bitmap slots carry the full picture here so the client can show it before the
        // thumbnail exists.
        pubSub.publish(new Object[]{intent, 0.1f, false, bitmapPicture, bitmapPicture, null, null});

        saveBitmapPictureToFile(bitmapPicture, chatId, chatTimeStamp, isSent);

        String thumbnailBase64 = getThumbnailBase64FromBitmap(bitmapPicture);

        // The thumbnail bitmap is decoded from the base64 string, so it matches what is sent with
        // the message.
        Bitmap bitmapThumbnail = UtilsImage.convertBase64StringToBitmap(thumbnailBase64);

        synchronized (progressAggregator) { progressAggregator.put(hash,Math.round(20.0f)); }
        pubSub.publish(new Object[]{intent, 0.2f, false, bitmapPicture, bitmapPicture, null, null});

        // The upload source is the local file found by this chatId, timestamp, media type and
        // isSent, opened as a ParcelFileDescriptor.
        File file = UtilsMedia.getFile(chatId, chatTimeStamp, false, UtilsMedia.getMediaType(type), isSent);
        String fileName = file.getAbsolutePath();

        ParcelFileDescriptor parcelFileDescriptor = UtilsMedia.getParcelFileDescriptor(fileName);

        result.put("chatId",chatId);
        result.put("maxProgress", 0.2f);
        result.put("fileType","jpg");
        result.put("parcelFileDescriptor", parcelFileDescriptor);
        result.put("thumbnailBase64", thumbnailBase64);
        result.put("bitmapThumbnail", bitmapThumbnail);
        result.put("bitmapPicture", bitmapPicture);

        return result;
    }

    /**
     * Prepares a video by transcoding url into a local file, blocking until the transcoder
     * callback sets isFinished in result. The callback also builds the thumbnail and rewrites the
     * intent's media JSON. Transcoding fills the first half of the progress bar and the upload the
     * second.
     */
    private HashMap<String, Object> getArgsByMediaTypeForVideo(final Intent intent, final PubSub pubSub){
        final HashMap<String, Object> result = new HashMap<>();

        final String chatId = intent.getStringExtra("chatId");
        final long chatTimeStamp = intent.getLongExtra("chatTimeStamp",0);
        final String url = intent.getStringExtra("url");
        final String hash = intent.getStringExtra("hash");
        final boolean isSent = intent.getBooleanExtra("isSent", false);
        JSONObject media = UtilsJSON.createJSONObject(intent.getStringExtra("media"));

        final String type = media.optString("type");
        final String caption = media.optString("caption");

        UtilsDebug.logD(TAG, "video to transcode " + url);


        File file = UtilsMedia.getFile(chatId,chatTimeStamp, true, UtilsMedia.MEDIA_TYPE_VIDEO, isSent);
        final String fileName = file.getAbsolutePath();


        try {
            result.put("isFinished",false);
            // The callback receives progress, a state code, an exception and a thumbnail. It can
            // run many times, and result is shared between it and the waiting loop below.
            Future<Void> mFuture = UtilsVideo.createScaledVideo(url, fileName, new PubSubRunnable() {
                @Override
                public void run(Object msgs) {

                    Object[] progressArgs = (Object[])msgs;
                    float progress = (float) progressArgs[0];
                    int isFinished = (int) progressArgs[1];
                    Exception ex = (Exception) progressArgs[2];
                    Bitmap bitmapThumbnail = (Bitmap) progressArgs[3];
                    UtilsDebug.logD(TAG," get pubsub for video"+ progress);

                    // Transcode progress covers 0 to 50 percent: 0.8 becomes 0.4, stored as 40.
                    progress = progress * 0.5f;

                    // A canceled transcode, or a hash removed by MSG_CANCEL_TASK, takes the else
                    // branch, which drops the progress entry and ends the wait.
                    if ( isFinished != UtilsVideo.CANCELED && listeners.containsKey(hash)) {
                        synchronized (progressAggregator) { progressAggregator.put(hash, Math.round(progress * 100)); }

                        // When a frame arrives it is scaled, turned into the blurred thumbnail and
                        // saved as the message's picture. The media JSON is rebuilt with the
                        // source uri so the client can show it while transcoding goes on.
                        if (bitmapThumbnail != null) {
                            bitmapThumbnail = getCompressedBitmap(bitmapThumbnail);
                            String thumbnailBase64 = getThumbnailBase64FromBitmap(bitmapThumbnail);

                            result.put("bitmapThumbnail", bitmapThumbnail);
                            result.put("thumbnailBase64", thumbnailBase64);
                            result.put("bitmapPicture", bitmapThumbnail);

                            intent.putExtra("bitmapThumbnail", bitmapThumbnail);
                            intent.putExtra("thumbnailBase64", thumbnailBase64);
                            intent.putExtra("bitmapPicture", bitmapThumbnail);

                            JSONObject media = UtilsJSON.createJSONObjectFromList(
                                    "uri", url,
                                    "type", type,
                                    "caption", caption,
                                    "thumbnailBase64", thumbnailBase64
                            );
                            intent.putExtra("media", media.toString());

                            saveBitmapPictureToFile(bitmapThumbnail, chatId, chatTimeStamp, isSent);
                        }

                        if (isFinished == UtilsVideo.EXCEPTION && ex != null && ex.getClass().equals(InvalidOutputFormatException.class)) {
                            // the video cannot be transcoded, store the original instead
                            try {
                                InputStream inputStream = ChatMahal.getInstance().getApplicationContext().getContentResolver().openInputStream(Uri.parse(url));
                                UtilsMedia.saveVideo(inputStream, chatId, chatTimeStamp, true);
                                isFinished = UtilsVideo.FINISHED;
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            UtilsDebug.logD(TAG, "need to save local video no transcoding needed");
                        }

                        // On success the upload reads the transcoded file, and the media uri now
                        // points at that local file instead of the source.
                        if (isFinished == UtilsVideo.FINISHED) {
                            ParcelFileDescriptor parcelFileDescriptor = UtilsMedia.getParcelFileDescriptor(fileName);

                            result.put("parcelFileDescriptor", parcelFileDescriptor);
                            result.put("isFinished",true);

                            JSONObject media = UtilsJSON.createJSONObjectFromList(
                                    "type", type,
                                    "uri", fileName,
                                    "caption", caption,
                                    "thumbnailBase64", (String) result.get("thumbnailBase64")
                            );
                            intent.putExtra("media", media.toString());
                        } else if (isFinished == UtilsVideo.EXCEPTION) {
                            result.put("isFinished",true);
                        }

                        // The finished flag is false here; completion is published only by
                        // processDownload after the upload.
                        pubSub.publish(new Object[]{intent, progress, false ,bitmapThumbnail, bitmapThumbnail, null, null});
                    }else{
                        synchronized (progressAggregator) { progressAggregator.remove(hash); }
                        showNotification();
                        result.put("isFinished",true);

                    }
                }
            });
            futuresTranscoders.put(hash,mFuture);
        } catch (IOException e) {
            e.printStackTrace();
            result.put("isFinished",true);
        }
        // This blocks the upload thread until isFinished is set, by the transcoder callback on
        // completion, failure or cancel, or when the transcode cannot start. It polls every 50 ms.
        while(!(boolean)result.get("isFinished")){
            SystemClock.sleep(50);
        }
        result.put("chatId",chatId);
        result.put("maxProgress", 0.5f);

        result.put("fileType","mp4");

        // Removed once transcoding has ended, so a later cancel acts only through listeners.
        futuresTranscoders.remove(hash);

        return result;
    }

    /**
     * Files need no preparation: maxProgress 0 means upload progress maps straight onto 0 to 100%.
     * No file descriptor or thumbnail is added to the map.
     */
    private HashMap<String, Object> getArgsByMediaTypeForFile(Intent intent, PubSub pubSub){
        HashMap<String, Object> result = new HashMap<>();

        String chatId = intent.getStringExtra("chatId");
        result.put("chatId", chatId);
        result.put("maxProgress", 0.0f);
        return result;
    }

    private Bitmap getCompressedBitmap(Bitmap bitmap) {
        // Scales the bitmap to fit within 1200 pixels.
        return UtilsImage.createScaledBitmap(bitmap, 1200, UtilsImage.ScalingLogic.FIT);
    }

    /**
     * Builds a small blurred JPEG preview as base64. Landscape and square images start 140 wide
     * with height kept to the aspect ratio. Portrait images are center cropped and get height
     * ceil(140 × 0.6) = 84. Each pass shrinks width by 10 while height stays fixed.
     */
    private String getThumbnailBase64FromBitmap(Bitmap bitmap) {
        int width = 140;
        double cropfactor = 0.6;
        int height = UtilsImage.getHeightForRation(bitmap, width);


        if (bitmap.getWidth() < bitmap.getHeight()) {
            bitmap = UtilsImage.centerCrop(bitmap, bitmap.getWidth(), bitmap.getHeight());
            height = (int) Math.ceil(width * cropfactor);
        } else {
            height = UtilsImage.getHeightForRation(bitmap, width);
        }
        UtilsDebug.logD(TAG, " crop bte count  length " + bitmap.getByteCount() + " size width:" + bitmap.getWidth());

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;// for 1/2 the memory
        bmOptions.inPreferQualityOverSpeed = true;
        byte[] image;
        // shrink and blur until the JPEG fits in 2400 bytes
        do {
            // Each pass starts from the previous pass's blurred result, so blur builds up as the
            // size shrinks.
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height);

            bitmap = UtilsImage.fastblur(bitmap, 1.7f);

            bmOptions.outHeight = bitmap.getHeight();
            bmOptions.outWidth = bitmap.getWidth();
            bmOptions.inSampleSize = UtilsImage.calculateInSampleSize(bmOptions, width, height);
            bmOptions.inDither = true;

            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            // JPEG at quality 40; the byte count of this output is what the loop tests.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 40, blob);
            image = blob.toByteArray();
            UtilsDebug.logD(TAG, " image length " + image.length + " size width:" + width);

            width = width - 10;
        }while (image.length > 2400);


        // NO_WRAP gives a single line and NO_PADDING drops trailing '=' characters, so the string
        // can go into JSON as is.
        return Base64.encodeToString(image, Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private void saveBitmapPictureToFile(Bitmap bitmap, String chatId, long chatTimeStamp, boolean isSent){
        UtilsMedia.savePicture(bitmap, chatId, chatTimeStamp, isSent);
    }

    /**
     * Posts the chat message with the uploaded media, then rewrites the local database line found
     * by hashKey with the new media, chatId and a sent or unsent status. Returns the rewritten
     * line, or null when no line with that hashKey exists, in which case nothing is written.
     */
    private JSONObject sendMessageToRemote(String hashKey, String message, JSONObject media, final String chatId){

        JSONObject jsonSent = DataAccessLayerChatAdd.getData(chatId, message, media, hashKey);
        jsonSent = ActivityChat.processChatAddResponse(jsonSent);
        final JSONObject status = jsonSent.optJSONObject("status");
        final int successCode = jsonSent.optInt("response",0);

        final int responseCode = jsonSent.optInt("responseCode",0);
        final String errorMessage = jsonSent.optString("errorMessage", "");



        UtilsDebug.logD(TAG, "send message response " + responseCode);

        final JSONArray hashKeys = new JSONArray();
        hashKeys.put(hashKey);


        final DataBaseChat dataBaseFileChat = new DataBaseChat(Globals.userId, chatId);
        JSONObject newLine = null;

        JSONObject line = dataBaseFileChat.getLine(hashKey);

        if (line != null) {
            newLine = UtilsJSON.createJSONObject(line.toString());
            UtilsJSON.JSONObjectPut(newLine, "media", media.toString());
            UtilsJSON.JSONObjectPut(newLine, "chatId", chatId);

            // responseCode 0 marks the line sent. Anything else marks it unsent, adds isFailed for
            // the caller and publishes the code and message on pubSubServiceUploaderError.
            UtilsJSON.JSONObjectPut(newLine, "status", responseCode == 0 ? DataBaseChat.CHAT_STATUS_SENT : DataBaseChat.CHAT_STATUS_UNSENT);

            if(responseCode != 0) {
                UtilsJSON.JSONObjectPut(newLine, "isFailed", true);

                JSONObject error = UtilsJSON.createJSONObjectFromList(
                        "error", responseCode,
                        "errorMessage", errorMessage
                );
                pubSubServiceUploaderError.publish(error);
            }

            dataBaseFileChat.updateLine(line, newLine);
        }
        return newLine;

    }
}
