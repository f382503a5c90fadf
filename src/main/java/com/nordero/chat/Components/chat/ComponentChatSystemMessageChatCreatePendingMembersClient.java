/*
 * Renders the system message shown after a group is created with pending members, choosing one of
 * four message strings from the chatCreateType nested inside the item's media JSON. setItemData
 * parses media and then groupInfo, maps the type to a string resource, and sets the message and
 * the checked state; a cover layout mirrors the checked flag. The invite-contact button looks up
 * the admin flag and the cached chat, then opens the participants screen with a combined member
 * count. The invite-link button opens the invite link options. Both buttons send a tracking event,
 * and long clicks hand the bound item to the listener.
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
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.R;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsTracking;
import com.nordero.chat.Utils.UtilsUser;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checkable drives the cover overlay, and ComponentListViewDataItem lets a list bind, reset and
 * read back the JSON item behind each row.
 */
public class ComponentChatSystemMessageChatCreatePendingMembersClient extends RelativeLayout implements Checkable, ComponentListViewDataItem {

  private static final String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();

  // -----------------------------------------------------------------------------------------------------------------------------------------------
  // VARIABLES
  // -----------------------------------------------------------------------------------------------------------------------------------------------

  // Private properties
  private Context context;

  private RelativeLayout layoutMain;
  private RelativeLayout layoutContent;
  private TextView textViewTitle;
  private TextView textViewMessage;
  private Button buttonInviteContact;
  private Button buttonInviteLink;
  private Space spaceBubbleTop;

  private RelativeLayout layoutCover;
  private boolean isChecked;

  // Listener
  private OnActionListener onActionListener;

  // Data
  private String chatId;
  /**
   * Last bound item, null until setItemData runs. resetItemData keeps it, so long clicks after a
   * reset still pass the old item.
   */
  private JSONObject itemData;

  // -----------------------------------------------------------------------------------------------------------------------------------------------
  // CONSTRUCTORS
  // -----------------------------------------------------------------------------------------------------------------------------------------------

  public ComponentChatSystemMessageChatCreatePendingMembersClient(Context context) {
    this(context, null, 0);
  }

