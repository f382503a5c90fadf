/*
 * Renders one group-chat row in the home chats list from a JSON item and forwards the user's row
 * actions to a listener. The constructors inflate the layout and wire click handlers in init,
 * setItemData fills every view from the JSON plus cached user and chat data, and resetItemData
 * blanks the views for reuse. Tap opens the chat, tapping the avatar opens group info, and long
 * press shows a menu whose choices become JSON action events for onActionListener. The stored
 * itemData is shared state read by all handlers, so setItemData must run before any tap.
 */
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

public class ComponentHomeChatsGroupItem extends RelativeLayout implements ComponentListViewDataItem {

    private Context context;
    private ComponentIconUser componentIconUser;
    /**
     * Last JSON passed to setItemData; the click, long-click and menu handlers read chatId,
     * isMute, isPin and name from it at the moment of the tap, not from the views.
     */
    private JSONObject itemData;
    /**
     * Stays null until setOnActionListener is called; every menu handler checks it, so without a
     * listener menu choices only send tracking events.
     */
    private OnActionListener onActionListener = null;
    private TextView textViewUserName;
    private ComponentTextView textViewComment;
    private TextView textViewDate;
    private ImageView imageViewMute;
    private ImageView imageViewPin;
    private ComponentBadge unreadMessagesBadge;
    private RelativeLayout layoutUser;

    public ComponentHomeChatsGroupItem(Context context) {
        this(context, null);
    }

    public ComponentHomeChatsGroupItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentHomeChatsGroupItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Binds child views by id once; the later setters write straight into these fields.
     */
    public void init(Context context, AttributeSet attrs, int defStyleAttr) {

        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_home_chats_group_item, this, true);

        layoutUser = (RelativeLayout) findViewById(R.id.layoutUser);
        componentIconUser = (ComponentIconUser) findViewById(R.id.componentIconUser);
        textViewUserName = (TextView) findViewById(R.id.textViewUserName);
        textViewComment = (ComponentTextView) findViewById(R.id.textViewComment);
        textViewDate = (TextView) findViewById(R.id.textViewDate);
        imageViewMute = (ImageView) findViewById(R.id.imageViewMute);
        imageViewPin = (ImageView) findViewById(R.id.imageViewPin);
        unreadMessagesBadge = (ComponentBadge) findViewById(R.id.unreadMessagesBadge);

        // In the layout editor it stops here, so the preview shows the bound views without data
        // defaults or click listeners.
        if (isInEditMode())
            return;

        itemData = null;

        setIsMute(false);
        setIsPin(false);

        // Link taps in the preview text are turned off so a tap on the comment area is not taken
        // as a link click.
        textViewComment.setIsLinkClickEnabled(false);

        layoutUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String chatId = itemData.optString("chatId");
                UtilsGoToActivity.goToActivityChat(context, chatId, null, null, null, null);
                UtilsTracking.sendGAEvent(context, "ui_action_HomeChatsTab", "StartChat", "GroupChat", 0);
            }
        });

        layoutUser.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onLongClickMenu(v);
                // Returns true, so the long press is consumed and no click follows.
                return true;
            }
        });

        componentIconUser.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The group-info screen opens from the animation's completion Runnable, while the
                // tracking event below is sent at once on the tap.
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

    @Override
    public void setItemData(JSONObject itemData){

        // The object is kept by reference and later handed to listeners as is, so changes made to
        // it elsewhere show up in later menu actions.
        this.itemData = itemData;

        String chatId = this.itemData.optString("chatId");
        String userId = this.itemData.optString("userId");
        long date = this.itemData.optLong("date");
        boolean isRead = this.itemData.optBoolean("isRead");
        String message = this.itemData.optString("message");
        boolean isMute = this.itemData.optBoolean("isMute");
        boolean isPin = this.itemData.optBoolean("isPin");
        int unreadMessagesCount = this.itemData.optInt("unreadMessagesCount");
        String nameToDisplay = this.itemData.optString("nameToDisplay");
        // Unlike the other keys this one defaults to null, so a missing icon passes null to
        // setUserIconUrl instead of an empty string.
        String iconToDisplay = this.itemData.optString("iconToDisplay", null);
        boolean isTyping = this.itemData.optBoolean("isTyping", false);
        String userIdTyping = this.itemData.optString("userIdTyping");

        JSONObject userData = DataAccessLayerUsers.getDataFromCache(userId);
        JSONObject chatData =  DataAccessLayerChats.getDataFromCache(chatId);

        // The sender prefix is added only when the sender is in the user cache and is not the
        // current user, and the message is not empty; for example sender name "Ann" and message
        // "hi" give "Ann:hi", with no space after the colon.
        if (userData != null){

            if (!UtilsUser.getUserId().equals(userData.optString("userId"))) {

                if (!message.isEmpty()) {

                    String userName = DataAccessLayerUsers.getUserName(userData);
                    message = userName + ":" + message;
                }
            }
        }

        // The silhouette is set only when the chat itself is cached; otherwise the icon keeps
        // whatever silhouette it had before, which matters when rows are reused.
        if (chatData != null){

            componentIconUser.setSilhouette(Utils.getIconSilhouetteResId(chatId));
        }

        // A group row shows no single user, so the icon's user id is cleared, then the URL is set
        // to empty before the item's own icon URL is applied.
        this.setUserId(null);
        this.setUserIconUrl("");
        this.setUserIconUrl(iconToDisplay);
        this.setUserName(nameToDisplay);
        // setLastComment must come before setIsTyping, because a typing state overwrites the
        // comment text that was just set.
        this.setLastComment(message);
        this.setIsTyping(isTyping, userIdTyping);
        this.setDate(date);
        this.setIsRead(isRead);
        this.setIsMute(isMute);
        this.setIsPin(isPin);
        this.setUserOriginClick("HomeChatsTab", "");
        this.setUnreadMessages(unreadMessagesCount);
    }

    @Override
    public JSONObject getItemData(){

        return itemData;
    }

    /**
     * Returns the views to an empty, read, unmuted, unpinned state with no badge; itemData itself
     * is kept, so the handlers still see the previous item until setItemData runs again.
     */
    @Override
    public void resetItemData(){

        setIsRead(true);
        setUserName("");
        setLastComment("");
        setDate(-1);
        setUserId(null);
        setUserIconUrl("");
        setIsMute(false);
        setIsPin(false);
        setUnreadMessages(0);
    }

    @Override
    public void setOnActionListener(OnActionListener listener){

        this.onActionListener = listener;
    }

    public void setUserId(String userId){

        componentIconUser.setUserId(userId);
    }

    public void setUserIconUrl(String userIconUrl) {

        componentIconUser.setIconUrl(userIconUrl);
    }

    public void setUserName(String userName){

        // The name goes through Html.fromHtml, so markup or entities in it are rendered rather
        // than shown as typed; "&amp;" displays as "&".
        textViewUserName.setText(Html.fromHtml(userName));
    }

    public void setUserOriginClick(String origin, String click){

        componentIconUser.setOriginClickAnalytics(origin, click);
    }

    /**
     * Picks a format from the whole-day difference to now: 0 shows the time as HH:mm, 1 shows the
     * localized yesterday string, and any other value, including future or negative gaps, shows
     * dd-MM-yyyy.
     */
    public void setDate(long date){

        long timeDifferenceInDays = Utils.getTimeDifferenceInDays(date, System.currentTimeMillis());

        if (timeDifferenceInDays == 0) {

            String formattedDate = Utils.formatMillis(date, "HH:mm");
            textViewDate.setText(formattedDate);
        }else if (timeDifferenceInDays == 1){

            String yesterday = context.getResources().getString(R.string.chats_date_yesterday);
            textViewDate.setText(yesterday);
        }else{

            String formattedDate = Utils.formatMillis(date, "dd-MM-yyyy");
            textViewDate.setText(formattedDate);
        }
    }

    public void setLastComment(String lastComment){

        // Tags in the text are stripped first so the preview shows plain text instead of the tag
        // markup.
        lastComment = CustomLink.getTextWithoutTags(lastComment);
        textViewComment.setText(lastComment);
    }

    /**
     * The comment view's selected state follows isTyping, so its look can change while typing;
     * when not typing the text set by setLastComment is left as it is.
     */
    public void setIsTyping(boolean isTyping, String userId){

        textViewComment.setSelected(isTyping);

        if (!isTyping)
            return;

        JSONObject userData = DataAccessLayerUsers.getDataFromCache(userId);

        // If the typing user is not in the cache the generic typing string is used; otherwise the
        // group string with %%username%% replaced by that user's name.
        String typingText = context.getResources().getString(R.string.chat_typing);

        if (userData != null){

            String userName = DataAccessLayerUsers.getUserName(userData);
            typingText = context.getResources().getString(R.string.chat_group_typing).replace("%%username%%", userName);
        }

        textViewComment.setText(typingText);
    }

    public void setIsRead(boolean isRead){

        // The name view is selected when the chat is unread, so isRead false gives selected true.
        textViewUserName.setSelected(!isRead);
    }

    private void onLongClickMenu(View view){

        // Menu choices are based on the stored item data, not on the visibility of the mute and
        // pin icons.
        boolean isMute = itemData.optBoolean("isMute");
        boolean isPin = itemData.optBoolean("isPin");

        PopupMenu popup = new PopupMenu(context, view);
        popup.inflate(R.menu.popup_menu_chats_group_chat);

        // Exactly one of mute and unmute is shown, matching isMute.
        popup.getMenu().findItem(R.id.popup_menu_item_mute).setVisible(!isMute);
        popup.getMenu().findItem(R.id.popup_menu_item_unmute).setVisible(isMute);

        // Unpin depends only on isPin, so a pinned chat can still be unpinned when pinning is
        // unavailable; pin is shown only when available and not already pinned.
        popup.getMenu().findItem(R.id.popup_menu_item_unpin_chat).setVisible(isPin);

        if (!Utils.isPinChatAvailable(context)){

            popup.getMenu().findItem(R.id.popup_menu_item_pin_chat).setVisible(false);
        }else {

            popup.getMenu().findItem(R.id.popup_menu_item_pin_chat).setVisible(!isPin);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Handled items return true to consume the click; any other id returns false.
                switch (item.getItemId()) {

                    case R.id.popup_menu_item_remove_and_exit_group:

                        onClickMenuRemoveAndExitGroup();

                        return true;

                    case R.id.popup_menu_item_mute:

                        onClickMenuMute();

                        return true;

                    case R.id.popup_menu_item_unmute:

                        onClickMenuUnMute();

                        return true;

                    case R.id.popup_menu_item_clear_chat_history:

                        onClickMenuClearChatHistory();

                        return true;

                    case R.id.popup_menu_item_pin_chat:

                        onClickMenuPinChat();

                        return true;

                    case R.id.popup_menu_item_unpin_chat:

                        onClickMenuUnPinChat();

                        return true;

                    default:

                        return false;
                }
            }
        });

        popup.show();
    }

    /**
     * Opens a confirmation popup; the last tracking call runs as soon as it is shown, whatever the
     * user then picks.
     */
    private void onClickMenuRemoveAndExitGroup(){

        String title = getResources().getString(R.string.messages_popup_remove_and_exit_group_title);
        String deleteString = getResources().getString(R.string.messages_popup_remove_and_exit_group_delete);
        String cancelString = getResources().getString(R.string.messages_popup_remove_and_exit_group_cancel);

        ComponentPopupGeneral componentPopupGeneral = new ComponentPopupGeneral(context);
        componentPopupGeneral.set(title, null, deleteString, cancelString, null);
        componentPopupGeneral.setOnActionListener(new ComponentPopupGeneral.OnActionListener() {
            @Override
            public void onButtonClicked0(View view) {

                String groupName = itemData.optString("name", "");

                UtilsTracking.sendGAEvent(context, "ui_action_ExitGroupPopup", "Exit", "Chats tab", 0);
                UtilsTracking.sendDBEvent("exitGroupPopup", groupName, UtilsJSON.createJSONObjectFromList("type", "Group"));

                if (onActionListener != null) {

                    JSONObject data = UtilsJSON.createJSONObjectFromList("action", "onRemoveAndExitGroup",
                            "itemData", itemData);

                    onActionListener.onClick(data);
                }
            }

            // Handler for the second button: it only sends the Cancel tracking event, so nothing
            // is removed.
            @Override
            public void onButtonClicked1(View view) {

                UtilsTracking.sendGAEvent(context, "ui_action_ExitGroupPopup", "Cancel", "Chats tab", 0);
            }

            @Override
            public void onButtonClicked2(View view) {

            }
        });

        componentPopupGeneral.show();

        UtilsTracking.sendGAEvent(context, "ui_action_HomeChatsTab", "Delete And Exit", "", 0);
    }

    /**
     * Sends {"action":"onMute","itemData":item} to the listener; the mute icon is not changed here
     * and only updates when setItemData runs again with new data.
     */
    private void onClickMenuMute(){

        if (onActionListener != null) {

            JSONObject data = UtilsJSON.createJSONObjectFromList("action", "onMute",
                    "itemData", itemData);

            onActionListener.onClick(data);
        }

        UtilsTracking.sendGAEvent(context, "ui_action_HomeChatsTab", "Mute", "GroupChat", 0);
    }

    /**
     * Like onClickMenuMute, but the action is onUnMute and no icon is changed here.
     */
    private void onClickMenuUnMute(){

        if (onActionListener != null) {

            JSONObject data = UtilsJSON.createJSONObjectFromList("action", "onUnMute",
                    "itemData", itemData);

            onActionListener.onClick(data);
        }

        UtilsTracking.sendGAEvent(context, "ui_action_HomeChatsTab", "UnMute", "GroupChat", 0);
    }

    /**
     * Only reports onClear with the item; this view leaves the shown comment and date as they are.
     */
    private void onClickMenuClearChatHistory(){

        if (onActionListener != null) {

            JSONObject data = UtilsJSON.createJSONObjectFromList("action", "onClear",
                    "itemData", itemData);

            onActionListener.onClick(data);
        }

        UtilsTracking.sendGAEvent(context, "ui_action_HomeChatsTab", "ClearChat", "GroupChat", 0);
    }

    /**
     * Public, unlike the other menu handlers, so it can also be called from outside; it reports
     * onPin and sends a PinChat event labelled True.
     */
    public void onClickMenuPinChat(){

        if (onActionListener != null) {

            JSONObject data = UtilsJSON.createJSONObjectFromList("action", "onPin",
                    "itemData", itemData);

            onActionListener.onClick(data);
        }

        UtilsTracking.sendGAEvent(context, "ui_action_HomeChatsTab", "PinChat", "True", 0);
    }

    /**
     * Reports onUnPin and sends the same PinChat event labelled False.
     */
    public void onClickMenuUnPinChat(){

        if (onActionListener != null) {

            JSONObject data = UtilsJSON.createJSONObjectFromList("action", "onUnPin",
                    "itemData", itemData);

            onActionListener.onClick(data);
        }

        UtilsTracking.sendGAEvent(context, "ui_action_HomeChatsTab", "PinChat", "False", 0);
    }

    /**
     * GONE instead of INVISIBLE, so a hidden icon takes no space in the row.
     */
    public void setIsMute(boolean isMute){

        if (isMute){

            imageViewMute.setVisibility(VISIBLE);
        }else{

            imageViewMute.setVisibility(GONE);
        }
    }

    public void setIsPin(boolean isPin){

        if (isPin){

            imageViewPin.setVisibility(VISIBLE);
        }else{

            imageViewPin.setVisibility(GONE);
        }
    }

    /**
     * Zero or negative counts hide the badge; 1 to 98 show the number, so 5 shows "5", and 99 or
     * more all show "99+", so 150 shows "99+".
     */
    public void setUnreadMessages(int unreadMessages){

        if (unreadMessages <= 0){

            unreadMessagesBadge.setVisibility(GONE);
        }else {

            unreadMessagesBadge.setVisibility(VISIBLE);

            if (unreadMessages < 99 )
                unreadMessagesBadge.setText(unreadMessages + "");
            else
                unreadMessagesBadge.setText("99+");
        }
    }
}
