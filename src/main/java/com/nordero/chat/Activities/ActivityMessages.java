/*
 * Shows a searchable contact list below two fixed rows: a "new group" caption and a contacts
 * header. Menu-bar search events reset the list through performSearch. Scroll-to-bottom events
 * page in more results through getNextChunk, which builds a promise chain: an optional sleep, a
 * business-layer fetch using the current query and offset, appending tagged rows to a copy of the
 * adapter data, and a final step posted to the UI thread that swaps the copy in. The fields query,
 * start, searchId, isBottomReached, adapterData and promiseData are shared by these steps;
 * searchId lets a finished chain tell whether its search has since been replaced.
 */
package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.BusinessLogicLayer.BusinessLogicLayerSearchContacts;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.listView.ComponentListViewData;
import com.nordero.chat.Components.listView.ComponentListViewLoading;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.messages.ComponentMessagesCaptionItem;
import com.nordero.chat.Components.messages.ComponentMessagesContactItem;
import com.nordero.chat.Components.messages.ComponentMessagesHeaderItem;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.DataAccessLayer.DataAccessLayerSearchContacts;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityMessages extends Activity {


    private static final String TAG = "ActivityMessages";


    /**
     * Holds the activity itself, assigned in init; the anonymous listeners and promise steps use
     * it for resources, tracking and UI-thread posting.
     */
    private Context context;
    private RelativeLayout layoutMain;
    private ComponentMenuBar componentMenuBar;
    private TextView textViewNoResultsFound;


    private ComponentListViewData componentListViewData;


    /**
     * Rows handed to the list view. They start as the fixed rows from initAdapterData, and each
     * loaded chunk replaces the whole array with an extended copy rather than appending in place.
     */
    private JSONArray adapterData;


    /**
     * The chunk load currently in flight. It is cancelled before each reset and before each new
     * load.
     */
    private Promise promiseData;
    /**
     * Search text sent with every chunk request. The fetch step reads it when it runs, not when
     * the chain is built.
     */
    private String query;
    /**
     * Offset of the next chunk, equal to the number of contact rows loaded for the current query;
     * after chunks of 20 and 15 rows it is 35.
     */
    private int start;
    /**
     * Incremented on every reset. Each chain captures the value at its start and applies its
     * results only if the value is unchanged.
     */
    private int searchId;
    /**
     * True while a load is pending or after a chunk came back empty; while set, getNextChunk does
     * nothing.
     */
    private boolean isBottomReached;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, which init calls next.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        init();
    }

    public void init() {


        this.context = this;


        setContentView(R.layout.activity_messages);
        this.layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        this.componentMenuBar = (ComponentMenuBar) findViewById(R.id.componentMenuBar);
        this.componentListViewData = (ComponentListViewData) findViewById(R.id.componentListViewData);
        this.textViewNoResultsFound = (TextView) findViewById(R.id.textViewNoResultsFound);


        Utils.makeBottomLayoutFloatOverSoftKeyboard(this.context, this.layoutMain);
        Utils.fixStatusBarHeight(this.context, this.layoutMain);


        // Turns off pull-to-refresh at the top; prepareAdapter sets this again.
        this.componentListViewData.getComponentListView().setRefreshingTopEnabled(false);


        // Initial paging state, set before the listeners are attached and the first search runs.
        this.query = "";
        this.start = 0;
        this.searchId = 0;
        this.isBottomReached = false;


        prepareMenuBar();
        prepareAdapter();


        // Starts the first load with an empty query and no delay, so the list opens with results
        // already requested.
        performSearch("", 0);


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
    public void onStart() {
        super.onStart();


    }

    @Override
    public void onStop() {
        super.onStop();


    }

    @Override
    public void onBackPressed() {
        // Back closes an open popup first, then leaves search mode, and only finishes the activity
        // when neither applies.
        if (ComponentPopup.isVisible()) {
            ComponentPopup.hide();
        } else if (this.componentMenuBar.getLayoutType() == ComponentMenuBar.LayoutType.SEARCH) {
            this.componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.BUTTONS);
            if (this.componentMenuBar.getQuery().length() > 0) {
                this.componentMenuBar.setQuery("");
            }
        } else {
            finish();
            UtilsGoToActivity.setActivityTransition(this.context);
        }
    }

    private void prepareMenuBar() {


        this.componentMenuBar.setSuggestionAdapter(null);
        this.componentMenuBar.setOnActionListenerSearch(new ComponentMenuBar.OnActionListenerSearch() {
            @Override
            public void OnPerformSearch(String query) {
                // performSearch stores the trimmed text in the query field, so the tracking calls
                // below read the trimmed value only because they run after it.
                query = query.trim();
                performSearch(query, 0);


                // Google Analytics
                UtilsTracking.sendGAEvent(context, "ui_action_NewMessageScreen", "HitSearch", ActivityMessages.this.query, 0);


                // FB
                Bundle parameters = new Bundle();
                parameters.putString("SEARCH_STRING", ActivityMessages.this.query);
                UtilsTracking.sendFBEvent(context, "Search", parameters);
            }

            // Every text change starts a fresh search with no delay, cancelling the pending load
            // and resetting the list.
            @Override
            public void OnTextChanged(String query) {
                query = query.trim();
                performSearch(query, 0);
            }

            @Override
            public void OnSearchStarted() {


                // Google Analytics
                UtilsTracking.sendGAEvent(context, "ui_action_NewMessageScreen", "SearchSign", "", 0);


            }

            @Override
            public void OnSearchEnded() {
                componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.BUTTONS);
            }
        });


        this.componentMenuBar.setOnActionListenerButtons(new ComponentMenuBar.OnActionListenerButtons() {
            @Override
            public void onClickButton(String id) {
                if (id.equals("search")) {
                    componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.SEARCH);
                }
            }
        });


        // Hands the menu bar to the contact item class through a static setter, so contact rows
        // can reach it.
        ComponentMessagesContactItem.setSearchBar(this.componentMenuBar);


    }

    /**
     * Rebuilds the rows from scratch as a new array with the new-group caption followed by the
     * contacts header; contact rows are appended after these two by getNextChunk.
     */
    private void initAdapterData() {
        this.adapterData = new JSONArray();


        // New Group
        JSONObject data = new JSONObject();
        UtilsJSON.JSONObjectPut(data, "dataType", ComponentMessagesCaptionItem.class);
        // The click listener matches this "name" value to open group creation.
        UtilsJSON.JSONObjectPut(data, "name", "newGroup");
        UtilsJSON.JSONObjectPut(data, "title", context.getResources().getString(R.string.messages_caption_new_group));
        UtilsJSON.JSONObjectPut(data, "iconResourceId", R.drawable.new_group);
        this.adapterData.put(data);


        // New Channel (built but not added to the list)
        data = new JSONObject();
        UtilsJSON.JSONObjectPut(data, "dataType", ComponentMessagesCaptionItem.class);
        UtilsJSON.JSONObjectPut(data, "title", context.getResources().getString(R.string.messages_caption_new_channel));
        UtilsJSON.JSONObjectPut(data, "iconResourceId", R.drawable.new_channel);


        // Hidden Chat (built but not added to the list)
        data = new JSONObject();
        UtilsJSON.JSONObjectPut(data, "dataType", ComponentMessagesCaptionItem.class);
        UtilsJSON.JSONObjectPut(data, "title", context.getResources().getString(R.string.messages_caption_hidden_chat));
        UtilsJSON.JSONObjectPut(data, "iconResourceId", R.drawable.new_hidenchat);


        // Header
        data = new JSONObject();
        UtilsJSON.JSONObjectPut(data, "dataType", ComponentMessagesHeaderItem.class);
        UtilsJSON.JSONObjectPut(data, "title", context.getResources().getString(R.string.messages_header_contacts));
        this.adapterData.put(data);


        // Pushes the new array to the list and refreshes it; callers such as performSearch set and
        // notify again afterwards.
        this.componentListViewData.setAdapterData(this.adapterData);
        this.componentListViewData.notifyDataSetChanged();
    }

    private void prepareAdapter() {


        this.componentListViewData.getComponentListView().setRefreshingTopEnabled(false);


        // The footer spinner is visible only while a chunk is loading, so it starts hidden.
        ComponentListViewLoading progressBarFooter = new ComponentListViewLoading(this.context);
        this.componentListViewData.addViewFooter(progressBarFooter);
        ((ComponentListViewLoading) this.componentListViewData.getComponentListView().getViewFooter()).setVisible(false);


        initAdapterData();


        this.isBottomReached = false;
        this.promiseData = null;


        this.componentListViewData.getComponentListView().setOnActionListener(new ComponentListView.OnActionListener() {
            @Override
            public void onScrollStart() {
            }

            @Override
            public void onScrollStop() {
            }

            @Override
            public void onScrollReachedTop() {
            }

            // Requests the next chunk immediately; getNextChunk ignores this while a load is
            // pending or once an empty chunk has ended paging.
            @Override
            public void onScrollReachedBottom() {
                getNextChunk(0);
            }

            @Override
            public void onRefreshTop() {
            }

            @Override
            public void onScroll(AbsListView p_view, int p_first_visible_item, int p_visible_item_count, int p_total_item_count,
                                 int p_scroll_offset_top, int p_scroll_extent, int p_scroll_range, int p_scroll_offset_bottom
                    , int p_scroll_direction) {
            }

            @Override
            public void onScrollStateChanged(AbsListView p_view, int p_scroll_state) {
            }
        });


        this.componentListViewData.setOnActionListenerClick(new ComponentListViewData.OnActionListenerClick() {
            @Override
            public void onClick(JSONObject data) {


                // Top items
                if (data != null) {
                    // Only the row named "newGroup" reacts; clicks on header or contact rows fall
                    // through with no action here.
                    if (data.optString("name").equals("newGroup")) {
                        UtilsGoToActivity.goToActivityGroupAddMembers(context);


                        // Google Analytics
                        UtilsTracking.sendGAEvent(context, "ui_action_NewMessageScreenTopItems", "New Group", "", 0);


                        UtilsTracking.sendGAEvent(context, "CreateGroupFunnel", "CreateNewGroup", "", 0);


                        // FB
                        UtilsTracking.sendFBEvent(context, "CreateGroupFunnel_NewGroup");


                        // Database
                        UtilsTracking.sendDBEvent("CreateGroupFunnel:NewGroup", "", null);
                    }
                }


            }

            @Override
            public void onLongClick(JSONObject data) {
            }
        });


    }

    /**
     * Resets to the fixed rows and hides the spinner without starting a load, under the same
     * class-wide lock as performSearch. Unlike performSearch, it leaves isBottomReached as it was.
     */
    public void clearSearch() {
        synchronized (ActivityMessages.class) {


            if (this.promiseData != null) {
                this.promiseData.cancel();
            }


            this.query = "";
            this.start = 0;
            // Bumping the id makes any chain that still completes discard its results.
            this.searchId++;
            initAdapterData();
            this.componentListViewData.setAdapterData(this.adapterData);
            this.componentListViewData.notifyDataSetChanged();
            this.textViewNoResultsFound.setVisibility(View.GONE);


            ((ComponentListViewLoading) this.componentListViewData.getViewFooter()).setVisible(false);
            this.componentListViewData.getComponentListView().smoothScrollToPositionFromTop(0, 0, 0);


        }
    }

    /**
     * Resets all paging state under a class-wide lock, then starts the first chunk outside the
     * lock with the given delay in milliseconds.
     */
    public void performSearch(final String strSearch, final long delay) {
        synchronized (ActivityMessages.class) {


            if (this.promiseData != null) {
                this.promiseData.cancel();
            }


            // Clearing the flag is what lets the following getNextChunk call actually start a
            // load.
            this.isBottomReached = false;
            this.query = strSearch;
            this.start = 0;
            this.searchId++;
            initAdapterData();
            this.componentListViewData.setAdapterData(this.adapterData);
            this.componentListViewData.notifyDataSetChanged();
            this.textViewNoResultsFound.setVisibility(View.GONE);


            this.componentListViewData.getComponentListView().smoothScrollToPositionFromTop(0, 0, 0);


        }
        // Runs after the lock is released; getNextChunk itself does not take the lock.
        getNextChunk(delay);
    }

    private void getNextChunk(final long delay) {


        // Captured before the chain is built, so the final UI step can compare it against the id
        // current at that time.
        final int currentSearchId = this.searchId;
        if (!this.isBottomReached) {
            // Set before any asynchronous work, so repeated bottom-reached events cannot start
            // overlapping loads.
            this.isBottomReached = true;


            if (this.promiseData != null) {
                this.promiseData.cancel();
            }


            ComponentListViewLoading componentListViewLoadingFooter = (ComponentListViewLoading) this.componentListViewData.getViewFooter();
            componentListViewLoadingFooter.setVisible(true);
            this.componentListViewData.notifyDataSetChanged();


            this.promiseData = (new Promise())
                    .then(new PromiseRunnableThen() {
                        @Override
                        public Object run(Object[] pResolve) throws Exception {
                            // Sleeps for the requested delay in milliseconds, blocking whichever
                            // thread runs this step; every caller shown passes 0.
                            SystemClock.sleep(delay);
                            return null;
                        }
                    })
                    .then(new PromiseRunnableThen() {
                        @Override
                        public Object run(Object[] pResolve) throws Exception {
                            // The offset is sent as a string, for example "35" after 35 rows have
                            // loaded. The returned inner promise's result reaches the next step as
                            // pResolve[0].
                            Promise promise = BusinessLogicLayerSearchContacts.getNextChunk(ActivityMessages.this.query, "" + ActivityMessages.this.start, DataAccessLayerSearchContacts.Type.USERS_AND_CONTACTS);
                            promise.fulfill(null);
                            return promise;
                        }
                    })
                    .then(new PromiseRunnableThen() {
                        @Override
                        public Object run(Object[] pResolve) throws Exception {
                            // Expects the response object to carry its contact rows in a "data"
                            // array.
                            JSONArray data = ((JSONObject) pResolve[0]).optJSONArray("data");


                            // Appends to a copy so the list keeps showing the old array until the
                            // UI step swaps the copy in. Each item is tagged with the contact item
                            // class so the list renders it as a contact row.
                            final JSONArray adapterDataTemp = UtilsJSON.JSONArrayCopy(ActivityMessages.this.adapterData);
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject item = data.optJSONObject(i);
                                UtilsJSON.JSONObjectPut(item, "dataType", ComponentMessagesContactItem.class);
                                adapterDataTemp.put(item);
                            }


                            // Passes both the new rows and the chunk size, which the next step
                            // reads back as an Object array from pResolve[0].
                            return new Object[]{adapterDataTemp, data.length()};
                        }
                    })
                    .then(new PromiseRunnableThen() {
                        @Override
                        public Object run(Object[] pResolve) throws Exception {


                            Object[] data = (Object[]) pResolve[0];
                            final JSONArray adapterDataTemp = (JSONArray) data[0];
                            final int dataLength = (Integer) data[1];


                            // Adapter, offset and view changes must happen on the UI thread, so
                            // this step posts them there.
                            return Utils.runOnUiThreadWithPromise(context, new Runnable() {
                                @Override
                                public void run() {
                                    // Ignore results that belong to an outdated search
                                    if (currentSearchId == ActivityMessages.this.searchId) {
                                        ActivityMessages.this.adapterData = adapterDataTemp;
                                        ActivityMessages.this.componentListViewData.setAdapterData(ActivityMessages.this.adapterData);
                                        ActivityMessages.this.componentListViewData.notifyDataSetChanged();
                                        // Advances the offset by this chunk's size; for example
                                        // start 20 with a 15-row chunk becomes 35.
                                        ActivityMessages.this.start += dataLength;


                                        // The offset stays 0 only when the first chunk of a search
                                        // came back empty, which is when the no-results text is
                                        // shown.
                                        if (ActivityMessages.this.start == 0) {
                                            ActivityMessages.this.textViewNoResultsFound.setVisibility(View.VISIBLE);
                                        } else {
                                            ActivityMessages.this.textViewNoResultsFound.setVisibility(View.GONE);
                                        }


                                        ComponentListViewLoading componentListViewLoadingFooter = (ComponentListViewLoading) ActivityMessages.this.componentListViewData.getViewFooter();
                                        componentListViewLoadingFooter.setVisible(false);


                                        // An empty chunk ends paging for this query. A non-empty
                                        // one clears the flag so the next bottom-reached event
                                        // loads more.
                                        ActivityMessages.this.isBottomReached = dataLength == 0;
                                    }
                                }
                            });


                        }
                    })
                    .fulfill(null);
        }
    }
}
