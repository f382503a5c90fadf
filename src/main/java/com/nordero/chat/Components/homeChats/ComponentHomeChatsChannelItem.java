package com.nordero.chat.Components.homeChats;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.Components.misc.ComponentBadge;
import com.nordero.chat.Components.misc.ComponentIconUser;
import com.nordero.chat.Components.misc.ComponentTextView;
import com.nordero.chat.Components.popups.ComponentPopupGeneral;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Misc.CustomLink;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsTracking;
import com.nordero.chat.Utils.UtilsUser;

import org.json.JSONObject;

/**
 * List row for a group chat on the home chats tab. It shows the chat name, last message or typing
 * notice, date, unread badge and mute and pin icons. On long press it offers a menu whose choices
 * are passed to the OnActionListener as {"action", "itemData"}.
 */
public class ComponentHomeChatsChannelItem extends RelativeLayout implements ComponentListViewDataItem {

// ----------------------------------------------------------------------------------------------------
// ##region                       Properties data:
// ----------------------------------------------------------------------------------------------------

    private Context context;

    private RelativeLayout layoutUser;
    private ComponentIconUser componentIconUser;
    private TextView textViewUserName;
    private ComponentTextView textViewComment;
    private TextView textViewDate;
    private ImageView imageViewMute;
    private ImageView imageViewPin;

    private ComponentBadge unreadMessagesBadge;

// ----------------------------------------------------------------------------------------------------
// ##endregion
// ----------------------------------------------------------------------------------------------------


// ----------------------------------------------------------------------------------------------------
// ##region                       Constructor:
// ----------------------------------------------------------------------------------------------------

    public ComponentHomeChatsChannelItem(Context context) {
        this(context, null, 0);
    }

    public ComponentHomeChatsChannelItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentHomeChatsChannelItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

// ----------------------------------------------------------------------------------------------------
// ##endregion
// ----------------------------------------------------------------------------------------------------


// ----------------------------------------------------------------------------------------------------
// ##region                      Initialization
// ----------------------------------------------------------------------------------------------------

    private JSONObject itemData;
    private OnActionListener onActionListener = null;

    public void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        String inflaterServiceName = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(inflaterServiceName);
        inflater.inflate(R.layout.component_home_chats_channel_item, this, true);

        layoutUser = findViewById(R.id.layoutUser);
        componentIconUser = findViewById(R.id.componentIconUser);
        textViewUserName = findViewById(R.id.textViewUserName);
        textViewComment = findViewById(R.id.textViewComment);
        textViewDate = findViewById(R.id.textViewDate);
        imageViewMute = findViewById(R.id.imageViewMute);
        imageViewPin = findViewById(R.id.imageViewPin);
        unreadMessagesBadge = findViewById(R.id.unreadMessagesBadge);

        // In the layout editor only the views are looked up. The defaults and click listeners are
        // skipped.
        if (isInEditMode()) {
            // Get out of here in edit-mode.
            return;
        }

        // Until setItemData is called, itemData stays null.
        itemData = null;
        setIsMute(false);
        setIsPin(false);
        textViewComment.setIsLinkClickEnabled(false);

        layoutUser.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // itemData is read at click time, so the row opens whichever chat is bound then.
                // Clicks assume setItemData has already run.
                String chatId = itemData.optString("chatId");
                UtilsGoToActivity.goToActivityChat(context, chatId, null, null, null, null);
                UtilsTracking.sendGAEvent(context, "ui_action_HomeChatsTab", "StartChat", "GroupChat", 0);
            }
        });

        layoutUser.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                onLongClickMenu(view);
                // Returning false reports the long press as not consumed.
                return false;
            }
        });

        componentIconUser.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Group info opens from the callback handed to performAnimationClick, while the
                // tracking event below is sent at once.
                componentIconUser.performAnimationClick(null, new Runnable() {
                    @Override
                    public void run() {
                        String chatId = itemData.optString("chatId");
                        UtilsGoToActivity.goToActivityGroupInfo(context, chatId);
                    }
                });
                UtilsTracking.sendGAEvent(context, "ui_action_HomeChatsTab", "Avatar", "", 0);
            }
        });
    }

// ----------------------------------------------------------------------------------------------------
// ##endregion
// ----------------------------------------------------------------------------------------------------


// ----------------------------------------------------------------------------------------------------
// ##region                      Overriding methods:

// Interface: ComponentListViewDataItem
// ----------------------------------------------------------------------------------------------------

    @Override
    public void setItemData(JSONObject itemData) {
        // itemData must be stored before the setters below run, because setUserIconUrl reads the
        // chat id from this.itemData to look up the verified flag.
        this.itemData = itemData;

        String chatId = this.itemData.optString("chatId");
        String userId = this.itemData.optString("userId");
        final long date = this.itemData.optLong("date");
        final boolean isRead = this.itemData.optBoolean("isRead");
        String message = this.itemData.optString("message");
        final boolean isMute = this.itemData.optBoolean("isMute");
        final boolean isPin = this.itemData.optBoolean("isPin");
        final int unreadMessagesCount = this.itemData.optInt("unreadMessagesCount");
        final String nameToDisplay = this.itemData.optString("nameToDisplay");
        // A missing icon yields null rather than "", and that null is passed on to setUserIconUrl.
        final String iconToDisplay = this.itemData.optString("iconToDisplay", null);
        final boolean isTyping = this.itemData.optBoolean("isTyping", false);
        final String userIdTyping = this.itemData.optString("userIdTyping");

        JSONObject userData = DataAccessLayerUsers.getDataFromCache(userId);
        JSONObject chatData = DataAccessLayerChats.getDataFromCache(chatId);

        if (userData != null) {
            // Prefix the message with the sender's name when it was not sent by the current user.
            if (!UtilsUser.getUserId().equals(userData.optString("userId")) && !message.isEmpty()) {
                // The sender's name is joined with ":" and no space, e.g. "Name" and "hello" give
                // "Name:hello". No prefix is added when the sender is the current user, when the
                // message is empty, or when the sender is not cached.
                message = DataAccessLayerUsers.getUserName(userData) + ":" + message;
            }
        }

        // The silhouette is only set when the chat is cached. Otherwise this view keeps whatever
        // silhouette it had before.
        if (chatData != null) {
            componentIconUser.setSilhouette(Utils.getIconSilhouetteResId(chatId));
        }

        // A group row has no single recipient, so the user id on the icon is cleared.
        this.setUserId(null);
        // The icon URL is cleared first, then set from iconToDisplay, which may be null.
        this.setUserIconUrl("");
        this.setUserIconUrl(iconToDisplay);
        this.setUserName(nameToDisplay);
        this.setLastComment(message);
        // Must run after setLastComment: while someone is typing, this replaces the comment text,
        // and when nobody is typing it leaves the comment as set.
        this.setIsTyping(isTyping, userIdTyping);
        this.setDate(date);
        this.setIsRead(isRead);
        this.setIsMute(isMute);
        this.setIsPin(isPin);
        this.setUserOriginClick("HomeChatsTab", "");
        this.setUnreadMessages(unreadMessagesCount);
    }

    @Override
    public JSONObject getItemData() {
        return itemData;
    }

    @Override
    public void resetItemData() {
        // Resets this item view to blank.
        this.setIsRead(true);
        this.setUserName("");
        this.setLastComment("");
        this.setDate(-1);
        // itemData is not cleared here, so setUserIconUrl below still takes the verified flag from
        // the chat bound before the reset.
        this.setUserId(null);
        this.setUserIconUrl("");
        this.setIsMute(false);
        this.setIsPin(false);
        this.setUnreadMessages(0);
    }

    @Override
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

// ----------------------------------------------------------------------------------------------------
// ##endregion
// ----------------------------------------------------------------------------------------------------


