/*
 * Renders the system message that appears in a chat after a group or channel is created, picking
 * its message text and two button labels from the chatCreateType field nested inside the item's
 * media JSON. A list binds each row through setItemData. That method parses media and then
 * groupInfo, looks up strings through three lookup methods keyed by type, and updates the message
 * view and both buttons; an empty label hides its button. The checked flag is kept in a field and
 * mirrored by the visibility of a cover layout. Long clicks hand the bound item to the listener.
 * The two buttons open the group info or invite link screen for the stored chatId, then send a
 * tracking event whose category depends on whether the type is one of the two channel types.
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

/**
 * Implements Checkable so the cover overlay can show selection, and ComponentListViewDataItem so a
 * list can bind, reset and read back the JSON item behind each row.
 */
public class ComponentChatSystemMessageChatCreateMembersClient extends RelativeLayout implements Checkable, ComponentListViewDataItem {

  /**
   * Resolves to this class's simple name through the enclosing class of an anonymous subclass, so
   * no name literal has to be kept in step with the class name.
   */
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
  private Button buttonManageGroup;
  private Button buttonShareGroup;
  private Space spaceBubbleTop;

  /**
   * Overlay that setChecked switches between VISIBLE when checked and GONE otherwise.
   */
  private RelativeLayout layoutCover;
  private boolean isChecked;

  // Listener
  private OnActionListener onActionListener;

  // Data
  private String chatId;
  /**
   * Last item passed to setItemData, and null before that. resetItemData does not clear it, so
   * getItemData and long clicks still see the old item after a reset.
   */
  private JSONObject itemData;

  // -----------------------------------------------------------------------------------------------------------------------------------------------
  // CONSTRUCTORS
  // -----------------------------------------------------------------------------------------------------------------------------------------------

  public ComponentChatSystemMessageChatCreateMembersClient(Context context) {
    // Every constructor chains to the three-argument one, so init runs exactly once whichever
    // constructor the inflater or caller uses.
    this(context, null, 0);
  }

