/*
 * Lists the articles of one trending category and lets the user open one or subscribe to the
 * category. The category id, name, title and subscription flag come from intent extras. init
 * prepares the menu bar and list adapter, then refreshData loads the category through
 * BusinessLogicLayerTrendingCategory. It turns each post into a row and swaps the rows into the
 * list on the UI thread. Tapping a row opens a web view and sends tracking events that differ for
 * YouTube links. Subscribing opens a closed-group chat for the category's feed.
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

import com.nordero.chat.BusinessLogicLayer.BusinessLogicLayerTrendingCategory;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.listView.ComponentListViewData;
import com.nordero.chat.Components.listView.ComponentListViewLoading;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.trendingCategory.ComponentTrendingCategoryArticleItem;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Http.Http;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsPushwoosh;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityTrendingCategoryArticles extends Activity {

	private static final String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();

	private Context context;

	protected Promise promise;
	/**
	 * Non-null while refreshData is loading; it blocks overlapping loads and is reset to null by
	 * prepareAdapter and at the end of the load.
	 */
	private Promise promiseData;
	private RelativeLayout layoutMain;
	private ComponentMenuBar componentMenuBar;
	private ComponentListViewData componentListViewData;
	/**
	 * The list rows; refreshData replaces this array as a whole rather than appending to it.
	 */
	private JSONArray adapterData;
	private TextView textViewNoResultsFound;
	private String categoryId;
	private String categoryName;
	private String categoryTitle;
	/**
	 * When true the subscribe button starts hidden, since the category is already followed.
	 */
	private boolean isSubscribed;

	// ------------------------------
	// Android Activity events
	// ------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	public void init() {
		this.context = this;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_trending_category_articles);
		this.layoutMain = (RelativeLayout)this.findViewById(R.id.layoutMain);
		this.componentMenuBar = (ComponentMenuBar)this.findViewById(R.id.componentMenuBar);
		this.componentListViewData = (ComponentListViewData)this.findViewById(R.id.componentListViewData);
		this.textViewNoResultsFound = (TextView)this.findViewById(R.id.textViewNoResultsFound);

		Utils.fixStatusBarHeight(context, layoutMain);

		// Each extra has a default, so a missing id, name or title becomes "" and a missing
		// subscription flag reads as not subscribed.
		this.categoryId = getIntent().getExtras().getString("categoryId", "");
		this.categoryName = getIntent().getExtras().getString("categoryName", "");
		this.categoryTitle = getIntent().getExtras().getString("categoryTitle", "");
		this.isSubscribed = getIntent().getExtras().getBoolean("isSubscribed", false);

		if(this.categoryTitle != null) {
			this.componentMenuBar.setTitle(categoryTitle);
		}
		// prepareAdapter must run before refreshData, because refreshData shows and hides the
		// footer that prepareAdapter adds.
		this.prepareMenuBar();
		this.prepareAdapter();
		this.refreshData();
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
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		if(ComponentPopup.isVisible()) { ComponentPopup.hide(); return; }
		finish();
		UtilsGoToActivity.setActivityTransition(context);
	}

	// ------------------------------
	// Private
	// ------------------------------

	private void prepareMenuBar() {
		this.componentMenuBar.setOnActionListenerButtons(new ComponentMenuBar.OnActionListenerButtons() {
			@Override
			public void onClickButton(String buttonName) {
				onClickMenuBarButton(buttonName);
			}
		});
		this.componentMenuBar.setButtonVisible("subscribe", !this.isSubscribed);
	}
	
	private void onClickMenuBarButton(String buttonName) {
		if(buttonName.equals("subscribe")) {
			// The button is hidden before subscribing so a second tap cannot start a second
			// subscribe.
			this.componentMenuBar.setButtonVisible("subscribe", false);
			this.subscribeToFeed();
		}
	}

	// ------------------------------
	// Private (Data)
	// ------------------------------

	private void prepareAdapter() {

		// Resets the load guard and starts with an empty row list, so refreshData's first call is
		// never blocked.
		this.promiseData = null;
		this.adapterData = new JSONArray();

		// Pull-to-refresh is turned off; the rows load only once, from init.
		componentListViewData.getComponentListView().setRefreshingTopEnabled(false);

		// Initialize footer
		ComponentListViewLoading viewLoading = new ComponentListViewLoading(context);
		componentListViewData.addViewFooter(viewLoading);
		// The loading footer is kept INVISIBLE rather than GONE and is shown by refreshData while
		// a load runs.
		componentListViewData.getViewFooter().setVisibility(View.INVISIBLE);

		// The only row type: every row built in refreshData sets "dataType" to ComponentTrendingCategoryArticleItem.
		componentListViewData.setAdapterData(this.adapterData);
		componentListViewData.notifyDataSetChanged();

		// Every list event is a no-op, so there is no paging when the bottom is reached.
		componentListViewData.getComponentListView().setOnActionListener(new ComponentListView.OnActionListener() {
			@Override
			public void onRefreshTop() {}
			@Override
			public void onScrollStart() {}
			@Override
			public void onScrollStop() {}
			@Override
			public void onScrollReachedTop() {}
			@Override
			public void onScrollReachedBottom() {}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int scrollX, int scrollY, int scrollOldX, int scrollOldY, int deltaX) {}
		});
		componentListViewData.setOnActionListenerClick(new ComponentListViewData.OnActionListenerClick() {
			@Override
			public void onClick(JSONObject jsonObject) {
				onClickItem(jsonObject);
			}
			@Override
			public void onLongClick(JSONObject jsonObject) {
			}
		});
	}

	private void refreshData() {

		// A load already in flight makes this call a no-op.
		if(this.promiseData != null) { return; }

		// Update Layout
		this.textViewNoResultsFound.setVisibility(View.GONE);
		this.componentListViewData.getViewFooter().setVisibility(View.VISIBLE);

		// Get the category articles
		this.promiseData = new Promise().then(new PromiseRunnableThen() {
			@Override
			public Object run(Object[] args) throws Exception {
				// Returns the promise from getData after fulfilling it; the next step reads the
				// resulting response from args[0].
				Promise promise = BusinessLogicLayerTrendingCategory.getData(categoryId);
				promise.fulfill(null);
				return promise;
			}
		}).then(new PromiseRunnableThen() {
			@Override
			public Object run(Object[] args) throws Exception {

				// Any non-zero error status from Http is replaced by an object with an empty
				// "posts" array, which ends in the no-results text.
				JSONObject data = (JSONObject) args[0];

				// Check for error in API
				if (Http.getResponseStatusError(data) != 0) {
					data = UtilsJSON.createJSONObjectFromList("posts", new JSONArray()); // on a request error, continue with an empty list of posts
				}

				final JSONArray adapterDataTemp = new JSONArray();
				JSONArray posts = data.optJSONArray("posts");

				// Each post becomes one row; zero posts leave the row array empty.
				if(posts.length() > 0) {
					for (int i = 0; i < posts.length(); i++) {
						JSONObject post = posts.optJSONObject(i);

						// isNull catches both a missing key and a JSON null; Android's optString
						// would turn a JSON null into the text "null".
						final String postUrl = post.isNull("url") ? null : post.optString("url", null);
						final String postTitle = post.isNull("title") ? null : post.optString("title", null);
						final String postDescription =  post.isNull("description") ? null : post.optString("description", null);
						final String postImage = post.isNull("imageLink") ? null : post.optString("imageLink", null);

						JSONObject itemDataArticle = new JSONObject();
						UtilsJSON.JSONObjectPut(itemDataArticle, "url", postUrl);
						UtilsJSON.JSONObjectPut(itemDataArticle, "title", postTitle);
						UtilsJSON.JSONObjectPut(itemDataArticle, "description", postDescription);
						UtilsJSON.JSONObjectPut(itemDataArticle, "image", postImage);

						JSONObject itemData = new JSONObject();
						// The category name and id are copied into every row so that onClickItem
						// can track the click from the row alone.
						UtilsJSON.JSONObjectPut(itemData, "dataType", ComponentTrendingCategoryArticleItem.class);
						UtilsJSON.JSONObjectPut(itemData, "article", itemDataArticle);
						UtilsJSON.JSONObjectPut(itemData, "category", categoryName); // The Category Name
						UtilsJSON.JSONObjectPut(itemData, "categoryId", categoryId); // The Category ID

						adapterDataTemp.put(itemData);
					}
				}
				// List and view changes are posted to the UI thread; the result array is built
				// first and then swapped in whole.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						adapterData = adapterDataTemp;
						componentListViewData.setAdapterData(adapterData);
						componentListViewData.notifyDataSetChanged();

						// Update Layout
						int visibilityNoResults = adapterData.length() == 0 ? View.VISIBLE : View.GONE;
						textViewNoResultsFound.setVisibility(visibilityNoResults);
						componentListViewData.getViewFooter().setVisibility(View.INVISIBLE);
					}
				});
				// Cleared outside the UI runnable, so the guard may be lifted before the posted
				// list update has run.
				ActivityTrendingCategoryArticles.this.promiseData = null;
				return null;
			}
		}).fulfill(null);
	}

	private void onClickItem(JSONObject jsonObject) {
		if (jsonObject != null) {
			// Every row built in refreshData has an "article" object, so these lookups find it for
			// rows from this screen.
			final String articleUrl = jsonObject.optJSONObject("article").optString("url");
			final String articleName = jsonObject.optJSONObject("article").optString("title");
			final String categoryId = jsonObject.optString("categoryId");
			// open preview
			UtilsGoToActivity.goToActivityWebView(context, articleName, articleUrl, "CategoriesPage", categoryId, true);

			// Trending tracks
			UtilsTracking.sendGAEvent(context, "ui_action_CategoryScreenClickOnStory", categoryName, articleName, 0);
			UtilsTracking.sendDBEvent("CategoryScreenClickOnStory", categoryName, UtilsJSON.createJSONObjectFromList("articleName", articleName));

			// A non-empty YouTube id selects the YouTube tracking events; a null or empty id
			// counts the tap as a plain web link.
			String youtubeId = Utils.getYoutubeVideoId(articleUrl);

			// send GA & DB if the article that is displayed in the preview is youtube link or other link
			if(youtubeId != null && !youtubeId.equals("")) {
				UtilsTracking.sendGAEvent(context, "ui_action_YouTubeComponent", youtubeId, "TrendingCategory", 0);
				UtilsTracking.sendGAEvent(context, "ui_action_YouTubeLink", "TrendingCategory", youtubeId, 0);
				UtilsTracking.sendDBEvent("YouTubeLinkClickSource", "TrendingTab", UtilsJSON.createJSONObjectFromList("feedId", this.categoryId, "articleName", articleName));
				UtilsTracking.sendDBEvent("PlayYouTubeLInk", youtubeId, UtilsJSON.createJSONObjectFromList("feedId", this.categoryId));
			} else {
				UtilsTracking.sendGAEvent(context, "ui_action_ChatLinkComponent", "TrendingCategory", this.categoryId, 0);
				UtilsTracking.sendDBEvent("WebLinkClickSource", "TrendingCategory", UtilsJSON.createJSONObjectFromList("feedId", this.categoryId, "articleName", articleName));
			}
		}
	}

	private void subscribeToFeed() {
		// The cached feed entry supplies the chat name and icon; if the feed is not cached, the
		// title extra and an empty icon are used.
		JSONObject userObject = DataAccessLayerUsers.getDataFromCache(this.categoryId);
		if (userObject == null) {
			userObject = new JSONObject();
		}
		String feedName = userObject.optString("name", this.categoryTitle);

		final String feedImage = userObject.optString("icon", "");
		JSONArray feedIds = UtilsJSON.createJSONArrayFromList(
			this.categoryId
		);
		String feedDescription = null;
		JSONObject privacySettings = new JSONObject();

		// Opens the chat as a "closedGroup" whose only feed is this category.
		UtilsGoToActivity.goToActivityChat(context, null, "closedGroup", feedIds, feedName, feedImage);

		// Tracking
		// GA
		UtilsTracking.sendGAEvent(this.context, "ui_action_CategoryScreen", "SubscribeToCategory", this.categoryName, 0);
		// DB
		UtilsTracking.sendDBEvent("CategoryScreenSubscribe", this.categoryName, null);

		// Reports the subscription from the trending screen to Pushwoosh through UtilsPushwoosh,
		// after the tracking events.
		UtilsPushwoosh.updatePushwooshClickSubscribeFromTrendingTag(this.context);

	}

}
