/*
 * Shows a paged, multi-column list of people for one tab, fetched in pages of 16 for either an
 * "around me" or a "may know" filter, and reports which users have been scrolled past. Tab
 * callbacks, filter changes and scroll-to-bottom all go through getNextChunk, which runs a promise
 * chain: show the loading footer, fetch a page, append it to a copy of the list, then swap the
 * copy in on the UI thread. prepareAdapter resets paging state and bumps chunkGeneration, so
 * responses from an earlier filter are dropped. When "around me" returns nothing, location
 * providers and geo updates decide whether a settings popup or a no-location popup is shown.
 * setTabItemSearchBar must be called before onTabItemSelected, which uses the menu bar.
 */
package com.nordero.chat.Components.discoverPeople;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.BusinessLogicLayer.BusinessLogicLayerGeo;
import com.nordero.chat.BusinessLogicLayer.BusinessLogicLayerPeople;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.listView.ComponentListViewBlank;
import com.nordero.chat.Components.listView.ComponentListViewLoading;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.popups.ComponentPopupGeneral;
import com.nordero.chat.Components.tabs.ComponentTabItem;
import com.nordero.chat.DataAccessLayer.DataAccessLayerExclude;
import com.nordero.chat.DataAccessLayer.DataAccessLayerPeople;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.PubSub.PubSubRunnable;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGPS;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsScreen;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComponentDiscoverPeople extends RelativeLayout implements ComponentTabItem{

    /**
     * Milliseconds to wait for a geo update, when a location provider is already on, before the
     * no-location popup is shown.
     */
    private static long GPS_ALREADY_ON_DELAY = 5000;
    /**
     * Milliseconds to wait for a geo update after returning from location settings with a provider
     * turned on.
     */
    private static long GPS_STARTING_DELAY = 10000;
    /**
     * Static, so each init replaces the handler shared by every instance; it holds the pending
     * "report seen users" callback.
     */
    private static Handler runExcludeUsersHandler;
    /**
     * Holds the delayed no-location popup; any geo update, a non-empty page or onTabItemPause
     * clears it.
     */
    private static Handler runGPSDelayHandler;

    private ComponentListView componentListView;
    private ComponentMenuBar componentMenuBar;
    private ComponentDiscoverPeopleFilter componentDiscoverPeopleFilter;
    private ComponentListViewLoading componentListViewLoadingFooter;
    private Context context;
    /**
     * Guards the first fetch so it happens once, when the tab is selected, resumed or gets a geo
     * update.
     */
    private boolean isDataReceivedFirstTime;
    private DataAccessLayerPeople.Filter currentFilter;
    private PubSubRunnable geoPubSubRunnable;
    private BaseAdapter baseAdapter;
    private boolean isTabSelected;
    private TextView textViewNoResultsFound;
    private RelativeLayout layoutMain;
    /**
     * Last row already sent as seen; -1 means none. Rows after it, up to maxVisibleRow, are sent
     * next.
     */
    private int sentVisibleRow;
    /**
     * Highest firstVisibleItem seen since the last reset; it only grows until prepareAdapter sets
     * it back to -1.
     */
    private int maxVisibleRow;
    /**
     * Non-null while a page load is in flight, so getNextChunk will not start a second one.
     */
    private Promise promise;
    /**
     * Flat list of person objects; rows are derived by splitting it into groups of
     * getNumberOfColumns().
     */
    private JSONArray responsePeople;
    /**
     * Offset of the next page, advanced by the length of each accepted response.
     */
    private int start;
    /**
     * Set when a page comes back empty, which stops further loads until prepareAdapter clears it.
     */
    private boolean isLastChunk;
    /**
     * Incremented on each reset; a load compares its captured value with this to discard responses
     * that belong to a previous filter.
     */
    private volatile int chunkGeneration;


    public ComponentDiscoverPeople(Context context){
        this(context, null);
    }

    public ComponentDiscoverPeople(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public ComponentDiscoverPeople(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs, defStyleAttr);
    }

    public void init(final Context context, AttributeSet attrs, final int defStyleAttr){

        this.context = context;
        LayoutInflater inflater   = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_discover_people, this, true);
        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        componentListView = (ComponentListView) findViewById(R.id.componentListView);
        componentDiscoverPeopleFilter = (ComponentDiscoverPeopleFilter)findViewById(R.id.componentMessagesDiscoverPeopleMenu);
        textViewNoResultsFound = (TextView) findViewById(R.id.textViewNoResultsFound);

        // The layout editor preview stops here, after inflation, and skips listeners, handlers and
        // loading.
        if(isInEditMode()){
            return;
        }
        setClipChildren(false);
        setClipToPadding(false);

        // The footer is shown from the start so a spinner is visible before the first page
        // arrives.
        componentListViewLoadingFooter = new ComponentListViewLoading(context);
        componentListView.addViewFooter(componentListViewLoadingFooter);
        componentListViewLoadingFooter.setVisible(true);

        isDataReceivedFirstTime = false;
        isTabSelected = false;

        ComponentListViewBlank componentListViewBlank = new ComponentListViewBlank(context);
        // A 120dp blank header pushes the first row of people down by that height.
        componentListViewBlank.setHeight((int)UtilsScreen.convertDpToPixel(context,120));
        componentListView.addViewHeader(componentListViewBlank);

        componentDiscoverPeopleFilter.setOnCheckedChangeListener(new ComponentDiscoverPeopleFilter.OnCheckedChangeListener() {
            @Override
            public void OnCheckedChanged(DataAccessLayerPeople.Filter newFilter) {

                // The new filter is stored before the reset and the fetch, because getNextChunk
                // reads currentFilter.
                currentFilter = newFilter;

                onFilterChanged();

                if(newFilter == DataAccessLayerPeople.Filter.AROUND_ME){
                    UtilsTracking.sendGAEvent(context, "ui_action_DiscoverPeople","Filter", "Around me", 0);
                }
                else if(newFilter == DataAccessLayerPeople.Filter.MAY_KNOW) {
                    UtilsTracking.sendGAEvent(context, "ui_action_DiscoverPeople","Filter", "People you may know", 0);
                }
            }
        });

        // Restore the saved filter
        String filter = UtilsLocalStorage.getLocalStorageString(context, "discover", "filter", "around_me");
        // The default is "around_me"; a stored "may_know" goes through the filter view, and any
        // other stored value leaves currentFilter unset.
        if(filter.equals("around_me")){
            currentFilter = DataAccessLayerPeople.Filter.AROUND_ME;
        }
        else if(filter.equals("may_know")) {
            componentDiscoverPeopleFilter.setCheckedFilter(DataAccessLayerPeople.Filter.MAY_KNOW);
        }

        // Kept in a field so the same runnable can be unsubscribed in onTabItemPause.
        geoPubSubRunnable = new PubSubRunnable() {
            @Override
            public void run(Object arg) {
                onPubSubGeoUpdated();
            }
        };

        runExcludeUsersHandler = new Handler();
        runGPSDelayHandler = new Handler();

        textViewNoResultsFound.setVisibility(GONE);

        prepareAdapter();
    }

    /**
     * Resets paging, seen-row tracking and the data, then installs a fresh adapter and scroll
     * listener. Calling it while a load is in flight is handled by the generation bump, not by
     * cancelling the load.
     */
    private void prepareAdapter(){

        start = 0;
        isLastChunk = false;
        maxVisibleRow = -1;
        sentVisibleRow = -1;
        textViewNoResultsFound.setVisibility(GONE);
        // Clearing promise lets the next getNextChunk start at once; the old chain's result is
        // later ignored by the generation check.
        promise = null;
        ++chunkGeneration;

        responsePeople = new JSONArray();
        baseAdapter = new BaseAdapter() {
            @Override
            public int getViewTypeCount() {
                return 1;
            }

            @Override
            public int getItemViewType(int position) {
                return 0;
            }

            @Override
            public int getCount() {
                // Rows, not people: for example, if getNumberOfColumns() returned 3, 16 people
                // give ceil(16 / 3) = 6 rows, the last holding one person.
                return responsePeople.length() == 0 ? 0 : (int) Math.ceil((float) responsePeople.length() / ComponentDiscoverPeopleRow.getNumberOfColumns());
            }

            @Override
            public Object getItem(int i) {
                return responsePeople.opt(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int position, View view, ViewGroup viewGroup) {

                // A recycled view of the loading or blank type is not turned into a row; a new
                // blank view is returned instead.
                if(view instanceof ComponentListViewLoading || view instanceof ComponentListViewBlank){
                    view = new ComponentListViewBlank(viewGroup.getContext());
                }
                else {

                    if (view == null) {
                        view = new ComponentDiscoverPeopleRow(viewGroup.getContext());
                    }

                    ComponentDiscoverPeopleRow componentDiscoverPeopleRow = (ComponentDiscoverPeopleRow)view;

                    // Cleared first because the loop below only sets columns that have data, which
                    // on the last row can be fewer than the column count.
                    componentDiscoverPeopleRow.resetItems();
                    // Person index = columns * row + column; with 3 columns, row 5 covers indices
                    // 15 to 17 and stops at 15 when there are 16 people.
                    for(int j=0; j<ComponentDiscoverPeopleRow.getNumberOfColumns() && ComponentDiscoverPeopleRow.getNumberOfColumns()*position + j < responsePeople.length(); ++j){

                        JSONObject item = responsePeople.optJSONObject(ComponentDiscoverPeopleRow.getNumberOfColumns()*position + j);
                        componentDiscoverPeopleRow.setItem(j, item);
                    }
                }
                return view;
            }
        };

        componentListView.setAdapter(baseAdapter);

        componentListView.setOnActionListener(new ComponentListView.OnActionListener() {
            @Override
            public void onRefreshTop() {

            }

            @Override
            public void onScrollReachedTop() {

            }

            @Override
            public void onScrollReachedBottom() {
                getNextChunk();
            }

            @Override
            public void onScrollStart() {
                // A new scroll cancels a pending report, so users are reported only after the list
                // has settled.
                runExcludeUsersHandler.removeCallbacksAndMessages(null);
            }

            @Override
            public void onScrollStop() {
                // Reports seen users after 2000 ms without scrolling.
                runExcludeUsersHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        calculateSeenUsersToExclude();
                    }
                }, 2000);
            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount, int scrollOffsetTop, int scrollExtent, int scrollRange, int scrollOffsetBottom, int scrollDirection) {

                Utils.setToolbarPositionForScroll(context, componentListView, componentMenuBar, componentDiscoverPeopleFilter);
                // firstVisibleItem is recorded so calculateSeenUsersToExclude knows the furthest
                // row reached.
                setMaxVisibleRow(firstVisibleItem);
            }
        });
    }

    @Override
    public void onTabItemResume() {

        // The first fetch waits until the tab has also been selected; resume alone does not load
        // data.
        if(!isDataReceivedFirstTime && isTabSelected) {
            isDataReceivedFirstTime = true;
            getNextChunk();
        }

        baseAdapter.notifyDataSetChanged();
        // Geo updates are only received while the tab is resumed; onTabItemPause unsubscribes.
        UtilsGPS.pubSubGeoUpdate.subscribe(geoPubSubRunnable);
    }

    @Override
    public void onTabItemPause() {

        UtilsGPS.pubSubGeoUpdate.unsubscribe(geoPubSubRunnable);
        // Cancels a pending no-location popup so it cannot appear while the tab is paused.
        runGPSDelayHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onTabItemSelected() {

        Utils.fixToolbarPositionForScroll(context, componentMenuBar, componentDiscoverPeopleFilter);
        // The menu bar is shared between tabs, so its layout, query and listeners are reset each
        // time this tab is selected.
        componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.BUTTONS);
        componentMenuBar.setQuery("");
        setSearchBarListeners();
        isTabSelected = true;

        if(!isDataReceivedFirstTime && isTabSelected) {
            isDataReceivedFirstTime = true;
            getNextChunk();
        }
    }

    @Override
    public void onTabItemUnselected() {

    }

    /**
     * Returns true, meaning the back press was consumed, only when the visible popup is a general
     * popup with the "around me" title. In that case the filter switches to "may know", is saved
     * and the popup closes. For any other popup, or none, it returns false.
     */
    @Override
    public boolean onTabItemBackPressed() {

        boolean result = true;

        if(ComponentPopup.isVisible()){

            ComponentPopup popup = ComponentPopup.getInstance();

            if(popup instanceof ComponentPopupGeneral){

                if (((ComponentPopupGeneral)popup).getPopupTitle().equals(getResources().getString(R.string.people_popup_around_me_title))){
                    componentDiscoverPeopleFilter.setCheckedFilter(DataAccessLayerPeople.Filter.MAY_KNOW);
                    UtilsLocalStorage.setLocalStorageString(context,"discover","filter", "may_know");
                    ComponentPopup.hide();
                }
                else {
                    result = false;
                }
            }
            else {
                result = false;
            }
        }
        else {
            result = false;
        }
        return result;
    }

    @Override
    public void setTabItemSearchBar(ComponentMenuBar componentMenuBar) {
        this.componentMenuBar = componentMenuBar;
    }

    @Override
    public void onTabItemActivityResult(int requestCode, int resultCode, Intent data){

        // The request code matches the one used when opening location settings in
        // showPopupAroundMe.
        if (requestCode == UtilsGPS.REQUEST_CODE_LOCATION && resultCode == Activity.RESULT_CANCELED) {
            // Only a cancelled result with the location request code is handled; other results are
            // ignored.
            activityResultGPSSettings();
        }
    }

    private void setSearchBarListeners(){

        componentMenuBar.setSuggestionAdapter(null);
        componentMenuBar.setOnActionListenerSearch(new ComponentMenuBar.OnActionListenerSearch() {
            @Override
            public void OnSearchStarted() {
                UtilsTracking.sendGAEvent(context, "ui_action_DiscoverPeople","SearchSign","",0);
            }

            @Override
            public void OnSearchEnded() {
                componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.BUTTONS);
            }

            @Override
            public void OnTextChanged(String query) {

            }

            @Override
            public void OnPerformSearch(String query) {
                // The search is handed to a separate activity rather than filtering this list.
                UtilsGoToActivity.goToActivitySearchAllUsers(context, query, true);
            }
        });
        componentMenuBar.setOnActionListenerButtons(new ComponentMenuBar.OnActionListenerButtons() {
            @Override
            public void onClickButton(String itemId) {

                // Only the "search" button is handled; it opens the same search activity with an
                // empty query.
                if(itemId.equals("search")){
                    UtilsGoToActivity.goToActivitySearchAllUsers(context, "", true);
                }
            }
        });
    }

    private void getNextChunk(){

        // Does nothing while a load is running or after an empty page has marked the end.
        if(promise == null && ! isLastChunk) {
            final Activity activity = (Activity)context;
            // Captured now so the later steps can tell whether prepareAdapter ran in between.
            final int generation = chunkGeneration;

            promise = new Promise()
                    .then(new PromiseRunnableThen() {
                        @Override
                        public Object run(Object[] data) throws Exception {

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    componentListViewLoadingFooter.setVisible(true);
                                }
                            });

                            return null;
                        }
                    })
                    .then(new PromiseRunnableThen() {
                        @Override
                        public Object run(Object[] data) throws Exception {

                            // Fetches 16 people from offset start; the returned promise is
                            // fulfilled here and its result reaches the next step as data[0].
                            Promise promise = BusinessLogicLayerPeople.getNextChunk(currentFilter, start, 16);
                            promise.fulfill(null);

                            return promise;
                        }
                    })
                    .then(new PromiseRunnableThen() {
                        @Override
                        public Object run(Object[] data) throws Exception {

                            final JSONArray response = (JSONArray) data[0];
                            // A stale response is dropped before it can move start or mark the end
                            // for the current filter.
                            if(generation != chunkGeneration){
                                return null;
                            }
                            // For example, start 0 with 16 people returned becomes 16; a following
                            // empty page sets isLastChunk.
                            start += response.length();

                            // The merge goes into a new array; responsePeople, which the adapter
                            // reads, is only replaced on the UI thread below.
                            JSONArray responsePeopleTemp = UtilsJSON.JSONArrayConcatenate(responsePeople, response);

                            if(response.length() == 0){
                                isLastChunk = true;
                            }
                            return responsePeopleTemp;
                        }
                    })
                    .then(new PromiseRunnableThen() {
                        @Override
                        public Object run(Object[] data) throws Exception {

                            final JSONArray responsePeopleTemp = (JSONArray) data[0];

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // Checked again on the UI thread because a reset may have run
                                    // after the previous check.
                                    if(generation != chunkGeneration){
                                        return;
                                    }
                                    responsePeople = responsePeopleTemp;
                                    boolean isCheckGPS = false;

                                    // An empty merged list means no people at all, not just an
                                    // empty page, since earlier pages are included.
                                    if (responsePeople.length() == 0){

                                        if(currentFilter == DataAccessLayerPeople.Filter.AROUND_ME){
                                            // The only case when there is no results at all and we should check GPS
                                            isCheckGPS = true;
                                        }
                                        else {
                                            textViewNoResultsFound.setVisibility(View.VISIBLE);
                                        }
                                    }
                                    else {
                                        // Results arrived, so a pending no-location popup is no
                                        // longer needed.
                                        runGPSDelayHandler.removeCallbacksAndMessages(null);
                                    }

                                    baseAdapter.notifyDataSetChanged();

                                    // Cleared only after the data is in place, so a
                                    // scroll-to-bottom during this step cannot start an
                                    // overlapping load.
                                    promise = null;

                                    if(isCheckGPS){
                                        // When location is being checked the footer stays visible
                                        // while a popup or a geo update decides what happens next.
                                        checkGPS();
                                    }
                                    else {
                                        componentListViewLoadingFooter.setVisible(false);
                                    }
                                }
                            });

                            return null;
                        }
                    })
                    .fulfill(null);
        }
    }

    private void onFilterChanged(){
        // Resets first so the fetch starts at offset 0 under the new generation.
        prepareAdapter();
        getNextChunk();
    }

    private void setMaxVisibleRow(int currentVisibleRow){
        if(currentVisibleRow > maxVisibleRow){
            maxVisibleRow = currentVisibleRow;
        }
    }

    /**
     * Collects the user ids in rows sentVisibleRow + 1 to maxVisibleRow and sends them as seen.
     * For example, with 3 columns, sentVisibleRow -1 and maxVisibleRow 2 send people 0 to 8, and
     * the next call starts at row 3. Nothing is sent while the list is empty.
     */
    private void calculateSeenUsersToExclude(){

        if(responsePeople.length() != 0) {

            JSONArray users = new JSONArray();

            for (int i = sentVisibleRow + 1; i <= maxVisibleRow; ++i) {

                for (int j = 0; j < ComponentDiscoverPeopleRow.getNumberOfColumns() && ComponentDiscoverPeopleRow.getNumberOfColumns() * i + j < responsePeople.length(); ++j) {

                    JSONObject item = responsePeople.optJSONObject(ComponentDiscoverPeopleRow.getNumberOfColumns() * i + j);
                    if (item != null) {

                        String userId = item.optString("userId");
                        users.put(userId);
                    }
                }
            }

            // Advanced even when no ids were found, so the same rows are never sent twice.
            sentVisibleRow = maxVisibleRow;

            sendExcludeUserRequest(users);
        }
    }

    /**
     * Sends the ids to the exclude data layer with the "people" category and does not wait for or
     * use the result; empty or null input sends nothing.
     */
    private void sendExcludeUserRequest(final JSONArray userIds){

        if(userIds == null || userIds.length() == 0){
            return;
        }

        new Promise()
                .then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] data) throws Exception {

                        DataAccessLayerExclude.getData(userIds, null, "people");
                        return null;
                    }
                })
                .fulfill(null);
    }

    /**
     * Reached from the geo pub/sub. It reloads only when the filter is "around me", nothing has
     * been found and the first-fetch guard is clear, as it is after activityResultGPSSettings.
     */
    private void onPubSubGeoUpdated(){

        Activity activity = (Activity)context;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Any geo update cancels the pending no-location popup, whether or not a reload
                // follows.
                runGPSDelayHandler.removeCallbacksAndMessages(null);

                if(currentFilter == DataAccessLayerPeople.Filter.AROUND_ME && responsePeople.length() == 0 && !isDataReceivedFirstTime){
                    isDataReceivedFirstTime = true;
                    prepareAdapter();
                    getNextChunk();
                }
            }
        });

        // Runs on every geo update, so the stored filter choice is cleared and the default
        // "around_me" applies when the view is next created.
        UtilsLocalStorage.removeLocalStorage(context, "discover", "filter");
    }

    private void checkGPS(){

        // With both providers off, the user is asked to enable location. Otherwise a geo update
        // gets GPS_ALREADY_ON_DELAY to arrive before the no-location popup appears.
        if(!UtilsGPS.isGPSLocationEnabled(context) && !UtilsGPS.isNetworkLocationEnabled(context)){
            showPopupAroundMe();
        }
        else {

            runGPSDelayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPopupNoLocationFound();
                }
            }, GPS_ALREADY_ON_DELAY);
        }
    }

    /**
     * Runs after returning from location settings. If both providers are still off, the popup is
     * shown again. Otherwise it clears both flags so neither resume nor select fetches, and the
     * next geo update triggers the reload. It then requests geo data and arms the no-location
     * popup in case no update comes.
     */
    private void activityResultGPSSettings(){

        if (!UtilsGPS.isNetworkLocationEnabled(context) && !UtilsGPS.isGPSLocationEnabled(context)) {
            showPopupAroundMe();
        }
        else{
            if(ComponentPopup.isVisible()){
                ComponentPopup.hide();
            }
            isDataReceivedFirstTime = false;
            isTabSelected = false;
            UtilsLocalStorage.removeLocalStorage(context, "discover", "filter");

            new Promise()
                    .then(new PromiseRunnableThen() {
                        @Override
                        public Object run(Object[] data) throws Exception {

                            // The geo request is fired and not awaited; its effect reaches this
                            // view through the geo pub/sub.
                            Promise promise = BusinessLogicLayerGeo.getData(context);
                            promise.fulfill(null);
                            return null;
                        }
                    })
                    .fulfill(null);

            runGPSDelayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPopupNoLocationFound();
                }
            }, GPS_STARTING_DELAY);
        }

    }

    private void showPopupAroundMe(){

        // This title is the one onTabItemBackPressed looks for to treat back as choosing "may
        // know".
        String title = getResources().getString(R.string.people_popup_around_me_title);
        String message = getResources().getString(R.string.people_popup_around_me_message);
        String buttonOk = getResources().getString(R.string.people_popup_around_me_button0);
        String buttonSettings = getResources().getString(R.string.people_popup_around_me_button1);

        ComponentPopupGeneral componentPopupGeneral = new ComponentPopupGeneral(context);
        componentPopupGeneral.set(title, message, buttonOk, buttonSettings, null);

        componentPopupGeneral.setOnActionListener(new ComponentPopupGeneral.OnActionListener() {
            @Override
            public void onButtonClicked0(View view) {

                componentDiscoverPeopleFilter.setCheckedFilter(DataAccessLayerPeople.Filter.MAY_KNOW);
                UtilsLocalStorage.setLocalStorageString(context,"discover","filter", "may_know");

                UtilsTracking.sendGAEvent(context, "ui_location", "ShowGPSOffPopup", "OK", 0);
                UtilsTracking.sendFBEvent(context, "ShowGPSOffPopup_OK");
            }

            @Override
            public void onButtonClicked1(View view) {

                // The result comes back through onTabItemActivityResult with
                // REQUEST_CODE_LOCATION.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                ((Activity) context).startActivityForResult(intent, UtilsGPS.REQUEST_CODE_LOCATION);

                UtilsTracking.sendGAEvent(context, "ui_location", "ShowGPSOffPopup", "Settings", 0);
                UtilsTracking.sendFBEvent(context, "ShowGPSOffPopup_Settings");
            }

            @Override
            public void onButtonClicked2(View view) {

            }
        });

        componentPopupGeneral.show();

        UtilsTracking.sendGAEvent(context, "ui_location_show", "ShowGPSOffPopup", "", 0);
    }


    /**
     * Uses the same title as the "around me" popup, so back on this popup also switches to "may
     * know" through onTabItemBackPressed.
     */
    private void showPopupNoLocationFound(){

        String title = getResources().getString(R.string.people_popup_around_me_title);
        String message = getResources().getString(R.string.people_popup_no_geo);
        String buttonOk = getResources().getString(R.string.people_popup_around_me_button0);

        ComponentPopupGeneral componentPopupGeneral = new ComponentPopupGeneral(context);
        componentPopupGeneral.set(title, message, buttonOk, null, null);

        componentPopupGeneral.setOnActionListener(new ComponentPopupGeneral.OnActionListener() {
            @Override
            public void onButtonClicked0(View view) {

                // Unlike the other popup, OK here switches the filter without saving it to local
                // storage.
                componentDiscoverPeopleFilter.setCheckedFilter(DataAccessLayerPeople.Filter.MAY_KNOW);
                UtilsTracking.sendGAEvent(context, "ui_location", "ShowLocationNotAvailablePopup", "OK", 0);
                UtilsTracking.sendFBEvent(context, "ShowLocationNotAvailablePopup_OK");
            }

            @Override
            public void onButtonClicked1(View view) {

            }

            @Override
            public void onButtonClicked2(View view) {

            }
        });

        componentPopupGeneral.show();

        UtilsTracking.sendGAEvent(context, "ui_location_show", "ShowLocationNotAvailablePopup", "", 0);
    }


}
