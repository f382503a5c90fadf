/*
 * Searches users by typed text and shows the matches as a paged list, reporting the tapped user's
 * id to a listener. performSearchSlowly delays typing through a Handler and then calls
 * performSearch. performSearch resets the paging state and either clears the list or asks for the
 * first chunk. getNextChunk chains a user search with a load of the current user's data through
 * Promise, then on the UI thread appends user ids and advances start. Reaching the bottom of the
 * list requests more chunks until an empty chunk marks the end. The adapter always has one extra
 * last row, a progress bar shown while a chunk loads.
 */
package com.nordero.chat.Components.chat;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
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
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Utils.UtilsDebug;
import com.nordero.chat.Utils.UtilsTracking;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComponentMentionUsers extends LinearLayout {

    private final static String TAG = "ComponentDiscussionsUsers";

    private static final int ITEM_TYPE_USER = 0;
    private static final int ITEM_TYPE_PROGRESSBAR = 1;

    private Context context;

    private ComponentListView componentListView;
    private TextView textViewNoResultsFound;
    private TextView textViewTypeAText;

    /**
     * Calls performSearch with the query field as it stands when the runnable runs, not when it
     * was posted, so only the latest text is searched.
     */
    private Runnable searchDelayer;
    private Handler handler;
    /**
     * Debounce delay in milliseconds, as postDelayed expects.
     */
    private static final long SEARCH_DELAY = 1100;

    private OnActionListener onActionListener = null;

    /**
     * Holds user ids only; names and icons are looked up in the users cache each time a row is
     * bound.
     */
    private ArrayList<String> arrayListAdapter = null;
    private BaseAdapter baseAdapter;

    /**
     * Starts true in init, so no chunk can load before performSearch clears it for a non-empty
     * query.
     */
    private boolean isLastChunk;
    /**
     * Blocks a second fetch while one is running, and also decides whether the progress row is
     * shown.
     */
    private boolean isGetNextChunkInProcess;
    /**
     * Offset of the next chunk, advanced by the number of users received; limit is the page size
     * requested each time.
     */
    private int start = 0;
    private int limit = 15;
    private String query;
    /**
     * The latest search chain, kept so that a new search or an emptied query can cancel it.
     */
    private Promise promiseSearch;

    public ComponentMentionUsers(Context context) {

        this(context, null, 0);
    }

    public ComponentMentionUsers(Context context, AttributeSet attrs) {

        this(context, attrs, 0);
    }

    public ComponentMentionUsers(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {

        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_mention_users, this, true);

        componentListView = (ComponentListView) findViewById(R.id.componentListView);
        textViewNoResultsFound = (TextView) findViewById(R.id.textViewNoResultsFound);
        textViewTypeAText = (TextView) findViewById(R.id.textViewTypeAText);

        if( !isInEditMode() ) {

            componentListView.setRefreshingTopEnabled(false);

            query = "";

            handler = new Handler();

            searchDelayer = new Runnable() {

                @Override
                public void run() {

                    performSearch(query);
                }
            };

            textViewNoResultsFound.setVisibility(GONE);
            textViewTypeAText.setVisibility(GONE);

            isGetNextChunkInProcess = false;
            isLastChunk = true;
            promiseSearch = null;

            arrayListAdapter = new ArrayList<>();

            //prepare adapter
            prepareAdapter();
        }
    }

    private void prepareAdapter() {

        baseAdapter = new BaseAdapter() {

            public int getViewTypeCount() {

                return 2;
            }

            // Every index past the last user is the progress row; with 3 users, positions 0 to 2
            // are users and 3 is the progress bar.
            public int getItemViewType(int position) {

                if(position <= arrayListAdapter.size()-1) {

                    return ITEM_TYPE_USER;

                } else {

                    return ITEM_TYPE_PROGRESSBAR;
                }
            }

            @Override
            public int getCount() {

                // The extra row is the trailing progress bar, so the count is at least 1 even when
                // there are no results.
                return arrayListAdapter.size() + 1;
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
            @SuppressWarnings("all")
            public View getView(int position, View convertView, ViewGroup parent) {

                int itemType = getItemViewType(position);

                // Views are created only when none is given for reuse; with two view types, a
                // reused view always matches itemType.
                if (convertView == null) {

                    switch (itemType) {

                        case ITEM_TYPE_USER:

                            convertView = new ComponentMentionUsersItem(parent.getContext());
                            break;

                        case ITEM_TYPE_PROGRESSBAR:

                            convertView = new ComponentMentionUsersProgressBar(parent.getContext());
                            break;
                    }
                }

                switch (itemType) {

                    case ITEM_TYPE_USER:

                        ComponentMentionUsersItem componentMentionUsersItem = (ComponentMentionUsersItem) convertView;

                        String userId = arrayListAdapter.get(position);

                        // Assumes the search has already cached this user's data; icon and
                        // firstName fall back to "" through optString when missing.
                        JSONObject response = DataAccessLayerUsers.getDataFromCache(userId);

                        String userIconUrl = response.optString("icon");
                        String userName = response.optString("firstName");

                        componentMentionUsersItem.setUserId(userId);
                        componentMentionUsersItem.setUserName(userName);
                        componentMentionUsersItem.setUserIconUrl("");
                        componentMentionUsersItem.setUserIconUrl(userIconUrl);

                        // A new listener replaces the one from the row's earlier binding, so a
                        // reused row reports its current user.
                        componentMentionUsersItem.setOnActionListener(new ComponentMentionUsersItem.OnActionListener() {
                            @Override
                            public void onClickUser(String userId) {
                                if(onActionListener != null) onActionListener.onClickUser(userId);
                            }
                        });
                        break;

                    case ITEM_TYPE_PROGRESSBAR:

                        ComponentMentionUsersProgressBar componentMentionUsersProgressBar = (ComponentMentionUsersProgressBar) convertView;

                        // The spinner shows only while a fetch runs and more results may follow;
                        // INVISIBLE keeps the row's height, so the list does not jump.
                        if(isGetNextChunkInProcess && !isLastChunk) {

                            componentMentionUsersProgressBar.setVisibility(View.VISIBLE);

                        } else {

                            componentMentionUsersProgressBar.setVisibility(View.INVISIBLE);
                        }

                        break;
                }

                return convertView;
            }
        };

        //set adapter
        componentListView.setAdapter(baseAdapter);

        //listeners
        componentListView.setOnActionListener(new ComponentListView.OnActionListener() {

            @Override
            public void onScrollStart() {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int topScrollItemIndex, int topScrollItemTop,
                    int bottomScrollItemIndex, int bottomScrollItemBottom, int scrollDirection) {

            }

            @Override
            public void onScrollStop() {

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScrollReachedTop() {

            }

            @Override
            public void onScrollReachedBottom() {

                // Paging happens only for a non-empty query with more chunks possible and no fetch
                // running.
                if(!isLastChunk && !isGetNextChunkInProcess && query.length() > 0) {

                    getNextChunk(false);
                }
            }

            @Override
            public void onRefreshTop() {

            }
        });
    }

    /**
     * The text is trimmed. The first call after an empty query searches at once (delay 0); later
     * calls wait 1100 ms after the latest call, because removeCallbacks drops the pending run.
     * Typing "a" then "ab" quickly searches "a" at once and "ab" 1100 ms after the second key.
     */
    public void performSearchSlowly(String strSearch) {

        String oldQuery = query;
        query = strSearch.trim();

        handler.removeCallbacks(searchDelayer);
        handler.postDelayed(searchDelayer, (oldQuery.length() == 0) ? 0 : SEARCH_DELAY);
    }

    /**
     * Unlike performSearchSlowly, the text is not trimmed here; paging restarts from offset 0 with
     * more chunks allowed.
     */
    public void performSearch(String strSearch) {

        query = strSearch;

        isGetNextChunkInProcess = false;
        isLastChunk = false;
        start = 0;
        textViewNoResultsFound.setVisibility(GONE);
        textViewTypeAText.setVisibility(GONE);

        if (query.length() == 0) {

            // Cancels any fetch in flight so that it cannot refill the list just emptied.
            if (promiseSearch != null) promiseSearch.cancel();

            arrayListAdapter.clear();

            //update data
            baseAdapter.notifyDataSetChanged();

            //no search has been done so show the search box text
            textViewTypeAText.setVisibility(VISIBLE);

        } else {

            UtilsDebug.logD(TAG, "perform search: " + strSearch);

            // isFirstSearch makes the response replace the current results instead of appending to
            // them.
            getNextChunk(true);

            //track search query
            UtilsTracking.sendGAEvent(context, "ui_action_DiscussionsSearchUsers", "SearchHit", query, 0);

            Bundle bundle = new Bundle();
            bundle.putString("SEARCH_STRING", query);
            UtilsTracking.sendFBEvent(context, "Search", bundle);
        }
    }

    private void getNextChunk(final boolean isFirstSearch) {

        if( !isGetNextChunkInProcess && !isLastChunk ) {

            isGetNextChunkInProcess = true;
            // Redraws now so that the progress row appears, since isGetNextChunkInProcess is true.
            baseAdapter.notifyDataSetChanged();
            UtilsDebug.logD(TAG, "get next chunk started");

            // A newer request cancels the previous chain, so only the latest query's results are
            // applied.
            if (promiseSearch != null) promiseSearch.cancel();

            // The first step takes two runnables: one starts the user search for query, start and
            // limit as they are when it runs, the other loads the current user's data. The next
            // step reads object[0] as the search response.
            promiseSearch = new Promise().then(new PromiseRunnableThen() {

                @Override
                public Object run(Object[] object) throws Exception {

                    Promise promise = BusinessLogicLayerSearchUsers.getNextChunk(query, start, limit);
                    promise.fulfill(null);

                    return promise;
                }

            },

            new PromiseRunnableThen() {

                @Override
                public Object run(Object[] object) throws Exception {

                    return DataAccessLayerUsers.getData(Globals.userId, true);
                }

            })

            .then(new PromiseRunnableThen() {

                @Override
                public Object run(final Object[] object) throws Exception {

                    // The response is a JSONObject whose users array holds objects with a userId;
                    // only the ids are kept.
                    JSONObject response = (JSONObject) object[0];
                    final JSONArray users = response.optJSONArray("users");

                    // context must be an Activity; the list and views are changed on its UI thread
                    // because this step may run elsewhere.
                    Activity activity = (Activity) context;
                    activity.runOnUiThread (new Runnable() {

                        public void run () {

                            // Old results are cleared only when the first chunk arrives, so they
                            // stay visible until then.
                            if(isFirstSearch) {

                                arrayListAdapter.clear();
                                componentListView.getListView().smoothScrollToPositionFromTop(0,0,0);

                                if(users.length() == 0) {

                                    //no results found
                                    textViewNoResultsFound.setVisibility(VISIBLE);

                                } else {
                                    //we have results
                                    textViewNoResultsFound.setVisibility(GONE);
                                }
                            }

                            if(users.length() > 0) {

                                for( int i = 0; i < users.length(); i++ ) {

                                    arrayListAdapter.add(users.optJSONObject(i).optString("userId"));
                                }

                                // With a limit of 15, a first chunk of 15 users moves start from 0
                                // to 15, and the next request begins at 15.
                                start += users.length();

                            } else {

                                // Only an empty chunk ends paging; a partial chunk, for example 7
                                // of 15, leaves isLastChunk false, so scrolling makes one more
                                // request, which returns empty.
                                isLastChunk = true;
                            }

                            // Cleared on the UI thread after the list is updated, so
                            // onScrollReachedBottom cannot start an overlapping fetch.
                            isGetNextChunkInProcess = false;

                            //update data
                            baseAdapter.notifyDataSetChanged();
                        }
                    });

                    return null;
                }
            }

            ).fulfill(null);

        } else {

            UtilsDebug.logD(TAG, "get next chunk not available");
        }
    }

    public void refreshData() {

        //update data
        baseAdapter.notifyDataSetChanged();
    }

    /**
     * Empties the list but leaves query, start and isLastChunk unchanged.
     */
    public void resetData() {

        arrayListAdapter.clear();

        //update data
        baseAdapter.notifyDataSetChanged();
    }

    /**
     * OnActionListener
     */
    public interface OnActionListener {

        void onClickUser(String userId);
    }

    public void setOnActionListener(OnActionListener onActionListener) {

        this.onActionListener = onActionListener;
    }
}
