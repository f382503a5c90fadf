/*
 * Shows the channels tab in two modes. In browse mode it loads every channel category at once and
 * lists a header row for each non-empty category, followed by one row per channel. In search mode
 * the query is paged from the server 16 results at a time as the user reaches the bottom of the
 * list. Each load is a promise chain that builds rows off the UI thread and then swaps them into
 * the list on it. Loads share adapterData and promiseGetData, and a new load calls cancel on the
 * one before it. Paging also shares query, start, searchId and isBottomReached. setTabSearchBar
 * must be called before the tab is selected or scrolled, since the menu bar is used without null
 * checks. Row clicks are routed by their action string to a chat, a join request or a category
 * page, and each also sends tracking events.
 */
package com.nordero.chat.Components.homeChannels;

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

public class ComponentHomeChannels extends LinearLayout implements ComponentTabItem {

    /**
     * The enclosing class of an anonymous subclass yields the simple name "ComponentHomeChannels"
     * without writing it out.
     */
    private static final String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();

    private Context context;

    /**
     * Sent as the type for search requests and stored in header rows for the category page.
     */
    private static final String chatType = "channel";

    /**
     * The chain currently loading data; refreshData, performSearch and getNextChunk each call
     * cancel on it before starting their own.
     */
    private Promise promiseGetData;

    /**
     * Also acts as an in-flight guard for search paging. It is set true when a chunk request
     * starts, and after results arrive it stays true only if that chunk was empty.
     */
    private boolean isBottomReached;
    private String query;
    /**
     * Offset into the search results; it grows by the size of each chunk received.
     */
    private int start;
    /**
     * Raised by each performSearch; a chunk's results are applied only if the value captured at
     * request time still matches.
     */
    private int searchId;

    /**
     * Rows shown by the list, each with a "dataType" class. Loads replace this with a new array
     * instead of editing it, while updateAdapterDataStatus edits its items in place.
     */
    private JSONArray adapterData;

    private ComponentListViewData componentListViewData;
    private TextView textViewNoResultsFound;
    private TextView textViewMinimumCharactersRequired;

    private ComponentMenuBar componentMenuBar;

    public ComponentHomeChannels(Context context) {
        this(context, null, 0);
    }

