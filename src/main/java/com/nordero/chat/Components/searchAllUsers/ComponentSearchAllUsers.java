/*
 * Lists users matching a text query in a paged list, fetching 15 at a time and appending each page
 * when the list is scrolled to the bottom. A ComponentMenuBar passed to setSearchBar feeds typed
 * or submitted text into performSearch or clearSearch. performSearch resets the paging state and
 * calls getNextChunk. getNextChunk runs a Promise chain: it waits an optional delay, requests the
 * next chunk, merges it into a copy of the list data and swaps that copy in on the UI thread.
 * Every new or cleared search bumps searchId, and a chunk is applied only while the id it started
 * with still matches, so late replies to older queries are dropped.
 */
package com.nordero.chat.Components.searchAllUsers;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordero.chat.BusinessLogicLayer.BusinessLogicLayerSearchUsers;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.listView.ComponentListViewBlank;
import com.nordero.chat.Components.listView.ComponentListViewLoading;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComponentSearchAllUsers extends LinearLayout
{
    private static final String TAG = "ComponentSearchUsers";
    private Context context;
    private ComponentListView componentListView;
    private ComponentListViewLoading componentListViewLoadingFooter;
    private BaseAdapter baseAdapter;
    /**
     * Replaced rather than edited in place. prepareAdapter, clearSearch and performSearch assign a
     * new empty array, and each page is merged into a copy that is assigned on the UI thread.
     */
    private JSONArray adapterData;
    private TextView textViewNoResultsFound;
    private TextView textViewMinimumCharactersRequired;
    private ComponentMenuBar componentMenuBar;
    /**
     * Chain of the latest request, kept so that a new search, a cleared search or the next page
     * can cancel it.
     */
    private Promise promiseGetData;
    /**
     * Guard and end marker in one. getNextChunk sets it on entry and does nothing while it is set.
     * It is cleared by performSearch, by a current request that skipped an empty query, and by a
     * current request that returned at least one user.
     */
    private boolean isBottomReached;
    private String origin;
    /**
     * Read by the request step when that step runs, not when getNextChunk is called, so a request
     * that waited out its delay uses whatever query is current at that moment.
     */
    private String query;
    /**
     * Offset of the next chunk; it grows by the number of users in each applied page, e.g. 0, then
     * 15, then 30.
     */
    private int start;
    private int limit;
    /**
     * Generation counter bumped by every performSearch and clearSearch. Each getNextChunk captures
     * it, and its UI step applies results only if the value has not changed since.
     */
    private int searchId;

    public ComponentSearchAllUsers(Context context)
    {
        this(context, null, 0);
    }
    public ComponentSearchAllUsers(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    public ComponentSearchAllUsers(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }
    public void init(Context context, AttributeSet attrs, int defStyle)
    {
        this.context = context;

        // Inflate Layout
        String inflater = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater) context.getSystemService(inflater);
        li.inflate(R.layout.component_search_all_users, this, true);

        // Get references from layout
        componentListView = (ComponentListView) findViewById(R.id.componentListView);
        textViewNoResultsFound = (TextView) findViewById(R.id.textViewNoResultsFound);
        textViewMinimumCharactersRequired = (TextView) findViewById(R.id.textViewMinimumCharactersRequired);

        if (isInEditMode())
        {
        }
        else
        {
            // Initialization
            {
                origin = "";
                query = "";
                start = 0;
                limit = 15;
                searchId = 0;
                textViewNoResultsFound.setVisibility(View.GONE);
                textViewMinimumCharactersRequired.setVisibility(View.GONE);

                // Top pull-to-refresh is off, so besides a new search, reaching the bottom is the
                // only trigger for loading. The footer is added once here and afterwards only
                // shown or hidden.
                componentListView.setRefreshingTopEnabled(false);
                componentListViewLoadingFooter = new ComponentListViewLoading(context);
                componentListView.addViewFooter(componentListViewLoadingFooter);
                componentListViewLoadingFooter.setVisible(false);
            }

            prepareAdapter();
        }
    }
    private void prepareAdapter()
    {
        adapterData = new JSONArray();
        isBottomReached = false;
        promiseGetData = null;

        // Adapter
        baseAdapter = new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                int count = adapterData.length();
                return count;
            }
            @Override
            public Object getItem(int i)
            {
                return null;
            }
            @Override
            public long getItemId(int i)
            {
                return i;
            }
            @Override
            public View getView(int i, View view, ViewGroup viewGroup)
            {
                View result;
                if (view instanceof ComponentListViewLoading || view instanceof ComponentListViewBlank)
                {
                    result = new ComponentListViewBlank(viewGroup.getContext());
                }
                else
                {
                    if (view == null)
                    {
                        view = new ComponentSearchAllUsersItem(viewGroup.getContext());
                    }
                    // Get the item view
                    ComponentSearchAllUsersItem componentSearchAllUsersItem = (ComponentSearchAllUsersItem) view;

                    // Get related data from adapter
                    JSONObject params = adapterData.optJSONObject(i);

                    // Prepare the view
                    componentSearchAllUsersItem.setOrigin(origin);
                    componentSearchAllUsersItem.setSearchBar(componentMenuBar);
                    // Clearing before setting keeps a recycled row from showing anything left over
                    // from its previous user. Origin and search bar are also applied here at bind
                    // time, so later changes to them reach a row only when it is bound again.
                    componentSearchAllUsersItem.resetItemData();
                    componentSearchAllUsersItem.setItemData(params);
                    result = view;
                }
                return result;
            }
        };
        componentListView.setAdapter(baseAdapter);
        componentListView.setOnActionListener(new ComponentListView.OnActionListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState)
            {
            }
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount, int scrollOffsetTop, int scrollExtent, int scrollRange, int scrollOffsetBottom, int scrollDirection)
            {
            }
            @Override
            public void onScrollStart()
            {
            }
            @Override
            public void onScrollStop()
            {
            }
            @Override
            public void onScrollReachedTop()
            {
            }
            // Asks for the next page with no delay; getNextChunk ignores this while a request is
            // running or after an empty page.
            @Override
            public void onScrollReachedBottom()
            {
                getNextChunk(0);
            }

            @Override
            public void onRefreshTop()
            {

            }
        });
    }
    /**
     * Cancels any running request and returns to the empty state, with neither the hint nor the
     * no-results text shown. start returns to 0 and searchId is bumped, so a reply that still
     * arrives for the old query is dropped.
     */
    public void clearSearch()
    {
        // Locks on the class object, so all instances of this component share one lock;
        // getNextChunk itself takes no lock.
        synchronized (ComponentSearchAllUsers.class)
        {
            if (promiseGetData != null)
            {
                promiseGetData.cancel();
            }

            // Reset search info
            query = "";
            start = 0;
            searchId++;

            // Clear current data
            adapterData = new JSONArray();
            baseAdapter.notifyDataSetChanged();
            textViewNoResultsFound.setVisibility(View.GONE);
            textViewMinimumCharactersRequired.setVisibility(View.GONE);

            // Hide footer and scroll back to top
            componentListViewLoadingFooter.setVisible(false);
            componentListView.smoothScrollToPositionFromTop(0, 0, 0);
        }
    }
    /**
     * Starts a new query from its first page, with the request made after delay milliseconds.
     * Clearing isBottomReached lets getNextChunk proceed even if the old query still had a request
     * in flight or had reached its end.
     */
    public void performSearch(String strSearch, long delay)
    {
        synchronized (ComponentSearchAllUsers.class)
        {
            if (promiseGetData != null)
            {
                promiseGetData.cancel();
            }
            isBottomReached = false;

            // Search for new info
            query = strSearch;
            start = 0;
            searchId++;

            // Clear current data
            textViewNoResultsFound.setVisibility(View.GONE);
            textViewMinimumCharactersRequired.setVisibility(View.GONE);
            // Clears and scrolls only when rows are shown, which avoids a needless refresh and
            // scroll when the list is already empty.
            if (adapterData.length() > 0)
            {
                adapterData = new JSONArray();
                baseAdapter.notifyDataSetChanged();

                // Hide footer and scroll back to top
                componentListViewLoadingFooter.setVisible(false);
                componentListView.smoothScrollToPositionFromTop(0, 0, 0);
            }
        }
        getNextChunk(delay);
    }
    private void getNextChunk(final long delay)
    {
        final int currentSearchId = searchId;
        // Setting the flag at once stops a second bottom-reached event from starting a duplicate
        // request for the same page.
        if (isBottomReached == false)
        {
            isBottomReached = true;
            if (promiseGetData != null)
            {
                promiseGetData.cancel();
            }
            componentListViewLoadingFooter.setVisible(true);
            baseAdapter.notifyDataSetChanged();

            promiseGetData = new Promise()
                .then(new PromiseRunnableThen()
                {
                    // Debounces typing. Text changes pass 1100 ms, while submits and bottom
                    // scrolls pass 0. A newer search during the wait cancels this chain and bumps
                    // searchId, so at most the latest search's results are applied.
                    @Override
                    public Object run(Object[] data) throws Exception
                    {
                        // Wait for the search delay
                        SystemClock.sleep(delay);
                        return null;
                    }
                })
                .then(new PromiseRunnableThen()
                {
                    @Override
                    public Object run(Object[] data) throws Exception
                    {
                        // If there is no query, don't make the server request
                        String query = ComponentSearchAllUsers.this.query;
                        // An empty query, as left by clearSearch, skips the server call and
                        // produces a null response; the later steps then only hide the footer and
                        // release the guard.
                        if (query.length() == 0)
                        {
                            return null;
                        }
                        else
                        {
                            // If the query is correct, perform server request
                            Promise promise = BusinessLogicLayerSearchUsers.getNextChunk(query, start, limit);
                            // start and limit are also read at run time, so the pages requested
                            // are 0 to 14, then 15 to 29, and so on. The chunk promise is
                            // fulfilled here before it is returned to the chain.
                            promise.fulfill(null);
                            return promise;
                        }
                    }
                },
                new PromiseRunnableThen()
                {
                    // Runs in the same then as the request step. Its null result is not used,
                    // because the next step reads only data[0].
                    @Override
                    public Object run(Object[] data) throws Exception
                    {
                        // Load the current user's data
                        DataAccessLayerUsers.getData(Globals.userId, false);
                        return null;
                    }
                })
                .then(new PromiseRunnableThen()
                {
                    @Override
                    public Object run(Object[] data) throws Exception
                    {
                        Object[] promiseChainBreakerResult = null;
                        // data[0] is taken as the search response; it is null when the previous
                        // step skipped an empty query.
                        JSONObject response = (JSONObject) data[0];

                        // If there is no query, there is no response
                        if (response == null)
                        {
                        }
                        else
                        {
                            // Construct new temporal data array to populate the adapter
                            JSONArray users = response.optJSONArray("users");
                            // Merges into a copy made through a JSON string round trip, so the
                            // array the adapter is showing is not changed here. For example, 15
                            // shown rows plus a page of 15 users gives 30 rows in the copy and a
                            // count of 15.
                            JSONArray adapterDataTemp = new JSONArray(adapterData.toString());
                            for (int i = 0; i < users.length(); i++)
                            {
                                JSONObject item = users.optJSONObject(i);
                                adapterDataTemp.put(item);
                            }
                            promiseChainBreakerResult = new Object[] {adapterDataTemp, users.length()};
                        }
                        return promiseChainBreakerResult;
                    }
                })
                .then(new PromiseRunnableThen()
                {
                    @Override
                    public Object run(Object[] data) throws Exception
                    {
                        Object[] values = (Object[]) data[0];
                        // If there is no query, there is no data to update, only the footer and guard
                        if (values == null)
                        {
                            Promise promise = Utils.runOnUiThreadWithPromise(context, new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Only the request of the current search may hide the footer
                                    // and release the guard; after a newer search, that search
                                    // owns both.
                                    if (currentSearchId == searchId)
                                    {
                                        componentListViewLoadingFooter.setVisible(false);
                                        isBottomReached = false;
                                    }
                                }
                            });
                            return promise;
                        }
                        else
                        {
                            // If there is query, update adapter data on the UI thread
                            final JSONArray adapterDataTemp = (JSONArray) values[0];
                            final int dataLength = (Integer) values[1];
                            Promise promise = Utils.runOnUiThreadWithPromise(context, new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // If the query result changed while the request was made, don't update adapter
                                    if (currentSearchId != searchId)
                                    {
                                    }
                                    else
                                    {
                                        // If the request arrived, populate adapter and configure views
                                        adapterData = adapterDataTemp;
                                        baseAdapter.notifyDataSetChanged();
                                        // Advances by the number of users actually received, e.g.
                                        // from 15 to 30 after a full page, or from 30 to 37 after
                                        // a page of 7.
                                        start += dataLength;
                                        // The no-results text appears only when the whole list is
                                        // empty, which after a first page means the query matched
                                        // no users.
                                        if (adapterData.length() == 0)
                                        {
                                            textViewNoResultsFound.setVisibility(View.VISIBLE);
                                        }
                                        else
                                        {
                                            textViewNoResultsFound.setVisibility(View.GONE);
                                        }
                                        textViewMinimumCharactersRequired.setVisibility(View.GONE);
                                        componentListViewLoadingFooter.setVisible(false);
                                        // Only an empty page marks the end. After a short page of
                                        // 7, the next bottom scroll still requests once more, gets
                                        // 0 users, and only then stops further requests until a
                                        // new search.
                                        isBottomReached = dataLength == 0;
                                    }
                                }
                            });
                            return promise;
                        }
                    }
                })
                .fulfill(null);
        }
    }
    /**
     * Connects the menu bar's search events to this list and turns off its suggestion adapter.
     * Submitted text is searched at once and typed text after 1100 ms. In both cases the text is
     * trimmed first, and empty text clears the list.
     */
    public void setSearchBar(ComponentMenuBar componentMenuBar)
    {
        this.componentMenuBar = componentMenuBar;
        componentMenuBar.setSuggestionAdapter(null);
        componentMenuBar.setActionListenerSearch(new ComponentMenuBar.OnActionListenerSearch()
        {
            @Override
            public void OnPerformSearch(String text)
            {
                text = text.trim();
                if (text.length() > 0)
                {
                    performSearch(text, 0);
                }
                else
                {
                    clearSearch();
                }
            }
            @Override
            public void OnTextChanged(String text)
            {
                text = text.trim();
                // Typing needs at least 3 characters after trimming. For example, "ab" shows the
                // minimum-characters hint and keeps any current rows, while "abc" schedules a
                // search 1100 ms later.
                if (text.length() > 2)
                {
                    performSearch(text, 1100);
                }
                else if (text.length() == 0)
                {
                    clearSearch();
                }
                else
                {
                    textViewMinimumCharactersRequired.setVisibility(View.VISIBLE);
                    textViewNoResultsFound.setVisibility(View.GONE);
                }
            }
            // Only sends a tracking event when the menu bar reports that a search started; the
            // request itself comes from the other callbacks.
            @Override
            public void OnSearchStarted()
            {
                // Send tracking event
                String eventCategory = "ui_action_DiscoverPeopleSearchResults";
                String eventAction = "SearchSign";
                String eventLabel = "";
                long eventValue = 0;
                UtilsTracking.sendGAEvent(context, eventCategory, eventAction, eventLabel, eventValue);
            }
            @Override
            public void OnSearchEnded()
            {
            }
        });
    }
    /**
     * Re-binds the visible rows from the current data without making any request.
     */
    public void refreshData()
    {
        baseAdapter.notifyDataSetChanged();
    }
    public void setOrigin(String origin)
    {
        this.origin = origin;
    }
}
