package com.nordero.chat.DataBase;

import com.nordero.chat.Activities.ChatMahal;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Utils.UtilsDebug;
import com.nordero.chat.Utils.UtilsFile;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsUser;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores one JSON object per user, keyed by chat id. Every change reads the whole file, edits it
 * and writes it all back. The methods are static synchronized so these read-modify-write cycles do
 * not interleave within the process, and nested calls re-enter the same class lock.
 */
public class DataBaseFileReceivedMessages {
    private static String TAG = "DataBaseFileReceivedMessages";

    public static String getFileName(){
        return "receivedmessages.txt";
    }

    public static String getFilePath(String userId){
        return ChatMahal.getInstance().getApplicationContext().getFilesDir().toString() + "/dbf_ver_1/messages/" + userId;
    }

    /**
     * Never returns null. A missing file counts as an empty map. Content that does not parse is
     * reported with its raw text, phone number and user id, then treated as empty, so the next
     * write replaces it.
     */
    public static synchronized JSONObject readChats(String userId){
        String jsonStr = UtilsFile.readFromFile(getFilePath(userId), getFileName());
        if(jsonStr == null) jsonStr = "{}";
        JSONObject jsonObject = UtilsJSON.createJSONObject(jsonStr);

        if(jsonObject == null){
            jsonObject = new JSONObject();

            JSONObject jsonObjectLocal = new JSONObject();
            UtilsJSON.JSONObjectPut(jsonObjectLocal, "receivedMessages", jsonStr);
            UtilsJSON.JSONObjectPut(jsonObjectLocal, "phoneNumber", UtilsUser.getPhoneNumber());
            UtilsJSON.JSONObjectPut(jsonObjectLocal, "userId", UtilsUser.getUserId());

            UtilsDebug.silentReport(jsonObjectLocal);
        }

        return jsonObject;
    }

    /**
     * Keeps a per-chat summary of the latest message. Unread messages pile up under "messages",
     * and a read message clears that list.
     */
    public static synchronized void appendMessage(String userId,
                                                  String chatId,
                                                  String messageUserId,
                                                  String message,
                                                  String date,
                                                  String mediaType,
                                                  JSONObject mediaData,
                                                  boolean isRead,
                                                  boolean isUserStranger,
                                                  JSONObject extraData,
                                                  String chatCreateType,
                                                  boolean isStrangerBlocked){
        JSONObject jsonObject = readChats(userId);
        JSONObject chatJsonObject = jsonObject.optJSONObject(chatId);

        if(chatJsonObject == null){
            chatJsonObject = new JSONObject();
            UtilsJSON.JSONObjectPut(jsonObject, chatId, chatJsonObject);
        }

        long storedDate = chatJsonObject.optLong(chatId, 0);
        long messageDate = chatJsonObject.optLong(chatId, 0);

        if(messageDate < storedDate) return;

        // A null extraData keeps whatever the chat already had instead of erasing it.
        if(extraData == null) extraData = chatJsonObject.optJSONObject("extraData");

        UtilsJSON.JSONObjectPut(chatJsonObject, "userId", messageUserId);
        UtilsJSON.JSONObjectPut(chatJsonObject, "message", message);
        UtilsJSON.JSONObjectPut(chatJsonObject, "date", date);
        UtilsJSON.JSONObjectPut(chatJsonObject, "mediaType", mediaType);
        UtilsJSON.JSONObjectPut(chatJsonObject, "extraData", extraData);
        UtilsJSON.JSONObjectPut(chatJsonObject, "isUserStranger", isUserStranger);
        UtilsJSON.JSONObjectPut(chatJsonObject, "chatCreateType", chatCreateType);

        UtilsJSON.JSONObjectPut(chatJsonObject, "isStrangerBlocked", isStrangerBlocked);

        // The list length is what getUnReadChatsCount reports. For example, three unread appends
        // give 3, and one read append resets it to absent.
        if(isRead){
            chatJsonObject.remove("messages");
        } else {
            JSONArray jsonArray = chatJsonObject.optJSONArray("messages");
            if(jsonArray == null) jsonArray = new JSONArray();
            JSONObject newMessage = UtilsJSON.createJSONObjectFromList("userId", messageUserId, "message", message, "media", mediaData, "date", date);
            jsonArray.put(newMessage);
            UtilsJSON.JSONObjectPut(chatJsonObject, "messages", jsonArray);
        }

        UtilsJSON.JSONObjectPut(chatJsonObject, "isRead", isRead);

        // The complete map is written each time, not just this chat.
        UtilsFile.writeToFile(getFilePath(userId), getFileName(), jsonObject.toString(), false);
    }