    public ComponentHomeChannels(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentHomeChannels(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    public void init(final Context context, AttributeSet attrs, int defStyleAttr) {
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_home_channels, this, true);

        componentListViewData = (ComponentListViewData)findViewById(R.id.componentListViewData);
        textViewNoResultsFound = (TextView)findViewById(R.id.textViewNoResultsFound);
        textViewMinimumCharactersRequired = (TextView)findViewById(R.id.textViewMinimumCharactersRequired);


        // In the layout editor only the inflated views are shown; the list is not configured.
        if (isInEditMode()) {
            return;
        }

        {
            // Lets children draw outside this view's bounds and padding.
            setClipChildren(false);
            setClipToPadding(false);
        }

        {
            ComponentListViewLoading componentListViewLoading = new ComponentListViewLoading(context);
            // The loading footer is added once and hidden with INVISIBLE. Each load shows it and
            // hides it again when results are applied.
            componentListViewData.addViewFooter(componentListViewLoading);

            componentListViewData.getViewFooter().setVisibility(View.INVISIBLE);
        }

        {
            ComponentListViewBlank componentListViewBlank = new ComponentListViewBlank(context);
            // A 73dp blank header sits above the first real row.
            componentListViewBlank.setHeight((int) UtilsScreen.convertDpToPixel(context, 73));
            componentListViewData.addViewHeader(componentListViewBlank);
        }

        {
            componentListViewData.getComponentListView().setRefreshingTopEnabled(true);

            // An empty query means browse mode; getNextChunk does nothing while the query is
            // shorter than 3 characters.
            query = "";
            start = 0;

            searchId = 0;
        }

        {
            int startY = (int) UtilsScreen.convertDpToPixel(context, 0);
            int endY = (int) UtilsScreen.convertDpToPixel(context, 120);

            // The pull-to-refresh spinner travels from 0dp to 120dp without scaling.
            componentListViewData.getComponentListView().getSwipeRefreshLayout().setProgressViewOffset(false, startY, endY);
        }

        {
            adapterData = new JSONArray();

            // Registers both row classes; each row's "dataType" value picks the class used to draw
            // it.
            componentListViewData.setAdapterDataTypes(ComponentHomeChannelsHeaderItem.class, ComponentHomeChannelsItem.class);
            componentListViewData.setAdapterData(adapterData);
            componentListViewData.notifyDataSetChanged();
        }

        {
            componentListViewData.getComponentListView().setOnActionListener(new ComponentListView.OnActionListener() {

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int scrollX, int scrollY, int maxScrollX, int maxScrollY, int scrollDirection) {
                    // Every scroll event repositions the menu bar to follow the list.
                    Utils.setToolbarPositionForScroll(context, componentListViewData.getComponentListView(), componentMenuBar, null);
                }

                @Override
                public void onScrollStart() {}

                @Override
                public void onScrollStop() {}

                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {}

                @Override
                public void onScrollReachedTop() {}

                @Override
                public void onScrollReachedBottom() {
                    // Paging is only used in search mode. Browse mode already holds the full
                    // category list, so reaching the bottom there loads nothing.
                    if (componentMenuBar.getLayoutType() == ComponentMenuBar.LayoutType.SEARCH) {
                        getNextChunk();
                    }
                }

                @Override
                public void onRefreshTop() {
                    // Pull-to-refresh keeps the current rows visible while categories reload.
                    refreshData(true);
                }

            });
        }

        {
            componentListViewData.setOnActionListenerClick(new ComponentListViewData.OnActionListenerClick() {
                @Override
                public void onClick(JSONObject data) {
                    // A row click carries its action and item data; any action not matched below
                    // is ignored.
                    String action = data.optString("action", "");
                    JSONObject itemData = data.optJSONObject("itemData");

                    if (action.equals("homeChannelsItemMore")) {
                        onClickMore(itemData);
                    } else if (action.equals("homeChannelsItemJoin")) {
                        onClickChannelJoin(itemData);
                    } else if (action.equals("homeChannelsItemIcon") || action.equals("homeChannelsItemLayout")) {
                        onClickChannelItem(itemData, action);
                    }
                    return;
                }

                @Override
                public void onLongClick(JSONObject data) {
                    return;
                }

            });
        }

    }

    public void onTabResume() {
        updateAdapterDataStatus();
    }

    public void onTabSelected() {
        {
            // Each selection puts the menu bar back into browse layout with an empty query and
            // only the search button shown.
            componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.BUTTONS);
            componentMenuBar.setBackMenuType(ComponentMenuBar.BackMenuType.MENU);
            componentMenuBar.setMainTitleVisible(true);
            componentMenuBar.setQuery("");
            componentMenuBar.setButtonVisible("search", true);
            componentMenuBar.setButtonVisible("stream", false);

            // Listeners are installed on every selection because the menu bar is shared with the
            // other tabs.
            setSearchBarListeners();
        }

        Utils.fixToolbarPositionForScroll(context, componentMenuBar, null);

