package com.nordero.chat.Components.chats;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.misc.ComponentBadge;
import com.nordero.chat.Components.misc.ComponentDataItem;
import com.nordero.chat.Components.misc.ComponentIconUser;
import com.nordero.chat.Components.misc.ComponentTextView;
import com.nordero.chat.Components.popups.ComponentPopupBlockUnblockUser;
import com.nordero.chat.Components.popups.ComponentPopupGeneral;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatRemove;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.Misc.CustomLink;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComponentChatsSingleChatItem extends RelativeLayout implements ComponentDataItem {

    public interface OnActionListener {
        public void onRemove(JSONObject itemData);
        public void onBlock(JSONObject itemData);
        public void onMute(JSONObject itemData);
        public void onUnMute(JSONObject itemData);
    }

    private OnActionListener onActionListener = null;
    private Context context;
    private JSONObject itemData;

    private RelativeLayout layoutUser;
    private ComponentIconUser componentIconUser;
    private TextView textViewUserName;
    private ComponentTextView textViewComment;
    private TextView textViewDate;
    private ImageView imageViewMute;
    private ComponentBadge unreadMessagesBadge;

    public ComponentChatsSingleChatItem(Context context) {
        this(context, null);
    }
    public ComponentChatsSingleChatItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public ComponentChatsSingleChatItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {

        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_chats_single_chat_item, this, true);

        layoutUser = (RelativeLayout) findViewById(R.id.layoutUser);
        componentIconUser = (ComponentIconUser) findViewById(R.id.componentIconUser);
        textViewUserName = (TextView) findViewById(R.id.textViewUserName);
        textViewComment = (ComponentTextView) findViewById(R.id.textViewComment);
        textViewDate = (TextView) findViewById(R.id.textViewDate);
        imageViewMute = (ImageView) findViewById(R.id.imageViewMute);
        unreadMessagesBadge = (ComponentBadge) findViewById(R.id.unreadMessagesBadge);

        if (! isInEditMode()) {

            // Set reset data
            itemData = null;

            setIsMute(false);

            // Set defaults
            textViewComment.setIsLinkClickEnabled(false);

            layoutUser.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String chatId = ComponentChatsSingleChatItem.this.itemData.optString("chatId");
                    String userId = null;
                    JSONArray users = null;
                    String userName = null;
                    String userIcon = null;
                    UtilsGoToActivity.goToActivityChat(context, chatId, userId, users, userName, userIcon);

                    UtilsTracking.sendGAEvent(context, "ui_action_HomeChatsTab", "StartChat", "PrivateChat", 0);
                }
            });
            layoutUser.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onLongClickMenu(v);
                    return true;
                }
            });
            componentIconUser.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    componentIconUser.onClickUserIcon();

                    UtilsTracking.sendGAEvent(context, "ui_action_HomeChatsTab", "Avatar", "", 0);
                }
            });

        }
    }

    @Override
    public void setItemData(JSONObject itemData) {

        this.itemData = itemData;

        String chatId = itemData.optString("chatId");
        String userId = itemData.optString("userId");
        long date = itemData.optLong("date");
        boolean isRead = itemData.optBoolean("isRead");
        String message = itemData.optString("message");
        boolean isMute = itemData.optBoolean("isMute");
        int unreadMessages = itemData.optInt("unreadMessages", 0);
        String nameToDisplay = itemData.optString("nameToDisplay");
        String iconToDisplay = itemData.optString("iconToDisplay");
        boolean isTyping = itemData.optBoolean("isTyping", false);
        String userIdTyping = itemData.optString("userIdTyping");

        JSONObject chat = DataAccessLayerChats.getDataFromCache(chatId);
        JSONArray chatUsers = chat.optJSONArray("users");
        String myUserId = Utils.getUserId();
        String userId1 = chatUsers.optJSONObject(0).optString("userId");
        String userId2 = chatUsers.optJSONObject(1).optString("userId");
        setUserId(! userId1.equals(myUserId) ? userId1 : userId2);

        // Set value
        setUserIconUrl("");
        setUserIconUrl(iconToDisplay);
        setUserName(nameToDisplay);
        setLastComment(message);
        setIsTyping(isTyping, userIdTyping);
        setDate(date);
        setIsRead(isRead);
        setIsMute(isMute);
        setUserOriginClick("HomeChatsTab", "");
        setUnreadMessages(unreadMessages);
    }

    @Override
    public JSONObject getItemData() {
        return itemData;
    }

    @Override
    public void resetItemData() {
        // Reset defaults
        setIsRead(true);
        setUserName("");
        setLastComment("");
        setDate(-1);
        setUserId(null);
        setUserIconUrl("");
        setIsMute(false);
        setUnreadMessages(0);
    }

    public void setUserId(String userId) {
        componentIconUser.setUserId(userId);
    }

    public void setUserIconUrl(String userIconUrl) {
        componentIconUser.setIconUrl(userIconUrl);
    }

    public void setUserName(String userName) {
        textViewUserName.setText(Html.fromHtml(userName));
    }

    public void setUserOriginClick(String originClick, String originClickLabel) {
        componentIconUser.setOriginClickAnalytics(originClick, originClickLabel);
    }

    public void setDate(long date) {

        long now = System.currentTimeMillis();
        long differenceInDays = Utils.getTimeDifferenceInDays(date, now);

        if (differenceInDays == 0) {
            String dateFormatted = Utils.formatMillis(date, "HH:mm");
            textViewDate.setText(dateFormatted);
        } else if (differenceInDays == 1) {
            String dateFormatted = context.getResources().getString(R.string.chats_date_yesterday);
            textViewDate.setText(dateFormatted);
        } else {
            String dateFormatted = Utils.formatMillis(date, "dd-MM-yyyy");
            textViewDate.setText(dateFormatted);
        }

    }

    public void setLastComment(final String comment) {
        String commentProcessed = CustomLink.getTextWithoutTags(comment);
        textViewComment.setText(commentProcessed);
    }

    public void setIsTyping(boolean isTyping, String writingUserId) {

        // Set style
        textViewComment.setSelected((isTyping ? true : false));

        if (isTyping) {
            // Set text
            String writingText = context.getResources().getString(R.string.chat_typing);
            textViewComment.setText(writingText);
        }

    }

    public void setIsRead(boolean isRead) {
        textViewUserName.setSelected((isRead ? false : true));
    }

    private void onLongClickMenu(View v) {

        boolean isMute = itemData.optBoolean("isMute");

        PopupMenu popup = new PopupMenu(context, v);
        popup.inflate(R.menu.popup_menu_chats_single_chat);

        // Set visible
        Menu popupMenu = popup.getMenu();
        popupMenu.findItem(R.id.popup_menu_item_mute).setVisible(! isMute);
        popupMenu.findItem(R.id.popup_menu_item_unmute).setVisible(isMute);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                boolean isProcessed = true;

                switch (item.getItemId()) {
                    case R.id.popup_menu_item_mute:
                        onClickMenuMute();
                        break;

                    case R.id.popup_menu_item_unmute:
                        onClickMenuUnMute();
                        break;

                    case R.id.popup_menu_item_remove:
                        onClickMenuRemove();
                        break;

                    case R.id.popup_menu_item_block:
                        onClickMenuBlock();
                        break;

                    default:
                        isProcessed = false;
                }

                return isProcessed;
            }
        });

        popup.show();
    }

    private void onClickMenuRemove() {

        String title = getResources().getString(R.string.messages_popup_delete_chat_title);
        String button0 = getResources().getString(R.string.messages_popup_delete_chat_delete);
        String button1 = getResources().getString(R.string.messages_popup_delete_chat_cancel);

        // Shows popup
        ComponentPopupGeneral componentPopupGeneral = new ComponentPopupGeneral(context);
        componentPopupGeneral.set(title, null, button0, button1, null);
        componentPopupGeneral.setOnActionListener(new ComponentPopupGeneral.OnActionListener() {
            @Override
            public void onButtonClicked0(View v) {

                // Analytics
                UtilsTracking.sendGAEvent(context, "ui_action_DeleteChatPopup", "Delete", "", 0);
                UtilsTracking.sendFBEvent(context, "deleteChat");
                UtilsTracking.sendDBEvent("deleteChat", "", null);

                if (onActionListener != null) {
                    onActionListener.onRemove(itemData);
                }
            }

            @Override
            public void onButtonClicked1(View v) {
                UtilsTracking.sendGAEvent(context, "ui_action_DeleteChatPopup", "Cancel", "", 0);
            }

            @Override
            public void onButtonClicked2(View v) {

            }
        });

        componentPopupGeneral.show();

        UtilsTracking.sendGAEvent(context, "ui_action_HomeChatsTab", "RemoveChat", "", 0);
    }

    private void onClickMenuBlock() {

        final String chatId = itemData.optString("chatId");
        final String userId = itemData.optString("userId");
        String nameToDisplay = itemData.optString("nameToDisplay");
        String iconToDisplay = itemData.optString("iconToDisplay");

        final String title = getResources().getString(R.string.messages_popup_block_user_title);
        final String message = getResources().getString(R.string.messages_popup_block_user_message);
        String button0 = getResources().getString(R.string.messages_popup_block_user_block);
        String button1 = getResources().getString(R.string.messages_popup_block_user_cancel);
        final String finalTitle = title.replace("%%username%%", nameToDisplay);

        // Shows popup
        ComponentPopupBlockUnblockUser componentPopupBlockUnblockUser = new ComponentPopupBlockUnblockUser(context);
        componentPopupBlockUnblockUser.set(finalTitle, message, button0, button1, null);
        componentPopupBlockUnblockUser.setOnActionListener(new ComponentPopupBlockUnblockUser.OnActionListener() {
            @Override
            public void onButtonClicked0(View v) {

                Utils.updateBlockedUser(userId, true);
                new Promise().then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] object) throws Exception {
                        DataAccessLayerChatRemove.getData(chatId);

                        return null;
                    }
                }).fulfill(null);

                // Triggers the callback
                if (onActionListener != null) {
                    onActionListener.onBlock(itemData);
                }

                // Analytics
                UtilsTracking.sendGAEvent(context, "ui_action_BlockUserPopup", "Block", "", 0);
                UtilsTracking.sendFBEvent(context, "blockUserPM");
                UtilsTracking.sendDBEvent("blockUserPM", "", null);
            }

            @Override
            public void onButtonClicked1(View v) {

                UtilsTracking.sendGAEvent(context, "ui_action_BlockUserPopup", "Cancel", "", 0);

            }

            @Override
            public void onButtonClicked2(View v) {

            }
        });

        componentPopupBlockUnblockUser.show();

        UtilsTracking.sendGAEvent(context, "ui_action_HomeChatsTab", "RemoveAndBlockUser", "", 0);
    }

    private void onClickMenuMute() {
        // Triggers the callback
        if (onActionListener != null) {
            onActionListener.onMute(itemData);
        }

        // Analytics
        UtilsTracking.sendGAEvent(context, "ui_action_HomeChatsTab", "Mute", "PrivateChat", 0);
        UtilsTracking.sendFBEvent(context, "MuteChat");
        UtilsTracking.sendDBEvent("MuteChat", "", null);
    }

    private void onClickMenuUnMute() {
        // Triggers the callback
        if (onActionListener != null) {
            onActionListener.onUnMute(itemData);
        }

        // Analytics
        UtilsTracking.sendGAEvent(context, "ui_action_HomeChatsTab", "UnMute", "PrivateChat", 0);
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    public void setIsMute(boolean isMute) {
        if (isMute) {
            imageViewMute.setVisibility(View.VISIBLE);
            textViewDate.setVisibility(View.GONE);
        } else {
            imageViewMute.setVisibility(View.GONE);
            textViewDate.setVisibility(View.VISIBLE);
        }
    }

    public void setUnreadMessages(int unreadMessages) {
        if (unreadMessages <= 0) {
            unreadMessagesBadge.setVisibility(View.GONE);
        } else {
            if (unreadMessages < 99) {
                unreadMessagesBadge.setText(String.valueOf(unreadMessages));
            } else {
                unreadMessagesBadge.setText("99+");
            }

            unreadMessagesBadge.setVisibility(View.VISIBLE);
        }
    }

}
