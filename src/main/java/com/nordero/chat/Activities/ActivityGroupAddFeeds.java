/*
 * Lets the user pick feeds, and optionally contacts, for a new or existing group, channel,
 * subscription or stream, then hands the selection to the next step. init reads the intent extras,
 * builds the menu bar and list, and starts the first load through performSearch, which resets
 * state and calls getNextChunk. getNextChunk runs a promise chain off the UI thread and posts the
 * built rows back, where a search id drops stale results. Clicks toggle entries in curSelection,
 * mirror them as chips in layoutMembers, and call refreshScreenWithSelectedMembers, which re-syncs
 * check marks, the chip strip and the menu bar. The menu bar's main button then updates the chat,
 * opens the next screen or shows the subscribe popup, depending on the Initiator.
 */
package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.BusinessLogicLayer.BusinessLogicLayerFeeds;
import com.nordero.chat.BusinessLogicLayer.BusinessLogicLayerSearchContacts;
import com.nordero.chat.BusinessLogicLayer.BusinessLogicLayerSearchFeeds;
import com.nordero.chat.Components.groupAddFeeds.ComponentGroupAddFeedItem;
import com.nordero.chat.Components.groupAddFeeds.ComponentGroupAddFeedSelectedItem;
import com.nordero.chat.Components.groupAddFeeds.ComponentGroupAddFeedsButtonItem;
import com.nordero.chat.Components.groupAddFeeds.ComponentGroupAddFeedsHeaderItem;
import com.nordero.chat.Components.groupAddFeeds.ComponentGroupAddFeedsRowItem;
import com.nordero.chat.Components.groupAddFeeds.ComponentGroupAddFeedsUserItem;
import com.nordero.chat.Components.groupAddMember.ComponentGroupAddMemberTextItem;
import com.nordero.chat.Components.groupAddMember.ComponentGroupAddMemberUserItem;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.listView.ComponentListViewData;
import com.nordero.chat.Components.listView.ComponentListViewData.OnActionListenerClick;
import com.nordero.chat.Components.listView.ComponentListViewLoading;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.menuBar.ComponentMenuBar.LayoutType;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.popups.ComponentPopupFeedPreview;
import com.nordero.chat.Components.popups.ComponentPopupFeedSubscribe;
import com.nordero.chat.Components.popups.ComponentPopupGeneral;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatUpdate;
import com.nordero.chat.DataAccessLayer.DataAccessLayerImageUpload;
import com.nordero.chat.DataAccessLayer.DataAccessLayerSearchContacts;
import com.nordero.chat.DataAccessLayer.DataAccessLayerSettings;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Misc.RequestCodes;
import com.nordero.chat.Misc.ResultCodes;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Services.ServicePush;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsImage;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsPushwoosh;
import com.nordero.chat.Utils.UtilsTheme;
import com.nordero.chat.Utils.UtilsTracking;
import com.nordero.chat.Utils.UtilsUser;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityGroupAddFeeds extends Activity
{
	/**
	 * Cap on contact rows in the members section. When the contact list has at least this many
	 * entries, a "more members" button row is added after the capped rows.
	 */
	private static final int		MAX_MEMBERS_TO_DISPLAY							= 1000;

	private Context							context;
	/**
	 * The anonymous subclass's enclosing class is this activity, so the tag resolves to its simple
	 * name without hard-coding it. It is passed as the sender when a group-info push is sent to
	 * the current user.
	 */
	private static final String				TAG												= new Object() {}.getClass()
																									.getEnclosingClass()
																									.getSimpleName();

	private RelativeLayout					layoutMain;
	/**
	 * Kept in a field so that onActivityResult can push an edited name into the popup that is
	 * currently open.
	 */
	private ComponentPopupFeedSubscribe		componentPopupFeedSubscribe;
	private ComponentMenuBar				componentMenuBar;
	private ComponentListViewData			componentListViewData;
	private TextView						textViewNoResultsFound;
	private HorizontalScrollView			scrollView;
	/**
	 * Holds one selection chip per selected item. Its child count is read as the number of
	 * selected items for subtitles, the next/skip buttons and the subscribe check.
	 */
	private LinearLayout					layoutMembers;
	private RelativeLayout					layoutScrollView;
	private ImageView						imageViewShadow;
	private RelativeLayout					layoutProgressBar;

	/**
	 * Decides the menu bar buttons, the description text, the action of the main button and the
	 * labels of tracking events. It is read from the intent extras in init and never changes
	 * afterwards.
	 */
	private Initiator						initiator;

	/**
	 * Offset of the next search chunk. It is reset to 0 by each new search and grows by the number
	 * of ids each chunk returns.
	 */
	private int								start;
	private String							query;
	private String							chatId;
	/**
	 * Incremented on every new search or clear. A fetch captures the value when it starts and
	 * discards its rows if the value has changed by the time they arrive.
	 */
	private int								searchId;
	/**
	 * The chain currently loading rows. It is cancelled before a new load starts, so that at most
	 * one fetch is meant to be active.
	 */
	private Promise							promiseData;
	/**
	 * Set to true as soon as a fetch starts, which blocks further fetches while one is in flight.
	 * It is set again when rows arrive and stays true only if the chunk was empty, which stops
	 * paging.
	 */
	private boolean							isBottomReached;
	/**
	 * Rows shown by the list: the description row, an optional header, then category rows (each
	 * with a nested "data" array) or flat search-result items.
	 */
	private JSONArray						adapterData;
	private int								minDataItemsCount;
	private boolean							isShowMembers;
	/**
	 * Items the user has picked here, keyed by userId, with each item's row data as the value. Its
	 * keys are what gets sent or forwarded when the main button is pressed.
	 */
	private JSONObject						curSelection;
	/**
	 * Items selected before this screen opened. They are shown checked but disabled, and they are
	 * merged into curSelection only on the path that forwards the selection to the details screen.
	 */
	private JSONObject						oldSelection;
	/**
	 * Passed through unchanged to the custom feeds screen.
	 */
	private JSONObject						pendingContacts;
	/**
	 * Guards the one-time "first item added" funnel event in setUserChecked.
	 */
	private Boolean							isFirstSelectionClicked;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		init();
	}

	/**
	 * The order of steps matters here. The initiator must be known before prepareMenuBar picks
	 * buttons, and query must be "" before prepareAdapter, because initAdapterData reads both. The
	 * views must be found before the first search touches the list.
	 */
	public void init()
	{
		context = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		UtilsTheme.loadTheme(context);
		setContentView(R.layout.activity_group_add_feeds);

		layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
		componentMenuBar = (ComponentMenuBar) findViewById(R.id.componentMenuBar);
		componentListViewData = (ComponentListViewData) findViewById(R.id.componentListViewData);
		textViewNoResultsFound = (TextView) findViewById(R.id.textViewNoResultsFound);
		scrollView = (HorizontalScrollView) findViewById(R.id.scrollView);
		layoutMembers = (LinearLayout) findViewById(R.id.layoutMembers);
		layoutScrollView = (RelativeLayout) findViewById(R.id.layoutScrollView);
		imageViewShadow = (ImageView) findViewById(R.id.imageViewShadow);
		layoutProgressBar = (RelativeLayout) findViewById(R.id.layoutProgressBar);

		Utils.makeBottomLayoutFloatOverSoftKeyboard(context, layoutMain);
		Utils.fixStatusBarHeight(context, layoutMain);

		chatId = getIntent().getStringExtra("chatId");
		// The intent strings are parsed into JSON objects keyed by user id.
		oldSelection = UtilsJSON.createJSONObject(getIntent().getStringExtra("selectedUsers"));
		pendingContacts = UtilsJSON.createJSONObject(getIntent().getStringExtra("pendingContacts"));
		isShowMembers = getIntent().getBooleanExtra("isShowMembers", false);
		// The initiator travels as a serializable extra, so it is read back through the extras
		// bundle and cast.
		initiator = (Initiator) getIntent().getExtras().get("initiator");

		start = 0;
		isBottomReached = false;
		query = "";
		searchId = 0;
		curSelection = new JSONObject();
		isFirstSelectionClicked = false;

		prepareMenuBar();
		prepareAdapter();
		// Loads the first page with no delay. Whether it lists all feeds or searches depends on
		// the menu bar's current layout type.
		performSearch("", 0);
		// Sets the initial subtitle, title and next/skip buttons while no chips exist yet.
		updateMenuBarStatus();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * A child screen that returns RESULT_CODE_GO_BACK makes this screen finish with the same code,
	 * so the code keeps unwinding through every screen that forwards it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		if (resultCode == ResultCodes.RESULT_CODE_GO_BACK) finish(ResultCodes.RESULT_CODE_GO_BACK);

		if (resultCode == RESULT_OK)
		{
			if (requestCode == RequestCodes.REQUEST_CODE_EDIT_TEXT)
			{
				// A successful text edit supplies the new feed name for the subscribe popup, if
				// one has been created.
				String feedName = intent.getStringExtra("editText");
				if (componentPopupFeedSubscribe != null) componentPopupFeedSubscribe.setFeedName(feedName);
			}
		}
	}

	/**
	 * Back is handled in three layers: an open popup is closed first, then search mode is left and
	 * the full list reloaded, and only after that does the screen itself close.
	 */
	@Override
	public void onBackPressed()
	{
		if (ComponentPopup.isVisible())
		{
			ComponentPopup instance = ComponentPopup.getInstance();
			if (instance instanceof ComponentPopupGeneral)
			{
				// The no-selection popup has no identifier of its own, so it is recognised by
				// comparing its message with the string resource used to build it.
				if (((ComponentPopupGeneral) instance).getPopupMessage()
						.equals(getResources().getString(R.string.activity_group_add_feeds_popup_no_selection)))
				{
					// GA Event
					UtilsTracking.sendGAEvent(
							context,
							"ui_action_NoFeedsSelectedPopup",
							"Back",
							"",
							0);
				}
			}
			ComponentPopup.hide();
		}
		else if (componentMenuBar.getLayoutType() == LayoutType.SEARCH)
		{
			// Leaving search restores the search button and clears any typed text before reloading
			// with an empty query.
			componentMenuBar.setLayoutType(LayoutType.BUTTONS);
			componentMenuBar.setButtonVisible("search", true);
			if (componentMenuBar.getQuery().length() > 0) componentMenuBar.setQuery("");
			performSearch("", 0);
		}
		else
		{
			// GA Event
			UtilsTracking.sendGAEvent(
					context,
					"ui_action_AddFeeds",
					"Back",
					"",
					0);

			finish();
			UtilsGoToActivity.setActivityTransition(context);
		}
	}

	/**
	 * Sets the result code before closing so the caller's onActivityResult sees it, then applies
	 * the shared screen transition.
	 */
	private void finish(int resultCode)
	{
		setResult(resultCode);
		finish();
		UtilsGoToActivity.setActivityTransition(context);
	}

	/**
	 * Hides every action button first, then shows exactly one according to the initiator: "done"
	 * for updates, "add" for stream settings and "next" for the rest. updateMenuBarStatus may
	 * later swap "next" for "skip".
	 */
	private void prepareMenuBar()
	{
		componentMenuBar.setButtonVisible("next", false);
		componentMenuBar.setButtonVisible("skip", false);
		componentMenuBar.setButtonVisible("done", false);
		componentMenuBar.setButtonVisible("add", false);

		if (initiator == Initiator.UPDATE_GROUP || initiator == Initiator.UPDATE_CHANNEL)
		{
			componentMenuBar.setButtonVisible("done", true);
		}
		else if (initiator == Initiator.STREAM_SETTINGS)
		{
			componentMenuBar.setButtonVisible("add", true);
		}
		else
		{
			componentMenuBar.setButtonVisible("next", true);
		}

		componentMenuBar.setIcon(null, "");
		componentMenuBar.setIconVisible(false);

		componentMenuBar.setSuggestionAdapter(null);

		componentMenuBar.setOnActionListenerSearch(new ComponentMenuBar.OnActionListenerSearch()
		{
			@Override
			public void OnSearchStarted()
			{
				// GA Event
				UtilsTracking.sendGAEvent(
						context,
						"ui_action_AddFeeds",
						"SearchSign",
						initiator.getString(),
						0);
			}

			@Override
			public void OnTextChanged(final String query)
			{
				// Each keystroke restarts the search with the trimmed text. performSearch cancels
				// the load that was previously running.
				String query0 = query.trim();

				performSearch(query0, 0);
			}

			@Override
			public void OnSearchEnded()
			{
				componentMenuBar.setLayoutType(LayoutType.BUTTONS);
				componentMenuBar.setButtonVisible("search", true);
			}

			@Override
			public void OnPerformSearch(final String query)
			{
				String query0 = query.trim();

				// performSearch stores the trimmed text in the query field before the tracking
				// calls below read that field.
				performSearch(query0, 0);

				// GA Event
				UtilsTracking.sendGAEvent(
						context,
						"ui_action_AddFeeds",
						"HitSearch",
						ActivityGroupAddFeeds.this.query,
						0);

				// FB Event
				Bundle params = new Bundle();
				params.putString(
						"SEARCH_STRING",
						ActivityGroupAddFeeds.this.query);
				UtilsTracking.sendFBEvent(
						context,
						"Search",
						params);
			}
		});

		componentMenuBar.setOnActionListenerButtons(new ComponentMenuBar.OnActionListenerButtons()
		{
			@Override
			public void onClickButton(final String itemId)
			{
				if (itemId.equals("search"))
				{
					onClickMenuBarButtonSearch(itemId);
				}
				else if (itemId.equals("next") ||
						itemId.equals("skip") ||
						itemId.equals("done") ||
						itemId.equals("add"))
				{
					// All four action buttons share one handler; the branch taken depends on
					// chatId and the initiator, not on which button was pressed.
					onClickMenuBarButtonNext(itemId);
				}
			}
		});
	}

	/**
	 * Only acts in button mode. It switches the bar to search mode and reloads, so getNextChunk
	 * then takes the paged search path.
	 */
	private void onClickMenuBarButtonSearch(String itemId)
	{
		if (componentMenuBar.getLayoutType() == LayoutType.BUTTONS)
		{
			componentMenuBar.setLayoutType(LayoutType.SEARCH);
			componentMenuBar.setButtonVisible("search", false);
			performSearch("", 0);
		}
	}

	/**
	 * With a chatId, the selected ids are added to that chat on a worker, and the pressed button
	 * stays disabled until the reply arrives, which prevents double submits. Without one, channel
	 * creation goes to the custom feeds screen. Every other initiator merges in the earlier
	 * selection and either opens the subscribe popup or moves on to the details screen. The final
	 * tracking event fires on every path.
	 */
	private void onClickMenuBarButtonNext(final String itemId)
	{
		if (chatId != null)
		{
			componentMenuBar.setButtonEnabled(
					itemId,
					false);
			new Promise().then(new PromiseRunnableThen()
			{
				@Override
				public Object run(Object[] parameters) throws Exception
				{
					final boolean isLimitReached;
					final JSONArray selectionKeys = UtilsJSON.getKeys(curSelection);

					// Nothing is sent when nothing is selected; the screen then simply closes with
					// RESULT_CODE_GO_BACK.
					if (selectionKeys.length() > 0)
					{
						JSONObject data = DataAccessLayerChatUpdate.getData(
								chatId,
								DataAccessLayerChatUpdate.ChatUpdateMethod.UPDATE_ADD_USERS_MANUAL,
								selectionKeys);
						if (data != null)
						{
							// The limit flag is read even when the status reports an error, so a
							// refused add still shows the limit popup.
							isLimitReached = data.optBoolean("isLimitReached");

							// A missing "error" field counts as -1, so the push to the current
							// user is sent only on an explicit 0.
							int error = data.optJSONObject("status")
									.optInt(
											"error",
											-1);
							if (error == 0)
							{
								ServicePush.sendPushToMyselfGroupInfo(
										TAG,
										data);
							}
						}
						else
						{
							isLimitReached = false;
						}
					}
					else
					{
						isLimitReached = false;
					}

					// The server call ran on a worker thread, so re-enabling the button and
					// closing the screen are posted to the UI thread.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							componentMenuBar.setButtonEnabled(
									itemId,
									true);

							if (isLimitReached)
							{
								Utils.showAddMembersGroupLimitErrorPopup(context);
							}
							else
							{
								if (initiator == Initiator.STREAM_SETTINGS)
								{
									// DB Event
									UtilsTracking.sendDBEvent(
											"AddFeeds",
											"StreamSettings",
											UtilsJSON.createJSONObjectFromList(
													"numberOfFeeds",
													selectionKeys.length()));

									// Stream settings also flag the feed subscriptions for refresh
									// before the screen closes.
									UtilsPushwoosh.isFeedUpdateNeeded = true;
									UtilsPushwoosh.updateFeedsFromStreamTag();
								}

								finish(ResultCodes.RESULT_CODE_GO_BACK);
							}
						}
					});

					return null;
				}
			}).fulfill(null);
		}
		else if (initiator == Initiator.CREATE_PRIVATE_CHANNEL)
		{
			UtilsGoToActivity.goToActivityGroupAddCustomFeeds(
					context,
					null,
					curSelection,
					pendingContacts,
					isShowMembers,
					ActivityGroupAddCustomFeeds.Initiator.CREATE_PRIVATE_CHANNEL);
		}
		else if (initiator == Initiator.CREATE_PUBLIC_CHANNEL)
		{
			UtilsGoToActivity.goToActivityGroupAddCustomFeeds(
					context,
					null,
					curSelection,
					pendingContacts,
					isShowMembers,
					ActivityGroupAddCustomFeeds.Initiator.CREATE_PUBLIC_CHANNEL);
		}
		else
		{
			// Earlier selections are folded in here so the next screen receives the full member
			// set, old and new.
			curSelection = UtilsJSON.JSONObjectConcatenate(
					curSelection,
					oldSelection);

			// The chip count, not curSelection, decides the subscribe check and the
			// "MainCTA"/"Skip" labels. After the merge above, curSelection may also hold items
			// without chips.
			int numberOfSelectedMembers = layoutMembers.getChildCount();
			if (initiator == Initiator.SUBSCRIBE)
			{
				if (numberOfSelectedMembers > 0)
				{
					showSubscribePopup();

					// GA Event
					UtilsTracking.sendGAEvent(
							context,
							"ui_action_FeedSubscriptionFunnel",
							"AddFeedsDone",
							"",
							0);

					// FB Event
					UtilsTracking.sendFBEvent(
							context,
							"FeedSubscriptionFunnel_AddFeedsDone");

					// DB Event
					UtilsTracking.sendDBEvent(
							"FeedSubscriptionFunnel:AddFeedsDone",
							"",
							null);
				}
				else
				{
					showNoSelectionPopup();
				}
			}
			else
			{
				ActivityGroupAddDetails.Initiator initiatorTemp = (initiator == Initiator.CREATE_PRIVATE_GROUP) ? ActivityGroupAddDetails.Initiator
						.CREATE_PRIVATE_GROUP : (initiator == Initiator.CREATE_PUBLIC_GROUP) ? ActivityGroupAddDetails.Initiator
						.CREATE_PUBLIC_GROUP : (initiator == Initiator.CREATE_PRIVATE_CHANNEL) ? ActivityGroupAddDetails.Initiator
						.CREATE_PRIVATE_CHANNEL : (initiator == Initiator.CREATE_PUBLIC_CHANNEL) ? ActivityGroupAddDetails.Initiator
						.CREATE_PUBLIC_CHANNEL : null;
				// Only the values of the selection, meaning each item's row data, are forwarded,
				// not its keys.
				UtilsGoToActivity.goToActivityGroupAddDetails(context, UtilsJSON.getValues(curSelection));

				if (initiator == Initiator.CREATE_PRIVATE_CHANNEL || initiator == Initiator.CREATE_PUBLIC_CHANNEL)
				{
					// GA Event
					UtilsTracking.sendGAEvent(
							context,
							"CreateChannelFunnel",
							"AddFeedsDone",
							(numberOfSelectedMembers > 0) ? "MainCTA" : "Skip",
							0);

					// FB Event
					UtilsTracking.sendFBEvent(
							context,
							"CreateChannelFunnel_AddFeedsDone");

					// DB Event
					UtilsTracking.sendDBEvent(
							"CreateChannelFunnel:AddFeedsDone",
							(numberOfSelectedMembers > 0) ? "MainCTA" : "Skip",
							null);
				}
				else if (initiator == Initiator.CREATE_PRIVATE_GROUP || initiator == Initiator.CREATE_PUBLIC_GROUP)
				{
					// GA Event
					UtilsTracking.sendGAEvent(
							context,
							"CreateGroupFunnel",
							"AddFeedsDone",
							(numberOfSelectedMembers > 0) ? "MainCTA" : "Skip",
							0);

					// FB Event
					UtilsTracking.sendFBEvent(
							context,
							"CreateGroupFunnel_AddFeedsDone");

					// DB Event
					UtilsTracking.sendDBEvent(
							"CreateGroupFunnel:AddFeedsDone",
							(numberOfSelectedMembers > 0) ? "MainCTA" : "Skip",
							null);
				}
			}
		}

		// GA Event
		UtilsTracking.sendGAEvent(
				context,
				"ui_action_AddFeeds",
				"MainCTA",
				initiator.getString(),
				0);
	}

	/**
	 * Appends the leading rows to the given array. The first is always a description row whose
	 * text depends on the initiator, and refreshScreenWithSelectedMembers hides it once something
	 * is selected. A non-empty query adds a header row after it. getNextChunk relies on the
	 * description being at index 0.
	 */
	private void initAdapterData(final JSONArray adapterData)
	{
		{
			JSONObject data = new JSONObject();

			if (initiator == Initiator.SUBSCRIBE)
			{
				UtilsJSON.JSONObjectPut(
						data,
						"title",
						context.getResources().getString(R.string.activity_group_add_feeds_description_subscribe));
			}
			else if (initiator == Initiator.STREAM_SETTINGS)
			{
				UtilsJSON.JSONObjectPut(
						data,
						"title",
						context.getResources().getString(R.string.activity_group_add_feeds_description_my_feeds));
			}
			else if (initiator == Initiator.CREATE_PUBLIC_CHANNEL)
			{
				UtilsJSON.JSONObjectPut(
						data,
						"title",
						context.getResources().getString(R.string.activity_group_add_feeds_description_channel));
			}
			else
			{
				UtilsJSON.JSONObjectPut(
						data,
						"title",
						context.getResources().getString(R.string.activity_group_add_feeds_only_description_create));
			}

			UtilsJSON.JSONObjectPut(
					data,
					"dataType",
					ComponentGroupAddMemberTextItem.class);
			UtilsJSON.JSONObjectPut(
					data,
					"action",
					"description");
			UtilsJSON.JSONObjectPut(
					data,
					"isVisible",
					true);
			adapterData.put(data);
		}

		if (!query.equals(""))
		{
			JSONObject data = new JSONObject();

			UtilsJSON.JSONObjectPut(
					data,
					"dataType",
					ComponentGroupAddFeedsHeaderItem.class);
			UtilsJSON.JSONObjectPut(
					data,
					"title",
					context.getResources().getString(R.string.activity_group_add_feeds_add_feeds));
			UtilsJSON.JSONObjectPut(
					data,
					"action",
					"searchTitle");
			adapterData.put(data);
		}
	}

	/**
	 * Resets paging state, attaches a hidden loading footer, shows the leading rows at once and
	 * wires the scroll and click listeners. It must run once before any search, because
	 * getNextChunk and clearSearch use the footer it adds.
	 */
	private void prepareAdapter()
	{
		promiseData = null;
		isBottomReached = false;
		adapterData = new JSONArray();
		minDataItemsCount = adapterData.length();

		componentListViewData.getComponentListView().setRefreshingTopEnabled(false);

		ComponentListViewLoading componentViewLoading = new ComponentListViewLoading(context);
		componentListViewData.addViewFooter(componentViewLoading);
		componentListViewData.getViewFooter().setVisibility(View.INVISIBLE);


		initAdapterData(adapterData);
		componentListViewData.setAdapterData(adapterData);
		componentListViewData.notifyDataSetChanged();

		componentListViewData.getComponentListView().setOnActionListener(new ComponentListView.OnActionListener()
		{
			@Override
			public void onScrollStart()
			{
				// nop
			}

			@Override
			public void onScrollStop()
			{
				// nop
			}

			@Override
			public void onScroll(
					final AbsListView view,
					final int firstVisibleItem,
					final int visibleItemCount,
					final int totalItemCount,
					final int verticalScrollRange,
					final int verticalScrollOffset,
					final int verticalScrollExtent,
					final int oldVerticalScrollOffset,
					final int clampedVerticalScrollOffset)
			{
				// nop
			}

			@Override
			public void onScrollStateChanged(
					final AbsListView view,
					final int scrollState)
			{
				// nop
			}

			@Override
			public void onScrollReachedTop()
			{
				// nop
			}

			@Override
			public void onScrollReachedBottom()
			{
				// Paging happens only in search mode. The full feed list arrives in one piece and
				// leaves isBottomReached set, so this call would return early anyway.
				if (componentMenuBar.getLayoutType() == LayoutType.SEARCH) getNextChunk(0);
			}

			@Override
			public void onRefreshTop()
			{
				// nop
			}
		});

		componentListViewData.setOnActionListenerClick(new OnActionListenerClick()
		{
			@Override
			public void onClick(JSONObject itemData)
			{
				// A null item falls through every branch below, so the click is ignored.
				String action = (itemData != null) ? itemData.optString(
						"action",
						"") : "";
				String subAction = (itemData != null) ? itemData.optString(
						"subAction",
						"") : "";

				if (action.equals("addMembers"))
				{
					onClickAddMembers();
				}
				else if (action.equals("memberItem"))
				{
					onClickUser(
							itemData,
							action);
				}
				else if (action.equals("feedItem"))
				{
					// Feed rows report which part was tapped: the button or a search result
					// toggles the selection, while the icon opens a preview instead.
					if (subAction.equals("selectFeedButton") || subAction.equals("selectFeedFromSearch"))
					{
						onClickUser(
								itemData,
								action);
					}
					else if (subAction.equals("selectFeedIcon"))
					{
						onClickPreview(itemData);
					}
				}

			}

			@Override
			public void onLongClick(JSONObject itemData)
			{
			}
		});
	}

	/**
	 * Cancels any load and shows only the leading rows for an empty query, scrolled to the top.
	 * Unlike performSearch it starts no fetch. The class-level lock keeps it from interleaving
	 * with performSearch.
	 */
	public void clearSearch()
	{
		synchronized (ActivityGroupAddFeeds.class)
		{
			if (promiseData != null) promiseData.cancel();

			query = "";
			start = 0;
			searchId++;

			adapterData = new JSONArray();
			initAdapterData(adapterData);
			componentListViewData.setAdapterData(adapterData);
			componentListViewData.notifyDataSetChanged();

			textViewNoResultsFound.setVisibility(View.GONE);

			componentListViewData.getViewFooter().setVisibility(View.INVISIBLE);
			componentListViewData.getComponentListView()
					.getListView()
					.setSelection(0);
		}
	}

	/**
	 * Replaces the list with the leading rows for the new query, hides the no-results text, then
	 * starts the first chunk. The delay (in milliseconds) is slept on the worker before loading.
	 * The reset runs under a class-level lock, and the fetch starts outside it.
	 */
	public void performSearch(
			final String query,
			final long delay)
	{
		synchronized (ActivityGroupAddFeeds.class)
		{
			if (promiseData != null) promiseData.cancel();

			isBottomReached = false;
			this.query = query;
			start = 0;
			// Bumping the id makes any fetch still in flight drop its rows when they arrive.
			searchId++;

			adapterData = new JSONArray();
			initAdapterData(adapterData);
			componentListViewData.setAdapterData(adapterData);
			componentListViewData.notifyDataSetChanged();
			componentListViewData.getComponentListView()
					.getListView()
					.setSelection(0);

			textViewNoResultsFound.setVisibility(View.GONE);
		}

		getNextChunk(delay);
	}

	/**
	 * The chain sleeps, then loads feeds and contacts in one two-runnable stage, builds the rows,
	 * and applies them on the UI thread. Outside search the full categorised feed list is built,
	 * plus a contacts section when members are shown. In search a chunk of 15 ids is appended to a
	 * copy of the current rows. The id is captured before the early return, so the guard compares
	 * against the search that started this call.
	 */
	private void getNextChunk(final long delay)
	{
		final int currentSearchId = searchId;
		// A fetch is already running or the last chunk was empty; either way there is nothing to
		// start.
		if (isBottomReached) return;

		isBottomReached = true;
		if (promiseData != null) promiseData.cancel();

		componentListViewData.getViewFooter().setVisibility(View.VISIBLE);
		componentListViewData.notifyDataSetChanged();

		// Any layout other than BUTTONS counts as search, which selects paging and flat result
		// rows.
		final boolean isSearch = (componentMenuBar.getLayoutType() != LayoutType.BUTTONS);

		promiseData = new Promise().then(new PromiseRunnableThen()
		{
			@Override
			public Object run(Object[] parameters0) throws Exception
			{
				// Wait before loading
				SystemClock.sleep(delay);

				return null;
			}
		}).then(new PromiseRunnableThen()
		{
			@Override
			public Object run(final Object[] parameters0) throws Exception
			{
				Promise promiseFeeds;

				if (!isSearch)
				{
					// Get all feeds
					promiseFeeds = BusinessLogicLayerFeeds.getData();
				}
				else
				{
					// Get search feeds chunk
					promiseFeeds = BusinessLogicLayerSearchFeeds.getNextChunk(
							query,
							start,
							15);
				}
				// The returned promise is fulfilled here, and its result is what the next stage
				// reads as its first parameter.
				promiseFeeds.fulfill(null);

				return promiseFeeds;
			}
		}, new PromiseRunnableThen()
		{
			@Override
			public Object run(final Object[] parameters0) throws Exception
			{
				// This runnable fills the second result slot. Outside search it yields either an
				// empty "data" list, when members are hidden, or the contacts chunk. In search it
				// yields null, which the next stage never reads.
				if (!isSearch)
				{
					if (!isShowMembers)
					{
						return UtilsJSON.createJSONObjectFromList(
								"data",
								new JSONArray());
					}

					Promise promiseUsers = BusinessLogicLayerSearchContacts.getNextChunk(
							"",
							"",
							DataAccessLayerSearchContacts.Type.USERS);
					promiseUsers.fulfill(null);

					return promiseUsers;
				}
				else
				{
					return null;
				}
			}
		}).then(new PromiseRunnableThen()
		{
			@Override
			public Object run(final Object[] parameters0) throws Exception
			{
				// Slot 0 holds the result of the feeds runnable and slot 1 that of the contacts
				// runnable, in the order they were given to then.
				JSONObject feedCategories = (JSONObject) parameters0[0];
				JSONObject usersJSON = (JSONObject) parameters0[1];

				int numberFetchedValues = 0;
				JSONArray adapterDataTemp;

				// In full-list mode the rows are rebuilt from scratch and numberFetchedValues
				// stays 0. The apply step then sets isBottomReached, so no further chunk is
				// requested.
				if (!isSearch)
				{
					adapterDataTemp = new JSONArray();
					initAdapterData(adapterDataTemp);

					// The description row always comes first, so its text can be swapped to the
					// "feeds and members" wording here.
					JSONObject myFeedsSection = adapterDataTemp.getJSONObject(0);

					JSONArray usersData = usersJSON.optJSONArray("data");
					if (isShowMembers && usersData.length() > 0)
					{
						UtilsJSON.JSONObjectPut(
								myFeedsSection,
								"title",
								context.getResources()
										.getString(R.string.activity_group_add_feeds_and_members_description_create));

						JSONObject myContacts = new JSONObject();
						UtilsJSON.JSONObjectPut(
								myContacts,
								"dataType",
								ComponentGroupAddFeedsRowItem.class);
						UtilsJSON.JSONObjectPut(
								myContacts,
								"title",
								getResources().getString(R.string.activity_group_add_feeds_category_members));
						UtilsJSON.JSONObjectPut(
								myContacts,
								"isHot",
								false);
						UtilsJSON.JSONObjectPut(
								myContacts,
								"data",
								new JSONArray());
						adapterDataTemp.put(myContacts);

						// Both bounds apply. For example, 1200 contacts give 1000 rows; 12
						// contacts give 12.
						for (int i = 0; i < usersData.length() && i < MAX_MEMBERS_TO_DISPLAY; i++)
						{
							JSONObject data = usersData.optJSONObject(i);

							UtilsJSON.JSONObjectPut(
									data,
									"dataType",
									ComponentGroupAddFeedsUserItem.class);
							UtilsJSON.JSONObjectPut(
									data,
									"action",
									"memberItem");
							UtilsJSON.JSONObjectPut(
									data,
									"componentMenuBar",
									componentMenuBar);
							UtilsJSON.JSONObjectPut(
									data,
									"googleAnalyticsCategory",
									"ui_action_AddFeeds");
							UtilsJSON.JSONObjectPut(
									data,
									"googleAnalyticsAction",
									initiator.getString());

							// The contact objects from the result are tagged in place and added to
							// the section's nested list.
							myContacts.optJSONArray("data").put(data);
						}

						// Uses >= , so exactly 1000 contacts also get the "more members" button,
						// even though all of them are already shown.
						if (usersData.length() >= MAX_MEMBERS_TO_DISPLAY)
						{
							JSONObject data = new JSONObject();
							UtilsJSON.JSONObjectPut(
									data,
									"dataType",
									ComponentGroupAddFeedsButtonItem.class);
							UtilsJSON.JSONObjectPut(
									data,
									"action",
									"addMembers");
							UtilsJSON.JSONObjectPut(
									data,
									"title",
									context.getResources().getString(R.string.activity_group_add_feeds_more_members));
							UtilsJSON.JSONObjectPut(
									data,
									"iconResourceId",
									R.drawable.more_members);
							UtilsJSON.JSONObjectPut(
									data,
									"googleAnalyticsCategory",
									"ui_action_AddFeeds");
							UtilsJSON.JSONObjectPut(
									data,
									"googleAnalyticsAction",
									initiator.getString());

							myContacts.optJSONArray("data").put(data);
						}
					}

					JSONArray feedCategoriesArray = feedCategories.optJSONArray("categories");

					for (int i = 0; i < feedCategoriesArray.length(); i++)
					{
						JSONObject category = feedCategoriesArray.getJSONObject(i);

						JSONArray feedsData = category.getJSONArray("users");
						String categoryName = category.getString("name");
						String translatedName = DataAccessLayerSettings.getFeedCategoryName(categoryName);

						JSONObject data = new JSONObject();
						UtilsJSON.JSONObjectPut(
								data,
								"dataType",
								ComponentGroupAddFeedsRowItem.class);
						UtilsJSON.JSONObjectPut(
								data,
								"title",
								translatedName);
						// Marks the row for the category named "hotfeeds" so the row component can
						// treat it differently.
						UtilsJSON.JSONObjectPut(
								data,
								"isHot",
								categoryName.equals("hotfeeds"));
						UtilsJSON.JSONObjectPut(
								data,
								"data",
								new JSONArray());
						adapterDataTemp.put(data);

						for (int j = 0; j < feedsData.length(); j++)
						{
							// This local chatId holds a feed id from the category's "users" list
							// and shadows the field. It is stored under "userId", which is the key
							// the selection uses.
							String chatId = feedsData.optString(j);

							JSONObject chatData = new JSONObject();
							UtilsJSON.JSONObjectPut(
									chatData,
									"dataType",
									ComponentGroupAddFeedItem.class);
							UtilsJSON.JSONObjectPut(
									chatData,
									"userId",
									chatId);
							UtilsJSON.JSONObjectPut(
									chatData,
									"action",
									"feedItem");
							UtilsJSON.JSONObjectPut(
									chatData,
									"componentMenuBar",
									componentMenuBar);
							UtilsJSON.JSONObjectPut(
									chatData,
									"googleAnalyticsCategory",
									"ui_action_AddFeeds");
							UtilsJSON.JSONObjectPut(
									chatData,
									"googleAnalyticsAction",
									initiator.getString());
							// The category name rides along so the first-selection funnel event
							// can report where the feed came from.
							UtilsJSON.JSONObjectPut(
									chatData,
									"categoryName",
									categoryName);

							data.optJSONArray("data").put(chatData);
						}
					}
				}
				else
				{
					// In search mode the "users" list is a flat array of ids. Its length drives
					// the paging offset and the end-of-results check.
					JSONArray feedCategoriesArray = feedCategories.optJSONArray("users");
					numberFetchedValues = feedCategoriesArray.length();

					// New results are appended to a copy of the current rows, so the list grows
					// chunk by chunk. The shared array is replaced only on the UI thread.
					adapterDataTemp = UtilsJSON.JSONArrayCopy(adapterData);

					for (int i = 0; i < feedCategoriesArray.length(); i++)
					{
						String userId = feedCategoriesArray.optString(i);

						JSONObject feedData = new JSONObject();
						UtilsJSON.JSONObjectPut(
								feedData,
								"userId",
								userId);
						UtilsJSON.JSONObjectPut(
								feedData,
								"chatId",
								chatId);
						UtilsJSON.JSONObjectPut(
								feedData,
								"dataType",
								ComponentGroupAddMemberUserItem.class);
						UtilsJSON.JSONObjectPut(
								feedData,
								"action",
								"feedItem");
						UtilsJSON.JSONObjectPut(
								feedData,
								"subAction",
								"selectFeedFromSearch");
						UtilsJSON.JSONObjectPut(
								feedData,
								"componentMenuBar",
								componentMenuBar);
						UtilsJSON.JSONObjectPut(
								feedData,
								"googleAnalyticsCategory",
								"ui_action_AddFeeds");
						UtilsJSON.JSONObjectPut(
								feedData,
								"googleAnalyticsAction",
								initiator.getString());
						adapterDataTemp.put(feedData);
					}
				}

				Object[] returnValue = new Object[] {
						adapterDataTemp,
						numberFetchedValues };

				return returnValue;
			}
		}).then(new PromiseRunnableThen()
		{
			@Override
			public Object run(final Object[] parameters0) throws Exception
			{
				final Object[] response = (Object[]) parameters0[0];
				final JSONArray adapterDataTemp = (JSONArray) response[0];
				final int numberOfReceivedItems = (Integer) response[1];

				((Activity) context).runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Stale results from a superseded search are dropped here, on the UI
						// thread, where searchId is changed.
						if (currentSearchId != searchId)
						{
							return;
						}

						adapterData = adapterDataTemp;

						componentListViewData.setAdapterData(adapterData);
						componentListViewData.notifyDataSetChanged();

						if (numberOfReceivedItems > 0)
						{
							// Advances the offset by the chunk size. For example, after two full
							// chunks start is 30, and the next request asks from 30.
							start += numberOfReceivedItems;
						}

						if (adapterData.length() <= minDataItemsCount)
						{
						}

						// A chunk with items re-opens paging; an empty chunk, or any full-list
						// load, ends it.
						isBottomReached = (numberOfReceivedItems == 0) ? true : false;

						componentListViewData.getViewFooter().setVisibility(View.INVISIBLE);
						// Newly built rows carry no check state, so selection flags are reapplied
						// after every load.
						refreshScreenWithSelectedMembers();
					}
				});

				return null;
			}
		}).fulfill(null);
	}

	/**
	 * The subtitle shows the chip count, for example "3" placed into the count template when three
	 * chips exist. With no chips it shows an add-participants hint, except for subscribe and
	 * stream settings, where it is empty. Create initiators show "next" when there are chips and
	 * "skip" when there are none. An empty subtitle is hidden.
	 */
	private void updateMenuBarStatus()
	{
		// Subtitle
		if (layoutMembers.getChildCount() == 0)
		{
			String subTitle = (initiator == Initiator.SUBSCRIBE || initiator == Initiator.STREAM_SETTINGS) ? "" : getResources().getString(R.string.activity_group_add_feeds_add_participants);
			componentMenuBar.setSubTitle(subTitle);
		}
		else
		{
			String subTitle = getResources().getString(R.string.activity_group_add_feeds_number_of_selected_members)
					.replaceAll(
							"%%numberOfSelectedMembers%%",
							"" + layoutMembers.getChildCount());
			componentMenuBar.setSubTitle(subTitle);
		}

		// Next / skip buttons
		if (initiator == Initiator.CREATE_PRIVATE_GROUP || initiator == Initiator.CREATE_PUBLIC_GROUP
				|| initiator == Initiator.CREATE_PRIVATE_CHANNEL || initiator == Initiator.CREATE_PUBLIC_CHANNEL)
		{
			componentMenuBar.setButtonVisible("next", false);
			componentMenuBar.setButtonVisible("skip", false);

			if (layoutMembers.getChildCount() > 0)
			{
				componentMenuBar.setButtonVisible("next", true);
			}
			else
			{
				componentMenuBar.setButtonVisible(
						"skip",
						true);
			}
		}

		if (componentMenuBar.getSubTitle()
				.getText()
				.toString()
				.equals(""))
		{
			componentMenuBar.setSubTitleVisible(false);
		}
		else
		{
			componentMenuBar.setSubTitleVisible(true);
		}

		// Title
		String newTitle = getResources().getString(R.string.messages_subscribe_to_news_feeds_chat_name);
		// While subscribing with a selection, the title becomes the generated feed name; the
		// subscribe popup later reads it as the default name.
		if (initiator == Initiator.SUBSCRIBE && curSelection.length() > 0)
		{
			newTitle = getNameToDisplayAccordingToSelection();
		}
		componentMenuBar.setTitle(newTitle);
	}

	/**
	 * Fills the current user's cached name into the template and cuts the result to 50 characters.
	 * For example, a 62-character result keeps its first 50; a 30-character one is unchanged.
	 */
	private String getNameToDisplayAccordingToSelection()
	{
		String textToReturn = getResources().getString(R.string.messages_subscribe_to_news_feeds_chat_name_with_no_category)
				.replaceAll(
						"%%myUserName%%",
						DataAccessLayerUsers.getUserName(DataAccessLayerUsers.getDataFromCache(UtilsUser.getUserId())));
		textToReturn = textToReturn.substring(
				0,
				Math.min(
						50,
						textToReturn.length()));

		return textToReturn;
	}

	/**
	 * Disabled rows, meaning items selected before this screen, ignore taps. Otherwise the row's
	 * current check flag is inverted. The flag is kept in sync by
	 * refreshScreenWithSelectedMembers.
	 */
	private void onClickUser(
			final JSONObject itemData,
			final String action)
	{
		if (!itemData.optBoolean(
				"isEnabled",
				true)) return;

		boolean isUserChecked = itemData.optBoolean(
				"isChecked",
				false);

		setUserChecked(
				itemData,
				!isUserChecked,
				action);
	}

	/**
	 * Adds the item to curSelection and appends a chip, or removes it and its chip, then re-syncs
	 * the screen. The action tells contacts ("memberItem") apart from feeds in tracking labels.
	 * Selecting an id that is already selected replaces its map entry but adds a second chip.
	 */
	private void setUserChecked(
			final JSONObject itemData,
			final boolean isChecked,
			final String action)
	{
		String userId = itemData.optString("userId");

		if (isChecked)
		{
			UtilsJSON.JSONObjectPut(
					curSelection,
					userId,
					itemData);

			UtilsTracking.sendGAEvent(
					context,
					"ui_action_AddFeeds",
					action.equals("memberItem") ? "AddContact" : "AddFeed",
					initiator.getString(),
					0);
			UtilsTracking.sendGAEvent(
					context,
					action.equals("memberItem") ? "ui_action_AddContactsLocations" : "ui_action_AddFeedsLocations",
					"AddFeeds",
					"",
					0);

			// The funnel event fires for the first addition only. Later removals and re-additions
			// never reset the flag.
			if (!isFirstSelectionClicked)
			{
				isFirstSelectionClicked = true;

				if (initiator == Initiator.SUBSCRIBE)
				{
					String categoryName = itemData.optString("categoryName");

					// GA Event
					UtilsTracking.sendGAEvent(
							context,
							"ui_action_FeedSubscriptionFunnel",
							"FirstFeedAdded",
							categoryName,
							0);

					// DB Event
					UtilsTracking.sendDBEvent(
							"FeedSubscriptionFunnel:FirstFeedAdded",
							categoryName,
							null);
				}
				else if (initiator == Initiator.CREATE_PRIVATE_CHANNEL || initiator == Initiator.CREATE_PUBLIC_CHANNEL)
				{
					// GA Event
					UtilsTracking.sendGAEvent(
							context,
							"CreateChannelFunnel",
							"FirstFeedOrContactAdded",
							action.equals("memberItem") ? "Contact" : "Feed",
							0);

					// DB Event
					UtilsTracking.sendDBEvent(
							"CreateChannelFunnel:FirstFeedOrContactAdded",
							action.equals("memberItem") ? "Contact" : "Feed",
							null);
				}
				else if (initiator == Initiator.CREATE_PRIVATE_GROUP || initiator == Initiator.CREATE_PUBLIC_GROUP)
				{
					// GA Event
					UtilsTracking.sendGAEvent(
							context,
							"CreateGroupFunnel",
							"FirstFeedOrContactAdded",
							action.equals("memberItem") ? "Contact" : "Feed",
							0);

					// DB Event
					UtilsTracking.sendDBEvent(
							"CreateGroupFunnel:FirstFeedOrContactAdded",
							action.equals("memberItem") ? "Contact" : "Feed",
							null);
				}
			}
		}
		else
		{
			curSelection.remove(userId);

			UtilsTracking.sendGAEvent(
					context,
					"ui_action_AddFeeds",
					action.equals("memberItem") ? "RemoveContact" : "RemoveFeed",
					initiator.getString(),
					0);
		}

		if (!isChecked)
		{
			// Removes only the first chip whose userId matches, then stops.
			for (int i = 0; i < layoutMembers.getChildCount(); i++)
			{
				ComponentGroupAddFeedSelectedItem componentGroupAddFeedSelectedItem = (ComponentGroupAddFeedSelectedItem) layoutMembers.getChildAt(i);
				if (userId.equals(componentGroupAddFeedSelectedItem.getItemData()
						.optString("userId")))
				{
					layoutMembers.removeView(componentGroupAddFeedSelectedItem);
					break;
				}
			}
		}
		else
		{
			final ComponentGroupAddFeedSelectedItem componentGroupAddFeedSelectedItem = new ComponentGroupAddFeedSelectedItem(context);
			componentGroupAddFeedSelectedItem.resetItemData();
			componentGroupAddFeedSelectedItem.setItemData(itemData);
			// Closing a chip deselects the item through the same path, which removes that chip and
			// refreshes the screen. The action captured at creation is reused for tracking.
			componentGroupAddFeedSelectedItem.setOnActionListener(new ComponentGroupAddFeedSelectedItem.OnActionListener()
			{
				@Override
				public void onClose(final JSONObject itemData0)
				{
					setUserChecked(
							itemData0,
							false,
							action);
				}
			});

			layoutMembers.addView(componentGroupAddFeedSelectedItem);
		}

		refreshScreenWithSelectedMembers();
	}

	/**
	 * Walks the rows, shows the description only when curSelection is empty, and sets each item's
	 * check and enabled flags. Items from the earlier selection are forced checked and disabled.
	 * It then shows or hides the chip strip, scrolls it to the newest chip and updates the menu
	 * bar. For subscribe it rebuilds the menu-bar icon on a worker.
	 */
	private void refreshScreenWithSelectedMembers()
	{
		for (int i = 0; i < adapterData.length(); i++)
		{
			JSONObject section = adapterData.optJSONObject(i);

			String action = section.optString("action");

			if (action.equals("description"))
			{
				UtilsJSON.JSONObjectPut(
						section,
						"isVisible",
						(curSelection.length() == 0));
			}

			JSONArray data = section.optJSONArray("data");
			// Flat rows such as search results have no nested list, so the row itself is treated
			// as a one-item list.
			if (data == null)
			{
				data = new JSONArray();
				data.put(section);
			}

			for (int j = 0; j < data.length(); j++)
			{
				JSONObject user = data.optJSONObject(j);
				String userId = user.optString(
						"userId",
						null);

				// Rows without a userId, such as the description, header and button rows, are left
				// untouched.
				if (userId != null)
				{
					if (curSelection.opt(userId) != null)
					{
						UtilsJSON.JSONObjectPut(
								user,
								"isChecked",
								true);
					}
					else
					{
						UtilsJSON.JSONObjectPut(
								user,
								"isChecked",
								false);
					}

					// This check runs after the curSelection check, so an earlier selection always
					// ends up checked, whatever curSelection holds.
					if (oldSelection.opt(userId) != null)
					{
						UtilsJSON.JSONObjectPut(
								user,
								"isEnabled",
								false);
						UtilsJSON.JSONObjectPut(
								user,
								"isChecked",
								true);
					}
					else
					{
						UtilsJSON.JSONObjectPut(
								user,
								"isEnabled",
								true);
					}
				}
			}
		}

		layoutScrollView.setVisibility((curSelection.length() == 0) ? View.INVISIBLE : View.VISIBLE);
		imageViewShadow.setVisibility((curSelection.length() == 0) ? View.GONE : View.VISIBLE);

		// The 300 ms delay gives the strip time to lay out a newly added chip before scrolling to
		// the right edge. updateMenuBarStatus runs in the same callback, after the chip count has
		// changed.
		scrollView.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				scrollView.fullScroll(View.FOCUS_RIGHT);

				updateMenuBarStatus();
			}
		}, 300);

		componentListViewData.notifyDataSetChanged();

		new Promise().then(new PromiseRunnableThen()
		{
			@Override
			public Object run(final Object[] parameters) throws Exception
			{
				if (initiator == Initiator.SUBSCRIBE)
				{
					// The icon combines the images of at most the first two chips. With no chips
					// it falls back to the default feed drawable, so createBitmapFromList always
					// receives at least one bitmap.
					Bitmap[] bitmapList = new Bitmap[Math.min(
							layoutMembers.getChildCount(),
							2)];
					for (int i = 0; i < bitmapList.length; i++)
					{
						bitmapList[i] = ((BitmapDrawable) ((ComponentGroupAddFeedSelectedItem) layoutMembers.getChildAt(i))
								.getComponentIconUser()
								.getImageView()
								.getDrawable()).getBitmap();
					}

					Bitmap bitmap = null;
					if (bitmapList.length == 0)
					{
						bitmap = BitmapFactory.decodeResource(
								context.getResources(),
								R.drawable.new_feed);
						bitmapList = new Bitmap[] { bitmap };
					}

					bitmap = UtilsImage.createBitmapFromList(bitmapList);
					bitmap = UtilsImage.getRoundedBitmap(bitmap);

					final Drawable drawable = new BitmapDrawable(
							getResources(),
							bitmap);

					// The bitmap work ran on a worker, so only setting the image is posted to the
					// UI thread.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							componentMenuBar.getIcon()
									.getImageView()
									.setImageDrawable(drawable);
							componentMenuBar.setIconVisible(true);
						}
					});
				}

				return null;
			}
		}).fulfill(null);
	}

	/**
	 * The first stage settles the icon URL. It takes the popup's "chatIcon" if given; otherwise it
	 * uploads the menu-bar icon and uses the returned URL on status 0, leaving it null on any
	 * other status or when there is no bitmap. The second stage opens the new chat with the
	 * selected ids, the given name or the generated one, and that icon, then closes this screen
	 * with RESULT_CODE_GO_BACK.
	 */
	private void createChatFromFeeds(final JSONObject settings)
	{
		new Promise().then(new PromiseRunnableThen()
		{
			@Override
			public Object run(Object[] parameters0) throws Exception
			{
				String tempChatIcon = settings.optString(
						"chatIcon",
						null);

				if (tempChatIcon == null)
				{
					Drawable icon = componentMenuBar.getIcon()
							.getImageView()
							.getDrawable();
					if (icon != null)
					{
						Bitmap bitmap;
						bitmap = ((BitmapDrawable) icon).getBitmap();
						if (bitmap != null)
						{
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									// The upload runs on the worker, so the progress overlay is
									// shown through the UI thread first.
									layoutProgressBar.setVisibility(View.VISIBLE);
								}
							});

							JSONObject dataImage = DataAccessLayerImageUpload.getData(
									0,
									bitmap);
							int error = dataImage.optJSONObject("status")
									.optInt("error");
							if (error == 0)
							{
								tempChatIcon = dataImage.optString("url");
							}
						}
					}
				}

				return tempChatIcon;
			}
		}).then(new PromiseRunnableThen()
		{
			@Override
			public Object run(Object[] parameters0) throws Exception
			{
				final String chatIcon = (String) parameters0[0];

				final JSONArray selectedUsers = UtilsJSON.getKeys(curSelection);
				String currentChatName = settings.optString(
						"chatName",
						getNameToDisplayAccordingToSelection());

				final JSONObject movement = new JSONObject();
				// The new chat receives the keys of curSelection, the selected ids, as its
				// members.
				UtilsGoToActivity.goToActivityChat(context, null, "closedGroup", selectedUsers, currentChatName, chatIcon);

				// GA Event
				UtilsTracking.sendGAEvent(
						context,
						"ui_action_FeedSubscriptionFunnel",
						"FeedCreatedPopupDone",
						"" + selectedUsers.length(),
						0);

				// DB Event
				UtilsTracking.sendDBEvent(
						"FeedSubscriptionFunnel:FeedCreatedPopupDone",
						"",
						UtilsJSON.createJSONObjectFromList(
								"numberOfFeeds",
								selectedUsers.length()));

				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						finish(ResultCodes.RESULT_CODE_GO_BACK);
					}
				});

				return null;
			}
		}).fulfill(null);
	}

	/**
	 * Opens a preview of the tapped feed. The third argument to set is true only while the feed is
	 * not yet selected. Choosing select in the popup always marks the item the popup returns as
	 * checked, through setUserChecked.
	 */
	private void onClickPreview(final JSONObject user)
	{
		ComponentPopupFeedPreview componentPopupFeedPreview = new ComponentPopupFeedPreview(context);

		final String feedId = user.optString(
				"userId",
				"");
		boolean isChecked = user.optBoolean(
				"isChecked",
				false);

		componentPopupFeedPreview.set(
				feedId,
				getResources().getString(R.string.home_feeds_popup_preview_button_select),
				!isChecked);
		componentPopupFeedPreview.setOnActionListener(new ComponentPopupFeedPreview.OnActionListener()
		{
			@Override
			public void onClickSelectAction(JSONObject user0)
			{
				setUserChecked(
						user0,
						true,
						"feedItem");

				// GA Event
				UtilsTracking.sendGAEvent(
						context,
						"ui_action_FeedPreviewPopup",
						"AddFeed",
						initiator.getString(),
						0);

				// DB Event
				UtilsTracking.sendDBEvent(
						"FeedPreviewPopup_AddFeed",
						initiator.getString(),
						UtilsJSON.createJSONObjectFromList(
								"feedId",
								feedId));
			}

			@Override
			public void onClickClose()
			{
				// GA Event
				UtilsTracking.sendGAEvent(
						context,
						"ui_action_FeedPreviewPopup",
						"Close",
						initiator.getString(),
						0);
			}
		});

		componentPopupFeedPreview.show();

		// GA Event
		UtilsTracking.sendGAEvent(
				context,
				"ui_action_AddFeeds",
				"ShowFeedPreview",
				feedId,
				0);
	}

	/**
	 * The popup starts with the current menu-bar title and icon as the feed's name and image. The
	 * keyboard is hidden before it is shown. Confirming passes the popup's settings to
	 * createChatFromFeeds.
	 */
	private void showSubscribePopup()
	{
		componentPopupFeedSubscribe = new ComponentPopupFeedSubscribe(context);
		componentPopupFeedSubscribe.setFeedName(componentMenuBar.getTitle()
				.getText()
				.toString());
		componentPopupFeedSubscribe.setFeedIcon(componentMenuBar.getIcon()
				.getImageView()
				.getDrawable());
		componentPopupFeedSubscribe.setOnActionListener(new ComponentPopupFeedSubscribe.OnActionListener()
		{
			@Override
			public void onClickOk(final JSONObject settings)
			{
				createChatFromFeeds(settings);
			}
		});

		Utils.setKeyboardVisible(
				context,
				componentMenuBar.getEditText(),
				false);
		componentPopupFeedSubscribe.show();
	}

	/**
	 * Shown when subscribe is pressed with no chips. It has a single button, and onBackPressed
	 * recognises this popup by its message text.
	 */
	private void showNoSelectionPopup()
	{
		ComponentPopupGeneral componentPopupGeneral = new ComponentPopupGeneral(context);
		String popupImageUrl = null;
		String popupMessage = getResources().getString(R.string.activity_group_add_feeds_popup_no_selection);
		String popupButtonText0 = getResources().getString(R.string.activity_group_add_feeds_popup_no_selection_button);
		String popupButtonText1 = null;
		String popupButtonText2 = null;

		componentPopupGeneral.set(
				popupImageUrl,
				popupMessage,
				popupButtonText0,
				popupButtonText1,
				popupButtonText2);
		componentPopupGeneral.setOnActionListener(new ComponentPopupGeneral.OnActionListener()
		{
			@Override
			public void onButtonClicked0(View view)
			{
				// GA Event
				UtilsTracking.sendGAEvent(
						context,
						"ui_action_NoFeedsSelectedPopup",
						"Close",
						"",
						0);
			}

			@Override
			public void onButtonClicked1(View view)
			{
				// nop
			}

			@Override
			public void onButtonClicked2(View view)
			{
				// nop
			}
		});

		componentPopupGeneral.show();

		// GA Event
		UtilsTracking.sendGAEvent(
				context,
				"ui_action_NoFeedsSelectedPopup",
				"PopUpShown",
				"",
				0);
	}

	private void onClickAddMembers()
	{
	}

	/**
	 * Each constant carries a fixed label that is used in tracking events.
	 */
	public static enum Initiator
	{
		SUBSCRIBE("Subscribe"),
		CREATE_PRIVATE_GROUP("CreatePrivateGroup"),
		CREATE_PUBLIC_GROUP("CreatePublicGroup"),
		CREATE_PRIVATE_CHANNEL("CreatePrivateChannel"),
		CREATE_PUBLIC_CHANNEL("CreatePublicChannel"),
		UPDATE_GROUP("UpdateGroup"),
		STREAM_SETTINGS("StreamSettings"),
		UPDATE_CHANNEL("UpdateChannel");

		private final String	value;

		private Initiator(String value)
		{
			this.value = value;
		}

		public String getString()
		{
			return value;
		}

		/**
		 * Linear lookup by label; returns null when no constant has that label, for example for an
		 * unknown or null value.
		 */
		public static Initiator getEnum(String value)
		{
			for (Initiator e : Initiator.values())
				if (e.getString()
						.equals(value))
					return e;
			return null;
		}
	}
}
