/*
 * Shows a group chat's name, icon, member list and creator line, and lets group admins edit them.
 * On every resume, refreshData fetches the chat through DataAccessLayerChats in a Promise chain
 * and posts the result to the UI thread, which fills adapterData, the header fields and the
 * admin-only controls. Renaming, uploading an icon, changing admins and removing a member first
 * update local state or views, then send a DataAccessLayerChatUpdate call in a Promise whose
 * result is not awaited. Exiting the group sends DataAccessLayerChatExit, deletes the chat's local
 * database rows, media folder and presence entry, then returns to the home screen. promiseGetData
 * guards refreshData so that only one load runs at a time.
 */
package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.groupInfo.ComponentGroupInfoItem;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.listView.ComponentListViewBlank;
import com.nordero.chat.Components.listView.ComponentListViewLoading;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.misc.ComponentIconUser;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.popups.ComponentPopupGeneral;
import com.nordero.chat.Components.popups.ComponentPopupUserPicture;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatExit;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatUpdate;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.DataBase.DataBaseChat;
import com.nordero.chat.DataBase.DataBaseReceivedMessages;
import com.nordero.chat.Firebase.Presence;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Misc.RunnableArgs;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.PubSub.PubSubRunnable;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsFile;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsMedia;
import com.nordero.chat.Utils.UtilsPictureAdd;
import com.nordero.chat.Utils.UtilsTracking;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("ConstantConditions")
public class ActivityGroupInfo extends Activity {

  private final static String TAG = "ActivityGroupInfo";

  /**
   * Set to the activity itself in init; helpers receive it, and refreshData casts it back to
   * Activity to reach runOnUiThread.
   */
  private Context context;

  private RelativeLayout layoutMain;
  private RelativeLayout layoutGroupInfo;
  private RelativeLayout layoutProgressBar;
  private ComponentIconUser componentIconUserGroup;
  private ComponentMenuBar componentMenuBar;
  private ComponentListView componentListView;
  private EditText editTextGroupName;
  private TextView textViewNumberOfParticipants;
  private SwitchCompat switchMuteGroup;
  private RelativeLayout layoutAddMember;
  private RelativeLayout layoutExitGroup;
  private ImageView imageViewEditIcon;
  private ImageView imageButtonEditName;
  private TextView textViewCreatedBy;

  /**
   * Reads its rows from adapterData by index, so whoever replaces or edits adapterData must call
   * notifyDataSetChanged afterwards.
   */
  private BaseAdapter baseAdapter;
  /**
   * Array of member JSONObjects holding at least "userId" and "isAdmin"; it is replaced wholesale
   * by refreshData and by member removal.
   */
  private JSONArray adapterData;
  /**
   * Non-null while a load started by refreshData is running; it is reset to null on the UI thread
   * when the load fills the screen or ends without a chat.
   */
  private Promise promiseGetData;

