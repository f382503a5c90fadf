/*
 * Shows a paged, searchable list of users and contacts inside a tab. Pages load through a chain of
 * promise steps and are appended to a JSON array that backs a list adapter. The host supplies the
 * shared menu bar through setTabSearchBar, which must happen before onTabSelected, because that
 * method and the search listeners it installs use the bar. The first onTabResume loads the
 * empty-query list, typing or submitting in the menu bar calls performSearch, and reaching the
 * list bottom calls getNextChunk for the next page. query, start, searchId and isBottomReached
 * together track the current search, and searchId lets late results from an older search be
 * discarded.
 */
package com.nordero.chat.Components.homeContacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordero.chat.BusinessLogicLayer.BusinessLogicLayerSearchContacts;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.listView.ComponentListViewBlank;
import com.nordero.chat.Components.listView.ComponentListViewLoading;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.tabs.ComponentTabItem;
import com.nordero.chat.DataAccessLayer.DataAccessLayerSearchContacts;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableReject;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsScreen;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComponentHomeContacts extends LinearLayout implements ComponentTabItem {

    //
    // Static Members
    //
    private static final String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();
    /**
     * Class-wide reload request. setRefreshContacts sets it and onTabSelected consumes it, so the
     * first instance selected after its initial load clears it for all.
     */
    private static boolean isRefreshContacts;

    //
    // Members (XML)
    //
    private ComponentListView componentListView;
    private TextView textViewNoResultsFound;

    //
    // Members
    //
    private BaseAdapter baseAdapter;
    /**
     * Rows shown by the adapter, one JSONObject per contact. It is replaced as a whole rather than
     * edited in place when a page arrives or a search resets.
     */
    private JSONArray adapterData;
    private Context context;
    private ComponentMenuBar componentMenuBar;

    /**
     * Guards the initial empty-query load so that it happens on the first onTabResume only.
     */
    private boolean isDataReceivedFirstTime;

    /**
     * Offset sent with the next page request, equal to the number of rows received for the current
     * query. Each new search resets it to 0.
     */
    private int start;
    private String query;
    /**
     * Incremented by every performSearch and clearSearch. A page request remembers the value it
     * started with, and its result is dropped if the value has changed since.
     */
    private int searchId;
    /**
     * True while a page request is pending or after a page came back empty. getNextChunk returns
     * early while it is set.
     */
    private boolean isBottomReached;
    /**
     * The latest page request chain. It is cancelled before a replacement starts.
     */
    private Promise promiseGetData;

    //
    // Constructors
    //
    public ComponentHomeContacts(Context context) {
        this(context, null);
    }

    public ComponentHomeContacts(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentHomeContacts(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    //
    // Methods
    //
    public static void setRefreshContacts(Boolean value){
        isRefreshContacts = value;
    }

    public void init(Context context, AttributeSet attrs, int defStyleAttr) {
        this.context = context;

        //
        // Inflate
        //
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching the inflated layout to this view lets the findViewById calls below find its
        // children.
        inflater.inflate(R.layout.component_home_contacts, this, true);

        //
        // Components
        //
        componentListView = findViewById(R.id.componentListView);
        textViewNoResultsFound = findViewById(R.id.textViewNoResultsFound);

        // Layout preview stops after inflation, so the editor skips adapter and list setup.
        if (isInEditMode()) {
            return;
        }

        setClipChildren(false);
        setClipToPadding(false);

        //
        // Component List View
        //
        {
            //
            // Loading footer
            //
            ComponentListViewLoading componentListViewLoading = new ComponentListViewLoading(context);
            componentListView.addViewFooter(componentListViewLoading);

            //
            // Make render invisible
            //
            componentListView.getViewFooter().setVisibility(INVISIBLE);

            //
            // Blank Header
            //
            ComponentListViewBlank componentListViewBlank = new ComponentListViewBlank(context);
            // 48 + 12 + 1 + 12 = 73 dp, converted to pixels, of blank space kept above the first
            // row.
            componentListViewBlank.setHeight((int)UtilsScreen.convertDpToPixel(context, 48.0f + (12.0f + 1.0f + 12.0f)));
            componentListView.addViewHeader(componentListViewBlank);

            //
            // Disable top refreshing
            //
            componentListView.setRefreshingTopEnabled(false);
        }

        this.isDataReceivedFirstTime = false;
        // The flag is static, so this clears it for the whole class, not just this view.
        this.isRefreshContacts = false;
        
        this.query = "";
        this.start = 0;
        this.searchId = 0;

        //
        // Prepare Adapter
        //
        prepareAdapter();
    }

    //
    // ComponentTabItem Implementation
    //
    @Override
    public void onTabResume() {
        // Only the first resume starts a load; later resumes just redraw the current rows.
        if (!isDataReceivedFirstTime) {
            //
            // Get initial data
            //
            isDataReceivedFirstTime = true;
            performSearch("", 0);
        }

        //
        // Notify data set changed
        //
        baseAdapter.notifyDataSetChanged();
    }

    @Override
    public void onTabPause() {

    }

    @Override
    public void onTabSelected() {

        //
        // Set toolbar type
        //
        componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.BUTTONS);
        componentMenuBar.setBackMenuType(ComponentMenuBar.BackMenuType.MENU);
        componentMenuBar.setMainTitleVisible(true);
        componentMenuBar.setQuery("");

        componentMenuBar.setButtonVisible("search", true);
        componentMenuBar.setButtonVisible("stream", false);

        //
        // Set toolbar listeners
        //
        setSearchBarListeners();

        //
        // Set toolbar position for scroll
        //
        Utils.fixToolbarPositionForScroll(context, componentMenuBar, null);

        // Refresh only after the first load has happened; before that, onTabResume's initial
        // search already covers it.
        if (isDataReceivedFirstTime && isRefreshContacts) {
            isRefreshContacts = false;
            performSearch("", 0);

            //
            // Notify data set changed
            //
            baseAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTabUnselected() {

    }

    @Override
    public void setTabSearchBar(ComponentMenuBar componentMenuBar) {
        this.componentMenuBar = componentMenuBar;
    }

    @Override
    public void setTabOnActionListener(ComponentTabItem.OnActionListener onActionListener) {

    }

    @Override
    public void onTabRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    }

    @Override
    public void onTabActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onTabAction(JSONObject data) {

    }

    @Override
    public boolean onTabBackPressed() {
        return false;
    }

    /**
     * Replaces the menu bar's listeners with ones bound to this view, so search input from the
     * shared bar is routed here while this tab is selected.
     */
    private void setSearchBarListeners() {
        //
        // Set suggestion adapter
        //
        componentMenuBar.setSuggestionAdapter(null);

        //
        // Set OnActionListenerSearch
        //
        componentMenuBar.setOnActionListenerSearch(new ComponentMenuBar.OnActionListenerSearch() {
            @Override
            public void OnPerformSearch(String query) {

                //
                // Trim query
                //
                query = query.trim();

                //
                // Perform search and get data
                //
                performSearch(query, 0);

                // The first event gets the trimmed query; the second reads the field, which
                // performSearch has just set to that same value.
                UtilsTracking.sendGAEvent(context,"ui_action_ContactsTab", "HitSearch", query,0);
                Bundle bundle = new Bundle();
                bundle.putString("SEARCH_STRING", ComponentHomeContacts.this.query);
                UtilsTracking.sendFBEvent(context, "Search", bundle);
            }

            @Override
            public void OnTextChanged(String query) {

                //
                // Trim query
                //
                query = query.trim();

                //
                // Perform search and get data
                //
                performSearch(query, 0);
            }

            @Override
            public void OnSearchStarted() {
                UtilsTracking.sendGAEvent(context,"ui_action_ContactsTab", "SearchSign", "",0);
            }

            @Override
            public void OnSearchEnded() {
                // Leaving search returns the bar to its buttons layout.
                componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.BUTTONS);
            }
        });

        //
        // Set OnActionListenerButtons
        //
        componentMenuBar.setOnActionListenerButtons(new ComponentMenuBar.OnActionListenerButtons() {
            @Override
            public void onClickButton(String buttonName) {
                // The search button toggles the bar between the buttons and search layouts.
                if (buttonName.equals("search")) {
                    if (componentMenuBar.getLayoutType() == ComponentMenuBar.LayoutType.BUTTONS)
                        componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.SEARCH);
                    else
                        componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.BUTTONS);
                }
            }
        });
    }

    /**
     * Builds the adapter over adapterData and wires list events. It also resets isBottomReached
     * and promiseGetData, so it is meant to run before any request starts; init is its only
     * caller.
     */
    private void prepareAdapter() {
        isBottomReached = false;
        promiseGetData = null;

        adapterData = new JSONArray();

        baseAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // Row count comes straight from adapterData, so replacing the array and calling
                // notifyDataSetChanged is enough to refresh the list.
                return adapterData.length();
            }

            @Override
            public Object getItem(int position) {
                // getView reads rows from adapterData by position, so no item object is handed out
                // here.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                //
                // Create blank item for recycled loading and blank views
                //
                if (convertView instanceof ComponentListViewLoading || convertView instanceof ComponentListViewBlank) {
                    return new ComponentListViewBlank(parent.getContext());
                }

                //
                // Get item data
                //
                JSONObject itemData = adapterData.optJSONObject(position);

                if (convertView == null) {
                    convertView = new ComponentHomeContactsUserItem(parent.getContext());
                }

                ComponentHomeContactsUserItem componentHomeContactsUserItem = (ComponentHomeContactsUserItem)convertView;
                // Reset comes before setItemData because the view may be recycled from another
                // position.
                componentHomeContactsUserItem.resetItemData();
                componentHomeContactsUserItem.setItemData(itemData);

                return convertView;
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

                //
                // Get next chunk if available
                //
                getNextChunk(0);
            }

            @Override
            public void onScrollStart() {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pastVisibleItems, int y, int oldy, int totalHeight, int deltaY) {

                //
                // Update toolbar position for scroll
                //
                Utils.setToolbarPositionForScroll(context, componentListView, componentMenuBar, null);
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScrollStop() {

            }
        });
    }

    /**
     * Resets to an empty query and an empty list without loading anything. isBottomReached is left
     * false, so the next bottom-reached event fetches the first page.
     */
    public void clearSearch() {
        // The lock is on the class, so every instance shares it, and performSearch takes the same
        // lock.
        synchronized (ComponentHomeContacts.class) {
            if (promiseGetData != null) {
                promiseGetData.cancel();
            }
            isBottomReached = false;
            componentListView.getViewFooter().setVisibility(INVISIBLE);

            //
            // Update global query
            //
            query = "";

            //
            // Update global start
            //
            start = 0;

            //
            // This unique id represents a search query execution
            //
            searchId++;

            //
            // Clear adapter data
            //
            adapterData = new JSONArray();

            //
            // Notify change
            //
            baseAdapter.notifyDataSetChanged();

            //
            // Hide text view no results found
            //
            textViewNoResultsFound.setVisibility(GONE);

            //
            // Move user on top
            //
            componentListView.getListView().setSelection(0);
        }
    }

    /**
     * Starts a new search. It resets paging state under the lock, then calls getNextChunk outside
     * it to load page one after delay milliseconds. For example, with searchId at 3 a request for
     * "an" captures 3. Typing "ann" raises searchId to 4, so when the "an" page returns, its
     * runnable sees 3 != 4 and drops it.
     */
    public void performSearch(String query, final long delay) {
        synchronized (ComponentHomeContacts.class) {
            if (promiseGetData != null) {
                promiseGetData.cancel();
            }

            //
            // Set this to false as we have new data set
            //
            isBottomReached = false;

            //
            // Update global query
            //
            this.query = query;

            //
            // Update global start
            //
            this.start = 0;

            //
            // This unique id represents a search query execution
            //
            this.searchId++;

            //
            // Hide no results found text view
            //
            textViewNoResultsFound.setVisibility(GONE);

            // Clearing and scrolling to the top are skipped when the list is already empty, which
            // saves a redraw.
            if (adapterData.length() > 0) {
                //
                // Clear adapter data
                //
                adapterData = new JSONArray();

                //
                // Notify change
                //
                baseAdapter.notifyDataSetChanged();

                //
                // Move user on top
                //
                componentListView.getListView().setSelection(0);
            }
        }

        // isBottomReached was set false above, so the guard in getNextChunk lets this first page
        // through.
        getNextChunk(delay);
    }

    /**
     * Loads the next page for the current query and appends it to adapterData. isBottomReached
     * doubles as an in-flight guard: it is set before the request and only cleared when a page
     * comes back with rows or fails, so repeated bottom-reached events while a request is pending
     * are ignored. performSearch resets it first so a new query is never blocked.
     */
    private void getNextChunk(final long delay) {
        //
        // Store this unique id in a temp memory
        //
        final int currentSearchId = searchId;

        //
        // Bottom reached
        //
        if (isBottomReached) {
            return;
        }
        isBottomReached = true;

        if (promiseGetData != null) {
            promiseGetData.cancel();
        }

        //
        // Render loading footer
        //
        componentListView.getViewFooter().setVisibility(VISIBLE);
        // Showing the footer and notifying makes the loading row appear before the request runs.
        baseAdapter.notifyDataSetChanged();

        //
        // Get next chunk
        //
        promiseGetData = new Promise().then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] results) throws Exception {
                // Waits delay milliseconds before requesting; every call in this class passes 0.
                SystemClock.sleep(delay);

                return null;
            }
        }).then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] results) throws Exception {
                // start is sent as a string offset, for example "20" once 20 rows have arrived.
                // query and start are read when this step runs, not when getNextChunk was called.
                Promise promiseGetNextChunk = BusinessLogicLayerSearchContacts.getNextChunk(query, start + "", DataAccessLayerSearchContacts.Type.USERS_AND_CONTACTS);
                // The request promise is started here and returned, and the next step reads its
                // outcome from results[0].
                promiseGetNextChunk.fulfill(null);

                return promiseGetNextChunk;
            }
        }).then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] results) throws Exception {
                JSONObject data = (JSONObject)results[0];
                JSONArray dataJSONArray = data.optJSONArray("data");

                // The merge works on a copy. adapterData itself is only replaced inside the
                // UI-thread runnable below, so the adapter never reads a half-appended array.
                JSONArray adapterDataTemp = UtilsJSON.JSONArrayCopy(adapterData);
                for (int i = 0; i < dataJSONArray.length(); i++) {
                    JSONObject itemData = dataJSONArray.optJSONObject(i);
                    // Each row carries the menu bar and two analytics labels alongside its own
                    // fields, and getView passes the whole object to the row view.
                    itemData.put("componentMenuBar", componentMenuBar);
                    itemData.put("googleAnalyticsCategory", "ui_action_ContactsTab");
                    itemData.put("googleAnalyticsAction", "ContactsTab");

                    adapterDataTemp.put(itemData);
                }

                // Returns the merged rows plus the page size; the page size, not the total, is
                // what advances start.
                return new Object[] { adapterDataTemp, dataJSONArray.length() };
            }
        }).then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] results) throws Exception {
                // The previous step's two-element array arrives wrapped as the first result.
                Object[] data = (Object[])results[0];
                final JSONArray adapterDataTemp = (JSONArray)data[0];
                final int dataLength = (int)data[1];

                return Utils.runOnUiThreadWithPromise(context, new Runnable() {
                    @Override
                    public void run() {
                        // Drops the page if a newer search began while it loaded; adapterData and
                        // start stay as the newer search set them.
                        if (currentSearchId != searchId) {
                            return;
                        }

                        //
                        // Assign temporary data to global data
                        //
                        adapterData = adapterDataTemp;
                        baseAdapter.notifyDataSetChanged();

                        // Example: start 20 and a page of 20 rows gives 40 for the next request.
                        start = start + dataLength;
                        // The no-results text depends on the total row count, so it shows only
                        // when the current query has produced nothing at all.
                        if (adapterData.length() == 0) {
                            textViewNoResultsFound.setVisibility(VISIBLE);
                        } else {
                            textViewNoResultsFound.setVisibility(GONE);
                        }

                        componentListView.getViewFooter().setVisibility(INVISIBLE);
                        // An empty page leaves the guard set, which stops further paging for this
                        // query until performSearch or clearSearch resets it.
                        isBottomReached = dataLength == 0;
                    }
                });
            }
        }).onReject(new PromiseRunnableReject() {
            @Override
            public void run(Exception exception) {
                // A failed page hides the footer and lets the next bottom-reached event try again.
                if (currentSearchId != searchId) {
                    // Returning here stops a failure from an older search from hiding the footer
                    // or clearing the guard of a newer search's request.
                    return;
                }
                componentListView.getViewFooter().setVisibility(INVISIBLE);
                isBottomReached = false;
            }
        }).fulfill(null);
    }

}
