/*
 * Shows a list of blocked users loaded through BusinessLogicLayerBlockedUsers, filling each row's
 * name and icon from the DataAccessLayerUsers cache. init builds the views and adds a loading
 * footer. prepareAdapter then wires an adapter over the response array, and refreshData starts the
 * first load. refreshData runs a two-step Promise chain; on the UI thread it swaps in the new
 * array, hides the indicators and clears promise, and that field is what keeps loads from
 * overlapping. Pull-to-refresh and an unblock action on a row both call refreshData again.
 */
package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.nordero.chat.BusinessLogicLayer.BusinessLogicLayerBlockedUsers;
import com.nordero.chat.Components.blockedUsers.ComponentBlockedUserItem;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.listView.ComponentListViewBlank;
import com.nordero.chat.Components.listView.ComponentListViewLoading;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.popups.ComponentPopupBlockUnblockUser;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityBlockedUsers extends Activity {
    private static final String TAG = "ActivityBlockedUsers";

    private Context context;
    private RelativeLayout layoutMain;
    private ComponentMenuBar componentMenuBar;
    private ComponentListViewLoading progressBarFooter;
    private ComponentListView componentListView;

    private BaseAdapter baseAdapter;
    /**
     * Non-null while a load is running; refreshData does nothing until the chain sets it back to
     * null.
     */
    private Promise promise;
    /**
     * Backing array for the adapter; each load replaces it as a whole and never appends to it.
     */
    private JSONArray response;
    /**
     * Picks which indicator the next load shows: true uses the list's top refresh spinner, false
     * uses the footer progress view.
     */
    private boolean isRefreshTop;
    private boolean isRefreshBottom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        init();
    }

    public void init() {
        context = this;
        setContentView(R.layout.activity_blocked_users);

        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        componentMenuBar = (ComponentMenuBar) findViewById(R.id.componentMenuBar);
        componentListView = (ComponentListView) findViewById(R.id.componentListView);

        Utils.fixStatusBarHeight(context, layoutMain);

        // The footer is added once here and is only toggled visible or hidden afterwards by
        // refreshData.
        progressBarFooter = new ComponentListViewLoading(context);
        componentListView.addViewFooter(progressBarFooter);

        isRefreshTop = false;
        isRefreshBottom = false;

        // Must run before refreshData, which needs promise set to null and baseAdapter created to
        // start and finish a load.
        prepareAdapter();
        refreshData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds every visible row, so names and icons are read again from the user cache on
        // return to the screen.
        baseAdapter.notifyDataSetChanged();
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
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (ComponentPopup.isVisible()) {
            ComponentPopup componentPopup = ComponentPopup.getInstance();
            // Only this popup type gets its first-button handler run before being hidden; any
            // other popup is just hidden.
            if (componentPopup instanceof ComponentPopupBlockUnblockUser) {
                ((ComponentPopupBlockUnblockUser) componentPopup).callOnClickButton1();
            }
            ComponentPopup.hide();
        } else {
            finish();
            UtilsGoToActivity.setActivityTransition(context);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    private void prepareAdapter() {
        promise = null;
        response = new JSONArray();
        baseAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return response.length();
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
                View result;

                // Only a null view or one that is neither a loading nor a blank view is bound as a
                // user row.
                if (!(convertView instanceof ComponentListViewLoading) && !(convertView instanceof ComponentListViewBlank)) {
                    if (convertView == null) {
                        convertView = new ComponentBlockedUserItem(parent.getContext());
                    }

                    ComponentBlockedUserItem componentBlockedUserItem = (ComponentBlockedUserItem) convertView;
                    // Clears the recycled view first, so a row whose user is missing from the
                    // cache is left empty rather than showing the previous user.
                    componentBlockedUserItem.resetData();

                    // The entry only supplies "userId"; name and icon come from the cache lookup
                    // below, and nothing is set when that lookup returns null.
                    JSONObject object = response.optJSONObject(position);

                    String userId = object.optString("userId");
                    JSONObject jsonObjectFromCache = DataAccessLayerUsers.getDataFromCache(userId);

                    if (jsonObjectFromCache != null) {
                        String icon = jsonObjectFromCache.optString("icon");
                        String firstName = jsonObjectFromCache.optString("firstName");

                        componentBlockedUserItem.setOriginClickAnalytics("BlockedUsersScreen", "");
                        componentBlockedUserItem.setUserId(userId);
                        componentBlockedUserItem.setUserIconUrl("");
                        componentBlockedUserItem.setUserIconUrl(icon);
                        componentBlockedUserItem.setUserName(firstName);
                        componentBlockedUserItem.setOnActionListener(new ComponentBlockedUserItem.OnActionListener() {
                            @Override
                            public void onActionUnblock(String userId) {
                                // Any unblock reloads the whole list rather than removing the
                                // single row, so the adapter always mirrors the latest server
                                // array.
                                refreshData();
                            }
                        });
                    }

                    result = convertView;
                } else {
                    result = new ComponentListViewBlank(parent.getContext());
                }

                return result;
            }
        };
        componentListView.setAdapter(baseAdapter);
        componentListView.setOnActionListener(new ComponentListView.OnActionListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int onScrollAbsView, int maxOnScrollAbsView, int widthScroll, int onScrollView, int maxOnScrollView) {

            }

            @Override
            public void onScrollStart() {

            }

            @Override
            public void onScrollStop() {

            }

            @Override
            public void onScrollReachedTop() {

            }

            @Override
            public void onScrollReachedBottom() {

            }

            @Override
            public void onRefreshTop() {
                // Set before calling refreshData so the top spinner is shown instead of the
                // footer; if a load is already running, the flag stays set until that load clears
                // it.
                isRefreshTop = true;
                refreshData();
            }
        });
    }

    private void refreshData() {
        // Calls made while a load is in progress are dropped rather than queued.
        if (promise == null) {

            if (isRefreshTop) {
                componentListView.setRefreshingTop(true);
            } else {
                progressBarFooter.setVisible(true);
            }

            promise = new Promise()
                    .then(new PromiseRunnableThen() {
                        @Override
                        public Object run(Object[] arg) throws Exception {
                            // This local promise shadows the field; it is fulfilled with null to
                            // start the fetch and returned as this step's result.
                            Promise promise = BusinessLogicLayerBlockedUsers.getData();
                            promise.fulfill(null);
                            return promise;
                        }
                    })
                    .then(new PromiseRunnableThen() {
                        @Override
                        public Object run(Object[] arg) throws Exception {
                            // The next step reads its first argument as the JSONArray of entries,
                            // each expected to hold a "userId".
                            final JSONArray responseTemp = (JSONArray) arg[0];
                            // The adapter's array and the views are changed only on the UI thread,
                            // and promise is cleared last so a new load can start only after the
                            // list has been updated.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    response = responseTemp;

                                    componentListView.setRefreshingTop(false);
                                    progressBarFooter.setVisible(false);

                                    isRefreshTop = false;
                                    isRefreshBottom = false;

                                    baseAdapter.notifyDataSetChanged();
                                    promise = null;
                                }
                            });
                            return null;
                        }
                    }).fulfill(null);
        }
    }
}
