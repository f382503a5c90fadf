/*
 * Keeps each user's chat list as one JSON object on disk, keyed by chat id, where each chat holds
 * the latest message, its sender, date and media type, a read flag, a stranger-view flag, an
 * optional mute time and a list of unread messages. Every change reads the whole file through
 * read, edits the object in memory and writes the whole object back. The methods that do this are
 * synchronized on the class, so two read-modify-write cycles cannot interleave and drop each
 * other's changes.
 */
package com.nordero.chat.DataBase;

import android.content.Context;

import com.nordero.chat.Activities.ChatMahal;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsFile;
import com.nordero.chat.Utils.UtilsJSON;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONObject;

public class DataBaseReceivedMessages {
    private static String TAG = "DataBaseReceivedMessages";

    public static String getFileName() {
        return "receivedmessages.txt";
    }

    public static String getFilePath(String myUserId) {
        Context context = ChatMahal.getInstance().getApplicationContext();
        String filesDir = context.getFilesDir().toString();
        // Each user id gets its own folder under the app's files directory, so the chat lists of
        // different users on one device stay apart.
        return filesDir + "/dbf_ver_1/messages/" + myUserId;
    }

    /**
     * Never returns null: a missing result is read as "{}", and text that can't be parsed falls
     * back to a new empty object.
     */
    public synchronized static JSONObject read(String myUserId) {
        String filePath = getFilePath(myUserId);
        String fileName = getFileName();
        String strFileUnreadMessages = UtilsFile.readFromFile(filePath, fileName);
        if (strFileUnreadMessages == null) {
            strFileUnreadMessages = "{}";
        }
        JSONObject receivedMessages = UtilsJSON.createJSONObject(strFileUnreadMessages);
        // On a parse failure the raw file text, phone number and user id go to ACRA as a silent
        // report, and the caller gets an empty object. The next write then replaces the file with
        // that object.
        if (receivedMessages == null) {
            receivedMessages = new JSONObject();
            JSONObject acraReport = new JSONObject();
            UtilsJSON.JSONObjectPut(acraReport, "receivedMessages", strFileUnreadMessages);
            UtilsJSON.JSONObjectPut(acraReport, "phoneNumber", Utils.getPhoneNumber());
            UtilsJSON.JSONObjectPut(acraReport, "userId", Utils.getUserId());
            ACRA.getErrorReporter().handleSilentException(new Exception(acraReport.toString()));
        }
        return receivedMessages;
    }

    /**
     * Records one incoming message in the chat's summary, creating the chat entry on its first
     * message.
     */
    public synchronized static void appendMessage(String myUserId, String chatId, String userId, String message, String date, String mediaType, boolean isMessageRead, boolean isStranger) {
        JSONObject receivedMessages = DataBaseReceivedMessages.read(myUserId);
        JSONObject chat = receivedMessages.optJSONObject(chatId);
        boolean isNewChat = false;
        if (chat == null) {
            chat = new JSONObject();
            UtilsJSON.JSONObjectPut(receivedMessages, chatId, chat);
            isNewChat = true;
        }
        long oldMessageDate = chat.optLong("date", 0);
        // The date string is turned into a number through a JSONArray so that optLong parses it.
        // For example, "12345" gives 12345, while text that isn't a number gives 0.
        long currentMessageDate = new JSONArray().put(date).optLong(0, 0);
        // A message older than the stored one is ignored and nothing is written. An equal date is
        // accepted. A new chat has a stored date of 0, so any non-negative date passes.
        if (currentMessageDate >= oldMessageDate) {
            // A known sender always clears the stranger view. A stranger sets it only when the
            // chat is new. On an existing chat the stranger keeps the old value, or false if none
            // was stored.
            if (!isStranger) {
                UtilsJSON.JSONObjectPut(chat, "isShowStrangersView", false);
            } else {
                if (isNewChat) {
                    UtilsJSON.JSONObjectPut(chat, "isShowStrangersView", true);
                } else {
                    if (!chat.has("isShowStrangersView")) {
                        UtilsJSON.JSONObjectPut(chat, "isShowStrangersView", false);
                    }
                }
            }
            UtilsJSON.JSONObjectPut(chat, "userId", userId);
            UtilsJSON.JSONObjectPut(chat, "message", message);
            UtilsJSON.JSONObjectPut(chat, "date", date);
            UtilsJSON.JSONObjectPut(chat, "mediaType", mediaType);
            // A message that is already read drops the unread list. An unread message appends a
            // {userId, message} entry to that list.
            if (isMessageRead) {
                chat.remove("messages");
            } else {
                JSONArray messages = chat.optJSONArray("messages");
                if (messages == null) {
                    messages = new JSONArray();
                }
                messages.put(UtilsJSON.createJSONObjectFromList("userId", userId, "message", message));
                UtilsJSON.JSONObjectPut(chat, "messages", messages);
            }
            UtilsJSON.JSONObjectPut(chat, "isRead", isMessageRead);
            String filePath = getFilePath(myUserId);
            String fileName = getFileName();
            UtilsFile.writeToFile(filePath, fileName, receivedMessages.toString(), false);
        }
    }

