package com.nordero.chat.Services;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.nordero.chat.Activities.ActivityChat;
import com.nordero.chat.Activities.ActivityHome;
import com.nordero.chat.Activities.ChatMahal;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatCreate;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.DataBase.DataBaseChat;
import com.nordero.chat.DataBase.DataBaseReceivedMessages;
import com.nordero.chat.Misc.LocalNotification;
import com.nordero.chat.PubSub.PubSub;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsMedia;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives the server's push data messages: chat lines, acknowledgments of my lines and group
 * changes. Each is written to local storage before pubSubChat or pubSubChatAcknowledgment is
 * published, because the subscribers only re-read local storage. The app also calls
 * onMessageReceived itself, on an instance attached to no context, so the application context is
 * used throughout. The work is done on the calling thread.
 */
public class ServicePush extends GcmListenerService
{
    /**
     * Published after a chat line or a group change has been stored. The argument is a Bundle
     * with "chatId", "message" and "isPlaySoundInsideChat".
     */
    public static PubSub pubSubChat = new PubSub();

    /**
     * Published after the status of my lines has changed. The argument is a JSONObject
     * {chatId, hashKeys, state}, state being the new line status (2 read, 4 delivered).
     */
    public static PubSub pubSubChatAcknowledgment = new PubSub();

    /**
     * The last group version handled per chat. The member who made a change gets it twice, from
     * its push to itself and from the server, and it is handled once.
     */
    private static HashMap<String, Integer> groupInfoVersions = new HashMap<String, Integer>();

    @Override
    public void onMessageReceived(String from, Bundle data)
    {
        // Keys read, all String values:
        //   chatId      the chat
        //   userId      the sender of the line, or the member who made the group change
        //   message     the line's text
        //   hashKey     the key the sender's app gave the line
        //   media       the line's media as JSON text, e.g. {"type":"text"}; "{}" when missing
        //   createdAt   when the server took the line or the change, ms since the epoch; now when
        //               missing
        //   chatType    "pm", "closedGroup", "publicGroup", ...; used while the chat is not cached
        //   isStranger  "true" when the sender of a new chat is not one of my contacts
        //   groupInfo   JSON text {action, name, icon, users:[{userId}]}; a push with it is a
        //               group change
        //   version     the chat's version after the group change
        //   hashKeys    JSON array text of hashKeys of my lines; a push with it (and no
        //               groupInfo) is an acknowledgment
        //   state       the new status of those lines, 2 read or 4 delivered
        // Any other push is a chat line. "from" and "dataType" are not read: the keys above tell
        // the kind of push.
        if (data.containsKey("groupInfo"))
        {
            onGroupInfoReceived(data);
        }
        else if (data.containsKey("hashKeys"))
        {
            onAcknowledgmentReceived(data);
        }
        else
        {
            onChatLineReceived(data);
        }
    }

    /**
     * Lets the app handle a group change it made itself as the server's push would: response is
     * the reply of chat create, update, join or exit, which carries the push's fields.
     */
    public static void sendPushToMyselfGroupInfo(String from, JSONObject response)
    {
        Bundle bundle = new Bundle();
        bundle.putString("from", "local");
        bundle.putString("chatId", response.optString("chatId"));
        bundle.putString("userId", response.optString("userId"));
        bundle.putString("version", response.optInt("version") + "");
        bundle.putString("chatType", response.optString("chatType"));
        bundle.putString("dataType", response.optString("dataType"));
        bundle.putString("groupInfo", response.optString("groupInfo"));

        ServicePush servicePush = new ServicePush();
        servicePush.onMessageReceived(from, bundle);
    }

