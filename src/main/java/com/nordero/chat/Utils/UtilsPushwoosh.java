/*
 * Keeps the user's push-notification tags on the Pushwoosh service in step with app state. It uses
 * flags in the "push" local storage group so that one-time tags are not resent. init registers the
 * device and, on success, runs tagsInit, which sends the starting tag set and any pending language
 * or phone-validation change. updateTags repeats that, refreshes the first-name and channel tags,
 * and checks the server copy; validateTagsReceived resends the starting set when required tags are
 * missing. List-valued tags go through updatePushwooshListItems, which runs read-modify-write
 * cycles one at a time by ticket.
 */
package com.nordero.chat.Utils;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.nordero.chat.Activities.ChatMahal;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.DataBase.DataBaseFileReceivedMessages;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableReject;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pushwoosh.Pushwoosh;
import com.pushwoosh.PushwooshFcmHelper;
import com.pushwoosh.exception.GetTagsException;
import com.pushwoosh.exception.PushwooshException;
import com.pushwoosh.exception.RegisterForPushNotificationsException;
import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;
import com.pushwoosh.tags.Tags;
import com.pushwoosh.tags.TagsBundle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UtilsPushwoosh {

    /**
     * Resolves to the simple name of the class that declares this anonymous object, so the log tag
     * is "UtilsPushwoosh" and follows a rename.
     */
    private static final String TAG = new Object() {}.getClass().getEnclosingClass().getSimpleName();
    /**
     * Captured once when the class loads, so the ChatMahal instance must exist before any member
     * here is first touched.
     */
    private static Context context = ChatMahal.getInstance().getApplicationContext();
    /**
     * Tickets of pending updatePushwooshListItems calls in arrival order; the head is the call
     * allowed to run, and it leaves only when that call finishes or rejects.
     */
    private static volatile ArrayDeque<Integer> queueRun = new ArrayDeque<>();
    /**
     * Next ticket to hand out; it is only read and incremented inside the class lock, so two
     * callers never share a number.
     */
    private static volatile int queueCounter = 0;

    /**
     * App and sender IDs are set before registering; tags go out only after registration succeeds,
     * so a failed registration sends nothing until init runs again.
     */
    public static void init() {
        Pushwoosh.getInstance().setAppId(context.getResources().getString(R.string.pushwoosh_app_id));
        Pushwoosh.getInstance().setSenderId(context.getResources().getString(R.string.fcm_sender_id));
        Pushwoosh.getInstance().registerForPushNotifications(
                new Callback<String, RegisterForPushNotificationsException>() {
                    public void process(@NonNull Result<String, RegisterForPushNotificationsException> result) {
                        if (result.isSuccess())
                        {
                            tagsInit();
                        }
                    }
                });
    }

    /**
     * Each block is guarded by a "push" flag that is written right after sendTags is queued, not
     * in its callback, so a send that fails later is not retried here; validateTagsReceived covers
     * the starting set by clearing "tags_sent_2".
     */
    public static void tagsInit() {
        if (!UtilsLocalStorage.getLocalStorageBoolean(context, "push", "tags_sent_2", false)) {
            sendPushwooshInitTags(context);
            UtilsLocalStorage.setLocalStorageBoolean(context, "push", "tags_sent_2", true);
        }
        // Each language change sends only its own tag and then lowers its flag.
        if (UtilsLocalStorage.getLocalStorageBoolean(context, "push","device_language_changed", false)) {
            JSONObject jsonObject = new JSONObject();
            UtilsJSON.JSONObjectPut(jsonObject, "CM_DeviceSystemLanguage", UtilsUser.getDeviceLanguage());
            sendTags(jsonObject);
            UtilsLocalStorage.setLocalStorageBoolean(context, "push","device_language_changed", false);
        }
        if (UtilsLocalStorage.getLocalStorageBoolean(context, "push","language_changed", false)) {
            JSONObject jsonObject = new JSONObject();
            UtilsJSON.JSONObjectPut(jsonObject, "CM_PreferredLanguage", UtilsUser.getLanguage());
            sendTags(jsonObject);
            UtilsLocalStorage.setLocalStorageBoolean(context, "push","language_changed", false);
        }
        // Counts as verified only when validation is marked complete and the SMS code is
        // non-empty; "phone_validated_2" then stops the validated tag from being sent twice.
        boolean isVerified = UtilsLocalStorage.getLocalStorageBoolean(context, "identity", "isPhoneValidationCompleted", false) && UtilsUser.getSmsCode().length() > 0;
        if (isVerified && !UtilsLocalStorage.getLocalStorageBoolean(context, "push", "phone_validated_2", false)) {
            updatePushwooshAfterValidation();
            UtilsLocalStorage.setLocalStorageBoolean(context, "push", "phone_validated_2", true);
        }
    }

    /**
     * The result is only logged, so callers cannot tell whether the tags arrived.
     */
    public static void sendTags (JSONObject data) {
        Pushwoosh.getInstance().sendTags(Tags.fromJson(data), new Callback<Void, PushwooshException>() {
            @Override
            public void process(@NonNull Result<Void, PushwooshException> result) {
                if (result.isSuccess()) {
                    UtilsDebug.logD(TAG, "pushwoosh tags sent successfully");
                } else {
                    UtilsDebug.logD(TAG, "pushwoosh tags error " + result.getException().getMessage());
                }
            }
        });
    }

    /**
     * Builds the full starting set: alias, both languages, every behaviour flag as false and an
     * empty categories list. It runs on the first tagsInit and again whenever validateTagsReceived
     * finds required tags missing or cannot read them.
     */
    public static void sendPushwooshInitTags(Context context) {
        JSONObject pushwooshInitTags = new JSONObject();
        try {
            pushwooshInitTags.put("CM_Alias", UtilsUser.getUserId());
            pushwooshInitTags.put("CM_DeviceSystemLanguage", UtilsUser.getDeviceLanguage());
            pushwooshInitTags.put("CM_PreferredLanguage", UtilsUser.getLanguage());
            pushwooshInitTags.put("CM_PhoneValidated", false);
            pushwooshInitTags.put("CM_IsFirstMessageSent", false);
            pushwooshInitTags.put("CM_IsInviteAttempt", false);
            pushwooshInitTags.put("CM_IsAPrivateGroupMember", false);
            pushwooshInitTags.put("CM_IsAPublicGroupMember", false);
            pushwooshInitTags.put("CM_IsAPublicGroupCreator", false);
            pushwooshInitTags.put("CM_IsAPrivateGroupCreator", false);
            pushwooshInitTags.put("CM_IsAFeedCreator", false);
            pushwooshInitTags.put("CM_FeedSourcesCategories", new ArrayList<>());
            pushwooshInitTags.put("CM_IsBlockStrangers", false);
            pushwooshInitTags.put("CM_IsClickOnFeedLink", false);
            pushwooshInitTags.put("CM_IsClickOnTrendingTab", false);
            pushwooshInitTags.put("CM_IsClickOnAutoFeed", false);
            pushwooshInitTags.put("CM_IsSubscribeFromTrendingTab", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendTags(pushwooshInitTags);
    }

    /**
     * tagsInit runs first so pending one-time tags are queued before the server copy is read back;
     * raising isFeedUpdateNeeded lets the next updateFeedsFromStreamTag call send feed tags.
     */
    public static void updateTags() {
        tagsInit();
        updatePushwooshFirstNameTag();
        updateChannelsIdsTag();
        validateTagsReceived(context);
        isFeedUpdateNeeded = true;
    }

    public static void getTags() {
        Pushwoosh.getInstance().getTags(new Callback<TagsBundle, GetTagsException>() {
            @Override
            public void process(@NonNull Result<TagsBundle, GetTagsException> result) {
                if (result.isSuccess()) {
                    TagsBundle tags = result.getData();
                    UtilsDebug.logD(TAG, "push tags test: " + tags.toJson().toString());
                } else {
                    UtilsDebug.logD(TAG, "get Tags failed: " + result.getException().getMessage());
                }
            }
        });
    }

    /**
     * If any of the three identity tags is missing on the server, the whole starting set is resent
     * and nothing else happens. If the read fails, "tags_sent_2" is cleared so the next tagsInit
     * resends too. Otherwise the tags are copied once, as strings, into a Firebase Analytics event
     * named "pushwoosh".
     */
    public static void validateTagsReceived(Context context) {
        Pushwoosh.getInstance().getTags(new Callback<TagsBundle, GetTagsException>() {
            @Override
            public void process(@NonNull Result<TagsBundle, GetTagsException> result) {
                if (result.isSuccess()) {
                    TagsBundle tags = result.getData();
                    UtilsDebug.logD(TAG, "push tags validate: " + tags.toJson().toString());
                    String[] requirdTagsNames = {"CM_Alias", "CM_PreferredLanguage", "CM_DeviceSystemLanguage"};
                    boolean needReTags = false;
                    for (String tag : requirdTagsNames) {
                        // One missing name is enough; a server copy holding only CM_Alias and
                        // CM_PreferredLanguage triggers a resend.
                        if (tags.getString(tag) == null) {
                            needReTags = true;
                            break;
                        }
                    }

                    if (needReTags) {
                        UtilsDebug.logD(TAG, "need to re-update pushwoosh init tags");
                        sendPushwooshInitTags(context);
                        return;
                    }

                    if (!UtilsLocalStorage.getLocalStorageBoolean(context, "push", "firebase_tags_sent", false) && tags != null) {
                        Bundle firebaseTags = new Bundle();
                        for (Map.Entry<String, Object> entry : tags.getMap().entrySet()) {
                            // The check runs before each add, so copying stops once the bundle
                            // holds 26 entries; null values are skipped, not stored.
                            if (firebaseTags.size() > 25) {
                                break;
                            }
                            if (entry.getValue() != null) {
                                firebaseTags.putString(entry.getKey(), entry.getValue().toString());
                            }
                        }
                        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                        firebaseAnalytics.logEvent("pushwoosh", firebaseTags);
                        // Set after logEvent, so the analytics event is logged at most once.
                        UtilsLocalStorage.setLocalStorageBoolean(context, "push", "firebase_tags_sent", true);
                    }

                } else {
                    UtilsDebug.logD(TAG, "get Tags failed: " + result.getException().getMessage());
                    // Clearing the flag makes the next tagsInit send the starting set again, on
                    // top of the immediate resend below.
                    UtilsLocalStorage.setLocalStorageBoolean(context, "push", "tags_sent_2", false);
                    sendPushwooshInitTags(context);
                }
            }
        });
    }

    public static void updatePushwooshAlias() {
        JSONObject pushwooshTags = new JSONObject();
        UtilsJSON.JSONObjectPut(pushwooshTags, "CM_Alias", UtilsUser.getUserId());
        sendTags(pushwooshTags);
    }

    public static void updatePushwooshAfterValidation() {
        JSONObject pushwooshTags = new JSONObject();
        UtilsJSON.JSONObjectPut(pushwooshTags, "CM_PhoneValidated", true);
        UtilsJSON.JSONObjectPut(pushwooshTags, "CM_Alias", UtilsUser.getUserId());
        sendTags(pushwooshTags);
    }

    /**
     * Each wrapper below names one behaviour flag and goes through updatePushwooshBooleanTagsOnce,
     * so every call after the first is only a local storage read.
     */
    public static void updatePushwooshFirstMessageTag(Context context) {
        updatePushwooshBooleanTagsOnce(context, "CM_IsFirstMessageSent");
    }

    public static void updatePushwooshShareTag(Context context) {
        updatePushwooshBooleanTagsOnce(context, "CM_IsInviteAttempt");
    }

    public static void updatePushwooshFeedCreatorTag(Context context) {
        updatePushwooshBooleanTagsOnce(context, "CM_IsAFeedCreator");
    }

    public static void updatePushwooshClickFeedTag(Context context) {
        updatePushwooshBooleanTagsOnce(context, "CM_IsClickOnFeedLink");
    }

    public static void updatePushwooshClickAutoFeedTag(Context context) {
        updatePushwooshBooleanTagsOnce(context, "CM_IsClickOnAutoFeed");
    }

    public static void updatePushwooshClickTrendingTabTag(Context context) {
        updatePushwooshBooleanTagsOnce(context, "CM_IsClickOnTrendingTab");
    }

    public static void updatePushwooshClickSubscribeFromTrendingTag(Context context) {
        updatePushwooshBooleanTagsOnce(context, "CM_IsSubscribeFromTrendingTab");
    }

    /**
     * Creating a group also sets the matching member flag; groupType must be non-null, and values
     * other than "public" or "private" do nothing.
     */
    public static void updatePushwooshGroupCreatorTag(Context context, String groupType) {
        if (groupType.equals("public")) {
            updatePushwooshBooleanTagsOnce(context, "CM_IsAPublicGroupCreator");
            updatePushwooshGroupMemberTag(context, groupType);
        } else if (groupType.equals("private")) {
            updatePushwooshBooleanTagsOnce(context, "CM_IsAPrivateGroupCreator");
            updatePushwooshGroupMemberTag(context, groupType);
        }
    }

    /**
     * This tag is not in the starting set, so it stays absent on the server until first sent.
     */
    public static void updatePushwooshChannelOwnerTag(Context context) {
        updatePushwooshBooleanTagsOnce(context, "CM_isChannelOwner");
    }

    public static void updatePushwooshGroupMemberTag(Context context, String groupType) {
        if (groupType.equals("public")) {
            updatePushwooshBooleanTagsOnce(context, "CM_IsAPublicGroupMember");
        } else if (groupType.equals("private")) {
            updatePushwooshBooleanTagsOnce(context, "CM_IsAPrivateGroupMember");
        }
    }

    /**
     * Sent at most once; if the user is not cached yet or the name is empty, no flag is stored and
     * the next updateTags tries again.
     */
    public static void updatePushwooshFirstNameTag() {
        if (!UtilsLocalStorage.getLocalStorageBoolean(context, "push", "CM_FirstName", false)) {
            JSONObject user = DataAccessLayerUsers.getDataFromCache(UtilsUser.getUserId());
            if (user != null) {
                String firstName = DataAccessLayerUsers.getUserName(user);
                if (firstName.length() > 0) {
                    JSONObject pushwooshTags = new JSONObject();
                    UtilsJSON.JSONObjectPut(pushwooshTags, "CM_FirstName", firstName);
                    sendTags(pushwooshTags);
                    UtilsLocalStorage.setLocalStorageBoolean(context, "push", "CM_FirstName", true);
                }
            }
        }
    }

    /**
     * Not once-only: every call sends the current setting, so switching back to false reaches the
     * server.
     */
    public static void updateBlockAllStrangersTag(boolean isBlockAllStrangers) {
        JSONObject pushwooshTags = new JSONObject();
        UtilsJSON.JSONObjectPut(pushwooshTags, "CM_IsBlockStrangers", isBlockAllStrangers);
        sendTags(pushwooshTags);
    }

    /**
     * The tag name doubles as the storage key, so each flag reaches the server at most once and is
     * never set back to false here; the key is stored before the send result is known.
     */
    private static void updatePushwooshBooleanTagsOnce(Context context, String name) {
        if (!UtilsLocalStorage.getLocalStorageBoolean(context, "push", name, false)) {
            JSONObject pushwooshTags = new JSONObject();
            UtilsJSON.JSONObjectPut(pushwooshTags, name, true);
            sendTags(pushwooshTags);
            UtilsLocalStorage.setLocalStorageBoolean(context, "push", name, true);
        }
    }

    private static boolean isSkipGroupMemberTag() {
        boolean isAPrivateGroupMember = UtilsLocalStorage.getLocalStorageBoolean(context, "push", "CM_IsAPrivateGroupMember", false);
        boolean isAPublicGroupMember = UtilsLocalStorage.getLocalStorageBoolean(context, "push", "CM_IsAPublicGroupMember", false);
        return isAPrivateGroupMember && isAPublicGroupMember;
    }

    /**
     * An empty app ID means init has not set it, so nothing is forwarded; otherwise only a token
     * that differs from the one the SDK holds is passed on.
     */
    public static void updatePushwooshToken(String token) {
        if (Pushwoosh.getInstance().getAppId().length() == 0) {
            return;
        }
        String currentPushToken = Pushwoosh.getInstance().getPushToken();
        if (!token.equals(currentPushToken)) {
            PushwooshFcmHelper.onTokenRefresh(token);
        }
    }

    /**
     * An empty selection sends nothing, leaving any earlier CM_SelectedCategories value in place.
     */
    public static void sendHomeStreamIntroCategories(JSONArray categories) {
        if (categories.length() == 0) {
            return;
        }
        JSONObject pushwooshTags = new JSONObject();
        UtilsJSON.JSONObjectPut(pushwooshTags, "CM_SelectedCategories", UtilsJSON.JSONArrayToArrayList(categories));
        sendTags(pushwooshTags);
    }

    /**
     * Raised by updateTags and lowered once updateFeedsFromStreamTag sends, so feed tags go out at
     * most once per updateTags call.
     */
    public static boolean isFeedUpdateNeeded;

    /**
     * Both queue accessors lock the class, the same monitor used when tickets are added, because
     * ArrayDeque is not thread-safe and volatile does not guard its contents.
     */
    private static synchronized Integer peekQueue() {
        return queueRun.peek();
    }

    private static synchronized void pollQueue() {
        queueRun.poll();
    }

    /**
     * Adds or removes string items in a list-valued tag. The first step waits for its ticket to
     * reach the head of queueRun, fetches the tags, edits the list and sends it only if it
     * changed; the second step pauses 5 seconds after a successful send, then drops the ticket.
     * Example: server list [a] with items [a, b] and isAdd true becomes [a, b] and is sent; items
     * [c] with isAdd false leave it unchanged and skip the pause.
     */
    public static void updatePushwooshListItems(final String tagName, final JSONArray items, final boolean isAdd) {
        // Returns before taking a ticket, so empty input never holds up the queue.
        if (items == null || items.length() == 0) {
            return;
        }

        final int finalQueueCounter;
        // Taking, incrementing and enqueueing under one lock keeps queue order equal to ticket
        // order: the first caller gets 0, the second 1, and the second waits until 0 is polled.
        synchronized (UtilsPushwoosh.class) {
            finalQueueCounter = queueCounter;
            queueCounter++;
            queueRun.add(finalQueueCounter);
        }

        new Promise().then(new PromiseRunnableThen() {
            public Object run(Object[] object) throws Exception {
                // wait until this call reaches the head of the queue
                while (finalQueueCounter != UtilsPushwoosh.peekQueue()) {
                    // Polls every 100 ms with no timeout, so the wait ends only once every earlier
                    // ticket has been polled.
                    SystemClock.sleep(100);
                }
                final Promise promise = new Promise();
                Pushwoosh.getInstance().getTags(new Callback<TagsBundle, GetTagsException>() {
                    @Override
                    public void process(@NonNull Result<TagsBundle, GetTagsException> result) {
                        if (result.isSuccess()) {
                            TagsBundle tags = result.getData();
                            // A tag not set yet comes back as null and starts as an empty list.
                            List<String> list = tags.getList(tagName);
                            if (list == null) {
                                list = new ArrayList<>();
                            }

                            boolean isTagUpdate = false;
                            for (int i = 0; i < items.length(); i++) {
                                String value = items.optString(i);
                                // The contains checks add no duplicates and skip absent values on
                                // remove, so isTagUpdate is raised only by a real change.
                                if (isAdd && !list.contains(value)) {
                                    list.add(value);
                                    isTagUpdate = true;
                                } else if (!isAdd && list.contains(value)) {
                                    list.remove(value);
                                    isTagUpdate = true;
                                }
                            }
                            if (isTagUpdate) {
                                JSONObject newTags = new JSONObject();
                                UtilsJSON.JSONObjectPut(newTags, tagName, list);
                                Pushwoosh.getInstance().sendTags(Tags.fromJson(newTags), new Callback<Void, PushwooshException>() {
                                    @Override
                                    public void process(@NonNull Result<Void, PushwooshException> result) {
                                        if (result.isSuccess()) {
                                            UtilsDebug.logD(TAG, "pushwoosh tags sent successfully");
                                        } else {
                                            UtilsDebug.logD(TAG, "pushwoosh tags error " + result.getException().getMessage());
                                        }
                                        // Carries the send result forward, so a failed send is
                                        // treated like no change and skips the pause.
                                        promise.fulfill(result.isSuccess());
                                    }
                                });
                                UtilsDebug.logD(TAG, "push tags test: " + list.toString());
                            } else {
                                promise.fulfill(false);
                            }
                        } else {
                            UtilsDebug.logD(TAG, "get Tags failed: " + result.getException().getMessage());
                            promise.fulfill(false);
                        }
                    }
                });
                // Every path through the callbacks fulfills this promise, with true only after a
                // successful send.
                return promise;
            }
        }).then(new PromiseRunnableThen() {
            public Object run(Object[] object) throws Exception {
                boolean isTagUpdate = (boolean) object[0];
                if (isTagUpdate) {
                    // Gives the server time to hold the new list before the next queued call reads
                    // the tags again.
                    SystemClock.sleep(5000);
                }
                UtilsPushwoosh.pollQueue();
                return null;
            }
        }).onReject(new PromiseRunnableReject() {
            // Dropping the ticket on rejection too keeps one failed call from stalling every later
            // one.
            public void run(Exception e) {
                UtilsPushwoosh.pollQueue();
            }
        })
        .fulfill(null);
    }

    /**
     * Rebuilds the whole channel ID list from the stored chats and sends it as the new value;
     * chats missing from the cache or of another chatType are left out, and with none an empty
     * array is sent.
     */
    public static void updateChannelsIdsTag() {
        JSONObject channels = DataBaseFileReceivedMessages.readChats(UtilsUser.getUserId());
        JSONArray channelsIds = new JSONArray();
        Iterator<String> iter = channels.keys();
        while (iter.hasNext()) {
            String channelId = iter.next();
            JSONObject chat = DataAccessLayerChats.getDataFromCache(channelId);
            if (chat != null && chat.optString("chatType").equals("channel")) {
                channelsIds.put(channelId);
            }
        }
        JSONObject pushwooshTags = new JSONObject();
        UtilsJSON.JSONObjectPut(pushwooshTags, "CM_channelsIds", channelsIds);
        sendTags(pushwooshTags);
    }

    /**
     * Collects each cached feed's non-empty category, removes duplicates and sends them with the
     * raw feed ID list; feeds absent from the user cache add no category, but their IDs are still
     * sent. Feeds with categories news, news and sport give news and sport.
     */
    public static void updateFeedsFromStreamTag() {
        if (!isFeedUpdateNeeded) {
            return;
        }
        JSONArray categories = new JSONArray();
        JSONArray feeds = DataAccessLayerChats.getChatFeedsOnly(DataAccessLayerChats.getChatIdStream());
        for (int i = 0; i < feeds.length(); i++) {
            JSONObject feed = DataAccessLayerUsers.getDataFromCache(feeds.optString(i));
            if (feed == null) {
                continue;
            }
            String category = feed.optString("category");
            if (category.length() > 0) {
                categories.put(category);
            }
        }
        JSONArray newCategories = UtilsJSON.JSONArrayRemoveDuplicates(categories);
        JSONObject pushwooshTags = new JSONObject();
        UtilsJSON.JSONObjectPut(pushwooshTags, "CM_FeedSourcesCategories", newCategories);
        UtilsJSON.JSONObjectPut(pushwooshTags, "CM_SelectedFeedIds", feeds);
        sendTags(pushwooshTags);
        isFeedUpdateNeeded = false;
    }


}
