/*
 * Shows a system message row for a newly created feed, with title, message and buttons to invite
 * contacts or share an invite link. The owner fills the texts and button visibility through the
 * public setters. setItemData keeps the item, captures its chatId for the buttons and applies its
 * "isChecked" flag. The checked state shows a cover overlay, and long presses report the item
 * through OnActionListener. Each invite tap opens a screen for chatId and logs one GA and one
 * database event.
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
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComponentChatSystemMessageChatCreateFeedsClient extends RelativeLayout implements Checkable, ComponentListViewDataItem {

    /**
     * Resolves to this class's simple name through an anonymous class's enclosing class, so no
     * name is hard-coded.
     */
    private static final String TAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();

    private Context context;

    private JSONObject itemData = null;
    private boolean isChecked = false;
    private OnActionListener onActionListener = null;

    /**
     * Target chat for both invite buttons: null before the first setItemData, empty after
     * resetItemData.
     */
    private String chatId;

    public ComponentChatSystemMessageChatCreateFeedsClient(Context context) {
        this(context, null);
    }

    public ComponentChatSystemMessageChatCreateFeedsClient(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ComponentChatSystemMessageChatCreateFeedsClient(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private RelativeLayout layoutMain;
    private RelativeLayout layoutContent;
    private TextView textViewTitle;
    private TextView textViewMessage;

    private RelativeLayout layoutCover;
    private Button buttonInviteContact;
    private Button buttonInviteLink;
    private Space spaceBubbleTop;

    public void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;


        LayoutInflater simpleInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        simpleInflater.inflate(R.layout.component_chat_system_message_chat_create_feeds_client, this, true);


        layoutMain = findViewById(R.id.layoutMain);
        layoutContent = findViewById(R.id.layoutContent);
        textViewTitle = findViewById(R.id.textViewTitle);
        textViewMessage = findViewById(R.id.textViewMessage);

        layoutCover = findViewById(R.id.layoutCover);
        buttonInviteContact = findViewById(R.id.buttonInviteContact);
        buttonInviteLink = findViewById(R.id.buttonInviteLink);
        spaceBubbleTop = findViewById(R.id.spaceBubbleTop);

        // If running in edit mode, don't do anything fancy
        if (this.isInEditMode())
            return;


        // Runs only outside edit mode; forcing unchecked here hides the cover before any item is
        // bound.
        itemData = null;
        isChecked = false;
        setChecked(false);


        // Returning true consumes the long press, so no plain click follows it.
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

        // The cover is shown while checked and has its own handler, so taps on it take the same
        // path as taps on the row.
        layoutCover.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMessage();
            }
        });

        buttonInviteContact.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickInviteContact();
            }
        });

        buttonInviteLink.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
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

    public void setButtonInviteContactVisibility(boolean visible) {
        buttonInviteContact.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setButtonInviteLinkVisibility(boolean visible) {
        buttonInviteLink.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Only chatId and the checked state change here; texts and buttons are left to the setters.
     * Both "media" and its nested "groupInfo" are JSON strings that default to "{}", so a missing
     * field parses as an empty object.
     */
    @Override
    public void setItemData(final JSONObject itemData) {
        this.itemData = itemData;
        chatId = this.itemData.optString("chatId");
        String userIdServer = this.itemData.optString("userId");
        String text = this.itemData.optString("text");
        long date = this.itemData.optLong("date");
        String fileId = this.itemData.optString("fileId");
        String lineId = this.itemData.optString("lineId");


        JSONObject media = UtilsJSON.createJSONObject(this.itemData.optString("media", "{}"));

        JSONObject groupInfo = UtilsJSON.createJSONObject(media.optString("groupInfo", "{}"));
        String action = groupInfo.optString("action");

        String name = groupInfo.optString("name");
        String groupIcon = groupInfo.optString("icon");
        JSONArray usersAr = groupInfo.optJSONArray("users");
        String description = groupInfo.optString("description", "");
        String chatCreateType = groupInfo.optString("chatCreateType", "private");

        boolean isChecked = this.itemData.optBoolean("isChecked");

        setChecked(isChecked);

    }


    /**
     * Restores both buttons and empties chatId so a recycled row carries no button state from its
     * last item; itemData and the checked state stay until the next setItemData.
     */
    @Override
    public void resetItemData() {

        this.chatId = "";
        setButtonInviteContactVisibility(true);
        setButtonInviteLinkVisibility(true);
    }

    @Override
    public JSONObject getItemData() {
        return this.itemData;
    }

    @Override
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    /**
     * Hands the bound item to the listener; without a listener the press is still consumed but has
     * no effect.
     */
    private void onLongClickMessage() {
        if (this.onActionListener != null) {
            this.onActionListener.onLongClick(this.itemData);
        }
    }

    private void onClickMessage() {
    }

    /**
     * Keeps isChecked and the cover visibility in step, then refreshes drawable state so
     * state-based backgrounds redraw.
     */
    @Override
    public void setChecked(boolean checked) {
        this.isChecked = checked;

        if (checked) {
            layoutCover.setVisibility(VISIBLE);
        } else {
            layoutCover.setVisibility(GONE);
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
     * Records the tap twice, as a GA event under "ui_action_ManualCreatedFeed" and a database
     * event under "ManualCreatedFeed", after starting the group info screen.
     */
    private void onClickInviteContact() {
        UtilsGoToActivity.goToActivityGroupInfo(context, this.chatId);
        UtilsTracking.sendGAEvent(context, "ui_action_ManualCreatedFeed", "InviteContact", "", 0L);
        UtilsTracking.sendDBEvent("ManualCreatedFeed", "InviteContact", null);
    }

    /**
     * Same flow as the contact invite, but opens the invite-link options and logs "InviteViaLink".
     */
    private void onClickInviteLink() {
        UtilsGoToActivity.goToActivityInviteLinkOptions(context, this.chatId);
        UtilsTracking.sendGAEvent(context, "ui_action_ManualCreatedFeed", "InviteViaLink", "", 0L);
        UtilsTracking.sendDBEvent("ManualCreatedFeed", "InviteViaLink", null);
    }

}
