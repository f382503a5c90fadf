/*
 * Makes sure the current user's received-messages file and stream chat both exist. On the very
 * first run it fills the file from the server chat list and then builds the initial stream
 * content. getData runs in a fixed order: seed the file if it is absent, find or create the stream
 * chat, add a file entry for that chat, and, if anything was set up for the first time, call
 * buildStreamInitialData. That method turns trend posts of the stream's feeds into news items,
 * fills in link previews where a post has a URL but no title, and rewrites the stream file sorted
 * by date. A shared AtomicBoolean lets only one getData run through its steps at a time.
 */
package com.nordero.chat.BusinessLogicLayer;

import android.content.Context;
import android.os.SystemClock;

import com.nordero.chat.DataAccessLayer.DataAccessLayerChatCreate;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatList;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerGetTrendsInfo;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.DataBase.DataBaseFileReceivedMessages;
import com.nordero.chat.DataBase.DataBaseFileStream;
import com.nordero.chat.Misc.LinkPreview;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.Services.ServicePush;
import com.nordero.chat.Utils.UtilsFile;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsUser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessLogicLayerReceivedMessages {

    /**
     * Resolves to the simple name of this class through an anonymous class's enclosing class. It
     * is used as the sender tag of the push sent after the stream chat is created.
     */
    private static final String TAG = new Object() { }.getClass().getEnclosingClass().getSimpleName();
    /**
     * Set by the first step of getData and cleared by its last step. The method's synchronized
     * only covers building the promise, not running it, so this flag is what keeps two runs apart.
     */
    private volatile static AtomicBoolean isRunning = new AtomicBoolean(false);

    /**
     * Returns a promise that does nothing until the caller fulfills it, as
     * BusinessLogicLayerStream.getData does. It resolves through the trailing step, which returns
     * null after the flag is cleared.
     */
    public synchronized static Promise getData(Context context) {
        return   new Promise()
                .then(new PromiseRunnableThen() {
                        @Override
                        public Object run(Object[] args) throws Exception {
                            // Spins in 50 ms sleeps until this run switches the flag from false to
                            // true, so a second run waits for the first to finish.
                            while (!isRunning.compareAndSet(false, true)) {//todo maybe merge this into one loader
                                SystemClock.sleep(50);
                            }

                            // The stored chats are read first so that seeded entries are added to
                            // them and the whole object is written back together.
                            JSONObject originalData = DataBaseFileReceivedMessages.readChats(UtilsUser.getUserId());
                            boolean isFirstTime = false;
                            String firstTimeChatIdStream = null;
                            // Seeding happens only when the file does not exist yet. Once it has
                            // been written, later runs skip this block.
                            if (!DataBaseFileReceivedMessages.isReceivedMessagesFileExists(UtilsUser.getUserId())) {
                                //test stream is already created
                                JSONObject response = DataAccessLayerChatList.getData();
                                JSONArray chatList = response.optJSONArray("data");
                                if (chatList != null) {
                                    // At most 10000 list entries are looked at. Math.min keeps a
                                    // shorter list within its own length.
                                    int count = 10000;
                                    isFirstTime = true;
                                    String myUserId = UtilsUser.getUserId();
                                    for (int i = 0, length = Math.min(chatList.length(), count); i < length; i++) {
                                        JSONObject item = chatList.optJSONObject(i);
                                        // Chats without "isEnabled" count as disabled and are left
                                        // out of the file.
                                        boolean isEnabled = item.optBoolean("isEnabled", false);
                                        if (isEnabled) {
                                            String chatId = item.optString("chatId");
                                            JSONObject chatUserIds = item.optJSONObject("userIds");
                                            // first participant other than the current user, or null
                                            String userId = null;
                                            if (chatUserIds != null) {
                                                for (Iterator<String> iterator = chatUserIds.keys(); iterator.hasNext(); ) {
                                                    String key = iterator.next();
                                                    if (!key.equals(myUserId)) {
                                                        userId = key;
                                                        break;
                                                    }
                                                }
                                            }
                                            // The date falls back from "lastMessage" to
                                            // "createdAt" and then to an empty string.
                                            String lastMessageDate = item.optString("lastMessage", item.optString("createdAt", ""));
                                            final JSONObject extraData = item.optJSONObject("extraData");

                                            final String chatType = item.optString("type");
                                            // Auto-subscribed chats are tagged
                                            // "feedsCreatedByServer"; any other chat gets null.
                                            String chatCreateType = item.optBoolean("isAutoSubscribed", false) ? "feedsCreatedByServer" : null;

                                            // If several listed chats have type "stream", the last
                                            // one seen is kept as the stream chat.
                                            if (chatType.equals("stream")) {
                                                firstTimeChatIdStream = chatId;
                                            }

                                            JSONObject chatData = new JSONObject();
                                            // Seeded entries are stored as already read.
                                            UtilsJSON.JSONObjectPut(chatData, "isRead", true);
                                            UtilsJSON.JSONObjectPut(chatData, "userId", userId);
                                            UtilsJSON.JSONObjectPut(chatData, "date", lastMessageDate);
                                            UtilsJSON.JSONObjectPut(chatData, "extraData", extraData);
                                            UtilsJSON.JSONObjectPut(chatData, "chatCreateType", chatCreateType);

                                            // Entries are keyed by chat id, so a repeated id
                                            // replaces the earlier entry.
                                            originalData.put(chatId, chatData);
                                        }
                                    }
                                    // The full object, old entries plus seeded ones, is written to
                                    // the user's file.
                                    UtilsFile.writeToFile(DataBaseFileReceivedMessages.getFilePath(UtilsUser.getUserId()), DataBaseFileReceivedMessages.getFileName(), originalData.toString(), false, false);
                                    // Can be null when the list held no stream chat, which leads
                                    // to a stream chat being created below.
                                    DataAccessLayerChats.setChatIdStream(firstTimeChatIdStream);
                                }
                            }
                            //if stream chatId is not available then first create the stream,
                            String chatIdStream = DataAccessLayerChats.getChatIdStream();
                            // With no known stream chat, one of type "stream" is created with an
                            // empty member array.
                            if (chatIdStream == null) {
                                JSONObject groupData = DataAccessLayerChatCreate.getData("stream", new JSONArray(), null, null, null, null, null);
                                if (groupData != null) {
                                    chatIdStream = groupData.optString("chatId", null);
                                    if (chatIdStream != null) {
                                        DataAccessLayerChats.setChatIdStream(chatIdStream);
                                        JSONObject groupStatus = groupData.optJSONObject("status");
                                        // The error code defaults to -1, so a status without
                                        // "error" does not count as success. The push about the
                                        // new group goes out only on 0.
                                        int error = groupStatus.optInt("error", -1);
                                        if (error == 0) {
                                            ServicePush.sendPushToMyselfGroupInfo(TAG, groupData);
                                        }
                                    }
                                    // Any non-null create response marks this run as first-time,
                                    // even one without a "chatId".
                                    isFirstTime = true;
                                }
                            }
                            // Makes sure the stream chat has an entry of its own in the
                            // received-messages file, marked read, with the user's own id and an
                            // empty date.
                            if (DataBaseFileReceivedMessages.readChat(UtilsUser.getUserId(), DataAccessLayerChats.getChatIdStream()) == null) {
                                DataBaseFileReceivedMessages.writeChat(UtilsUser.getUserId(), DataAccessLayerChats.getChatIdStream(), UtilsJSON.createJSONObjectFromList("isRead", true, "userId", UtilsUser.getUserId(), "date", ""));
                            }
                            // Only a first-time run returns the promise that builds the initial
                            // stream; other runs return null.
                            if (isFirstTime) {
                                return buildStreamInitialData();
                            }
                            return null;
                        }
                    }
                )
                .then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] args) throws Exception {
                        // Clears the flag so the next waiting run can start.
                        isRunning.set(false);
                        return null;
                    }
                });
    }

    /**
     * Returns null when no stream chat id is known. Otherwise it returns a promise that is already
     * fulfilled, which loads the stream chat and its members and then fetches trend posts for the
     * members that are feeds. The posts become news items, link previews are filled in, and the
     * stream file is replaced with the items sorted by date.
     */
    private synchronized static Promise buildStreamInitialData() {
        final String chatIdStream = DataAccessLayerChats.getChatIdStream();
        if (chatIdStream == null) {
            return null;
        }
        return new Promise()
                .then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] args) throws Exception {
                        DataAccessLayerChats.getData(chatIdStream, true);
                        // The members' user data tells which of them are feeds.
                        DataAccessLayerUsers.getData(DataAccessLayerChats.getUsersSortedByIsAdmin(chatIdStream), true);
                        JSONArray feedIds = DataAccessLayerChats.getChatFeedsOnly(chatIdStream);
                        JSONArray dataArray = new JSONArray();

                        // Without feeds the trends request is skipped and an empty array goes to
                        // the next step.
                        if (feedIds.length() > 0) {
                            JSONObject trendsInfo = DataAccessLayerGetTrendsInfo.getData(feedIds, 0, 5);
                            dataArray = trendsInfo.optJSONArray("posts");
                        }
                        return dataArray;
                    }
                })
                .then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] args) throws Exception {
                        // The posts array holds one inner array of posts per entry; the loop below
                        // flattens them into one list.
                        JSONArray dataPreSorted = (JSONArray) args[0];
                        JSONArray data = new JSONArray();
                        List<PromiseRunnableThen> getLinkPreviewOfAll = new ArrayList<>();
                        // The limit is checked only before each outer entry, so once the check
                        // passes a whole inner array is added.
                        for (int i = 0; i < dataPreSorted.length() && data.length() <= DataBaseFileStream.MAX_LINES_INSIDE_FILE; i++) {
                            JSONArray subChunkPosts = dataPreSorted.optJSONArray(i);
                            for (int j = 0; j < subChunkPosts.length(); j++) {
                                JSONObject newItem = subChunkPosts.optJSONObject(j);
                                // isNull covers both a missing key and JSON null, so either
                                // becomes Java null here.
                                final String feedId = newItem.isNull("feedId") ? null : newItem.optString("feedId", null);
                                final String newsUrl = newItem.isNull("url") ? null : newItem.optString("url", null);
                                final String title = newItem.isNull("title") ? null : newItem.optString("title", null);
                                final String description = newItem.isNull("description") ? null : newItem.optString("description", null);
                                final String imageLink = newItem.isNull("imageLink") ? null : newItem.optString("imageLink", null);

                                // Media is stored as a JSON string rather than a nested object,
                                // because it goes to the stream file in that form.
                                final JSONObject dataItem = UtilsJSON.createJSONObjectFromList("feedId", feedId, "date", newItem.isNull("createdAt") ? null : newItem.optString("createdAt", null), "media", UtilsJSON.createJSONObjectFromList("type", "news", "title", title, "imageUrl", imageLink, "content", description, "newsUrl", newsUrl).toString());
                                data.put(dataItem);


                                // A preview is fetched only for posts that have a URL but no
                                // title.
                                if (newsUrl != null && title == null) {
                                    final String linkUrl = newsUrl;
                                    // Each task fetches the preview and then overwrites media on
                                    // this same dataItem object. Since that object is already in
                                    // data, the update shows in the array that is returned later.
                                    getLinkPreviewOfAll.add(new PromiseRunnableThen() {
                                        @Override
                                        public Object run(Object[] args) throws Exception {
                                            return new Promise().then(new PromiseRunnableThen() {
                                                @Override
                                                public Object run(Object[] args) throws Exception {
                                                    return LinkPreview.getLinkPreview(linkUrl);
                                                }
                                            }).then(new PromiseRunnableThen() {
                                                @Override
                                                public Object run(Object[] args) throws Exception {
                                                    JSONObject preview = (JSONObject) args[0];

                                                    if (preview != null) {
                                                        String cannonicalUrl = preview.optString("url", null);
                                                        String originalUrl = preview.optString("cannonicalUrl", null);
                                                        String image = preview.optString("image", null);

                                                        // The whole media value is rebuilt from the preview.
                                                        // Its newsUrl comes from the preview's "url" field,
                                                        // and any field the preview lacks becomes null.
                                                        JSONObject media = UtilsJSON.createJSONObjectFromList("type", "news", "title", preview.optString("title", null), "imageUrl", image, "content", preview.optString("description", null), "newsUrl", cannonicalUrl);

                                                        UtilsJSON.JSONObjectPut(dataItem, "media", media.toString());

                                                    }

                                                    return null;
                                                }
                                            }).fulfill(null);
                                        }
                                    });
                                }
                            }
                        }
                        // The tasks are copied into an array so they can all be passed to a single
                        // then call.
                        final PromiseRunnableThen[] _array = new PromiseRunnableThen[getLinkPreviewOfAll.size()];
                        for (int i = 0; i < getLinkPreviewOfAll.size(); i++) {
                            _array[i] = getLinkPreviewOfAll.get(i);
                        }
                        return new Promise()
                                .then(new PromiseRunnableThen() {
                                    PromiseRunnableThen[] array = _array;

                                    @Override
                                    public Object run(Object[] args) throws Exception {
                                        return new Promise()
                                                .then(array)
                                                .fulfill(null);
                                    }
                                })
                                .then(new PromiseRunnableThen() {
                                    // Captures the flattened list so that, once the preview tasks
                                    // have run, this step passes it on with their updates applied.
                                    JSONArray array = data;

                                    @Override
                                    public Object run(Object[] args) throws Exception {
                                        return array;
                                    }
                                })
                                .fulfill(null);
                    }
                })
                .then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] args) throws Exception {
                        JSONArray data = (JSONArray) args[0];
                        // Sorted by the "date" field read as a long; true is passed as the
                        // direction flag.
                        data = UtilsJSON.JSONArraySortAsLong(data, "date", true);
                        // The stream file is emptied first, so afterwards it holds only this set
                        // of items.
                        DataBaseFileStream.deleteAllLines();
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject d = data.optJSONObject(i);
                            // Each item is written as a line with status STREAM_ITEM_STATUS_READ.
                            DataBaseFileStream.appendLine(d.optString("feedId"), d.optString("date"), d.optString("media"), DataBaseFileStream.STREAM_ITEM_STATUS_READ);
                            //todo update lastUpdateDate in cfg file
                        }
                        return null;
                    }
                })
                .fulfill(null);
    }


}
