/*
 * Connects UI callers to the ServiceUploader background service for media uploads, through a
 * singleton that binds to the service and exchanges Messenger messages with it. Outgoing messages
 * wait in a queue until the connection is up, and are then sent after a register message. Each
 * running upload hash has an entry in listenerForService that holds a PubSub and the last progress
 * value. Service replies reach IncomingHandler, which caches bitmaps, stores progress, republishes
 * the state, and removes the entry once the upload is finished or canceled. Image subscriptions
 * with no cached drawable load the picture through a Promise and publish it on a PubSub kept per
 * hash and caller.
 */
package com.nordero.chat.Controllers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.widget.Toast;

import com.nordero.chat.Activities.ChatMahal;
import com.nordero.chat.Cache.CacheDrawables;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.PubSub.PubSub;
import com.nordero.chat.PubSub.PubSubRunnable;
import com.nordero.chat.R;
import com.nordero.chat.Services.ServiceUploader;
import com.nordero.chat.Utils.UtilsMedia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import static com.nordero.chat.Utils.UtilsDebug.logD;

public class MediaUploadController {
    private static final String TAG = "MediaUploadController";

    /**
     * Stays null until onServiceConnected runs, and is reset on disconnect and unbind;
     * sendMessageWithIntent uses null to decide whether to queue a message.
     */
    private
    /**
     * Messenger for communicating with service.
     */
    Messenger mService = null;

    /**
     * Flag indicating whether we have called bind on the service.
     */
    private boolean mIsBound;

    /**
     * Drained in FIFO order in onServiceConnected, after MSG_REGISTER_CLIENT, so the service sees
     * the registration before any queued request.
     */
    private Queue<Message> pendingMessages = new LinkedList<>();

    private Context context;

    private static MediaUploadController instance;


    /**
     * Keyed by upload hash; each value comes from getNewPubsub with "pubsub" mapped to a PubSub
     * and, once reported, "progress" mapped to a Float. Whether a key is present is how every
     * method tells that an upload is being tracked.
     */
    private HashMap<String, HashMap<String, ?>> listenerForService;
    /**
     * Keyed by hash concatenated with caller, for example "h1" and "c" give "h1c"; one PubSub per
     * image subscriber, removed in unsubscribe.
     */
    private HashMap<String, PubSub> listenersForImage;