        // Each selection clears the list and reloads categories with the footer loader.
        refreshData(false);
    }

    public void onTabUnselected() {
        componentMenuBar.setActionListenerSearch(null);
    }

    public void onTabPause() {

    }

    public boolean onTabBackPressed() {
        return false;
    }

    public void onTabAction(JSONObject data) {


    }

    public void onTabActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void onTabRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    }

    public void setTabOnActionListener(ComponentTabItem.OnActionListener onActionListener) {
        // Do nothing.
    }

    public void setTabSearchBar(ComponentMenuBar componentMenuBar) {
        this.componentMenuBar = componentMenuBar;
    }

    private void setSearchBarListeners() {
        // Suggestions
        {
            // No suggestions are offered while searching channels.
            componentMenuBar.setSuggestionAdapter(null);
        }

        // Search bar
        {
            componentMenuBar.setOnActionListenerSearch(new ComponentMenuBar.OnActionListenerSearch() {
                @Override
                public void OnTextChanged(String query) {
                    // Trimming makes "  ab " count as two characters, so it shows the
                    // minimum-characters hint.
                    query = query.trim();
                    performSearch(query);
                }

                @Override
                public void OnPerformSearch(String query) {
                    query = query.trim();
                    performSearch(query);

                    // GA.
                    UtilsTracking.sendGAEvent(context, "ui_action_ChannelsTab", "Search", query, (long)0);
                }

                @Override
                public void OnSearchStarted() {
                    // GA.
                    UtilsTracking.sendGAEvent(context, "ui_action_ChannelsTab", "SearchSign", "", (long)0);
                }

                @Override
                public void OnSearchEnded() {
                    // Leaving search restores the browse menu bar; the list itself is reset by the
                    // performSearch call for an empty query.
                    componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.BUTTONS);
                    componentMenuBar.setBackMenuType(ComponentMenuBar.BackMenuType.MENU);
                    componentMenuBar.setButtonVisible("search", true);
                    componentMenuBar.setMainTitleVisible(true);
                }
            });

            componentMenuBar.setOnActionListenerButtons(new ComponentMenuBar.OnActionListenerButtons() {

                @Override
                public void onClickButton(String buttonName) {
                    // Switching to SEARCH layout happens only from BUTTONS. From then on, reaching
                    // the bottom of the list requests more results.
                    if (buttonName.equals("search")) {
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
    }

    public void refreshData(boolean isRefreshingTop) {
        // Locks on the class object, so this block and the one in performSearch never run at once,
        // even across instances.
        synchronized (ComponentHomeChannels.class) {
            if (promiseGetData != null) {
                promiseGetData.cancel();
            }

            textViewNoResultsFound.setVisibility(View.GONE);
            textViewMinimumCharactersRequired.setVisibility(View.GONE);

            // Jumps back to the top before new data arrives.
            componentListViewData.getComponentListView().getListView().setSelection(0);

            // A top refresh keeps the old rows under the spinner. Any other reload empties the
            // list and shows the footer loader instead.
            if (isRefreshingTop == true) {
                componentListViewData.getComponentListView().setRefreshingTop(true);
            }
            else {
                adapterData = new JSONArray();
                componentListViewData.setAdapterData(adapterData);
                componentListViewData.getViewFooter().setVisibility(View.VISIBLE);
            }
            componentListViewData.notifyDataSetChanged();

            promiseGetData = new Promise()
                    .then(new PromiseRunnableThen() {
                        @Override
                        public Object run(Object[] parameters) throws Exception {
                            // Starts the channel category request; the next step reads its result
                            // from parameters[0].
                            Promise promise = BusinessLogicLayerPublicGroups.getData(DataAccessLayerPublicGroups.ChatType.CHANNEL);
                            promise.fulfill(null);
                            return promise;
                        }
                    })
                    .then(new PromiseRunnableThen() {
                        @Override
                        public Object run(Object[] parameters) throws Exception {
                            // Each category has a "name", a "chatIds" array and a "title" map
                            // keyed by language.
                            JSONArray categories = (JSONArray)parameters[0];
                            final JSONArray adapterDataTemp = new JSONArray();

                            if (categories != null) {
                                for (int i = 0; i < categories.length(); ++i) {
                                    JSONObject category = categories.optJSONObject(i);
                                    String name = category.optString("name");
                                    JSONArray chatIds = category.optJSONArray("chatIds");
                                    JSONObject title = category.optJSONObject("title");

                                    // Categories without any chats get neither a header nor rows.
                                    if (chatIds.length() != 0) {
                                        // Item header.
                                        {
                                            JSONObject dataNew = new JSONObject();
                                            UtilsJSON.JSONObjectPut(dataNew, "dataType", ComponentHomeChannelsHeaderItem.class);
                                            // The title follows the user's language, then "en",
                                            // then an empty string. For example, language "de"
                                            // with only an "en" key gives the English title.
                                            UtilsJSON.JSONObjectPut(dataNew, "title", title.optString(UtilsUser.getLanguage(), title.optString("en")));
                                            // onClickMore opens the category page only when this
                                            // filter is non-empty.
                                            UtilsJSON.JSONObjectPut(dataNew, "categoryFilter", name);
                                            UtilsJSON.JSONObjectPut(dataNew, "chatType", chatType);
                                            adapterDataTemp.put(dataNew);
                                        }

                                        for (int j = 0; j < chatIds.length(); ++j) {
                                            String chatId = chatIds.optString(j);

                                            JSONObject dataNew = new JSONObject();
                                            UtilsJSON.JSONObjectPut(dataNew, "dataType", ComponentHomeChannelsItem.class);
                                            UtilsJSON.JSONObjectPut(dataNew, "chatId", chatId);
                                            // The status is taken now and recomputed on tab resume
                                            // by updateAdapterDataStatus.
                                            UtilsJSON.JSONObjectPut(dataNew, "groupsItemStatus", UtilsGroups.getGroupsItemStatus(chatId));
                                            UtilsJSON.JSONObjectPut(dataNew, "origin", "ChannelsTab");
                                            adapterDataTemp.put(dataNew);
                                        }
                                    }
                                }
                            }

                            // Rows are built here, and the adapter and views are touched only
                            // inside this runnable.
                            Promise promise = Utils.runOnUiThreadWithPromise(context, new Runnable() {
                                @Override
                                public void run() {
                                    adapterData = adapterDataTemp;

                                    componentListViewData.setAdapterData(adapterData);
                                    componentListViewData.notifyDataSetChanged();

                                    // An empty result, such as no categories or only empty ones,
                                    // shows the no-results text.
                                    if (adapterData.length() == 0) {
                                        textViewNoResultsFound.setVisibility(View.VISIBLE);
                                    }
                                    else {
                                        textViewNoResultsFound.setVisibility(View.GONE);
                                    }

                                    componentListViewData.getViewFooter().setVisibility(View.INVISIBLE);

                                    // Stops the top spinner and enables pull-to-refresh again,
                                    // which performSearch turns off.
                                    componentListViewData.getComponentListView().setRefreshingTop(false);
                                    componentListViewData.getComponentListView().setRefreshingTopEnabled(true);
                                }
                            });

                            return promise;
                        }
                    })
                    .fulfill(null);
        }
    }

    private JSONObject getAdapterItemByChatId(JSONObject data) {
        String chatId = data.optString("chatId");

        for (int i = 0; i < adapterData.length(); ++i) {
            JSONObject item = adapterData.optJSONObject(i);
            String chatIdTemp = item.optString("chatId");

            if (chatIdTemp.equals(chatId) == true) {
                return item;
            }
        }
        return null;
    }

    /**
     * Starts a new search, either from a text change or from an explicit search; later pages come
     * from getNextChunk.
     */
    public void performSearch(String query) {
        synchronized (ComponentHomeChannels.class) {
            if (promiseGetData != null) {
                promiseGetData.cancel();
            }

            textViewNoResultsFound.setVisibility(View.GONE);
            textViewMinimumCharactersRequired.setVisibility(View.GONE);

            componentListViewData.getComponentListView().setRefreshingTopEnabled(false);
            // Clearing the guard lets getNextChunk request the first page of this query.
            isBottomReached = false;

            this.query = query;
            start = 0;

            ++searchId; // Results of an older search are discarded when they arrive.

            // Adapter data
            if (adapterData.length() > 0) {
                adapterData = new JSONArray();
            }

            componentListViewData.getComponentListView().getListView().setSelection(0);

            // Empty query: leave search mode and reload categories. 1 or 2 characters: show the
            // hint with an empty list and fetch nothing. 3 or more: show the loader and fetch from
            // offset 0. For example, "ab" shows the hint and "abc" requests results.
            if (query.length() == 0) {
                componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.BUTTONS);
                componentMenuBar.setBackMenuType(ComponentMenuBar.BackMenuType.MENU);
                componentMenuBar.setButtonVisible("search", true);
                componentMenuBar.setMainTitleVisible(true);

                refreshData(false);
            }
            else if (query.length() < 3) {
                textViewMinimumCharactersRequired.setVisibility(View.VISIBLE);
                textViewNoResultsFound.setVisibility(View.GONE);

                componentListViewData.getViewFooter().setVisibility(View.INVISIBLE);
                componentListViewData.setAdapterData(adapterData);
                componentListViewData.notifyDataSetChanged();
            }
            else {
                componentListViewData.getViewFooter().setVisibility(View.VISIBLE);
            }
            componentListViewData.setAdapterData(adapterData);
            componentListViewData.notifyDataSetChanged();
        }

        // Runs outside the lock. For queries under 3 characters it returns before cancelling, so
        // the category load started above for an empty query goes on.
        getNextChunk();
    }

    private void getNextChunk() {
        // Captured before any check so the results below can be matched to the search that asked
        // for them.
        final int currentSearchId = searchId;

        if (query.length() < 3) {
            return;
        }

        if (isBottomReached == true) {
            return;
        }
        // Set before the request so repeated bottom-reached callbacks during a load start no
        // second request.
        isBottomReached = true;


        if (promiseGetData != null) {
            promiseGetData.cancel();
        }

        componentListViewData.getViewFooter().setVisibility(View.VISIBLE);
        componentListViewData.notifyDataSetChanged();


        promiseGetData = new Promise()
                .then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] parameters) throws Exception {
                        // Asks for up to 16 chat ids from offset start; query and start are read
                        // when this step runs.
                        Promise promise = BusinessLogicLayerSearchPublicGroups.getNextChunk(chatType, query, start, 16);
                        promise.fulfill(null);
                        return promise;
                    }
                })
                .then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] parameters) throws Exception {
                        JSONObject result = (JSONObject) parameters[0];
                        JSONArray chatIds = result.optJSONArray("chatIds");

                        // New rows are appended to the array returned by JSONArrayCopy, which
                        // replaces adapterData on the UI thread.
                        JSONArray adapterDataTemp = UtilsJSON.JSONArrayCopy(adapterData);

                        for (int i = 0; i < chatIds.length(); ++i) {
                            String chatId = chatIds.optString(i);

                            JSONObject chatDataCache = DataAccessLayerChats.getDataFromCache(chatId);
                            String memberStatus = chatDataCache.optString("memberStatus");

                            {
                                JSONObject dataNew = new JSONObject();
                                UtilsJSON.JSONObjectPut(dataNew, "dataType", ComponentHomeChannelsItem.class);
                                UtilsJSON.JSONObjectPut(dataNew, "chatId", chatId);
                                UtilsJSON.JSONObjectPut(dataNew, "groupsItemStatus", UtilsGroups.getGroupsItemStatus(chatId));
                                adapterDataTemp.put(dataNew);
                            }
                        }

                        // The next step receives this pair as parameters[0] and unpacks the rows
                        // and the chunk size.
                        return new Object[]{adapterDataTemp, chatIds.length()};
                    }
                })
                .then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] parameters) throws Exception {
                        Object[] parametersTemp = (Object[])parameters[0];
                        final JSONArray adapterDataTemp = (JSONArray)parametersTemp[0];
                        final int dataLength = (int)parametersTemp[1];

                        Promise promise = Utils.runOnUiThreadWithPromise(context, new Runnable() {
                            @Override
                            public void run() {
                                // Drops stale results. Typing "abc" and then "abcd" raises
                                // searchId from 1 to 2, so a late reply for "abc" is ignored.
                                if (currentSearchId != searchId) {
                                    return;
                                }

                                adapterData = adapterDataTemp;

                                componentListViewData.setAdapterData(adapterData);
                                componentListViewData.notifyDataSetChanged();

                                // After two full chunks start is 32, so the next request continues
                                // from the 33rd result.
                                start += dataLength;

                                if (adapterData.length() == 0) {
                                    textViewNoResultsFound.setVisibility(View.VISIBLE);
                                }
                                else {
                                    textViewNoResultsFound.setVisibility(View.GONE);
                                }
                                textViewMinimumCharactersRequired.setVisibility(View.GONE);

                                componentListViewData.getViewFooter().setVisibility(View.INVISIBLE);

                                // An empty chunk keeps the guard set, so no further pages are
                                // requested until the next search; otherwise the next bottom reach
                                // loads more.
                                isBottomReached = (dataLength == 0) ? true : false;
                            }
                        });

                        return promise;
                    }
                })
                .fulfill(null);
    }

    /**
     * Handles "More" on a category header; the tracking event is sent even when no page is opened.
     */
    private void onClickMore(JSONObject data) {
        String chatTypeTemp = data.optString("chatType");
        String categoryFilter = data.optString("categoryFilter");
        String title = data.optString("title");

        if (categoryFilter.length() > 0) {
            UtilsGoToActivity.goToActivityPublicGroupsMore(context, chatTypeTemp, categoryFilter, title);
        }

        UtilsTracking.sendGAEvent(context, "ui_action_ChannelsTab", "More", categoryFilter, (long)0);
    }

    private void performClickGroupJoin(JSONObject data) {
        // Once the join request reports back, the list is redrawn on the UI thread so the row
        // shows its new state. This needs the context to be an Activity.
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
        // NO_BUTTON and JOINED open the chat normally, while JOIN opens it in preview mode.
        UtilsGroups.GroupsItemStatus groupsItemStatus = (UtilsGroups.GroupsItemStatus) data.opt("groupsItemStatus");
        String chatId = data.optString("chatId", "");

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

    /**
     * Sends the join request first, then the follow tracking events.
     */
    private void onClickChannelJoin(JSONObject data) {
        performClickGroupJoin(data);

        // GA.
        {
            String chatId = data.optString("chatId", "");
            // The chat's name for tracking comes from the local cache.
            JSONObject dataChat = DataAccessLayerChats.getDataFromCache(chatId);
            String title = dataChat.optString("name");
            UtilsTracking.sendGAEvent(context, "ui_action_ChannelsTab", "Follow", title, (long)0);
        }

        UtilsTracking.sendGAEvent(context, "ui_action_followChannelLocations", "ChannelsTab", "", (long)0);
        UtilsTracking.sendDBEvent("followChannelLocations", "ChannelsTab", null);
    }

    private void onClickChannelItem(JSONObject data, String action) {
        performClickGroupItem(data);

        // GA.
        {
            String chatId = data.optString("chatId", "");
            JSONObject dataChat = DataAccessLayerChats.getDataFromCache(chatId);
            String title = dataChat.optString("name");

            // An icon click and a click on the rest of the row navigate the same way but are
            // tracked under different events.
            if (action.equals("homeChannelsItemIcon")) {
                UtilsTracking.sendGAEvent(context, "ui_action_ChannelsTab", "ChannelIcon", title, (long)0);
            }

            if (action.equals("homeChannelsItemLayout")) {
                UtilsTracking.sendGAEvent(context, "ui_action_ChannelsTab", "ClickOnAChannel", title, (long)0);
            }
        }
    }

    /**
     * Recomputes the join status of every row that has one, so a channel joined elsewhere updates
     * on resume. Header rows have no status and are skipped.
     */
    private void updateAdapterDataStatus() {
        for (int i = 0; i < adapterData.length(); ++i) {
            JSONObject item = adapterData.optJSONObject(i);
            UtilsGroups.GroupsItemStatus groupsItemStatus = (UtilsGroups.GroupsItemStatus) item.opt("groupsItemStatus");

            if (groupsItemStatus != null) {
                UtilsJSON.JSONObjectPut(item, "groupsItemStatus", UtilsGroups.getGroupsItemStatus(item.optString("chatId", null)));
            }
        }

        componentListViewData.notifyDataSetChanged();
    }

}