    /**
     * A line already stored under its hashKey (mine, sent from this install) is skipped. Lines of
     * others are stored as delivered and acknowledged as read when the chat shows them.
     */
    private void onChatLineReceived(Bundle data)
    {
        Context context = ChatMahal.getInstance().getApplicationContext();
        String myUserId = Utils.getUserId();
        String chatId = data.getString("chatId", "");
        String userId = data.getString("userId", "");
        String message = data.getString("message", "");
        String hashKey = data.getString("hashKey", "");
        String media = data.getString("media", "{}");
        String date = data.getString("createdAt", System.currentTimeMillis() + "");
        String chatType = data.getString("chatType", "");
        boolean isStranger = Boolean.parseBoolean(data.getString("isStranger", "false"));

        DataBaseChat dataBaseChat = new DataBaseChat(myUserId, chatId);
        if (hashKey.length() > 0 && dataBaseChat.getLine(hashKey) != null)
        {
            return;
        }

        // The chat list drops chats that are not cached, and the notification names the chat and
        // the sender, so both are cached first.
        DataAccessLayerChats.getData(chatId, true);
        DataAccessLayerUsers.getData(userId, true);

        boolean isMine = userId.equals(myUserId);
        // ActivityChat.instance is set only while the chat screen is in front.
        boolean isChatOpen = ActivityChat.instance != null && chatId.equals(ActivityChat.instance.getChatId());

        JSONObject mediaObject = UtilsJSON.createJSONObject(media);
        String mediaType = (mediaObject != null) ? mediaObject.optString("type") : "";
        // A picture, video, audio or contact gets its local file as "uri", as history lines do.
        if (UtilsMedia.getMediaType(mediaType) > -1)
        {
            UtilsJSON.JSONObjectPut(mediaObject, "uri", UtilsMedia.getFile(chatId, Long.parseLong(date), true, UtilsMedia.getMediaType(mediaType), false).getAbsolutePath());
            media = mediaObject.toString();
        }

        dataBaseChat.appendLine(userId, message, date, hashKey, media, isMine ? DataBaseChat.CHAT_STATUS_SENT : DataBaseChat.CHAT_STATUS_DELIVERED);

        DataBaseReceivedMessages.appendMessage(myUserId, chatId, userId, message, date, mediaType, isMine || isChatOpen, isStranger);

        publishChat(chatId, message, !isMine);

        if (!isMine && !isChatOpen && !isMuted(myUserId, chatId))
        {
            showLocalNotification(context, myUserId, chatId, chatType, userId);
        }
    }

    /**
     * The cached chat is fetched again, so its name, icon, members and admins are the new ones,
     * and the change is added to the chat as a system message: the line's text is the groupInfo,
     * which ComponentChatSystemMessage turns into words.
     */
    private void onGroupInfoReceived(Bundle data)
    {
        String myUserId = Utils.getUserId();
        String chatId = data.getString("chatId", "");
        String userId = data.getString("userId", "");
        String date = data.getString("createdAt", System.currentTimeMillis() + "");
        int version = parseInt(data.getString("version"), 0);
        JSONObject groupInfo = UtilsJSON.createJSONObject(data.getString("groupInfo", "{}"));

        // A failed create, update, join or exit reply has no chat.
        if (chatId.length() == 0)
        {
            return;
        }

        // Versions below 1 are not counted, so such changes are all handled.
        if (version > 0)
        {
            synchronized (groupInfoVersions)
            {
                Integer handledVersion = groupInfoVersions.get(chatId);
                if (handledVersion != null && handledVersion >= version)
                {
                    return;
                }
                groupInfoVersions.put(chatId, version);
            }
        }

        DataAccessLayerChats.markToReset(chatId);
        DataAccessLayerChats.getData(chatId, true);

        if (groupInfo != null && groupInfo.optString("action").length() > 0)
        {
            // ActivityChat and ComponentChatSystemMessage read "users" without a check.
            if (groupInfo.optJSONArray("users") == null)
            {
                UtilsJSON.JSONObjectPut(groupInfo, "users", new JSONArray());
            }
            String media = UtilsJSON.createJSONObjectFromList("type", "systemMessage").toString();
            // Stored as read and without a hashKey, so it is never acknowledged.
            DataBaseChat dataBaseChat = new DataBaseChat(myUserId, chatId);
            dataBaseChat.appendLine(userId, groupInfo.toString(), date, "", media, DataBaseChat.CHAT_STATUS_READ);
        }

        // A group new to me (created, joined or added to) enters the chat list. A chat already
        // listed keeps its last message and unread count.
        if (DataBaseReceivedMessages.readChat(myUserId, chatId) == null)
        {
            DataBaseReceivedMessages.appendMessage(myUserId, chatId, userId, "", date, "systemMessage", true, false);
        }

        publishChat(chatId, "", false);
    }

