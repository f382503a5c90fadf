/*
 * Renders one outgoing chat message that carries an invitation to join a group or channel, as a
 * reusable list row. The host binds a JSON item with setItemData, which reads top-level fields
 * plus a "media" JSON string, picks channel or group wording, and pushes the values into the
 * inflated child views; resetItemData blanks them for reuse. Taps and long presses on most child
 * views go to onClickMessage or onLongClickMessage, which pass the stored itemData to the
 * OnActionListener the host installs. The join button first asks that same listener whether check
 * mode is on, then either behaves like a message tap or opens the target chat. The checked state
 * is shown by a cover overlay.
 */
package com.nordero.chat.Components.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.Components.misc.ComponentIconUser;
import com.nordero.chat.Components.misc.ComponentTextView;
import com.nordero.chat.DataBase.DataBaseChat;
import com.nordero.chat.Misc.CustomLink;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONObject;

public class ComponentChatMeGroupJoin extends RelativeLayout implements Checkable, ComponentListViewDataItem {
    /**
     * Resolves to this class's simple name at runtime through an anonymous class's enclosing
     * class, so it stays correct if the class is renamed.
     */
    private static final String TAG = new Object() {}.getClass().getEnclosingClass().getSimpleName();

    // -------------------------------------------------------------------------------------------------
    // 0. Properties
    // -------------------------------------------------------------------------------------------------

    // Local
    private Context context;
    /**
     * Item currently bound to the row; null before setItemData, after resetItemData and after a
     * join tap, and click handlers forward it as is, so the listener may receive null.
     */
    private JSONObject itemData;
    /**
     * Always written through setChecked, so it matches whether layoutCover is visible.
     */
    private boolean isChecked;

    // Layout
    private RelativeLayout layoutMain;
    private RelativeLayout layoutContent;
    private RelativeLayout layoutRetry;
    private RelativeLayout layoutDate;
    /**
     * Overlay shown only while checked; it also has a click listener, so taps on a checked row
     * still reach onClickMessage.
     */
    private RelativeLayout layoutCover;
    private TextView textViewDate;
    private ImageView imageViewStatus;
    private Space spaceBubbleTop;
    private ComponentTextView componentTextView;
    private ComponentChatReply componentChatReply;
    private TextView textViewGroupJoinName;
    private TextView textViewGroupJoinShareTitle;
    private Button buttonGroupJoin;
    private ComponentIconUser componentIconUserGroupJoin;

    // -------------------------------------------------------------------------------------------------
    // 1. Init
    // -------------------------------------------------------------------------------------------------

    public ComponentChatMeGroupJoin(Context context) {
        this(context, null, 0); // For manual instantiation
    }

    public ComponentChatMeGroupJoin(Context context, AttributeSet attrs) {
        this(context, attrs, 0); // For XML instantiation
    }

