/*
 * Renders a group-event line in a chat. setItemData parses the message's "text" field as a JSON
 * object whose "action" picks a localized template, choosing the "you" or "user" variant by
 * comparing the sender's id with the signed-in user's id. The template's %%groupName%%,
 * %%userName%% and %%usersNames%% placeholders are then filled from the event's "name", the
 * sender's cached first name and a comma-joined list of the affected users. In that list the
 * signed-in user appears as the localized "you" string. Clicks and long-clicks pass the stored
 * JSON to the listener set by setOnActionListener.
 */
package com.nordero.chat.Components.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsJSON;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("all")
public class ComponentChatSystemMessage extends RelativeLayout implements ComponentListViewDataItem {

    private Context context;
    private RelativeLayout layoutContent;
    private TextView textViewMessage;

    private JSONObject itemData;

    // Initialize

    public ComponentChatSystemMessage(Context context) { this(context, null, 0); }

    public ComponentChatSystemMessage(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public ComponentChatSystemMessage(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); init(context, attrs, defStyle); }

    public void init(Context context, AttributeSet attrs, int defStyle) {

        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.component_chat_system_message, this, true);

        this.layoutContent = this.findViewById(R.id.layoutContent);

        this.textViewMessage = this.findViewById(R.id.textViewMessage);

        // The layout editor stops here, so preview mode gets the inflated views but no click
        // handling.
        if (isInEditMode()) return;

        itemData = null;

        layoutContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (onActionListener != null) onActionListener.onClick(itemData);
            }
        });

        layoutContent.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                boolean result = false;

                // Returning true only when a listener exists consumes the long press; otherwise it
                // is left unconsumed.
                if (onActionListener != null) { onActionListener.onLongClick(itemData); result = true; }

                return result;
            }
        });
    }

    public JSONObject getItemData() {

        return this.itemData;
    }

    /**
     * Clears just the text; itemData stays as last set, so taps still report it.
     */
    public void resetItemData() {

        textViewMessage.setText("");
    }

    public void setItemData(JSONObject itemData) {

        this.itemData = itemData;

        // Get

        String messageUserId = itemData.optString("userId");

        // This is itself a JSON string, which is parsed below rather than shown directly.
        String messageText = itemData.optString("text");

        long messageDate = itemData.optLong("date");

        String messageFileId = itemData.optString("fileId");

        String messageLineId = itemData.optString("lineId");

        // Prepare message

        JSONObject messageTextJSONObject = UtilsJSON.createJSONObject(messageText);

        // optString gives an empty string when "action" is absent; that matches none of the
        // branches below, so the shown text ends up empty.
        String messageTextAction = messageTextJSONObject.optString("action");

        String messageTextName = messageTextJSONObject.optString("name");

        String messageTextIcon = messageTextJSONObject.optString("icon");

        // Affected users, each an object with a "userId"; their order in this array sets the order
        // of names in usersNames.
        JSONArray messageTextUsers = messageTextJSONObject.optJSONArray("users");

        // Get user

        JSONObject messageUserJSONObject = DataAccessLayerUsers.getDataFromCache(messageUserId);

        // The sender's first name, looked up in the user cache, fills %%userName%%.
        String messageUserName = messageUserJSONObject.optString("firstName");

        // Get usersNames

        String myUserId = Utils.getUserId();

        String usersNames = "";

        // After the loop this holds the id of the last entry; the "you" variants below read it
        // only when the list has exactly one entry, so it is then that entry's id.
        String lastUserId = "";

        for (int i = 0; i < messageTextUsers.length(); i++) {

            JSONObject userObject = messageTextUsers.optJSONObject(i);

            String userId = userObject.optString("userId");

            lastUserId = userId;

            JSONObject userObject2 = DataAccessLayerUsers.getDataFromCache(userId);

            String userName = userObject2.optString("firstName");

            // The signed-in user is named with the localized "you" string instead of their cached
            // first name.
            if (userId.equals(myUserId)) userName = context.getResources().getString(R.string.you);

            usersNames += userName;

            // A separator goes only between entries: users A, B and then the signed-in user give
            // "A, B, " followed by the "you" string, with no trailing comma.
            if (i < messageTextUsers.length() - 1)
                usersNames += ", ";
        }

        // Get text

        String text = "";

        // Every action has a variant for when the signed-in user sent the event and one for anyone
        // else; which placeholders a template contains is up to the string resources.
        if (messageTextAction.equals("createGroup")) {
            if (myUserId.equals(messageUserId)) {
                text = context.getResources().getString(R.string.chat_groupInfo_you_created_group);
            }
            else {
                text = context.getResources().getString(R.string.chat_groupInfo_user_created_group);
            }
        }
        else if (messageTextAction.equals("leaveGroup")) {
            if (myUserId.equals(messageUserId)) {
                text = context.getResources().getString(R.string.chat_groupInfo_you_left_group);
            }
            else {
                text = context.getResources().getString(R.string.chat_groupInfo_user_left_group);
            }
        }
        else if (messageTextAction.equals("changeGroupName")) {
            if (myUserId.equals(messageUserId)) {
                text = context.getResources().getString(R.string.chat_groupInfo_you_changed_group_name);
            }
            else {
                text = context.getResources().getString(R.string.chat_groupInfo_user_changed_group_name);
            }
        }
        else if (messageTextAction.equals("changeGroupIcon")) {
            if (myUserId.equals(messageUserId)) {
                text = context.getResources().getString(R.string.chat_groupInfo_you_changed_group_icon);
            }
            else {
                text = context.getResources().getString(R.string.chat_groupInfo_user_changed_group_icon);
            }
        }
        else if (messageTextAction.equals("addUser")) {
            if (myUserId.equals(messageUserId)) {
                text = context.getResources().getString(R.string.chat_groupInfo_you_added_user);
            }
            else {
                // The "added you" wording needs both a single affected user and that user being
                // the signed-in one; with two users, one of them the signed-in user, the
                // user-added-user template is used and the names list carries the "you" string.
                if (messageTextUsers.length() == 1 && lastUserId.equals(myUserId)) {
                    text = context.getResources().getString(R.string.chat_groupInfo_user_added_you);
                } else {
                    text = context.getResources().getString(R.string.chat_groupInfo_user_added_user);
                }
            }
        }
        else if (messageTextAction.equals("deleteUser")) {
            if (myUserId.equals(messageUserId)) {
                text = context.getResources().getString(R.string.chat_groupInfo_you_removed_user);
            }
            else {
                // Same single-user rule as for addUser, here choosing between "removed you" and
                // "removed user".
                if (messageTextUsers.length() == 1 && lastUserId.equals(myUserId)) {
                    text = context.getResources().getString(R.string.chat_groupInfo_user_removed_you);
                } else {
                    text = context.getResources().getString(R.string.chat_groupInfo_user_removed_user);
                }
            }
        }
        else if (messageTextAction.equals("setAdmin")) {
            if (myUserId.equals(messageUserId)) {
                text = context.getResources().getString(R.string.chat_groupInfo_you_set_admin_user);
            }
            else {
                // Same single-user rule, for making a user an admin.
                if (messageTextUsers.length() == 1 && lastUserId.equals(myUserId)) {
                    text = context.getResources().getString(R.string.chat_groupInfo_user_set_admin_you);
                } else {
                    text = context.getResources().getString(R.string.chat_groupInfo_user_set_admin_user);
                }
            }
        }
        else if (messageTextAction.equals("unsetAdmin")) {
            if (myUserId.equals(messageUserId)) {
                text = context.getResources().getString(R.string.chat_groupInfo_you_unset_admin_user);
            }
            else {
                // Same single-user rule, for taking admin away from a user.
                if (messageTextUsers.length() == 1 && lastUserId.equals(myUserId)) {
                    text = context.getResources().getString(R.string.chat_groupInfo_user_unset_admin_you);
                } else {
                    text = context.getResources().getString(R.string.chat_groupInfo_user_unset_admin_user);
                }
            }
        }

        // Update text (literal replacement, names may contain '$' or '\')

        text = text.replace("%%groupName%%", messageTextName);
        // Each replace does nothing when the template lacks that placeholder, so all three run for
        // every action; an unmatched action leaves text empty and the view blank.
        text = text.replace("%%userName%%", messageUserName);
        text = text.replace("%%usersNames%%", usersNames);

        // Display message

        this.textViewMessage.setText(text);
    }

    // OnAction

    private OnActionListener onActionListener = null;

    public void setOnActionListener(OnActionListener onActionListener) { this.onActionListener = onActionListener; }
}