  private String chatId;
  /**
   * groupName and groupIcon hold the last values loaded or sent, so an edit that matches them is
   * not sent again; init sets both to "" so the equals calls have a non-null receiver before the
   * first load.
   */
  private String groupName;
  private String groupIcon;
  /**
   * Whether the signed-in user is an admin of this chat, taken from the "isAdmin" flag of their
   * own member entry.
   */
  private boolean isGroupAdmin;
  /**
   * Shared finish handler for icon uploads, used by both picture popups (edit icon button and tap
   * on an empty icon).
   */
  private PubSubRunnable pubSubRunnableGroupPhotoUploadFinished;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The no-title feature must be requested before setContentView, which init calls next.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    init();
  }

  public void init() {

    context = this;

    // The layout must be inflated before the findViewById lookups below, or they return null.
    setContentView(R.layout.activity_group_info);

    layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
    layoutGroupInfo = (RelativeLayout) findViewById(R.id.layoutGroupInfo);
    componentMenuBar = (ComponentMenuBar) findViewById(R.id.componentMenuBar);
    componentListView = (ComponentListView) findViewById(R.id.componentListView);
    editTextGroupName = (EditText)findViewById(R.id.editTextGroupName);
    componentIconUserGroup = (ComponentIconUser) findViewById(R.id.componentIconUserGroup);
    textViewNumberOfParticipants = (TextView)findViewById(R.id.textViewNumberOfParticipants);
    layoutProgressBar = (RelativeLayout)findViewById(R.id.layoutProgressBar);
    switchMuteGroup = (SwitchCompat)findViewById(R.id.switchMuteGroup);
    layoutAddMember = (RelativeLayout)findViewById(R.id.layoutAddMember);
    layoutExitGroup = (RelativeLayout)findViewById(R.id.layoutExitGroup);
    imageViewEditIcon = (ImageView)findViewById(R.id.imageViewEditIcon);
    imageButtonEditName = (ImageView)findViewById(R.id.imageButtonEditName);
    textViewCreatedBy = (TextView)findViewById(R.id.textViewCreatedBy);

    Utils.makeBottomLayoutFloatOverSoftKeyboard(context, layoutMain);
    Utils.fixStatusBarHeight(context, layoutMain);

    // Chat id from the launching intent; every server update, the load in refreshData and
    // deleteChat use it.
    chatId = getIntent().getStringExtra("chatId");

    editTextGroupName.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {

        // Enter is consumed for key-down and key-up, so it never reaches the field as a line
        // break; saving is handled by the editor action listener below.
        boolean consumed = keyCode == KeyEvent.KEYCODE_ENTER;
        return consumed;
      }
    });

    editTextGroupName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean consumed = false;
        // DONE and UNSPECIFIED both save, so a keyboard that reports no specific action still
        // commits the name.
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
          Utils.setKeyboardVisible(context, editTextGroupName, false);
          editTextGroupName.clearFocus();
          String currentGroupName = editTextGroupName.getText().toString().trim();
          // Only a changed, non-blank trimmed name is sent: with groupName "Team", typing "  Team
          // " trims to "Team" and sends nothing, and an all-space entry sends nothing.
          if (!groupName.equals(currentGroupName) && currentGroupName.length() > 0) {
            new Promise()
            .then(new PromiseRunnableThen() {
              @Override
              public Object run(Object[] arg) throws Exception {
                DataAccessLayerChatUpdate.getData(
                        chatId,
                        DataAccessLayerChatUpdate.ChatUpdateMethod.UPDATE_NAME,
                        UtilsJSON.createJSONArrayFromList(currentGroupName)
                );
                // Assigned after the update call returns, so if getData throws, groupName keeps
                // the old value and the same text can be sent again.
                groupName = currentGroupName;
                return null;
              }
            })
            .fulfill(null);
            // The tracking event is sent as soon as the update is queued, not after the server
            // answers.
            UtilsTracking.sendGAEvent(context, "ui_action_GroupInfo", "EditGroupname", "", 0);
          }
          consumed = true;
        }
        return consumed;
      }
    });

    imageViewEditIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Utils.setKeyboardVisible(context, editTextGroupName, false);
        editTextGroupName.clearFocus();
        // The picture popup is opened from the Runnable handed to the shake helper, not directly
        // from the click.
        Utils.performAnimationShake(componentIconUserGroup, null, new Runnable() {
          @Override
          public void run() {
            String title = context.getString(R.string.user_pictures_popup_add_profile_title);
            String iconUrl = componentIconUserGroup.getIconUrl();
            boolean isIconEmpty = (iconUrl == null || iconUrl.length() == 0);
            // The fifth argument tells the popup whether an icon is already set; "EditGroupInfo"
            // is the same origin tag given to UtilsPictureAdd.onBackPressed, and the last two
            // callbacks run when an upload starts and when it finishes.
            UtilsPictureAdd.showPopup(
                    context,
                    title,
                    true,
                    true,
                    isIconEmpty,
                    "EditGroupInfo",
                    new RunnableArgs() {
                      @Override
                      public void run(Object... args) {
                        // The start callback shows the progress bar through runOnUiThread, so it
                        // works whatever thread the callback runs on.
                        runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                            layoutProgressBar.setVisibility(View.VISIBLE);
                          }
                        });
                      }
                    },
                    new RunnableArgs() {
                      @Override
                      public void run(Object... args) {
                        // The first callback argument is the upload result, handed on to the
                        // shared finish handler.
                        pubSubRunnableGroupPhotoUploadFinished.run(args[0]);
                      }
                    }
            );
          }
        });
        UtilsTracking.sendGAEvent(context, "ui_action_GroupInfo", "EditGroupPicture", "", 0);
      }
    });

    imageButtonEditName.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Utils.setKeyboardVisible(context, editTextGroupName, true);
        editTextGroupName.requestFocus();
        editTextGroupName.setSelection(editTextGroupName.getText().length());
        UtilsTracking.sendGAEvent(context, "ui_action_GroupInfo", "EditGroupname", "", 0);
      }
    });

    pubSubRunnableGroupPhotoUploadFinished = new PubSubRunnable() {
      @Override
      public void run(Object arg) {
        // Only a JSONObject result is handled; the progress bar is hidden in that case whether or
        // not it carries a "url".
        if (arg != null && arg instanceof JSONObject) {
          // The null fallback makes a missing "url" leave the icon and groupIcon untouched.
          String iconUrl = ((JSONObject)arg).optString("url", null);
          if (iconUrl != null) {
            // The new icon is shown right away, before the server is told about it.
            componentIconUserGroup.setIconUrl(iconUrl);
            // Uploading the icon already in use sends no UPDATE_ICON request.
            if (!groupIcon.equals(iconUrl)) {
              new Promise()
              .then(new PromiseRunnableThen() {
                @Override
                public Object run(Object[] arg) throws Exception {
                  DataAccessLayerChatUpdate.getData(
                          chatId,
                          DataAccessLayerChatUpdate.ChatUpdateMethod.UPDATE_ICON,
                          UtilsJSON.createJSONArrayFromList(iconUrl)
                  );
                  // Updated after the request so the next upload is compared against this url.
                  groupIcon = iconUrl;
                  return null;
                }
              })
              .fulfill(null);
            }
          }
          // Posted to the UI thread because this handler can be called from the upload's callback
          // thread.
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              layoutProgressBar.setVisibility(View.GONE);
            }
          });
        }
      }
    };

    switchMuteGroup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      }
    });

    layoutAddMember.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onClickButtonAddMemeber();
      }
    });

    layoutExitGroup.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onClickButtonExitGroup();
      }
    });

    // Reset before the first load; refreshData replaces these with server values.
    groupName = "";
    groupIcon = "";
    isGroupAdmin = false;

    // Group details stay hidden until refreshData has data. The participant count uses INVISIBLE
    // so its space is kept while waiting.
    layoutGroupInfo.setVisibility(View.GONE);
    textViewNumberOfParticipants.setVisibility(View.INVISIBLE);
    // The adapter must exist before onResume calls refreshData, which calls notifyDataSetChanged
    // on it.
    prepareAdapter();

  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Reloading on every resume brings in member changes made in the update-members screen.
    editTextGroupName.clearFocus();
    refreshData();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Results of picture picks started by UtilsPictureAdd are passed back to it for handling.
    UtilsPictureAdd.activityResult(context, requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {

    // Back goes to UtilsPictureAdd first for the "EditGroupInfo" popup; if it does not handle it,
    // an open popup is closed, and only otherwise does the activity finish with its transition.
    if (!UtilsPictureAdd.onBackPressed(context, "EditGroupInfo")) {
      if (ComponentPopup.isVisible()) {
        ComponentPopup.hide();
      } else {
        finish();
        UtilsGoToActivity.setActivityTransition(context);
      }
    }
  }

  private void prepareAdapter() {

    // Pull-to-refresh at the top is off; the list reloads only through refreshData on resume.
    componentListView.setRefreshingTopEnabled(false);

    adapterData = new JSONArray();
    promiseGetData = null;

    baseAdapter = new BaseAdapter() {

      @Override
      public int getCount() {
        int count = adapterData.length();
        return count;
      }

      @Override
      public Object getItem(int position) {
        return null;
      }

      @Override
      public long getItemId(int position) {
        return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {

        View resultView;

        // A recycled loading or blank view is not reused as a member row; a new blank view is
        // returned in its place.
        if (convertView instanceof ComponentListViewLoading || convertView instanceof ComponentListViewBlank) {

          resultView = new ComponentListViewBlank(parent.getContext());

        } else {

          View view = convertView;
          if (view == null) {
            view = new ComponentGroupInfoItem(parent.getContext());
          }

          final ComponentGroupInfoItem componentGroupInfoItem = (ComponentGroupInfoItem) view;

          final JSONObject item = adapterData.optJSONObject(position);

          componentGroupInfoItem.setOrigin("EditGroupInfo");
          componentGroupInfoItem.setGoogleAnalyticsCategory("ui_action_GroupInfo");
          componentGroupInfoItem.setSearchBar(componentMenuBar);
          // Recycled rows are reset before the new member is set, so fields from the previous
          // member do not linger.
          componentGroupInfoItem.resetItemData();


          componentGroupInfoItem.setItemData(item);
          componentGroupInfoItem.setOnActionListener(new ComponentGroupInfoItem.OnActionListener() {
            @Override
            public void onLongClick(View view, JSONObject itemData) {
              if (itemData != null) {
                String userId = itemData.optString("userId");
                // Long-pressing your own row opens no menu; other members get the actions menu.
                if (!userId.equals(Globals.userId)) {
                  onLongClickMenu(view, itemData);
                }
              }
            }
          });

          resultView = view;

        }

        return resultView;
      }

    };

    componentListView.setAdapter(baseAdapter);

  }

  private void updateNumberOfParticipants() {
    String text = getResources().getString(R.string.activity_group_add_details_number_of_participants);
    // The placeholder is replaced with the member count, so with 5 entries
    // "%%numberOfSelectedParticipants%%" becomes "5"; the % signs have no special meaning in the
    // pattern, so it matches literally.
    text = text.replaceAll("%%numberOfSelectedParticipants%%", "" + adapterData.length());
    textViewNumberOfParticipants.setText(text);
    textViewNumberOfParticipants.setVisibility(View.VISIBLE);
  }

  private void refreshData() {
    // A new load starts only when none is running and no image upload is in progress.
    if (promiseGetData == null && !UtilsPictureAdd.isUploadingImageInProgress) {
      layoutProgressBar.setVisibility(View.VISIBLE);
      // Notifying now makes the list redraw from the current adapterData while the progress bar
      // shows.
      baseAdapter.notifyDataSetChanged();
      promiseGetData = new Promise()
          .then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
              // The response becomes arg[0] of the next step.
              JSONObject response = DataAccessLayerChats.getData(chatId, false);
              return response;
            }
          })
          .then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
              JSONArray chats = ((JSONObject)arg[0]).optJSONArray("chats");
              // Only the first entry of "chats" is used. A missing "chats" array gives null, and
              // the next step then only ends the load.
              JSONObject chat = (chats == null) ? null : chats.optJSONObject(0);
              return chat;
            }
          })
          .then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
              final JSONObject chatInfo = (JSONObject) arg[0];
              // promiseGetData is cleared after the UI has been filled, or when the load ends
              // without data. That is what lets a later refreshData start a new load.
              if (chatInfo != null) {
                final String groupCreatedAt = chatInfo.optString("createdAt");
                final String groupCreatedBy = chatInfo.optString("createdBy");
                // The return value is not used; updateCreatedByText later reads the creator's data
                // with DataAccessLayerUsers.getDataFromCache.
                DataAccessLayerUsers.getData(groupCreatedBy, true);
                final JSONArray adapterDataTemp = chatInfo.optJSONArray("users");
                // The admin flag is worked out here, before the UI step below reads it.
                isGroupAdmin = isMyUserAdmin(adapterDataTemp);
                Activity activity = (Activity)context;
                activity.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    // adapterData is swapped on the UI thread, the same thread the adapter reads
                    // it on.
                    adapterData = adapterDataTemp;
                    baseAdapter.notifyDataSetChanged();
                    groupName = chatInfo.optString("name", "");
                    editTextGroupName.setText(groupName);
                    groupIcon = chatInfo.optString("icon", "");
                    componentIconUserGroup.setIconUrl(groupIcon);
                    updateNumberOfParticipants();
                    updateAdminPrivileges(isGroupAdmin);
                    updateCreatedByText(groupCreatedBy, groupCreatedAt);
                    layoutProgressBar.setVisibility(View.GONE);
                    layoutGroupInfo.setVisibility(View.VISIBLE);
                    promiseGetData = null;
                  }
                });
              } else {
                clearGetData();
              }
              return null;
            }
          }).fulfill(null);
    }
  }

  /**
   * Ends a load that produced no chat: hides the progress bar and frees promiseGetData on the UI
   * thread, so the next refreshData can run.
   */
  private void clearGetData() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        layoutProgressBar.setVisibility(View.GONE);
        promiseGetData = null;
      }
    });
  }

  /**
   * Turns member objects into a flat array of ids, e.g. [{"userId":"a"},{"userId":"b"}] gives
   * ["a","b"]; null or empty input gives an empty array.
   */
  private JSONArray prepareGroupUsers(JSONArray data) {
    JSONArray users = new JSONArray();
    if (data != null && data.length() != 0) {
      for (int i = 0; i < data.length(); i++) {
        String userId = data.optJSONObject(i).optString("userId");
        users.put(userId);
      }
    }
    return users;
  }

  /**
   * The first entry whose "userId" equals Globals.userId decides the result, using its "isAdmin"
   * flag (false when missing); when there is no such entry the result is false.
   */
  private boolean isMyUserAdmin(JSONArray data) {
    boolean isAdmin = false;
    if (data != null && data.length() != 0) {
      for (int i = 0; i < data.length(); i++) {
        JSONObject item = data.optJSONObject(i);
        String userId = item.optString("userId");
        if (userId.equals(Globals.userId)) {
          isAdmin = item.optBoolean("isAdmin", false);
          break;
        }
      }
    }
    return isAdmin;
  }

  /**
   * Builds the member menu from R.menu.popup_menu_group_info_item; an entry with no "userId" gets
   * no menu.
   */
  private void onLongClickMenu(View view, final JSONObject itemData) {
    PopupMenu popupMenu = new PopupMenu(context, view);
    popupMenu.inflate(R.menu.popup_menu_group_info_item);

    final String userId = itemData.optString("userId", "");
    if (userId.length() != 0) {
      // Non-admins see none of the set-admin, remove-admin or remove items. Admins see set-admin
      // or remove-admin depending on the target's current flag, plus remove.
      if (!isGroupAdmin) {
        popupMenu.getMenu().findItem(R.id.popup_menu_item_set_admin).setVisible(false);
        popupMenu.getMenu().findItem(R.id.popup_menu_item_remove_admin).setVisible(false);
        popupMenu.getMenu().findItem(R.id.popup_menu_item_remove_from_group).setVisible(false);
      } else {
        boolean isUserAdmin = itemData.optBoolean("isAdmin", false);
        popupMenu.getMenu().findItem(R.id.popup_menu_item_set_admin).setVisible(!isUserAdmin);
        popupMenu.getMenu().findItem(R.id.popup_menu_item_remove_admin).setVisible(isUserAdmin);
        popupMenu.getMenu().findItem(R.id.popup_menu_item_remove_from_group).setVisible(true);
      }
      popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
          // Unknown item ids return false so the click is not marked as handled.
          boolean handled = true;
          switch (item.getItemId()) {
            case R.id.popup_menu_item_view:
              onClickMenuView(userId);
              break;
            case R.id.popup_menu_item_set_admin:
              onClickMenuSetAdmin(itemData);
              break;
            case R.id.popup_menu_item_remove_admin:
              onClickMenuRemoveAdmin(itemData);
              break;
            case R.id.popup_menu_item_remove_from_group:
              onClickMenuRemoveFromGroup(userId);
              break;
            default:
              handled = false;
              break;
          }
          return handled;
        }
      });
      popupMenu.show();
    }
  }

  private void onClickMenuMessage() {
  }

  private void onClickMenuView(String userId) {
    UtilsGoToActivity.goToActivityUserProfile(context, userId, "", "");
    UtilsTracking.sendGAEvent(context, "ui_action_GroupInfoMembersMenu", "ViewUserProfile", "", 0);
  }

  private void onClickMenuSetAdmin(JSONObject itemData) {
    setUserIsAdmin(itemData, true);
    UtilsTracking.sendGAEvent(context, "ui_action_GroupInfoMembersMenu", "SetAdmin", "", 0);
  }

  private void onClickMenuRemoveAdmin(JSONObject itemData) {
    setUserIsAdmin(itemData, false);
    UtilsTracking.sendGAEvent(context, "ui_action_GroupInfoMembersMenu", "RemoveAdmin", "", 0);
  }

  /**
   * Removes the first entry with this id from adapterData, refreshes the list and count, then
   * sends UPDATE_REMOVE_USER; if no entry matches, the list is unchanged but the request is still
   * sent.
   */
  private void onClickMenuRemoveFromGroup(String userId) {
    for(int i = 0 ; i < adapterData.length(); i++) {
      String currentUserId = adapterData.optJSONObject(i).optString("userId");
      if (userId.equals(currentUserId)) {
        adapterData = UtilsJSON.JSONArrayRemove(adapterData, i);
        break;
      }
    }
    baseAdapter.notifyDataSetChanged();
    updateNumberOfParticipants();
    new Promise()
    .then(new PromiseRunnableThen() {
      @Override
      public Object run(Object[] arg) throws Exception {
        DataAccessLayerChatUpdate.getData(
                chatId,
                DataAccessLayerChatUpdate.ChatUpdateMethod.UPDATE_REMOVE_USER,
                UtilsJSON.createJSONArrayFromList(userId)
        );
        return null;
      }
    })
    .fulfill(null);
    UtilsTracking.sendGAEvent(context, "ui_action_GroupInfoMembersMenu", "RemoveFromGroup", "", 0);
  }

  /**
   * Finds the member in the current adapterData by userId and writes the new "isAdmin" flag there,
   * so the row and the next menu for that member reflect it before the server answers.
   */
  private void setUserIsAdmin(JSONObject item, final boolean isAdmin) {

    JSONObject itemData = null;
    String userId = item.optString("userId");

    for(int i = 0 ; i < adapterData.length(); i++) {
      JSONObject currentItem = adapterData.optJSONObject(i);
      String currentUserId = currentItem.optString("userId");
      if (userId.equals(currentUserId)) {
        itemData = currentItem;
        break;
      }
    }

    UtilsJSON.JSONObjectPut(itemData, "isAdmin", isAdmin);
    baseAdapter.notifyDataSetChanged();

    // Final copy so the Promise step can capture the id.
    final String finalUserId = userId;

    new Promise()
    .then(new PromiseRunnableThen() {
      @Override
      public Object run(Object[] arg) throws Exception {
        // true sends UPDATE_ADD_ADMIN, false sends UPDATE_REMOVE_ADMIN, each with a one-element
        // array holding the member id.
        DataAccessLayerChatUpdate.ChatUpdateMethod method = (isAdmin) ?
                DataAccessLayerChatUpdate.ChatUpdateMethod.UPDATE_ADD_ADMIN :
                DataAccessLayerChatUpdate.ChatUpdateMethod.UPDATE_REMOVE_ADMIN;
        DataAccessLayerChatUpdate.getData(
                chatId,
                method,
                UtilsJSON.createJSONArrayFromList(finalUserId)
        );
        return null;
      }
    })
    .fulfill(null);
  }

  /**
   * The parameter shadows the field of the same name; callers pass the value that refreshData just
   * computed.
   */
  private void updateAdminPrivileges(boolean isGroupAdmin) {

    // Non-admins cannot type in the name field, and the edit buttons and add-member row are hidden
    // from them.
    editTextGroupName.setEnabled(isGroupAdmin);

    if (!isGroupAdmin) {
      // Clearing the listener stops taps on the icon for non-admins.
      componentIconUserGroup.setOnClickListener(null);
      layoutAddMember.setVisibility(View.GONE);
      imageViewEditIcon.setVisibility(View.GONE);
      imageButtonEditName.setVisibility(View.GONE);
    } else {
      layoutAddMember.setVisibility(View.VISIBLE);
      imageViewEditIcon.setVisibility(View.VISIBLE);
      imageButtonEditName.setVisibility(View.VISIBLE);
      componentIconUserGroup.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Utils.setKeyboardVisible(context, editTextGroupName, false);
          editTextGroupName.clearFocus();
          final String iconUrl = componentIconUserGroup.getIconUrl();
          // With no icon set, a tap opens the add-picture popup as the edit button does; with an
          // icon set, it opens the full-size picture view.
          if (iconUrl == null || iconUrl.length() == 0) {
            Utils.performAnimationShake(componentIconUserGroup, null, new Runnable() {
              @Override
              public void run() {
                String title = context.getString(R.string.user_pictures_popup_add_profile_title);
                String iconUrl = componentIconUserGroup.getIconUrl();
                boolean isIconEmpty = (iconUrl == null || iconUrl.length() == 0);
                UtilsPictureAdd.showPopup(
                        context,
                        title,
                        true,
                        true,
                        isIconEmpty,
                        "EditGroupInfo",
                        new RunnableArgs() {
                          @Override
                          public void run(Object... args) {
                            runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                layoutProgressBar.setVisibility(View.VISIBLE);
                              }
                            });
                          }
                        },
                        new RunnableArgs() {
                          @Override
                          public void run(Object... args) {
                            pubSubRunnableGroupPhotoUploadFinished.run(args[0]);
                          }
                        }
                );
              }
            });
            UtilsTracking.sendGAEvent(context, "ui_action_GroupInfo", "EditGroupPicture", "", 0);
          } else {
            Utils.performAnimationShake(componentIconUserGroup, null, new Runnable() {
              @Override
              public void run() {
                ComponentPopupUserPicture componentPopupUserPicture = new ComponentPopupUserPicture(context);
                componentPopupUserPicture.set(iconUrl);
                componentPopupUserPicture.show();
              }
            });
          }
        }
      });
    }
  }


  /**
   * Passes the current member ids so the update-members screen knows who is already in the group.
   */
  private void onClickButtonAddMemeber() {
    UtilsTracking.sendGAEvent(context, "ui_action_GroupInfo", "AddMember", "", 0);
    JSONArray users = prepareGroupUsers(adapterData);
    UtilsGoToActivity.goToActivityGroupUpdateMembers(context, chatId, users);
  }

  private void onClickButtonExitGroup() {
    String title = getResources().getString(R.string.messages_popup_remove_and_exit_group_title);
    String buttonConfirm = getResources().getString(R.string.messages_popup_remove_and_exit_group_delete);
    String buttonCancel = getResources().getString(R.string.messages_popup_remove_and_exit_group_cancel);
    final ComponentPopupGeneral componentPopupGeneral = new ComponentPopupGeneral(context);
    // Button 0 is the confirm (exit) button and button 1 is cancel.
    componentPopupGeneral.set(title, null, buttonConfirm, buttonCancel, null);
    componentPopupGeneral.setOnActionListener(new ComponentPopupGeneral.OnActionListener() {
      @Override
      public void onButtonClicked0(View view) {
        UtilsTracking.sendGAEvent(context, "ui_action_ExitGroupPopup", "Exit", "Group Info",  0);
        onClickExitGroupPopupButtonExit();
      }
      @Override
      public void onButtonClicked1(View view) {
        UtilsTracking.sendGAEvent(context, "ui_action_ExitGroupPopup", "Cancel", "Group Info",  0);
      }
      @Override
      public void onButtonClicked2(View view) {
      }
    });
    componentPopupGeneral.show();
    UtilsTracking.sendGAEvent(context, "ui_action_GroupInfo", "ExitGroup", "", 0);
  }

  /**
   * The exit request is queued and local data is deleted at once, without waiting for the server.
   * The back handling then runs, and the home activity is opened.
   */
  private void onClickExitGroupPopupButtonExit() {
    new Promise()
    .then(new PromiseRunnableThen() {
      @Override
      public Object run(Object[] arg) throws Exception {
        DataAccessLayerChatExit.getData(chatId);
        return null;
      }
    })
    .fulfill(null);

    deleteChat(chatId);

    onBackPressed();
    UtilsGoToActivity.goToActivityHome(context, 0, false);
  }

  /**
   * Removes the chat's local database, its received messages, its media directory and its presence
   * entry; a null or empty chatId does nothing.
   */
  private void deleteChat(String chatId) {
    if (chatId != null && chatId.length() > 0) {
      DataBaseChat dataBaseFileChat = new DataBaseChat(Globals.userId, chatId);
      dataBaseFileChat.deleteChat();
      DataBaseReceivedMessages.deleteChat(Globals.userId, chatId);
      File directory = UtilsMedia.getDirectory(chatId, false, true);
      UtilsFile.deleteDirectory(directory);
      Presence.getInstance().removeChatId(chatId);
    }
  }

  private void updateCreatedByText(String groupCreatedBy, String groupCreatedAt) {
    // The creator's name comes only from the user cache filled by the getData call in refreshData;
    // on a cache miss the name is left empty.
    JSONObject userData = DataAccessLayerUsers.getDataFromCache(groupCreatedBy);
    String userName = "";
    String createdDate = "";
    if (userData != null) {
      userName = userData.optString("firstName", "");
    }
    try {
      // createdAt is parsed as a long of milliseconds and formatted as dd/MM/yy; an empty or
      // non-numeric value throws NumberFormatException, which is caught, so the date stays empty.
      createdDate = Utils.formatMillis(Long.parseLong(groupCreatedAt), "dd/MM/yy");
    } catch (Exception e) {
    }
    String text = getResources().getString(R.string.activity_group_info_created);
    // replace swaps literal text, so both placeholders are filled even when a value is empty.
    text = text.replace("%%username%%", userName);
    text = text.replace("%%date%%", createdDate);
    textViewCreatedBy.setText(text);
  }
}