  public ComponentChatSystemMessageChatCreateMembersClient(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ComponentChatSystemMessageChatCreateMembersClient(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    // Initialize the view
    init(context, attrs, defStyle);
  }

  /**
   * Inflates the layout and looks up its child views. Outside the layout editor it then clears
   * state and wires the listeners; the lookups must come first because setChecked and the
   * listeners use those fields.
   */
  public void init(Context context, AttributeSet attrs, int defStyle) {

    // Initialize vars
    this.context = context;
    this.onActionListener = null;

    // Inflate the view
    LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Passing true attaches the inflated views as children of this layout, which is why
    // findViewById on this view can find them next.
    layoutInflater.inflate(R.layout.component_chat_system_message_chat_create_members_client, this, true);

    // Get references
    layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
    layoutContent = (RelativeLayout) findViewById(R.id.layoutContent);
    textViewTitle = (TextView) findViewById(R.id.textViewTitle);
    textViewMessage = (TextView) findViewById(R.id.textViewMessage);
    layoutCover = (RelativeLayout) findViewById(R.id.layoutCover);
    buttonManageGroup = (Button) findViewById(R.id.buttonManageGroup);
    buttonShareGroup = (Button) findViewById(R.id.buttonShareGroup);
    spaceBubbleTop = (Space) findViewById(R.id.spaceBubbleTop);

    // Code to execute only if is not in edit mode
    if (isInEditMode()) {
      // In the layout editor, stop after the lookups, so the cover and the listeners are only set
      // up at runtime.
      return;
    }

    // Initialize data
    itemData = null;
    isChecked = false;
    // Called, and not just the field assignment, so the cover starts hidden and the drawable state
    // is refreshed to match.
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
    // Registering a listener makes the cover clickable, so while it is visible it takes the taps
    // that would otherwise reach the views beneath it.
    layoutCover.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        onClickMessage();
      }
    });
    buttonManageGroup.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        onClickManageGroup();
      }
    });
    buttonShareGroup.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        onClickShareGroup();
      }
    });
  }

  /**
   * Expects a non-null item, because it dereferences the item at once. It stores the item and
   * chatId, which the button handlers use later.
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
    // media holds its value as JSON text, so it is parsed in two stages, first media and then its
    // groupInfo string. A missing key falls back to the text "{}" at each stage.
    JSONObject jsonObjectGroupInfo = UtilsJSON.createJSONObject(jsonObjectMedia.optString("groupInfo", "{}"));
    String action = jsonObjectGroupInfo.optString("action");
    String name = jsonObjectGroupInfo.optString("name");
    String icon = jsonObjectGroupInfo.optString("icon");
    JSONArray users = jsonObjectGroupInfo.optJSONArray("users");
    String description = jsonObjectGroupInfo.optString("description", "");
    // A missing type defaults to "private". Traced through the lookups, that gives the private
    // message text and non-empty labels for both buttons, so both buttons show.
    String chatCreateType = jsonObjectGroupInfo.optString("chatCreateType", "private");

    // Status
    boolean isChecked = this.itemData.optBoolean("isChecked");

    // Format data
    String message = getTextMessage(chatCreateType);
    // For example, "publicChannelCreatedByClient" gives an empty manage label, which hides that
    // button, and the channel share label for the share button.
    String manageGroup = getTextManageGroup(chatCreateType);
    String shareGroup = getTextShareGroup(chatCreateType);

    // Update UI
    setMessage(message);
    setButtonManageGroupText(manageGroup);
    setButtonShareGroupText(shareGroup);
    // Taken from the item, so a recycled row shows this item's selection and not the previous
    // item's.
    setChecked(isChecked);
  }

  /**
   * Clears chatId and unchecks the row. It leaves itemData, the texts and the button visibility as
   * they were until the next setItemData.
   */
  @Override
  public void resetItemData() {

    // Initialize data
    this.chatId = "";

    // Update UI
    setChecked(false);
  }

  @Override
  public JSONObject getItemData() {
    return itemData;
  }

  /**
   * Stores the flag and shows the cover only when checked. It then refreshes the drawable state so
   * drawables that depend on state redraw for the new value.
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
    // Goes through setChecked so the cover visibility stays in step with the flag.
    setChecked(!isChecked());
  }

  @Override
  public void setOnActionListener(OnActionListener onActionListener) {
    this.onActionListener = onActionListener;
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
   * Empty text hides the button. Non-empty text shows it again.
   */
  public void setButtonManageGroupText(String text) {
    this.buttonManageGroup.setText(text);
    if (text.length() == 0) {
      this.buttonManageGroup.setVisibility(GONE);
    } else {
      this.buttonManageGroup.setVisibility(VISIBLE);
    }
  }

  /**
   * Same visibility rule as the manage button. The share lookup has a non-empty label for all four
   * known types, so this button hides only for a type outside the lookup table.
   */
  public void setButtonShareGroupText(String text) {
    this.buttonShareGroup.setText(text);
    if (text.length() == 0) {
      this.buttonShareGroup.setVisibility(GONE);
    } else {
      this.buttonShareGroup.setVisibility(VISIBLE);
    }
  }

  // -----------------------------------------------------------------------------------------------------------------------------------------------
  // ACTION METHODS
  // -----------------------------------------------------------------------------------------------------------------------------------------------

  private void onClickMessage() {
    // Do nothing
  }

  /**
   * Hands the listener the bound item, which is null if setItemData has never run.
   */
  private void onLongClickMessage() {
    if (onActionListener != null) {
      onActionListener.onLongClick(itemData);
    }
  }

  /**
   * Uses the chatId from the last setItemData, which is "" after resetItemData and null before any
   * binding.
   */
  private void onClickManageGroup() {

    // Go to group info
    UtilsGoToActivity.goToActivityGroupInfo(context, chatId);

    // Track action
    String chatCreateType = getGroupCreateType();
    // The type is read again from itemData through getGroupCreateType, which defaults to "" and
    // not "private", so an item without a type is tracked under the group category.
    if (chatCreateType.equals("publicChannelCreatedByClient") || chatCreateType.equals("privateChannelCreatedByClient")) {
      UtilsTracking.sendGAEvent(context, "ui_action_ChannelChatSilaWelcomeMsg", "ManageGroup", "", (long) 0);
    } else {
      UtilsTracking.sendGAEvent(context, "ui_action_GroupChatSilaWelcomeMsg", "ManageGroup", "", (long) 0);
    }
  }

  /**
   * Same flow as onClickManageGroup: it opens a screen for chatId, then tracks the InviteViaLink
   * action under the channel or group category.
   */
  private void onClickShareGroup() {

    // Go to invite link options
    UtilsGoToActivity.goToActivityInviteLinkOptions(context, chatId);

    // Track action
    String chatCreateType = getGroupCreateType();
    if (chatCreateType.equals("publicChannelCreatedByClient") || chatCreateType.equals("privateChannelCreatedByClient")) {
      UtilsTracking.sendGAEvent(context, "ui_action_ChannelChatSilaWelcomeMsg", "InviteViaLink", "", (long) 0);
    } else {
      UtilsTracking.sendGAEvent(context, "ui_action_GroupChatSilaWelcomeMsg", "InviteViaLink", "", (long) 0);
    }
  }

  // -----------------------------------------------------------------------------------------------------------------------------------------------
  // AUXILIAR METHODS
  // -----------------------------------------------------------------------------------------------------------------------------------------------

  private String getTextMessage(String chatCreateType) {

    // Initialize data
    String message = "";
    // Builds a small lookup table from string resources on every call. optString returns "" for a
    // type not in the table, so an unknown type leaves the message view blank.
    JSONObject jsonObjectTexts = new JSONObject();

    // Set texts
    UtilsJSON.JSONObjectPut(jsonObjectTexts, "public", this.context.getResources().getString(R.string.chat_component_system_message_chat_create_members_text_public));
    UtilsJSON.JSONObjectPut(jsonObjectTexts, "private", this.context.getResources().getString(R.string.chat_component_system_message_chat_create_members_text_private));
    UtilsJSON.JSONObjectPut(jsonObjectTexts, "publicChannelCreatedByClient", this.context.getResources().getString(R.string.chat_component_system_message_chat_create_members_text_channel_public));
    UtilsJSON.JSONObjectPut(jsonObjectTexts, "privateChannelCreatedByClient", this.context.getResources().getString(R.string.chat_component_system_message_chat_create_members_text_channel_private));

    // Get text
    message = jsonObjectTexts.optString(chatCreateType);

    return message;
  }

  private String getTextManageGroup(String chatCreateType) {

    // Initialize data
    String message = "";
    JSONObject jsonObjectTexts = new JSONObject();

    // Set texts
    UtilsJSON.JSONObjectPut(jsonObjectTexts, "public", this.context.getResources().getString(R.string.chat_component_system_message_chat_create_members_button_manage_group));
    UtilsJSON.JSONObjectPut(jsonObjectTexts, "private", this.context.getResources().getString(R.string.chat_component_system_message_chat_create_members_button_manage_group));
    // Both channel types map to an empty label, which hides the manage button through
    // setButtonManageGroupText.
    UtilsJSON.JSONObjectPut(jsonObjectTexts, "publicChannelCreatedByClient", "");
    UtilsJSON.JSONObjectPut(jsonObjectTexts, "privateChannelCreatedByClient", "");

    // Get text
    message = jsonObjectTexts.optString(chatCreateType);

    return message;
  }

  private String getTextShareGroup(String chatCreateType) {

    // Initialize data
    String message = "";
    JSONObject jsonObjectTexts = new JSONObject();

    // Set texts
    UtilsJSON.JSONObjectPut(jsonObjectTexts, "public", this.context.getResources().getString(R.string.chat_component_system_message_chat_create_members_button_share_group));
    UtilsJSON.JSONObjectPut(jsonObjectTexts, "private", this.context.getResources().getString(R.string.chat_component_system_message_chat_create_members_button_share_group));
    // Both channel types share one label, and the two group types share another.
    UtilsJSON.JSONObjectPut(jsonObjectTexts, "publicChannelCreatedByClient", this.context.getResources().getString(R.string.chat_component_system_message_chat_create_members_button_channel_share_channel));
    UtilsJSON.JSONObjectPut(jsonObjectTexts, "privateChannelCreatedByClient", this.context.getResources().getString(R.string.chat_component_system_message_chat_create_members_button_channel_share_channel));

    // Get text
    message = jsonObjectTexts.optString(chatCreateType);

    return message;
  }

  /**
   * Re-parses media and groupInfo from the stored item. It returns "" when no item is bound or
   * when the item has no type.
   */
  private String getGroupCreateType() {

    // Initialize return data
    String chatCreateType = "";

    // Get data
    if (itemData != null) {

      // Get group info
      JSONObject jsonObjectMedia = UtilsJSON.createJSONObject(itemData.optString("media", "{}"));
      JSONObject jsonObjectGroupInfo = UtilsJSON.createJSONObject(jsonObjectMedia.optString("groupInfo", "{}"));
      chatCreateType = jsonObjectGroupInfo.optString("chatCreateType");
    }

    return chatCreateType;
  }
}
