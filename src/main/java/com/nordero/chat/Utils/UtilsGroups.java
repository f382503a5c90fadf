/*
 * Joins a group chat by its chat token and turns the server's error code into a button status that
 * is written back into the caller's JSON item. sendJoinRequest marks the item JOINING and calls
 * the runnable so the UI can redraw. Inside a Promise step it then reads chat history and the
 * cached token, sends the join, and stores an action string in the item. handleJoinResponse turns
 * that action into JOINED or JOIN, shows a popup for failures, and calls the runnable again.
 * getGroupsItemStatus gives the starting status from cached chat data.
 */
package com.nordero.chat.Utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.nordero.chat.Components.popups.ComponentPopupGeneral;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatJoin;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerGetChatHistory;
import com.nordero.chat.DataBase.DataBaseFileChat;
import com.nordero.chat.DataBase.DataBaseFileReceivedMessages;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Services.ServicePush;

import org.json.JSONObject;

public class UtilsGroups {
    /**
     * Resolves to the simple name of the enclosing class through an anonymous subclass, and is
     * passed as the sender tag for the group-info push.
     */
    private static final String TAG = new Object() {}.getClass().getEnclosingClass().getSimpleName();

    /**
     * Starts at attempt 0, so one token refresh and retry is allowed when the server answers 141.
     */
    public static void sendJoinRequest(Context context, JSONObject data, Runnable runnable) {
        sendJoinRequest(context, data, runnable, 0);
    }

