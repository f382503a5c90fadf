/*
 * Keeps chat records (JSON objects with a "users" array and an optional "pendingContacts" object)
 * in the shared CacheChats cache and refreshes them from the server on demand. getData is the main
 * path. It marks the entries the cache reports as past their time to live, collects ids missing
 * from the cache together with every marked id, and posts the deduplicated list to the server. It
 * then upserts the returned chats and answers from the cache. The static markToReset array is the
 * state shared between the mark/unmark methods and getData. The member helpers read or rewrite a
 * chat's "users" array in place and store the chat back through the cache.
 */
package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Activities.ChatMahal;
import com.nordero.chat.Cache.Cache;
import com.nordero.chat.DataBase.DataBaseFileReceivedMessages;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Cache.CacheChats;
import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsJSON;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerChats extends DataAccessLayer {
    static private final String TAG = "DataAccessLayerUsers";
    /**
     * Chat ids to refetch on the next getData call. It may hold duplicates, which getData removes
     * before the request. The field is replaced rather than cleared, so readers must go through
     * the class lock.
     */
    static private volatile JSONArray markToReset = new JSONArray();

    /**
     * Get chat data from cache
     * If chat is not contained in cache or it has been marked to reset, then get it from server
     */
    static public JSONObject getData(JSONArray chats, boolean isSaveToDisk) {
        Cache      cacheObject        = CacheChats.getInstance();
        // Entries older than the cache's own time to live; each one carries its chat id under
        // "key".
        JSONArray  cacheOldItems      = cacheObject.getOldItems(cacheObject.getTimeToLive());
        JSONObject chat               = null;
        String     chatId             = null;
        int        iPosition;


        // add to markToReset list those chats that are old in cache
        for (iPosition = 0; iPosition < cacheOldItems.length(); iPosition ++) {
            chat = cacheOldItems.optJSONObject(iPosition);

            chatId = chat.optString("key");

            // Marking instead of requesting directly means a stale chat is refetched even when it
            // is not among the ids asked for, because getData drains the whole marked list.
            markToReset(chatId);
        }

        // look if we need to request some chat informations
        JSONArray chatsToBeRequested = new JSONArray();

        for (iPosition = 0; iPosition < chats.length(); iPosition ++) {
            chatId = chats.optString(iPosition);

            chat = cacheObject.get(chatId);

            // Only cache misses are added here; a chat that is cached but stale reaches the
            // request through the marked list.
            if (chat == null) {
                chatsToBeRequested.put(chatId);
            }
        }

        // get chats marked for reset from server
        synchronized (DataAccessLayerChats.class) {
            if (markToReset.length() > 0) {
                for (iPosition = 0; iPosition < markToReset.length(); iPosition ++) {
                    chatId = markToReset.optString(iPosition);

                    chatsToBeRequested.put(chatId);
                }

                markToReset = new JSONArray();
            }
        }

        // some chat info should be get from server
        if (chatsToBeRequested.length() > 0) {
            // remove duplicates
            chatsToBeRequested = UtilsJSON.JSONArrayRemoveDuplicates(chatsToBeRequested);

            // we need to call server to get chat data
            JSONObject args = new JSONObject();

            UtilsJSON.JSONObjectPut(args, "userId", Utils.getUserId());
            UtilsJSON.JSONObjectPut(args, "chatIds", chatsToBeRequested);

            HttpJson httpJson = new HttpJson();

            JSONObject response = httpJson.getData("https://apis.chatservice.example/v4/msg/getgroup", args);

            // On status -1 the caller gets {"chats": []}, even for chats already cached, and the
            // marks drained above are not put back.
            if (response.optInt("status") == -1) {
                return UtilsJSON.createJSONObjectFromList("chats", new JSONArray());
            }

            JSONArray serverChats = response.optJSONArray("chats");

            // update cache chat data
            for (iPosition = 0; iPosition < serverChats.length(); iPosition ++) {
                chat = serverChats.optJSONObject(iPosition);

                chatId = chat.optString("chatId");

                // Server chats are keyed by their "chatId" field, which also becomes the cache
                // key.
                cacheObject.upsert(chatId, chat, isSaveToDisk);
            }
        }

        // everything is in cache, just get chats and return it
        JSONObject result = new JSONObject();

        try {
            JSONArray resultChats = new JSONArray();

            // A second pass over the cache keeps the caller's order and returns already-cached
            // chats alongside the ones just fetched.
            for (iPosition = 0; iPosition < chats.length(); iPosition ++) {
                chatId = chats.optString(iPosition);

                chat = cacheObject.get(chatId);

                if (chat != null) {
                    resultChats.put(chat);
                }
            }

            result.put("chats", resultChats);

            // A shortfall, for example when the server omits a requested chat, is sent silently to
            // ACRA's error reporter with both lists, and the partial list is still returned.
            if (resultChats.length() != chats.length()) {
                JSONObject acraUserObject = new JSONObject();

                UtilsJSON.JSONObjectPut(acraUserObject, "chatsRequested", chats.toString());
                UtilsJSON.JSONObjectPut(acraUserObject, "chatsReceived", resultChats.toString());

                ACRA.getErrorReporter().handleSilentException(new Exception(acraUserObject.toString()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Builds the id array from the string with UtilsJSON.createJSONArrayFromList and delegates to
     * the array version.
     */
    static public JSONObject getData(String chats, boolean isSaveToDisk) {
        JSONObject result = getData(UtilsJSON.createJSONArrayFromList(chats), isSaveToDisk);

        return result;
    }

    static synchronized public void markToReset(String chatId) {
        markToReset.put(chatId);
    }

    /**
     * Not synchronized as a whole: each id is added under the lock separately, so a concurrent
     * getData can drain only part of the list.
     */
    static public void markToReset(JSONArray chats) {
        int iPosition;

        for (iPosition = 0; iPosition < chats.length(); iPosition ++) {
            String chatId = chats.optString(iPosition);

            markToReset(chatId);
        }
    }

    /**
     * The filtered array returned by JSONArrayRemoveItems replaces the field while the lock is
     * held.
     */
    static synchronized public void unmarkToReset(String chatId) {
        markToReset = UtilsJSON.JSONArrayRemoveItems(markToReset, chatId);
    }

    static public JSONObject getDataFromCache(String chatId) {
        Cache cacheObject = CacheChats.getInstance();

        JSONObject chat = cacheObject.get(chatId);

        return chat;
    }

    /**
     * Reads the cache only, with no server call. Uncached ids are skipped, so result positions
     * need not match the input positions.
     */
    static public JSONArray getDataFromCache(JSONArray chats) {
        JSONArray result = new JSONArray();
        int iPosition;

        for (iPosition = 0; iPosition < chats.length(); iPosition ++) {
            String chatId = chats.optString(iPosition);

            JSONObject chat = getDataFromCache(chatId);

            if (chat != null) {
                result.put(chat);
            }
        }

        return result;
    }

    static public void setDataToCache(String chatId, JSONObject chat, boolean isSaveToDisk) {
        Cache cacheObject = CacheChats.getInstance();

        cacheObject.upsert(chatId, chat, isSaveToDisk);
    }

    /**
     * Returns the first cached user entry whose "userId" equals the chatId argument, or null. The
     * chat must be cached and hold a "users" array, otherwise a NullPointerException is thrown.
     */
    static public JSONObject getChatUser(String chatId) {
        JSONObject chatUser = null;
        JSONObject chat = getDataFromCache(chatId);
        JSONArray  chatUsers = chat.optJSONArray("users");

        for (int iPosition = 0; iPosition < chatUsers.length(); iPosition++) {
            JSONObject currentChatUser = chatUsers.optJSONObject(iPosition);

            String chatUserUserId = currentChatUser.optString("userId");

            if (chatUserUserId.equals(chatId)) {
                chatUser = currentChatUser;

                break;
            }
        }

        return chatUser;
    }

    /**
     * Rebuilds "users" keeping every entry whose userId differs, so all copies of that user are
     * removed. The cached chat object is mutated in place and then upserted. The chat must be
     * cached.
     */
    static synchronized public void deleteChatUser(String chatId, String userId, boolean isSaveToDisk) {
        JSONArray users = new JSONArray();
        JSONObject chat = getDataFromCache(chatId);
        JSONArray  chatUsers = chat.optJSONArray("users");

        for (int iPosition = 0; iPosition < chatUsers.length(); iPosition++) {
            JSONObject currentChatUser = chatUsers.optJSONObject(iPosition);

            String chatUserUserId = currentChatUser.optString("userId");

            if (!chatUserUserId.equals(userId)) {
                users.put(currentChatUser);
            }
        }

        UtilsJSON.JSONObjectPut(chat, "users", users);

        Cache cacheObject = CacheChats.getInstance();

        cacheObject.upsert(chatId, chat, isSaveToDisk);
    }

    /**
     * Removes any existing entry for the user without saving, then appends the new one, so only
     * the final upsert honours isSaveToDisk. The class lock is reentrant, so calling the
     * synchronized deleteChatUser inside it is fine. Example: users [u1, u2] with a new u1 entry
     * become [u2, u1]. The return value is always null.
     */
    static synchronized public JSONObject upsertChatUser(String chatId, JSONObject chatUser, boolean isSaveToDisk) {
        String userId = chatUser.optString("userId");

        // delete eventual chatUser with same Id
        deleteChatUser(chatId, userId, false);

        JSONObject chat = getDataFromCache(chatId);
        JSONArray  chatUsers = chat.optJSONArray("users");

        chatUsers.put(chatUser);

        UtilsJSON.JSONObjectPut(chat, "users", chatUsers);

        Cache cacheObject = CacheChats.getInstance();

        cacheObject.upsert(chatId, chat, isSaveToDisk);

        return null;
    }

    /** The stream chat's id, kept in the "stream" store; null until one is known. */
    static public String getChatIdStream() {
        return UtilsLocalStorage.getLocalStorageString(ChatMahal.getInstance(), "stream", "chatIdStream", null);
    }

    static public void setChatIdStream(String chatIdStream) {
        UtilsLocalStorage.setLocalStorageString(ChatMahal.getInstance(), "stream", "chatIdStream", chatIdStream);
    }

    /** The first member of the chat other than the current user, or null. */
    static public String getOtherUserId(JSONObject chat) {
        JSONArray users = chat != null ? chat.optJSONArray("users") : null;
        for (int i = 0; users != null && i < users.length(); i++) {
            String userId = users.optJSONObject(i).optString("userId");
            if (!userId.equals(Utils.getUserId())) return userId;
        }
        return null;
    }

    /** The system agent's chat, as the server's settings name it ("" when none). */
    static public String getSystemAgentChatId() {
        return DataAccessLayerSettings.getSystemAgentChatId();
    }

    /**
     * A null chatId, an uncached chat or a missing "users" array all yield false.
     */
    static public boolean isUserInChat(String chatId, String userId) {
        JSONObject chat = chatId != null ? getDataFromCache(chatId) : null;
        JSONArray users = chat != null ? chat.optJSONArray("users") : null;
        for (int i = 0; users != null && i < users.length(); i++) {
            if (users.optJSONObject(i).optString("userId").equals(userId)) return true;
        }
        return false;
    }

    /** The ids of the chat's members that are feeds (server or custom). */
    static public JSONArray getChatFeedsOnly(String chatId) {
        JSONArray feedIds = new JSONArray();
        JSONObject chat = chatId != null ? getDataFromCache(chatId) : null;
        JSONArray users = chat != null ? chat.optJSONArray("users") : null;
        for (int i = 0; users != null && i < users.length(); i++) {
            String userId = users.optJSONObject(i).optString("userId");
            // A member counts when DataAccessLayerUsers reports it as either a feed or a custom
            // feed.
            if (DataAccessLayerUsers.isUserFeed(userId) || DataAccessLayerUsers.isUserCustomFeed(userId)) feedIds.put(userId);
        }
        return feedIds;
    }

    /** The ids of the cached chats that have this user among their members. */
    static public JSONArray getChatsContainUserId(String userId) {
        JSONArray chatIds = new JSONArray();
        // Each cached chat is looked up again through isUserInChat by its "chatId", costing one
        // extra cache read per chat.
        JSONArray chats = CacheChats.getInstance().getAll();
        for (int i = 0; i < chats.length(); i++) {
            String chatId = chats.optJSONObject(i).optString("chatId");
            if (isUserInChat(chatId, userId)) chatIds.put(chatId);
        }
        return chatIds;
    }

    /** The feeds of the chats the server created for the user ("feedsCreatedByServer"). */
    static public JSONArray getAutoSubscribedChatsFeeds() {
        JSONArray feedIds = new JSONArray();
        // Chat ids come from the stored received-messages data for the current user, not from the
        // cache. A listed chat that is not cached contributes no feeds. A feed in several matching
        // chats appears once per chat.
        JSONObject chats = DataBaseFileReceivedMessages.readChats(Utils.getUserId());
        for (java.util.Iterator<String> it = chats.keys(); it.hasNext(); ) {
            String chatId = it.next();
            if ("feedsCreatedByServer".equals(DataBaseFileReceivedMessages.getChatCreateType(Utils.getUserId(), chatId))) {
                JSONArray chatFeeds = getChatFeedsOnly(chatId);
                for (int i = 0; i < chatFeeds.length(); i++) feedIds.put(chatFeeds.optString(i));
            }
        }
        return feedIds;
    }

    static public void insertUserToChat(String chatId, String userId, boolean isAdmin, boolean isSaveToDisk) {
        // Ignored when the chat is not cached. Otherwise any entry for the user is replaced by one
        // built from userId and isAdmin.
        if (getDataFromCache(chatId) == null) return;
        upsertChatUser(chatId, UtilsJSON.createJSONObjectFromList("userId", userId, "isAdmin", isAdmin), isSaveToDisk);
    }

    static public void removeUserFromChat(String chatId, String userId, boolean isSaveToDisk) {
        // This guard ensures deleteChatUser is only reached with a cached chat.
        if (getDataFromCache(chatId) == null) return;
        deleteChatUser(chatId, userId, isSaveToDisk);
    }

    static public boolean isUserAdmin(String chatId, String userId) {
        JSONObject chat = getDataFromCache(chatId);
        JSONArray users = chat != null ? chat.optJSONArray("users") : null;
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            // The first matching entry decides; an entry without "isAdmin" counts as not admin.
            if (user.optString("userId").equals(userId)) return user.optBoolean("isAdmin", false);
        }
        return false;
    }

    /** The chat's members, admins first, each group in its stored order. */
    static public JSONArray getUsersSortedByIsAdmin(String chatId) {
        JSONArray admins = new JSONArray(), others = new JSONArray();
        JSONObject chat = getDataFromCache(chatId);
        JSONArray users = chat != null ? chat.optJSONArray("users") : null;
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            (user.optBoolean("isAdmin", false) ? admins : others).put(user);
        }
        // Example: [A admin, B, C admin] becomes [A, C, B].
        for (int i = 0; i < others.length(); i++) admins.put(others.opt(i));
        return admins;
    }

    /** The contacts invited to the chat who have not joined yet: {contactId: {contactId, name, ...}}. */
    static public JSONObject getChatPendingContacts(String chatId) {
        JSONObject chat = getDataFromCache(chatId);
        JSONObject pending = chat != null ? chat.optJSONObject("pendingContacts") : null;
        // Never returns null, so callers can count or iterate directly.
        return pending != null ? pending : new JSONObject();
    }

    static public int getChatPendingContactsCount(String chatId) {
        // Counts keys, for example 2 for {"x":{...},"y":{...}}, and 0 for an uncached chat.
        return getChatPendingContacts(chatId).length();
    }
}