    /**
     * Removing an id that isn't present changes nothing, but the file is still rewritten.
     */
    public synchronized static void deleteChat(String myUserId, String chatId) {
        Context context = ChatMahal.getInstance().getApplicationContext();
        String filesDir = context.getFilesDir().toString();
        JSONObject receivedMessages = DataBaseReceivedMessages.read(myUserId);
        receivedMessages.remove(chatId);
        String filePath = getFilePath(myUserId);
        String fileName = getFileName();
        UtilsFile.writeToFile(filePath, fileName, receivedMessages.toString(), false);
    }

    /**
     * Removes all the given chats and then writes the file once.
     */
    public synchronized static void deleteChat(String myUserId, JSONArray chatIds) {
        JSONObject receivedMessages = DataBaseReceivedMessages.read(myUserId);
        for (int i = 0; i < chatIds.length(); i++) {
            String chatId = chatIds.optString(i);
            receivedMessages.remove(chatId);
        }
        String filePath = getFilePath(myUserId);
        String fileName = getFileName();
        UtilsFile.writeToFile(filePath, fileName, receivedMessages.toString(), false);
    }

    /**
     * Returns null when the chat is missing or isn't an object. Changes to the returned object
     * reach the file only through writeChat.
     */
    public synchronized static JSONObject readChat(String myUserId, String chatId) {
        JSONObject receivedMessages = DataBaseReceivedMessages.read(myUserId);
        JSONObject chat = receivedMessages.optJSONObject(chatId);
        return chat;
    }

    /**
     * Replaces the whole entry for the chat with the given object.
     */
    public synchronized static void writeChat(String myUserId, String chatId, JSONObject chat) {
        JSONObject receivedMessages = DataBaseReceivedMessages.read(myUserId);
        UtilsJSON.JSONObjectPut(receivedMessages, chatId, chat);
        String filePath = getFilePath(myUserId);
        String fileName = getFileName();
        UtilsFile.writeToFile(filePath, fileName, receivedMessages.toString(), false);
    }

    /**
     * Nested calls to readChat and writeChat re-enter the same class lock. Chats that don't exist
     * are left alone.
     */
    public synchronized static void setIsShowStrangersView(String myUserId, String chatId, boolean isShowStrangerView) {
        JSONObject chat = readChat(myUserId, chatId);
        if (chat != null) {
            UtilsJSON.JSONObjectPut(chat, "isShowStrangersView", isShowStrangerView);
            writeChat(myUserId, chatId, chat);
        }
    }

    /**
     * Collapses the unread list into its last message, which becomes the chat's "message". Entries
     * may be objects or plain strings.
     */
    public synchronized static void setIsRead(String myUserId, String chatId, boolean isRead) {
        JSONObject chat = readChat(myUserId, chatId);
        if (chat != null) {
            JSONArray messages = chat.optJSONArray("messages");
            if (messages != null && messages.length() > 0) {
                JSONObject messageObj = messages.optJSONObject(messages.length() - 1);
                if (messageObj == null) {
                    messageObj = UtilsJSON.createJSONObjectFromList("message", messages.optString(messages.length() - 1));
                }
                String lastMessage = messageObj.optString("message");
                UtilsJSON.JSONObjectPut(chat, "message", lastMessage);
            }
            chat.remove("messages");
            // The file is rewritten only when the stored flag differs. A missing isRead counts as
            // false.
            if (!(chat.optBoolean("isRead") == isRead)) {
                UtilsJSON.JSONObjectPut(chat, "isRead", isRead);
                writeChat(myUserId, chatId, chat);
            }
        }
    }

    /**
     * muteUntil is stored as given. It is set only on existing chats.
     */
    public synchronized static void setMuteDate(String myUserId, String chatId, long muteUntil) {
        JSONObject chat = readChat(myUserId, chatId);
        if (chat != null) {
            UtilsJSON.JSONObjectPut(chat, "muteUntil", muteUntil);
            writeChat(myUserId, chatId, chat);
        }
    }

    /**
     * Checks only that the file is present, not that its contents can be parsed.
     */
    public static boolean isReceivedMessagesFileExists(String myUserId) {
        String filePath = getFilePath(myUserId);
        String fileName = getFileName();
        return UtilsFile.isFileExist(filePath, fileName);
    }

}