    /**
     * The other two constructors delegate here, so init runs once for every instance however it is
     * created.
     */
    public ComponentChatMeGroupJoin(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    // -------------------------------------------------------------------------------------------------
    // 1.1. Init
    // -------------------------------------------------------------------------------------------------

    public void init(Context context, AttributeSet attrs, int defStyle) {
        // 0. Properties
        this.context = context;

        // 1. Inflate
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's views become children of this RelativeLayout and
        // the findViewById calls below search this view.
        layoutInflater.inflate(R.layout.component_chat_me_group_join, this, true);

        // 2. Init layout
        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        layoutContent = (RelativeLayout) findViewById(R.id.layoutContent);
        layoutRetry = (RelativeLayout) findViewById(R.id.layoutRetry);
        layoutDate = (RelativeLayout) findViewById(R.id.layoutDate);
        textViewDate = (TextView) findViewById(R.id.textViewDate);
        componentTextView = (ComponentTextView) findViewById(R.id.componentTextView);
        componentChatReply = (ComponentChatReply) findViewById(R.id.componentChatMessageReply);
        layoutCover = (RelativeLayout) findViewById(R.id.layoutCover);
        imageViewStatus = (ImageView) findViewById(R.id.imageViewStatus);
        spaceBubbleTop = (Space) findViewById(R.id.spaceBubbleTop);
        textViewGroupJoinName = (TextView) findViewById(R.id.textViewGroupJoinName);
        textViewGroupJoinShareTitle = (TextView) findViewById(R.id.textViewGroupJoinShareTitle);
        componentIconUserGroupJoin = (ComponentIconUser) findViewById(R.id.componentIconUserGroupJoin);
        buttonGroupJoin = (Button) findViewById(R.id.buttonGroupJoin);

        // 3. Preview modes
        if (isInEditMode()) {
            // Return if is in Preview mode because the next steps are not compatible with the XML Preview
            return;
        }

        // 4. Set info
        this.itemData = null;
        // Starting unchecked; the setChecked call that follows hides the cover to match.
        this.isChecked = false;

        // 5. Update view
        setChecked(isChecked);
        componentTextView.setTextSelectionEnabled(false);

        // -------------------------------------------------------------------------------------------------
        // 6. Listeners
        // -------------------------------------------------------------------------------------------------

        // OnUrlClickListener
        componentTextView.setOnActionListener(new ComponentTextView.OnActionListener() {
            // Chat and user ids are read from itemData at click time rather than captured at bind
            // time, so they follow whatever item is bound then, and are null when nothing is
            // bound.
            @Override
            public void onClickLink(String link, String display, int start, int end, String description) {
                // Get values
                String chatUid = (itemData != null) ? itemData.optString("chatId") : null;
                String userUid = (itemData != null) ? itemData.optString("userId") : null;

                // CustomLink click
                CustomLink.onClickLink(context, link, display, start, end, description, "ui_action_UserChatScreen", chatUid, userUid);
            }
        });

        // LongClickListeners
        componentTextView.setOnLongClickListener(new OnLongClickListener() {
            // Returning true consumes the long press, so no ordinary click is delivered after it.
            @Override public boolean onLongClick(View view) { onLongClickMessage(); return true; }
        });
        // The content bubble, the text and the root all report the same long press, so it works
        // wherever the finger lands.
        layoutContent.setOnLongClickListener(new OnLongClickListener() {
            @Override public boolean onLongClick(View view) { onLongClickMessage(); return true; }
        });
        layoutMain.setOnLongClickListener(new OnLongClickListener() {
            @Override public boolean onLongClick(View view) {
                onLongClickMessage();
                return true;
            }
        });

        // Click listeners
        componentTextView.setOnClickListener(new View.OnClickListener() {
            // Four views route plain taps to onClickMessage: the text, the content bubble, the
            // root and the cover.
            @Override public void onClick(View view) { onClickMessage(); }
        });
        layoutContent.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { onClickMessage(); }
        });
        layoutMain.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { onClickMessage(); }
        });
        layoutCover.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { onClickMessage(); }
        });

        // Retry
        layoutRetry.setOnClickListener(new View.OnClickListener() {
            // Retry tap tags the item with a retry action before reporting it; a long press on the
            // same area acts like a long press on the message.
            @Override public void onClick(View view) { onClickRetry(); }
        });
        layoutRetry.setOnLongClickListener(new OnLongClickListener() {
            @Override public boolean onLongClick(View view) {
                onLongClickMessage(); return true;
            }
        });

        // Button listener
        buttonGroupJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 1. Is check mode enabled
                JSONObject action = UtilsJSON.createJSONObjectFromList("action", "isCheckModeEnabled");
                // The host is queried with {"action":"isCheckModeEnabled"} and answers with a JSON
                // object; a missing key reads as false.
                boolean isCheckModeEnabled = onActionListener.onClick(action).optBoolean("isCheckModeEnabled", false);
                // While rows are being selected, the button selects the row like any other tap
                // instead of navigating.
                if (isCheckModeEnabled) {
                    onClickMessage();
                    // 2. Go to activity
                } else if (itemData != null) {
                    // Get data
                    JSONObject media = UtilsJSON.createJSONObject(itemData.optString("media"));
                    String chatToken = media.optString("chatToken");
                    String chatType = media.optString("chatType");
                    // Go to activity
                    if (chatToken.length() > 0) {
                        UtilsGoToActivity.goToActivityChat(context, chatToken);
                    }
                    // Clear item data info
                    itemData = null;
                    // Track click
                    if (chatType.equals("channel")) {
                        // After itemData is cleared above, further button taps skip this branch
                        // until setItemData binds again. Only an exact "channel" sends channel
                        // events; any other value, including "", is tracked as a group join.
                        UtilsTracking.sendGAEvent(context, "ui_action_ChannelChatScreen", "FollowChannel", "", 0);
                        UtilsTracking.sendGAEvent(context, "ui_action_followChannelLocations", "FollowChannelComponent", "", 0);
                    } else { // group
                        UtilsTracking.sendGAEvent(context, "ui_action_GroupChatScreen", "JoinGroup", "", 0);
                        UtilsTracking.sendGAEvent(context, "ui_action_JoinGroupLocations", "JoinGroupComponent", "", 0);
                    }
                }
            }
        });
    }

    // -------------------------------------------------------------------------------------------------
    // 2. Methods
    // -------------------------------------------------------------------------------------------------

    // Date
    public void setDate(long timeMillis) {
        // Formatting is left to Utils; resetItemData passes -1 here when blanking the row.
        String date = Utils.formatMillisToTime(timeMillis);
        textViewDate.setText(date);
    }

    // Message
    public void setMessage(String message) {
        componentTextView.setText(message);
    }

    // Name
    private void setGroupJoinName(String name) {
        textViewGroupJoinName.setText(name);
    }

    // Icon
    private void setGroupJoinIcon(String uri) {
        componentIconUserGroupJoin.setIconUrl(uri);
    }

    /**
     * The fallback silhouette is picked from the chat id, so each chat gets the same silhouette
     * every time it is bound.
     */
    private void setIconGroupDefaultSilhouette(String chatId) {
        componentIconUserGroupJoin.setSilhouette(Utils.getIconSilhouetteResId(chatId));
    }

    // Button
    private void setButtonText(String text) {
        buttonGroupJoin.setText(text);
    }

    // Share Title
    private void setJoinGroupShareTitle(String text) {
        textViewGroupJoinShareTitle.setText(text);
    }

    // -------------------------------------------------------------------------------------------------
    // 3. Data
    // -------------------------------------------------------------------------------------------------

    @Override public void setItemData(JSONObject jsonData) {
        // 0. Data
        this.itemData = jsonData;
        // jsonData must be non-null, since its fields are read straight away. Missing fields fall
        // back to "", 0 or false, and status falls back to -1, which setStatus treats as unknown
        // and hides both the date and the retry area.
        String chatUid = itemData.optString("chatId");
        String message = itemData.optString("text");
        long date = itemData.optLong("date");
        boolean isChecked = itemData.optBoolean("isChecked");
        int status = itemData.optInt("status", -1);
        boolean isDescendant = itemData.optBoolean("isDescendant");

        // Media info
        JSONObject media = UtilsJSON.createJSONObject(itemData.optString("media", "{}"));
        // The media field is a JSON string rather than a nested object. A missing key becomes
        // "{}", so each read below yields "" instead of failing.
        String groupJoinName = media.optString("name");
        String groupJoinIcon = media.optString("icon");
        String chatToken = media.optString("chatToken");
        String chatType = media.optString("chatType");
        // replyTo is a nested object inside media; absent means the message quotes nothing.
        JSONObject replyTo = media.has("replyTo") ? media.optJSONObject("replyTo") : null;

        // The reply view is hidden explicitly when there is no quote, because a recycled row may
        // still show a previous message's reply.
        if (replyTo != null) {
            componentChatReply.setVisibility(VISIBLE);
            componentChatReply.setItemData(replyTo);
        } else {
            componentChatReply.setVisibility(GONE);
        }

        // Group wording is the default and is replaced only when chatType is exactly "channel"; a
        // missing chatType ("") keeps the group strings.
        String buttonText = getResources().getString(R.string.chat_group_share_invite_to_group_chat_button);
        String joinChatShareTitle = getResources().getString(R.string.chat_group_share_title);
        if (chatType.equals("channel")) {
            buttonText = getResources().getString(R.string.chat_group_share_invite_to_channel_chat_button);
            joinChatShareTitle = getResources().getString(R.string.chat_channel_share_title);
        }

        // 1. Update view
        setDate(date);
        setMessage(message);
        setChecked(isChecked);
        setStatus(status);
        setIsDescendant(isDescendant);
        // Media
        setGroupJoinName(groupJoinName);
        // The silhouette is set before the icon URL, so the row has an image from this chat even
        // if the URL is empty or still loading.
        setIconGroupDefaultSilhouette(chatUid);
        setGroupJoinIcon(groupJoinIcon);
        setButtonText(buttonText);
        setJoinGroupShareTitle(joinChatShareTitle);
    }

    /**
     * When isDescendant is true the bubble uses the rounded background and drops the top spacer;
     * otherwise it gets the arrow background and the spacer.
     */
    private void setIsDescendant(boolean isDescendant) {
        // 0. Store padding
        int pl = layoutContent.getPaddingLeft();
        int pr = layoutContent.getPaddingRight();
        int pt = layoutContent.getPaddingTop();
        int pb = layoutContent.getPaddingBottom();
        // 1. Set
        if (isDescendant) {
            layoutContent.setBackgroundResource(R.drawable.button_background_messages_chat_round_me);
            spaceBubbleTop.setVisibility(GONE);
        } else {
            layoutContent.setBackgroundResource(R.drawable.button_background_messages_chat_arrow_me);
            spaceBubbleTop.setVisibility(VISIBLE);
        }
        // 2. Set padding (keep)
        layoutContent.setPadding(pl, pt, pr, pb);
    }

    /**
     * Blanks the row for reuse. Checked state, the reply view and the silhouette are left as they
     * are; the next setItemData sets the first two again.
     */
    @Override public void resetItemData() {
        // 0. Data
        itemData = null;
        // Update view
        layoutContent.setVisibility(VISIBLE);
        // Status -1 matches no constant, so setStatus hides both the date and the retry area.
        setDate(-1);
        setMessage("");
        setStatus(-1);
        setIsDescendant(false);
        setGroupJoinIcon("");
        setGroupJoinName("");
        setButtonText("");
        setJoinGroupShareTitle("");
    }

    /**
     * May return null: before binding, after reset, or after the join button was tapped.
     */
    @Override public JSONObject getItemData() {
        return itemData;
    }

    // -------------------------------------------------------------------------------------------------
    // 4. Listener
    // -------------------------------------------------------------------------------------------------

    private OnActionListener onActionListener = null;

    /**
     * Single listener shared by all click paths and by the join button's check-mode query; setting
     * a new one replaces the old.
     */
    @Override
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }


    // -------------------------------------------------------------------------------------------------
    // 3. Actions
    // -------------------------------------------------------------------------------------------------

    private void onClickMessage() {
        // Trigger listener
        if (onActionListener != null) {
            // With no listener set, taps are ignored.
            onActionListener.onClick(itemData);
        }
    }

    private void onLongClickMessage() {
        // Trigger listener
        if (onActionListener != null) {
            onActionListener.onLongClick(itemData);
        }
    }

    private void onClickRetry() {
        // Trigger onClick
        if (onActionListener != null) {
            // The "action":"retry" key is written into the stored item itself, so it stays on that
            // object for later clicks until a new item is bound.
            UtilsJSON.JSONObjectPut(itemData, "action", "retry");
            onActionListener.onClick(itemData);
        }
    }

    // -------------------------------------------------------------------------------------------------
    // 4. Checkable
    // -------------------------------------------------------------------------------------------------

    @Override
    public void setChecked(boolean checked) {
        // 0. Properties
        isChecked = checked;
        // 1. Update UI
        if (checked) {
            // refreshDrawableState below lets state-based drawables pick up the new checked value.
            layoutCover.setVisibility(VISIBLE);
        } else {
            layoutCover.setVisibility(GONE);
        }
        // 2. Refresh state
        refreshDrawableState();
    }

    @Override
    public boolean isChecked() {
        return isChecked;
    }

    @Override
    public void toggle() {
        // Routed through setChecked so the cover and drawable state follow the flag.
        setChecked(!isChecked());
    }

    /**
     * Maps a delivery status to the status icon and to which of the date or retry area is visible.
     * Known send states show the date with their own icon, while unsent swaps the date for the
     * retry area.
     */
    public void setStatus(int status) {
        switch (status) {
            case DataBaseChat.CHAT_STATUS_CREATED: // Sending
                imageViewStatus.setImageResource(R.drawable.chatstatus_sending);
                layoutDate.setVisibility(VISIBLE);
                layoutRetry.setVisibility(GONE);
                break;
            case DataBaseChat.CHAT_STATUS_SENT: // Sent
                imageViewStatus.setImageResource(R.drawable.chatstatus_sent);
                layoutDate.setVisibility(VISIBLE);
                layoutRetry.setVisibility(GONE);
                break;
            case DataBaseChat.CHAT_STATUS_READ: // Read
                imageViewStatus.setImageResource(R.drawable.chatstatus_read);
                layoutDate.setVisibility(VISIBLE);
                layoutRetry.setVisibility(GONE);
                break;
            // The status image is left unchanged here because it sits in the hidden date area.
            case DataBaseChat.CHAT_STATUS_UNSENT: // Error
                layoutDate.setVisibility(GONE);
                layoutRetry.setVisibility(VISIBLE);
                break;
            case DataBaseChat.CHAT_STATUS_DELIVERED: // Delivered
                imageViewStatus.setImageResource(R.drawable.chatstatus_delivered);
                layoutDate.setVisibility(VISIBLE);
                layoutRetry.setVisibility(GONE);
                break;
            // Covers -1 from resetItemData, a missing status, and any value that matches none of
            // the constants.
            default: // Hide
                layoutDate.setVisibility(GONE);
                layoutRetry.setVisibility(GONE);
                break;
        }
    }

}