// ----------------------------------------------------------------------------------------------------
// ##region                       Public methods common to all 'HomeChats' items:
// ----------------------------------------------------------------------------------------------------

    public void setUserId(String userId) {
        // Set the user-id of this chat recipient.
        this.componentIconUser.setUserId(userId);
    }

    public void setUserIconUrl(String iconUrl) {
        // Set the URL of this chat recipient icon.
        this.componentIconUser.setIconUrl(iconUrl);
        // The verified flag comes from the chat cache, not from iconUrl. With no itemData or no
        // cached chat the chat id is "" or the lookup finds nothing, and the flag falls back to
        // false.
        String chatId = UtilsJSON.JSONObjectOptString(this.itemData, "", "chatId");
        JSONObject chatData = DataAccessLayerChats.getDataFromCache(chatId);
        boolean isVerified = UtilsJSON.JSONObjectOptBoolean(chatData, false, "isVerified");
        this.componentIconUser.setVerified(isVerified);
    }

    public void setUserName(String userName) {
        // Set the name of this chat recipient.
        this.textViewUserName.setText(Html.fromHtml(userName));
    }

    public void setUserOriginClick(String origin, String label) {
        // Set the origin of this user item in the listview.
        this.componentIconUser.setOriginClickAnalytics(origin, label);
    }

    public void setDate(long date) {
        // Format the string date according to today, yesterday, or older.
        long dayDiff = Utils.getTimeDifferenceInDays(date, System.currentTimeMillis());
        // A date on the same day shows as time, e.g. "14:05". The day before shows the localized
        // "yesterday" string, and any other difference shows as e.g. "03-11-2021".
        if(dayDiff == 0) {
            String dstDateFormat = "HH:mm";
            String dateString = Utils.formatMillis(date, dstDateFormat);
            this.textViewDate.setText(dateString);
        }
        else if(dayDiff == 1) {
            String string = context.getResources().getString(R.string.chats_date_yesterday);
            this.textViewDate.setText(string);
        }
        else {
            String dstDateFormat = "dd-MM-yyyy";
            String dateString = Utils.formatMillis(date, dstDateFormat);
            this.textViewDate.setText(dateString);
        }
    }

    public void setLastComment(String lastComment) {
        // Set the last comment of this chat recipient.
        String lastCommentWithoutTags = CustomLink.getTextWithoutTags(lastComment);
        // Tags are removed from the comment so that the preview shows plain text.
        this.textViewComment.setText(lastCommentWithoutTags);
    }

    public void setIsTyping(boolean isTyping, String userIdTyping) {
        // The comment view's selected state follows typing, and it is cleared again when typing
        // stops.
        this.textViewComment.setSelected(isTyping);
        if(!isTyping) {
            // If not typing, than no need to set typing text.
            return;
        }

        // Display that someone is typing, with the typing user's name when known.
        JSONObject userData = DataAccessLayerUsers.getDataFromCache(userIdTyping);
        String typingMessage = context.getResources().getString(R.string.chat_typing);
        if(userData != null) {
            String name = DataAccessLayerUsers.getUserName(userData);
            String typingTemplate = context.getResources().getString(R.string.chat_group_typing);
            // Every "%%username%%" in the template is replaced by the typer's name. If the typer
            // is not cached, the generic typing string is shown instead.
            typingMessage = typingTemplate.replace("%%username%%", name);
        }
        this.textViewComment.setText(typingMessage);
    }

    public void setIsRead(boolean isRead) {
        // Set the unread state of this chat item.
        this.textViewUserName.setSelected(!isRead);
    }

    private void onLongClickMenu(View view) {
        // The menu reads mute and pin state from itemData, not from the icons shown, so both agree
        // only while itemData is current.
        final boolean isMute = this.itemData.optBoolean("isMute");
        final boolean isPin = this.itemData.optBoolean("isPin");

        PopupMenu popup = new PopupMenu(context, view);
        popup.inflate(R.menu.popup_menu_chats_group_chat);
        popup.getMenu().findItem(R.id.popup_menu_item_mute).setVisible(!isMute);
        popup.getMenu().findItem(R.id.popup_menu_item_unmute).setVisible(isMute);
        popup.getMenu().findItem(R.id.popup_menu_item_unpin_chat).setVisible(isPin);
        // When pinning is unavailable the pin entry is always hidden, but unpin still appears for
        // a chat that is already pinned.
        if (!Utils.isPinChatAvailable(context)) {
            popup.getMenu().findItem(R.id.popup_menu_item_pin_chat).setVisible(false);
        }else {
            popup.getMenu().findItem(R.id.popup_menu_item_pin_chat).setVisible(!isPin);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.popup_menu_item_remove_and_exit_group: {
                        onClickMenuRemoveAndExitGroup();
                        return true;
                    }
                    case R.id.popup_menu_item_mute: {
                        onClickMenuMute();
                        return true;
                    }
                    case R.id.popup_menu_item_unmute: {
                        onClickMenuUnMute();
                        return true;
                    }
                    case R.id.popup_menu_item_clear_chat_history: {
                        onClickMenuClearChatHistory();
                        return true;
                    }
                    case R.id.popup_menu_item_pin_chat: {
                        onClickMenuPinChat();
                        return true;
                    }
                    case R.id.popup_menu_item_unpin_chat: {
                        onClickMenuUnPinChat();
                        return true;
                    }
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }

    private void onClickMenuRemoveAndExitGroup() {
        String title = getResources().getString(R.string.messages_popup_remove_and_exit_group_title);
        String button0 = getResources().getString(R.string.messages_popup_remove_and_exit_group_delete);
        String button1 = getResources().getString(R.string.messages_popup_remove_and_exit_group_cancel);
        ComponentPopupGeneral popupRemoveAndExitGroup = new ComponentPopupGeneral(context);
        popupRemoveAndExitGroup.set(title, null, button0, button1, null);
        popupRemoveAndExitGroup.setOnActionListener(new ComponentPopupGeneral.OnActionListener() {
            @Override
            public void onButtonClicked0(View view) {
                // The tracked name comes from "name" with a fallback of "", not from
                // "nameToDisplay" shown in the row.
                String groupName = itemData.optString("name", "");
                UtilsTracking.sendGAEvent(context, "ui_action_ExitGroupPopup", "Exit", "Chats tab", 0);
                UtilsTracking.sendDBEvent("exitGroupPopup", groupName, UtilsJSON.createJSONObjectFromList("type", "Group"));
                if (onActionListener != null) {
                    // The listener is told only when the delete button is pressed. Cancel and the
                    // third button only track or do nothing.
                    JSONObject data = UtilsJSON.createJSONObjectFromList("action", "onRemoveAndExitGroup", "itemData", itemData);
                    onActionListener.onClick(data);
                }
            }
            @Override
            public void onButtonClicked1(View view) {
                UtilsTracking.sendGAEvent(context, "ui_action_ExitGroupPopup", "Cancel", "Chats tab", 0);
            }
            @Override
            public void onButtonClicked2(View view) {}
        });
        popupRemoveAndExitGroup.show();
        // This event is sent when the popup opens, before the user chooses.
        UtilsTracking.sendGAEvent(context, "ui_action_HomeChatsTab", "Delete And Exit", "", 0);
    }

    private void onClickMenuMute() {
        if (onActionListener != null) {
            // The listener gets the bound itemData object itself under "itemData", next to the
            // action name.
            JSONObject data = UtilsJSON.createJSONObjectFromList("action", "onMute", "itemData", this.itemData);
            onActionListener.onClick(data);
        }
        UtilsTracking.sendGAEvent(context, "ui_action_HomeChatsTab", "Mute", "GroupChat", 0);
    }

    private void onClickMenuUnMute() {
        if (onActionListener != null) {
            JSONObject data = UtilsJSON.createJSONObjectFromList("action", "onUnMute", "itemData", this.itemData);
            onActionListener.onClick(data);
        }
        UtilsTracking.sendGAEvent(context, "ui_action_HomeChatsTab", "UnMute", "GroupChat", 0);
    }

    private void onClickMenuClearChatHistory() {
        if (onActionListener != null) {
            JSONObject data = UtilsJSON.createJSONObjectFromList("action", "onClear", "itemData", this.itemData);
            onActionListener.onClick(data);
        }
        UtilsTracking.sendGAEvent(context, "ui_action_HomeChatsTab", "ClearChat", "GroupChat", 0);
    }

    public void onClickMenuPinChat() {
        if (onActionListener != null) {
            JSONObject data = UtilsJSON.createJSONObjectFromList("action", "onPin", "itemData", this.itemData);
            onActionListener.onClick(data);
        }
        UtilsTracking.sendGAEvent(context, "ui_action_HomeChatsTab", "PinChat", "True", 0);
    }

    public void onClickMenuUnPinChat() {
        if (onActionListener != null) {
            JSONObject data = UtilsJSON.createJSONObjectFromList("action", "onUnPin", "itemData", this.itemData);
            onActionListener.onClick(data);
        }
        UtilsTracking.sendGAEvent(context, "ui_action_HomeChatsTab", "PinChat", "False", 0);
    }

    public void setIsMute(boolean isMute)
    {
        if(isMute)
        {
            // Mute and pin icons are removed from layout when off, not just made invisible.
            this.imageViewMute.setVisibility(View.VISIBLE);
        }
        else
        {
            this.imageViewMute.setVisibility(View.GONE);
        }
    }

    public void setIsPin(boolean isPin)
    {
        if(isPin)
        {
            this.imageViewPin.setVisibility(View.VISIBLE);
        }
        else
        {
            this.imageViewPin.setVisibility(View.GONE);
        }
    }

    public void setUnreadMessages(int numberOfUnreadMessages) {
        if(numberOfUnreadMessages <= 0) {
            unreadMessagesBadge.setVisibility(View.GONE);
        }
        else {
            unreadMessagesBadge.setVisibility(View.VISIBLE);
            // Counts below 99 are shown as is, and 99 or more show "99+". For example, 98 gives
            // "98" and 150 gives "99+". Zero or negative counts, including a missing
            // "unreadMessagesCount" read as 0, hide the badge.
            if(numberOfUnreadMessages < 99)
                unreadMessagesBadge.setText("" + numberOfUnreadMessages);
            else
                unreadMessagesBadge.setText("99+");
        }
    }

// ----------------------------------------------------------------------------------------------------
// ##endregion
// ----------------------------------------------------------------------------------------------------

}