    /**
     * Set as replyTo on outgoing messages so that service replies arrive in IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new MediaUploadController.IncomingHandler());


    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ServiceUploader.MSG_PUBLISH_TASKS_STATE:

                    Intent intent = ((Intent) msg.obj);
                    String hash = intent.getStringExtra("hash");
                    String caller = intent.getStringExtra("caller");

                    float progress = intent.getFloatExtra("progress", 0);
                    logD(TAG, "MSG_PUBLISH_TASKS_STATE " + hash);
                    logD(TAG, " is caller " + caller);

                    // storeProgress ignores hashes with no entry, so progress for an untracked
                    // upload is dropped, although the intent is still checked for a bitmap.
                    storeProgress(hash, progress);
                    Bitmap bitmapPicture = intent.getParcelableExtra("bitmapPicture");
                    Bitmap bitmapThumbnail = intent.getParcelableExtra("bitmapThumbnail");
                    logD(TAG, " is bitmapThumbnail " + bitmapThumbnail);
                    // Caches the full picture under the hash so that a later subscribeForImage
                    // finds it without loading from storage.
                    if (bitmapPicture != null) {
                        CacheDrawables cacheDrawables = CacheDrawables.getInstance();
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmapPicture);
                        cacheDrawables.insert(hash, bitmapDrawable);
                    }

                    PubSub pb = getHashedPubSub(hash);
                    if (pb != null)
                        pb.publish(msg.obj);

                    boolean isFinished = intent.getBooleanExtra("isFinished", false);
                    boolean isCanceled = intent.getBooleanExtra("isCanceled", false);
                    // Only the reporting caller's subscription (hash + caller) is removed
                    // explicitly; dropping the entry then cuts off every other subscriber of the
                    // hash, because getHashedPubSub returns null from then on.
                    if (isFinished || isCanceled) {

                        if (pb != null)
                            pb.unsubscribe(hash + caller);
                        listenerForService.remove(hash);
                    }

                    break;
                case ServiceUploader.MSG_PUBLISH_RUNNING_TASKS:
                    logD(TAG, "MSG_PUBLISH_RUNNING_TASKS");

                    intent = (Intent) msg.obj;
                    ArrayList<String> keys = intent.getStringArrayListExtra("keys");
                    // Adds an empty entry for each running hash the service reports that isn't
                    // tracked yet, so that subscribeForImage can attach to it; entries that
                    // already exist keep their subscribers and progress.
                    for (int i = 0; i < keys.size(); i++) {
                        String hashIndex = keys.get(i).toString();
                        logD(TAG, "MSG_PUBLISH_RUNNING_TASKS : " + hashIndex);

                        if (!listenerForService.containsKey(hashIndex)) {
                            listenerForService.put(hashIndex, getNewPubsub());
                        }
                    }

                    break;
                case ServiceUploader.MSG_TASK_COMPLETED:
                    logD(TAG, "MSG_TASK_COMPLETED");

                    // Unbinds only when no tracked uploads remain, so the binding lasts while any
                    // hash has an entry.
                    if (listenerForService.size() <= 0) doUnbindService();
                    break;

                // These acknowledgements are only logged; the state itself arrives later as
                // MSG_PUBLISH_TASKS_STATE.
                case ServiceUploader.MSG_GET_RUNNING_TASK_BY_KEY:
                    logD(TAG, "MSG_GET_RUNNING_TASK_BY_KEY");
                    break;
                case ServiceUploader.MSG_START_NEW_TASK:
                    logD(TAG, "MSG_START_NEW_TASK");
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // This is called when the connection with the service has been
            // established; register with it and flush the queued messages.
            mService = new Messenger(service);
            try {
                Intent intent = new Intent();
                // The service receives the current Globals.userId with the registration.
                intent.putExtra("userId", Globals.userId);
                Message msg = Message.obtain(null,
                        ServiceUploader.MSG_REGISTER_CLIENT, intent);
                msg.replyTo = mMessenger;
                mService.send(msg);
                while (!pendingMessages.isEmpty()) {
                    Message m = pendingMessages.poll();
                    mService.send(m);
                }
            } catch (RemoteException e) {
                logD(TAG, e.getMessage());
            }
        }

        // mIsBound stays true here, so startSendService won't bind again, and sends keep going
        // into pendingMessages until onServiceConnected runs again.
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mService = null;
            logD(TAG, "Controller service disconnected");
        }
    };

    private MediaUploadController(Context context) {
        this.context = context;
        this.listenerForService = new HashMap<>();
        this.listenersForImage = new HashMap<>();
    }

    /**
     * Built on the first call with the application context of ChatMahal, which then serves as the
     * context for resources, the content resolver and binding.
     */
    public static MediaUploadController getInstance() {
        if (instance == null)
            instance = new MediaUploadController(ChatMahal.getInstance().getApplicationContext());
        return instance;
    }

    public void cancelUpload(Intent intent) {
        String hash = intent.getStringExtra("hash");

        // A cancel for a hash with no entry is ignored and never reaches the service.
        if (listenerForService.containsKey(hash))
            sendMessageWithIntent(intent, ServiceUploader.MSG_CANCEL_TASK);
    }

