/*
 * Shows a list row for a chat with a stranger: a message naming the other user plus either Allow
 * and Block buttons or, once the stranger is blocked, a single Unblock button. setItemData stores
 * the row's JSON, resolves the other user's id and name from cached chat and user data, and picks
 * the buttons from the blocked flag kept per chat. Each click handler reads chatId from that
 * stored JSON, so setItemData must run before any button is pressed. Allow and Unblock change
 * local state and then pass the row data to the listener with an action field, while Block opens a
 * confirmation popup that does the blocking itself.
 */
package com.nordero.chat.Components.chat;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.Components.popups.ComponentPopupCheckboxOptions;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerSettings;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUpdate;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.DataBase.DataBaseFileReceivedMessages;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsPushwoosh;
import com.nordero.chat.Utils.UtilsTracking;
import com.nordero.chat.Utils.UtilsUser;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComponentChatBlockStranger extends RelativeLayout implements ComponentListViewDataItem {
    /**
     * Set by setItemData; its chatId drives every handler, and an action key is written into it
     * before it goes to the listener.
     */
    private JSONObject itemData;
    private Context context;
    private ComponentListViewDataItem.OnActionListener onActionListener = null;

    private CardView buttonAllow;
    private CardView buttonBlock;
    private CardView buttonUnBlock;
    private TextView textViewMessage;

    public ComponentChatBlockStranger(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public ComponentChatBlockStranger(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentChatBlockStranger(Context context) {
        this(context, null, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.component_chat_block_stranger, this, true);

        this.buttonAllow = findViewById(R.id.buttonAllow);
        this.buttonBlock = findViewById(R.id.buttonBlock);
        this.buttonUnBlock = findViewById(R.id.buttonUnBlock);
        this.textViewMessage = findViewById(R.id.textViewMessage);

        // In the layout editor the views are inflated for preview, but no click handlers are
        // attached.
        if (isInEditMode()) return;

        buttonAllow.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                onClickAllowUser();
            }
        });

        buttonBlock.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                onClickBlockUser();
            }
        });

        buttonUnBlock.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                onClickUnBlockUser();
            }
        });
    }

    public void setItemData(JSONObject jsonData) {
        this.itemData = jsonData;

        String chatId = jsonData.optString("chatId");
        // The other user's id comes from the cached chat, and the name from the cached user record
        // for that id.
        String userId = DataAccessLayerChats.getOtherUserId(DataAccessLayerChats.getDataFromCache(chatId));
        String userName = DataAccessLayerUsers.getUserName(DataAccessLayerUsers.getDataFromCache(userId));

        // Blocked state is looked up for the current user and this chat, so each row shows its own
        // chat's state.
        Boolean isBlocked = DataBaseFileReceivedMessages.getIsStrangerBlocked(UtilsUser.getUserId(), chatId);

        //title
        String message = getResources().getString(R.string.chat_stranger_user_chat_option_message);

        //input title
        message = message.replace("%%userName%%", userName + "");

        // The + "" above turns a null name into text so replace does not throw.
        setMessage(message);
        setVisibility(isBlocked);
    }

    public JSONObject getItemData() {
        return this.itemData;
    }

    @Override
    public void resetItemData() {
        this.itemData = null;
    }

    public void setOnActionListener(ComponentListViewDataItem.OnActionListener listener) {
        this.onActionListener = listener;
    }

    private void setMessage(String message) {
        textViewMessage.setText(message);
    }

    /**
     * Offers exactly one of the two states: Unblock alone when blocked, Allow and Block otherwise.
     */
    private void setVisibility(Boolean isBlocked) {
        if (isBlocked) {
            buttonAllow.setVisibility(View.GONE);
            buttonBlock.setVisibility(View.GONE);
            buttonUnBlock.setVisibility(View.VISIBLE);
        }
        else {
            buttonAllow.setVisibility(View.VISIBLE);
            buttonBlock.setVisibility(View.VISIBLE);
            buttonUnBlock.setVisibility(View.GONE);
        }
    }

    private void onClickAllowUser() {
        String chatId = itemData.optString("chatId");
        JSONObject chat = DataBaseFileReceivedMessages.readChat(UtilsUser.getUserId(), chatId);

        // Clears the stranger flag in stored data and also on the object returned by readChat just
        // above.
        DataBaseFileReceivedMessages.setIsUserStranger(UtilsUser.getUserId(), chatId, false);
        UtilsJSON.JSONObjectPut(chat, "isUserStranger", false);

        UtilsTracking.sendGAEvent(context,
                "ui_action_InChatStranger",
                "Allow",
                "",
                0
                );
        UtilsTracking.sendDBEvent("ui_action_InChatStranger", "Allow", null);

        // The listener is optional; the action field tells it which button produced the event.
        if (onActionListener != null) {
            UtilsJSON.JSONObjectPut(itemData, "action", "allowStranger");
            onActionListener.onClick(itemData);
        }
    }

    private void onClickBlockUser() {
        // Only opens the popup; blocking waits for OK, while the Block tracking events below are
        // sent at once, even if the popup is then cancelled.
        showBlockUserPopup();

        UtilsTracking.sendGAEvent(context,
                "ui_action_InChatStranger",
                "Block",
                "",
                0
        );
        UtilsTracking.sendDBEvent("ui_action_InChatStranger", "Block", null);
    }

    private void onClickUnBlockUser() {
        String chatId = itemData.optString("chatId");
        JSONObject chat = DataAccessLayerChats.getDataFromCache(chatId);
        String userId = DataAccessLayerChats.getOtherUserId(chat);
        JSONArray arrChatIds = new JSONArray();
        arrChatIds.put(chatId);

        // Unblocks the other user, clears the blocked-stranger status for this single chat and
        // clears its stranger flag.
        Utils.updateBlockedUser(userId, false);
        Utils.updateBlockedStrangerStatus(arrChatIds, false);
        DataBaseFileReceivedMessages.setIsUserStranger(UtilsUser.getUserId(), chatId, false);

        if (onActionListener != null) {
            UtilsJSON.JSONObjectPut(itemData, "action", "unblockStranger");
            onActionListener.onClick(itemData);
        }
    }

    private void showBlockUserPopup() {
        String chatId = itemData.optString("chatId");
        String userId = DataAccessLayerChats.getOtherUserId(DataAccessLayerChats.getDataFromCache(chatId));
        String username = DataAccessLayerUsers.getUserName(DataAccessLayerUsers.getDataFromCache(userId));

        String title = getResources().getString(R.string.messages_popup_block_user_title).replace("%%username%%", username);

        final ComponentPopupCheckboxOptions componentPopupCheckboxOptions = new ComponentPopupCheckboxOptions(context);
        // The checkbox starts with the last saved choice, or checked when nothing has been saved
        // yet.
        boolean isBlockAllStrangers = UtilsLocalStorage.getLocalStorageBoolean(context, "blockStrangerPopup", "isBlockAllStrangers", true);
        JSONArray arrOptions = new JSONArray();
        arrOptions.put(UtilsJSON.createJSONObjectFromList(
                "text", getResources().getString(R.string.message_popup_block_message_from_strangers),
                "isChecked", isBlockAllStrangers
        ));
        componentPopupCheckboxOptions.set(title, arrOptions);
        componentPopupCheckboxOptions.setOnActionListener(new ComponentPopupCheckboxOptions.OnActionListener() {
            public void onClickButtonOk(JSONArray options) {
                // Index 0 is the only option added above.
                boolean isBlockAllStrangers = options.optJSONObject(0).optBoolean("isChecked");
                String action = "UnCheck";
                // Blocking all strangers depends on the checkbox, but the user in this chat is
                // blocked either way.
                if (isBlockAllStrangers) {
                    blockMessagesFromStrangers();
                    action = "Check";
                }

                blockUser();

                // Saved so the next popup opens with the same checkbox state.
                UtilsLocalStorage.setLocalStorageBoolean(context, "blockStrangerPopup", "isBlockAllStrangers", isBlockAllStrangers);
                // Marks this chat as blocked and switches the row to the Unblock button right
                // away, without another setItemData call.
                DataBaseFileReceivedMessages.setIsStrangerBlocked(UtilsUser.getUserId(), chatId, true);
                setVisibility(true);

                UtilsTracking.sendGAEvent(context,
                        "ui_action_BlockUserWithStrangerPopup",
                        "BlockAllStrangers",
                        action,
                        0
                        );

                UtilsTracking.sendGAEvent(context,
                        "ui_action_BlockUserWithStrangerPopup",
                        "Block",
                        "",
                        0
                        );

                UtilsTracking.sendFBEvent(context, "ui_action_InChatStranger_Block");
                UtilsTracking.sendDBEvent("ui_action_InChatStrangerPopup", "Block", UtilsJSON.createJSONObjectFromList("isBlockAllStrangers", isBlockAllStrangers));
            }

            // Cancel only records tracking; nothing is blocked and the buttons stay as they were.
            public void onClickButtonCancel() {
                UtilsTracking.sendGAEvent(context,
                        "ui_action_BlockUserWithStrangerPopup",
                        "Cancel",
                        ""
                        ,
                        0);
                UtilsTracking.sendFBEvent(context, "ui_action_InChatStranger_Cancel");
                UtilsTracking.sendDBEvent("ui_action_InChatStrangerPopup", "Cancel", null);
            }
        });
        componentPopupCheckboxOptions.show();
    }

    private void blockUser() {
        // Looks up the other user again from the cached chat by the row's chatId.
        Utils.updateBlockedUser(DataAccessLayerChats.getOtherUserId(DataAccessLayerChats.getDataFromCache(itemData.optString("chatId"))), true);
    }

    private void blockMessagesFromStrangers() {
        // The local receive setting changes first; the server and cached settings follow in the
        // promise chain below.
        Utils.updateReceiveFromContactsOnly(UtilsUser.getUserId(), false);

        // turn off on the server
        new Promise().then(new PromiseRunnableThen() {
            public Object run(Object[] args) throws Exception {
                JSONObject dataUpdate = new JSONObject();
                UtilsJSON.JSONObjectPut(dataUpdate, "isChatWithEverybodyAllowed", false);

                DataAccessLayerUpdate.getData(dataUpdate);

                return null;
            }
        })
        .then(new PromiseRunnableThen() {
            public Object run(Object[] args) throws Exception {
                DataAccessLayerSettings.setIsChatWithEverybodyAllowed(false);
                DataAccessLayerSettings.getData();
                return null;
            }
        })
        .fulfill(null);

        UtilsTracking.sendGAEvent(context,
                "ui_action_Settings",
                "BlockStrangers",
                "ON",
                0
                );

        // Keeps the push service's tag in step with the new block-all-strangers setting.
        UtilsPushwoosh.updateBlockAllStrangersTag(true);

    }
}