  public ComponentChatSystemMessageChatCreatePendingMembersClient(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ComponentChatSystemMessageChatCreatePendingMembersClient(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    // Initialize the view
    init(context, attrs, defStyle);
  }

  /**
   * Inflates the layout and looks up its child views, which must happen before setChecked and the
   * listeners use them. Outside the layout editor it then clears state and wires the events.
   */
  public void init(Context context, AttributeSet attrs, int defStyle) {

    // Initialize vars
    this.context = context;
    this.onActionListener = null;

    // Inflate the view
    LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    layoutInflater.inflate(R.layout.component_chat_system_message_chat_create_pending_members_client, this, true);

    // Get references
    layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
    layoutContent = (RelativeLayout) findViewById(R.id.layoutContent);
    textViewTitle = (TextView) findViewById(R.id.textViewTitle);
    textViewMessage = (TextView) findViewById(R.id.textViewMessage);
    layoutCover = (RelativeLayout) findViewById(R.id.layoutCover);
    buttonInviteContact = (Button) findViewById(R.id.buttonInviteContact);
    buttonInviteLink = (Button) findViewById(R.id.buttonInviteLink);
    spaceBubbleTop = (Space) findViewById(R.id.spaceBubbleTop);

    // Code to execute only if is not in edit mode
    if (isInEditMode()) {
      // The layout editor gets the inflated layout only; the cover state and the click handling
      // are set up only at runtime.
      return;
    }

    // Initialize data
    itemData = null;
    isChecked = false;
    // Hides the cover and refreshes the drawable state so the initial look matches the false flag.
    setChecked(false);

    // Events
    layoutContent.setOnLongClickListener(new OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        onLongClickMessage();
        return true;
      }
    });
    layoutContent.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        onClickMessage();
      }
    });
    layoutMain.setOnLongClickListener(new OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        onLongClickMessage();
        return true;
      }
    });
    layoutMain.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        onClickMessage();
      }
    });
    // Its click listener makes the cover clickable, so while it is visible it takes the taps meant
    // for the views under it.
    layoutCover.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        onClickMessage();
      }
    });
    buttonInviteContact.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        onClickManagePending();
      }
    });
    buttonInviteLink.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        onClickInviteLink();
      }
    });
  }

  /**
   * Expects a non-null item, since it is dereferenced straight away. Only chatId, the type and the
   * checked flag affect state or the UI.
   */
  @Override
  public void setItemData(JSONObject itemData) {

    // Initialize data
    this.itemData = itemData;

    // Get data
    chatId = this.itemData.optString("chatId");
    String userId = this.itemData.optString("userId");
    String text = this.itemData.optString("text");
    long time = this.itemData.optLong("date");
    String fileId = this.itemData.optString("fileId");
    String lineId = this.itemData.optString("lineId");

    // Group info
    JSONObject jsonObjectMedia = UtilsJSON.createJSONObject(this.itemData.optString("media", "{}"));
    // media holds JSON text, so groupInfo is reached by parsing twice. Each stage falls back to
    // the text "{}" when its key is missing.
    JSONObject jsonObjectGroupInfo = UtilsJSON.createJSONObject(jsonObjectMedia.optString("groupInfo", "{}"));
    String action = jsonObjectGroupInfo.optString("action");
    String name = jsonObjectGroupInfo.optString("name");
    String icon = jsonObjectGroupInfo.optString("icon");
    JSONArray users = jsonObjectGroupInfo.optJSONArray("users");
    String description = jsonObjectGroupInfo.optString("description", "");
    // With no type given, this default makes the message the private pending-and-members text.
    String chatCreateType = jsonObjectGroupInfo.optString("chatCreateType", "privateCreatedByClientWithPendingAndMembers");

    // Status
    boolean isChecked = this.itemData.optBoolean("isChecked");

    // Update UI
    String message = "";
    // A type outside these four leaves the message as "", which blanks the view instead of keeping
    // a recycled row's old text.
    if (chatCreateType.equals("privateCreatedByClientWithPendingAndMembers")) {
      message = this.context.getResources().getString(R.string.chat_component_system_message_chat_create_members_text_pending_and_members_private);
    }
    else if (chatCreateType.equals("publicCreatedByClientWithPendingAndMembers")) {
      message = this.context.getResources().getString(R.string.chat_component_system_message_chat_create_members_text_pending_and_members_public);
    }
    else if (chatCreateType.equals("privateCreatedByClientWithPendingOnly")) {
      message = this.context.getResources().getString(R.string.chat_component_system_message_chat_create_members_text_pending_only_private);
    }
    else if (chatCreateType.equals("publicCreatedByClientWithPendingOnly")) {
      message = this.context.getResources().getString(R.string.chat_component_system_message_chat_create_members_text_pending_only_public);
    }
    setMessage(message);
    // Restores the item's own selection on a recycled row.
    setChecked(isChecked);
  }

  /**
   * Clears chatId and makes both buttons visible again. The checked state is left as it is, and
   * setItemData never changes button visibility, so only the public setters and this reset do.
   */
  @Override
  public void resetItemData() {

    // Initialize data
    this.chatId = "";

    // Update UI
    setButtonInviteContactVisibility(true);
    setButtonInviteLinkVisibility(true);
  }

  @Override
  public JSONObject getItemData() {
    return itemData;
  }

  @Override
  public void setOnActionListener(OnActionListener onActionListener) {
    this.onActionListener = onActionListener;
  }

  /**
   * Stores the flag, shows the cover only when checked, and refreshes the drawable state so
   * state-based drawables update.
   */
  @Override
  public void setChecked(boolean checked) {

    // Initialize data
    isChecked = checked;

    // Update UI
    if (checked) {
      layoutCover.setVisibility(VISIBLE);
    } else {
      layoutCover.setVisibility(GONE);
    }

    // Execute after checked is set
    this.refreshDrawableState();
  }

  @Override
  public boolean isChecked() {
    return isChecked;
  }

  @Override
  public void toggle() {
    // Routed through setChecked so the cover follows the flag.
    setChecked(!isChecked());
  }

  // -----------------------------------------------------------------------------------------------------------------------------------------------
  // MISC METHODS
  // -----------------------------------------------------------------------------------------------------------------------------------------------

  public void setTitle(String title) {
    this.textViewTitle.setText(title);
  }

  public void setTitleColor(int color) {
    this.textViewTitle.setTextColor(color);
  }

  public void setMessage(String message) {
    this.textViewMessage.setText(message);
  }

  /**
   * true gives VISIBLE and false gives GONE, so a hidden button takes no layout space.
   */
  public void setButtonInviteContactVisibility(boolean visible) {
    this.buttonInviteContact.setVisibility((visible) ? VISIBLE : GONE);
  }

  public void setButtonInviteLinkVisibility(boolean visible) {
    this.buttonInviteLink.setVisibility((visible) ? VISIBLE : GONE);
  }

  // -----------------------------------------------------------------------------------------------------------------------------------------------
  // ACTION METHODS
  // -----------------------------------------------------------------------------------------------------------------------------------------------

  private void onClickMessage() {
    // Do nothing
  }

  /**
   * The listener receives the bound item, which is null if nothing has been bound.
   */
  private void onLongClickMessage() {
    if (onActionListener != null) {
      onActionListener.onLongClick(itemData);
    }
  }

  /**
   * Opens the participants screen with the admin flag for the current user and a member count. The
   * count is the length of the cached chat's users array plus the pending contacts count; for
   * example, 3 users and 2 pending gives "5". When no cached chat exists, "" is passed instead.
   */
  private void onClickManagePending() {

    // Go to group participants
    boolean isAdmin = DataAccessLayerChats.isUserAdmin(this.chatId, UtilsUser.getUserId());
    JSONObject jsonObjectChat = DataAccessLayerChats.getDataFromCache(this.chatId);
    String chatContactsCount = "";
    if (jsonObjectChat != null) {
      int membersCount = 0;
      membersCount += jsonObjectChat.optJSONArray("users").length();
      membersCount += DataAccessLayerChats.getChatPendingContactsCount(this.chatId);
      // Concatenating with "" turns the int into the string form the participants screen takes.
      chatContactsCount = membersCount + "";
    }
    UtilsGoToActivity.goToActivityGroupInfoParticipants(context, this.chatId, chatContactsCount, isAdmin);

    // Track action
    UtilsTracking.sendGAEvent(context, "ui_action_GroupChatSilaWelcomeMsg", "ReviewPending", "", (long) 0);
  }

  /**
   * Opens the invite link options for chatId and tracks InviteViaLink under the same category as
   * the ReviewPending action.
   */
  private void onClickInviteLink() {

    // Go to invite link options
    UtilsGoToActivity.goToActivityInviteLinkOptions(context, chatId);

    // Track action
    UtilsTracking.sendGAEvent(context, "ui_action_GroupChatSilaWelcomeMsg", "InviteViaLink", "", (long) 0);
  }
}