    public void subscribeForImage(final Intent intent, final PubSubRunnable pubsRun) {
        final String hash = intent.getStringExtra("hash");
        final String caller = intent.getStringExtra("caller");

        CacheDrawables cacheDrawables = CacheDrawables.getInstance();
        BitmapDrawable bitmapDrawable = (BitmapDrawable) cacheDrawables.getValue(hash);

        // A one-element array so the anonymous runnable can read the flag; true means no tracked
        // upload exists for this hash.
        final boolean[] isFinished = {true};


        // For a running upload, the subscriber is attached, the service is asked to republish the
        // state, and pubsRun is called at once with the stored progress.
        if (listenerForService.containsKey(hash)) {
            isFinished[0] = false;
            logD(TAG, "subscribeForImage , pubs contain :" + hash);
            getHashedPubSub(hash).subscribe(hash + caller, pubsRun);
            sendMessageWithIntent(intent, ServiceUploader.MSG_GET_RUNNING_TASK_BY_KEY);

            // getProgress gives 0 until the service has reported progress; for example, a fresh
            // entry yields 0f.
            intent.putExtra("progress", getProgress(hash));
            pubsRun.run(intent);
        }
        // A cached drawable triggers a further call to pubsRun, so a running upload with a cached
        // image produces two calls. isFinished is false for a running upload and true otherwise.
        if (bitmapDrawable != null) {
            intent.putExtra("isFinished", isFinished[0]);
            intent.putExtra("bitmapPicture", bitmapDrawable.getBitmap());

            logD(TAG, "subscribeForImage LRU found" + bitmapDrawable.getBitmap());
            pubsRun.run(intent);
        } else {
            // Registered under hash + caller before the load starts, so an unsubscribe in the
            // meantime makes the check below skip publishing.
            PubSub pubSubImage = new PubSub();
            pubSubImage.subscribe(hash + caller, pubsRun);
            listenersForImage.put(hash + caller, pubSubImage);

            new Promise().then(new PromiseRunnableThen() {
                @Override
                public Object run(Object[] arg) throws Exception {
                    String chatId = intent.getStringExtra("chatId");
                    // Defaults to 0 when the intent carries no timestamp.
                    Long time = intent.getLongExtra("chatTimeStamp", 0);
                    Bitmap bitmap = UtilsMedia.getPicture(chatId, time, true);

                    intent.putExtra("isFinished", isFinished[0]);

                    if (bitmap != null) {
                        intent.putExtra("bitmapPicture", bitmap);
                        CacheDrawables cacheDrawables = CacheDrawables.getInstance();
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
                        cacheDrawables.insert(hash, bitmapDrawable);
                    }

                    // Publishes only if the subscriber is still registered; the picture is cached
                    // either way.
                    if (listenersForImage.containsKey(hash + caller)) {
                        PubSub pubSub = listenersForImage.get(hash + caller);
                        pubSub.publish(hash + caller, intent);
                    }
                    return null;
                }
            }).fulfill(null);
        }
    }

    public void startSendService(Intent intent, PubSubRunnable pubSubRunnable) {
        String uri = intent.getStringExtra("url");
        // An upload whose URI can't be opened for reading stops here with a toast, and nothing is
        // sent or subscribed.
        if (!isUriExist(uri)) {
            Toast.makeText(context, context.getResources().getString(R.string.chat_uri_not_found), Toast.LENGTH_LONG).show();
            return;
        }

        // Binding is asynchronous, so the messages below go into pendingMessages until the
        // connection arrives.
        if (!mIsBound) {
            doBindService();
        }

        String hash = intent.getStringExtra("hash");
        String caller = intent.getStringExtra("caller");
        logD(TAG, "startSendService :" + hash);

        // A new hash creates the entry and starts a task; a repeated hash only asks for the
        // running task's state, so the same hash never starts a second task.
        if (!listenerForService.containsKey(hash)) {
            listenerForService.put(hash, getNewPubsub());
            sendMessageWithIntent(intent, ServiceUploader.MSG_START_NEW_TASK);
        } else {
            sendMessageWithIntent(intent, ServiceUploader.MSG_GET_RUNNING_TASK_BY_KEY);
        }

        getHashedPubSub(hash).subscribe(hash + caller, pubSubRunnable);

        // Resets the status fields and publishes a "started" state synchronously to every
        // subscriber of the hash, including the one just added.
        intent.putExtra("isFinished", false);
        intent.putExtra("isCanceled", false);
        intent.putExtra("isFailed", false);
        intent.putExtra("progress", 0f);
        intent.putExtra("uploadStatus", "started");

        PubSub pubSub = getHashedPubSub(hash);
        pubSub.publish(intent);

        // Set after publishing on the same intent object, so subscribers that keep a reference to
        // it read "uploading" afterwards.
        intent.putExtra("uploadStatus", "uploading");

    }

