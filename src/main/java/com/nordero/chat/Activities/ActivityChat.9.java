package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.misc.ComponentEditText;
import com.nordero.chat.Components.popups.ComponentPopupCheckboxOptions;
import com.nordero.chat.Components.popups.ComponentPopupGeneral;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatCreate;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatRemove;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerSettings;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUpdate;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.DataBase.DataBaseChat;
import com.nordero.chat.DataBase.DataBaseReceivedMessages;
import com.nordero.chat.Firebase.Presence;
import com.nordero.chat.Firebase.PresenceNotifier;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsFile;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsMedia;
import com.nordero.chat.Utils.UtilsTracking;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.widget.AbsListView.OnScrollListener.SCROLL_STATE_FLING;
import static android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
import static android.widget.AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;

public class ActivityChat extends Activity implements View.OnClickListener {

	private DataAccessLayerChatCreate.ChatType chatType;

    private String chatId;

    private String campaignOpened;

    private Context context;

    private JSONArray chatUsers;

    private ComponentEditText componentEditText;

    private ComponentListView componentListView;

    private ComponentMenuBar componentMenuBar;

	private RelativeLayout layoutDateBubble;
	private TextView textViewDateBubble;
	private Handler handlerDateBubble;
	private DateBubbleState dateBubbleState;
	private RelativeLayout layoutDateBubbleContainer;

    private PresenceNotifier presenceNotifier;

    // Holds the subtitle and required visibility for 'Online' or 'Is typing'
    private String previousSubTitle;
    private boolean previousSubTitleVisibility;

	private boolean isOtherUserOnline;

    private boolean checkModeEnabled;

    public boolean isCheckModeEnabled() {
        return checkModeEnabled;
    }

    private enum MentionListType {
        NONE,
        USERS
    }

    private enum RefreshScrollType {
        NO_SCROLL,
        FAST_SCROLL_TO_ITEM,
        SMOOTH_SCROLL_TO_ITEM
    }

    private enum RefreshProgressBarType {
        NO_PROGRESS_BAR,
        PROGRESS_BAR_TOP,
        PROGRESS_BAR_BOTTOM
    }


    private enum ChatItemType {

        ME_TEXT(0),
        OTHER_TEXT(1),
        ME_STICKER(2),
        OTHER_STICKER(3),
        ME_PICTURE(4),
        OTHER_PICTURE(5),
        ME_LANNOREX_GIF(6),
        OTHER_LANNOREX_GIF(7),
        ME_LANNOREX_STICKER(8),
        OTHER_LANNOREX_STICKER(9),
		ME_GIPHY_GIF(10),
		OTHER_GIPHY_GIF(11),
		ME_VIDEO(12),
		OTHER_VIDEO(13),
        ME_IMAGE(14),
        OTHER_IMAGE(15),
        SYSTEM_DATE(16),
        SYSTEM_MESSAGE(17),
		OTHER_NEWS(18),
        STRANGER_POPUP(19),

		BLANK(99);

        private final int value;

        ChatItemType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * This counts the constants (21), not the highest value plus one, because BLANK is 99.
         */
        public static int getNumberOfItems() {
            return ChatItemType.values().length;
        }

        /**
         * Returns null for a value that matches no constant.
         */
        public static ChatItemType getEnum(int value) {
            for (ChatItemType v : values())
                if (v.getValue() == value) return v;
            return null;
        }
    }

    private JSONArray response;

