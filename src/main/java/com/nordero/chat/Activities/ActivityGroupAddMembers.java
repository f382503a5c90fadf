/*
 * Lets the user pick members for a new group by searching contacts and tapping rows, then passes
 * the chosen users on to the group details screen. Typing or submitting a search restarts a paged
 * load: each chunk is requested from the contacts search layer using the current query and a
 * cursor taken from the last loaded row. Each chunk is appended to a copy of adapterData and
 * applied on the UI thread only if searchId still matches the search that started it. Selected
 * users are kept twice: in selectedUsers keyed by userId, and as chip views in the flexbox layout.
 * refreshScreenWithSelectedMembers copies that selection back into each row's isChecked flag and
 * updates the menu bar's Next button and subtitle.
 */
package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.BusinessLogicLayer.BusinessLogicLayerSearchContacts;
import com.nordero.chat.BusinessLogicLayer.BusinessLogicLayerSearchUsers;
import com.nordero.chat.Components.groupAddMember.ComponentGroupAddMemberItem;
import com.nordero.chat.Components.groupAddMember.ComponentGroupAddMemberSelectedItem;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.listView.ComponentListViewBlank;
import com.nordero.chat.Components.listView.ComponentListViewLoading;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.DataAccessLayer.DataAccessLayerSearchContacts;
import com.nordero.chat.Misc.CustomScrollView;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsTracking;
import com.google.android.flexbox.FlexboxLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityGroupAddMembers extends Activity {

    public enum Initiator {
        CREATE_PRIVATE_GROUP,
        CREATE_PUBLIC_GROUP
    }

    private static final String TAG = "ActivityGroupAddMembers";

    /**
     * Set to this activity in init; the promise steps cast it back to Activity to post work onto
     * the UI thread.
     */
    private Context context;

    // <editor-fold desc="Layout">
    private RelativeLayout layoutMain;
    /**
     * Wraps the chip area; it is expanded when a member is added and collapsed when the last chip
     * is removed.
     */
    private RelativeLayout layoutScrollView;
    private ComponentMenuBar componentMenuBar;
    private ComponentListView componentListView;
    private TextView textViewNoResultsFound;
    private CustomScrollView scrollView;
    /**
     * Holds one ComponentGroupAddMemberSelectedItem chip per selected user; its children are the
     * source for the Next button's payload and for the selected count.
     */
    private FlexboxLayout layoutMembers;
    // </editor-fold>

    private BaseAdapter baseAdapter;
    /**
     * Rows shown by the list; the UI thread swaps it for a new array rather than appending in
     * place, and refreshScreenWithSelectedMembers writes isChecked into these row objects.
     */
    private JSONArray adapterData;
    /**
     * Current search text, read by the load chain when the request is made rather than when the
     * load is scheduled.
     */
    private String query;
    /**
     * Paging cursor: the nameLowerCase of the last loaded row, reset to an empty string when a new
     * search starts.
     */
    private String from;
    /**
     * Incremented by every new search or clear; a load remembers the value it started with, and
     * its results are dropped if the value has changed since.
     */
    private int searchId;
    /**
     * The chain currently loading contacts, kept so a new search or load can cancel it.
     */
    private Promise promiseGetData;
    /**
     * Blocks further loads while true: it is set when a load starts, cleared when a non-empty
     * chunk arrives or the request fails, and left true after an empty chunk so scrolling stops
     * paging.
     */
    private boolean isBottomReached;
    private String queryPeople;
    private int startPeople;
    private int limitPeople;
    private Promise promiseGetPeople;
    private boolean isBottomReachedPeople;
    /**
     * Map from userId to that user's row data, used to mark rows as checked; putting and removing
     * by the same key means a user appears at most once.
     */
    private JSONObject selectedUsers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView, which init calls, or the platform
        // throws; this is why init comes after it.
        super.onCreate(savedInstanceState);
        /* Without Action Bar */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        init();
    }


    /**
     * Init
     */
    public void init() {
        // Views are looked up first because every later step uses them. prepareAdapter must run
        // before performSearch, because performSearch reads adapterData.length() and adapterData
        // is only created in prepareAdapter. updateMenuBarButtonsStatus runs last, while no chip
        // exists, so Next starts disabled and the chip area starts collapsed.
        this.context = this;

        // <editor-fold desc="Layout">
        setContentView(R.layout.activity_group_add_members);
        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        componentMenuBar = (ComponentMenuBar) findViewById(R.id.componentMenuBar);
        componentListView = (ComponentListView) findViewById(R.id.componentListView);
        textViewNoResultsFound = (TextView) findViewById(R.id.textViewNoResultsFound);
        scrollView = (CustomScrollView) findViewById(R.id.scrollView);
        layoutMembers = (FlexboxLayout) findViewById(R.id.layoutMembers);
        layoutScrollView = (RelativeLayout) findViewById(R.id.layoutScrollView);
        // </editor-fold>

        Utils.fixStatusBarHeight(context, layoutMain);

        query = "";
        from = "";
        searchId = 0;
        isBottomReached = false;

        queryPeople = "";
        startPeople = 0;
        limitPeople = 15;
        isBottomReachedPeople = false;

        selectedUsers = new JSONObject();

        prepareMenuBar();
        prepareAdapter();
        performSearch("", 0);
        updateMenuBarButtonsStatus();
    }


    /**
     * OnStart
     */
    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * OnStop
     */
    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * On Resume
     */
    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * On Pause
     */
    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * On Window Focus Changed
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }


    /**
     * On Activity Result
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any started activity that returns RESULT_OK makes this screen pass the same result and
        // data up to its own caller and then close, so the whole flow unwinds together.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }


    /**
     * On Back Pressed
     */
    @Override
    public void onBackPressed() {

        // Back is handled in three steps: first close an open popup, then leave search mode and
        // clear any typed query, and only otherwise leave the screen with tracking and the
        // transition animation.
        if(ComponentPopup.isVisible()){
            ComponentPopup.hide();
        } else if(componentMenuBar.getLayoutType() == ComponentMenuBar.LayoutType.SEARCH){
            componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.BUTTONS);
            if (componentMenuBar.getQuery().length() > 0) componentMenuBar.setQuery("");
        } else {
            UtilsTracking.sendGAEvent(context, "ui_action_CreateGroup_AddMembers", "Back", "", 0);
            finish();
            UtilsGoToActivity.setActivityTransition(context);
        }
    }

    /**
     * Both search callbacks trim the text and restart the search with no delay, so a text change
     * and a submit start the same load.
     */
    private void prepareMenuBar() {
        // On Search listener
        componentMenuBar.setSuggestionAdapter(null);
        componentMenuBar.setOnActionListenerSearch(new ComponentMenuBar.OnActionListenerSearch() {
            @Override
            public void OnPerformSearch(String query) {
                // The parameter hides the query field. performSearch stores the trimmed text in
                // the field, and the tracking calls below read it from there, so "  ann " is
                // reported as "ann".
                query = query.trim();
                performSearch(query, 0);
                UtilsTracking.sendGAEvent(context, "ui_action_NewMessageScreen", "HitSearch", ActivityGroupAddMembers.this.query, 0);
                // <editor-fold desc="Facebook">
                Bundle params = new Bundle();
                params.putString("SEARCH_STRING", ActivityGroupAddMembers.this.query);
                UtilsTracking.sendFBEvent(context, "Search", params);
                // </editor-fold>
            }
            @Override
            public void OnTextChanged(String query) {
                query = query.trim();
                performSearch(query, 0);
            }
            @Override
            public void OnSearchStarted() {
                UtilsTracking.sendGAEvent(context, "ui_action_NewMessageScreen", "SearchSign", "", 0);
            }
            @Override
            public void OnSearchEnded() {
                componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.BUTTONS);
            }
        });

        // The menu bar reports its buttons as strings; only "search" and "next" are acted on here.
        componentMenuBar.setOnActionListenerButtons(new ComponentMenuBar.OnActionListenerButtons() {
            @Override
            public void onClickButton(String buttonType) {
                if (buttonType.equals("search")) {
                    onClickMenuBarButtonSearch();
                } else if (buttonType.equals("next")) {
                    onClickMenuBarButtonNext();
                }
            }
        });
    }

    private void onClickMenuBarButtonSearch(){
        componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.SEARCH);
    }

    /**
     * Builds the payload in chip order from the flexbox children rather than from selectedUsers,
     * so it follows the order in which members were added.
     */
    private void onClickMenuBarButtonNext(){
        // Fwd users data
        JSONArray arrayData = new JSONArray();
        for(int i = 0 ; i < layoutMembers.getChildCount() ; i++){
            ComponentGroupAddMemberSelectedItem currentComponentGroupAddMemberSelectedItem = (ComponentGroupAddMemberSelectedItem) layoutMembers.getChildAt(i);
            JSONObject itemData = currentComponentGroupAddMemberSelectedItem.getItemData();
            arrayData.put(itemData);
        }

        // Go to group add details screen
        UtilsGoToActivity.goToActivityGroupAddDetails(context, arrayData);

        // Analytics
        UtilsTracking.sendGAEvent(context, "ui_action_CreateGroup_AddMembers", "Next", "", 0);
        UtilsTracking.sendGAEvent(context, "CreateGroupFunnel", "AddMembersDone", "", 0);
        // <editor-fold desc="Facebook & DB">
        UtilsTracking.sendFBEvent(context, "CreateGroupFunnel_AddMembersDone");
        UtilsTracking.sendDBEvent("CreateGroupFunnel:AddMembersDone", "", null);
        // </editor-fold>
    }

    /**
     * Prepare Adapter - Prepare base adapter to use in listview
     */
    private void prepareAdapter() {
        // Top pull-to-refresh is off. The loading footer is added once here and then shown or
        // hidden by each load rather than re-added.
        componentListView.setRefreshingTopEnabled(false);
        ComponentListViewLoading progressBarFooter = new ComponentListViewLoading(context);
        componentListView.addViewFooter(progressBarFooter);
        ((ComponentListViewLoading) componentListView.getViewFooter()).setVisible(false);
        isBottomReached = false;
        promiseGetData = null;
        adapterData = new JSONArray();
        // getCount follows adapterData, so swapping or emptying that array and calling
        // notifyDataSetChanged is enough to redraw the list.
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
                View view;
                // A recycled loading or blank view is not turned into a member row; a new blank
                // view is returned in that case.
                if(convertView instanceof ComponentListViewLoading) {
                    view = new ComponentListViewBlank(parent.getContext());
                } else if (convertView instanceof ComponentListViewBlank) {
                    view = new ComponentListViewBlank(parent.getContext());
                } else {
                    if (convertView == null) {
                        view = new ComponentGroupAddMemberItem(parent.getContext());
                    } else {
                        view = convertView;
                    }
                    
                    ComponentGroupAddMemberItem contactComponent = (ComponentGroupAddMemberItem) view;
                    JSONObject itemData = adapterData.optJSONObject(position);
                    contactComponent.setOrigin("CreateGroup");
                    contactComponent.setGoogleAnalyticsCategory("ui_action_CreateGroup_AddMembers");
                    contactComponent.setSearchBar(componentMenuBar);
                    // Row views are reused for different positions, so the previous row's data is
                    // reset before the new item is bound, and the click listener is attached again
                    // on each bind.
                    contactComponent.resetItemData();
                    contactComponent.setItemData(itemData);
                    contactComponent.setOnActionListener(new ComponentGroupAddMemberItem.OnActionListener() {
                        @Override
                        public void onClick(JSONObject itemData) {
                            onClickMember(itemData);
                        }
                    });
                }
                return view;
            }
        };
        componentListView.setAdapter(baseAdapter);
        componentListView.setOnActionListener(new ComponentListView.OnActionListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int scrollOffsetTop, int scrollExtent, int scrollRange, int scrollOffsetBottom, int scrollDirection) {}
            @Override
            public void onScrollStart() {}
            @Override
            public void onScrollStop() {}
            @Override
            public void onScrollReachedTop() {}
            @Override
            public void onScrollReachedBottom() {
                // Called every time the list reaches its bottom; getNextChunk does nothing while
                // isBottomReached is true, which both prevents overlapping loads and stops paging
                // after the last chunk.
                getNextChunk(0);
            }
            @Override
            public void onRefreshTop() {}
        });
    }

    /**
     * Clear Search
     * - Clear old data and variables, leaving them like: at beginning and empty.
     */
    public void clearSearch() {

        // Empties the list and cancels any running load without starting a new one; incrementing
        // searchId makes any load already past cancellation discard its results.
        synchronized (ActivityGroupAddMembers.class) {

            if(promiseGetData != null) {
                promiseGetData.cancel();
            }

            query = "";
            from = "";
            searchId++;

            adapterData = new JSONArray();
            baseAdapter.notifyDataSetChanged();
            textViewNoResultsFound.setVisibility(View.GONE);
            componentListView.smoothScrollToPositionFromTop(0, 0, 0);
        }
    }

    /**
     * Perform Search
     * - Clear old data and variables, starting a new search from scratch.
     * @param strSearch     : Search string
     * @param delay         : Number of milliseconds of delay to apply in the search action

     */
    public void performSearch(String strSearch, final long delay) {
        // Cancelling the old chain, resetting the cursor and incrementing searchId under the lock
        // means a new search always starts from its first page. Any callback from the old search
        // that still runs sees a different searchId and changes nothing.
        synchronized (ActivityGroupAddMembers.class) {
            if(promiseGetData != null) {
                promiseGetData.cancel();
            }
            isBottomReached = false;
            query = strSearch;
            from = "";
            searchId++;

            textViewNoResultsFound.setVisibility(View.GONE);

            // The list is only cleared and scrolled to the top when it has rows, which avoids a
            // needless redraw on the first search.
            if(adapterData.length() > 0) {
                adapterData = new JSONArray();

                baseAdapter.notifyDataSetChanged();
                componentListView.smoothScrollToPositionFromTop(0, 0, 0);
            }
        }
        // Runs after the lock is released; the load reads query and from inside the chain, so it
        // uses the values just set.
        getNextChunk(delay);
    }

    /**
     * Get Next Chunk
     * @param delay         : Number of milliseconds of delay to apply in the search action
     */
    private void getNextChunk(final long delay) {

        // Captures the search this load belongs to, before any waiting, so later steps can tell
        // whether their results are still wanted.
        final int currentSearchId = searchId;

        if(isBottomReached == false) {
            // Set before the request is made so that scroll-bottom events arriving during the load
            // do nothing.
            isBottomReached = true;

            if (promiseGetData != null) {
                promiseGetData.cancel();
            }

            final ComponentListViewLoading componentListViewLoadingFooter = (ComponentListViewLoading) componentListView.getViewFooter();
            // Shows the loading footer while the request is in flight; each outcome below hides it
            // again, but only if the search has not changed.
            componentListViewLoadingFooter.setVisible(true);
            baseAdapter.notifyDataSetChanged();

            promiseGetData = new Promise()

                    .then(new PromiseRunnableThen() {
                        // Waits delay milliseconds before requesting; every call in this screen
                        // passes 0.
                        @Override
                        public Object run(Object[] arg) throws Exception {

                            // Apply delay
                            SystemClock.sleep(delay);

                            // Next
                            return null;
                        }
                    })

                    .then(new PromiseRunnableThen() {
                        // Reads query and the cursor when this step runs, so a cursor set by the
                        // previous chunk is used for the next page.
                        @Override
                        public Object run(Object[] arg) throws Exception {
                            String search = query;
                            String from = "" + ActivityGroupAddMembers.this.from;

                            // The inner promise is started and returned, and its response arrives
                            // in the next step as arg[0].
                            Promise promise = BusinessLogicLayerSearchContacts.getNextChunk(search, from, DataAccessLayerSearchContacts.Type.USERS);
                            promise.fulfill(null);

                            return promise;
                        }
                    })

                    .then(new PromiseRunnableThen() {
                        @Override
                        public Object run(Object[] arg) throws Exception {
                            // A null response or one without a "data" array counts as a failed
                            // load.
                            JSONObject response = (JSONObject) arg[0];
                            JSONArray data = (response != null) ? response.optJSONArray("data") : null;
                            // On failure, the footer is hidden and loading is allowed again, so
                            // the next scroll to the bottom retries the same page; nothing happens
                            // if a newer search has replaced this one.
                            if (data == null) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (currentSearchId == searchId) {
                                            ((ComponentListViewLoading) componentListView.getViewFooter()).setVisible(false);
                                            isBottomReached = false;
                                        }
                                    }
                                });
                                // Returning null makes the next step see a null arg[0] and stop
                                // without touching the list.
                                return null;
                            }

                            // Works on a copy made by serialising and reparsing, so the array the
                            // list is showing is never changed from this step. For example, 30
                            // rows plus a chunk of 15 give a 45-row copy with a length count of
                            // 15.
                            JSONArray adapterDataTemp = new JSONArray(adapterData.toString());
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject jsonData = data.optJSONObject(i);
                                adapterDataTemp.put(jsonData);
                            }
                            // Passes the combined rows together with the chunk's own length; the
                            // length decides whether paging continues.
                            Object[] result = {adapterDataTemp, data.length()};
                            return result;
                        }
                    })

                    .then(new PromiseRunnableThen() {
                        @Override
                        public Object run(Object[] arg) throws Exception {

                            Object[] dataTemp = (Object[]) arg[0];
                            // A null here means the previous step already handled a failed load.
                            if (dataTemp == null) {
                                return null;
                            }
                            final JSONArray adapterDataTemp = (JSONArray) dataTemp[0];
                            final int dataLength = ((Integer) dataTemp[1]).intValue();

                            Activity activity = (Activity)context;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // if search is the same (we made sure the adapterData is still relevant)
                                    if (currentSearchId == searchId) {

                                        adapterData = adapterDataTemp;
                                        baseAdapter.notifyDataSetChanged();

                                        if(adapterData.length() > 0) {
                                            JSONObject lastContactData = adapterData.optJSONObject(adapterData.length() - 1);
                                            // The last row's lower-case name becomes the cursor
                                            // for the next page; with an empty list the cursor
                                            // stays as it was.
                                            from = lastContactData.optString("nameLowerCase");
                                        }

                                        // The empty-results message depends on the total row
                                        // count, not the chunk size, so an empty later page still
                                        // leaves the earlier rows showing.
                                        if(adapterData.length() == 0) {
                                            textViewNoResultsFound.setVisibility(View.VISIBLE);
                                        } else {
                                            textViewNoResultsFound.setVisibility(View.GONE);
                                        }

                                        ComponentListViewLoading componentListViewLoadingFooter = (ComponentListViewLoading) componentListView.getViewFooter();
                                        componentListViewLoadingFooter.setVisible(false);

                                        // An empty chunk leaves loading blocked, which ends paging
                                        // for this search; any non-empty chunk allows the next
                                        // scroll to the bottom to load more.
                                        isBottomReached = (dataLength == 0) ? true : false;

                                        // Newly loaded rows arrive without isChecked; this marks
                                        // the ones already in selectedUsers.
                                        refreshScreenWithSelectedMembers();
                                    }
                                }
                            });
                            return null;
                        }
                    })

                    .fulfill(null);
        }
    }

    private void getNextChunkPeople() {
        final int currentSearchId = searchId;

        if(isBottomReachedPeople == false) {
            isBottomReachedPeople = true;

            if (promiseGetPeople != null) {
                promiseGetPeople.cancel();
            }

            final ComponentListViewLoading componentListViewLoadingFooter = (ComponentListViewLoading) componentListView.getViewFooter();
            componentListViewLoadingFooter.setVisible(true);
            baseAdapter.notifyDataSetChanged();

            promiseGetPeople = new Promise()

                    .then(new PromiseRunnableThen() {
                        @Override
                        public Object run(Object[] arg) throws Exception {
                            Promise promise = BusinessLogicLayerSearchUsers.getNextChunk("Feed", startPeople, limitPeople);
                            promise.fulfill(null);
                            return promise;
                        }
                    })

                    .then(new PromiseRunnableThen() {
                        @Override
                        public Object run(Object[] arg) throws Exception {

                            JSONObject response = (JSONObject) arg[0];
                            Object[] result = null;

                            if (response == null) {
                                result = null;

                            } else {
                                JSONArray data = response.optJSONArray("users");

                                JSONArray adapterDataTemp = new JSONArray(adapterData.toString());
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject jsonData = data.optJSONObject(i);
                                    adapterDataTemp.put(jsonData);
                                }
                                result = new Object[]{adapterDataTemp, data.length()};
                            }
                            return result;
                        }
                    })

                    .then(new PromiseRunnableThen() {
                        @Override
                        public Object run(Object[] arg) throws Exception {

                            Object[] dataTemp = (Object[]) arg[0];
                            final Promise promise;

                            if (dataTemp == null) {
                                promise = null;

                            } else {
                                final JSONArray adapterDataTemp = (JSONArray) dataTemp[0];
                                final int dataLength = ((Integer) dataTemp[1]).intValue();

                                promise = Utils.runOnUiThreadWithPromise(context, new Runnable() {
                                    @Override
                                    public void run() {

                                        // if search id is the same
                                        if (currentSearchId == searchId) {

                                            adapterData = adapterDataTemp;
                                            baseAdapter.notifyDataSetChanged();

                                            startPeople += dataLength;

                                            if(adapterData.length() == 0) {
                                                textViewNoResultsFound.setVisibility(View.VISIBLE);
                                            } else {
                                                textViewNoResultsFound.setVisibility(View.GONE);
                                            }

                                            ComponentListViewLoading componentListViewLoadingFooter = (ComponentListViewLoading) componentListView.getViewFooter();
                                            componentListViewLoadingFooter.setVisible(false);

                                            isBottomReachedPeople = (dataLength == 0) ? true : false;

                                            refreshScreenWithSelectedMembers();
                                        }
                                    }
                                });
                            }
                            return promise;
                        }
                    })

                    .fulfill(null);
        }
    }

    /**
     * Next is enabled only when at least one chip exists. The subtitle shows either a prompt or
     * the selected count; for example, with 3 chips the placeholder %%numberOfSelectedMembers%% is
     * replaced with "3". The chip area is collapsed here when the count reaches 0; it is expanded
     * in setMemberChecked when a member is added.
     */
    private void updateMenuBarButtonsStatus(){
        boolean isButtonEnabled = layoutMembers.getChildCount() > 0 ? true : false;
        componentMenuBar.setButtonEnabled("next", isButtonEnabled);

        if (layoutMembers.getChildCount() == 0) {
            String subTitle = getResources().getString(R.string.activity_group_add_members_add_participants);
            componentMenuBar.setSubTitle(subTitle);
            Utils.performAnimationCollapseView(layoutScrollView, 0, 300, null);

        } else {
            String subTitle = getResources().getString(R.string.activity_group_add_members_number_of_selected_members);
            subTitle = subTitle.replaceAll("%%numberOfSelectedMembers%%", ""+layoutMembers.getChildCount());
            componentMenuBar.setSubTitle(subTitle);
        }
    }

    /**
     * Reverses the row's current isChecked value; a row without the flag counts as unchecked, so
     * the first tap selects it.
     */
    private void onClickMember(JSONObject item){
        // get isChecked attribute
        boolean isChecked = item.optBoolean("isChecked", false);

        // invert isChecked attribute status
        isChecked = !isChecked;

        // update item data and status
        setMemberChecked(item, isChecked);
    }

    /**
     * Keeps selectedUsers and the chips in step: checking adds the entry and one chip, while
     * unchecking removes the entry and the first chip with a matching userId. It ends by
     * re-marking every row.
     */
    private void setMemberChecked(JSONObject item, boolean isChecked){

        // get item userId attribute
        String userId = item.optString("userId");

        // selectedUsers put or remove
        if (isChecked == true) {
            // Stored under the item's userId; an item without one is stored under an empty-string
            // key by optString's default.
            UtilsJSON.JSONObjectPut(selectedUsers, userId, item);
        } else {
            selectedUsers.remove(userId);
        }

        // remove item from flexbox layout, if unchecked
        if (isChecked == false) {
            for (int j = 0; j < layoutMembers.getChildCount(); j++) {
                ComponentGroupAddMemberSelectedItem componentGroupAddMemberSelectedItemRemove = (ComponentGroupAddMemberSelectedItem) layoutMembers.getChildAt(j);
                String currentUserId = componentGroupAddMemberSelectedItemRemove.getItemData().optString("userId");
                if (userId.equals(currentUserId) == true) {
                    layoutMembers.removeView(componentGroupAddMemberSelectedItemRemove);
                    // Stops after the first match, so one uncheck removes one chip.
                    break;
                }
            }

        // add item to flexbox layout, if checked
        } else {
            ComponentGroupAddMemberSelectedItem componentGroupAddMemberSelectedItem = new ComponentGroupAddMemberSelectedItem(context);
            componentGroupAddMemberSelectedItem.resetItemData();
            componentGroupAddMemberSelectedItem.setItemData(item);
            componentGroupAddMemberSelectedItem.setOnActionListener(new ComponentGroupAddMemberSelectedItem.OnActionListener() {
                @Override
                public void onClose(JSONObject itemData) {
                    // Closing a chip goes through the same path as unchecking its row, so the map,
                    // the chips and the row checkmarks stay consistent.
                    setMemberChecked(itemData, false);
                    UtilsTracking.sendGAEvent(context, "ui_action_CreateGroup_AddMembers", "RemoveMember", "", 0);
                }
            });
            layoutMembers.addView(componentGroupAddMemberSelectedItem);
            Utils.performAnimationExpandView(layoutScrollView, 0, 300, null);
            UtilsTracking.sendGAEvent(context, "ui_action_CreateGroup_AddMembers", "AddMember", "", 0);
        }

        refreshScreenWithSelectedMembers();
    }

    /**
     * Recomputes isChecked on every row from selectedUsers rather than flipping single rows, so
     * rows loaded later and rows whose chip was closed both show the right state.
     */
    private void refreshScreenWithSelectedMembers(){

        for (int i = 0; i < adapterData.length(); i++) {
            JSONObject item = adapterData.optJSONObject(i);
            String userId = item.optString("userId");

            // opt returns null when the map has no entry for this userId.
            if (selectedUsers.opt(userId) != null) {
                UtilsJSON.JSONObjectPut(item, "isChecked", true);
            } else {
                UtilsJSON.JSONObjectPut(item, "isChecked", false);
            }

        }

        // Posted so that it runs after the chip layout has been measured; it scrolls to the newest
        // chip and then updates the Next button and subtitle from the current chip count.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
                updateMenuBarButtonsStatus();
            }
        });

        // Redraws the visible rows so that the new isChecked flags take effect right away.
        baseAdapter.notifyDataSetChanged();
    }
}
