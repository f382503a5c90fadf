/*
 * Shows a searchable, paged list of users and contacts from which a one-to-one chat is started.
 * init binds the views, builds the menu bar and list, then either searches at once or waits for
 * the READ_CONTACTS permission result. performSearch resets the shared search state (query,
 * offset, searchId, adapter array) and calls getNextChunk. getNextChunk runs a background Promise
 * chain: optional delay, optional contact sync, fetch of one chunk, then row building. It applies
 * the result on the UI thread only if searchId has not changed since the chunk started. Scrolling
 * to the bottom loads the next chunk, and tapping a row opens the chat and finishes with
 * RESULT_CODE_GO_BACK.
 */
package com.nordero.chat.Activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.BusinessLogicLayer.BusinessLogicLayerContactsSync;
import com.nordero.chat.BusinessLogicLayer.BusinessLogicLayerSearchContacts;
import com.nordero.chat.Components.chatCreate.ComponentChatCreateUserItem;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.listView.ComponentListViewData;
import com.nordero.chat.Components.listView.ComponentListViewLoading;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.popups.ComponentPopupGeneral;
import com.nordero.chat.DataAccessLayer.DataAccessLayerSearchContacts;
import com.nordero.chat.Misc.RequestCodes;
import com.nordero.chat.Misc.ResultCodes;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableReject;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsPermissions;
import com.nordero.chat.Utils.UtilsTheme;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityChatCreate extends Activity {
    /**
     * The anonymous Object subclass's enclosing class is this activity, so TAG is the simple name
     * "ActivityChatCreate".
     */
    private static final String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();

    // * +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // *
    // *
    // * MEMBER VARIABLES
    // *
    // *
    // * +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    // ^ Context
    private Context context;

    // ^ Layouts
    private RelativeLayout layoutMain;
    private ComponentMenuBar componentMenuBar;
    private ComponentListViewData componentListViewData;
    private TextView textViewNoResultsFound;

    // ^ Data
    private String query;
    /**
     * Offset of the next chunk, sent to the search layer as a decimal string; it grows by the
     * number of items each applied chunk returned.
     */
    private int start;
    /**
     * Array shown by the list; getNextChunk builds a new array and swaps it in on the UI thread
     * instead of changing this one off it.
     */
    private JSONArray adapterData;
    /**
     * Number of items initAdapterData puts in front of any results; the "no results" text shows
     * when the list holds no more than this.
     */
    private int minDataItemsCount;
    /**
     * Gate for getNextChunk with two meanings: true while a chunk is loading, and true after a
     * chunk came back empty (end of results). Only performSearch, step 5 or the reject handler
     * clear it.
     */
    private boolean isBottomReached;
    /**
     * Chain of the chunk currently loading; it is cancelled before any new chain or reset.
     */
    private Promise promiseData;
    /**
     * Generation counter raised by every reset; async steps compare it with the value they
     * captured to drop stale results. Example: a search for "an" runs as id 3, typing "ann" raises
     * it to 4, so the late id-3 result is ignored.
     */
    private int searchId;



    // * +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // *
    // *
    // * ACTIVITY LIFECYCLE
    // *
    // *
    // * +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // |
    // | ONCREATE AND PRIVATE METHODS
    // |
    // | onCreate: wird beim Erstellen aufgerufen
    // |
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // All setup, including the first search or the permission request, happens in init.
        init();

    }

    // *******************************************************************************************
    // *
    // * INIT
    // *
    // *******************************************************************************************
    public void init(){
        // Stored before the helper calls below, which all receive it.
        context = this;

        // ^ Hide android default title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // ^ Load theme
        UtilsTheme.loadTheme(context);

        // ^ Load layout from xml
        setContentView(R.layout.activity_chat_create);

        // ^ Bind layout elements
        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        componentMenuBar = (ComponentMenuBar) findViewById(R.id.componentMenuBar);
        componentListViewData = (ComponentListViewData) findViewById(R.id.componentListViewData);
        textViewNoResultsFound = (TextView) findViewById(R.id.textViewNoResultsFound);

        // ^ Fit layout manually if soft keyboard floats over
        Utils.makeBottomLayoutFloatOverSoftKeyboard(context, layoutMain);

        // & Fix status bar height
        Utils.fixStatusBarHeight(context, layoutMain);


        // * Init standard values
        query = "";
        start = 0;
        searchId = 0;
        isBottomReached = false;

        // Both must run before any search: getNextChunk and performSearch use the list footer that
        // prepareAdapter adds.
        prepareMenuBar();
        prepareAdapter();

        // ^ Check permissions
        String[] permissionsMissing = UtilsPermissions.getNeededPermissions(context, Manifest.permission.READ_CONTACTS);
        // A null or empty list means nothing is missing, so the first search runs now without a
        // contact sync.
        if(permissionsMissing==null || permissionsMissing.length <= 0){
            performSearch("", 0, false);
        } else {
            // The first search is deferred to onRequestPermissionsResult.
            UtilsPermissions.requestPermissions((Activity)context, permissionsMissing, RequestCodes.REQUEST_CODE_PERMISSIONS_CONTACTS);
        }

    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onPause(){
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

    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // |
    // | BACK BUTTON
    // |
    // | onBackPressed: called when the hardware back button was pressed
    // |
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    @Override
    public void onBackPressed() {

        // * Determine which popup is open, track it and hide it
        if(ComponentPopup.isVisible()){

            // Order of handling: an open popup is closed first, then an open search layout, and
            // only otherwise is the activity finished.
            ComponentPopup componentPopup = ComponentPopup.getInstance();
            if(componentPopup instanceof ComponentPopupGeneral){
                String title = ((ComponentPopupGeneral)componentPopup).getPopupTitle();
                // The popup title is matched against the localized strings to pick the tracking
                // event; other popups are hidden untracked.
                if(title.equals(getResources().getString(R.string.messages_info_private_title))){
                    UtilsTracking.sendGAEvent(context, "ui_action_PrivateGroupInfoPopup", "Back", "", 0);
                } else if(title.equals(getResources().getString(R.string.messages_info_public_title))){
                    UtilsTracking.sendGAEvent(context, "ui_action_PublicGroupInfoPopup", "Back", "", 0);
                }
            }

            ComponentPopup.hide();
            return;
        }

        if(componentMenuBar.getLayoutType() == ComponentMenuBar.LayoutType.SEARCH){
            componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.BUTTONS);
            // Leaving search mode also empties a non-empty query.
            if(componentMenuBar.getQuery().length() > 0){
                componentMenuBar.setQuery("");
            }
            return;
        }


        finish();
        UtilsGoToActivity.setActivityTransition(context);
    }

    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // |
    // | GO BACK
    // |
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    private void finish(int resultCode){
        // Set before finishing so the starting activity receives this code in its
        // onActivityResult.
        setResult(resultCode);
        finish();
        UtilsGoToActivity.setActivityTransition(context);
    }


    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // |
    // | ON RECEIVE DATA FROM OTHER ACTIVITIES
    // |
    // | onActivityResult: receives result codes from other activities started with startActivityForResult()
    // |
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){

        super.onActivityResult(requestCode, resultCode, data);
        // Passes the go-back request up the stack by setting the same result. onBackPressed may
        // first only close a popup or the search layout instead of finishing.
        if(resultCode == ResultCodes.RESULT_CODE_GO_BACK){
            setResult(ResultCodes.RESULT_CODE_GO_BACK);
            onBackPressed();
        }
    }

    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // |
    // | ON PERMISSIONS RESULT
    // |
    // | onRequestPermissionsResult: receives result of requested permissions
    // |  requestCode: requestCode from requestPermissions call
    // |  permissions: array of strings of permissions requested
    // |  grantResults: array of integers of results from permission requests
    // |
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == RequestCodes.REQUEST_CODE_PERMISSIONS_CONTACTS){
            String[] permissionsMissing = UtilsPermissions.getNeededPermissions(context, Manifest.permission.READ_CONTACTS);
            // The sync flag is true only when the check returns a non-null, empty array. The
            // search runs whether or not the permission was granted.
            performSearch("", 0, permissionsMissing != null && permissionsMissing.length == 0);
        }

        // ^ Send Google Analytics event for RunTime Permissions
        UtilsTracking.sendRunTimePermissionsTracking(context, permissions, grantResults, "1x1CreateChat");
    }

    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // |
    // | PREPARE MENUBAR, ADAPTER
    // |
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    // *******************************************************************************************
    // *
    // * PREPARE MENUBAR
    // * prepares the ComponentMenuBar
    // *
    // *******************************************************************************************
    private void prepareMenuBar(){

        componentMenuBar.setSuggestionAdapter(null);


        // ^ Prepare ComponentMenuBar for searching
        componentMenuBar.setOnActionListenerSearch(new ComponentMenuBar.OnActionListenerSearch() {

            @Override
            public void OnPerformSearch(String query) {
                // The parameter shadows the field. performSearch stores this trimmed value in the
                // field, so the tracking calls below, which run after it, send the trimmed query.
                query = query.trim();
                performSearch(query, 0, false);

                // ^ Tracking Google Analytics
                UtilsTracking.sendGAEvent(context, "ui_action_1x1Chat", "HitSearch", ActivityChatCreate.this.query, 0);

                // ^ Tracking Facebook Events
                Bundle parameters = new Bundle();
                parameters.putString("SEARCH_STRING", ActivityChatCreate.this.query);
                UtilsTracking.sendFBEvent(context, "Search", parameters);
            }

            @Override
            public void OnTextChanged(String query) {
                query = query.trim();
                // Every text change restarts the search from offset 0; the previous chain is
                // cancelled inside performSearch.
                performSearch(query, 0, false);
            }

            @Override
            public void OnSearchStarted() {
                // ^ Tracking Google Analytics
                UtilsTracking.sendGAEvent(context, "ui_action_1x1Chat", "SearchSign", "", 0);
            }

            @Override
            public void OnSearchEnded() {
                componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.BUTTONS);
            }
        });


        // ^ Prepare ComponentMenubarButtons: search button toggles the search layout
        componentMenuBar.setOnActionListenerButtons(new ComponentMenuBar.OnActionListenerButtons() {

            @Override
            public void onClickButton(String id) {

                // Only the "search" button id is handled; it toggles between the button and search
                // layouts.
                if(id.equals("search")){

                    if(componentMenuBar.getLayoutType() == ComponentMenuBar.LayoutType.BUTTONS){
                        componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.SEARCH);
                    } else {
                        componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.BUTTONS);
                    }

                }

            }

        });

    } // ) END prepareMenuBar

    // *******************************************************************************************
    // *
    // * PREPARE ADAPTER
    // * prepares the adapter data
    // *
    // *******************************************************************************************
    private void prepareAdapter(){

        // ^ Set member variables
        promiseData = null;
        isBottomReached = false;
        adapterData = new JSONArray();
        initAdapterData(adapterData);
        // Taken after initAdapterData so it counts only its fixed items.
        minDataItemsCount = adapterData.length();
        // Pull-to-refresh at the top is disabled.
        componentListViewData.getComponentListView().setRefreshingTopEnabled(false);

        // ^ Add footer
        ComponentListViewLoading componentListViewLoadingFooter = new ComponentListViewLoading(context);
        componentListViewData.addViewFooter(componentListViewLoadingFooter);
        // Footer is the loading row: getNextChunk shows it while a chunk loads, and step 5 or the
        // reject handler hide it.
        componentListViewData.getViewFooter().setVisibility(View.INVISIBLE);

        // ^ Set adapter data
        componentListViewData.setAdapterData(adapterData);
        componentListViewData.notifyDataSetChanged();

        // ^ Set actions
        // ^ Listener for scrolling
        componentListViewData.getComponentListView().setOnActionListener(new ComponentListView.OnActionListener() {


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
                // Paging: loads the next chunk of the current query with no delay and no contact
                // sync. Repeated bottom events return early while isBottomReached is true.
                getNextChunk(0, false);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int scrollHeight, int scrollState, int scrollStopMinTime, int scrollBottomMinY, int scrollBottomMinYOverList) {

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onRefreshTop() {


            }
        });


        // ^ Listener for clicks
        componentListViewData.setOnActionListenerClick(new ComponentListViewData.OnActionListenerClick() {

            // *******************************************************************************************
            // *
            // * ON CLICK
            // *
            // * click on ComponentListViewData elements
            // * data: JSONObject containing keys:
            // ^  - action: String that names the clicked component layout (e.g. chatCreateUserItemLayout)
            // ^  - itemData: JSONObject containing data stored in this item (like userId)
            // +++++++++++++++++++++++++++++++++++++++++++++++++++
            @Override
            public void onClick(JSONObject data) {

                // Rows carry their layout name under "action" and their fields under "itemData";
                // only user item rows react.
                String action = data.optString("action", "");
                JSONObject itemData = data.optJSONObject("itemData");


                // ^ Single chat user item clicked
                if(action.equals("chatCreateUserItemLayout")){

                    // ^ Click on new single chat
                    onClickNewSingleChat(itemData);

                }

            }


            @Override
            public void onLongClick(JSONObject data) {
            }
        });

    } // ) END prepareAdapter

    public void clearSearch(){

        // Uses the same class-level lock as performSearch, so the two resets never interleave.
        synchronized (ActivityChatCreate.class){

            // * Cancel promise
            if(promiseData != null){
                promiseData.cancel();
            }

            // * Init members
            query = "";
            start = 0;
            // Raising the id makes any chunk still in flight discard its result, and no new chunk
            // is started here.
            searchId++;
            adapterData = new JSONArray();
            initAdapterData(adapterData);

            // * Update listView
            componentListViewData.setAdapterData(adapterData);
            componentListViewData.notifyDataSetChanged();

            textViewNoResultsFound.setVisibility(View.GONE);
            // Hidden because the cancelled chain will not reach step 5 or the reject handler for
            // the old search.
            componentListViewData.getViewFooter().setVisibility(View.INVISIBLE);
            componentListViewData.getComponentListView().getListView().setSelection(0);
        }

    }

    public void performSearch(String query, long delay, boolean isSendContactsNeeded){

        // Cancel and reset happen under one lock; the new fetch starts after the lock is released.
        synchronized (ActivityChatCreate.class){

            // * Cancel promise
            if(promiseData != null){
                promiseData.cancel();
            }

            // * Init members
            isBottomReached = false;
            ActivityChatCreate.this.query = query;
            start = 0;
            // Invalidates any result of the previous search; its step 5 sees a different id and
            // returns early.
            searchId++;
            adapterData = new JSONArray();
            initAdapterData(adapterData);

            // * Update listView
            componentListViewData.setAdapterData(adapterData);
            componentListViewData.notifyDataSetChanged();
            // Scrolls back to the first row for the new result set.
            componentListViewData.getComponentListView().getListView().setSelection(0);
            textViewNoResultsFound.setVisibility(View.GONE);
        }

        // delay is in milliseconds, slept in step 1; every caller in this class passes 0.
        getNextChunk(delay, isSendContactsNeeded);
    }

    private void getNextChunk(long delay, boolean isSendContactsNeeded){

        // * Save member variables to local memory (thus actions can happen while a search takes place)
        final int currentSearchId = searchId;

        // * Return if any search in progress
        if(isBottomReached){
            return;
        }
        // Set before the request starts so a second bottom-reached event cannot start a parallel
        // load. Step 5 or a failure resets it; performSearch clears it for a new query.
        isBottomReached = true;

        // * Cancel any search promise in progress
        if(promiseData != null){
            promiseData.cancel();
        }

        // Shows the loading footer until the chunk is applied or fails.
        componentListViewData.getViewFooter().setVisibility(View.VISIBLE);
        componentListViewData.notifyDataSetChanged();

        // * Fulfill promise in background
        promiseData = new Promise().then(new PromiseRunnableThen() {

            // ^ -------------------------------------
            // ^ Step 1: Timeout
            // ^ -------------------------------------
            @Override
            public Object run(Object[] input) throws Exception {
                SystemClock.sleep(delay);
                return null;
            }

        }).then(new PromiseRunnableThen() {

            // ^ -------------------------------------
            // ^ Step 2: Get contacts sync
            // ^ -------------------------------------
            @Override
            public Object run(Object[] input) throws Exception {
                // Without the flag, no contact sync runs; step 3 does not read this step's result
                // either way.
                if (!isSendContactsNeeded) return null;


                return BusinessLogicLayerContactsSync.getData(context);
            }

        }).then(new PromiseRunnableThen() {

            // ^ -------------------------------------
            // ^ Step 3: Get search results
            // ^ -------------------------------------
            @Override
            public Object run(Object[] input) throws Exception {

                // ^ Get search results chunk
                Promise promise = BusinessLogicLayerSearchContacts.getNextChunk(query, start + "", DataAccessLayerSearchContacts.Type.USERS_AND_CONTACTS);
                promise.fulfill(null);
                return promise;
            }

        }).then(new PromiseRunnableThen() {

            // ^ -------------------------------------
            // ^ Step 4: Prepare adapter data
            // ^ -------------------------------------
            @Override
            public Object run(Object[] input) throws Exception {

                JSONArray data;
                // Results are the "data" array of the chunk response.
                data = ((JSONObject) input[0]).optJSONArray("data");
                // New array made of the current items plus this chunk's rows; step 5 swaps it in
                // whole.
                JSONArray adapterDataTemp = UtilsJSON.JSONArrayCopy(adapterData);
                for(int i=0; i<data.length(); i++){
                    JSONObject dataItem = data.optJSONObject(i);
                    // dataType makes the list render the row as a ComponentChatCreateUserItem.
                    UtilsJSON.JSONObjectPut(dataItem, "dataType", ComponentChatCreateUserItem.class);
                    UtilsJSON.JSONObjectPut(dataItem, "componentMenuBar", componentMenuBar);

                    // onClickNewSingleChat reads these two values back to send the tracking event
                    // for a tapped row.
                    UtilsJSON.JSONObjectPut(dataItem, "googleAnalyticsCategory", "ui_action_1x1Chat");
                    UtilsJSON.JSONObjectPut(dataItem, "googleAnalyticsAction", "StartChat");
                    adapterDataTemp.put(dataItem);
                }

                // The new list plus the chunk size, which step 5 needs to advance start and detect
                // the end.
                return new Object[]{adapterDataTemp, data.length()};
            }

        }).then(new PromiseRunnableThen() {

            // ^ -------------------------------------
            // ^ Step 5: Set data to adapter
            // ^ -------------------------------------
            @Override
            public Object run(Object[] input) throws Exception {

                // Step 4's pair arrives wrapped as input[0].
                final JSONArray adapterDataTemp = (JSONArray) ((Object[])input[0])[0];
                final int dataLength = (Integer) ((Object[])input[0])[1];

                // View and state updates happen on the UI thread; the returned promise lets the
                // chain wait for this block.
                return Utils.runOnUiThreadWithPromise(context, new Runnable() {
                    @Override
                    public void run() {

                        // ^ Check if search id has been changed
                        if (currentSearchId != searchId) return;

                        adapterData = adapterDataTemp;
                        componentListViewData.setAdapterData(adapterData);
                        componentListViewData.notifyDataSetChanged();

                        // Example: start 0 and a chunk of 20 items gives 20, so the next page asks
                        // for offset "20".
                        start = start + dataLength;

                        // On later pages the list still holds earlier results, so the text appears
                        // only when a search found nothing.
                        if(adapterData.length() <= minDataItemsCount){
                            textViewNoResultsFound.setVisibility(View.VISIBLE);
                        } else {
                            textViewNoResultsFound.setVisibility(View.GONE);
                        }
                        componentListViewData.getViewFooter().setVisibility(View.INVISIBLE);
                        // A zero-length chunk marks the end of results and keeps the gate closed
                        // until performSearch clears it; any other size reopens paging.
                        isBottomReached = (dataLength == 0);

                    } // ) END run

                });
            } // ) END step 5

        }).onReject(new PromiseRunnableReject() {

            // A failed chunk hides the footer and lets the next bottom-reached event try again.
            @Override
            public void run(Exception exception) {
                // A failure of an outdated search is ignored so it cannot hide the footer or
                // reopen paging for a newer one.
                if (currentSearchId != searchId) return;
                componentListViewData.getViewFooter().setVisibility(View.INVISIBLE);
                isBottomReached = false;
            }

        }).fulfill(null);
    }


    // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // *
    // *
    // * PRIVATE METHODS
    // *
    // *
    // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    // *******************************************************************************************
    // *
    // * INIT ADAPTER DATA
    // * data: JSONArray containing the adapter items
    // *
    // *
    // *******************************************************************************************
    private void initAdapterData(JSONArray data){

    } // ) END initAdapterData


    // *******************************************************************************************
    // *
    // * ON CLICK NEW SINGLE CHAT
    // * opens a private chat with the clicked user
    // *
    // *******************************************************************************************
    private void onClickNewSingleChat(JSONObject data){

        // * Create users ids list
        JSONArray usersIds = UtilsJSON.createJSONArrayFromList(data.optString("userId"));

        // * Start activityChat
        JSONObject additionalData = new JSONObject();
        // Opens the chat with a one-element user list built from the row's userId.
        UtilsGoToActivity.goToActivityChat(context, null, "pm", usersIds, null, null);


        // * Tracking Google Analytics
        String googleAnalyticsCategory = data.optString("googleAnalyticsCategory");
        String googleAnalyticsAction = data.optString("googleAnalyticsAction");
        UtilsTracking.sendGAEvent(context, googleAnalyticsCategory, googleAnalyticsAction, "", 0);

        // Closes this screen with RESULT_CODE_GO_BACK, the same code that makes this activity go
        // back itself when it gets it in onActivityResult.
        finish(ResultCodes.RESULT_CODE_GO_BACK);
    }


}
