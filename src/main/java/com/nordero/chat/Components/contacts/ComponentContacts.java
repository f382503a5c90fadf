/*
 * A tab page that lists users and contacts in pages fetched through a promise chain, with search
 * driven from a shared menu bar. performSearch resets the query, offset and list, bumps a search
 * id and calls getNextChunk, and later pages load when the list scrolls to its bottom. Each page
 * is merged into a copy of the current rows in a background step and swapped in on the UI thread
 * only if the search id has not changed meanwhile, so answers to an older search are dropped. The
 * menu bar must be supplied through setTabItemSearchBar before the tab is selected or rows are
 * drawn.
 */
package com.nordero.chat.Components.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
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
import com.nordero.chat.Utils.UtilsScreen;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loading is driven by the tab callbacks: the first resume loads the empty-query list, and each
 * selection rewires the menu bar to this tab.
 */
public class ComponentContacts extends LinearLayout implements ComponentTabItem {

    private static final String TAG = "ComponentSearchContacts";

    // Special
    private Context                 context;
    /**
     * Static, so one flag is shared by every instance; setRefreshContacts raises it, the next
     * onTabItemSelected consumes it by reloading the full list, and init resets it to false.
     */
    private static boolean          isRefreshContacts;
    /**
     * Makes the first onTabItemResume start the initial load; later resumes only redraw.
     */
    private boolean                 isDataReceivedFirstTime;

    // Elements
    private ComponentListView       componentListView;
    private TextView                textViewNoResultsFound;
    private ComponentMenuBar componentMenuBar;

    // Contacts
    private BaseAdapter baseAdapter;
    /**
     * Rows currently shown; it is replaced by a new array rather than edited in place, so a
     * background step can build the next array from a copy.
     */
    private JSONArray   adapterData;

    // Internal
    private String  query;
    /**
     * Offset of the next page, sent to the fetch as a string and advanced by the number of rows
     * each accepted page returns.
     */
    private int     start;
    private boolean isBottomReached; // True while a chunk is loading or when no more data is left
    /**
     * Generation counter bumped by each new or cleared search; a page applies its result only if
     * the value it captured still matches.
     */
    private int     searchId;
    /**
     * The chain of the page in flight, cancelled before another one starts.
     */
    private Promise promiseGetData;

    public ComponentContacts(Context context) {
        this(context, null, 0);
    }

    public ComponentContacts(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentContacts(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs, defStyle);
    }

    /**
     * Unboxes the argument into the static flag, so passing null throws NullPointerException.
     */
    public static void setRefreshContacts(Boolean isRef){isRefreshContacts = isRef;}

    public void init(Context context, AttributeSet attrs, int defStyle) {

        //
        // Special
        //

        this.context = context;

        //
        // Inflate view
        //

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.component_contacts, this, true);

        //
        // Elements
        //

        componentListView = (ComponentListView) findViewById(R.id.componentListView);
        textViewNoResultsFound = (TextView) findViewById(R.id.textViewNoResultsFound);

        //
        // List view
        //

