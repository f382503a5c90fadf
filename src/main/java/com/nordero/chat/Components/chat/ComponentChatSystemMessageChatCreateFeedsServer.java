/*
 * Renders the checkable row for an automatically created feed, with the same cover and long-press
 * wiring as the manual-feed row. setItemData reads the chat id and group name from a message JSON
 * object and applies its checked flag. It then records that the feed was shown, at most once per
 * chat id, using a comma-separated id list kept in local settings storage. The contact button
 * opens group info for the chat, while the second button leads to the home screen. Taps on both
 * buttons are logged under the AutoCreatedFeed category.
 */
package com.nordero.chat.Components.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.R;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComponentChatSystemMessageChatCreateFeedsServer extends RelativeLayout implements
        Checkable,
        ComponentListViewDataItem {

    /**
     * Resolves to this class's simple name via an anonymous subclass's enclosing class.
     */
    private final static String TAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();
    private Context context;
    private JSONObject itemData;
    private RelativeLayout layoutMain;
    private RelativeLayout layoutContent;
    private TextView textViewTitle;
    private TextView textViewMessage;
    private RelativeLayout layoutCover;
    private boolean isChecked;
    /**
     * Chat id used by the contact button and by first-show tracking. It is null before any binding
     * and empty after resetItemData or when the item lacks the key.
     */
    private String chatId;
    private Button buttonInviteContact;
    private Button buttonInviteLink;
    private Space spaceBubbleTop;

    public ComponentChatSystemMessageChatCreateFeedsServer(Context context) {
        this(context, null, 0);
    }

    public ComponentChatSystemMessageChatCreateFeedsServer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Each constructor ends here, so inflation and listener wiring happen in init for every
     * instance.
     */
    public ComponentChatSystemMessageChatCreateFeedsServer(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    public void init(final Context context, AttributeSet attrs, int defStyleAttr) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated views are added under this layout before the
        // lookups that follow.
        inflater.inflate(R.layout.component_chat_system_message_chat_create_feeds_server, this, true);
        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        layoutContent = (RelativeLayout) findViewById(R.id.layoutContent);
        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        textViewMessage = (TextView) findViewById(R.id.textViewMessage);
        layoutCover = (RelativeLayout) findViewById(R.id.layoutCover);
        buttonInviteContact = (Button) findViewById(R.id.buttonInviteContact);
        buttonInviteLink = (Button) findViewById(R.id.buttonInviteLink);
        spaceBubbleTop = (Space) findViewById(R.id.spaceBubbleTop);

        // The layout editor gets the views only: no listeners, no reset of the cover.
        if (isInEditMode()) {
            return;
        }

        //init data
        itemData = null;

        //init state
        isChecked = false;
        // Starts unchecked with the cover hidden, whatever the XML declares.
        setChecked(false);

        //event listeners
        layoutContent.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onLongClickMessage();
                return true;
            }
        });

        layoutContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMessage();
            }
        });

        // Mirrors the content layout's handlers; returning true keeps a long press from also
        // producing a click.
        layoutMain.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onLongClickMessage();
                return true;
            }
        });

        layoutMain.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMessage();
            }
        });

        layoutCover.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMessage();
            }
        });

        buttonInviteContact.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickInviteContact();
            }
        });
        buttonInviteLink.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickInviteLink();
            }
        });
    }

    public void setTitle(String title) {
        textViewTitle.setText(title);
    }

    public void setTitleColor(int color) {
        textViewTitle.setTextColor(color);
    }

    public void setMessage(String message) {
        textViewMessage.setText(message);
    }

    /**
     * Hiding uses GONE, so the button's space collapses too.
     */
    public void setButtonInviteContactVisibility(boolean isSet) {
        buttonInviteContact.setVisibility(isSet ? VISIBLE : GONE);
    }

    public void setButtonInviteLinkVisibility(boolean isSet) {
        buttonInviteLink.setVisibility(isSet ? VISIBLE : GONE);
    }

    /**
     * The item must be non-null. Absent string keys read as empty and an absent isChecked as
     * false. media and groupInfo are parsed from JSON text with an empty-object default, so
     * groupName is empty when either is missing.
     */
    @Override
    public void setItemData(JSONObject itemData) {
        this.itemData = itemData;
        chatId = this.itemData.optString("chatId");
        String userId = this.itemData.optString("userId");
        String text = this.itemData.optString("text");
        long date = this.itemData.optLong("date");
        String fileId = this.itemData.optString("fileId");
        String lineId = this.itemData.optString("lineId");
        JSONObject mediaData = UtilsJSON.createJSONObject(this.itemData.optString("media", "{}"));
        JSONObject groupInfoData = UtilsJSON.createJSONObject(mediaData.optString("groupInfo", "{}"));
        String groupAction = groupInfoData.optString("action");
        String groupName = groupInfoData.optString("name");
        String groupIcon = groupInfoData.optString("icon");
        JSONArray groupUsers = groupInfoData.optJSONArray("users");
        String groupDescription = groupInfoData.optString("description", "");
        String chatCreateType = groupInfoData.optString("chatCreateType", "private");

        // Tracking runs on every bind, but the stored list lets only the first bind of a given
        // chat id send events; groupName becomes the analytics label.
        boolean isChecked = this.itemData.optBoolean("isChecked");
        setChecked(isChecked);

        //Track auto subscribed feeds
        trackAutoSubscribeFeed(chatId, groupName);
    }

    /**
     * Blanks the chat id and shows both buttons again for a reused row, leaving itemData and the
     * checked flag alone.
     */
    @Override
    public void resetItemData() {
        chatId = "";

        setButtonInviteContactVisibility(true);
        setButtonInviteLinkVisibility(true);
    }

    @Override
    public JSONObject getItemData() {
        return itemData;
    }

    // Action can be attached here
    private OnActionListener onActionListener = null;

    @Override
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    /**
     * Passes the bound item, possibly null before the first bind, to the listener if one is set.
     */
    private void onLongClickMessage() {
        if (onActionListener != null) {
            onActionListener.onLongClick(itemData);
        }
    }

    private void onClickMessage() {
    }

    /**
     * The cover is VISIBLE when checked and GONE otherwise; the drawable state is then refreshed.
     */
    @Override
    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;

        if (isChecked) {
            layoutCover.setVisibility(View.VISIBLE);
        } else {
            layoutCover.setVisibility(View.GONE);
        }

        refreshDrawableState();
    }

    @Override
    public boolean isChecked() {
        return isChecked;
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }

    /**
     * Opens group info for the bound chat, then logs the tap with an empty label and zero value to
     * analytics, and with no extra data to the event database.
     */
    private void onClickInviteContact() {
        UtilsGoToActivity.goToActivityGroupInfo(context, chatId);

        //Send to GA
        UtilsTracking.sendGAEvent(
                context,
                "ui_action_AutoCreatedFeed",
                "InviteContact",
                "",
                0L);

        //Send to DB
        UtilsTracking.sendDBEvent(
                "AutoCreatedFeed",
                "InviteContact",
                null);
    }

    private void onClickInviteLink() {
        // Unlike the invite contact button, this ignores chatId and opens the home screen on
        // "Feeds" (Chats while Home has no such tab). Both events record the tap as "Get Top Feeds".
        UtilsGoToActivity.goToActivityHome(context, "Feeds", true);

        //Send to GA
        UtilsTracking.sendGAEvent(
                context,
                "ui_action_AutoCreatedFeed",
                "Get Top Feeds",
                "",
                0L);

        //Send to DB
        UtilsTracking.sendDBEvent(
                "AutoCreatedFeed",
                "Get Top Feeds",
                null);
    }

    // Tracks the first time each auto-created feed is shown, keeping seen chat ids as a comma-separated list
    private void trackAutoSubscribeFeed(String hostId, String categoryName) {
        // The stored string is empty when nothing has been saved, and otherwise holds ids that
        // each end in a comma.
        String clickedFeeds = UtilsLocalStorage.getLocalStorageString(context, "settings", "clickedAutoSubscribedFeeds", "");

        // The check looks for the id as a whole comma-delimited entry. An empty hostId is never
        // tracked or stored.
        if (!hostId.isEmpty() && ("," + clickedFeeds).indexOf("," + hostId + ",") == -1) {
            //Send to GA
            UtilsTracking.sendGAEvent(
                    context,
                    "ui_action_HomeScreenNewUser",
                    "ClickOnAutoCreatedFeed",
                    categoryName,
                    0L);

            //Send to DB
            UtilsTracking.sendDBEvent(
                    "AutoSubscribedFeeds",
                    "ClickOnFeed",
                    null);

            // For stored "a1,b2," and id "a", the check searched ",a1,b2," for ",a," and found
            // nothing, so tracking ran and the list becomes "a1,b2,a,". The leading comma added in
            // the check lets the first entry match, and the trailing comma keeps "a" from matching
            // "a1".
            clickedFeeds += hostId + ",";
            UtilsLocalStorage.setLocalStorageString(context, "settings", "clickedAutoSubscribedFeeds", clickedFeeds);
        }
    }

}
