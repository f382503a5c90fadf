package com.nordero.chat.Misc;

import android.content.Context;

import com.nordero.chat.Activities.ActivityChat;
import com.nordero.chat.Activities.ChatMahal;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatAdd;
import com.nordero.chat.DataBase.DataBaseFileChat;
import com.nordero.chat.DataBase.DataBaseFileReceivedMessages;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.Utils.UtilsDevice;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsUser;

import org.json.JSONArray;
import org.json.JSONObject;

public class Message {
    /**
     * Appends the message to the local chat file as sent by the current user under tempMessageId,
     * then refreshes the chat summary. media must not be null.
     */
    public static void sendMessageToLocal(String userId, String message, String type, JSONObject media, String tempMessageId) {
        DataBaseFileChat dataBaseFileChat = new DataBaseFileChat(UtilsUser.getUserId(), userId);

        dataBaseFileChat.appendLine(UtilsUser.getUserId(), type, tempMessageId, message, media.toString(), 0);

        updateReceivedMessages(userId);
    }

    /**
     * 999 is a local code for no connectivity, returned without making a network call. Otherwise
     * the server response is decoded by ActivityChat.processChatAddResponse.
     */
    public static JSONObject sendMessageToRemote(String userId, String message, String type, JSONObject media) {
        Context context = ChatMahal.getInstance().getApplicationContext();

        boolean isInternetConnectionExist = UtilsDevice.isInternetConnectionExist(context);

        if(!isInternetConnectionExist) {
            return UtilsJSON.createJSONObjectFromList("responseCode", 999, "response", "no internet connection");
        }

        JSONObject response = DataAccessLayerChatAdd.getData(userId, type, media, message);

        JSONObject responseCodeAndMessageId = ActivityChat.processChatAddResponse(response);

        return responseCodeAndMessageId;
    }

    /**
     * Rewrites the received-messages entry for a chat from its newest stored line. The existing
     * chatCreateType is kept.
     */
    public static void updateReceivedMessages(final String chatId) {
        new Promise()
                .then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] contextPrev) throws Exception {
                        DataBaseFileChat dataBaseFileChat = new DataBaseFileChat(UtilsUser.getUserId(), chatId);
                        JSONArray messages = dataBaseFileChat.readLines(null, DataBaseFileChat.Direction.NEWER);
                        JSONObject chat = DataBaseFileReceivedMessages.readChat(UtilsUser.getUserId(), chatId);
                        String chatCreateType = (chat != null) ? chat.optString("chatCreateType", "") : "";
                        JSONObject lastMessage = null;
                        String lastMessageText;
                        String lastMessageDate;

                        if(messages.length() > 0) {
                            lastMessage = messages.optJSONObject(messages.length() - 1);

                            lastMessageText = lastMessage.optString("text");
                            lastMessageDate = lastMessage.optString("date");

                            JSONObject extraData = lastMessage.optJSONObject("extraData");
                            JSONObject media = UtilsJSON.createJSONObject(lastMessage.optString("media", "{}"));
                            String type = media.optString("type");

                            DataBaseFileReceivedMessages.appendMessage(UtilsUser.getUserId(), chatId, UtilsUser.getUserId(), lastMessageText, lastMessageDate, type, media, true, false, extraData, chatCreateType, false);
                        }
                        else {
                            // An empty chat still gets an entry, with empty text and the current
                            // time as its date.
                            lastMessageDate = "" + System.currentTimeMillis();

                            JSONObject media = new JSONObject();
                            String type = "text";

                            DataBaseFileReceivedMessages.appendMessage(UtilsUser.getUserId(), chatId, UtilsUser.getUserId(), "", lastMessageDate, type, media, true, false, null, chatCreateType, false);
                        }

                        return null;
                    }
                })
                .fulfill(null);
    }
}
