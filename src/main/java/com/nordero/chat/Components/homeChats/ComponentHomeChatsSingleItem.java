/*
 * Renders one chat row on the home chats list from a JSON object, and turns taps, long presses and
 * popup choices into navigation, analytics events and listener callbacks. setItemData keeps the
 * JSON in itemData and hands its fields to the individual setters, which update the child views
 * inflated in init; resetItemData puts those views back to neutral values. The click handlers and
 * the long-press menu read itemData when the event fires, so setItemData has to run before the row
 * can be tapped, because init leaves itemData null. Mute, unmute, clear, pin, unpin, remove and
 * block each send the listener a JSON object holding "action" and "itemData", and the row's own
 * views change only when new data is set. Block also acts directly: it marks the user blocked and
 * runs the chat removal inside a Promise.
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
import com.nordero.chat.Components.popups.ComponentPopupBlockUnblockUser;
import com.nordero.chat.Components.popups.ComponentPopupGeneral;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatRemove;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Misc.CustomLink;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONObject;

public class ComponentHomeChatsSingleItem extends RelativeLayout implements ComponentListViewDataItem {

    private Context context;
    private RelativeLayout layoutUser;
    private ComponentIconUser componentIconUser;
    private TextView textViewUserName;
    private ComponentTextView textViewComment;
    private TextView textViewDate;
    /**
     * The JSON last passed to setItemData. Every handler reads its flags and ids at event time, so
     * the long-press menu always reflects the most recently set data.
     */
    private JSONObject itemData;
    private ImageView imageViewMute;
    private ImageView imageViewPin;
    private ComponentBadge unreadMessagesBadge;
    /**
     * While this is null, menu actions still send their tracking events but nobody is notified.
     */
    private OnActionListener onActionListener = null;

    public ComponentHomeChatsSingleItem(Context context) {
        this(context, null);
    }

    public ComponentHomeChatsSingleItem(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * The shorter constructors delegate here, so init runs once for each construction whichever
     * constructor the inflater or code uses.
     */
    public ComponentHomeChatsSingleItem(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init(context, attributeSet, defStyleAttr);
    }

    /**
     * Inflates with attachToRoot true, so the layout's views become children of this
     * RelativeLayout and the findViewById calls below search this row.
     */
    public void init(Context context, AttributeSet attributeSet,int defStyleAttr) {
        this.context = context;

        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.component_home_chats_single_chat_item, this, true);

        layoutUser = (RelativeLayout)findViewById(R.id.layoutUser);
        componentIconUser = (ComponentIconUser)findViewById(R.id.componentIconUser);
        textViewUserName = (TextView)findViewById(R.id.textViewUserName);
        textViewComment = (ComponentTextView)findViewById(R.id.textViewComment);
        textViewDate = (TextView)findViewById(R.id.textViewDate);
        imageViewMute = (ImageView)findViewById(R.id.imageViewMute);
        imageViewPin = (ImageView)findViewById(R.id.imageViewPin);
        unreadMessagesBadge = (ComponentBadge)findViewById(R.id.unreadMessagesBadge);

        // In the layout editor preview the method stops once the views are looked up, skipping
        // default state and listeners.
        if(isInEditMode()) {
            return;
        }

        itemData = null;

        // Mute and pin icons start hidden until real data arrives.
        setIsMute(false);
        setIsPin(false);
        // Link taps in the last-message preview are turned off.
        textViewComment.setIsLinkClickEnabled(false);

        layoutUser.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String chatId = itemData.optString("chatId");
                UtilsGoToActivity.goToActivityChat(context, chatId, null, null, null, null);
                UtilsTracking.sendGAEvent(context, "ui_action_HomeChatsTab", "StartChat", "PrivateChat", 0);
                String userId = itemData.optString("userId");
                String campaignName = UtilsJSON.JSONObjectOptString(itemData, "", "extraData", "campaignName");
                // The campaign events fire only for an agent user whose extraData carries a
                // campaignName; the "" default makes a missing name fail the length check.
                if(DataAccessLayerUsers.isUserAgent(userId) && campaignName.length() > 0) {
                    UtilsTracking.sendGAEvent(context, "UI_Action_ChatsTabSystemMsg", "ClickOnSystemMsg", campaignName, 0);
                    UtilsTracking.sendDBEvent("ChatsTabSystemMsg:ClickOnSystemMsg", campaignName, null);

                }
            }
        });
        // Returning true consumes the long press, so the normal click handler does not also fire.
        layoutUser.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                onLongClickMenu(view);
                return true;
            }
        });
        componentIconUser.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                componentIconUser.onClickUserIcon();
                UtilsTracking.sendGAEvent(context, "ui_action_HomeChatsTab", "Avatar", "", 0);
            }
        });
    }

    /**
     * Missing keys fall back to the optX defaults: empty strings, 0 and false, with iconToDisplay
     * defaulting to null and isTyping to false.
     */
    public void setItemData(JSONObject itemData_) {
        itemData = itemData_;

        String chatId = itemData.optString("chatId");
        String userId = itemData.optString("userId");
        long date = itemData.optLong("date");
        boolean isRead = itemData.optBoolean("isRead");
        String comment = itemData.optString("message");
        boolean isMute = itemData.optBoolean("isMute");
        boolean isPin = itemData.optBoolean("isPin");
        int unreadMessages = itemData.optInt("unreadMessagesCount");
        String userName = itemData.optString("nameToDisplay");
        String userIconUrl = itemData.optString("iconToDisplay", null);
        boolean isTyping = itemData.optBoolean("isTyping", false);
        String userIdTyping = itemData.optString("userIdTyping");
        JSONObject extraData = itemData.optJSONObject("extraData");



        // The icon's user id comes from the cached chat's other participant, not from the item's
        // own "userId" field.
        setUserId(DataAccessLayerChats.getOtherUserId(DataAccessLayerChats.getDataFromCache(chatId)));
        setUserOriginClick("HomeChatsTab", "");
        setUserIconUrl("");
        setUserIconUrl(userIconUrl);
        setUserName(userName);
        setLastComment(comment);
        // This must follow setLastComment: when isTyping is true it overwrites the preview with
        // the typing string, and when false it leaves the preview alone.
        setIsTyping(isTyping, userIdTyping);
        setDate(date);
        setIsRead(isRead);
        setIsMute(isMute);
        setIsPin(isPin);
        setUnreadMessages(unreadMessages);
        // A missing extraData becomes an empty object, which selects the default background.
        setExtraData(extraData != null ? extraData : new JSONObject(), isRead);
    }

    public JSONObject getItemData() {
        return itemData;
    }

    /**
     * Only the views are cleared; the itemData field keeps the previous JSON, and the typing state
     * is left as it was.
     */
    public void resetItemData() {
        setUserId(null);
        setUserOriginClick(null, null);
        setUserName("");
        setUserIconUrl("");
        setLastComment("");
        setDate(-1);
        setIsRead(true);
        setIsMute(false);
        setIsPin(false);
        setUnreadMessages(0);
        setExtraData(new JSONObject(), false);
    }

    public void setOnActionListener(OnActionListener onActionListener_) {
        onActionListener = onActionListener_;
    }

    /**
     * The icon's user id is cleared first and set again only when the user is in the cache and its
     * type, defaulting to "user", is not "feed". A user missing from the cache or a feed therefore
     * leaves the icon with no user id.
     */
    public void setUserId(String userId) {
        componentIconUser.setUserId(null);
        JSONObject userData = DataAccessLayerUsers.getDataFromCache(userId);
        if(userData != null) {
            String userType = userData.optString("type", "user");
            if(!userType.equals("feed")) {
                componentIconUser.setUserId(userId);
            }
        }
    }

    public void setUserIconUrl(String url) {
        componentIconUser.setIconUrl(url);
    }

    public void setUserName(String name) {
        // The display name is parsed as HTML, so tags and entities in nameToDisplay are
        // interpreted rather than shown literally.
        textViewUserName.setText(Html.fromHtml(name));
    }

    public void setUserOriginClick(String origin, String click) {
        componentIconUser.setOriginClickAnalytics(origin, click);
    }

    public void setDate(long date) {
        // A day difference: 0 shows HH:mm, 1 shows
        // the "yesterday" string, and any other value, including a negative one, shows dd-MM-yyyy.
        long diffInDays = Utils.getTimeDifferenceInDays(date, System.currentTimeMillis());
        if(diffInDays == 0) {
            String time = Utils.formatMillis(date, "HH:mm");
            textViewDate.setText(time);
        } else if(diffInDays == 1) {
            String yesterday = context.getResources().getString(R.string.chats_date_yesterday);
            textViewDate.setText(yesterday);
        } else {
            String time = Utils.formatMillis(date, "dd-MM-yyyy");
            textViewDate.setText(time);
        }
    }

    public void setLastComment(String messageText) {
        // Tags are stripped from the message before display.
        messageText = CustomLink.getTextWithoutTags(messageText);
        textViewComment.setText(messageText);
    }

    public void setIsTyping(boolean isTyping, String userIdTyping) {
        // The selected state follows isTyping on every call, including false, so a row that stops
        // typing loses the highlight.
        textViewComment.setSelected(isTyping);
        if(!isTyping) {
            return;
        }
        String data = context.getResources().getString(R.string.chat_typing);
        textViewComment.setText(data);
    }

    public void setIsRead(boolean isRead) {
        // Selected means unread, so a state selector on the name view can style unread chats
        // differently.
        textViewUserName.setSelected(!isRead);
    }

    /**
     * The menu is built from itemData's flags. Exactly one of mute and unmute is shown, unpin
     * shows only when pinned, and pin shows only when pinning is available and the chat is not
     * pinned. Example: isMute true, isPin false, pinning available gives unmute and pin. Block,
     * remove and clear history keep the visibility set in the menu resource.
     */
    private void onLongClickMenu(View anchorView) {
        final boolean isMute = itemData.optBoolean("isMute");
        final boolean isPin = itemData.optBoolean("isPin");
        final String chatId = itemData.optString("chatId");

        PopupMenu popupMenu = new PopupMenu(context, anchorView);
        popupMenu.inflate(R.menu.popup_menu_chats_single_chat);
        popupMenu.getMenu().findItem(R.id.popup_menu_item_mute).setVisible(!isMute);
        popupMenu.getMenu().findItem(R.id.popup_menu_item_unmute).setVisible(isMute);

        popupMenu.getMenu().findItem(R.id.popup_menu_item_unpin_chat).setVisible(isPin);

        if(!Utils.isPinChatAvailable(context)) {
            popupMenu.getMenu().findItem(R.id.popup_menu_item_pin_chat).setVisible(false);
        } else {
            popupMenu.getMenu().findItem(R.id.popup_menu_item_pin_chat).setVisible(!isPin);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Known items return true to mark the click handled; any other id returns false.
                switch(item.getItemId()) {
                    case R.id.popup_menu_item_block:
                        onClickMenuBlock();
                        return true;
                    case R.id.popup_menu_item_remove:
                        onClickMenuRemove();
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
                }
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Confirmation popup: only the delete button, index 0, notifies the listener with "onRemove",
     * while cancel only tracks. The RemoveChat event below is sent when the popup opens, whatever
     * the user then chooses.
     */
    private void onClickMenuRemove() {
        String titleText = getResources().getString(R.string.messages_popup_delete_chat_title);
        String delete = getResources().getString(R.string.messages_popup_delete_chat_delete);
        String cancel = getResources().getString(R.string.messages_popup_delete_chat_cancel);

        ComponentPopupGeneral componentPopupGeneral = new ComponentPopupGeneral(context);
        componentPopupGeneral.set(titleText, null, delete, cancel, null);
        componentPopupGeneral.setOnActionListener(new ComponentPopupGeneral.OnActionListener() {
            public void onButtonClicked0(View view) {
                UtilsTracking.sendGAEvent(context, "ui_action_DeleteChatPopup", "Delete", "", 0);
                UtilsTracking.sendFBEvent(context, "deleteChat");

                if(onActionListener != null) {
                    JSONObject parameters = UtilsJSON.createJSONObjectFromList(
                        "action", "onRemove",
                        "itemData", itemData
                    );
                    onActionListener.onClick(parameters);
                }
            }
            public void onButtonClicked1(View view) {
                UtilsTracking.sendGAEvent(context, "ui_action_DeleteChatPopup", "Cancel", "", 0);
            }
            public void onButtonClicked2(View view) {
            }
        });
        componentPopupGeneral.show();

        UtilsTracking.sendGAEvent(context, "ui_action_HomeChatsTab", "RemoveChat", "", 0);
    }

    private void onClickMenuBlock() {
        final String chatId = itemData.optString("chatId");
        final String userId = itemData.optString("userId");
        final String userName = itemData.optString("nameToDisplay");
        final String userIcon = itemData.optString("iconToDisplay", null);
        String titleText = getResources().getString(R.string.messages_popup_block_user_title);
        String messageText = getResources().getString(R.string.messages_popup_block_user_message);
        String blockButtonText = getResources().getString(R.string.messages_popup_block_user_block);
        String cancelButtonText = getResources().getString(R.string.messages_popup_block_user_cancel);

        // The %%username%% placeholder in the title is replaced with nameToDisplay.
        titleText = titleText.replace("%%username%%", userName);

        ComponentPopupBlockUnblockUser componentPopupGeneral = new ComponentPopupBlockUnblockUser(context);
        componentPopupGeneral.set(titleText, messageText, blockButtonText, cancelButtonText, null);
        componentPopupGeneral.setOnActionListener(new ComponentPopupBlockUnblockUser.OnActionListener() {
            @Override
            public void onButtonClicked0(View view) {
                // On confirm the blocked user is the cached chat's other participant, looked up
                // again at click time rather than taken from the userId captured above.
                JSONObject chatData = DataAccessLayerChats.getDataFromCache(chatId);
                String userId = DataAccessLayerChats.getOtherUserId(chatData);

                Utils.updateBlockedUser(userId, true);

                // The server removal runs as a Promise step started by fulfill(null); it returns
                // null and nothing is chained after it.
                new Promise()
                        .then(new PromiseRunnableThen() {
                            @Override
                            public Object run(Object[] data) throws Exception {
                                // update server
                                DataAccessLayerChatRemove.getData(chatId);

                                return null;
                            }
                        })
                        .fulfill(null);

                if(onActionListener != null) {
                    JSONObject parameters = UtilsJSON.createJSONObjectFromList(
                            "action", "onBlock",
                            "itemData", itemData
                    );
                    onActionListener.onClick(parameters);
                }
                UtilsTracking.sendGAEvent(context, "ui_action_BlockUserPopup", "Block", "Chats Tab", 0);
                UtilsTracking.sendFBEvent(context, "blockUserPM");
                UtilsTracking.sendDBEvent("blockUserPM", "", null);
            }
            @Override
            public void onButtonClicked1(View view) {
                UtilsTracking.sendGAEvent(context, "ui_action_BlockUserPopup", "Cancel", "Chats Tab", 0);
            }

            @Override
            public void onButtonClicked2(View view) {
            }
        });
        componentPopupGeneral.show();

        // Sent when the block popup is shown, before the user confirms or cancels.
        UtilsTracking.sendGAEvent(context, "ui_action_HomeChatsTab", "RemoveAndBlockUser", "", 0);
    }

    /**
     * The mute icon is not changed here; it stays as it is until setItemData or setIsMute is
     * called again.
     */
    private void onClickMenuMute() {
        if(onActionListener != null) {
            JSONObject parameters = UtilsJSON.createJSONObjectFromList(
                    "action", "onMute",
                    "itemData", itemData
            );
            onActionListener.onClick(parameters);
        }
        UtilsTracking.sendGAEvent(context, "ui_action_HomeChatsTab", "Mute", "PrivateChat", 0);
        UtilsTracking.sendFBEvent(context, "MuteChat");
    }

    private void onClickMenuUnMute() {
        if(onActionListener != null) {
            JSONObject parameters = UtilsJSON.createJSONObjectFromList(
                    "action", "onUnMute",
                    "itemData", itemData
            );
            onActionListener.onClick(parameters);
        }
        UtilsTracking.sendGAEvent(context, "ui_action_HomeChatsTab", "UnMute", "PrivateChat", 0);
    }

    private void onClickMenuClearChatHistory() {
        if(onActionListener != null) {
            JSONObject parameters = UtilsJSON.createJSONObjectFromList(
                    "action", "onClear",
                    "itemData", itemData
            );
            onActionListener.onClick(parameters);
        }
        UtilsTracking.sendGAEvent(context, "ui_action_HomeChatsTab", "ClearChat", "PrivateChat", 0);
    }

    /**
     * Pin and unpin follow the same listener pattern as the other actions but are public. The
     * tracking label "True" or "False" tells the two apart under the same PinChat action.
     */
    public void onClickMenuPinChat() {
        if(onActionListener != null) {
            JSONObject parameters = UtilsJSON.createJSONObjectFromList(
                    "action", "onPin",
                    "itemData", itemData
            );
            onActionListener.onClick(parameters);
        }
        UtilsTracking.sendGAEvent(context, "ui_action_HomeChatsTab", "PinChat", "True", 0);
    }

    public void onClickMenuUnPinChat() {
        if(onActionListener != null) {
            JSONObject parameters = UtilsJSON.createJSONObjectFromList(
                    "action", "onUnPin",
                    "itemData", itemData
            );
            onActionListener.onClick(parameters);
        }
        UtilsTracking.sendGAEvent(context, "ui_action_HomeChatsTab", "PinChat", "False", 0);
    }

    public void setIsMute(boolean isMute) {
        if(isMute) {
            imageViewMute.setVisibility(View.VISIBLE);
        } else {
            imageViewMute.setVisibility(View.GONE);
        }
    }

    public void setIsPin(boolean isPin) {
        if(isPin) {
            imageViewPin.setVisibility(View.VISIBLE);
        } else {
            imageViewPin.setVisibility(View.GONE);
        }
    }

    /**
     * Zero or negative hides the badge, 1 to 98 show the number, and 99 or more show "99+". For
     * example, 98 shows "98" and 99 shows "99+".
     */
    public void setUnreadMessages(int unreadMessages) {
        if(unreadMessages <= 0) {
            unreadMessagesBadge.setVisibility(View.GONE);
        } else {
            unreadMessagesBadge.setVisibility(View.VISIBLE);
            if(unreadMessages < 99) {
                unreadMessagesBadge.setText(unreadMessages + "");
            } else {
                unreadMessagesBadge.setText("99+");
            }
        }
    }
    /**
     * The highlighted server-message background is used only when extraData has
     * isChatBackgroundColor true and the chat is unread. Once the chat is read, the next call sets
     * the default background. A null extraData returns early and leaves the background unchanged.
     */
    public void setExtraData(final JSONObject extraData, final Boolean isRead) {
        if(extraData == null) {
            return;
        }

        int drawableId;

        if(extraData.optBoolean("isChatBackgroundColor", false) && !isRead) {
            drawableId = R.drawable.background_component_chat_item_server_messages;
        } else {
            drawableId = R.drawable.background_component_chat_item;
        }
        layoutUser.setBackgroundResource(drawableId);
    }
}
