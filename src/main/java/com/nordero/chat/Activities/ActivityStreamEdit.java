package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.BusinessLogicLayer.BusinessLogicLayerSearchFeeds;
import com.nordero.chat.Components.groupAddMember.ComponentGroupAddMemberTextItem;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.listView.ComponentListViewData;
import com.nordero.chat.Components.listView.ComponentListViewLoading;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.popups.ComponentPopupFeedPreview;
import com.nordero.chat.Components.streamEdit.ComponentStreamEditHeaderItem;
import com.nordero.chat.Components.streamEdit.ComponentStreamEditItem;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatUpdate;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerSettings;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Misc.ResultCodes;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsPushwoosh;
import com.nordero.chat.Utils.UtilsTheme;
import com.nordero.chat.Utils.UtilsToast;
import com.nordero.chat.Utils.UtilsTracking;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityStreamEdit extends Activity {
	private static final String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();
	
	private Context context;

	// headers
	private RelativeLayout layoutMain;
	private ComponentMenuBar componentMenuBar;
	private Button buttonAddFeeds;

	// content
	private ComponentListViewData componentListViewData;
	private TextView textViewNoResultsFound;
	private JSONArray adapterData;
	private JSONObject oldSelection;
	private JSONObject curSelection;
	private Promise promiseData;
	private String query;
	private int chunkStart;
	private int searchId;
	private boolean isLastChunk;
	private int minDataItemsCount;
	private String chatId;
	
	
	// ----- init -----

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		init();
	}


	public void init() {
		context = this;
		
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		UtilsTheme.loadTheme(context);
		
		setContentView(R.layout.activity_stream_edit);
		
		layoutMain = (RelativeLayout)findViewById(R.id.layoutMain);
		componentMenuBar = (ComponentMenuBar)findViewById(R.id.componentMenuBar);
		componentListViewData = (ComponentListViewData)findViewById(R.id.componentListViewData);
		textViewNoResultsFound = (TextView)findViewById(R.id.textViewNoResultsFound);
		buttonAddFeeds = (Button)findViewById(R.id.buttonAddFeeds);
		
		Utils.makeBottomLayoutFloatOverSoftKeyboard(context, layoutMain);
		Utils.fixStatusBarHeight(context, layoutMain);
		
		Intent intent = getIntent();
		chatId = intent.getStringExtra("chatId");
		oldSelection = UtilsJSON.createJSONObject(intent.getStringExtra("selectedUsers"));

		chunkStart = 0;
		isLastChunk = false;
		query = "";
		searchId = 0;
		curSelection = new JSONObject();

		buttonAddFeeds.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject selectedUsers = new JSONObject();

				// The selected users are passed as an empty object; oldSelection carries the
				// current selection.
				UtilsGoToActivity.goToActivityGroupAddFeeds(context, chatId, oldSelection, selectedUsers,
						false, ActivityGroupAddFeeds.Initiator.STREAM_SETTINGS);
				
				UtilsTracking.sendGAEvent(context, "ui_action_StrSettingsMyFeeds", "AddNewFeeds", "", 0);
			}
		});
		
		// Records that this screen has been opened.
		UtilsLocalStorage.setLocalStorageBoolean(context, "homeStreamBanners", "isStreamEditVisited", true);
		
		prepareMenuBar();
		prepareAdapter();
			 
		performSearch("", 0);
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

		// Passes the go-back result on to whatever started this screen.
		if (resultCode == ResultCodes.RESULT_CODE_GO_BACK) {
			finish(ResultCodes.RESULT_CODE_GO_BACK);
		}
	}


	@Override
	public void onBackPressed() {
		// Back first closes a popup, then leaves search mode, and only then leaves the screen.
		if (ComponentPopup.isVisible()) { 
			ComponentPopup.hide();
			
			return;
		}
		
		if (componentMenuBar.getLayoutType() == ComponentMenuBar.LayoutType.SEARCH) {
			// BUTTONS is set before performSearch, so the rebuilt list gets the description row
			// and the grouped selection again.
			componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.BUTTONS);
			componentMenuBar.setButtonVisible("search", true);
			
			buttonAddFeeds.setVisibility(View.VISIBLE);
			
			if (componentMenuBar.getQuery().length() > 0) {
				componentMenuBar.setQuery("");
			}
			performSearch("", 0);
			
			return;
		}

		finish();
		UtilsGoToActivity.setActivityTransition(context);
	}


	private void finish(int resultCode) {
		setResult(resultCode);
		finish();
		UtilsGoToActivity.setActivityTransition(context);
	}
	
	
	

	
	// ----- menu bar -----

	private void prepareMenuBar() {
		componentMenuBar.setIcon(null, "");
		componentMenuBar.setIconVisible(false);
		
		componentMenuBar.setSuggestionAdapter(null);
				
		componentMenuBar.setOnActionListenerSearch(new ComponentMenuBar.OnActionListenerSearch() {
			@Override
			public void OnTextChanged(String query) {
				// This trims the parameter, which hides the field of the same name; performSearch
				// stores the trimmed value.
				query = query.trim();
				performSearch(query, 0);
			}

			
			@Override
			public void OnPerformSearch(String query) {
				query = query.trim();
				performSearch(query, 0);
				
				// Reads the field, which performSearch has just set to the trimmed query.
				UtilsTracking.sendGAEvent(context, "ui_action_StrSettingsMyFeeds", "SendSearchRequest", ActivityStreamEdit.this.query, 0);
				
				Bundle fbParams = new Bundle();
				fbParams.putString("SEARCH_STRING", ActivityStreamEdit.this.query);
				UtilsTracking.sendFBEvent(context, "Search", fbParams);
			}
			
			
			@Override
			public void OnSearchStarted() {}

			
			@Override
			public void OnSearchEnded() {
				componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.BUTTONS);
				componentMenuBar.setButtonVisible("search", true);
				
				buttonAddFeeds.setVisibility(View.VISIBLE);
				performSearch("", 0);
			}
		});


		componentMenuBar.setOnActionListenerButtons(new ComponentMenuBar.OnActionListenerButtons() {
			@Override
			public void onClickButton(String buttonName) {
				if (buttonName.equals("search")) {
					onClickMenuBarButtonSearch();
				}
			}
		});
	}
	

	private void onClickMenuBarButtonSearch() {
		if (componentMenuBar.getLayoutType() == ComponentMenuBar.LayoutType.BUTTONS) {
			// The layout switch must come before performSearch so the new list has no description
			// row and loads through search.
			componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.SEARCH);
			componentMenuBar.setButtonVisible("search", false);
			
			performSearch("", 0);
			buttonAddFeeds.setVisibility(View.GONE);
			
			UtilsTracking.sendGAEvent(context, "ui_action_StrSettingsMyFeeds", "ClickOnSearchSign", "", 0);
		}
	}
	
	
	
	
	
	// ----- adapter -----

	private void initAdapterData(JSONArray adapterData) {
		// The description row is added only outside SEARCH layout. Callers therefore switch the
		// menu bar layout before calling performSearch.
		if (componentMenuBar.getLayoutType() != ComponentMenuBar.LayoutType.SEARCH) {		
			// description
			JSONObject descriptionObj = new JSONObject();
			UtilsJSON.JSONObjectPut(descriptionObj, "dataType", ComponentGroupAddMemberTextItem.class);
			UtilsJSON.JSONObjectPut(descriptionObj, "title", getResources().getString(R.string.activity_edit_stream_description));
			UtilsJSON.JSONObjectPut(descriptionObj, "action", "description");
			UtilsJSON.JSONObjectPut(descriptionObj, "isVisible", true);
			adapterData.put(descriptionObj);
		}
	}
	
	
	private void prepareAdapter() {
		promiseData = null;
		isLastChunk = false;
		adapterData = new JSONArray();
		minDataItemsCount = adapterData.length();
		
		componentListViewData.getComponentListView().setRefreshingTopEnabled(false);
		ComponentListViewLoading componentListViewLoading = new ComponentListViewLoading(context);
		componentListViewData.addViewFooter(componentListViewLoading);
		componentListViewData.getViewFooter().setVisibility(View.INVISIBLE);
		
		initAdapterData(adapterData);
		componentListViewData.setAdapterData(adapterData);
		componentListViewData.notifyDataSetChanged();
		
		
		componentListViewData.getComponentListView().setOnActionListener(new ComponentListView.OnActionListener() {
			@Override
			public void onScrollStart() {}

			
			@Override
			public void onScrollStop() {}

			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount,
					int firstVisibleViewTop, int firstVisibleViewHeight, int lastVisibleViewBottom, int lastVisibleViewHeight, int preLastViewHeight) {}
			
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}

			
			@Override
			public void onScrollReachedTop() {}


			@Override
			public void onScrollReachedBottom() {
				// Only search results are paged; the browse list is built in one pass.
				if (componentMenuBar.getLayoutType() == ComponentMenuBar.LayoutType.SEARCH) {
					getNextChunk(0);
				}
			}


			@Override
			public void onRefreshTop() {}
		});
		
		
		componentListViewData.setOnActionListenerClick(new ComponentListViewData.OnActionListenerClick() {
			@Override
			public void onLongClick(JSONObject eventObj) {
			}


			@Override
			public void onClick(JSONObject eventObj) {
				String action = eventObj.optString("action", "");
				JSONObject itemData = eventObj.optJSONObject("itemData");
				
				if (action.equals("componentStreamEditItemButton")) {
					onClickFeedButton(itemData);
				} else if (action.equals("componentStreamEditItemLayout")) {
					onClickFeedItem(itemData);
				}
				
			}
		});
		
	}

	
	
	// ----- settings -----
	
	public void performSearch(String query, final long delay) {
		synchronized (ActivityStreamEdit.class) {
			if (promiseData != null) {
				promiseData.cancel();
			}
			
			// Must be cleared, or the guard left by a still-running request would make
			// getNextChunk return without loading.
			isLastChunk = false;
			this.query = query;
			chunkStart = 0;
			// Makes any result already queued for the old query fail the searchId check.
			searchId++;
		
			adapterData = new JSONArray();
			initAdapterData(adapterData);
			componentListViewData.setAdapterData(adapterData);
			componentListViewData.notifyDataSetChanged();
			
			componentListViewData.getComponentListView().getListView().setSelection(0);
			textViewNoResultsFound.setVisibility(View.GONE);
		}
		
		getNextChunk(delay);
	}


	/**
	 * Loads one page into the list. isLastChunk doubles as an in-flight guard: it is set before
	 * the request starts and only set again once a result reaches the UI thread.
	 */
	private void getNextChunk(final long delay) {
		// Captured before any work starts. The UI step compares it with searchId so a result from
		// a search replaced by performSearch is dropped.
		final int currentSearchId = searchId;
		
		if (isLastChunk) {
			return;
		}
		
		// Set before the request, so repeated bottom-reached events during a load return at the
		// check above instead of queuing duplicate requests.
		isLastChunk = true;

		if (promiseData != null) {
			promiseData.cancel();
		}
		
		componentListViewData.getViewFooter().setVisibility(View.VISIBLE);
		componentListViewData.notifyDataSetChanged();
		
		// Fixed at call time. In browse mode no request is made and the grouped selection is shown
		// instead; in SEARCH mode pages come from the server.
		final boolean isSearch = (componentMenuBar.getLayoutType() != ComponentMenuBar.LayoutType.BUTTONS);
		
		promiseData = new Promise()

			.then(new PromiseRunnableThen() {
				@Override
				public Object run(Object[] args) throws Exception {
					// Every caller here passes 0, so this step adds no wait today.
					SystemClock.sleep(delay);
					return null;
				}
			})
		
			.then(new PromiseRunnableThen() {
				@Override
				public Object run(Object[] args) throws Exception {
					// In browse mode a bare Promise is returned, so the next step runs without any
					// search data.
					Promise promise = new Promise();

					if (isSearch) {
						// The page size is 15. chunkStart is the offset, so after two full pages
						// the next request starts at 30.
						promise = BusinessLogicLayerSearchFeeds.getNextChunk(query, chunkStart, 15);
					}
					
					promise.fulfill(null);
					return promise;
				}
			})
			
			.then(new PromiseRunnableThen() {
				@Override
				public Object run(Object[] args) throws Exception {
					JSONArray adapterDataTemp;
					int dataLength;
					
					if (!isSearch) {
						// Starts from the current rows, which in browse mode hold the description
						// row, then appends one header per category followed by its feeds.
						adapterDataTemp = UtilsJSON.JSONArrayCopy(adapterData);
						dataLength = 0;
						
						JSONObject oldSelectionGrouped = getFeedsGroupedByCategory(oldSelection);
						
						Iterator<String> keys = oldSelectionGrouped.keys();
						while (keys.hasNext()) {
							String category = keys.next();
							JSONArray users = oldSelectionGrouped.getJSONArray(category);
							

							// The grouping key is lowercase; the header shows the name returned
							// for it.
							category = DataAccessLayerSettings.getFeedCategoryName(category);
							
							
							// header
							JSONObject headerObj = new JSONObject();
							UtilsJSON.JSONObjectPut(headerObj, "dataType", ComponentStreamEditHeaderItem.class);
							UtilsJSON.JSONObjectPut(headerObj, "title", category);
							adapterDataTemp.put(headerObj);
							
							
							// feedItems
							for (int i = 0; i < users.length(); i++) {
								JSONObject userObj = new JSONObject();
								UtilsJSON.JSONObjectPut(userObj, "dataType", ComponentStreamEditItem.class);
								UtilsJSON.JSONObjectPut(userObj, "userId", users.get(i));
								UtilsJSON.JSONObjectPut(userObj, "action", "feedItem");
								UtilsJSON.JSONObjectPut(userObj, "status", ComponentStreamEditItem.Type.VISIBLE);
								UtilsJSON.JSONObjectPut(userObj, "componentMenuBar", componentMenuBar);
								adapterDataTemp.put(userObj);
							}
						}
					} else {
						JSONObject searchData = (JSONObject)args[0];
						JSONArray users = searchData.optJSONArray("users");
						dataLength = users.length();

						// Appends to the rows already shown, so pages accumulate until
						// performSearch resets adapterData.
						adapterDataTemp = UtilsJSON.JSONArrayCopy(adapterData);
						int usersLength = users.length();
						for (int i = 0; i < usersLength; i++) {
							String userId = users.optString(i);
							
							JSONObject userObj = new JSONObject();
							UtilsJSON.JSONObjectPut(userObj, "userId", userId);
							UtilsJSON.JSONObjectPut(userObj, "dataType", ComponentStreamEditItem.class);
							UtilsJSON.JSONObjectPut(userObj, "action", "feedItem");
							UtilsJSON.JSONObjectPut(userObj, "status", ComponentStreamEditItem.Type.VISIBLE);
							UtilsJSON.JSONObjectPut(userObj, "componentMenuBar", componentMenuBar);
							adapterDataTemp.put(userObj);
						}
					}

					return new Object[]{ adapterDataTemp, dataLength };
				}
			})
			
			.then(new PromiseRunnableThen() {
				@Override
				public Object run(Object[] args) throws Exception {
					Object[] data = (Object[])args[0];
					final JSONArray adapterDataTemp = (JSONArray)data[0];
					final int dataLength = (Integer)data[1];
					
					((Activity)context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (currentSearchId != searchId) {
								return;
							}
							
							adapterData = adapterDataTemp;
							componentListViewData.setAdapterData(adapterData);
							componentListViewData.notifyDataSetChanged();
							
							if (dataLength > 0) {
								// In browse mode dataLength is 0, so the offset never moves.
								chunkStart += dataLength;
							}
							
							// minDataItemsCount is 0, so the message shows only when the list has
							// no rows at all. Browse mode always has the description row, so it
							// shows only for an empty search.
							if (adapterData.length() <= minDataItemsCount) {
								textViewNoResultsFound.setVisibility(View.VISIBLE);
							} else {
								textViewNoResultsFound.setVisibility(View.GONE);
							}
							
							// A page with no users ends paging. Browse mode always reports 0, so
							// after one load nothing more is fetched until performSearch clears
							// the flag.
							isLastChunk = (dataLength == 0);
							componentListViewData.getViewFooter().setVisibility(View.INVISIBLE);
							
							refreshScreen();
						}
					});
					
					return null;
				}
			})
			
			.fulfill(null);
	}
	
	
	/**
	 * Builds a category -> [userId] map. Only users that are feeds or custom feeds are kept. The
	 * key is the part before the first dot, trimmed and lowercased, so "Sports.Football " becomes
	 * "sports".
	 */
	private JSONObject getFeedsGroupedByCategory(JSONObject selectedUsers) {
		JSONObject usersData = DataAccessLayerUsers.getData(DataAccessLayerUsers.createUsersObjectFromUsersIds(UtilsJSON.JSONArrayToJSONArray(UtilsJSON.JSONObjectToJSONArray(selectedUsers), "userId")), true);
		JSONArray usersArr = usersData.optJSONArray("users");
		JSONObject usersDataGrouped = new JSONObject();
		
		for (int i = 0; i < usersArr.length(); i++) {
			JSONObject userObj = usersArr.optJSONObject(i);
			String category = userObj.optString("category");
			String userId = userObj.optString("userId");
			
			if (!DataAccessLayerUsers.isUserFeed(userId)) {
				if (!DataAccessLayerUsers.isUserCustomFeed(userId)) {
					continue;
				}
			}
			
			if (category.contains(".")) {
				category = Utils.getSplittingString(category, "\\.")[0];
			}
			
			// Locale.ENGLISH keeps the key independent of the device language, e.g. the Turkish
			// dotless i.
			category = category.trim().toLowerCase(Locale.ENGLISH);
			if (usersDataGrouped.optJSONArray(category) == null) {
				UtilsJSON.JSONObjectPut(usersDataGrouped, category, new JSONArray());
			}
			
			usersDataGrouped.optJSONArray(category).put(userId);
		}
		
		return usersDataGrouped;
	}
	

	
	private void onClickFeedButton(JSONObject itemData) {
		// Toggles from the row's own isChecked, which refreshScreen keeps in sync with
		// oldSelection.
		boolean isChecked = itemData.optBoolean("isChecked", false);

		setUserChecked(itemData, !isChecked);
	}
	
	
	private void onClickFeedItem(final JSONObject itemData) {
		ComponentPopupFeedPreview componentPopupFeedPreview = new ComponentPopupFeedPreview(context);
		
		final String feedId = itemData.optString("userId", "");
		// Subscription state here comes from stream chat membership, not from oldSelection.
		final boolean isSubscribedToFeed = DataAccessLayerChats.isUserInChat(DataAccessLayerChats.getChatIdStream(), feedId);
		
		componentPopupFeedPreview.set(feedId, isSubscribedToFeed ? getResources().getString(R.string.home_feeds_popup_preview_button_unsubscribe) : 
			getResources().getString(R.string.home_feeds_popup_preview_button_subscribe), true);
		componentPopupFeedPreview.setOnActionListener(new ComponentPopupFeedPreview.OnActionListener() {
			@Override
			public void onClickSelectAction(JSONObject userData) {
				if (!isSubscribedToFeed) {
					UtilsJSON.JSONObjectPut(curSelection, feedId, userData);
					oldSelection = UtilsJSON.JSONObjectConcatenate(oldSelection, curSelection);
					subscribeFeed(userData);

					UtilsTracking.sendGAEvent(context, "ui_action_FeedPreviewPopup", "AddFeed", "StreamSettings", 0);
					UtilsTracking.sendGAEvent(context, "ui_action_StrSettingsMyFeeds", "AddFeedToStream", feedId, 0);
					UtilsTracking.sendDBEvent("AddFeedToStream", "", 
							UtilsJSON.createJSONObjectFromList("feedId", feedId));
					UtilsTracking.sendDBEvent("FeedPreviewPopup_AddFeed", "StreamSettings", 
							UtilsJSON.createJSONObjectFromList("feedId", feedId));
				} else {
					curSelection.remove(feedId);
					oldSelection.remove(feedId);
					unSubscribeFeed(userData);
					
					UtilsTracking.sendGAEvent(context, "ui_action_FeedPreviewPopup", "RemoveFeed", "StreamSettings", 0);
					UtilsTracking.sendGAEvent(context, "ui_action_StrSettingsMyFeeds", "RemoveFeedFromStream", feedId, 0);
					UtilsTracking.sendDBEvent("RemoveFeedFromStream", "", 
							UtilsJSON.createJSONObjectFromList("feedId", feedId));
				}
				
				refreshScreen();
			}
			
			
			@Override
			public void onClickClose() {
				UtilsTracking.sendGAEvent(context, "ui_action_FeedPreviewPopup", "Close", "StreamSettings", 0);
			}
		});
		
		Utils.setKeyboardVisible(context, componentMenuBar.getEditText(), false);
		componentPopupFeedPreview.show();
		
		UtilsTracking.sendGAEvent(context, "ui_action_Stream", "ClickOnComponentOrigin", feedId, 0);
	}
	

	private void setUserChecked(JSONObject userData, boolean isChecked) {
		String userId = userData.optString("userId");
		
		if (isChecked) {
			UtilsJSON.JSONObjectPut(curSelection, userId, userData);
			// oldSelection becomes the merge of both maps, so the new feed shows as checked after
			// refreshScreen.
			oldSelection = UtilsJSON.JSONObjectConcatenate(oldSelection, curSelection);
			subscribeFeed(userData);

			UtilsTracking.sendGAEvent(context, "ui_action_StrSettingsMyFeeds", "AddFeedToStream", userId, 0);
			UtilsTracking.sendDBEvent("AddFeedToStream", "StreamSettingsMyFeeds", 
					UtilsJSON.createJSONObjectFromList("feedId", userId));
		} else {
			curSelection.remove(userId);
			// Removed from both maps; otherwise a later merge of curSelection would bring the feed
			// back.
			oldSelection.remove(userId);
			unSubscribeFeed(userData);

			UtilsTracking.sendGAEvent(context, "ui_action_StrSettingsMyFeeds", "RemoveFeedFromStream", userId, 0);
			UtilsTracking.sendDBEvent("RemoveFeedFromStream", "StreamSettingsMyFeeds", 
					UtilsJSON.createJSONObjectFromList("feedId", userId));
		}
		
		refreshScreen();
	}
	
	
	
	private void subscribeFeed(JSONObject userData) {
		String chatId = DataAccessLayerChats.getChatIdStream();
		String userId = userData.optString("userId");

		String userName = DataAccessLayerUsers.getUserName(DataAccessLayerUsers.getDataFromCache(userId));
		String toastText = context.getString(R.string.home_stream_toast_subscribe).replace("%%feedName%%", userName);
		UtilsToast.show(context, toastText);

		// The local chat is changed first; updateSubscription then sends the same change through
		// the promise chain.
		DataAccessLayerChats.insertUserToChat(chatId, userId, false, false);
				
		updateSubscription(chatId, userId, DataAccessLayerChatUpdate.ChatUpdateMethod.UPDATE_ADD_USERS_MANUAL);
		// Flags that the feed subscriptions changed.
		UtilsPushwoosh.isFeedUpdateNeeded = true;
	}
	
	
	private void unSubscribeFeed(JSONObject userData) {
		String chatId = DataAccessLayerChats.getChatIdStream();
		String userId = userData.optString("userId");
		
		String userName = DataAccessLayerUsers.getUserName(DataAccessLayerUsers.getDataFromCache(userId));
		String toastText = context.getString(R.string.home_stream_toast_unsubscribe).replace("%%feedName%%", userName);
		UtilsToast.show(context, toastText);
		
		DataAccessLayerChats.removeUserFromChat(chatId, userId, false);
		
		updateSubscription(chatId, userId, DataAccessLayerChatUpdate.ChatUpdateMethod.UPDATE_REMOVE_USER);
		UtilsPushwoosh.isFeedUpdateNeeded = true;
	}
	
	
	
	private void updateSubscription(final String chatId, final String userId, final DataAccessLayerChatUpdate.ChatUpdateMethod method) { 
		// Refreshes the list at once, without waiting for the server step below.
		componentListViewData.notifyDataSetChanged();
		
		new Promise()
			.then(new PromiseRunnableThen() {
				@Override
				public Object run(Object[] args) throws Exception {
					DataAccessLayerChatUpdate.getData(chatId, method, UtilsJSON.createJSONArrayFromList(userId));
					return null;
				}
			})
			.fulfill(null);
	}
	
	
	/**
	 * Sets every row's isChecked from whether its userId is a key in oldSelection, which is the
	 * single source for check state.
	 */
	private void refreshScreen() {
		for (int i = 0; i < adapterData.length(); i++) {
			JSONObject itemData = adapterData.optJSONObject(i);
			String userId = itemData.optString("userId", null);
			
			if (oldSelection.opt(userId) != null) {
				UtilsJSON.JSONObjectPut(itemData, "isChecked", true);
			} else {
				UtilsJSON.JSONObjectPut(itemData, "isChecked", false);
			}
		}
		
		componentListViewData.notifyDataSetChanged();
	}
}
