package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.nordero.chat.Components.homeChannels.ComponentHomeChannelsItem;
import com.nordero.chat.Components.homeGroups.ComponentHomeGroupsItem;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.listView.ComponentListViewData;
import com.nordero.chat.Components.listView.ComponentListViewLoading;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.popups.ComponentPopupFeedPreview;
import com.nordero.chat.Components.streamEdit.ComponentStreamEditItem;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatUpdate;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Misc.ResultCodes;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsGroups;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsPushwoosh;
import com.nordero.chat.Utils.UtilsTheme;
import com.nordero.chat.Utils.UtilsToast;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class ActivityUsers extends Activity {

    // # Entities & Variables
    //
    private static final String TAG = new Object() {}.getClass().getEnclosingClass().getSimpleName();

    /**
     * These fields belong to each instance and are set by its own init(). The intent must carry
     * "chatType" and "origin". Both are compared with equals() on the
     * field itself, in prepareButton(), onResume() and every click handler, so a missing extra
     * throws NullPointerException.
     */
    private JSONArray users;
    private String chatType, title, origin;

    // Context
    private Context context;

    // Layout data holders
    private RelativeLayout layoutMain;
    private Button buttonAdd;

    // Components
    private ComponentListViewData componentListViewData;
    private ComponentMenuBar componentMenuBar;

    // Adapter
    private JSONArray adapterData;





    // # Overridden Methods
    //
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init
        init();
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
        // The order here is deliberate. Group and channel statuses are refreshed first, so joins
        // made in other screens show on return; then the list is rebound. The status refresh is
        // skipped for origin "MyUserProfilePage", whose rows keep NO_BUTTON. Feed rows carry no
        // "groupsItemStatus", so they are never touched.
        super.onResume();

        // Update adapter data
        updateAdapterDataStatus();

        // Refresh data
        refreshData();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Only the "feed" type reacts to results, and requestCode is not checked. RESULT_CODE_GO_BACK
     * jumps to the Home "Stream" tab and closes this screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Stream edit
        if (chatType.equals("feed")) {

            // Go back to parent
            if (resultCode == ResultCodes.RESULT_CODE_GO_BACK) {

                // Go to activity Home - Stream
                UtilsGoToActivity.goToActivityHome(context, "Stream", true);

                // Finish
                finish();
            }
        }
    }

    /**
     * If a popup is open, back only closes it. The screen finishes, with its transition, only when
     * no popup is visible.
     */
    @Override
    public void onBackPressed() {

        // Close popup
        if (ComponentPopup.isVisible()) {

            // Close popup
            ComponentPopup.hide();

            // Return
            return;
        }

        // Finish
        finish();

        // Run transition
        UtilsGoToActivity.setActivityTransition(context);
    }

    // # Methods
    //
    public void init() {

        // Set context
        context = this;

        // Customize the window
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Load theme
        // Must be loaded before setContentView() !
        UtilsTheme.loadTheme(context);

        // Set layout
        setContentView(R.layout.activity_users);

        // Get layout data holders
        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        componentMenuBar = (ComponentMenuBar) findViewById(R.id.componentMenuBar);
        componentListViewData = (ComponentListViewData) findViewById(R.id.componentListViewData);
        buttonAdd = (Button) findViewById(R.id.buttonAdd);

        // Fix status bar height
        Utils.fixStatusBarHeight(context, layoutMain);

        // Get users
        String usersString = getIntent().getStringExtra("users");
        // If this yields null, initAdapterData() returns at once and the list stays empty.
        users = UtilsJSON.createJSONArray(usersString);

        // Get chat type
        chatType = getIntent().getStringExtra("chatType");

        // Get title
        // A null title leaves the menu bar's title as laid out.
        title = getIntent().getStringExtra("title");

        // Get origin
        origin = getIntent().getStringExtra("origin");

        // Set data
        {

            // Set title
            if (title != null) {

                // Set
                componentMenuBar.setTitle(title);
            }
        }

        // Set up menu bar
        prepareMenuBar();

        // Set up button
        prepareButton();

        // Set up adapter
        prepareAdapter();

        // Set onClick listener - buttonAdd
        buttonAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Perform click button
                onClickButton();
            }
        });
    }

    // Set up menu bar
    private void prepareMenuBar() {

        // Set onActionListener for the menu bar's buttons
        componentMenuBar.setOnActionListenerButtons(new ComponentMenuBar.OnActionListenerButtons() {

            @Override
            public void onClickButton(String buttonName) {

                // Perform click menu bar button
                onClickMenuBarButton(buttonName);
            }
        });
    }

    // Set up button
    private void prepareButton() {

        // Get text
        String buttonString = getResources().getString(R.string.activity_activity_users_add_feeds_button);

        // Feed
        if (chatType.equals("feed")) {
            // The feeds text is also the default, so any unrecognised chatType shows it.
            buttonString = getResources().getString(R.string.activity_activity_users_add_feeds_button);
        }

        // Closed group
        else if (chatType.equals("closedGroup")) {
            buttonString = getResources().getString(R.string.activity_activity_users_add_groups_button);
        }

        // Channel
        else if (chatType.equals("channel")) {
            buttonString = getResources().getString(R.string.activity_activity_users_add_channels_button);
        }

        // Set text
        buttonAdd.setText(buttonString);
    }

    // Click menu bar button
    private void onClickMenuBarButton(String buttonName) {

        // OK
        if (buttonName.equals("ok")) {

            // Track
            UtilsTracking.sendGAEvent(context, "ui_action_", "ok", "", 0);
        }
    }

    // Set up adapter
    private void prepareAdapter() {

        // Set adapter data holder
        adapterData = new JSONArray();

        // Init adapter data
        initAdapterData(adapterData);

        // Disable refresh top
        componentListViewData.getComponentListView().setRefreshingTopEnabled(false);

        // Add footer
        ComponentListViewLoading componentListViewLoading = new ComponentListViewLoading(context);
        // The loading footer is added but kept invisible. Nothing in this class shows it, and the
        // list never pages.
        componentListViewData.addViewFooter(componentListViewLoading);
        componentListViewData.getViewFooter().setVisibility(View.INVISIBLE);

        // Set adapter data
        componentListViewData.setAdapterData(adapterData);

        // Notify data set changed
        componentListViewData.notifyDataSetChanged();

        // Set on scroll listener
        componentListViewData.getComponentListView().setOnActionListener(new ComponentListView.OnActionListener() {

            // Scroll and refresh events are ignored. Top refresh is disabled above, and the list
            // holds only the ids passed in.
            @Override public void onRefreshTop() {
            }

            @Override public void onScrollStart() {
            }

            @Override public void onScrollStop() {
            }

            @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int left, int top, int visibleWidth, int visibleHeight, int totalHeight) {
            }

            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override public void onScrollReachedBottom() {
            }

            @Override public void onScrollReachedTop() {
            }
        });

        // Set onClick listener
        componentListViewData.setOnActionListenerClick(new ComponentListViewData.OnActionListenerClick() {

            @Override
            public void onClick(JSONObject onClickData) {

                // Get data
                String action = onClickData.optString("action", "");
                // Every handled action below uses itemData, so the row must supply it.
                JSONObject itemData = onClickData.optJSONObject("itemData");

                // Item actions - Groups
                {

                    // Perform click group join
                    if (action.equals("homeGroupsItemJoin")) {

                        // Perform click group join
                        onClickGroupJoin(itemData);
                    }

                    // Perform click group icon / layout
                    else if (action.equals("homeGroupsItemIcon") || action.equals("homeGroupsItemLayout")) {

                        // Perform click group icon / layout
                        onClickGroupItem(itemData, action);
                    }
                }

                // Item actions - Channels
                {

                    // Perform click channel join
                    if (action.equals("homeChannelsItemJoin")) {

                        // Perform click channel join
                        onClickChannelJoin(itemData);
                    }

                    // Perform click channel icon / layout
                    else if (action.equals("homeChannelsItemIcon") || action.equals("homeChannelsItemLayout")) {

                        // Perform click channel icon / layout
                        onClickChannelItem(itemData, action);
                    }
                }

                // Item actions - Feeds
                {

                    // Perform click feed button
                    if (action.equals("componentStreamEditItemButton")) {

                        // Perform click feed button
                        onClickFeedButton(itemData);
                    }

                    // Perform click stream edit item
                    else if (action.equals("componentStreamEditItemLayout")) {

                        // Perform click stream edit item
                        onClickFeedItem(itemData);
                    }
                }

                // Return
            }

            @Override
            public void onLongClick(JSONObject onClickData) {
                // Long clicks do nothing.
            }
        });
    }

    // Init adapter data
    private void initAdapterData(JSONArray adapterData) {

        // Init adapter data
        {

            // Check user ids
            if (users == null) {

                // Return
                return;
            }

            // Loop through users
            for (int position = 0; position < users.length(); position++) {

                // Get user id
                String userId = users.optString(position);

                // Create entry holder
                JSONObject entryData = new JSONObject();

                // Data type
                if (chatType.equals("channel")) {

                    // Set data type and data
                    UtilsJSON.JSONObjectPut(entryData, "dataType", ComponentHomeChannelsItem.class);
                    // Each id in "users" is stored as the row's "chatId". On the user's own
                    // profile the row gets NO_BUTTON, so a tap opens the chat directly. Elsewhere
                    // the current join status is looked up per id. A chatType other than
                    // "channel", "closedGroup" or "feed" still appends an empty entry with no
                    // dataType.
                    UtilsJSON.JSONObjectPut(entryData, "chatId", userId);
                    UtilsJSON.JSONObjectPut(entryData, "origin", (origin.equals("MyUserProfilePage")) ? "MyProfilePage_SeeAll" : "UserProfilePage_SeeAll");
                    UtilsJSON.JSONObjectPut(entryData, "groupsItemStatus", (origin.equals("MyUserProfilePage")) ? UtilsGroups.GroupsItemStatus.NO_BUTTON : UtilsGroups.getGroupsItemStatus(userId));
                }
                else if (chatType.equals("closedGroup")) {

                    // Set data type and data
                    UtilsJSON.JSONObjectPut(entryData, "dataType", ComponentHomeGroupsItem.class);
                    // Same layout as the channel row; only the item class differs.
                    UtilsJSON.JSONObjectPut(entryData, "chatId", userId);
                    UtilsJSON.JSONObjectPut(entryData, "origin", (origin.equals("MyUserProfilePage")) ? "MyProfilePage_SeeAll" : "UserProfilePage_SeeAll");
                    UtilsJSON.JSONObjectPut(entryData, "groupsItemStatus", (origin.equals("MyUserProfilePage")) ? UtilsGroups.GroupsItemStatus.NO_BUTTON : UtilsGroups.getGroupsItemStatus(userId));
                }
                else if (chatType.equals("feed")) {

                    // Set data type and data
                    UtilsJSON.JSONObjectPut(entryData, "userId", userId);
                    // Feed rows are keyed by "userId", not "chatId", and have no
                    // "groupsItemStatus". That is why the status refresh on resume skips them.
                    UtilsJSON.JSONObjectPut(entryData, "dataType", ComponentStreamEditItem.class);
                    UtilsJSON.JSONObjectPut(entryData, "action", "feedItem");
                    // The menu bar is handed to each feed row. Rows are "HIDDEN" when shown from
                    // the user's own profile and "VISIBLE" otherwise.
                    UtilsJSON.JSONObjectPut(entryData, "componentMenuBar", componentMenuBar);
                    // Origin "MyUserProfilePage" is the only value that changes row state. Every
                    // other origin, including unknown ones, gets the non-profile variant.
                    UtilsJSON.JSONObjectPut(entryData, "status", (origin.equals("MyUserProfilePage")) ? ComponentStreamEditItem.Type.HIDDEN : ComponentStreamEditItem.Type.VISIBLE);
                }

                // Add to array
                adapterData.put(entryData);
            }
        }
    }

    // Refresh data
    private void refreshData() {

        // Set adapter data
        componentListViewData.setAdapterData(adapterData);

        // Notify data set changed
        componentListViewData.notifyDataSetChanged();
    }

    // # Methods - Feeds
    //
    // Perform click feed button
    private void onClickFeedButton(final JSONObject itemData) {

        // Get checked state
        boolean isChecked = itemData.optBoolean("isChecked", false);

        // Toggle
        isChecked = !isChecked;

        // Set checked state
        setUserChecked(itemData, isChecked);
    }

    // Check user
    private void setUserChecked(JSONObject userData, boolean isChecked) {

        // Get userId
        String userId = userData.optString("userId");

        // Checked
        if (isChecked) {

            // Subscribe
            subscribeFeed(userData);

            // Track
            UtilsTracking.sendGAEvent(context, origin.equals("MyUserProfilePage") ? "ui_action_MyProfileFeedsSeeAll" : "ui_action_FeedsSeeAll", "AddFeedToStream", userId, 0);
            // Origin "MyUserProfilePage" picks the profile variant of each label. Analytics labels
            // use an underscore ("MyProfilePage_SeeAll"), while DB event labels use a space
            // ("MyProfilePage SeeAll"). Keep both spellings when changing either.
            UtilsTracking.sendGAEvent(context, "ui_action_AddFeedsLocations", origin.equals("MyUserProfilePage") ? "MyProfilePage_SeeAll" : "UserProfilePage_SeeAll", "", 0);
            UtilsTracking.sendDBEvent("AddFeedToStream", origin.equals("MyUserProfilePage") ? "MyProfilePage SeeAll" : "UserProfilePage SeeAll", UtilsJSON.createJSONObjectFromList("feedId", userId));
        }

        // Unchecked
        else {

            // Unsubscribe
            unSubscribeFeed(userData);

            // Track
            UtilsTracking.sendGAEvent(context, origin.equals("MyUserProfilePage") ? "ui_action_MyProfileFeedsSeeAll" : "ui_action_FeedsSeeAll", "RemoveFeedFromStream", userId, 0);
            UtilsTracking.sendDBEvent("RemoveFeedFromStream", origin.equals("MyUserProfilePage") ? "MyProfilePage SeeAll" : "UserProfilePage SeeAll", UtilsJSON.createJSONObjectFromList("feedId", userId));
        }

        // Notify data set changed
        componentListViewData.notifyDataSetChanged();
    }

    // Subscribe feed
    private void subscribeFeed(JSONObject feedData) {

        // Get feed - stream chat id
        final String chatId = DataAccessLayerChats.getChatIdStream();
        // Steps run in this order: show the toast, insert the user into the local stream chat,
        // send the server update, then redraw. The redraw comes after the local insert, so rows
        // read the new membership. The flag set at the end marks feeds as needing a refresh
        // elsewhere.
        final String userId = feedData.optString("userId");

        // Get feed name
        JSONObject userDataFromCache = DataAccessLayerUsers.getDataFromCache(userId);
        String feedName = DataAccessLayerUsers.getUserName(userDataFromCache);

        // Get toast text
        String toastText = context.getString(R.string.home_stream_toast_subscribe).replace("%%feedName%%", feedName);

        // Show toast
        UtilsToast.show(context, toastText);

        // Add user to chat
        DataAccessLayerChats.insertUserToChat(chatId, userId, false, false);

        // Update subscription
        updateSubscription(chatId, userId, DataAccessLayerChatUpdate.ChatUpdateMethod.UPDATE_ADD_USERS_MANUAL);

        // Notify data set changed
        componentListViewData.notifyDataSetChanged();

        // Set need to update bool
        UtilsPushwoosh.isFeedUpdateNeeded = true;
    }

    // Un-subscribe feed
    private void unSubscribeFeed(JSONObject feedData) {

        // Get feed - stream chat id
        final String chatId = DataAccessLayerChats.getChatIdStream();
        // This mirrors subscribeFeed(): the user is removed locally, then the server is told with
        // UPDATE_REMOVE_USER.
        final String userId = feedData.optString("userId");

        // Get feed name
        JSONObject userDataFromCache = DataAccessLayerUsers.getDataFromCache(userId);
        String feedName = DataAccessLayerUsers.getUserName(userDataFromCache);

        // Get toast text
        String toastText = context.getString(R.string.home_stream_toast_unsubscribe).replace("%%feedName%%", feedName);

        // Show toast
        UtilsToast.show(context, toastText);

        // Remove user from chat
        DataAccessLayerChats.removeUserFromChat(chatId, userId, false);

        // Update subscription
        updateSubscription(chatId, userId, DataAccessLayerChatUpdate.ChatUpdateMethod.UPDATE_REMOVE_USER);

        // Notify data set changed
        componentListViewData.notifyDataSetChanged();

        // Set need to update bool
        UtilsPushwoosh.isFeedUpdateNeeded = true;
    }

    // Update subscription
    private void updateSubscription(final String chatId, final String userId, final DataAccessLayerChatUpdate.ChatUpdateMethod chatUpdateMethod) {
        (new Promise()).then(new PromiseRunnableThen() {

            // The Promise is fulfilled at once with null, and run() ignores its params. The
            // server-side chat update always receives a one-element array holding userId.
            @Override
            public Object run(Object[] params) throws Exception {

                // Update chat with the given method
                DataAccessLayerChatUpdate.getData(chatId, chatUpdateMethod, UtilsJSON.createJSONArrayFromList(userId));

                // Return
                return null;
            }

        }).fulfill(null);
    }

    // Perform click feed
    private void onClickFeedItem(final JSONObject itemData) {

        // Initialize popup
        final ComponentPopupFeedPreview componentPopupFeedPreview = new ComponentPopupFeedPreview(context);

        // Set data
        final String feedId = itemData.optString("userId", "");
        final Resources resources = getResources();
        final String stringAction;
        // This is read once, when the popup opens. The action chosen in the popup follows this
        // snapshot, not the chat's membership at the moment of the click. It also decides which
        // button label is shown.
        final boolean isSubscribedToFeed = DataAccessLayerChats.isUserInChat(DataAccessLayerChats.getChatIdStream(), feedId);
        if (isSubscribedToFeed) {
            stringAction = resources.getString(R.string.home_feeds_popup_preview_button_unsubscribe);
        } else {
            stringAction = resources.getString(R.string.home_feeds_popup_preview_button_subscribe);
        }
        // The popup gets the feed id and the label worked out above. The result of the chosen
        // action comes back through the listener below.
        componentPopupFeedPreview.set(feedId, stringAction, true);

        // Set onActionListener
        componentPopupFeedPreview.setOnActionListener(new ComponentPopupFeedPreview.OnActionListener() {

            // feedData comes from the popup, not from the list row. subscribeFeed() and
            // unSubscribeFeed() read only its "userId".
            @Override
            public void onClickSelectAction(JSONObject feedData) {

                // Not subscribed yet
                if (!isSubscribedToFeed) {

                    // Subscribe
                    subscribeFeed(feedData);

                    // Track
                    UtilsTracking.sendGAEvent(context, "ui_action_FeedPreviewPopup", "AddFeed", (origin.equals("MyUserProfilePage")) ? "MyProfilePage_SeeAll" : "UserProfilePage_SeeAll", 0);
                    // Each popup add records the same events as a tap on the row button, plus the
                    // two popup-specific ones.
                    UtilsTracking.sendGAEvent(context, (origin.equals("MyUserProfilePage")) ? "ui_action_MyProfileFeedsSeeAll" : "ui_action_FeedsSeeAll", "AddFeedToStream", feedId, 0);
                    UtilsTracking.sendGAEvent(context, "ui_action_AddFeedsLocations", (origin.equals("MyUserProfilePage")) ? "MyProfilePage_SeeAll" : "UserProfilePage_SeeAll", "", 0);
                    UtilsTracking.sendDBEvent("AddFeedToStream", (origin.equals("MyUserProfilePage")) ? "MyProfilePage SeeAll" : "UserProfilePage SeeAll", UtilsJSON.createJSONObjectFromList("feedId", feedId));
                    UtilsTracking.sendDBEvent("FeedPreviewPopup_AddFeed", (origin.equals("MyUserProfilePage")) ? "MyProfilePage SeeAll" : "UserProfilePage SeeAll", UtilsJSON.createJSONObjectFromList("feedId", feedId));
                }

                // Subscribed
                else {

                    // Un-subscribe
                    unSubscribeFeed(feedData);

                    // Track
                    UtilsTracking.sendGAEvent(context, "ui_action_FeedPreviewPopup", "RemoveFeed", (origin.equals("MyUserProfilePage")) ? "MyProfilePage_SeeAll" : "UserProfilePage_SeeAll", 0);
                    UtilsTracking.sendGAEvent(context, (origin.equals("MyUserProfilePage")) ? "ui_action_MyProfileFeedsSeeAll" : "ui_action_FeedsSeeAll", "RemoveFeedFromStream", feedId, 0);
                    UtilsTracking.sendDBEvent("RemoveFeedFromStream", (origin.equals("MyUserProfilePage")) ? "MyProfilePage SeeAll" : "UserProfilePage SeeAll", UtilsJSON.createJSONObjectFromList("feedId", feedId));
                }
            }

            @Override
            public void onClickClose() {

                // Track
                UtilsTracking.sendGAEvent(context, "ui_action_FeedPreviewPopup", "Close", (origin.equals("MyUserProfilePage")) ? "MyProfilePage_SeeAll" : "UserProfilePage_SeeAll", 0);
            }
        });

        // Show popup
        componentPopupFeedPreview.show();

        // Track
        UtilsTracking.sendGAEvent(context, origin.equals("MyUserProfilePage")? "ui_action_MyProfileFeedsSeeAll" : "ui_action_FeedsSeeAll", "ClickOnAFeed", feedId, 0);
    }

    // # Methods - Button
    //
    // Click button
    private void onClickButton() {

        // Branch
        {

            // Feed - see all
            if (chatType.equals("feed")) {

                // Get current stream feeds and an empty change list
                JSONObject dontMakeChangeList = DataAccessLayerUsers.createUsersObjectFromUserIds(DataAccessLayerChats.getChatFeedsOnly(DataAccessLayerChats.getChatIdStream()));
                // Current stream feeds are passed as the list not to change, with an empty change
                // list. The add-feeds screen therefore starts with no pending edits.
                JSONObject makeChangeList = new JSONObject();

                // Go to activity Group add feeds
                UtilsGoToActivity.goToActivityGroupAddFeeds(context, DataAccessLayerChats.getChatIdStream(), dontMakeChangeList, makeChangeList, false, ActivityGroupAddFeeds.Initiator.STREAM_SETTINGS);

                // Track
                UtilsTracking.sendGAEvent(context, (origin.equals("MyUserProfilePage"))? "ui_action_MyProfileFeedsSeeAll" : "ui_action_FeedsSeeAll", "AddFeeds", "", 0);
            }

            // Closed group - see all
            else if (chatType.equals("closedGroup")) {

                // Go to activity Home - Groups
                UtilsGoToActivity.goToActivityHome(context, "Groups", true);

                // Track
                UtilsTracking.sendGAEvent(context, (origin.equals("MyUserProfilePage"))? "ui_action_MyProfileGroupsSeeAll" : "ui_action_GroupsSeeAll", "JoinGroups", "", 0);
            }

            // Channel - see all
            else if (chatType.equals("channel")) {

                // Go to activity Home - Channels
                UtilsGoToActivity.goToActivityHome(context, "Channels", true);

                // Track
                UtilsTracking.sendGAEvent(context, (origin.equals("MyUserProfilePage")) ? "ui_action_MyProfileChannelsSeeAll" : "ui_action_ChannelsSeeAll", "FollowChannels", "", 0);
            }
        }
    }

    // # Methods - Click
    //
    // Perform click group join
    private void performClickGroupJoin(final JSONObject itemData) {

        // Send join request
        UtilsGroups.sendJoinRequest(context, itemData, new Runnable() {

            // The join callback may arrive off the main thread, so the list redraw is posted to
            // the UI thread. The cast holds because context is this activity.
            @Override
            public void run() {

                // Run on UI thread
                ((Activity) context).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // Notify data set changed
                        componentListViewData.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    // Perform click group item
    private void performClickGroupItem(JSONObject itemData) {

        // Get group item status and chat id
        UtilsGroups.GroupsItemStatus groupItemStatus = (UtilsGroups.GroupsItemStatus) itemData.opt("groupsItemStatus");
        String chatId = itemData.optString("chatId", "");

        // Perform action depending on the group item status
        switch (groupItemStatus) {

            // No button
            case NO_BUTTON: {

                // Go to activity chat
                UtilsGoToActivity.goToActivityChat(context, chatId, null, null, null, null);
            }
            // NO_BUTTON and JOINED both open the full chat. Only JOIN opens preview mode.
            break;

            // Join
            case JOIN: {

                // Go to activity chat preview mode
                UtilsGoToActivity.goToActivityChatPreviewMode(context, chatId);
            }
            break;

            // Joined
            case JOINED: {

                // Go to activity chat
                UtilsGoToActivity.goToActivityChat(context, chatId, null, null, null, null);
            }
            break;

            // Any other status does nothing on click.
            default:
                break;
        }
    }

    // # Methods - Click - Groups
    //
    // Perform click group join
    private void onClickGroupJoin(final JSONObject itemData) {

        // Perform click group join
        performClickGroupJoin(itemData);

        // Get tracking category and chat name
        String category = "";
        String name = "";
        category = (origin.equals("MyUserProfilePage"))? "ui_action_MyProfileGroupsSeeAll" : "ui_action_GroupsSeeAll";
        // A chat missing from the cache gives an empty name in the event.
        name = DataAccessLayerChats.getDataFromCache(itemData.optString("chatId", "")).optString("name");

        // Track
        UtilsTracking.sendGAEvent(context, category, "Join", name, 0);
        // This event sends origin unchanged, unlike the label mapping used in the feed events.
        UtilsTracking.sendGAEvent(context, "ui_action_JoinGroupLocations", origin, "", 0);
        UtilsTracking.sendDBEvent("joinGroupLocations", origin, null);
    }

    // Perform click group item
    private void onClickGroupItem(final JSONObject itemData, String action) {

        // Perform click group item
        performClickGroupItem(itemData);

        // Get tracking category and chat name
        String category = "";
        String name = "";
        category = (origin.equals("MyUserProfilePage"))? "ui_action_MyProfileGroupsSeeAll" : "ui_action_GroupsSeeAll";
        name = DataAccessLayerChats.getDataFromCache(itemData.optString("chatId", "")).optString("name");

        // Track
        if (action.equals("homeGroupsItemIcon")) UtilsTracking.sendGAEvent(context, category, "GroupIcon", name, 0);
        // Icon and layout taps open the chat the same way and differ only in the tracked label.
        if (action.equals("homeGroupsItemLayout")) UtilsTracking.sendGAEvent(context, category, "GroupComponent", name, 0);
    }

    // # Methods - Click - Channels
    //
    // Perform click channel join
    private void onClickChannelJoin(final JSONObject itemData) {

        // Perform click group join
        performClickGroupJoin(itemData);

        // Get tracking category and chat name
        String category = "";
        String name = "";
        category = (origin.equals("MyUserProfilePage"))? "ui_action_MyProfileChannelsSeeAll" : "ui_action_ChannelsSeeAll";
        // Same lookup as for groups; an uncached chat tracks an empty name.
        name = DataAccessLayerChats.getDataFromCache(itemData.optString("chatId", "")).optString("name");

        // Track
        UtilsTracking.sendGAEvent(context, category, "Join", name, 0);
        UtilsTracking.sendGAEvent(context, "ui_action_followChannelLocations", origin, "", 0);
        UtilsTracking.sendDBEvent("followChannelLocations", origin, null);
    }

    // Perform click channel item
    private void onClickChannelItem(final JSONObject itemData, String action) {

        // Perform click group item
        performClickGroupItem(itemData);

        // Get tracking category and chat name
        String category = "";
        String name = "";
        category = (origin.equals("MyUserProfilePage"))? "ui_action_MyProfileChannelsSeeAll" : "ui_action_ChannelsSeeAll";
        name = DataAccessLayerChats.getDataFromCache(itemData.optString("chatId", "")).optString("name");

        // Track
        if (action.equals("homeChannelsItemIcon")) UtilsTracking.sendGAEvent(context, category, "ChannelIcon", name, 0);
        // Channels record "ClickOnAChannel" for a layout tap, where groups record
        // "GroupComponent".
        if (action.equals("homeChannelsItemLayout")) UtilsTracking.sendGAEvent(context, category, "ClickOnAChannel", name, 0);
    }

    // # Methods - Data Update
    //
    // Update adapter data status
    private void updateAdapterDataStatus() {

        // Check origin
        if (!origin.equals("MyUserProfilePage")) {

            // Update data
            {

                // Loop through data
                for (int i = 0; i < adapterData.length(); i++) {

                    // Get item data
                    JSONObject itemData = adapterData.optJSONObject(i);

                    // Get group item status
                    UtilsGroups.GroupsItemStatus groupsItemStatus = (UtilsGroups.GroupsItemStatus) itemData.opt("groupsItemStatus");

                    // Update group item status
                    if (groupsItemStatus != null) UtilsJSON.JSONObjectPut(itemData, "groupsItemStatus", UtilsGroups.getGroupsItemStatus(itemData.optString("chatId", null)));
                }

                // Notify data set changed
                componentListViewData.notifyDataSetChanged();
            }
        }
    }
}
