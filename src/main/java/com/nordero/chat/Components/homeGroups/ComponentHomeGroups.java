/*
 * Shows the groups tab: a list of public-group categories, each a header row followed by its
 * groups, plus a search mode that pages matching groups into the same list. onTabSelected wires
 * the shared menu bar's search listeners and calls refreshData, which builds the category rows
 * from BusinessLogicLayerPublicGroups. Each search keystroke or submit goes to performSearch,
 * which resets paging and calls getNextChunk; later chunks load when the list is scrolled to the
 * bottom in search layout. Both loads share promiseGetData and adapterData, and searchId keeps
 * stale search results out. Row clicks arrive as {action, itemData} objects and are dispatched to
 * the join, open and "more" handlers.
 */
package com.nordero.chat.Components.homeGroups;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordero.chat.BusinessLogicLayer.BusinessLogicLayerPublicGroups;
import com.nordero.chat.BusinessLogicLayer.BusinessLogicLayerSearchPublicGroups;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.listView.ComponentListViewBlank;
import com.nordero.chat.Components.listView.ComponentListViewData;
import com.nordero.chat.Components.listView.ComponentListViewLoading;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.tabs.ComponentTabItem;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerPublicGroups;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsGroups;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsScreen;
import com.nordero.chat.Utils.UtilsTracking;
import com.nordero.chat.Utils.UtilsUser;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComponentHomeGroups extends LinearLayout implements ComponentTabItem {

    /**
     * Resolves to the simple name of the enclosing class by way of an anonymous subclass.
     */
    private static final String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();

    /**
     * Passed to the search call and stored in each header row, where onClickMore reads it back as
     * "chatType".
     */
    private static final String chatType = "closedGroup";

    // view
    private Context context;
    /**
     * List wrapper that owns the adapter, a loading footer and a blank header.
     */
    private ComponentListViewData componentListViewData;
    private TextView textViewNoResultsFound;
    private TextView textViewMinimumCharactersRequired;
    private ComponentMenuBar componentMenuBar;

    // business logic
    private JSONArray adapterData;
    /**
     * The single in-flight load, either the category list or a search chunk; it is cancelled
     * before each new load starts.
     */
    private Promise promiseGetData;
    /**
     * Current trimmed search text; getNextChunk skips searching while it is shorter than 3
     * characters.
     */
    private String query;
    /**
     * Offset of the next search chunk; reset to 0 per search and advanced by the size of each
     * chunk that is applied.
     */
    private int start;
    /**
     * Generation counter bumped on every performSearch, so a chunk that finishes after a newer
     * search began can be discarded.
     */
    private int searchId;
    // variables for getNextChunk()
    private boolean isBottomReached;

    public ComponentHomeGroups(Context context)
    {
        this(context, null);
    }

    public ComponentHomeGroups(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ComponentHomeGroups(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // All three constructors funnel here, so inflation and listener setup happen exactly once
        // per instance.
        init(context, attrs, defStyle);
    }

    public void init(Context context, AttributeSet attrs, int defStyle)
    {
        this.context = context;
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.component_home_groups, this, true);
        componentListViewData = (ComponentListViewData) findViewById(R.id.componentListViewData);
        textViewNoResultsFound = (TextView) findViewById(R.id.textViewNoResultsFound);
        textViewMinimumCharactersRequired = (TextView) findViewById(R.id.textViewMinimumCharactersRequired);
        // block code if we are in the Android Layout Editor to prevent bugs
        if (isInEditMode()) {
            return;
        }
        setClipChildren(false);
        setClipToPadding(false);
        // The footer spinner stays INVISIBLE and is only shown while a non-pull load is running.
        ComponentListViewLoading loadingImg = new ComponentListViewLoading(context);
        componentListViewData.addViewFooter(loadingImg);
        componentListViewData.getViewFooter().setVisibility(View.INVISIBLE);
        ComponentListViewBlank blank = new ComponentListViewBlank(context);
        // A 73dp empty header pads the top of the list.
        blank.setHeight((int) UtilsScreen.convertDpToPixel(context, 73.0F));
        componentListViewData.addViewHeader(blank);
        componentListViewData.getComponentListView().setRefreshingTopEnabled(true);
        // initialization of business logic variables
        query = "";
        start = 0;
        searchId = 0;
        // progress view position
        int top = (int)UtilsScreen.convertDpToPixel(context, 0.0F);
        int bottom = (int)UtilsScreen.convertDpToPixel(context, 120.0F);
        // Places the pull-to-refresh spinner between 0 and 120dp from the top.
        componentListViewData.getComponentListView().getSwipeRefreshLayout().setProgressViewOffset(false, top, bottom);
        // adapter
        adapterData = new JSONArray();
        // Each row's "dataType" value names one of these two classes, and it selects whether the
        // row renders as a category header or a group item.
        Class[] dataTypes = new Class[] {ComponentHomeGroupsHeaderItem.class,
                                         ComponentHomeGroupsItem.class};
        componentListViewData.setAdapterDataTypes(dataTypes);
        componentListViewData.setAdapterData(adapterData);
        componentListViewData.notifyDataSetChanged();
        componentListViewData.getComponentListView().setOnActionListener(new ComponentListView.OnActionListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int scroll3, int scroll2, int scroll1, int scroll0, int scrollAbsolute) {
                // Moves the shared menu bar with the list scroll, so componentMenuBar must already
                // be set through setTabSearchBar.
                Utils.setToolbarPositionForScroll(context, componentListViewData.getComponentListView(), componentMenuBar, null);
            }
            @Override
            public void onScrollStart() {

            }
            @Override
            public void onScrollStop() {

            }
            @Override
            public void onScrollReachedBottom() {
                // Only search results are paged; the category list arrives in a single load, so
                // hitting the bottom outside search layout does nothing.
                if (componentMenuBar.getLayoutType() == ComponentMenuBar.LayoutType.SEARCH) {
                    getNextChunk();
                }
            }
            @Override
            public void onScrollReachedTop() {
            }
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onRefreshTop() {
                // Pull-to-refresh keeps the current rows on screen and reloads the categories.
                refreshData(true);
            }
        });
        componentListViewData.setOnActionListenerClick(new ComponentListViewData.OnActionListenerClick() {
            @Override
            public void onClick(JSONObject data) {
                // Row components report clicks as {action, itemData}; a missing action becomes ""
                // and matches no branch.
                String action = data.optString("action", "");
                JSONObject itemData = data.optJSONObject("itemData");
                if (action.equals("homeGroupsItemMore")) {
                    onClickMore(itemData);
                } else if (action.equals("homeGroupsItemJoin")) {
                    onClickGroupJoin(itemData);
                } else if (action.equals("homeGroupsItemIcon") ||
                           action.equals("homeGroupsItemLayout")) {
                    onClickGroupItem(itemData, action);
                }
                return;
            }

            @Override
            public void onLongClick(JSONObject data) {
                return;
            }
        });
    }

    @Override
    public void onTabSelected() {
        // Each time the tab is shown, the menu bar returns to button layout with an empty query,
        // and the category list is reloaded with the rows cleared first.
        componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.BUTTONS);
        componentMenuBar.setBackMenuType(ComponentMenuBar.BackMenuType.MENU);
        componentMenuBar.setMainTitleVisible(true);
        componentMenuBar.setQuery("");
        componentMenuBar.setButtonVisible("search", true);
        componentMenuBar.setButtonVisible("stream", false);
        setSearchBarListeners();
        // reset to original position
        Utils.fixToolbarPositionForScroll(context, componentMenuBar, null);
        refreshData(false);
    }

    @Override
    public void onTabUnselected() {
        // Detaches the search listener so searches typed while another tab is active are not
        // routed here.
        componentMenuBar.setActionListenerSearch(null);
    }

    @Override
    public void onTabResume() {
        // Returning to the tab recomputes each group's join status, so joins made on other screens
        // show up without a reload.
        updateAdapterDataStatus();
    }

    @Override
    public void onTabPause() {

    }

    @Override
    public boolean onTabBackPressed() {
        return false;
    }

    @Override
    public void setTabOnActionListener(final OnActionListener onActionListener) {

    }

    @Override
    public void setTabSearchBar(ComponentMenuBar componentMenuBar) {
        // Must be called before the tab is selected or scrolled, since those paths use
        // componentMenuBar without a null check.
        this.componentMenuBar = componentMenuBar;
    }

    @Override
    public void onTabAction(JSONObject data) {
    }

    @Override
    public void onTabActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onTabRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    }

    private void setSearchBarListeners() {
        componentMenuBar.setSuggestionAdapter(null);
        componentMenuBar.setOnActionListenerSearch(new ComponentMenuBar.OnActionListenerSearch() {
            @Override
            public void OnPerformSearch(String queryFromSearchBar) {
                // Both submit and every text change run performSearch on the trimmed text, so each
                // keystroke restarts the search; only a submit is tracked.
                String query = queryFromSearchBar.trim();
                performSearch(query);
                UtilsTracking.sendGAEvent(context, "ui_action_GroupsTab", "Search", query, 0L);
            }

            @Override
            public void OnTextChanged(String queryFromSearchBar) {
                String query = queryFromSearchBar.trim();
                performSearch(query);
            }

            @Override
            public void OnSearchStarted() {
                UtilsTracking.sendGAEvent(context, "ui_action_GroupsTab", "SearchSign", "", 0L);
            }

            @Override
            public void OnSearchEnded() {
                componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.BUTTONS);
                componentMenuBar.setBackMenuType(ComponentMenuBar.BackMenuType.MENU);
                componentMenuBar.setButtonVisible("search", true);
                componentMenuBar.setMainTitleVisible(true);
            }
        });
        componentMenuBar.setOnActionListenerButtons(new ComponentMenuBar.OnActionListenerButtons() {
            @Override
            public void onClickButton(String buttonType) {
                if (buttonType.equals("search"))
                {
                    // Switches to search layout only from button layout, so a repeated click does
                    // not reapply it.
                    if (componentMenuBar.getLayoutType() == ComponentMenuBar.LayoutType.BUTTONS) {
                        componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.SEARCH);
                        componentMenuBar.setBackMenuType(ComponentMenuBar.BackMenuType.NONE);
                        componentMenuBar.setButtonVisible("search", false);
                        componentMenuBar.setMainTitleVisible(false);
                    }
                }
            }
        });
    }

    public void refreshData(boolean isPullToRefresh) {
        // The lock is the class object, shared by every instance; performSearch calls this method
        // while already holding it, which works because Java monitors are reentrant.
        synchronized (ComponentHomeGroups.class) {
            if (promiseGetData != null) {
                promiseGetData.cancel();
            }
            textViewNoResultsFound.setVisibility(View.GONE);
            textViewMinimumCharactersRequired.setVisibility(View.GONE);
            componentListViewData.getComponentListView().getListView().setSelection(0);
            // A pull keeps the old rows until the new ones arrive; a plain refresh empties the
            // list at once and shows the footer spinner.
            if (isPullToRefresh) {
                componentListViewData.getComponentListView().setRefreshingTop(true);
            } else {
                adapterData = new JSONArray();
                componentListViewData.setAdapterData(adapterData);
                componentListViewData.getViewFooter().setVisibility(VISIBLE);
            }
            componentListViewData.notifyDataSetChanged();
            promiseGetData = new Promise().then(new PromiseRunnableThen() {
                @Override
                public Object run(Object[] values) throws Exception {
                    Promise promise = BusinessLogicLayerPublicGroups.getData(DataAccessLayerPublicGroups.ChatType.GROUP);
                    // The inner promise is started here and returned, and the next step reads its
                    // result as values[0].
                    promise.fulfill(null);
                    return promise;
                }
            }).then(new PromiseRunnableThen() {
                @Override
                public Object run(Object[] values) throws Exception {
                    JSONArray data = (JSONArray) values[0];
                    JSONArray adapterDataTemp = new JSONArray();
                    if (data != null) {
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject category = data.optJSONObject(i);
                            String name = category.optString("name");
                            JSONArray chatIds = category.optJSONArray("chatIds");
                            JSONObject title = category.optJSONObject("title");
                            // Categories with no chat ids add no rows. Example: [{name "a",
                            // chatIds [x, y]}, {name "b", chatIds []}] gives three rows: header
                            // "a", x, y.
                            if (chatIds.length() != 0) {
                                JSONObject headerItem = new JSONObject();
                                UtilsJSON.JSONObjectPut(headerItem, "dataType", ComponentHomeGroupsHeaderItem.class);
                                // Title in the user's language, falling back to the "en" entry.
                                UtilsJSON.JSONObjectPut(headerItem, "title", title.optString(UtilsUser.getLanguage(), title.optString("en")));
                                UtilsJSON.JSONObjectPut(headerItem, "categoryFilter", name);
                                UtilsJSON.JSONObjectPut(headerItem, "chatType", chatType);
                                adapterDataTemp.put(headerItem);
                                for (int j = 0; j < chatIds.length(); j++) {
                                    String chatId = chatIds.optString(j);
                                    JSONObject itemData = new JSONObject();
                                    UtilsJSON.JSONObjectPut(itemData, "dataType", ComponentHomeGroupsItem.class);
                                    UtilsJSON.JSONObjectPut(itemData, "chatId", chatId);
                                    // The status is computed when the row is built and decides
                                    // whether a join button appears and where a tap goes.
                                    UtilsJSON.JSONObjectPut(itemData, "groupsItemStatus", UtilsGroups.getGroupsItemStatus(chatId));
                                    UtilsJSON.JSONObjectPut(itemData, "origin", "GroupsTab");
                                    adapterDataTemp.put(itemData);
                                }
                            }
                        }
                    }
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapterData = adapterDataTemp;
                            componentListViewData.setAdapterData(adapterData);
                            componentListViewData.notifyDataSetChanged();
                            if (adapterData.length() == 0) {
                                textViewNoResultsFound.setVisibility(VISIBLE);
                            } else {
                                textViewNoResultsFound.setVisibility(GONE);
                            }
                            componentListViewData.getViewFooter().setVisibility(View.INVISIBLE);
                            componentListViewData.getComponentListView().setRefreshingTop(false);
                            // Re-enables pull-to-refresh, which performSearch turns off for the
                            // duration of a search.
                            componentListViewData.getComponentListView().setRefreshingTopEnabled(true);
                        }
                    });
                    return null;
                }
            }).fulfill(null);
        }
    }

    /**
     * Linear scan that returns the first row whose "chatId" equals the one in data, or null when
     * none does.
     */
    private JSONObject getAdapterItemByChatId(JSONObject data) {
        JSONObject item;
        String chatId = data.optString("chatId");
        for (int i = 0; i < adapterData.length(); i++) {
            item = adapterData.optJSONObject(i);
            if (item.optString("chatId").equals(chatId)) {
                return item;
            }
        }
        return null;
    }

    public void performSearch(String queryFromSearchBar) {
        // Holds the same class-wide lock as refreshData while the search state is reset.
        synchronized (ComponentHomeGroups.class) {
            if (promiseGetData != null) {
                promiseGetData.cancel();
            }
            textViewNoResultsFound.setVisibility(View.GONE);
            textViewMinimumCharactersRequired.setVisibility(View.GONE);
            // Pull-to-refresh reloads categories, so it is turned off while search results are
            // showing.
            componentListViewData.getComponentListView().setRefreshingTopEnabled(false);
            query = queryFromSearchBar;
            start = 0;
            // Also clears isBottomReached so the first chunk of the new query is allowed to load.
            searchId++;
            isBottomReached = false;
            // A fresh array replaces existing rows, so the old results vanish as the new search
            // starts.
            if (adapterData.length() > 0) {
                adapterData = new JSONArray();
            }
            componentListViewData.getComponentListView().getListView().setSelection(0);

            // Under 3 characters no search runs: an empty query restores button layout and reloads
            // categories, and 1 or 2 characters show the minimum-length hint over an empty list.
            if (query.length() < 3) {
                if (query.length() == 0) {
                    // reset search bar to buttons
                    componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.BUTTONS);
                    componentMenuBar.setBackMenuType(ComponentMenuBar.BackMenuType.MENU);
                    componentMenuBar.setButtonVisible("search", true);
                    componentMenuBar.setMainTitleVisible(true);
                    refreshData(false);
                } else {
                    textViewMinimumCharactersRequired.setVisibility(VISIBLE);
                    textViewNoResultsFound.setVisibility(View.GONE);
                    componentListViewData.getViewFooter().setVisibility(INVISIBLE);
                    componentListViewData.setAdapterData(adapterData);
                    componentListViewData.notifyDataSetChanged();
                }
            } else {
                componentListViewData.getViewFooter().setVisibility(View.VISIBLE);
            }
            componentListViewData.setAdapterData(adapterData);
            componentListViewData.notifyDataSetChanged();
        }
        // Called outside the lock; it returns at once for queries shorter than 3 characters, so
        // only real searches fetch.
        getNextChunk();
    }

    private void getNextChunk() {
        // this function gets the next chunk based on the @query defined in performSearch() and the @start updated here
        final int currentSearchId = searchId;
        if (query.length() < 3) {
            return;
        }
        if (isBottomReached) {
            return;
        }
        // Set before the request, so repeated bottom-reached events during a fetch do not start
        // duplicate requests; the UI step clears it unless the chunk came back empty.
        isBottomReached = true;
        if (promiseGetData != null) {
            promiseGetData.cancel();
        }
        componentListViewData.getViewFooter().setVisibility(View.VISIBLE);
        componentListViewData.notifyDataSetChanged();
        promiseGetData = new Promise().then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] values) throws Exception {
                // Requests 16 results starting at start for the current query.
                Promise promise = BusinessLogicLayerSearchPublicGroups.getNextChunk(chatType, query, start, 16);
                promise.fulfill(null);
                return promise;
            }
        }).then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] values) throws Exception {
                // ====== prepare data for adapterData
                JSONArray chatIds = ((JSONObject) values[0]).optJSONArray("chatIds");

                // New rows are appended to a copy, so the array the adapter holds is not changed
                // off the UI thread.
                JSONArray adapterDataTemp = UtilsJSON.JSONArrayCopy(adapterData);
                for (int i = 0; i < chatIds.length(); i++) {
                    String chatId = chatIds.optString(i);
                    JSONObject chat = DataAccessLayerChats.getDataFromCache(chatId);
                    String myMemberStatus = chat.optString("memberStatus");

                    JSONObject itemData = new JSONObject();
                    UtilsJSON.JSONObjectPut(itemData, "dataType", ComponentHomeGroupsItem.class);
                    UtilsJSON.JSONObjectPut(itemData, "chatId", chatId);
                    UtilsJSON.JSONObjectPut(itemData, "groupsItemStatus", UtilsGroups.getGroupsItemStatus(chatId));
                    adapterDataTemp.put(itemData);

                }
                // Passes both the combined rows and the chunk size on to the UI step.
                return new Object[] {adapterDataTemp, chatIds.length()};
            }
        }).then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] values) throws Exception {
                // ====== update data
                final Object[] valuesTemp = (Object[])values[0];
                final JSONArray adapterDataTemp = (JSONArray)valuesTemp[0];
                final int dataLength = (int)valuesTemp[1];
                return Utils.runOnUiThreadWithPromise(context, new Runnable() {
                    @Override
                    public void run() {
                        // Stale chunks are dropped. Example: "abc" starts search 1 and "abcd"
                        // starts search 2; when chunk 1 returns, 1 != 2, so it changes nothing.
                        if (currentSearchId != searchId) {
                            return;
                        }
                        adapterData = adapterDataTemp;
                        componentListViewData.setAdapterData(adapterData);
                        componentListViewData.notifyDataSetChanged();
                        // Example: a first chunk of 16 ids moves start from 0 to 16, so the next
                        // request asks for results from offset 16.
                        start += dataLength;
                        if (adapterData.length() == 0) {
                            textViewNoResultsFound.setVisibility(VISIBLE);
                        } else {
                            textViewNoResultsFound.setVisibility(GONE);
                        }
                        textViewMinimumCharactersRequired.setVisibility(GONE);
                        componentListViewData.getViewFooter().setVisibility(View.INVISIBLE);
                        // An empty chunk marks the end of results, and getNextChunk stops
                        // requesting for this query.
                        isBottomReached = dataLength == 0;
                    }
                });
            }
        }).fulfill(null);
    }

    private void onClickMore(JSONObject data) {
        String chatType = data.optString("chatType");
        String categoryFilter = data.optString("categoryFilter");
        String title = data.optString("title");
        // Opens the category page only when the header carried a non-empty category name, but the
        // tracking event is sent either way.
        if (categoryFilter.length() > 0) {
            UtilsGoToActivity.goToActivityPublicGroupsMore(context, chatType, categoryFilter, title);
        }
        UtilsTracking.sendGAEvent(context, "ui_action_GroupsTab", "More", categoryFilter, 0L);
    }

    private void performClickGroupJoin(JSONObject data)
    {
        // After the join request reports back, the list is redrawn on the UI thread so the row can
        // show its new status.
        UtilsGroups.sendJoinRequest(context, data, new Runnable() {
            @Override
            public void run() {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        componentListViewData.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    private void performClickGroupItem(JSONObject data) {
        UtilsGroups.GroupsItemStatus groupsItemStatus = (UtilsGroups.GroupsItemStatus)data.opt("groupsItemStatus");
        String chatId = data.optString("chatId", "");

        // JOINED and NO_BUTTON open the chat directly, while JOIN opens it in preview mode.
        switch (groupsItemStatus) {
            case NO_BUTTON:
                UtilsGoToActivity.goToActivityChat(context, chatId, null, null, null, null);
                break;
            case JOIN:
                UtilsGoToActivity.goToActivityChatPreviewMode(context, chatId);
                break;
            case JOINED:
                UtilsGoToActivity.goToActivityChat(context, chatId, null, null, null, null);
                break;
        }
    }

    private void onClickGroupJoin(JSONObject data) {
        performClickGroupJoin(data);
        String chatId = data.optString("chatId", "");

        // The chat name for tracking comes from the chat cache, looked up by the row's chatId.
        String chatName = DataAccessLayerChats.getDataFromCache(chatId).optString("name");
        UtilsTracking.sendGAEvent(context, "ui_action_GroupsTab", "Join", chatName, 0L);
        UtilsTracking.sendGAEvent(context, "ui_action_JoinGroupLocations", "GroupsTab", "", 0L);
        UtilsTracking.sendDBEvent("joinGroupLocations", "GroupsTab", null);
    }

    private void onClickGroupItem(JSONObject data, String action) {
        performClickGroupItem(data);
        String chatId = data.optString("chatId", "");

        String chatName = DataAccessLayerChats.getDataFromCache(chatId).optString("name");
        if (action.equals("homeGroupsItemIcon")) {
            UtilsTracking.sendGAEvent(context, "ui_action_GroupsTab", "GroupIcon", chatName, 0L);
        }
        if (action.equals("homeGroupsItemLayout")) {
            UtilsTracking.sendGAEvent(context, "ui_action_GroupsTab", "GroupComponent", chatName, 0L);
        }
    }

    /**
     * Header rows carry no groupsItemStatus and are skipped; every group row has its status
     * recomputed from its chatId.
     */
    private void updateAdapterDataStatus() {
        for (int i = 0; i < adapterData.length(); i++) {
            JSONObject item = adapterData.optJSONObject(i);
            UtilsGroups.GroupsItemStatus groupsItemStatus = (UtilsGroups.GroupsItemStatus)item.opt("groupsItemStatus");
            if (groupsItemStatus == null) {
                continue;
            }
            UtilsJSON.JSONObjectPut(item, "groupsItemStatus", UtilsGroups.getGroupsItemStatus(item.optString("chatId", null)));
        }

        componentListViewData.notifyDataSetChanged();
    }
}
