/*
 * Builds and runs the trending tab: a scrolling list whose first row is a country picker, followed
 * by a row of category buttons and one horizontal row per trending type. refreshData fetches the
 * payload for the selected country off the UI thread, fills the top-level rows, and installs them
 * on the UI thread. addArticles then starts one further request per row that fills that row's
 * articles later. The shared fields response and selectedCountry feed the click handlers, the
 * no-content flow and the subscribe logic. The host must call setTabSearchBar before onTabSelected
 * or any scroll, since both use the menu bar.
 */
package com.nordero.chat.Components.homeTrending;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nordero.chat.BusinessLogicLayer.BusinessLogicLayerTrending;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.listView.ComponentListViewBlank;
import com.nordero.chat.Components.listView.ComponentListViewData;
import com.nordero.chat.Components.listView.ComponentListViewLoading;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.tabs.ComponentTabItem;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerGetTrendsInfo;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Misc.RequestCodes;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsDebug;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsPushwoosh;
import com.nordero.chat.Utils.UtilsScreen;
import com.nordero.chat.Utils.UtilsTracking;
import com.nordero.chat.Utils.UtilsUser;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComponentHomeTrending extends LinearLayout implements ComponentTabItem {

	/**
	 * Resolves to the simple name of the enclosing class through an anonymous subclass, so the
	 * literal needs no edit if the class is renamed.
	 */
	private static final String TAG = new Object() {}.getClass().getEnclosingClass().getSimpleName();
	
	// XML ELEMENTS
	private ComponentListViewData componentListViewData;
	/**
	 * Panel shown when the loaded list holds no more than the country row; showLayoutNoContent and
	 * hideLayoutNoContent keep it in step with filterButton.
	 */
	private RelativeLayout layoutNoContent;
	/**
	 * Its click switches the selected country to the payload's global edition through
	 * onClickNoContentButton.
	 */
	private RelativeLayout layoutNoContentButton;
	/**
	 * Visible only together with the no-content panel; repeated taps trigger the country override
	 * in its click listener.
	 */
	private Button filterButton;
	
	// VARIABLES
	private Context context;
	/**
	 * Host callback that receives the attachYoutube and detachYoutube action objects; when it is
	 * null those requests are dropped.
	 */
	private OnActionListener onActionListener;
	/**
	 * Injected through setTabSearchBar and used by scroll handling and onTabSelected, so it must
	 * be set before either runs.
	 */
	private ComponentMenuBar componentMenuBar;
	/**
	 * Current top-level rows. Each refresh replaces the whole array rather than editing it, and
	 * per-row article loads edit items inside whichever array is installed.
	 */
	private JSONArray adapterData;
	/**
	 * Latest load chain, kept so the next refresh can cancel it before starting another.
	 */
	private Promise promiseGetData;
	/**
	 * Last trending payload, or null before the first load. The regions and global entries are
	 * read by country selection, the no-content button and isHideSubscribeAction.
	 */
	private JSONObject response;
	/**
	 * Object with iso and country keys, persisted under trending/selectedCountry. It is null until
	 * a stored value exists or the first payload supplies a default.
	 */
	private JSONObject selectedCountry;
	/**
	 * True while the no-content panel is showing; it adds extra tracking events to back presses
	 * and country clicks.
	 */
	private boolean isInNoContentFlow;
	/**
	 * Taps counted by the filter button listener to decide when its override fires.
	 */
	private int filterButtonCounter;
	/**
	 * Lazily built map from trending type name to layout sizes and drawables, shared by every row
	 * and article item.
	 */
	private JSONObject articlesProperties;
	/**
	 * Once-only tracking flags restored from local storage, so each scroll event is sent at most
	 * once per stored state rather than once per session.
	 */
	private boolean isScrolledVertically;
	private boolean isScrolledHorizontally;

	
	
	// CONSTRUCTORS
	
	public ComponentHomeTrending(Context context) {
		this(context, null);
	}
	
	public ComponentHomeTrending(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ComponentHomeTrending(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}
	
	
	
	// INIT
	
	public void init(Context context, AttributeSet attrs, int defStyle) {

		this.context = context;
		
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.component_home_trending, this, true);
		
		componentListViewData = (ComponentListViewData) findViewById(R.id.componentListViewData);
		layoutNoContent = (RelativeLayout) findViewById(R.id.layoutNoContent);
		layoutNoContentButton = (RelativeLayout) findViewById(R.id.layoutNoContentButton);
		filterButton = (Button) findViewById(R.id.filterButton);


		if (isInEditMode()) {
			// layout editor preview only
			return;
		}
		
		
		// Lets children and list content draw outside this layout's bounds and its padding.
		setClipChildren(false);
		setClipToPadding(false);


		// The loading footer stays invisible until a full refresh clears the list and shows it.
		ComponentListViewLoading componentListViewLoading = new ComponentListViewLoading(context);
		componentListViewData.addViewFooter(componentListViewLoading);
		componentListViewData.getViewFooter().setVisibility(INVISIBLE);

		ComponentListViewBlank componentListViewBlank = new ComponentListViewBlank(context);
		// A blank header 73 dp tall occupies the top of the list, so the first real row starts
		// below it.
		int height = (int) UtilsScreen.convertDpToPixel(context, 73.0f);
		componentListViewBlank.setHeight(height);
		componentListViewData.addViewHeader(componentListViewBlank);
		
		// Top refresh is turned off for the pull gesture. refreshData still drives the spinner
		// programmatically, and its offsets make it travel from 0 dp down to 120 dp.
		componentListViewData.getComponentListView().setRefreshingTopEnabled(false);
		int topOffset = (int) UtilsScreen.convertDpToPixel(context, 0.0f);
		int bottomOffset = (int) UtilsScreen.convertDpToPixel(context, 120.0f);
		componentListViewData.getComponentListView().getSwipeRefreshLayout().setProgressViewOffset(false, topOffset, bottomOffset);
		
		// get previously selected country
		String selectedCountryString = UtilsLocalStorage.getLocalStorageString(context, "trending", "selectedCountry", null);
		// Restores the last chosen country; with nothing stored it stays null and the first
		// payload supplies a default.
		selectedCountry = selectedCountryString == null ? null : UtilsJSON.createJSONObject(selectedCountryString);
		response = null;
		articlesProperties = null;
		isInNoContentFlow = false;
		filterButtonCounter = 0;
		isScrolledHorizontally = UtilsLocalStorage.getLocalStorageBoolean(context, "trending", "scrolledHorizontallyForTracking", false);
		isScrolledVertically = UtilsLocalStorage.getLocalStorageBoolean(context, "trending", "scrolledVerticallyForTracking", false);
		
		// set adapter data
		adapterData = new JSONArray();
		// Registers the three classes used for top-level rows. Category buttons, articles and
		// empty markers live inside a row's data array, not at the top level.
		Class[] typesForAdapterData = new Class[3];
		typesForAdapterData[0] = ComponentHomeTrendingCountryDropDown.class;
		typesForAdapterData[1] = ComponentHomeTrendingRowItem.class;
		typesForAdapterData[2] = ComponentHomeTrendingRowItemWithHeader.class;
		componentListViewData.setAdapterDataTypes(typesForAdapterData);
		componentListViewData.setAdapterData(adapterData);
		componentListViewData.notifyDataSetChanged();
		
		
		// set listeners
		
		componentListViewData.getComponentListView().setOnActionListener(new ComponentListView.OnActionListener() {

			@Override
			public void onScrollStart() {}

			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8) {
				Utils.setToolbarPositionForScroll(context, componentListViewData.getComponentListView(),
						componentMenuBar, null);
			}

			@Override
			public void onScrollStop() {
				scrolledVerticallyForTracking();
			}

			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {}

			@Override
			public void onScrollReachedTop() {}

			@Override
			public void onScrollReachedBottom() {
				if (componentMenuBar.getLayoutType() == ComponentMenuBar.LayoutType.SEARCH) {
				}
				else {
				}
			}

			@Override
			public void onRefreshTop() {
				refreshData(true);
			}

		});

		// Dispatches list clicks on the action key of the clicked item; a null item reads as an
		// empty action and matches no branch.
		componentListViewData.setOnActionListenerClick(new ComponentListViewData.OnActionListenerClick() {

			@Override
			public void onClick(JSONObject data) {

				String action = data != null ? data.optString("action", "") : "";
				if (action.equals("article")) {
					String url = data.optString("url", "");
					String title = data.optString("title", "");
					String openWith = data.optString("openWith", "");
					String feedId = data.optString("feedId", "");
					openArticle(url, title, openWith, feedId);
					String category = data.optString("category");
					UtilsTracking.sendGAEvent(context, "ui_action_TrendingTabClickOnStory", category, title, 0);
					UtilsTracking.sendDBEvent("TrendingTabClickOnStory", category,
							UtilsJSON.createJSONObjectFromList("articleName", title));
					// A non-empty YouTube id in the URL selects the video tracking events, and any
					// other URL is tracked as a web link.
					String youtubeVideoId = Utils.getYoutubeVideoId(url);
					if (youtubeVideoId != null && (!youtubeVideoId.equals(""))) {
						UtilsTracking.sendGAEvent(context, "ui_action_YouTubeComponent", youtubeVideoId, feedId, 0);
						UtilsTracking.sendGAEvent(context, "ui_action_YouTubeLink", "TrendingTab", youtubeVideoId, 0);
						UtilsTracking.sendDBEvent("YouTubeLinkClickSource", "TrendingTab",
								UtilsJSON.createJSONObjectFromList("feedId", feedId, "articleName", title));
						UtilsTracking.sendDBEvent("PlayYouTubeLInk", youtubeVideoId,
								UtilsJSON.createJSONObjectFromList("feedId", feedId));
					}
					else {
						UtilsTracking.sendGAEvent(context, "ui_action_ChatLinkComponent", "TrendingTab", feedId, 0);
						UtilsTracking.sendDBEvent("WebLinkClickSource", "TrendingTab",
								UtilsJSON.createJSONObjectFromList("feedId", feedId, "articleName", title));
					}
				}
				else if (action.equals("category")) {
					String categoryId = data.optString("categoryId");
					String categoryTitle = data.optString("categoryTitle");
					String categoryName = data.optString("categoryName");
					// The category screen gets room actions when subscribing is hidden for this
					// country or the user already shares a chat with that feed id.
					boolean isRoomActions = isHideSubscribeAction() ||
							DataAccessLayerChats.getChatsContainUserId(categoryId).length() > 0;
					UtilsGoToActivity.goToActivityTrendingCategoryArticles(
							context, categoryId, categoryName, categoryTitle, isRoomActions);
					UtilsTracking.sendGAEvent(context, "ui_action_TrendingTab", "SelectCategory", categoryName, 0);
					UtilsTracking.sendDBEvent("TrendingTabSelectCategory", categoryName, null);
				}
				else if (action.equals("country")) {
					// Opening the country picker needs a loaded payload; missing regions or global
					// entries are passed as empty JSON so the picker always receives non-null
					// values.
					if (data != null && response != null) {
						String countrySelectedIso
								= UtilsJSON.JSONObjectOptString(data, "", "data", "iso");
						JSONArray regions = response.optJSONArray("regions");
						JSONObject global = response.optJSONObject("global");
						if (regions == null) {
							regions = new JSONArray();
						}
						if (global == null) {
							global = new JSONObject();
						}
						UtilsGoToActivity.goToActivityHomeTrendingCountrySelection(
								context, countrySelectedIso, regions, global);
					}
					// These tracking events fire even when no payload was loaded and the picker
					// was not opened.
					UtilsTracking.sendGAEvent(context, "ui_action_TrendingTab", "ClickOnCountryField", getCountryName(), 0);
					if (isInNoContentFlow) {
						UtilsTracking.sendGAEvent(context, "ui_action_TrendingTabNoNewsActions", "ChooseOtherCountry",
								getCountryName(), 0);
					}
				}
				else if (action.equals("subscribe")) {
					subscribeToFeed(data);
				}
				else if (action.equals("moreData")) {
					UtilsDebug.logD("zzz", "Bring More Data!");
				}
				else if (action.equals("scrolledHorizontallyForTracking")) {
					scrolledHorizontallyForTracking();
				}

				return;
			}

			@Override
			public void onLongClick(JSONObject data) {
				return;
			}

		});

		
		layoutNoContentButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickNoContentButton();
			}

		});

		filterButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The check runs before the increment, so the eighth tap fires. Taps 1 to 7 raise
				// the counter from 0 to 7, and tap 8 sees 7, stores a fixed country, reloads and
				// leaves the counter at 1. Every later trigger then needs seven more taps.
				if (filterButtonCounter >= 7) {
					filterButtonCounter = 0;
					selectedCountry = UtilsJSON.createJSONObjectFromList("iso", "il", "country", "Israel");
					UtilsLocalStorage.setLocalStorageString(context, "trending", "selectedCountry",
							selectedCountry.toString());
					refreshData(false);
				}
				filterButtonCounter++;
			}

		});
		
	}

	
	
	// OVERRIDE METHODS
	
	@Override
	public void onTabResume() {
		// Re-installs cached rows on return to the tab, so the list reappears without a new fetch;
		// with no rows it does nothing.
		Utils.fixToolbarPositionForScroll(context, componentMenuBar, null);
		if (adapterData != null && adapterData.length() > 0) {
			componentListViewData.setAdapterData(adapterData);
			componentListViewData.notifyDataSetChanged();
		}
	}

	@Override
	public void onTabPause() {}

	@Override
	public void onTabSelected() {
		
		// Configures the shared menu bar for this tab each time the tab is selected, then forces a
		// full reload with a cleared list.
		componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.BUTTONS);
		componentMenuBar.setBackMenuType(ComponentMenuBar.BackMenuType.MENU);
		componentMenuBar.setMainTitleVisible(true);
		componentMenuBar.setQuery("");
		componentMenuBar.setButtonVisible("search", false);
		componentMenuBar.setButtonVisible("stream", false);
		setSearchBarListeners();
		
		Utils.fixToolbarPositionForScroll(context, componentMenuBar, null);

		refreshData(false);

	}

	@Override
	public void onTabUnselected() {
		// Asks the host to remove any YouTube player opened from this tab.
		detachYoutube();
	}

	@Override
	public boolean onTabBackPressed() {

		if (isInNoContentFlow) {
			UtilsTracking.sendGAEvent(context, "ui_action_TrendingTabNoNewsActions", "Back", "", 0);
		}
		
		// Always returns false after the optional tracking event.
		return false;
	}

	@Override
	public void onTabRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {}

	// receives the menu bar instance used by this tab
	@Override
	public void setTabSearchBar(ComponentMenuBar componentMenuBar) {
		this.componentMenuBar = componentMenuBar;
	}
	
	@Override
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) {

		// Handles only a successful return from the country picker. The intent must carry a JSON
		// string extra named result holding the new country object.
		if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.REQUEST_CODE_HOME_TRENDING_COUNTRY_SELECTION) {

			// Captured before the overwrite so the tracking event can record the move from the old
			// country to the new one.
			String previousCountryName = getCountryName();
			
			String result = data.getStringExtra("result");
			selectedCountry = UtilsJSON.createJSONObject(result);
			UtilsLocalStorage.setLocalStorageString(context, "trending", "selectedCountry", result);
			boolean isChecked =
					selectedCountry.optBoolean("isChecked", false);
			// A result with isChecked true is stored but causes no reload and no tracking events.
			if (!isChecked) {
				refreshData(false);
				UtilsTracking.sendGAEvent(context,
						"ui_action_TrendingCountryScreen", previousCountryName, getCountryName(), 0);
				UtilsTracking.sendDBEvent("TrendingTabSelectCountry", "",
						UtilsJSON.createJSONObjectFromList("countryName", getCountryName()));
			}
		}

	}
	
	@Override
	public void onTabAction(JSONObject data) {
		
	}

	@Override
	public void setTabOnActionListener(OnActionListener onActionListener) {
		this.onActionListener = onActionListener;
	}
	
	
	
	// PRIVATE METHODS
	
	private void setSearchBarListeners() {
		componentMenuBar.setOnActionListenerButtons(new ComponentMenuBar.OnActionListenerButtons() {

			@Override
			public void onClickButton(String buttonName) {
				if (buttonName.equals("search")) {
				}
			}

		});
	}
	
	public void refreshData(boolean isTopRefresh) {

		// Locks on the class object, so refreshes from every instance are serialized while the
		// chain is built; the network work itself runs later inside the chain.
		synchronized (ComponentHomeTrending.class) {

			// Cancels the previous chain so an older response cannot overwrite a newer one.
			if (promiseGetData != null) {
				promiseGetData.cancel();
			}

			layoutNoContent.setVisibility(GONE);
			// Scrolls back to the first position before the rows change.
			componentListViewData.getComponentListView().getListView().setSelection(0);
						
			// A top refresh keeps the current rows and shows the swipe spinner. A full refresh
			// empties the list and shows the loading footer instead.
			if (isTopRefresh) {
				componentListViewData.getComponentListView().setRefreshingTop(true);
			}
			else {
				adapterData = new JSONArray();
				componentListViewData.setAdapterData(adapterData);
				componentListViewData.getViewFooter().setVisibility(VISIBLE);
			}
			
			componentListViewData.notifyDataSetChanged();
			
			promiseGetData = new Promise().then(new PromiseRunnableThen() {

					@Override
					public Object run(Object[] data) throws Exception {
						// get trending data for the selected country
						String iso = UtilsJSON.JSONObjectOptString(selectedCountry, "", "iso");
						// With no selected country the iso sent is an empty string. The
						// business-layer promise is started here and returned, and the next step
						// reads its result from data[0].
						Promise promiseGetData = BusinessLogicLayerTrending.getData(iso);
						promiseGetData.fulfill(null);
						return promiseGetData;
					}

				}).then(new PromiseRunnableThen() {

					@Override
					public Object run(Object[] data) throws Exception {
						
						// Stored in the field before building rows, because the row builders and
						// click handlers read it from there.
						response = (JSONObject) data[0];
						
						final JSONArray adapterDataTemp = new JSONArray();
						
						// A null payload produces an empty row list, which the UI step treats as
						// no content.
						if (response != null) {

							// add default country
							if (selectedCountry == null) {
								// First load without a stored country: the default is taken from
								// the payload's country entry. Its title is used in the user's
								// language, falling back to English, and countryCode supplies the
								// iso.
								JSONObject countryTitle = (JSONObject)
										UtilsJSON.JSONObjectOptObject(
												response, new JSONObject(), "country", "title");
								String countryName = countryTitle.optString(UtilsUser.getLanguage(),
										countryTitle.optString("en"));
								String countryIso = UtilsJSON.JSONObjectOptString(
										response, "", "country", "countryCode");
								selectedCountry = UtilsJSON.createJSONObjectFromList("iso", countryIso,
										"country", countryName);
							}
							
							// The country row is always first, and category buttons and article
							// rows are added only when main is non-empty.
							addCountryDropDown(adapterDataTemp);
							JSONArray main = response.optJSONArray("main");
							if (main != null && main.length() > 0) {
								addCategoryButtons(adapterDataTemp);
								addArticles(adapterDataTemp);
							}
						}
						
						// Runs the view updates on the UI thread and returns that promise, so the
						// chain completes only after the list is updated.
						Promise promiseRefreshDataOnUIThread = Utils.runOnUiThreadWithPromise(context, new Runnable() {

								@Override
								public void run() {
									
									adapterData = adapterDataTemp;
									componentListViewData.setAdapterData(adapterData);
									componentListViewData.notifyDataSetChanged();

									// Fewer than two rows means the payload had no main content.
									// Two cases reach here: with a null payload the length is 0,
									// and with only the country row it is 1; both show the
									// no-content panel.
									if (adapterData.length() <= 1) {
										showLayoutNoContent();
									}
									else {
										hideLayoutNoContent();
									}
									
									// Both refresh indicators are reset here whichever refresh
									// kind started the chain.
									componentListViewData.getViewFooter().setVisibility(INVISIBLE);
									componentListViewData.getComponentListView().setRefreshingTop(false);
									
								}

							});

						return promiseRefreshDataOnUIThread;

					}

				}).fulfill(null);

		}
	}

	/**
	 * Switches to the global edition named in the last payload, writing its localized title and
	 * countryCode into selectedCountry. It then persists the choice and reloads; without a payload
	 * or global entry it does nothing.
	 */
	private void onClickNoContentButton() {
		if (response != null) {
			JSONObject global = response.optJSONObject("global");
			if (global == null) {
				return;
			}
			JSONObject globalTitle = global.optJSONObject("title");
			String globalLanguage = globalTitle.optString(UtilsUser.getLanguage(), globalTitle.optString("en"));
			String globalCountryCode = UtilsJSON.JSONObjectOptString(global, null, "countryCode");
			// Read before selectedCountry is overwritten so the tracking event names the country
			// that had no news.
			String countryName = getCountryName();
			UtilsJSON.JSONObjectPut(selectedCountry, "country", globalLanguage);
			UtilsJSON.JSONObjectPut(selectedCountry, "iso", globalCountryCode);
			UtilsLocalStorage.setLocalStorageString(
					context, "trending", "selectedCountry", selectedCountry.toString());
			refreshData(false);
			UtilsTracking.sendGAEvent(context, "ui_action_TrendingTabNoNewsActions", "ShowGlobal",
					countryName, 0);
		}
	}

	/**
	 * Adds the country picker row, holding the selectedCountry object itself as its data.
	 */
	private void addCountryDropDown(JSONArray adapterData) {
		JSONObject adapterDataItem = new JSONObject();
		UtilsJSON.JSONObjectPut(adapterDataItem, "dataType", ComponentHomeTrendingCountryDropDown.class);
		UtilsJSON.JSONObjectPut(adapterDataItem, "data", selectedCountry);
		adapterData.put(adapterDataItem);
	}
	
	/**
	 * Collects every category button into a single horizontal row. The button's English title is
	 * its tracking name and its localized title is its label; nothing is added when the payload
	 * has no buttons.
	 */
	private void addCategoryButtons(JSONArray adapterData) {
		JSONArray buttons = response.optJSONArray("buttons");
		JSONArray row = new JSONArray();
		if (buttons == null) {
			return;
		}
		// Each button must be a JSON object with a title object.
		for (int i = 0; i < buttons.length(); i++) {
			JSONObject button = buttons.optJSONObject(i);
			JSONObject titleObject = button.optJSONObject("title");
			String title = titleObject.optString(UtilsUser.getLanguage(), titleObject.optString("en"));
			String categoryName = titleObject.optString("en");
			String feedId = UtilsJSON.JSONObjectOptString(button, "", "feedId");
			JSONObject categoryItem = new JSONObject();
			UtilsJSON.JSONObjectPut(categoryItem, "categoryId", feedId);
			UtilsJSON.JSONObjectPut(categoryItem, "categoryTitle", title);
			UtilsJSON.JSONObjectPut(categoryItem, "categoryName", categoryName);
			UtilsJSON.JSONObjectPut(categoryItem, "dataType", ComponentHomeTrendingCategoryButtonItem.class);
			row.put(categoryItem);
		}
		// With an empty buttons array no row is added, so an empty row never appears.
		if (row.length() > 0) {
			JSONObject adapterDataItem = new JSONObject();
			UtilsJSON.JSONObjectPut(adapterDataItem, "dataType", ComponentHomeTrendingRowItem.class);
			UtilsJSON.JSONObjectPut(adapterDataItem, "data", row);
			adapterData.put(adapterDataItem);
		}
	}

	/**
	 * Adds one header row per entry of main at once with an empty article list. It then starts a
	 * separate asynchronous load per row that fills that row's articles and refreshes the list
	 * when done.
	 */
	private void addArticles(JSONArray adapterData) {

		JSONArray trendingTypes = response.optJSONArray("main");
		if (trendingTypes == null) {
			return;
		}
		
		// Computed once before the loop, because both values depend only on the selected country
		// and local chat data.
		boolean isHideSubscribe = isHideSubscribeAction();
		String autoSubscribedFeeds = DataAccessLayerChats.getAutoSubscribedChatsFeeds().toString();

		for (int i = 0; i < trendingTypes.length(); i++) {

			JSONObject article = trendingTypes.optJSONObject(i);

			JSONObject titleObject = article.optJSONObject("title");
			String title = titleObject.optString(UtilsUser.getLanguage(), titleObject.optString("en"));
			String trendingTypeTitle = titleObject.optString("en");
			String feedId = article.optString("feedId");
			String openWith = article.optString("openWith");
			final String trendingTypeName = article.optString("name");

			// Subscribe state in priority order: HIDDEN when the country is global or a region,
			// AUTO_ADDED when the feed id appears in the text of the auto-subscribed feeds list,
			// ADDED when the user already shares a chat with the feed, otherwise ADD.
			ComponentHomeTrendingRowItemWithHeader.SubscribeType subscribeType = ComponentHomeTrendingRowItemWithHeader.SubscribeType.ADD;
			if (isHideSubscribe) {
				subscribeType = ComponentHomeTrendingRowItemWithHeader.SubscribeType.HIDDEN;
			}
			else if (autoSubscribedFeeds.indexOf(feedId) != -1) {
				subscribeType = ComponentHomeTrendingRowItemWithHeader.SubscribeType.AUTO_ADDED;
			}
			else {
				// check if user is already in room
				if (DataAccessLayerChats.getChatsContainUserId(feedId).length() > 0) {
					subscribeType = ComponentHomeTrendingRowItemWithHeader.SubscribeType.ADDED;
				}
			}

			// This item object is also captured by the asynchronous load below, which later
			// replaces its data array in place.
			JSONObject adapterDataItem = new JSONObject();
			UtilsJSON.JSONObjectPut(adapterDataItem, "dataType", ComponentHomeTrendingRowItemWithHeader.class);
			UtilsJSON.JSONObjectPut(adapterDataItem, "title", title);
			UtilsJSON.JSONObjectPut(adapterDataItem, "category", trendingTypeTitle);
			UtilsJSON.JSONObjectPut(adapterDataItem, "subscribeType", subscribeType);
			UtilsJSON.JSONObjectPut(adapterDataItem, "feedId", feedId);
			UtilsJSON.JSONObjectPut(adapterDataItem, "properties", getArticleProperties(context, trendingTypeName));
			UtilsJSON.JSONObjectPut(adapterDataItem, "data", new JSONArray());
			adapterData.put(adapterDataItem);
			// Built on a background step and attached to the row only after all posts are
			// converted.
			final JSONArray articleAdapterData = new JSONArray();

			new Promise().then(new PromiseRunnableThen() {

					@Override
					public Object run(Object[] data) throws Exception {
						return DataAccessLayerGetTrendsInfo.getData(feedId, trendingTypeName);
					}

				}).then(new PromiseRunnableThen() {

					@Override
					public Object run(final Object[] data) throws Exception {

						// A null result leaves the row's data as the empty array set above, while
						// the list is still refreshed.
						JSONObject articles = (JSONObject) data[0];
						if (articles != null) {

							JSONArray posts = articles.optJSONArray("posts");
							if (posts == null) {
								posts = new JSONArray();
							}
							for (int i = 0; i < posts.length(); i++) {
								JSONObject post = posts.optJSONObject(i);
								// Explicit JSON nulls become Java nulls instead of the string
								// "null" that optString would return.
								String url = post.isNull("url") ? null : post.optString("url", null);
								String title = post.isNull("title") ? null : post.optString("title", null);
								String description = post.isNull("description") ? null : post.optString("description", null);
								String imageLink = post.isNull("imageLink") ? null : post.optString("imageLink", null);
								JSONObject articleItem = new JSONObject();
								UtilsJSON.JSONObjectPut(articleItem, "url", url);
								UtilsJSON.JSONObjectPut(articleItem, "title", title);
								UtilsJSON.JSONObjectPut(articleItem, "description", description);
								UtilsJSON.JSONObjectPut(articleItem, "image", imageLink);
								UtilsJSON.JSONObjectPut(articleItem, "openWith", openWith);
								UtilsJSON.JSONObjectPut(articleItem, "category", trendingTypeTitle);
								UtilsJSON.JSONObjectPut(articleItem, "dataType", getDataType(trendingTypeName));
								UtilsJSON.JSONObjectPut(articleItem, "properties", getArticleProperties(context, trendingTypeName));
								UtilsJSON.JSONObjectPut(articleItem, "feedId", feedId);
								articleAdapterData.put(articleItem);
							}

							// empty
							if (articleAdapterData.length() == 0) {
								// A feed that answered with no posts gets a single empty-marker
								// item, so the row can show an empty state instead of nothing.
								JSONObject emptyItem = new JSONObject();
								UtilsJSON.JSONObjectPut(emptyItem, "dataType", ComponentHomeTrendingEmptyRowItem.class);
								articleAdapterData.put(emptyItem);
							}
							
							// Swaps in the filled list on the item shared with the top-level array
							// built by refreshData.
							UtilsJSON.JSONObjectPut(adapterDataItem, "data", articleAdapterData);
							
						}

						Promise promiseRefreshDataOnUIThread = Utils.runOnUiThreadWithPromise(context, new Runnable() {

								@Override
								public void run() {
									// Re-installs whatever array the field holds at that moment.
									// The filled items show once refreshData's UI step has
									// installed the array that contains them.
									componentListViewData.setAdapterData(ComponentHomeTrending.this.adapterData);
									componentListViewData.notifyDataSetChanged();
								}

							});

						return promiseRefreshDataOnUIThread;
					}

				}).fulfill(null);

		}
		
	}

	/**
	 * Top_trending_stories rows use the top-story item layout, and every other type, known or not,
	 * uses the article item layout.
	 */
	private Class getDataType(String trendingTypeName) {
		if (trendingTypeName.equals("Top_trending_stories")) {
			return ComponentHomeTrendingItemTopStory.class;
		}
		else if (trendingTypeName.equals("Top_trending_instagram_posts")) {
			return ComponentHomeTrendingItemArticle.class;
		}
		return ComponentHomeTrendingItemArticle.class;
	}
	
	/**
	 * Builds the properties map on first use and reuses it afterwards. A type name missing from
	 * the map falls back to the default entry.
	 */
	private JSONObject getArticleProperties(Context context, String trendingTypeName) {
		if (articlesProperties == null) {
			articlesProperties = populateArticleProperties(context);
		}
		JSONObject properties = articlesProperties.optJSONObject(trendingTypeName);
		if (properties == null) {
			properties = articlesProperties.optJSONObject("default");
		}
		return properties;
	}
	
	/**
	 * Computes per-type sizes from the screen width once. Types other than top stories share a
	 * base width of 43% of the screen minus 5 dp, a 0.62 height ratio (1.0 for Instagram) and a 72
	 * dp text area. On a screen 1080 px wide where 5 dp is 15 px and 72 dp is 216 px, the base
	 * width is 464 − 15 = 449, the height is 278 and the recycler height is 494.
	 */
	private static JSONObject populateArticleProperties(Context context) {

		JSONArray list = UtilsJSON.createJSONArrayFromList(
				"Top_trending_stories",
				"Trending_in_your_country",
				"Top_trending_instagram_posts",
				"Top_trending_videos_from_Youtube",
				"Top_trending_news_from_Twitter",
				"Top_trending_Facebook_posts",
				"default");
		JSONObject articlesProperties = new JSONObject();

		for (int i = 0; i < list.length(); i++) {

			String trendingTypeName = list.optString(i);

			// A value of -1 stays in any width, height or drawable slot a type does not set, for
			// example the cover image of every type except YouTube.
			int imageWidth = -1;
			int imageHeight = -1;
			int recyclerHeight = -1;
			int coverImageResource = -1;
			int headerImageResource = -1;
			int defaultImageResource = -1;
			String titleTextStyle = "bold";
			String trimTextFromTitle = "";

			// general properties
			int layoutWidth = UtilsScreen.getScreenSize(context).widthPixels;
			// Both casts truncate separately, so each part is rounded down before the subtraction.
			int baseImageWidth = (int) (layoutWidth * 0.43) - (int) UtilsScreen.convertDpToPixel(context, 5.0f);
			int textHeight = (int) UtilsScreen.convertDpToPixel(context, 72.0f);
			
			// Top stories use half the screen width: at 1080 px the item is 540 wide, (int)(540 ×
			// 0.62) = 334 high, and 334 + 216 = 550 for the recycler.
			if (trendingTypeName.equals("Top_trending_stories")) {
				imageWidth = (int) (UtilsScreen.getScreenSize(context).widthPixels * 0.5);
				imageHeight = (int) (imageWidth * 0.62f);
				recyclerHeight = imageHeight + textHeight;
				defaultImageResource = R.drawable.trending_news_placeholder;
			}
			else if (trendingTypeName.equals("Trending_in_your_country")) {
				headerImageResource = R.drawable.trending_icon_hot;
				defaultImageResource = R.drawable.trending_news_placeholder;
				imageWidth = baseImageWidth;
				imageHeight = (int) (imageWidth * 0.62f);
				recyclerHeight = imageHeight + textHeight;
			}
			else if (trendingTypeName.equals("Top_trending_instagram_posts")) {
				imageWidth = baseImageWidth;
				// Instagram items are square, so at 1080 px they are 449 × 449 and the recycler is
				// 449 + 216 = 665.
				imageHeight = (int) (imageWidth * 1.0f);
				recyclerHeight = imageHeight + textHeight;
				defaultImageResource = R.drawable.trending_instagram_placeholder;
				headerImageResource = R.drawable.trending_icon_instagram;
				trimTextFromTitle = "Instagram post";
				titleTextStyle = "normal";
			}
			else if (trendingTypeName.equals("Top_trending_videos_from_Youtube")) {
				imageWidth = baseImageWidth;
				imageHeight = (int) (imageWidth * 0.62f);
				recyclerHeight = imageHeight + textHeight;
				defaultImageResource = R.drawable.trending_youtube_placeholder;
				headerImageResource = R.drawable.trending_icon_youtube;
				coverImageResource = R.drawable.trending_youtube_over_button;
			}
			else if (trendingTypeName.equals("Top_trending_news_from_Twitter")) {
				imageWidth = baseImageWidth;
				imageHeight = (int) (imageWidth * 0.62f);
				recyclerHeight = imageHeight + textHeight;
				defaultImageResource = R.drawable.trending_twitter_placeholder;
				headerImageResource = R.drawable.trending_icon_twitter;
			}
			else if (trendingTypeName.equals("Top_trending_Facebook_posts")) {
				imageWidth = baseImageWidth;
				imageHeight = (int) (imageWidth * 0.62f);
				recyclerHeight = imageHeight + textHeight;
				defaultImageResource = R.drawable.trending_facebook_placeholder;
				headerImageResource = R.drawable.trending_icon_facebook;
			}
			else {
				// default values
				imageWidth = baseImageWidth;
				imageHeight = (int) (imageWidth * 0.62f);
				recyclerHeight = imageHeight + textHeight;
				defaultImageResource = R.drawable.trending_news_placeholder;
			}

			// Each entry carries the sizes, the placeholder, header and cover drawable ids, the
			// title style and the text to trim from titles.
			JSONObject articleProperties = new JSONObject();
			UtilsJSON.JSONObjectPut(articleProperties, "imageWidth", imageWidth);
			UtilsJSON.JSONObjectPut(articleProperties, "imageHeight", imageHeight);
			UtilsJSON.JSONObjectPut(articleProperties, "recyclerHeight", recyclerHeight);
			UtilsJSON.JSONObjectPut(articleProperties, "silhouetteResourceId", defaultImageResource);
			UtilsJSON.JSONObjectPut(articleProperties, "headerImageResourceId", headerImageResource);
			UtilsJSON.JSONObjectPut(articleProperties, "coverImageResourceId", coverImageResource);
			UtilsJSON.JSONObjectPut(articleProperties, "titleTextStyle", titleTextStyle);
			UtilsJSON.JSONObjectPut(articleProperties, "trimTextFromTitle", trimTextFromTitle);
			UtilsJSON.JSONObjectPut(articlesProperties, trendingTypeName, articleProperties);

		}

		return articlesProperties;

	}

	/**
	 * Returns an empty string when no country is selected or it has no name.
	 */
	private String getCountryName() {
		return selectedCountry != null
				? selectedCountry.optString("country", "") : "";
	}
	
	/**
	 * Marks the no-content flow and reports the current country as having no news, once per
	 * refresh that ends empty.
	 */
	private void showLayoutNoContent() {
		isInNoContentFlow = true;
		layoutNoContent.setVisibility(VISIBLE);
		filterButton.setVisibility(VISIBLE);
		UtilsTracking.sendGAEvent(context, "ui_action_TrendingTabNoNews", getCountryName(), "", 0);
		UtilsTracking.sendDBEvent("TrendingTabNoNews", getCountryName(), null);
	}
	
	private void hideLayoutNoContent() {
		isInNoContentFlow = false;
		layoutNoContent.setVisibility(GONE);
		filterButton.setVisibility(GONE);
	}

	/**
	 * Only items marked to open with youtube and holding a YouTube URL are handed to the host
	 * player; everything else opens in the in-app web view.
	 */
	private void openArticle(String url, String title, String openWith, String feedId) {
		
		if (openWith.equals("youtube") && Utils.isYoutubeUrl(url)) {
			attachYoutube(url);
		}
		else {
			UtilsGoToActivity.goToActivityWebView(context, title, url, 0, true);
		}
		
	}
	
	/**
	 * Opens a closedGroup chat whose only member is the feed id. The cached feed name and icon are
	 * used when present, with the row title as the fallback name.
	 */
	private void subscribeToFeed(JSONObject data) {
		
		String feedId = data.optString("feedId");
		JSONObject feedData =
				DataAccessLayerUsers.getDataFromCache(feedId);
		if (feedData == null) {
			feedData = new JSONObject();
		}
		String name = feedData.optString("name", data.optString("title", ""));
		String icon = feedData.optString("icon", "");
		
		JSONArray usersIds = UtilsJSON.createJSONArrayFromList(feedId);
		JSONObject params = new JSONObject();
		UtilsGoToActivity.goToActivityChat(context, null,
				"closedGroup", usersIds, name, icon);
		
		String category = data.optString("category", "");
		UtilsTracking.sendGAEvent(context, "ui_action_TrendingTab", "SubscribeToCategory", category, 0);
		UtilsTracking.sendDBEvent("TrendingTabSubscribeToCategory", category, null);

		UtilsPushwoosh.updatePushwooshClickSubscribeFromTrendingTag(context);
		
	}

	/**
	 * Returns true when the selected iso equals the global countryCode or any region's
	 * countryCode. Missing payload codes read as NA and a missing selected iso as an empty string,
	 * so it expects response to be loaded.
	 */
	private boolean isHideSubscribeAction() {
		String globalCountryCode =
				UtilsJSON.JSONObjectOptString(response, "NA", "global", "countryCode");
		String selectedCountryCode
				= UtilsJSON.JSONObjectOptString(selectedCountry, "", "iso");
		if (selectedCountryCode.equals(globalCountryCode)) {
			return true;
		}
		JSONArray regions = response.optJSONArray("regions");
		if (regions == null) {
			regions = new JSONArray();
		}
		for (int i = 0; i < regions.length(); i++) {
			String regionCountryCode = UtilsJSON.JSONObjectOptString(
					regions.optJSONObject(i), "NA", "countryCode");
			if (selectedCountryCode.equals(regionCountryCode)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Passes the URL to the host in an attachYoutube action; nothing happens without a listener.
	 */
	private void attachYoutube(String url) {
		if (onActionListener != null) {
			JSONObject data = UtilsJSON.createJSONObjectFromList("action", "attachYoutube", "urlYoutube", url);
			onActionListener.onAction(data);
		}
	}

	private void detachYoutube() {
		if (onActionListener != null) {
			JSONObject data = UtilsJSON.createJSONObjectFromList("action", "detachYoutube");
			onActionListener.onAction(data);
		}
	}
	
	/**
	 * Records the first horizontal scroll, set from row items through the
	 * scrolledHorizontallyForTracking click action, and persists the flag so it is sent once.
	 */
	private void scrolledHorizontallyForTracking() {
		if (!isScrolledHorizontally) {
			isScrolledHorizontally = true;
			UtilsLocalStorage.setLocalStorageBoolean(context, "trending", "scrolledHorizontallyForTracking", true);
			UtilsTracking.sendDBEvent("ScrollHorizontal", "TrendingTab", null);
		}
	}
	
	private void scrolledVerticallyForTracking() {
		if (!isScrolledVertically) {
			// Counts as a vertical scroll only when the scroll stops with the first visible
			// position at 3 or more; the flag is then persisted so the event is sent once.
			if (componentListViewData.getComponentListView().getListView().getFirstVisiblePosition() >= 3) {
				// we want to make sure user really scroll vertically
				isScrolledVertically = true;
				UtilsLocalStorage.setLocalStorageBoolean(context, "trending", "scrolledVerticallyForTracking", true);
				UtilsTracking.sendDBEvent("ScrollVertical", "TrendingTab", null);
			}
		}
	}
	
}
