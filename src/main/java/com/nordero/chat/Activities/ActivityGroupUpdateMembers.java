/*
 * Lets the user pick contacts to add to an existing group chat, whose id and current member list
 * arrive as Intent extras. Typing in the menu bar restarts a paged contact search: performSearch
 * resets the paging state and getNextChunk loads pages in a promise chain, then appends them on
 * the UI thread. Each page advances a name cursor, and searchId drops pages from a search that has
 * been replaced. Tapping a row toggles a chip in the selected-members strip, and
 * refreshScreenWithSelectedMembers re-derives each row's checked and enabled flags from the chips'
 * map and the existing members. Done sends the chips' user ids as an add-users chat update and
 * then closes the screen.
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
import com.nordero.chat.Components.groupAddMember.ComponentGroupAddMemberItem;
import com.nordero.chat.Components.groupAddMember.ComponentGroupAddMemberSelectedItem;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.listView.ComponentListViewBlank;
import com.nordero.chat.Components.listView.ComponentListViewLoading;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatUpdate;
import com.nordero.chat.DataAccessLayer.DataAccessLayerSearchContacts;
import com.nordero.chat.Misc.CustomScrollView;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Services.ServicePush;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsTracking;
import com.google.android.flexbox.FlexboxLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityGroupUpdateMembers extends Activity {
    private static final String TAG = "ActivityGroupUpdateMembers";

    private Context context;

    private RelativeLayout layoutMain = null;
    private ComponentMenuBar componentMenuBar = null;
    private ComponentListView componentListView = null;
    private TextView textViewNoResultsFound = null;
    private CustomScrollView scrollView = null;
    private FlexboxLayout layoutMembers = null;
    private RelativeLayout layoutScrollView = null;

    private BaseAdapter baseAdapter = null;
    private JSONArray adapterData = null;
    /**
     * Current group members keyed by userId; their rows are shown checked but cannot be toggled.
     */
    private JSONObject disabledUsers = null;

    /**
     * Chain of the chunk fetch in flight; a new search or page cancels it before starting another.
     */
    private Promise promiseGetData = null;
    /**
     * Doubles as an in-flight guard and an end-of-results flag: getNextChunk sets it before
     * fetching, and only a non-empty page clears it again.
     */
    private boolean isBottomReached = false;
    /**
     * Generation counter for searches; a page fetched under an older value is discarded when it
     * arrives.
     */
    private int searchId = 0;
    private String query = null;
    /**
     * Paging cursor: the nameLowerCase of the last loaded row, or empty for the first page.
     */
    private String from = null;
    private String chatId = null;

    /**
     * Checked users keyed by userId, each mapped to its row data; kept in step with the chips in
     * layoutMembers.
     */
    private JSONObject selectedUsers = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, which init calls
        // next.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Initialization
        init();
    }

    public void init() {
        // Get the activity instance
        context = this;

        // Inflate the layout
        setContentView(R.layout.activity_group_update_members);

        // Get the View objects
        layoutMain = findViewById(R.id.layoutMain);
        componentMenuBar = findViewById(R.id.componentMenuBar);
        componentListView = findViewById(R.id.componentListView);
        textViewNoResultsFound = findViewById(R.id.textViewNoResultsFound);
        scrollView = findViewById(R.id.scrollView);
        layoutMembers = findViewById(R.id.layoutMembers);
        layoutScrollView = findViewById(R.id.layoutScrollView);

        Utils.fixStatusBarHeight(context, layoutMain);

        // Get the chat id
        chatId = getIntent().getStringExtra("chatId");

        // Gets the list of users in the group that need to be disabled
        String strUsers = getIntent().getStringExtra("users");
        // The users extra is parsed into a keyed object so rows can be tested for membership with
        // a single lookup.
        JSONArray users = UtilsJSON.createJSONArray(strUsers);
        disabledUsers = UtilsJSON.JSONArrayToJSONObject(users);

        query = "";
        from = "";
        searchId = 0;
        isBottomReached = false;
        selectedUsers = new JSONObject();

        // The adapter must exist before the first search, because performSearch reads adapterData
        // and notifies baseAdapter.
        prepareMenuBar();
        prepareAdapter();

        // Search once at the start
        performSearch("", 0);

        // No chips exist yet, so this disables Done and shows the add-participants subtitle.
        updateMenuBarButtonsStatus();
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
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back is handled in layers: an open popup closes first, then search mode returns to the
        // buttons, and only then is the screen left.
        if(ComponentPopup.isVisible()) {
            ComponentPopup.hide();
        }
        else if(componentMenuBar.getLayoutType() == ComponentMenuBar.LayoutType.SEARCH) {
            componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.BUTTONS);
            // Clearing the query when leaving search mode keeps the search box from holding the
            // old text.
            if(componentMenuBar.getQuery().length() > 0) {
                componentMenuBar.setQuery("");
            }
        }
        else {
            UtilsTracking.sendGAEvent(context, "ui_action_UpdateGroup_AddMembers", "Back", "", 0);
            finish();
            UtilsGoToActivity.setActivityTransition(context);
        }
    }

    private void prepareMenuBar() {
        componentMenuBar.setSuggestionAdapter(null);
        componentMenuBar.setOnActionListenerSearch(new ComponentMenuBar.OnActionListenerSearch() {
            @Override
            public void OnPerformSearch(String queryText) {
                // The trimmed text becomes the query field inside performSearch, so the tracked
                // string has no outer spaces.
                String strSearch = queryText.trim();
                performSearch(strSearch, 0);

                UtilsTracking.sendGAEvent(context, "ui_action_UpdateGroup_AddMembers", "HitSearch", query, 0);
                Bundle parameters = new Bundle();
                parameters.putString("SEARCH_STRING", query);
                UtilsTracking.sendFBEvent(context, "Search", parameters);
            }
            @Override
            public void OnTextChanged(String queryText) {
                String strSearch = queryText.trim();
                // Each edit restarts the search from the first page, and the previous fetch is
                // cancelled.
                performSearch(strSearch, 0);
            }
            @Override
            public void OnSearchStarted() {
                // Track the search sign press
                UtilsTracking.sendGAEvent(context, "ui_action_UpdateGroup_AddMembers", "SearchSign", "", 0);
            }
            @Override
            public void OnSearchEnded() {
                componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.BUTTONS);
            }
        });

        componentMenuBar.setOnActionListenerButtons(new ComponentMenuBar.OnActionListenerButtons() {
            @Override
            public void onClickButton(String itemId) {
                if (itemId.equals("search")) {
                    onClickMenuBarButtonSearch();
                }
                else if (itemId.equals("done")) {
                    onClickMenuBarButtonDone();
                }
            }
        });
    }

    private void onClickMenuBarButtonSearch() {
        componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.SEARCH);
    }

    private void onClickMenuBarButtonDone() {
        // User ids are taken from the chips in their on-screen order; the local array shadows the
        // selectedUsers field.
        final JSONArray selectedUsers = new JSONArray();

        for(int index = 0; index < layoutMembers.getChildCount(); index++) {
            ComponentGroupAddMemberSelectedItem componentGroupAddMemberSelectedItem = (ComponentGroupAddMemberSelectedItem) layoutMembers.getChildAt(index);
            String userId = componentGroupAddMemberSelectedItem.getItemData().optString("userId");
            selectedUsers.put(userId);
        }

        new Promise().then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
                // Sends the add-users update for this chat and returns the server response, which
                // is then forwarded to this device's group-info push.
                JSONObject response = DataAccessLayerChatUpdate.getData(
                        chatId,
                        DataAccessLayerChatUpdate.ChatUpdateMethod.UPDATE_ADD_USERS,
                        selectedUsers);
                // The server pushes the change to the other members only; group info reloads it.
                ServicePush.sendPushToMyselfGroupInfo(TAG, response);

                return null;
            }
        }).then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
                // The update has finished at this point. The activity is closed on the UI thread
                // with the same transition as the back key.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                        UtilsGoToActivity.setActivityTransition(context);
                    }
                });
                return null;
            }
        }).fulfill(null);

        UtilsTracking.sendGAEvent(context, "ui_action_UpdateGroup_AddMembers", "Done", "", 0);
    }


    private void prepareAdapter() {
        // Pull-to-refresh is off; the list only grows by paging at the bottom.
        componentListView.setRefreshingTopEnabled(false);

        ComponentListViewLoading progressBarFooter = new ComponentListViewLoading(context);
        componentListView.addViewFooter(progressBarFooter);

        ((ComponentListViewLoading)componentListView.getViewFooter()).setVisible(false);
        isBottomReached = false;
        promiseGetData = null;

        adapterData = new JSONArray();
        baseAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // The row count is the length of whatever array adapterData holds now, so
                // replacing the array and notifying redraws the whole list.
                int count = adapterData.length();
                return count;
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                View result;

                if (view instanceof ComponentListViewLoading || view instanceof ComponentListViewBlank) {
                    // A recycled loading or blank view is replaced by a blank view
                    result = new ComponentListViewBlank(viewGroup.getContext());
                }
                else {
                    // We use the origin one if we are recycling this view
                    if (view == null) {
                        view = new ComponentGroupAddMemberItem(viewGroup.getContext());
                    }

                    // A recycled member row is reused. Its old data is reset and the current row's
                    // data set, so no state from a former position is kept.
                    ComponentGroupAddMemberItem componentGroupAddMemberItem = (ComponentGroupAddMemberItem) view;
                    JSONObject item = adapterData.optJSONObject(i);

                    componentGroupAddMemberItem.setOrigin("UpdateGroup");
                    componentGroupAddMemberItem.setGoogleAnalyticsCategory("ui_action_UpdateGroup_AddMembers");
                    componentGroupAddMemberItem.setSearchBar(componentMenuBar);

                    // We will reset and set the data here instead of ComponentGroupAddMemberItem class is
                    // because if we reset it there, there will be visual bugs in case view is being
                    // recycled
                    componentGroupAddMemberItem.resetItemData();
                    componentGroupAddMemberItem.setItemData(item);
                    // The listener is replaced on every bind, so a tap always reports the data of
                    // the row now shown.
                    componentGroupAddMemberItem.setOnActionListener(new ComponentGroupAddMemberItem.OnActionListener() {
                        @Override
                        public void onClick(JSONObject itemData) {
                            onClickMember(itemData);
                        }
                    });

                    result = view;
                }

                return result;
            }
        };
        componentListView.setAdapter(baseAdapter);
        componentListView.setOnActionListener(new ComponentListView.OnActionListener() {
            @Override
            public void onScrollReachedBottom() {
                // Reaching the bottom asks for the next page at once. getNextChunk returns early
                // if a fetch is running or the last page was empty.
                getNextChunk(0);
            }

            @Override
            public void onRefreshTop() {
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
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int rawScrollY, int rawScrollRange, int rawVisibleScrollRange, int computedScrollY, int deltaScrollY) {
            }
        });
    }

    public void clearSearch() {
        // Holds the same class lock as performSearch while the paging state is reset.
        synchronized (ActivityGroupAddMembers.class) {
            // Stops getNextChunk()
            if (promiseGetData != null) {
                promiseGetData.cancel();
            }

            query = "";
            from = "";

            // Increase the search id, to loosely cancel any pending call not attached to the promiseGetData
            searchId++;

            adapterData = new JSONArray();
            baseAdapter.notifyDataSetChanged();
            textViewNoResultsFound.setVisibility(View.GONE);
            componentListView.smoothScrollToPositionFromTop(0, 0, 0);
        }
    }

    public void performSearch(String strSearch, final long delay) {
        synchronized (ActivityGroupAddMembers.class) {
            // Stops getNextChunk()
            if (promiseGetData != null) {
                promiseGetData.cancel();
            }

            // Clearing the flag lets the getNextChunk call below pass its guard for the new query.
            isBottomReached = false;
            query = strSearch;
            // Empty from when a new search is started
            from = "";

            // Increase the search id, so results of pending chunks are ignored
            searchId++;

            textViewNoResultsFound.setVisibility(View.GONE);

            // The list is only replaced and scrolled to the top when it has rows, which avoids a
            // needless redraw on an empty list.
            if (adapterData.length() > 0) {
                adapterData = new JSONArray();
                baseAdapter.notifyDataSetChanged();

                componentListView.smoothScrollToPositionFromTop(0, 0, 0);
            }
        }

        // Fetch the first chunk of the new search
        getNextChunk(delay);
    }

    private void getNextChunk(final long delay) {
        // Captured before any work so the UI step can tell whether a newer search started
        // meanwhile. For example, a fetch begun at id 3 is dropped if typing has moved the id to
        // 4.
        final int currentSearchId = searchId;

        // Only one fetch passes this check until a result resets the flag; for example, repeated
        // bottom-reached events while a page loads all return here.
        if(!isBottomReached) {
            isBottomReached = true;
        }
        else {
            return;
        }

        if(promiseGetData != null) {
            promiseGetData.cancel();
        }

        ComponentListViewLoading componentListViewLoadingFooter = (ComponentListViewLoading) componentListView.getViewFooter();

        componentListViewLoadingFooter.setVisible(true);
        // Notifying makes the list redraw so the footer change becomes visible.
        baseAdapter.notifyDataSetChanged();

        promiseGetData = new Promise().then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
                SystemClock.sleep(delay);
                return null;
            }
        }).then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
                // Requests user contacts after the current cursor, and the next step reads this
                // call's result from arg[0] as a JSONObject.
                Promise promise = BusinessLogicLayerSearchContacts.getNextChunk(query, "" + from, DataAccessLayerSearchContacts.Type.USERS);
                promise.fulfill(null);
                return promise;
            }
        }).then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
                JSONObject data = (JSONObject) arg[0];
                final JSONArray dataArray = data.optJSONArray("data");
                // The existing rows are copied through their JSON text so new rows are appended to
                // a copy and the live adapterData stays as it is until the UI step.
                JSONArray adapterDataTemp = new JSONArray(adapterData.toString());

                for(int index = 0; index < dataArray.length(); index++) {
                    JSONObject item = dataArray.optJSONObject(index);
                    adapterDataTemp.put(item);
                }

                Object[] parameters = new Object[2];
                parameters[0] = adapterDataTemp;
                // The page size is passed on with the merged list, because paging stops on an
                // empty page, not on an empty list.
                parameters[1] = dataArray.length();
                return parameters;
            }
        }).then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
                Object[] arguments = (Object[]) arg[0];
                final JSONArray adapterDataTemp = (JSONArray)arguments[0];
                final int dataLength = (int)arguments[1];

                Activity activity = (Activity) context;

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // If this is not true, it means the search has changed and any result we
                        // get right now are no longer useful for the user
                        if(currentSearchId == searchId) {
                            adapterData = adapterDataTemp;
                            baseAdapter.notifyDataSetChanged();

                            if(adapterData.length() > 0) {
                                // The cursor becomes the last row's nameLowerCase; for example, if
                                // the last row is "maria", the next page is requested from
                                // "maria".
                                from = adapterData.optJSONObject(adapterData.length() - 1).optString("nameLowerCase");
                            }

                            // The no-results text depends on the merged list, so an empty later
                            // page still leaves earlier rows showing.
                            if (adapterData.length() == 0) {
                                textViewNoResultsFound.setVisibility(View.VISIBLE);
                            }
                            else {
                                textViewNoResultsFound.setVisibility(View.GONE);
                            }

                            ComponentListViewLoading componentListViewLoadingFooter = (ComponentListViewLoading) componentListView.getViewFooter();
                            componentListViewLoadingFooter.setVisible(false);

                            // For example, a page of 20 rows clears the flag and allows another
                            // fetch; a page of 0 rows sets it and stops further paging.
                            isBottomReached = (dataLength == 0);

                            // New rows have no checked or enabled flags yet, so they are derived
                            // from the chips and existing members.
                            refreshScreenWithSelectedMembers();
                        }
                    }
                });

                return null;
            }
        }).fulfill(null);
    }

    private void updateMenuBarButtonsStatus() {
        // Done is enabled only while at least one chip is present.
        boolean isEnabled = layoutMembers.getChildCount() > 0;
        componentMenuBar.setButtonEnabled("done", isEnabled);

        if(layoutMembers.getChildCount() == 0) {
            String subTitle = getResources().getString(R.string.activity_group_add_members_add_participants);
            componentMenuBar.setSubTitle(subTitle);
            // With no chips, the strip collapses to zero height over 300 ms.
            Utils.performAnimationCollapseView(layoutScrollView, 0, 300, null);
        }
        else {
            String subTitle = getResources().getString(R.string.activity_group_update_members_number_of_selected_members);
            // The placeholder is replaced by the chip count; for example, three chips put "3" in
            // place of %%numberOfSelectedMembers%%.
            subTitle = subTitle.replaceAll("%%numberOfSelectedMembers%%", "" + layoutMembers.getChildCount());
            componentMenuBar.setSubTitle(subTitle);
        }
    }


    private void onClickMember(JSONObject itemData) {
        // Rows without the flag count as enabled, and existing members, which are disabled, ignore
        // taps.
        boolean isEnabled = itemData.optBoolean("isEnabled", true);

        if(isEnabled) {
            boolean isChecked = itemData.optBoolean("isChecked", false);
            // A tap toggles the row: a checked row is unchecked and an unchecked row is checked.
            setMemberChecked(itemData, !isChecked);
        }
    }

    private void setMemberChecked(JSONObject item, boolean isChecked) {
        // The userId is the key in selectedUsers and is matched against each chip when one is
        // removed.
        String userId = item.optString("userId");

        if(isChecked) {
            UtilsJSON.JSONObjectPut(selectedUsers, userId, item);
        }
        else {
            selectedUsers.remove(userId);
        }

        if(!isChecked) {
            // Only the first chip with this userId is removed, and the loop stops there.
            for(int index = 0; index < layoutMembers.getChildCount(); index++) {
                ComponentGroupAddMemberSelectedItem componentGroupAddMemberSelectedItem = (ComponentGroupAddMemberSelectedItem) layoutMembers.getChildAt(index);
                String currentUserId = componentGroupAddMemberSelectedItem.getItemData().optString("userId");
                if(userId.equals(currentUserId)) {
                    layoutMembers.removeView(componentGroupAddMemberSelectedItem);
                    break;
                }
            }
        }
        else {
            // A new chip holds the row's data; its close action unchecks the user through this
            // same method, so the map and chips stay in step.
            ComponentGroupAddMemberSelectedItem componentGroupAddMemberSelectedItem = new ComponentGroupAddMemberSelectedItem(context);
            componentGroupAddMemberSelectedItem.resetItemData();
            componentGroupAddMemberSelectedItem.setItemData(item);
            componentGroupAddMemberSelectedItem.setOnActionListener(new ComponentGroupAddMemberSelectedItem.OnActionListener() {
                @Override
                public void onClose(JSONObject itemData) {
                    setMemberChecked(itemData, false);
                    UtilsTracking.sendGAEvent(context, "ui_action_UpdateGroup_AddMembers", "RemoveMember", "", 0);
                }
            });
            layoutMembers.addView(componentGroupAddMemberSelectedItem);

            // The strip expands over 300 ms each time a member is added.
            Utils.performAnimationExpandView(layoutScrollView, 0, 300, null);
            UtilsTracking.sendGAEvent(context, "ui_action_UpdateGroup_AddMembers", "AddMember", "", 0);
        }

        // Row flags are re-derived after every change, so the list shows the new check state.
        refreshScreenWithSelectedMembers();
    }

    private void refreshScreenWithSelectedMembers() {
        // Each row's checked flag follows selectedUsers. Existing members are then forced to
        // checked and disabled, which overrides the selection.
        for(int index = 0; index < adapterData.length(); index++) {
            JSONObject item = adapterData.optJSONObject(index);
            String userId = item.optString("userId");

            // Selected
            if(selectedUsers.opt(userId) != null) {
                UtilsJSON.JSONObjectPut(item, "isChecked", true);
            }
            // Not selected
            else {
                UtilsJSON.JSONObjectPut(item, "isChecked", false);
            }

            // Disabled
            if(disabledUsers.opt(userId) != null) {
                UtilsJSON.JSONObjectPut(item, "isEnabled", false);
                UtilsJSON.JSONObjectPut(item, "isChecked", true);
            }
            // enabled
            else {
                UtilsJSON.JSONObjectPut(item, "isEnabled", true);
            }
        }

        // Scroll the selected members to the end and refresh the menu bar once laid out
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
                updateMenuBarButtonsStatus();
            }
        });
        baseAdapter.notifyDataSetChanged();
    }
}