    /**
     * The chat's status map decides which changes are taken, e.g. a read line stays read.
     */
    private void onAcknowledgmentReceived(Bundle data)
    {
        String chatId = data.getString("chatId", "");
        String strHashKeys = data.getString("hashKeys", "[]");
        int state = parseInt(data.getString("state"), DataBaseChat.CHAT_STATUS_READ);

        JSONArray hashKeys = UtilsJSON.createJSONArray(strHashKeys);
        if (hashKeys == null)
        {
            return;
        }

        // updateStatus works through the keys it is given, so it gets a copy of its own.
        DataBaseChat dataBaseChat = new DataBaseChat(Utils.getUserId(), chatId);
        dataBaseChat.updateStatus(UtilsJSON.JSONArrayCopy(hashKeys), state);

        pubSubChatAcknowledgment.publish(UtilsJSON.createJSONObjectFromList(
                "chatId", chatId,
                "hashKeys", hashKeys,
                "state", state
        ));
    }

    private static void publishChat(String chatId, String message, boolean isPlaySoundInsideChat)
    {
        Bundle bundle = new Bundle();
        bundle.putString("chatId", chatId);
        bundle.putString("message", message);
        bundle.putBoolean("isPlaySoundInsideChat", isPlaySoundInsideChat);
        pubSubChat.publish(bundle);
    }

    /**
     * Muted while the chat's muteUntil (set from the chat list) is still ahead.
     */
    private static boolean isMuted(String myUserId, String chatId)
    {
        JSONObject chat = DataBaseReceivedMessages.readChat(myUserId, chatId);
        long muteUntil = (chat != null) ? chat.optLong("muteUntil", -1) : -1;
        return muteUntil > System.currentTimeMillis();
    }

    /**
     * One notification for the chat's unread lines: titled with the sender in a private chat and
     * with the group's name otherwise, where each line starts with its sender's name. Tapping it
     * opens the chat over Home.
     */
    private static void showLocalNotification(Context context, String myUserId, String chatId, String chatType, String userId)
    {
        JSONObject chat = DataAccessLayerChats.getDataFromCache(chatId);
        if (chat != null)
        {
            chatType = chat.optString("chatType", chatType);
        }
        boolean isPrivateMessage = DataAccessLayerChatCreate.ChatType.getEnum(chatType) == DataAccessLayerChatCreate.ChatType.PRIVATE_MESSAGE;

        JSONObject user = DataAccessLayerUsers.getDataFromCache(userId);
        String title;
        String largeIcon;
        if (isPrivateMessage)
        {
            title = (user != null) ? user.optString("firstName") : "";
            largeIcon = (user != null) ? user.optString("icon") : "";
        }
        else
        {
            title = (chat != null) ? chat.optString("name") : "";
            largeIcon = (chat != null) ? chat.optString("icon") : "";
        }

        // The unread lines, oldest first, as appendMessage keeps them.
        JSONArray lines = new JSONArray();
        JSONObject receivedChat = DataBaseReceivedMessages.readChat(myUserId, chatId);
        JSONArray messages = (receivedChat != null) ? receivedChat.optJSONArray("messages") : null;
        if (messages != null)
        {
            for (int i = 0; i < messages.length(); i++)
            {
                JSONObject messageObject = messages.optJSONObject(i);
                if (messageObject == null)
                {
                    continue;
                }
                String line = messageObject.optString("message");
                if (!isPrivateMessage)
                {
                    JSONObject lineUser = DataAccessLayerUsers.getDataFromCache(messageObject.optString("userId"));
                    line = ((lineUser != null) ? lineUser.optString("firstName") : "") + ": " + line;
                }
                lines.put(line);
            }
        }

        JSONObject notificationData = UtilsJSON.createJSONObjectFromList(
                "title", title,
                "message", lines.optString(lines.length() - 1, ""),
                "largeIcon", largeIcon,
                "lines", lines
        );

        JSONArray activities = new JSONArray();
        activities.put(UtilsJSON.createJSONObjectFromList(
                "activityName", ActivityHome.class.getName()
        ));
        activities.put(UtilsJSON.createJSONObjectFromList(
                "activityName", ActivityChat.class.getName(),
                "activityData", UtilsJSON.createJSONObjectFromList("chatId", chatId, "chatType", chatType)
        ));

        new LocalNotification(context, notificationData, activities);
    }

    private static int parseInt(String value, int defaultValue)
    {
        try
        {
            return Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }
}