    public static synchronized void deleteChat(String userId, String chatId){
        JSONObject jsonObject = readChats(userId);
        jsonObject.remove(chatId);
        UtilsFile.writeToFile(getFilePath(userId), getFileName(), jsonObject.toString(), false);
    }

    public static synchronized void deleteChats(String userId, JSONArray chatIds){
        JSONObject jsonObject = readChats(userId);

        for(int i = 0; i < chatIds.length(); i++)
            jsonObject.remove(chatIds.optString(i));

        UtilsFile.writeToFile(getFilePath(userId), getFileName(), jsonObject.toString(), false);
    }

    /**
     * Takes a snapshot of every key in the file and removes them all.
     */
    public static synchronized void deleteChats(String userId) {
        deleteChats(userId, UtilsJSON.getKeys(readChats(userId)));
    }

    /**
     * Returns null when the chat is absent. The setters below then do nothing and the getters
     * return their defaults, so none of them ever creates a chat.
     */
    public static synchronized JSONObject readChat(String userId, String chatId){
        return readChats(userId).optJSONObject(chatId);
    }

    /**
     * Replaces the whole chat object under chatId.
     */
    public static synchronized void writeChat(String userId, String chatId, JSONObject chatObg){
        JSONObject jsonObject = readChats(userId);
        UtilsJSON.JSONObjectPut(jsonObject, chatId, chatObg);
        UtilsFile.writeToFile(getFilePath(userId), getFileName(), jsonObject.toString(), false);
    }

    public static synchronized void setIsUserStranger(String userId, String chatId, boolean isStranger){
        JSONObject chatObg = readChat(userId, chatId);
        if(chatObg != null){
            UtilsJSON.JSONObjectPut(chatObg, "isUserStranger", isStranger);
            writeChat(userId, chatId, chatObg);
        }
    }

    public static synchronized boolean getIsUserStranger(String userId, String chatId){
        JSONObject chatObg = readChat(userId, chatId);
        if(chatObg != null) return UtilsJSON.JSONObjectOptBoolean(chatObg, false, "isUserStranger");
        return false;
    }

    public static synchronized void setIsStrangerBlocked(String userId, String chatId, boolean value){
        JSONObject chatObg = readChat(userId, chatId);
        if(chatObg != null){
            UtilsJSON.JSONObjectPut(chatObg, "isStrangerBlocked", value);
            writeChat(userId, chatId, chatObg);
        }
    }

    public static synchronized boolean getIsStrangerBlocked(String userId, String chatId){
        JSONObject chatObg = readChat(userId, chatId);
        if(chatObg != null) return UtilsJSON.JSONObjectOptBoolean(chatObg, false, "isStrangerBlocked");
        return false;
    }

    public static synchronized int getUnReadChatsCount(String userId, String chatId){
        JSONObject chatObg = readChat(userId, chatId);
        if(chatObg != null){
            JSONArray messageArray = chatObg.optJSONArray("messages");
            if(messageArray != null)
                return messageArray.length();
        }
        return 0;
    }

    /**
     * Blanks only the preview text. The pending "messages" list is left as it is.
     */
    public static synchronized void clearMessage(String userId, String chatId){
        JSONObject chatObg = readChat(userId, chatId);
        if(chatObg != null){
            UtilsJSON.JSONObjectPut(chatObg, "message", "");
            writeChat(userId, chatId, chatObg);
        }
    }

    public static synchronized void clearMessages(String userId, String chatId){
        JSONObject chatObg = readChat(userId, chatId);
        if(chatObg != null){
            UtilsJSON.JSONObjectPut(chatObg, "messages", null);
            writeChat(userId, chatId, chatObg);
        }
    }

    /**
     * Before the pending list is dropped, the last pending message becomes the preview. A
     * non-object entry is read as plain text.
     */
    public static synchronized void setIsRead(String userId, String chatId, boolean isOpenedByUser){
        JSONObject chatObg = readChat(userId, chatId);
        if(chatObg != null){
            JSONArray messages = chatObg.optJSONArray("messages");

            if(messages != null && messages.length() > 0){
                JSONObject lastMessageInfoObg = messages.optJSONObject(messages.length() - 1);

                if(lastMessageInfoObg == null) lastMessageInfoObg = UtilsJSON.createJSONObjectFromList("message", messages.optString(messages.length()-1));

                String lastUserMessage = lastMessageInfoObg.optString("message");

                UtilsJSON.JSONObjectPut(chatObg, "message", lastUserMessage);
            }

            chatObg.remove("messages");

            // Nothing is written when the flag already equals isOpenedByUser. In that case the
            // preview change and the list removal above stay only in memory.
            if(chatObg.optBoolean("isRead") != isOpenedByUser){
                UtilsJSON.JSONObjectPut(chatObg, "isRead", isOpenedByUser);
                writeChat(userId, chatId, chatObg);
            }
        }
    }

