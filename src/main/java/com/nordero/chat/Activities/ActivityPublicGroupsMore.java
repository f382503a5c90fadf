/*
 * Shows the public groups or channels of one category as a list that loads more entries as the
 * user scrolls. init reads chatType, categoryFilter and title from the launching intent, sets up
 * the list through prepareAdapter, and asks for the first chunk; each time the list reaches its
 * bottom, it asks for the next. getNextChunk runs a promise chain that fetches chat ids after the
 * current paging cursor (fromChatId, fromName, start), wraps each id in an item object on a copy
 * of adapterData, then swaps the copy in on the UI thread and moves the cursor forward. Taps on
 * items go by action string to join or open handlers, which also send tracking events. onResume
 * recomputes each item's join status.
 */
package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.BusinessLogicLayer.BusinessLogicLayerPublicGroupsMore;
import com.nordero.chat.Components.homeChannels.ComponentHomeChannelsItem;
import com.nordero.chat.Components.homeGroups.ComponentHomeGroupsItem;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.listView.ComponentListViewData;
import com.nordero.chat.Components.listView.ComponentListViewLoading;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsGroups;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsTheme;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityPublicGroupsMore extends Activity {

	// region Constants

	private final static String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();

	// endregion

	// region Members

	private Context context;
	private RelativeLayout layoutMain;
	private ComponentMenuBar componentMenuBar;
	private ComponentListViewData componentListViewData;
	private TextView textViewNoResultsFound;

	/**
	 * Backing array of the list. Each chunk replaces it with a longer copy, while
	 * updateAdapterDataStatus edits its entries in place.
	 */
	private JSONArray adapterData;
	private String chatType;
	private String categoryFilter;
	/**
	 * The paging cursor is fromChatId, fromName and start together. getNextChunk sends all three
	 * to the business layer and updates them after each chunk.
	 */
	private String fromChatId;
	private String fromName;
	private int start;
	/**
	 * Also works as a busy flag. It is true while a chunk is being fetched, and afterwards it
	 * stays true only if the last chunk came back empty. getNextChunk does nothing while it is
	 * true.
	 */
	private boolean isBottomReached;
	/**
	 * Chain of the fetch in progress, kept so that a new fetch can cancel it.
	 */
	private Promise promiseData;

	// endregion

	// region Constructor

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Init components
		init();
	}

	// endregion

	// region Methods

	// region Public Methods

	public void init() {
		context = this;

		// Android requires window features to be requested before setContentView, which is why
		// this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		UtilsTheme.loadTheme(context);
		setContentView(R.layout.activity_public_groups_more);

		layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
		componentMenuBar = (ComponentMenuBar) findViewById(R.id.componentMenuBar);
		componentListViewData = (ComponentListViewData) findViewById(R.id.componentListViewData);
		textViewNoResultsFound = (TextView) findViewById(R.id.textViewNoResultsFound);

		Utils.makeBottomLayoutFloatOverSoftKeyboard(context, layoutMain);
		Utils.fixStatusBarHeight(context, layoutMain);

		// Get chat type
		chatType = getIntent().getStringExtra("chatType");

		// Get category filter
		categoryFilter = getIntent().getStringExtra("categoryFilter");

		// Get title
		String title = getIntent().getStringExtra("title");

		// The title extra is optional; without it the menu bar keeps the title it already has.
		if (title != null) {
			componentMenuBar.setTitle(title);
		}

		// Init
		fromChatId = "";
		fromName = "";
		start = 0;

		// Prepare adapter
		prepareAdapter();

		// Hide textViewNoResultsFound
		textViewNoResultsFound.setVisibility(View.GONE);

		// Set listView at top position
		componentListViewData.getComponentListView().getListView().setSelection(0);

		// Get first data chunk
		getNextChunk();

		// ==============================================
		// Tracking
		// ==============================================

		UtilsTracking.sendDBEvent("GroupsCategoryVisit", categoryFilter, null);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateAdapterDataStatus();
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void prepareAdapter() {
		promiseData = null;
		isBottomReached = false;
		adapterData = new JSONArray();

		// Pull-to-refresh is turned off, and onRefreshTop below is empty.
		componentListViewData.getComponentListView().setRefreshingTopEnabled(false);

		ComponentListViewLoading viewFooter = new ComponentListViewLoading(context);
		componentListViewData.addViewFooter(viewFooter);
		// The loading footer stays in the list but is invisible until a fetch starts.
		componentListViewData.getViewFooter().setVisibility(View.INVISIBLE);
		componentListViewData.setAdapterData(adapterData);
		componentListViewData.notifyDataSetChanged();

		componentListViewData.getComponentListView().setOnActionListener(new ComponentListView.OnActionListener() {

			@Override
			public void onRefreshTop() {
			}

			@Override
			public void onScrollStart() {
			}

			@Override
			public void onScrollStop() {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int deltaXPrevious, int deltaYPrevious, int deltaXFromStart, int deltaYFromStart, int deltaPosition) {
			}

			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {
			}

			@Override
			public void onScrollReachedTop() {
			}

			// Only this callback does anything. Repeated bottom events during a fetch return early
			// in getNextChunk because isBottomReached is set.
			@Override
			public void onScrollReachedBottom() {
				getNextChunk();
			}

		});

		componentListViewData.setOnActionListenerClick(new ComponentListViewData.OnActionListenerClick() {

			@Override
			public void onClick(JSONObject data) {
				// Current action
				String action = data.optString("action", "");

				// Get item data
				JSONObject itemData;

				// Groups
				itemData = data.optJSONObject("itemData");

				// Group and channel action names differ, so a click reaches at most one handler
				// across both blocks.
				if (action.equals("homeGroupsItemJoin")) {
					onClickGroupJoin(itemData);
				} else if (action.equals("homeGroupsItemIcon") || action.equals("homeGroupsItemLayout")) {
					onClickGroupItem(itemData, action);
				}

				// Channels
				if (action.equals("homeChannelsItemJoin")) {
					onClickChannelJoin(itemData);
				} else if (action.equals("homeChannelsItemIcon") || action.equals("homeChannelsItemLayout")) {
					onClickChannelItem(itemData, action);
				}

			}

			@Override
			public void onLongClick(JSONObject data) {
			}

		});
	}

	// region Methods

	@Override
	public void onBackPressed() {
		if (ComponentPopup.isVisible()) {
			ComponentPopup.hide();
		} else {
			finish();

			// Set activity transition
			UtilsGoToActivity.setActivityTransition(context);
		}
	}

	// endregion

	// endregion

	// endregion

	// region Helpers

	private void getNextChunk() {
		// The check and the set of isBottomReached happen under one lock, so two calls cannot both
		// get past the guard and start two chains.
		synchronized (ActivityPublicGroupsMore.class) {
			if (isBottomReached) {
				return;
			}
			// Set before fetching so that scroll events during the fetch are ignored. The last
			// step of the chain sets it again from the chunk size.
			isBottomReached = true;

			if (promiseData != null) {
				promiseData.cancel();
			}

			// Show viewFooter
			componentListViewData.getViewFooter().setVisibility(View.VISIBLE);
			componentListViewData.notifyDataSetChanged();

			promiseData = new Promise()
					.then(new PromiseRunnableThen() {
						@Override
						public Object run(Object[] objects) throws Exception {
							// Get data from server
							Promise res = BusinessLogicLayerPublicGroupsMore.getData(chatType, categoryFilter, fromChatId, fromName, start);

							// Automatic fulfill and start the next "then" in the chain
							res.fulfill(null);

							return res;
						}
					})
					.then(new PromiseRunnableThen() {
						@Override
						public Object run(Object[] objects) throws Exception {
							// Get in data
							JSONArray data = (JSONArray) objects[0];

							if (data == null) {
								// Return in data
								return new Object[]{
										new JSONArray(), 0
								};
							}

							// Temp adapter data
							final JSONArray adapterDataTemp = UtilsJSON.JSONArrayCopy(adapterData);

							// For each chat
							for (int i = 0; i < data.length(); i++) {
								String chatId = data.optString(i);

								// Chat
								JSONObject chat = new JSONObject();
								UtilsJSON.JSONObjectPut(chat, "chatId", chatId);
								// The status stored here is read by performClickGroupItem and
								// recomputed by updateAdapterDataStatus.
								UtilsJSON.JSONObjectPut(chat, "groupsItemStatus", UtilsGroups.getGroupsItemStatus(chatId));
								// The intent must supply chatType, or this call throws.
								if (chatType.equals("channel")) {
									// Each item stores the class of its list component and an
									// origin tag, both chosen by chatType.
									UtilsJSON.JSONObjectPut(chat, "dataType", ComponentHomeChannelsItem.class);
									UtilsJSON.JSONObjectPut(chat, "origin", "ChannelCategory");
								} else {
									UtilsJSON.JSONObjectPut(chat, "dataType", ComponentHomeGroupsItem.class);
									UtilsJSON.JSONObjectPut(chat, "origin", "GroupCategory");
								}

								// Add data
								adapterDataTemp.put(chat);
							}

							// Return in data
							return new Object[]{
									adapterDataTemp, data.length()
							};
						}
					})
					.then(new PromiseRunnableThen() {
						@Override
						public Object run(Object[] objects) throws Exception {
							// Get in data
							Object[] inData = (Object[]) objects[0];

							// Temp adapter data
							final JSONArray adapterDataTemp = (JSONArray) inData[0];
							// dataLength counts only the ids in this chunk, not the whole list.
							final int dataLength = (int) inData[1];

							// The adapter, the views and the paging fields are changed only on the
							// UI thread.
							return Utils.runOnUiThreadWithPromise(context, new Runnable() {
								@Override
								public void run() {
									// Update adapter
									adapterData = adapterDataTemp;
									componentListViewData.setAdapterData(adapterData);
									componentListViewData.notifyDataSetChanged();

									// Update start
									start = start + dataLength;

									// If adapterData is not empty
									if (adapterData.length() > 0) {
										// Set fromId
										String fromId = adapterData.optJSONObject(adapterData.length() - 1).optString("chatId");
										JSONObject fromData = DataAccessLayerChats.getDataFromCache(fromId);

										if (fromData != null) {
											fromChatId = fromId;
											fromName = fromData.optString("name");
										}
									}

									// If there no data
									if (adapterData.length() == 0) {
										textViewNoResultsFound.setVisibility(View.VISIBLE);
									} else {
										textViewNoResultsFound.setVisibility(View.GONE);
									}

									// Hide viewFooter
									componentListViewData.getViewFooter().setVisibility(View.INVISIBLE);

									// If data is empty
									isBottomReached = (dataLength == 0);

									// ==============================================
									// Tracking
									// ==============================================
									if (isBottomReached && adapterData.length() > 0) {
										String _categoryType;
										String _categoryId = categoryFilter;
										String _categoryItemsCount = String.valueOf(adapterData.length());

										// Channels and groups send the same events, differing only
										// in the "Channels" or "Groups" prefix.
										if (chatType.equals("channel")) {
											_categoryType = "Channels";

											// GoogleAnalyticsTracker
											UtilsTracking.sendGAEvent(context, "ui_action_" + _categoryType + "BottomReached", _categoryId, _categoryItemsCount, 0);

											// DBTracker
											UtilsTracking.sendDBEvent(_categoryType + "BottomReached", _categoryItemsCount, null);
										} else {
											_categoryType = "Groups";

											// GoogleAnalyticsTracker
											UtilsTracking.sendGAEvent(context, "ui_action_" + _categoryType + "BottomReached", _categoryId, _categoryItemsCount, 0);

											// DBTracker
											UtilsTracking.sendDBEvent(_categoryType + "BottomReached", _categoryItemsCount, null);
										}
									}
								}
							});
						}
					})
					// Start the chaining by fulfilling null to the first then in the chain
					.fulfill(null);
		}
	}

	private void performClickGroupJoin(JSONObject data) {
		// Sends the join request. The callback posts a list refresh to the UI thread so that the
		// item is drawn again.
		UtilsGroups.sendJoinRequest(context, data, new Runnable() {

			@Override
			public void run() {
				((Activity) context).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						componentListViewData.notifyDataSetChanged();
					}

				});
			}

		});
	}

	private void performClickGroupItem(JSONObject data) {
		// Get item status
		UtilsGroups.GroupsItemStatus groupsItemStatus = (UtilsGroups.GroupsItemStatus) data.opt("groupsItemStatus");

		// Get chatId
		String chatId = data.optString("chatId", "");

		// NO_BUTTON and JOINED both open the chat, JOIN opens the preview screen, and any other
		// status does nothing.
		switch (groupsItemStatus) {
			case NO_BUTTON: {
				// Go to public chat
				UtilsGoToActivity.goToActivityChat(context, chatId, null, null, null, null);
				break;
			}
			case JOIN: {
				// Go to public chat - previewMode activity
				UtilsGoToActivity.goToActivityChatPreviewMode(context, chatId);
				break;
			}
			case JOINED: {
				// Go to public chat
				UtilsGoToActivity.goToActivityChat(context, chatId, null, null, null, null);
				break;
			}
		}
	}

	private void onClickGroupJoin(JSONObject data) {
		// The join request is sent before the tracking events. The cache lookup only supplies a
		// name for tracking.
		performClickGroupJoin(data);

		// Get chat data from cache
		String chatId = data.optString("chatId", "");
		// The chat may be missing from the cache, in which case the name is left empty.
		JSONObject chat = DataAccessLayerChats.getDataFromCache(chatId);
		String chatName = chat != null ? chat.optString("name") : "";

		// ==============================================
		// Tracking
		// ==============================================

		// GoogleAnalyticsTracker
		UtilsTracking.sendGAEvent(context, "ui_action_GroupsCategory", "Join", chatName, 0);
		// Records where the join came from, with the fixed location "GroupCategory".
		UtilsTracking.sendGAEvent(context, "ui_action_JoinGroupLocations", "GroupCategory", "", 0);

		// DBAnalyticsTracker
		UtilsTracking.sendDBEvent("joinGroupLocations", "GroupCategory", null);
	}

	private void onClickGroupItem(JSONObject data, String action) {
		// Opens the chat first; tracking then depends on which part of the item was tapped.
		performClickGroupItem(data);

		// Get chat data from cache
		String chatId = data.optString("chatId", "");
		JSONObject chat = DataAccessLayerChats.getDataFromCache(chatId);
		String chatName = chat != null ? chat.optString("name") : "";

		// ==============================================
		// Tracking
		// ==============================================

		// GoogleAnalyticsTracker
		if (action.equals("homeGroupsItemIcon")) {
			UtilsTracking.sendGAEvent(context, "ui_action_GroupsCategory", "GroupIcon", chatName, 0);
		}

		if (action.equals("homeGroupsItemLayout")) {
			UtilsTracking.sendGAEvent(context, "ui_action_GroupsCategory", "GroupComponent", chatName, 0);
		}
	}

	private void onClickChannelJoin(JSONObject data) {
		// Channels use the same join path as groups; only the tracking events differ.
		performClickGroupJoin(data);

		// Get chat data from cache
		String chatId = data.optString("chatId", "");
		JSONObject chat = DataAccessLayerChats.getDataFromCache(chatId);
		String chatName = chat != null ? chat.optString("name") : "";

		// ==============================================
		// Tracking
		// ==============================================

		// GoogleAnalyticsTracker
		UtilsTracking.sendGAEvent(context, "ui_action_ChannelCategory", "Join", chatName, 0);
		UtilsTracking.sendGAEvent(context, "ui_action_followChannelLocations", "ChannelCategory", "", 0);

		// DBAnalyticsTracker
		UtilsTracking.sendDBEvent("followChannelLocations", "ChannelCategory", null);
	}

	private void onClickChannelItem(JSONObject data, String action) {
		// Channels use the same status-based navigation as groups.
		performClickGroupItem(data);

		// Get chat data from cache
		String chatId = data.optString("chatId", "");
		JSONObject chat = DataAccessLayerChats.getDataFromCache(chatId);
		String chatName = chat != null ? chat.optString("name") : "";

		// ==============================================
		// Tracking
		// ==============================================

		// GoogleAnalyticsTracker
		if (action.equals("homeChannelsItemIcon")) {
			UtilsTracking.sendGAEvent(context, "ui_action_ChannelCategory", "ChannelIcon", chatName, 0);
		}

		if (action.equals("homeChannelsItemLayout")) {
			UtilsTracking.sendGAEvent(context, "ui_action_ChannelCategory", "ClickOnAChannel", chatName, 0);
		}
	}

	/**
	 * Run from onResume because join status may change while another screen is open. It also runs
	 * on the first resume after onCreate, when the list may still be empty.
	 */
	private void updateAdapterDataStatus() {
		for (int i = 0; i < adapterData.length(); i++) {
			JSONObject data = adapterData.optJSONObject(i);

			// Only items that already have a status are updated. Each one is recomputed from its
			// chatId, and the list is then redrawn.
			if ((UtilsGroups.GroupsItemStatus) data.opt("groupsItemStatus") != null) {
				// Update item status
				UtilsJSON.JSONObjectPut(data, "groupsItemStatus", UtilsGroups.getGroupsItemStatus(data.optString("chatId", null)));
			}
		}

		componentListViewData.notifyDataSetChanged();
	}

	// endregion
}
