/*
 * Builds the current user's chat list in five promise stages, each stage receiving the previous
 * stage's return value as args[0]. Received messages are refreshed first. The stored chats are
 * then read, turned into summary objects, split into pinned and other chats, and sorted. Chat
 * records and user records for every referenced id are fetched next. The last stage keeps only
 * chats that have cached chat data and are not of type stream, and it deletes stored chats that
 * lack cached data.
 */
package com.nordero.chat.BusinessLogicLayer;

import android.content.Context;

import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.DataBase.DataBaseFileReceivedMessages;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.Utils.UtilsDebug;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsUser;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessLogicLayerChats {

    /**
     * Resolves the enclosing class of an anonymous subclass, so the tag is this class's simple
     * name without writing it as a literal.
     */
    private static final String TAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();

    /**
     * The chain's final value is a JSONObject with a single key, "chats".
     */
    public static Promise getData(Context context) {
        return new Promise().
                then((PromiseRunnableThen) args -> {
                    // The received-messages promise is started by fulfilling it with null and is
                    // returned as this stage's result, ahead of the stage that reads the stored
                    // chats.
                    Promise promise = BusinessLogicLayerReceivedMessages.getData(context);
                    promise.fulfill(null);
                    return promise;
                }).
                then((PromiseRunnableThen) args -> {
                    // Each key of this object is a chat id, and each value is that chat's stored
                    // data.
                    JSONObject allReceivedMessages = DataBaseFileReceivedMessages.readChats(UtilsUser.getUserId());
                    JSONArray requestChatIds = new JSONArray();
                    JSONArray requestUserIds = new JSONArray();
                    JSONArray pinnedChats = new JSONArray();
                    JSONArray restChats = new JSONArray();

                    Iterator < String > iter = allReceivedMessages.keys();

                    while (iter.hasNext()) {

                        String chatId = iter.next();
                        JSONObject chatData = allReceivedMessages.optJSONObject(chatId);

                        // A null default lets the later null check skip chats with no user id.
                        // Once a last message is found, the id is replaced by that message's
                        // userId, which is the empty string rather than null when absent.
                        String userId = chatData.optString("userId", null);
                        String date = chatData.optString("date");
                        boolean isRead = chatData.optBoolean("isRead");
                        // The default of -1 lies in the past, so a chat without muteUntil is never
                        // muted.
                        long muteUntil = chatData.optLong("muteUntil", -1);
                        boolean isPin = chatData.optBoolean("isChatPinned");
                        int pinnedChatOrder = chatData.optInt("pinnedChatOrder", 0);
                        String message = chatData.optString("message", "");
                        String mediaType = chatData.optString("mediaType");
                        JSONArray messages = chatData.optJSONArray("messages");
                        JSONObject extraData = chatData.optJSONObject("extraData");

                        boolean isMute = BusinessLogicLayerChats.isMuted(muteUntil);

                        // The preview text and sender come from the last element of messages.
                        // Example: messages ["hi","bye"] has no object at index 1, so an object
                        // {userId: the chat's userId, message: "bye"} is built and the preview
                        // becomes "bye".
                        if (messages != null && messages.length() > 0) {
                            JSONObject lastMessage = messages.optJSONObject(messages.length() - 1);
                            if (lastMessage == null) {
                                lastMessage = UtilsJSON.createJSONObjectFromList("userId", userId, "message", messages.optString(messages.length() - 1));
                            }
                            message = lastMessage.optString("message");
                            userId = lastMessage.optString("userId");
                        }

                        // messages may be null here when the chat has no messages array; it is
                        // passed on as is.
                        int unreadMessagesCountForChat = DataBaseFileReceivedMessages.getUnreadMessagesCountForChat(messages);

                        JSONObject chatObj = UtilsJSON.createJSONObjectFromList(
                                "chatId", chatId,
                                "userId", userId,
                                "date", date,
                                "isRead", isRead,
                                "message", message,
                                "isMute", isMute,
                                "isPin", isPin,
                                "pinnedChatOrder", pinnedChatOrder,
                                "extraData", extraData,
                                "unreadMessagesCount", unreadMessagesCountForChat);

                        // An unread system agent chat is placed with the pinned chats even when it
                        // is not pinned, so it sorts into the top group. Both branches assign
                        // arrayToPick, so the initial value never survives.
                        JSONArray arrayToPick = pinnedChats;
                        if ((chatId.equals(DataAccessLayerChats.getSystemAgentChatId()) && !isRead) || isPin) {
                            arrayToPick = pinnedChats;
                        } else {
                            arrayToPick = restChats;
                        }
                        arrayToPick.put(chatObj);

                        // Every chat id is requested, but a user id only when one was found. Ids
                        // are not deduplicated, so a user in several chats is listed several
                        // times.
                        if (userId != null) requestUserIds.put(userId);
                        requestChatIds.put(chatId);

                    }

                    // Pinned chats come first, ordered by pinnedChatOrder (missing values sort as
                    // 0), followed by the rest ordered by date.
                    JSONArray resultChats = UtilsJSON.JSONArrayConcatenate(
                            UtilsJSON.JSONArraySortAsLong(pinnedChats, "pinnedChatOrder", false),
                            UtilsJSON.JSONArraySortAsLong(restChats, "date", false));
                    // The values are packed into an array so the next stage can unpack all three
                    // from args[0] by position.
                    return new Object[]{resultChats, requestChatIds, requestUserIds};

                }).then((PromiseRunnableThen) args -> {
                    JSONArray resultChats = (JSONArray)((Object[])args[0])[0];
                    JSONArray requestChatIds = (JSONArray)((Object[])args[0])[1];
                    JSONArray requestUserIds = (JSONArray)((Object[])args[0])[2];

                    // For private chats ("pm") the other participant is added to the user ids, so
                    // the user fetch also covers partners missing from the stored messages.
                    JSONObject chats = DataAccessLayerChats.getData(requestChatIds, true);
                    JSONArray chatsArray = chats.optJSONArray("chats");
                    for (int i=0; i<chatsArray.length(); i++){
                        JSONObject chatObj = chatsArray.optJSONObject(i);
                        if (chatObj.optString("chatType").equals("pm")){
                            requestUserIds.put(DataAccessLayerChats.getOtherUserId(chatObj));
                        }
                    }

                    return new Object[]{resultChats, requestChatIds, requestUserIds};
                }).then((PromiseRunnableThen) args -> {
                    JSONArray resultChats = (JSONArray)((Object[])args[0])[0];
                    JSONArray requestChatIds = (JSONArray)((Object[])args[0])[1];
                    JSONArray requestUserIds = (JSONArray)((Object[])args[0])[2];

                    // The return value of the users fetch is not used; only resultChats is passed
                    // on.
                    DataAccessLayerUsers.getData(DataAccessLayerUsers.createUsersObjectFromUsersIds(requestUserIds), true);
                    return new Object[]{resultChats};
                }).then((PromiseRunnableThen) args -> {
                    JSONArray resultChats = (JSONArray)((Object[])args[0])[0];
                    String userId = UtilsUser.getUserId();
                    JSONArray resultChats1 = new JSONArray();

                    for (int i=0; i<resultChats.length(); i++){
                        JSONObject chatDataStorage = resultChats.optJSONObject(i);
                        String chatId = chatDataStorage.optString("chatId");
                        JSONObject chatDataDb = DataAccessLayerChats.getDataFromCache(chatId);
                        // Chats of type stream are left out of the list but stay in storage,
                        // unlike chats without cached data.
                        if (chatDataDb != null) {
                            if (!chatDataDb.optString("chatType", "").equals("stream")) {
                                resultChats1.put(chatDataStorage);
                            }
                        } else {
                            // no cached chat data: drop the stored chat and report it
                            DataBaseFileReceivedMessages.deleteChat(userId, chatId);
                            JSONObject data = new JSONObject();
                            UtilsJSON.JSONObjectPut(data, "chatId", chatId);
                            UtilsDebug.silentReport(data);
                        }
                    }

                    JSONObject lastResponse = new JSONObject();
                    lastResponse.put("chats", resultChats1);

                    return lastResponse;
                });

    }

    /**
     * A chat is muted only while muteUntil is strictly in the future. Example: now + 60000 gives
     * true, while a value equal to now, 0 or -1 gives false.
     */
    private static boolean isMuted(long muteUntil) {
        boolean isMute = false;
        if ((muteUntil - System.currentTimeMillis()) > 0)
            isMute = true;
        return isMute;
    }

}