    /**
     * The same data object is changed in place through both stages, so callers see
     * groupsItemStatus and action update. The runnable runs once here and once in
     * handleJoinResponse, or three times when a 141 retry happens.
     */
    private static void sendJoinRequest(Context context, JSONObject data, Runnable runnable, int attempt) {

        UtilsJSON.JSONObjectPut(data, "groupsItemStatus", GroupsItemStatus.JOINING);

        if (runnable != null) {
            runnable.run();
        }

        new Promise().then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] prms) throws Exception {

                String chatId = data.optString("chatId", "");
                // History is read before joining so that, on success, it can be appended to the
                // local chat file.
                JSONObject userChat = DataAccessLayerGetChatHistory.getData(DataAccessLayerGetChatHistory.Type.CHATID, chatId);
                String chatToken = DataAccessLayerChats.getDataFromCache(chatId).optString("chatToken", "");
                JSONObject responseObj = DataAccessLayerChatJoin.getData(chatToken, "search");

                String action;
                // An error of 0, which includes a missing error field, means success; any code not
                // listed falls to default and is handled like an invalid token.
                switch (responseObj.optJSONObject("status").optInt("error", 0)) {
                    case 0:
                        action = "joined";
                        DataBaseFileChat dataBaseFileChat = new DataBaseFileChat(UtilsUser.getUserId(), chatId);
                        dataBaseFileChat.appendChatHistory(userChat);
                        ServicePush.sendPushToMyselfGroupInfo(TAG, responseObj);

                        DataBaseFileReceivedMessages.setIsRead(UtilsUser.getUserId(), chatId, true);
                        // determine channel, if join channel -> update pw tags
                        JSONObject cachedChat = DataAccessLayerChats.getDataFromCache(chatId);
                        // Only a cached chat whose chatType is exactly channel is added to the
                        // push tag list; a null cache entry skips this step.
                        if (null != cachedChat) {
                            String chatType = cachedChat.optString("chatType");
                            if (chatType.equals("channel")) { // if channel, register it with pushwoosh
                                String pushTagKey = "CM_channelsIds";
                                UtilsPushwoosh.updatePushwooshListItems(pushTagKey, UtilsJSON.createJSONArrayFromList(chatId), true);
                            }
                        }


                        break;
                    case 143:
                        action = "alreadyJoined";
                        break;
                    case 144:
                        action = "limitReached";
                        break;
                    case 142:
                        action = "banned";
                        break;
                    case 141:
                        // Invalid chatToken
                        // on the first attempt, reset and refetch the chat data, then retry once
                        action = "invalidToken";
                        // Example: a first reply of 141 marks the cache for reset, reloads the
                        // chat data and recurses with attempt 1, and this step returns without
                        // calling handleJoinResponse. If the second reply is also 141, attempt is
                        // 1, so action stays invalidToken and the error popup is shown.
                        if (attempt == 0) {
                            DataAccessLayerChats.markToReset(chatId);
                            DataAccessLayerChats.getData(chatId, false);
                            sendJoinRequest(context, data, runnable, 1);
                            return null;
                        }
                        break;
                    default:
                        action = "invalidToken";
                        break;
                }

                // The action stored here is the only link to handleJoinResponse, which reads it
                // back from data.
                UtilsJSON.JSONObjectPut(data, "action", action);
                handleJoinResponse(context, data, runnable);

                return null;
            }
        }).fulfill(null);
    }

    /**
     * context must be an Activity whenever action is banned, limitReached or invalidToken, because
     * it is cast for runOnUiThread. Any action not matched here would leave groupsItemStatus at
     * JOINING.
     */
    private static void handleJoinResponse(Context context, JSONObject data, Runnable runnable) {

        String action = data.optString("action");

        // Already being a member counts as success.
        if (action.equals("joined") || action.equals("alreadyJoined")) {
            UtilsJSON.JSONObjectPut(data, "groupsItemStatus", GroupsItemStatus.JOINED);
        } else if (action.equals("banned")) {
            UtilsJSON.JSONObjectPut(data, "groupsItemStatus", GroupsItemStatus.JOIN);
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showBannedFromGroupPopup(context, data);
                }
            });
        } else if (action.equals("limitReached")) {
            UtilsJSON.JSONObjectPut(data, "groupsItemStatus", GroupsItemStatus.JOIN);
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showJoinGroupLimitErrorPopup(context, data);
                }
            });
        } else if (action.equals("invalidToken")) {
            UtilsJSON.JSONObjectPut(data, "groupsItemStatus", GroupsItemStatus.JOIN);
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showJoinGroupErrorPopup(context, data);
                }
            });
        }

        // This runs after the status is set, but the posted popup may not have appeared yet.
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Shows an untitled popup with one button, and every button callback is empty.
     */
    public static void showBannedFromGroupPopup(Context context, JSONObject data) {
        String textValue = context.getResources().getString(R.string.chat_popup_banned_message);
        String buttonText = context.getResources().getString(R.string.chat_popup_banned_button_ok);
        ComponentPopupGeneral componentPopupGeneral = new ComponentPopupGeneral(context);
        componentPopupGeneral.set(null, textValue, buttonText, null, null);

        componentPopupGeneral.setOnActionListener(new ComponentPopupGeneral.OnActionListener() {
            @Override
            public void onButtonClicked0(View v) {

            }

            @Override
            public void onButtonClicked1(View v) {

            }

            @Override
            public void onButtonClicked2(View v) {

            }
        });
        componentPopupGeneral.show();
    }

    /**
     * Works like the banned popup, but the first button's callback reports a GroupIsFullPopup
     * event to both tracking calls, using the item's origin field as the path (empty when absent).
     */
    public static void showJoinGroupLimitErrorPopup(final Context context, final JSONObject data) {
        String textValue = context.getResources().getString(R.string.messages_popup_limit_reached_message);
        String buttonText = context.getResources().getString(R.string.messages_popup_limit_reached_button);

        ComponentPopupGeneral componentPopupGeneral = new ComponentPopupGeneral(context);
        componentPopupGeneral.set(null, textValue, buttonText, null, null);
        componentPopupGeneral.setOnActionListener(new ComponentPopupGeneral.OnActionListener() {
            @Override
            public void onButtonClicked0(View v) {
                String pathValue = data.optString("origin");
                String buttonNameValue = "OK";
                String eventName = "ui_action_GroupIsFullPopup";
                UtilsTracking.sendGAEvent(context, eventName, buttonNameValue, pathValue, 0L);
                UtilsTracking.sendDBEvent("GroupIsFullPopup", buttonNameValue, null);
            }

            @Override
            public void onButtonClicked1(View v) {

            }

            @Override
            public void onButtonClicked2(View v) {

            }
        });

        componentPopupGeneral.show();
    }

    public static void showJoinGroupErrorPopup(final Context context, final JSONObject data) {

        String textValue = context.getResources().getString(R.string.your_friend_invite_failure);
        String buttonText = context.getResources().getString(R.string.chat_popup_invalid_link_ok);
        ComponentPopupGeneral componentPopupGeneral = new ComponentPopupGeneral(context);
        // Unlike the other popups, this one passes a fixed English Error title instead of a string
        // resource.
        componentPopupGeneral.set("Error", textValue, buttonText, null, null);
        componentPopupGeneral.setOnActionListener(new ComponentPopupGeneral.OnActionListener() {
            @Override
            public void onButtonClicked0(View v) {
            }

            @Override
            public void onButtonClicked1(View v) {
            }

            @Override
            public void onButtonClicked2(View v) {

            }
        });

        componentPopupGeneral.show();
    }

    /**
     * Returns JOINED when the cached chat has any non-empty memberStatus, else JOIN; it never
     * returns NONE, NO_BUTTON or JOINING, and JOINING is set only by sendJoinRequest.
     */
    public static GroupsItemStatus getGroupsItemStatus(String chatId) {

        JSONObject groupData = DataAccessLayerChats.getDataFromCache(chatId);
        if (!groupData.optString("memberStatus").equals("")) {
            return GroupsItemStatus.JOINED;
        } else {
            return GroupsItemStatus.JOIN;
        }
    }

    /**
     * Button states for a group list item; JOINING is held while a join request is pending.
     */
    public enum GroupsItemStatus {NONE, NO_BUTTON, JOIN, JOINING, JOINED,}
}
