/*
 * Renders one group-chat row on the chats tab and turns taps into navigation or chat actions.
 * setItemData stores the JSON chat record in itemData and fills the name, last-message preview,
 * date, mute icon and unread badge from it. The tap, icon and long-press handlers all read that
 * stored record later, so setItemData must be called before the row can respond to input. Mute,
 * unmute and exit are not carried out here: they are passed to an OnActionListener together with
 * the stored record, and each user action also sends an analytics event. resetItemData blanks the
 * displayed fields for reuse but keeps itemData.
 */
package com.nordero.chat.Components.chats;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuInflater;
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
import com.nordero.chat.Components.popups.ComponentPopupGeneral;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Misc.CustomLink;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComponentChatsGroupChatItem extends RelativeLayout implements ComponentDataItem {
    private Context context;
    private RelativeLayout layoutUser;
    private ComponentIconUser componentIconUser;
    private TextView textViewUserName;
    private TextView textViewDate;
    private ComponentTextView textViewComment;
    private ComponentBadge unreadMessagesBadge;
    /**
     * The chat record from the last setItemData call. It is null until then, and it is read by the
     * click handlers, the long-press menu and the listener callbacks.
     */
    private JSONObject itemData;
    private ImageView imageViewMute;
    /**
     * When this is null, the menu actions only send analytics, because every handler checks for
     * null before calling it.
     */
    private OnActionListener onActionListener = null;

    /**
     * Each callback receives the same JSONObject that was last passed to setItemData.
     */
    public interface OnActionListener {
        void onRemoveAndExitGroup(JSONObject chatData);
        void onMute(JSONObject chatData);
        void onUnMute(JSONObject chatData);
    }

    public ComponentChatsGroupChatItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public ComponentChatsGroupChatItem(Context context) {
        // Both shorter constructors chain to the three-argument one, so init runs once per
        // instance.
        this(context, null, 0);
    }

    public ComponentChatsGroupChatItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void init(final Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is attached to this view, so the findViewById calls below search its
        // children.
        layoutInflater.inflate(R.layout.component_chats_group_chat_item, this, true);

        layoutUser = findViewById(R.id.layoutUser);
        componentIconUser = findViewById(R.id.componentIconUser);
        textViewUserName = findViewById(R.id.textViewUserName);
        textViewComment = findViewById(R.id.textViewComment);
        textViewDate = findViewById(R.id.textViewDate);
        imageViewMute = findViewById(R.id.imageViewMute);
        unreadMessagesBadge = findViewById(R.id.unreadMessagesBadge);

        // In the layout editor only the views are inflated, and no defaults or listeners are
        // installed.
        if (!isInEditMode()) {
            itemData = null;
            // A new row starts with the mute icon hidden and the date visible.
            setIsMute(false);

            // Links inside the last-message preview do not take clicks here.
            textViewComment.setIsLinkClickEnabled(false);

            layoutUser.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String chatId = itemData.optString("chatId");
                    // Only the chat id comes from the record; type, users, name and icon are
                    // passed as null.
                    JSONArray userIds = null;
                    String chatName = null;
                    String chatType = null;
                    String chatIcon = null;

                    UtilsGoToActivity.goToActivityChat(context, chatId, chatType, userIds, chatName, chatIcon);

                    // Analytics
                    UtilsTracking.sendGAEvent(context, "ui_action_HomeChatsTab", "StartChat", "GroupChat", 0);
                }
            });

            // Returning true consumes the long press, so the plain click listener does not also
            // fire.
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
                    // Navigation to group info runs in the Runnable given to the icon's click
                    // animation, while the analytics event below is sent immediately.
                    componentIconUser.performAnimationClick(null, new Runnable() {
                        @Override
                        public void run() {
                            String chatId = itemData.optString("chatId");
                            UtilsGoToActivity.goToActivityGroupInfo(context, chatId);
                        }
                    });

                    // Analytics
                    UtilsTracking.sendGAEvent(context, "ui_action_HomeChatsTab", "Avatar", "", 0);
                }
            });
        }
    }

    /**
     * Builds the preview before display. For example, if userId resolves in the cache to firstName
     * "Ana" and that user's _id is not the current user's id, the message "hi" becomes "Ana:hi".
     * On a cache miss or for the current user's own message, the text is unchanged.
     */
    @Override
    public void setItemData(JSONObject chatData) {
        itemData = chatData;

        // Fetching data
        String chatId = chatData.optString("chatId");
        String lastMessageUserId = chatData.optString("userId");
        long lastMessageDate = chatData.optLong("date");
        boolean lastMessageIsRead = chatData.optBoolean("isRead");
        String message = chatData.optString("message");
        boolean isMute = chatData.optBoolean("isMute");
        // A missing unreadMessages or isTyping falls back to 0 or false, which means no badge and
        // no typing notice.
        int unreadMessages = chatData.optInt("unreadMessages", 0);
        String chatNameToDisplay = chatData.optString("nameToDisplay");
        String chatIconToDisplay = chatData.optString("iconToDisplay");
        boolean isTyping = chatData.optBoolean("isTyping", false);
        String userIdTyping = chatData.optString("userIdTyping");

        String userName = "";

        JSONObject user = null;
        // Only the local user cache is consulted, so a miss leaves userName empty and skips the
        // prefix.
        user = DataAccessLayerUsers.getDataFromCache(lastMessageUserId);

        if (user != null) {
            userName = user.optString("firstName");
        }

        // Prefix the sender's name unless the last message is our own
        if (user != null && !Utils.getUserId().equals(user.optString("_id"))) {
            message = userName + ":" + message;
        }

        // Displaying data
        setUserId(null);
        // The user id and icon are cleared before the new icon URL is set, so a reused row starts
        // from an empty icon.
        setUserIconUrl("");

        setUserIconUrl(chatIconToDisplay);
        setUserName(chatNameToDisplay);
        setLastComment(message);
        // This must come after setLastComment, because while someone is typing it overwrites the
        // preview text with the typing notice.
        setIsTyping(isTyping, userIdTyping);
        setDate(lastMessageDate);
        setIsRead(lastMessageIsRead);
        // setIsMute decides whether the date or the mute icon is shown, so the date set just above
        // may end up hidden.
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
        setIsRead(true);
        setUserName("");
        setLastComment("");
        // -1 goes through the same day-difference check as a real timestamp.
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
        // The name is parsed as HTML, so entities and tags in it are rendered rather than shown
        // literally.
        textViewUserName.setText(Html.fromHtml(userName));
    }

    public void setUserOriginClick(String originClick, String originClickLabel) {
        componentIconUser.setOriginClickAnalytics(originClick, originClickLabel);
    }

    /**
     * Picks a format from the whole-day difference to now. A difference of 0 shows the time, for
     * example "14:05". A difference of 1 shows the localized yesterday string. Any other value
     * shows dd-MM-yyyy.
     */
    public void setDate(long date) {
        long currentDate = System.currentTimeMillis();
        long diffInDays = Utils.getTimeDifferenceInDays(date, currentDate);

        if (diffInDays == 0) {
            String timeFormatted = Utils.formatMillis(date, "HH:mm");
            textViewDate.setText(timeFormatted);
        } else if (diffInDays == 1) {
            String yesterdayString = context.getResources().getString(R.string.chats_date_yesterday);
            textViewDate.setText(yesterdayString);
        } else {
            String dateFormatted = Utils.formatMillis(date, "dd-MM-yyyy");
            textViewDate.setText(dateFormatted);
        }
    }

    public void setLastComment(String comment) {
        String commentParsed = CustomLink.getTextWithoutTags(comment);
        textViewComment.setText(commentParsed);
    }

    public void setIsTyping(boolean isTyping, String userId) {
        // The selected state follows isTyping in both directions. When isTyping is false the text
        // is left as setLastComment set it.
        textViewComment.setSelected(isTyping);

        if (isTyping) {

            String text = context.getResources().getString(R.string.chat_typing);


            JSONObject user = null;
            user = DataAccessLayerUsers.getDataFromCache(userId);

            if (user != null) {
                String userNameTyping = user.optString("firstName");
                // If the typing user is in the cache, the %%username%% placeholder is replaced
                // with their first name, for example "Ana". Otherwise the generic typing string
                // from above stays.
                text = context.getResources().getString(R.string.chat_group_typing).replace("%%username%%", userNameTyping);
            }

            textViewComment.setText(text);
        }
    }

    public void setIsRead(boolean isRead) {
        // The name view is marked selected while the last message is unread and cleared once it is
        // read.
        textViewUserName.setSelected(!isRead);
    }

    private void onLongClickMenu(View v) {
        // Mute state is read from the stored record, so exactly one of mute and unmute is visible
        // in the menu.
        boolean isMute = itemData.optBoolean("isMute");

        PopupMenu popup = new PopupMenu(context, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_menu_chats_group_chat, popup.getMenu());

        popup.getMenu().findItem(R.id.popup_menu_item_mute).setVisible(!isMute);
        popup.getMenu().findItem(R.id.popup_menu_item_unmute).setVisible(isMute);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // An unrecognized item id returns false, which reports the click as not handled.
                boolean isOK = false;

                switch (item.getItemId()) {
                    case R.id.popup_menu_item_remove_and_exit_group:
                        onClickMenuRemoveAndExitGroup();
                        isOK = true;
                        break;
                    case R.id.popup_menu_item_mute:
                        onClickMenuMute();
                        isOK = true;
                        break;
                    case R.id.popup_menu_item_unmute:
                        onClickMenuUnMute();
                        isOK = true;
                        break;
                }
                return isOK;
            }
        });

        popup.show();
    }

    private void onClickMenuRemoveAndExitGroup() {
        String title = getResources().getString(R.string.messages_popup_remove_and_exit_group_title);
        String textButtonA = getResources().getString(R.string.messages_popup_remove_and_exit_group_delete);
        String textButtonB = getResources().getString(R.string.messages_popup_remove_and_exit_group_cancel);

        ComponentPopupGeneral componentPopupGeneral = new ComponentPopupGeneral(context);
        // Exit is reported from onButtonClicked0 and cancel from onButtonClicked1. The third
        // button slot is passed null, and its callback does nothing.
        componentPopupGeneral.set(title, null, textButtonA, textButtonB, null);
        componentPopupGeneral.setOnActionListener(new ComponentPopupGeneral.OnActionListener() {
            @Override public void onButtonClicked0(View v) {
                // Analytics
                UtilsTracking.sendGAEvent(context, "ui_action_ExitGroupPopup", "Exit", "Chats tab", 0);

                if (onActionListener != null) {
                    // The listener is called only after the user confirms. Choosing the menu item
                    // alone sends just the "Delete And Exit" event.
                    onActionListener.onRemoveAndExitGroup(itemData);
                }
            }
            @Override public void onButtonClicked1(View v) {
                // Analytics
                UtilsTracking.sendGAEvent(context, "ui_action_ExitGroupPopup", "Cancel", "Chats tab", 0);
            }
            @Override public void onButtonClicked2(View v) {}
        });
        componentPopupGeneral.show();

        // Analytics
        UtilsTracking.sendGAEvent(context, "ui_action_HomeChatsTab", "Delete And Exit", "", 0);
    }

    private void onClickMenuMute() {
        // Mute is only delegated and this view is not changed. The icon updates when setItemData
        // or setIsMute is called again.
        if (onActionListener != null) {
            onActionListener.onMute(itemData);
        }

        // Analytics
        UtilsTracking.sendGAEvent(context, "ui_action_HomeChatsTab", "Mute", "GroupChat", 0);
    }

    /**
     * Works the same way as mute: delegation only, with no change to this view.
     */
    private void onClickMenuUnMute() {
        if (onActionListener != null) {
            onActionListener.onUnMute(itemData);
        }

        // Analytics
        UtilsTracking.sendGAEvent(context, "ui_action_HomeChatsTab", "UnMute", "GroupChat", 0);
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    /**
     * The mute icon and the date are never visible together; muting hides the date.
     */
    public void setIsMute(boolean isMute) {
        if (isMute) {
            imageViewMute.setVisibility(VISIBLE);
            textViewDate.setVisibility(GONE);
        } else {
            imageViewMute.setVisibility(GONE);
            textViewDate.setVisibility(VISIBLE);
        }
    }

    public void setUnreadMessages(int unreadMessages) {
        // A count of zero or less hides the badge. Counts from 1 to 98 show as numbers, and 99 or
        // more shows "99+", so 99 itself and 120 both display "99+".
        if (unreadMessages <= 0) {
            unreadMessagesBadge.setVisibility(GONE);
        } else {
            if (unreadMessages < 99) {
                unreadMessagesBadge.setText(String.valueOf(unreadMessages));
            } else {
                unreadMessagesBadge.setText("99+");
            }
            unreadMessagesBadge.setVisibility(VISIBLE);
        }
    }
}
