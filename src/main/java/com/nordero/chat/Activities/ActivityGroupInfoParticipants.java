/*
 * Shows the member list of one group or channel chat, with pending invited contacts added after
 * the members, and lets the viewer message, view, promote, demote or remove a member. The chat id,
 * the displayed count and the viewer's admin flag arrive as intent extras in init. Each onResume
 * reloads the list through refreshData, which fills the shared adapterData array that the list
 * adapter reads. Taps and long presses on rows open a popup menu built in onLongClickMenu, or a
 * re-invite share for pending contacts. Menu actions change adapterData at once, then send the
 * matching chat update in a Promise and push the result to this device when the server reports no
 * error.
 */
package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import com.nordero.chat.Components.groupAddMember.ComponentGroupAddMemberUserItem;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.listView.ComponentListViewBlank;
import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.Components.listView.ComponentListViewLoading;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatUpdate;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatUpdate.ChatUpdateMethod;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Services.ServicePush;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsShare;
import com.nordero.chat.Utils.UtilsTheme;
import com.nordero.chat.Utils.UtilsTracking;
import com.nordero.chat.Utils.UtilsUser;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityGroupInfoParticipants extends Activity {

	/**
	 * Resolves to the enclosing class's simple name, "ActivityGroupInfoParticipants", through an
	 * anonymous class. It is passed as the sender tag of the push sent in handleResponse.
	 */
	private static final String TAG = new Object() {}.getClass().getEnclosingClass().getSimpleName();
	
	private Context context;
	
	private BaseAdapter baseAdapter;
	
	private RelativeLayout layoutMain;
	private RelativeLayout layoutProgressBar;
	
	private ComponentListView componentListView;
	private ComponentMenuBar componentMenuBar;
	
	/**
	 * Holds the rows shown by the adapter, one JSON object per member or pending contact.
	 * refreshData and the remove action replace the whole array, while setUserIsAdmin edits one
	 * object inside it.
	 */
	private JSONArray adapterData;
    /**
     * Non-null while a load is running. refreshData uses it as a guard so that overlapping resumes
     * start only one load, and the load clears it when it hands over the new rows.
     */
    private Promise promiseGetData;
	
	private String chatId;
	/**
	 * Count text from the intent, used only for the first title. After a removal the title is
	 * rebuilt from the adapter's row count instead.
	 */
	private String numOfUsers;
	/**
	 * Read once from the intent, with false as the default. It decides which admin actions the
	 * popup offers and which share message the re-invite uses, and it is not refreshed after
	 * loads.
	 */
	private boolean isGroupAdmin;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        init();
    }
	
	public void init() {
		context = this;
		// The no-title feature has to be requested before setContentView, because Android rejects
		// feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		UtilsTheme.loadTheme(context);
		setContentView(R.layout.activity_group_info_participants);
		
		layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
		componentMenuBar = (ComponentMenuBar) findViewById(R.id.componentMenuBar);
		componentListView = (ComponentListView) findViewById(R.id.componentListView);
		layoutProgressBar = (RelativeLayout) findViewById(R.id.layoutProgressBar);
		
		Utils.makeBottomLayoutFloatOverSoftKeyboard(context, layoutMain);
		Utils.fixStatusBarHeight(context, layoutMain);
		
		// The extras are read before prepareMenuBar and prepareAdapter because both depend on
		// chatId, and the title also depends on numOfUsers.
		chatId = getIntent().getStringExtra("chatId");
		numOfUsers = getIntent().getStringExtra("numOfUsers");
		isGroupAdmin = getIntent().getBooleanExtra("isGroupAdmin", false);
		
		prepareMenuBar();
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
		// Reloads every time the screen returns to the foreground, so member changes made
		// elsewhere show up. A load already in flight turns this call into a no-op.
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
	}
	
	@Override
	public void onBackPressed() {
		// The first back press only closes a visible popup; the screen closes on the next press.
		if (ComponentPopup.isVisible()) {
			ComponentPopup.hide();
			return;
		}
		finish();
	 	UtilsGoToActivity.setActivityTransition(context);
	}
	
	/**
	 * The title text carries a "%%numOfUsers%%" placeholder, and the channel variant is chosen
	 * when the cached chat's chatType is "channel". For example, a channel opened with the extra
	 * "12" gets the channel title with 12 substituted.
	 */
	private void prepareMenuBar() {
		String title = getResources().getString(R.string.activity_group_info_participants_title);
		JSONObject chat = DataAccessLayerChats.getDataFromCache(chatId);
		String chatType = chat.optString("chatType");
		if (chatType.equals("channel")) {
			title = getResources().getString(R.string.activity_group_info_participants_title_channel);
		}
		title = title.replace("%%numOfUsers%%", numOfUsers);
		componentMenuBar.setTitle(title);
	}
	
	private void prepareAdapter() {
		componentListView.setRefreshingTopEnabled(false);
        adapterData = new JSONArray();
        promiseGetData = null;
        baseAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return adapterData.length();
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
                // A recycled loading or blank row is not turned into a user row. A fresh blank row
                // is returned for this position, and no data is bound to it.
                if (convertView instanceof ComponentListViewLoading || convertView instanceof
                        ComponentListViewBlank) {
                    convertView = new ComponentListViewBlank(parent.getContext());
                    return convertView;
                }
                // Any other recycled view is taken as a user row, so resetItemData clears its old
                // data before the new item is set.
                if (convertView == null) convertView = new
                        ComponentGroupAddMemberUserItem(parent.getContext());
                JSONObject itemData = adapterData.optJSONObject(position);
                final ComponentGroupAddMemberUserItem componentItem = (ComponentGroupAddMemberUserItem)
                        convertView;
                componentItem.resetItemData();
                componentItem.setItemData(itemData);
                componentItem.setOnActionListener(new ComponentListViewDataItem.OnActionListener() {
                    @Override
                    public void onClick(JSONObject itemData) {
                        if (itemData == null) return;
                        // optString with a null fallback yields null when the key is absent, and
                        // that separates the two kinds of row. Entries with a contactId, such as
                        // the pending contacts added in refreshData, start the re-invite share,
                        // while member rows open the same menu as a long press.
                        String pendingContactId = itemData.optString("contactId", null);
                        if (pendingContactId != null) onClickPendingContactReInvite();
                        else onLongClickMenu(componentItem, itemData);
                    }

                    @Override
                    public void onLongClick(JSONObject itemData) {
                        if (itemData == null) return;
                        String userId = itemData.optString("userId");
                        // Long-pressing your own row does nothing, so no menu offers actions on
                        // yourself.
                        if (userId.equals(UtilsUser.getUserId())) return;
                        onLongClickMenu(componentItem, itemData);
                    }

                    @Override
                    public void onClickRetry(JSONObject itemData) {}
                });
                return convertView;
            }
        };
        componentListView.setAdapter(baseAdapter);
        
	}
	
	private void refreshData() {
        if (promiseGetData != null) return;
        layoutProgressBar.setVisibility(View.VISIBLE);
        // Redraws the list with the current rows while the progress bar is showing.
        baseAdapter.notifyDataSetChanged();
        promiseGetData = new Promise().
                // Get chat's data
                then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] args) throws Exception {
                        // Fetches the chat with false as the second argument. The next step reads
                        // the members and pending contacts through DataAccessLayerChats by chatId.
                        DataAccessLayerChats.getData(chatId, false);
                        return null;
                    }
                }).
                // Create users array list and add data for each chat user
                // Prepare users
                then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] args) throws Exception {
                        JSONObject chat = (JSONObject) args[0];
                        final JSONArray users =
                                DataAccessLayerChats.getUsersSortedByIsAdmin(chatId);
                        // Pre-load the users
                        JSONArray getUserIds = UtilsJSON.JSONArrayToJSONArray(users, "userId");
                        DataAccessLayerUsers.getData(DataAccessLayerUsers.createUsersObjectFromUsersIds(getUserIds), false);
                        
                        // Load pending contacts
                        JSONObject pendingContacts = DataAccessLayerChats.getChatPendingContacts(chatId);
                        // Each pending contact becomes an extra row after the members. It carries
                        // contactId, name and photoUri but no userId, so the menu code later skips
                        // it.
                        Iterator<String> keys = pendingContacts.keys();
                        while (keys.hasNext()) {
                        	String key = keys.next();
                        	JSONObject pendingContact = pendingContacts.optJSONObject(key);
                        	String contactId = pendingContact.optString("contactId");
                        	String name = pendingContact.optString("name");
                        	String photoUri = pendingContact.optString("photoUri");
                        	String isPendingKey = "isPendingContact";
                        	// The viewer's admin state picks the flag name: admins get
                        	// isPendingContactReInvite and others get isPendingContact. The result
                        	// is the same for every contact in the loop.
                        	boolean isUserAdmin = DataAccessLayerChats.isUserAdmin(chatId, UtilsUser.getUserId());
                        	if (isUserAdmin) {
                        		isPendingKey = "isPendingContactReInvite";
                        	}
                        	
                        	JSONObject user = new JSONObject();
							UtilsJSON.JSONObjectPut(user, "contactId", contactId);
							UtilsJSON.JSONObjectPut(user, "name", name);
							UtilsJSON.JSONObjectPut(user, "photoUri", photoUri);
							UtilsJSON.JSONObjectPut(user, isPendingKey, true);
							users.put(user);
                        }

                        // Every row, member or pending, gets the chat id, the menu bar and the
                        // analytics category and action, so the row component receives them
                        // through its item data.
                        for (int i = 0; i < users.length(); i++) {
                            JSONObject user = users.getJSONObject(i);

                            UtilsJSON.JSONObjectPut(user, "chatId", chatId);
                            UtilsJSON.JSONObjectPut(user, "componentMenuBar", componentMenuBar);
                            UtilsJSON.JSONObjectPut(user, "googleAnalyticsCategory", "ui_action_groupParticipants");
                            UtilsJSON.JSONObjectPut(user, "googleAnalyticsAction", "GroupParticipants");
                        }

                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapterData = users;
                                baseAdapter.notifyDataSetChanged();
                                layoutProgressBar.setVisibility(View.GONE);
                                promiseGetData = null;
                            }
                        });
                        return null;
                    }
                }).
                fulfill(null);
    }
	
	private void onLongClickMenu(View anchorView, final JSONObject itemData) {
        if (itemData == null) return;
        // Pending contact rows have no userId, so the empty fallback ends the method at the length
        // check below.
        final String userId = itemData.optString("userId", "");
        JSONObject user = DataAccessLayerUsers.getDataFromCache(userId);
        String type = user.optString("type", "user");

        if (userId.length() == 0) return;
        if (userId.equals(UtilsUser.getUserId())) return;
        PopupMenu popupMenu = new PopupMenu(context, anchorView);
        popupMenu.inflate(R.menu.popup_menu_group_info_item);
        
		JSONObject chat = DataAccessLayerChats.getDataFromCache(chatId);
		String chatType = chat.optString("chatType");
		if (chatType.equals("channel")) {
			String strMessage = getResources().getString(R.string.activity_group_info_popup_menu_message_channel);
			String strView = getResources().getString(R.string.activity_group_info_popup_menu_view_channel);
			String strSetAdmin = getResources().getString(R.string.activity_group_info_popup_menu_set_admin_channel);
			String strRemoveAdmin = getResources().getString(R.string.activity_group_info_popup_menu_remove_admin_channel);
			String strRemove = getResources().getString(R.string.activity_group_info_popup_menu_remove_group_channel);
			popupMenu.getMenu().findItem(R.id.popup_menu_item_message).setTitle(strMessage);
			popupMenu.getMenu().findItem(R.id.popup_menu_item_view_profile).setTitle(strView);
			popupMenu.getMenu().findItem(R.id.popup_menu_item_set_admin).setTitle(strSetAdmin);
			popupMenu.getMenu().findItem(R.id.popup_menu_item_remove_admin).setTitle(strRemoveAdmin);
			popupMenu.getMenu().findItem(R.id.popup_menu_item_remove_from_group).setTitle(strRemove);
		}
		
		// A user the viewer has blocked cannot be messaged, so the message item is hidden in every
		// branch.
		boolean isBlocked = Utils.isUserBlockedByMe(userId);
        popupMenu.getMenu().findItem(R.id.popup_menu_item_message).setVisible(!isBlocked);

        // Visibility by case: a non-admin viewer gets only message and view profile. An admin
        // viewer also gets remove, plus set admin for a non-admin member or remove admin for an
        // admin member, read from the row's isAdmin flag. For example, an admin long-pressing an
        // unblocked non-admin sees message, view, set admin and remove.
        if (!isGroupAdmin) {
            popupMenu.getMenu().findItem(R.id.popup_menu_item_message).setVisible(!isBlocked);
            popupMenu.getMenu().findItem(R.id.popup_menu_item_view_profile).setVisible(true);
            popupMenu.getMenu().findItem(R.id.popup_menu_item_set_admin).setVisible(false);
            popupMenu.getMenu().findItem(R.id.popup_menu_item_remove_admin).setVisible(false);
            popupMenu.getMenu().findItem(R.id.popup_menu_item_remove_from_group).setVisible(false);
        }
        else {
            boolean isAdmin = itemData.optBoolean("isAdmin", false);
            popupMenu.getMenu().findItem(R.id.popup_menu_item_message).setVisible(!isBlocked);
            popupMenu.getMenu().findItem(R.id.popup_menu_item_view_profile).setVisible(true);
            popupMenu.getMenu().findItem(R.id.popup_menu_item_set_admin).setVisible(!isAdmin);
            popupMenu.getMenu().findItem(R.id.popup_menu_item_remove_admin).setVisible(isAdmin);
            popupMenu.getMenu().findItem(R.id.popup_menu_item_remove_from_group).setVisible(true);
        }
       
        // Users whose cached type is "feed" lose message, profile and both admin items, and the
        // type defaults to "user" when the cache entry has none. Remove from group keeps what the
        // admin branch gave it, so only an admin viewer sees it for a feed.
        if (type.equals("feed")) {
            popupMenu.getMenu().findItem(R.id.popup_menu_item_message).setVisible(false);
            popupMenu.getMenu().findItem(R.id.popup_menu_item_view_profile).setVisible(false);
            popupMenu.getMenu().findItem(R.id.popup_menu_item_set_admin).setVisible(false);
            popupMenu.getMenu().findItem(R.id.popup_menu_item_remove_admin).setVisible(false);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each known item returns true to mark the click as handled; any other id returns
                // false.
                switch (item.getItemId()) {
                    case R.id.popup_menu_item_message:
                        onClickMenuMessage(userId);
                        return true;
                    case R.id.popup_menu_item_view_profile:
                        onClickMenuView(userId);
                        return true;
                    case R.id.popup_menu_item_set_admin:
                        onClickMenuSetAdmin(itemData);
                        return true;
                    case R.id.popup_menu_item_remove_admin:
                        onClickMenuRemoveAdmin(itemData);
                        return true;
                    case R.id.popup_menu_item_remove_from_group:
                        onClickMenuRemoveFromGroup(userId);
                        return true;
                }
                return false;
            }
        });

        popupMenu.show();
    }
	
	private void onClickMenuMessage(String userId) {
        // Opens a private chat ("pm") with just the selected user. The analytics category depends
        // on whether the current chat is a channel.
        JSONArray usersId = UtilsJSON.createJSONArrayFromList(userId);
        JSONObject chat = new JSONObject();
        UtilsGoToActivity.goToActivityChat(context, null, "pm", usersId, null, null);
        if (getChatType().equals("channel")) {
        	UtilsTracking.sendGAEvent(context, "ui_action_ChannelSources", "MessageUser", "", 0);
        }
        else {
        	UtilsTracking.sendGAEvent(context, "ui_action_GroupParticipantsMenu", "MessageUser", "", 0);
        }
    }
	
	private void onClickMenuView(String userId) {
        UtilsGoToActivity.goToActivityUserProfile(context, userId, "", "");
        if (getChatType().equals("channel")) {
        	UtilsTracking.sendGAEvent(context, "ui_action_ChannelSources", "ViewUserProfile", "", 0);
        }
        else {
        	UtilsTracking.sendGAEvent(context, "ui_action_GroupParticipantsMenu", "ViewUserProfile", "", 0);
        }
    }
	
	private void onClickMenuSetAdmin(JSONObject itemData) {
		setUserIsAdmin(itemData, true);
		// Channels label the admin role as owner in analytics, so the channel event says "Set as
		// Owner" where the group event says "SetAdmin".
		if (getChatType().equals("channel")) {
			UtilsTracking.sendGAEvent(context, "ui_action_ChannelSources", "Set as Owner", "", 0);
		}
		else {
			UtilsTracking.sendGAEvent(context, "ui_action_GroupParticipantsMenu", "SetAdmin", "", 0);
		}
    }
	
	private void onClickMenuRemoveAdmin(JSONObject itemData) {
		setUserIsAdmin(itemData, false);
		if (getChatType().equals("channel")) {
			UtilsTracking.sendGAEvent(context, "ui_action_ChannelSources", "Remove as Owner", "", 0);
		}
		else {
			UtilsTracking.sendGAEvent(context, "ui_action_GroupParticipantsMenu", "RemoveAdmin", "", 0);
		}
    }
	
	private void onClickMenuRemoveFromGroup(final String userId) {
        // Remove from adapter
        for (int i = 0; i < adapterData.length(); i++) {
            JSONObject user = adapterData.optJSONObject(i);
            if (userId.equals(user.optString("userId"))) {
                adapterData = UtilsJSON.JSONArrayRemove(adapterData, i);
                break;
            }
        }
        baseAdapter.notifyDataSetChanged();

        // Update the participant count in componentMenuBar
        String title = getResources().getString(R.string.activity_group_info_participants_title);
        if (getChatType().equals("channel")) {
            title = getResources().getString(R.string.activity_group_info_participants_title_channel);
        }
        // The count now comes from the adapter's rows, pending contacts included. For example, 6
        // rows before the removal give a title showing 5.
        title = title.replace("%%numOfUsers%%", String.valueOf(adapterData.length()));
        componentMenuBar.setTitle(title);

        // The server update runs as a Promise step after the local change, and its status goes to
        // handleResponse.
        new Promise().
                then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] args) throws Exception {
                        ChatUpdateMethod method = ChatUpdateMethod.UPDATE_REMOVE_USER;
                        JSONArray userIds = UtilsJSON.createJSONArrayFromList(userId);
                        JSONObject status = DataAccessLayerChatUpdate.getData(chatId, method, userIds);
                        handleResponse(status);
                        return null;
                    }
                }).
                fulfill(null);
        if (getChatType().equals("channel")) {
        	UtilsTracking.sendGAEvent(context, "ui_action_ChannelSources", "RemoveFromChannel", "", 0);
        }
        else {
        	UtilsTracking.sendGAEvent(context, "ui_action_GroupParticipantsMenu", "RemoveFromGroup", "", 0);
        }
    }
	
	private void setUserIsAdmin(JSONObject itemData, final boolean isAdmin) {
        final String userId = itemData.optString("userId");
        // Update in adapter
        
        JSONObject user = null;
        // Finds the first row with this userId. The flag is set on that same object, so the row
        // redraws with the new admin state before the server answers.
        for (int i = 0; i < adapterData.length(); i++) {
            JSONObject item = adapterData.optJSONObject(i);
            if (userId.equals(item.optString("userId"))) {
                user = item;
                break;
            }
        }
        UtilsJSON.JSONObjectPut(user, "isAdmin", isAdmin);
        baseAdapter.notifyDataSetChanged();
        new Promise().
                then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] args) throws Exception {
                        // true selects UPDATE_ADD_ADMIN and false selects UPDATE_REMOVE_ADMIN,
                        // each sent for a one-element user id array.
                        ChatUpdateMethod method = isAdmin ? ChatUpdateMethod.UPDATE_ADD_ADMIN :
                                ChatUpdateMethod.UPDATE_REMOVE_ADMIN;
                        JSONArray userIds = UtilsJSON.createJSONArrayFromList(userId);
                        JSONObject status = DataAccessLayerChatUpdate.getData(chatId, method, userIds);
                        handleResponse(status);
                        return null;
                    }
                }).
                fulfill(null);
    }
	
	private void handleResponse(JSONObject status) {
        // A push to this device is sent only when the nested status object's error is 0. A missing
        // error value reads as -1 and sends nothing.
        if (status != null && status.optJSONObject("status").optInt("error", -1) == 0) {
            ServicePush.sendPushToMyselfGroupInfo(TAG, status);
        }
    }
	
	private void onClickPendingContactReInvite() {
        // The chat's name, icon and type are captured from the cache up front, so both Promise
        // steps use the same values.
        final JSONObject chat = DataAccessLayerChats.getDataFromCache(chatId);
		final String chatName = chat.optString("name");
		final String chatIcon = chat.optString("icon");
		final String chatType = chat.optString("chatType");

        new Promise().
                then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] args) throws Exception {
                        String chatToken = chat.optString("chatToken");
	            		String providerName = "AndroidNativeShare_ReInvitePending";
	            		String activityName = "ActivityChatToken";
	            		// The link carries the data
	            		// "activityName=ActivityChatToken&chatToken=<token>" and is attributed to
	            		// the viewer's user id. The URL is returned so that it becomes the next
	            		// step's args[0].
	            		String activityData = "activityName="+activityName+"&"+"chatToken="+chatToken;
	            		String myUserId = UtilsUser.getUserId();
	            		String shareUrl = UtilsShare.getShareLink(providerName, myUserId, activityData, chatName, chatIcon);
						return shareUrl;
                    }
                }).
                then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] args) throws Exception {
                        String shareUrl = (String) args[0];
			            String shareTitle = getResources().getString(R.string.chat_group_share_title_my_group);
			            String shareMessage = getResources().getString(R.string.chat_group_share_message_my_group);
			            // Message choice: a channel uses my_channel for an admin viewer and
			            // other_channel otherwise, and any other chat type keeps the my_group
			            // message. The title is always the my_group title.
			            if (chatType.equals("channel")) {
				            if (isGroupAdmin) {
				            	shareMessage = getResources().getString(R.string.chat_group_share_message_my_channel);
				            }
				            else {
				            	shareMessage = getResources().getString(R.string.chat_group_share_message_other_channel);
				            }
			            }
			            // Literal replacement, so "$" or "\" in the URL or name are kept as they are
			            shareMessage = shareMessage.replace("%%shareUrl%%", shareUrl);
			            shareMessage = shareMessage.replace("%%groupName%%", chatName);
			            shareTitle = shareTitle.replace("%%groupName%%", chatName);

			            String providerName = "AndroidNativeShare_ReInvitePending";
			            UtilsShare.showAndroidNativeShareChooser(context, shareTitle, shareMessage, providerName, null);

			            // The share attempt is recorded through three tracking calls, each
			            // labelled ReInvitePending.
			            UtilsTracking.sendGAEvent(context, "ui_action_Share", "ANSAttempt", "ReInvitePending", 0);
			            UtilsTracking.sendFBEvent(context, "ShareAttempt_ANS_ReInvitePending");
			            UtilsTracking.sendDBEvent("ANSAttempt", "ReInvitePending", null);
                        return null;
                    }
                }).
                fulfill(null);
    }
	
	private String getChatType() {
    	// Returns an empty string when the chat is not in the cache, so channel checks fall back
    	// to the group labels and titles.
    	String chatType = "";
    	JSONObject chat = DataAccessLayerChats.getDataFromCache(chatId);
    	if (chat != null) {
    		chatType = chat.optString("chatType");
    	}
    	return chatType;
    }
}