    public static synchronized boolean getIsRead(String userId, String chatId) {
        JSONObject chatObg = readChat(userId, chatId);
        if(chatObg != null){
            return chatObg.optBoolean("isRead", false);
        }
        return false;
    }

    public static synchronized void setChatMuteDate(String userId, String chatId, long muteDateMS){
        JSONObject chatObg = readChat(userId, chatId);
        if(chatObg != null){
            UtilsJSON.JSONObjectPut(chatObg, "muteUntil", muteDateMS);
            writeChat(userId, chatId, chatObg);
        }
    }

    /**
     * muteUntil is in epoch milliseconds. A missing value defaults to -1, which is always past, so
     * the chat is not muted. Example: muteUntil = now + 60000 gives diff 60000, so the chat is
     * muted.
     */
    public static synchronized boolean getIsChatMuted(String userId, String chatId){
        JSONObject chatObg = readChat(userId, chatId);
        if(chatObg != null){
            long timeStamp = chatObg.optLong("muteUntil", -1);
            long diff = timeStamp - System.currentTimeMillis();
            return diff > 0;
        } else{
            return false;
        }
    }

    public static synchronized void setIsChatPinned(String userId, String chatId, boolean isChatPinned){
        JSONObject chatObg = readChat(userId, chatId);
        if(chatObg != null){
            UtilsJSON.JSONObjectPut(chatObg, "isChatPinned", isChatPinned);
            writeChat(userId, chatId, chatObg);
        }
    }

    public static synchronized boolean getIsChatPinned(String userId, String chatId){
        JSONObject chatObg = readChat(userId, chatId);
        if(chatObg != null){
            return chatObg.optBoolean("isChatPinned", false);
        }
        return false;
    }

    public static synchronized void setPinnedChatOrder(String userId, String chatId, int pinnedChatOrder){
        JSONObject chatObg = readChat(userId, chatId);
        if(chatObg != null){
            UtilsJSON.JSONObjectPut(chatObg, "pinnedChatOrder", pinnedChatOrder);
            writeChat(userId, chatId, chatObg);
        }
    }

    /**
     * Checks only that the file exists. It neither reads the file nor takes the lock.
     */
    public static boolean isReceivedMessagesFileExists(String userId){
        return UtilsFile.isFileExist(getFilePath(userId), getFileName());
    }

    public static synchronized String getChatCreateType(String userId, String chatId){
        JSONObject chatObg = readChat(userId, chatId);
        return chatObg != null ? chatObg.optString("chatCreateType", "") : "";
    }

    /**
     * Covers the current user only. Chats with no isRead flag count as read, and only chats whose
     * isRead is false add to the total.
     */
    public static synchronized int getUnreadMessagesCount(){
        int unReadMessagesCount = 0;
        JSONObject receivedMessagesObg = readChats(UtilsUser.getUserId());

        Iterator<String> keys = receivedMessagesObg.keys();
        while (keys.hasNext()){
            String key = keys.next();
            JSONObject chatObg = receivedMessagesObg.optJSONObject(key);
            boolean isRead = chatObg.optBoolean("isRead", true);
            JSONArray chatMessages = chatObg.optJSONArray("messages");

            if(!isRead) unReadMessagesCount += getUnreadMessagesCountForChat(chatMessages);
        }
        return unReadMessagesCount;
    }

    public static int getUnreadMessagesCountForChat(JSONArray chatMessages){
        if(chatMessages == null) return 0;
        int unReadUserMessagesCount = 0;
        int unReadFeedMessagesCount = 0;

        for(int i = 0; i < chatMessages.length(); i++){
            JSONObject message = chatMessages.optJSONObject(i);
            String messageUserId = message.optString("userId");

            // Example: 3 user messages and 5 feed messages give 3 + 1 = 4.
            if(DataAccessLayerUsers.isUserFeed(messageUserId) || DataAccessLayerUsers.isUserCustomFeed(messageUserId))
                unReadFeedMessagesCount++;
            else
                unReadUserMessagesCount++;
        }

        // all unread feed messages together count as one
        return unReadUserMessagesCount + Math.min(1, unReadFeedMessagesCount);
    }
}