        if(isInEditMode() == false) {

            // Padding
            this.setClipChildren(false);
            this.setClipToPadding(false);
            //set contact loading on the listView
            ComponentListViewLoading componentListViewLoading = new ComponentListViewLoading(context);
            // The footer must stay a ComponentListViewLoading, because getNextChunk and its reject
            // handler cast getViewFooter back to that type to show and hide it.
            componentListView.addViewFooter(componentListViewLoading);
            componentListViewLoading.setVisible(false);
            //add blanck to beggining
            ComponentListViewBlank componentListViewBlank=new ComponentListViewBlank(context);
            // Converts 73dp to pixels for the spacer header at the top of the list.
            componentListViewBlank.setHeight((int) UtilsScreen.convertDpToPixel(context, 73));
            componentListView.addViewHeader(componentListViewBlank);

            componentListView.setRefreshingTopEnabled(false);

            isDataReceivedFirstTime = false;
            isRefreshContacts = false;

            //
            // Internal
            //

            query = "";
            start = 0;
            searchId = 0;

            //
            // Adapter
            //

            prepareAdapter();
        }
    }

    //
    // Public methods
    //

    @Override
    public void onTabItemResume() {

        // First call - request data, other calls - just reload
        if(isDataReceivedFirstTime == false) {
            // Set before the search starts, so a second resume does not start another initial
            // load.
            isDataReceivedFirstTime = true;

            performSearch("", 0);
        }

        // Redraws rows, which rebinds each visible item to the current data and menu bar.
        baseAdapter.notifyDataSetChanged();
    }

    @Override
    public void onTabItemPause() {}

    @Override
    public void onTabItemSelected() {
        // A raised refresh flag reloads from offset zero with an empty query, marks the first load
        // as done so the next resume won't load again, and clears the flag.
        if(isRefreshContacts) {
            isDataReceivedFirstTime = true;
            isRefreshContacts = false;

            performSearch("", 0);
            baseAdapter.notifyDataSetChanged();
        }

        // componentMenuBar comes from setTabItemSearchBar and is dereferenced here, so it must be
        // set before the tab is selected.
        Utils.fixToolbarPositionForScroll(context, componentMenuBar, null);

        // Reset the menu bar to the buttons layout
        componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.BUTTONS);
        componentMenuBar.setQuery("");
        // Installs this tab's search and button listeners on the menu bar each time the tab is
        // selected.
        setSearchBarListeners();
    }

    @Override
    public void onTabItemUnselected() {}

    @Override
    public boolean onTabItemBackPressed() {
        return false;
    }

    @Override
    public void setTabItemSearchBar(ComponentMenuBar componentMenuBar) {
        this.componentMenuBar = componentMenuBar;
    }

    @Override
    public void onTabItemActivityResult(int requestCode, int resultCode, final Intent data) {
    }

    //
    // Search bar
    //

    private void setSearchBarListeners() {
        // Search bar listeners
        componentMenuBar.setSuggestionAdapter(null);
        componentMenuBar.setOnActionListenerSearch(new ComponentMenuBar.OnActionListenerSearch() {

            @Override
            public void OnPerformSearch(String query) {
                // The parameter shadows the query field; performSearch stores the trimmed text in
                // the field before returning, so the Bundle below reads the same trimmed text
                // through ComponentContacts.this.query.
                query = query.trim();
                performSearch(query, 0);
                UtilsTracking.sendGAEvent(context, "ui_action_ContactsTab", "HitSearch", query, 0);
                //parameters
                Bundle params = new Bundle();
                params.putString("SEARCH_STRING", ComponentContacts.this.query);
                UtilsTracking.sendFBEvent(context, "Search", params);
            }

            @Override
            public void OnTextChanged(String query) {
                // Each text change starts a fresh search with no delay, cancelling any page in
                // flight.
                query = query.trim();
                performSearch(query, 0);
            }

            @Override
            public void OnSearchStarted() {

                // Google Analytics
                UtilsTracking.sendGAEvent(context, "ui_action_ContactsTab", "SearchSign", "", 0);
            }

            @Override
            public void OnSearchEnded() {
                // Go back to default layout type
                componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.BUTTONS);
            }
        });

        componentMenuBar.setOnActionListenerButtons(new ComponentMenuBar.OnActionListenerButtons() {
            @Override
            public void onClickButton(String button) {
                // Only the search button is handled; it switches the menu bar to its search
                // layout, and OnSearchEnded switches it back.
                if (button.equals("search")) {
                    componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.SEARCH);
                }
            }
        });
    }

    //
    // Adapter
    //

    private void prepareAdapter() {
        // Starts with no pending chain and the bottom not reached, so the first bottom event can
        // load.
        isBottomReached = false;
        promiseGetData = null;

        // Init adapter data
        adapterData = new JSONArray();

        baseAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return adapterData.length();
            }

            @Override
            public Object getItem(int i) {
                // Rows are bound from adapterData by position inside getView, so no item object is
                // exposed.
                return null;
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                View itemNew = null;

                // A recycled loading or blank view is not reused as a contact row; a new blank
                // view is returned for that position instead.
                if(view instanceof ComponentListViewLoading || view instanceof ComponentListViewBlank) {
                    itemNew = new ComponentListViewBlank(viewGroup.getContext());
                } else {
                    // Otherwise the recycled contact row is reused, or a new one made, and reset
                    // before the new data is set so nothing from its previous position stays.
                    if(view == null) {
                        view = new ComponentContactsItem(viewGroup.getContext());
                    }

                    ComponentContactsItem componentSearchItem = (ComponentContactsItem) view;

                    // optJSONObject gives null when the position holds no object, and that null is
                    // passed on to setItemData.
                    JSONObject jsonObjectItemData = adapterData.optJSONObject(i);
                    componentSearchItem.setOrigin("ContactsTab");
                    componentSearchItem.setGoogleAnalyticsCategory("ui_action_ContactsTab");
                    componentSearchItem.setSearchBar(componentMenuBar);
                    componentSearchItem.resetItemData();
                    componentSearchItem.setItemData(jsonObjectItemData);

                    itemNew = view;
                }

                return itemNew;
            }
        };

        componentListView.setAdapter(baseAdapter);
        componentListView.setOnActionListener(new ComponentListView.OnActionListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView absListView, final int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition, int pageCount, int maxScrollTop, int maxScrollBottom, int direction) {
            // Each scroll step repositions the menu bar to follow the list.
            Utils.setToolbarPositionForScroll(context, componentListView, componentMenuBar, null);
            }

            @Override
            public void onScrollStart() {}

            @Override
            public void onScrollStop() {}

            @Override
            public void onScrollReachedTop() {}

            @Override
            public void onScrollReachedBottom() {
                // Asks for the next page with no delay; getNextChunk ignores this while a page is
                // loading or after an empty page.
                getNextChunk(0);
            }

            @Override
            public void onRefreshTop() {
            }
        });
    }

    //
    // Search
    //

    public void clearSearch() {
        // Lock search scope
        synchronized(ComponentContacts.class) {
            // The lock is on the class, so one lock covers every instance while the search fields
            // are reset; late callbacks of the cancelled chain are also filtered by the searchId
            // bump below.
            if(promiseGetData != null) {
                promiseGetData.cancel();
            }

            query = "";
            start = 0;
            // Bumping searchId makes any page already started be dropped when it arrives.
            searchId++;

            adapterData = new JSONArray();
            baseAdapter.notifyDataSetChanged();

            textViewNoResultsFound.setVisibility(GONE);

            componentListView.smoothScrollToPositionFromTop(0, 0, 0);
        }
    }

    public void performSearch(String strSearch, final long delay) {
        // Lock search scope
        synchronized(ComponentContacts.class) {
            if(promiseGetData != null) {
                promiseGetData.cancel();
            }

            // Reload the adapter
            isBottomReached = false;
            query = strSearch;
            start = 0;
            searchId++;

            textViewNoResultsFound.setVisibility(GONE);

            // Clears and scrolls only when rows are shown, so an already empty list is not
            // redrawn.
            if(adapterData.length() > 0) {
                adapterData = new JSONArray();
                baseAdapter.notifyDataSetChanged();
                componentListView.smoothScrollToPositionFromTop(0, 0, 0);
            }
        }

        // Called outside the lock; isBottomReached was just reset to false, so this starts a load
        // for the new query.
        getNextChunk(delay);
    }

    private void getNextChunk(final long delay) {
        // Captured now and compared when the page settles; a newer search in the meantime bumps
        // the field and this result is dropped.
        final int currentSearchId = searchId;

        if(isBottomReached == false) {

            // Set before the async work so repeated bottom-reached events start only one load; it
            // is cleared only when a current chunk arrives with rows or fails.
            isBottomReached = true; // Set right away so we won't come here twice

            if(promiseGetData != null) {
                promiseGetData.cancel();
            }

            // Show loading mode for a bit
            ComponentListViewLoading componentListViewLoading = (ComponentListViewLoading)componentListView.getViewFooter();
            componentListViewLoading.setVisible(true);
            baseAdapter.notifyDataSetChanged();

            // Four steps: wait the delay, fetch the page, merge it into a copy of the rows, then
            // apply the copy on the UI thread; each step's return value reaches the next as
            // arg[0].
            promiseGetData = new Promise().then(new PromiseRunnableThen() {
                @Override
                public Object run(Object[] arg) throws Exception {

                    // Optional delay before fetching
                    SystemClock.sleep(delay);

                    return null;
                }
            }).then(new PromiseRunnableThen() {
                @Override
                public Object run(Object[] arg) throws Exception {

                    // To next promise
                    Promise promiseGetNextChunk = BusinessLogicLayerSearchContacts.getNextChunk(query, "" + start, DataAccessLayerSearchContacts.Type.USERS_AND_CONTACTS); // Get from the same start
                    // query and start were read on the line above when this step ran, not when
                    // getNextChunk was called; the fetch promise is started with fulfill(null) and
                    // returned, and the next step reads its data array from arg[0].
                    promiseGetNextChunk.fulfill(null);
                    return promiseGetNextChunk;
                }
            }).then(new PromiseRunnableThen() {
                @Override
                public Object run(Object[] arg) throws Exception {

                    JSONArray jsonArrayData = ((JSONObject) arg[0]).optJSONArray("data");

                    // Copies the shown rows by serializing and reparsing them, so this background
                    // step appends to its own array and the adapter's array is untouched until the
                    // UI step swaps it in. Example: 20 rows shown and 20 fetched give a 40-row
                    // copy.
                    JSONArray adapterDataTemp = new JSONArray(adapterData.toString());

                    for(int i = 0; i < jsonArrayData.length(); i++) {
                        JSONObject jsonObjectUserData = jsonArrayData.optJSONObject(i);
                        adapterDataTemp.put(jsonObjectUserData);
                    }

                    // Passes the merged rows and the page size together as one array.
                    return new Object[]{ adapterDataTemp, jsonArrayData.length() };
                }
            }).then(new PromiseRunnableThen() {
                @Override
                public Object run(Object[] arg) throws Exception {

                    final Object[] args = (Object[]) arg[0];
                    final JSONArray adapterDataTemp = (JSONArray) args[0];
                    final int dataLength = (int) args[1];

                    // Runs the update on the UI thread, where the adapter and views may be
                    // touched.
                    return Utils.runOnUiThreadWithPromise(context, new Runnable() {
                        @Override
                        public void run() {

                            // Filter out old results, dont show old results
                            if(currentSearchId == searchId) { // In search, not in clear search

                                // Rows, offset, footer and flag change only here, for the search
                                // still current; a stale result leaves all of them to the newer
                                // search.
                                adapterData = adapterDataTemp;
                                baseAdapter.notifyDataSetChanged();
                                // Example: start 20 and a 20-row page make start 40, which the
                                // next bottom event sends as the offset.
                                start += dataLength;
                                // The no-results text depends on the merged list, so an empty
                                // first page shows it while an empty later page leaves it hidden.
                                if(adapterData.length() == 0) {
                                    textViewNoResultsFound.setVisibility(VISIBLE);

                                } else {
                                    textViewNoResultsFound.setVisibility(GONE);
                                }

                                // Hide loading mode
                                ComponentListViewLoading componentListViewLoading = (ComponentListViewLoading)componentListView.getViewFooter();
                                componentListViewLoading.setVisible(false);

                                // An empty page leaves the flag set, stopping further loads for
                                // this query until a new search resets it; a non-empty page clears
                                // it so the next bottom event loads more.
                                isBottomReached = dataLength == 0 ? true : false;
                            }
                        }
                    });

                }
            }).onReject(new PromiseRunnableReject() {
                @Override
                public void run(Exception exception) {
                    // A failed chunk hides loading mode and lets the next bottom-reached event try
                    // again.
                    if(currentSearchId == searchId) {
                        ((ComponentListViewLoading)componentListView.getViewFooter()).setVisible(false);
                        isBottomReached = false;
                    }
                }
            }).fulfill(null);
        }
    }

}