    private void onOnlineEventChanged(String userId, boolean isOnline) {

        JSONObject chatData = DataAccessLayerChats.getDataFromCache(chatId);
        String strChatType = chatData.optString("chatType");
        DataAccessLayerChatCreate.ChatType chatType = DataAccessLayerChatCreate.ChatType.getEnum(strChatType);

        // Online state is shown only for private chats. Both subtitle values are kept in fields so
        // they can be reapplied after the typing indicator is shown.
        if (chatType == DataAccessLayerChatCreate.ChatType.PRIVATE_MESSAGE) {
            isOtherUserOnline = isOnline;
	        previousSubTitle = isOnline ? getResources().getString(R.string.chat_online) : "";
	        previousSubTitleVisibility = isOnline;
            // Presence callbacks can arrive off the UI thread, so the menu bar is updated through
            // runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
		            componentMenuBar.setSubTitle(previousSubTitle);
                    componentMenuBar.setSubTitleVisible(previousSubTitleVisibility);
                }
            });
        }
    }

    private void setPresenceListener() {

        // Creates the notifier only once, and only if the chat is already in the cache.
        if (presenceNotifier == null) {
            JSONObject chatData = DataAccessLayerChats.getDataFromCache(chatId);
            if (chatData != null) {
                JSONArray users = chatData.optJSONArray("users");
                users = getPresenceChatUsers(users);

                String strChatType = chatData.optString("chatType");
                DataAccessLayerChatCreate.ChatType chatType = DataAccessLayerChatCreate.ChatType.getEnum(strChatType);
                // Group chats get no online callback (null), while typing changes are reported for
                // every chat type.
                PresenceNotifier.UserOnlineNotify userOnlineChanged = null;
                if (chatType == DataAccessLayerChatCreate.ChatType.PRIVATE_MESSAGE) {
                    userOnlineChanged = new PresenceNotifier.UserOnlineNotify() {

                        @Override
                        public void stateChanged(String userId, String chatId, Boolean isOnline) {
                            onOnlineEventChanged(userId, isOnline);
                        }
                    };
                }

                PresenceNotifier.UserTypingNotify userTypingChanged = new PresenceNotifier.UserTypingNotify() {
                    @Override
                    public void stateChanged(String userId, String chatId, Boolean isTyping) {
                        onTypingEventChanged(userId, isTyping);
                    }
                };
                presenceNotifier = new PresenceNotifier(users, userOnlineChanged, userTypingChanged);
            }
        }
    }

    private enum ActionButtonType {
        NONE,
        SEND,
        PAPER_CLIP,
        AUDIO
    }

    private enum DateBubbleState {
        UP,
        MOVING_UP,
        DOWN,
        MOVING_DOWN,
	    IDLE
    }

    private enum IconboardTabType {
        EMOJI,
        STICKER,
        IMAGE,
        LANNOREX_GIF,
        LANNOREX_STICKER,
        GIPHY
    }

    private enum KeyboardStatus {
        NONE("none"),
        KEYBOARD("keyboard"),
        ICONBOARD_EMOJI("emoji"),
        ICONBOARD_SEARCH("search"),
        ICONBOARD_MEDIA("media");

        private final String stringValue;
        KeyboardStatus(String s) { stringValue = s; }
        public String getStringValue() { return stringValue; }

        /**
         * Returns null for a string that matches no status.
         */
        public static KeyboardStatus getEnum(String value) {
            for (KeyboardStatus v : values())
                if (v.getStringValue().equals(value)) return v;
            return null;
        }
    }

    /**
     * Walks the list from the end and stops at the first checked row whose media type is picture
     * or video. Rows with no media parse from "{}" and never match.
     */
    private boolean isMessageWithMediaSelected() {

        for (int i = response.length() - 1; i >= 0; --i) {

            JSONObject mediaObject = response.optJSONObject(i);
            boolean isChecked = mediaObject.optBoolean("isChecked");
            JSONObject mediaItem = UtilsJSON.createJSONObject(mediaObject.optString("media", "{}"));

            String type = mediaItem.optString("type");
            if (isChecked && (type.equals("picture") || type.equals("video")))
                return true;
        }

        return false;
    }

    /**
     * True when the current user appears in the list. Entries that are not JSON objects are
     * skipped.
     */
    private boolean hasActiveChat(JSONArray users) {

        for (int i = 0; i < users.length(); ++i) {
            try {
                JSONObject  user = users.getJSONObject(i);
                if (Globals.userId.equals(user.optString("userId")))
                    return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private void showPhoneValidationPopup(String orgPhoneNumber) {

        // The keyboard is hidden first so the popup is not covered by it.
        Utils.setKeyboardVisible(context, componentEditText, false);

        final ComponentPopupGeneral componentPopupValidation = new ComponentPopupGeneral(context);
        String title = context.getResources().getString(R.string.phone_validation_delayed_popup_title);
        String message = context.getResources().getString(R.string.phone_validation_delayed_popup_message);
        String messageOK = context.getResources().getString(R.string.phone_validation_verification_popup_ok);
        String messageEdit = context.getResources().getString(R.string.phone_validation_verification_popup_edit);

        // The %%number%% placeholder is filled with the user's number, formatted using the stored
        // country ISO, or "" if none is stored.
        message = message.replace(  "%%number%%",
                Utils.getFormattedNumber(   Utils.getPhoneNumber(),
                UtilsLocalStorage.getLocalStorageString(context,
                        "identity",
                        "countryIso",
                        "")));

        componentPopupValidation.set(title, message, messageOK, messageEdit, null);

        final Intent intent = new Intent(context, ActivityPhoneValidation.class);
        componentPopupValidation.setOnActionListener(new ComponentPopupGeneral.OnActionListener() {
            @Override
            public void onButtonClicked0(View v) {
                // Both buttons reset the validation-completed flag to false before opening the
                // validation screen; only this one also asks it to advance on its own.
                intent.putExtra("isAutoNext", true);
                intent.putExtra("chatId", chatId);
                UtilsLocalStorage.setLocalStorageBoolean(context,
                        "identity",
                        "isPhoneValidationCompleted",
                        false);
                UtilsGoToActivity.goToActivityPhoneValidation(context, intent, false);
                UtilsTracking.sendGAEvent(context, "UI_Action_LateValidationPopup", "Yes", "", 0L);
                UtilsTracking.sendFBEvent(context, "LateValidationPopup_Yes");
                UtilsTracking.sendDBEvent("LateValidationPopup", "Yes", null);
            }

            @Override
            public void onButtonClicked1(View v) {
                intent.putExtra("chatId", chatId);
                UtilsLocalStorage.setLocalStorageBoolean(context,
                        "identity",
                        "isPhoneValidationCompleted",
                        false);
                UtilsGoToActivity.goToActivityPhoneValidation(context, intent, false);
                UtilsTracking.sendGAEvent(context, "UI_Action_LateValidationPopup", "Edit", "", 0L);
                UtilsTracking.sendFBEvent(context, "LateValidationPopup_Edit");
                UtilsTracking.sendDBEvent("LateValidationPopup", "Edit", null);

            }

            @Override
            public void onButtonClicked2(View v) {}
        });

        componentPopupValidation.show();
        UtilsTracking.sendGAEvent(context, "UI_Action_LateValidationPopup", "ShowPopup", orgPhoneNumber, 0L);
        // Colons in the number are replaced with underscores before it is used as part of the
        // event name.
        UtilsTracking.sendFBEvent(context, "LateValidationPopup_" + orgPhoneNumber.replace(":", "_"));
        UtilsTracking.sendDBEvent("LateValidationPopupShown", orgPhoneNumber, null);
    }

    private void onServiceUploaderError(JSONObject data) {
        if (data == null)
            return;

        final int error = data.optInt("error");
	    final String errorMessage = data.optString("errorMessage", "");

        // The switch touches views and popups, so it is posted to the UI thread.
        Utils.runOnUiThread(context, new Runnable() {
            @Override
            public void run() {
                // Error 100 means the user is not a member of the group, and 135 opens phone
                // validation. Any other code blocks sending with a general message.
                switch (error) {
                    case 100:
                        String errorText = context.getResources().getString(R.string.chat_error_you_are_not_a_member_if_this_group);
                        blockSendingMessages(errorText);
                        break;

	                case 135:
		                // For this error the uploader's errorMessage is passed on as the phone
		                // number shown in the popup and in tracking.
		                showPhoneValidationPopup(errorMessage);
	                break;

                    default:
                         errorText = context.getResources().getString(R.string.chat_error_general_message);
                        blockSendingMessages(errorText);
                    break;
                }
            }
        });
    }

	private void showDateBubble() {

		int touchEvent = componentListView.getListView().getTouchAction();
		int scrollState = componentListView.getListView().getScrollState();
		// Looks one row above the first visible one, clamped to 0, so the bubble shows the date of
		// the row scrolling under it; at the top of the list it reads row 0.
		int index = Math.max(componentListView.getListView().getFirstVisiblePosition() - 1, 0);
		JSONObject item = response.optJSONObject(index);

		String date = getItemDate(item);

		textViewDateBubble.setText(date);
		// Cancels any pending hide before deciding again, so a bubble shown while scrolling is not
		// pulled up by a timer started during an earlier idle moment.
		handlerDateBubble.removeCallbacksAndMessages(null);

		// Once scrolling stops, the bubble waits 1000 ms and then slides up by the container's
		// height; the state check keeps a bubble that is already up or rising from being animated
		// again.
		if (scrollState == SCROLL_STATE_IDLE && dateBubbleState != DateBubbleState.MOVING_UP && dateBubbleState != DateBubbleState.UP) {
			handlerDateBubble.postDelayed(new Runnable() {
				@Override
				public void run() {
					dateBubbleState = DateBubbleState.MOVING_UP;
					Utils.performAnimationTranslate(layoutDateBubble, 0L, 300L, 0.0F, layoutDateBubble.getTranslationY(), 0.0F,
							-layoutDateBubbleContainer.getHeight(), new Runnable() {
								@Override
								public void run() {
									dateBubbleState = DateBubbleState.UP;
								}
							});
				}
			}, 1000L);
		} else if (touchEvent == MotionEvent.ACTION_MOVE && (scrollState == SCROLL_STATE_TOUCH_SCROLL || scrollState == SCROLL_STATE_FLING) && dateBubbleState != DateBubbleState.MOVING_DOWN && dateBubbleState != DateBubbleState.DOWN) {
			dateBubbleState = DateBubbleState.MOVING_DOWN;
			Utils.performAnimationTranslate(layoutDateBubble, 0L, 300L, 0.0F, layoutDateBubble.getTranslationY(), 0.0F, 0.0F,
					new Runnable() {
						@Override
						public void run() {
							dateBubbleState = DateBubbleState.DOWN;
						}
					});
		}
	}

    private String getItemDate(JSONObject item) {

        String itemDate = "";

        // A null item gives an empty date string.
        if (item == null)
            return itemDate;

        long date = item.optLong("date");
	    long todayDate = System.currentTimeMillis();

        // A difference of 0 days reads "today" and 1 reads "yesterday". Anything older is shown as
        // day-month-year in dd-MM-yyyy form.
        long diffDays = Utils.getTimeDifferenceInDays(date, todayDate);
	    if (diffDays == 0) {
		    itemDate = context.getResources().getString(R.string.chats_date_today);
	    } else if (diffDays == 1) {
		    itemDate = context.getResources().getString(R.string.chats_date_yesterday);
	    } else {
		    itemDate = Utils.formatMillis(date, "dd-MM-yyyy");
	    }

        return itemDate;
    }

    private void trackCampaignSentItem(String itemType) {

        // The campaign is reported on the first message sent after opening it and then cleared, so
        // later sends are not counted again.
        if (campaignOpened != null) {
            UtilsTracking.sendGAEvent(this, campaignOpened, "SendMessage", itemType, 0L);
            UtilsTracking.sendDBEvent(campaignOpened, "SendMessage", null);
            campaignOpened = null;
        }
    }

    /**
     * Marks a row as a descendant only when the row before it has the same sender and is not a
     * system message or system date. Such rows are then grouped under the previous message.
     */
    private void setDescendant(JSONArray data, int pos) {

        JSONObject currentItem = data.optJSONObject(pos);
        String currentId = currentItem.optString("userId");
        String previousId = "";
	    String itemType = "";
        if (pos > 0) {
            JSONObject previousItem = data.optJSONObject(pos - 1);
	        previousId = previousItem.optString("userId", "");

	        // The type comes from the previous row's media, which is stored as a JSON string; a
	        // missing media field gives "{}" and so an empty type.
	        JSONObject mediaItem = UtilsJSON.createJSONObject(data.optJSONObject(pos - 1).optString("media", "{}"));
	        itemType = mediaItem.optString("type", "");

        }

        if (!currentId.equals(previousId)) {
            UtilsJSON.JSONObjectPut(currentItem, "isDescendant", false);
        } else if (itemType.equals("systemMessage") || itemType.equals("systemDate")) {
            UtilsJSON.JSONObjectPut(currentItem, "isDescendant", false);
        } else {
            UtilsJSON.JSONObjectPut(currentItem, "isDescendant", true);
        }
    }

    /**
     * Reads this chat's entry from the received messages file.
     */
    private JSONObject getChatParameters() {
        // Returns an empty object if the received-messages file cannot be parsed, and null if it
        // has no entry for this chatId.
        JSONObject jsonChatParams = new JSONObject();

        String filePath = com.nordero.chat.DataBase.DataBaseReceivedMessages.getFilePath(Utils.getUserId());
        String fileName = com.nordero.chat.DataBase.DataBaseReceivedMessages.getFileName();

        String strChatParams = UtilsFile.readFromFile(filePath, fileName);
        JSONObject jsonChatsParams = UtilsJSON.createJSONObject(strChatParams);
        if (jsonChatsParams != null) {
            jsonChatParams = jsonChatsParams.optJSONObject(chatId);
        }
        return jsonChatParams;
    }

    // <editor-fold desc="Clicks">

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_stranger_block:
                blockStranger();
                UtilsTracking.sendGAEvent(context, "ui_action_InChatStranger", "Block", "", 0L);
                UtilsTracking.sendDBEvent("ui_action_InChatStranger", "Block", null);
                break;
            case R.id.button_stranger_allow:
                JSONObject jsonChatParams = getChatParameters();
                // The stored flag is cleared first so that the refresh reads the chat without the
                // stranger view.
                com.nordero.chat.DataBase.DataBaseReceivedMessages.setIsShowStrangersView(Utils.getUserId(), chatId, false);
                UtilsJSON.JSONObjectPut(jsonChatParams, "isShowStrangersView", false);
                refreshData(RefreshScrollType.SMOOTH_SCROLL_TO_ITEM, RefreshProgressBarType.PROGRESS_BAR_TOP);
                UtilsTracking.sendGAEvent(context, "ui_action_InChatStranger", "Allow", "", 0L);
                UtilsTracking.sendDBEvent("ui_action_InChatStranger", "Allow", null);
                break;
        }
    }

    private void blockStranger() {

        final String otherUserId = getPrivateMessageOtherUserId();
        JSONObject userData = DataAccessLayerUsers.getDataFromCache(otherUserId);
        String username = userData.optString("firstName");
        String popupTitle = getResources().getString(R.string.messages_popup_block_user_title).replace("%%username%%", username);

        ComponentPopupCheckboxOptions componentPopupCheckBoxOptions = new ComponentPopupCheckboxOptions(context);
        JSONArray menuOptions = new JSONArray();
        menuOptions.put(UtilsJSON.createJSONObjectFromList(
                "text",
                getResources().getString(R.string.message_popup_block_message_from_strangers),
                "isChecked",
                false
        ));

        componentPopupCheckBoxOptions.set(popupTitle, menuOptions);

        componentPopupCheckBoxOptions.setOnActionListener(new ComponentPopupCheckboxOptions.OnActionListener() {
            @Override
            public void onClickButtonOk(JSONArray checkBoxOptions) {
                // Option 0 is the single "block messages from strangers" checkbox built above. The
                // user is blocked and the screen closed whether or not it is ticked.
                String checkBlockAllStrangers = "UnCheck";
                if (checkBoxOptions.length() > 0) {
                    JSONObject checkBoxOption = checkBoxOptions.optJSONObject(0);
                    boolean isChecked = checkBoxOption.optBoolean("isChecked", false);
                    if (isChecked) {
                        blockMessagesFromStrangers();
                        checkBlockAllStrangers = "Check";
                    }
                }
                blockUser();

                UtilsTracking.sendGAEvent(context, "ui_action_BlockUserWithStrangerPopup", "BlockAllStrangers", checkBlockAllStrangers, 0L);
                UtilsTracking.sendGAEvent(context, "ui_action_BlockUserWithStrangerPopup", "Block", "", 0L);
                UtilsTracking.sendFBEvent(context, "ui_action_InChatStranger_Block");
                UtilsTracking.sendDBEvent("ui_action_InChatStrangerPopup", "Block", null);
                finish();
            }

            @Override
            public void onClickButtonCancel() {
                UtilsTracking.sendGAEvent(context, "ui_action_BlockUserWithStrangerPopup", "Cancel", "", 0L);
                UtilsTracking.sendFBEvent(context, "ui_action_InChatStranger_Cancel");
                UtilsTracking.sendDBEvent("ui_action_InChatStrangerPopup", "Cancel", null);
            }
        });

        componentPopupCheckBoxOptions.show();
    }

    /**
     * The server-side removal runs asynchronously in the promise, while the local chat data is
     * deleted right away without waiting for it.
     */
    private void blockUser() {
        String userId = getPrivateMessageOtherUserId();
        Utils.updateBlockedUser(userId, true);
        new Promise()
                .then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] objects) throws Exception {
                        DataAccessLayerChatRemove.getData(chatId);
                        return null;
                    }
                })
                .fulfill(null);
        deleteChat();
    }

    private void blockMessagesFromStrangers() {
        Utils.updateReceiveFromContactsOnly(Utils.getUserId(), false);

        // Send data to server and update cache
        try {

            // The second step runs only after the update has been sent, so the settings reload
            // reflects the new value.
            new Promise()
                    .then(new PromiseRunnableThen() {
                        @Override
                        public Object run(Object[] passedParams) throws Exception {
                            JSONObject data = new JSONObject();
	                        UtilsJSON.JSONObjectPut(data, "isChatWithEverybodyAllowed", false);
                            DataAccessLayerUpdate.getData(data);
                            return null;
                        }
                    })
                    .then(new PromiseRunnableThen() {
                        @Override
                        public Object run(Object[] passedParams) throws Exception {
                            DataAccessLayerSettings.setIsChatWithEverybodyAllowed(false);
                            DataAccessLayerSettings.getData();
                            return null;
                        }
                    })
                    .fulfill(null);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // This path only ever turns blocking on, so the reported status is always "ON".
        String GAStatus = "ON";

        UtilsTracking.sendGAEvent(context, "ui_action_Settings", "BlockStrangers", GAStatus, 0L);

    }

    private void deleteChat() {
        // A null or empty chatId has nothing to delete. Without this guard, the paths below would
        // be built from it.
        if (chatId == null || chatId.length() == 0)
            return;

        // This removes the chat file, its entry in the received-messages store, its media
        // directory and its presence registration.
        DataBaseChat dataBaseFileChat = new DataBaseChat(Utils.getUserId(), chatId);
        dataBaseFileChat.deleteChat();

        DataBaseReceivedMessages.deleteChat(Utils.getUserId(), chatId);

        File userMediaDirectory = UtilsMedia.getDirectory(chatId, false, true);
        UtilsFile.deleteDirectory(userMediaDirectory);

        Presence.getInstance().removeChatId(chatId);

    }
    // </editor-fold>

}