    public void unsubscribe(Intent intent) {
        String hash = intent.getStringExtra("hash");
        String caller = intent.getStringExtra("caller");

        // Removes the caller from both the upload PubSub and the image PubSub; the upload entry
        // itself stays until the service reports finished or canceled.
        if (listenerForService.containsKey(hash)) {
            getHashedPubSub(hash).unsubscribe(hash + caller);
        }
        if (listenersForImage.containsKey(hash + caller)) {
            PubSub pubSub = listenersForImage.get(hash + caller);
            pubSub.unsubscribe(hash + caller);

            listenersForImage.remove(hash + caller);
        }
    }


    public boolean isUriExist(String uri) {
        // null is turned into an empty string so that Uri.parse gets a non-null argument; that URI
        // then fails to open and yields false.
        if (uri == null) uri = "";

        ParcelFileDescriptor parcelFileDescriptor = null;
        // Any exception counts as a missing URI, and the result is true only when a descriptor was
        // obtained. A failure in close still returns true, because the descriptor was already
        // assigned.
        try {
            parcelFileDescriptor = context.getContentResolver().openFileDescriptor(Uri.parse(uri), "r");
            if (parcelFileDescriptor != null) parcelFileDescriptor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return (parcelFileDescriptor != null);
    }

    void doBindService() {
        // Establish a connection with the service, using an explicit
        // class name.
        Intent intent = new Intent(context, ServiceUploader.class);
        // Starting the service before binding keeps it running after doUnbindService, as a started
        // service, until it is stopped.
        context.startService(intent);

        context.bindService(intent, mConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT | Context.BIND_IMPORTANT
        );

        // Set right away rather than in onServiceConnected, so repeated startSendService calls
        // before the connection don't bind twice.
        mIsBound = true;
    }

    public void doUnbindService() {
        logD(TAG, "unbinding service");
        // Unregisters only when a connection exists; without one it just unbinds and clears state.
        if (mIsBound) {
            // If we have received the service, and hence registered with
            // it, then now is the time to unregister.
            if (mService != null) {
                try {
                    Message msg = Message.obtain(null,
                            ServiceUploader.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service
                    // has crashed.
                }
            }

            // Detach our existing connection.
            context.unbindService(mConnection);
            mService = null;
            mIsBound = false;
        }
    }

    /**
     * Each message carries mMessenger as replyTo. When mService is null, the message is queued and
     * not lost; a RemoteException drops it after printing the trace.
     */
    private void sendMessageWithIntent(Intent intent, int msgType) {
        Message msg = Message.obtain(null,
                msgType, intent);
        msg.replyTo = mMessenger;
        try {
            if (mService != null)
                mService.send(msg);
            else
                pendingMessages.add(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The map is raw, so "progress" can later be added as a Float next to the PubSub.
     */
    private HashMap getNewPubsub() {
        PubSub pb = new PubSub();
        HashMap localhash = new HashMap();
        localhash.put("pubsub", pb);
        return localhash;
    }

    /**
     * Returns null for an untracked hash; callers that dereference it check containsKey first.
     */
    private PubSub getHashedPubSub(String hash) {
        return listenerForService.containsKey(hash) ? (PubSub) listenerForService.get(hash).get("pubsub") : null;
    }

    private void storeProgress(String hash, float progress) {
        // A hash with no entry is ignored, so late progress after removal creates no new entry.
        HashMap localhash = listenerForService.get(hash);
        if (localhash != null) {
            localhash.put("progress", progress);
            listenerForService.put(hash, localhash);
        }
    }

    /**
     * Requires a tracked hash, because listenerForService.get returning null would fail here;
     * subscribeForImage calls it only after containsKey.
     */
    private float getProgress(String hash) {
        HashMap<String, ?> localhash = listenerForService.get(hash);
        return localhash.containsKey("progress") ? (float) localhash.get("progress") : 0;
    }
}
