/*
 * Shows a preview of the group or channel named by the "chatId" intent extra and lets the user
 * join it. onCreate builds the views, sets the menu-bar title and join-button text from the cached
 * chat type, and installs a list adapter over a JSON array of members. Every onResume calls
 * refreshData, which reloads chat and user data in a Promise chain and then fills the header and
 * member list through runOnUiThread. promiseGetData keeps refreshes from overlapping, and
 * chatToken, which the refresh reads from the cached chat, must be set before the join button does
 * anything. Joining runs in a second Promise, resets the chat and retries once on error 141, and
 * then either opens the chat and finishes or shows a popup.
 */
package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.groupAddMember.ComponentGroupAddMemberUserItem;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.listView.ComponentListViewBlank;
import com.nordero.chat.Components.listView.ComponentListViewLoading;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.misc.ComponentIconUser;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.popups.ComponentPopupGeneral;
import com.nordero.chat.Components.popups.ComponentPopupUserPicture;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatJoin;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerGetChatHistory;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.DataBase.DataBaseFileChat;
import com.nordero.chat.Misc.ResultCodes;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Services.ServicePush;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsPushwoosh;
import com.nordero.chat.Utils.UtilsTheme;
import com.nordero.chat.Utils.UtilsTracking;
import com.nordero.chat.Utils.UtilsUser;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityGroupInfoPreview extends Activity
{
    /**
     * The anonymous Object subclass's enclosing class is this activity, so TAG is its simple name
     * and follows any rename; it is passed to ServicePush after a successful join.
     */
    private static final String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();

    private Context context;
    private RelativeLayout layoutMain;
    private RelativeLayout layoutGroupInfo;
    private ComponentMenuBar componentMenuBar;
    private ComponentListView componentListView;

    private TextView    textViewGroupName;
    private TextView    textViewGroupDescription;
    private ComponentIconUser componentIconUserGroup;
    private TextView    textViewNumberOfParticipants;
    private TextView    textViewCreatedBy;
    private Button      buttonJoinGroup;
    private RelativeLayout layoutProgressBar;

    // adapter
    private JSONArray adapterData;
    /**
     * Rows are user JSON objects taken from the chat's member list; for channels the UI step of
     * refreshData swaps in an empty array, so the list shows no members.
     */
    private BaseAdapter baseAdapter;

    // data
    private String chatId;
    /**
     * Stays null until refreshData reads it from the cached chat; onClickJoinGroup returns at once
     * while it is null, so taps before the first load finishes start no join.
     */
    private String chatToken;
    /**
     * Non-null while a refresh is in flight; refreshData returns early while it is set, and it is
     * cleared only inside the final UI-thread step.
     */
    private Promise promiseGetData;


    //
    // on create
    //

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        init();
    }

    public void init()
    {
        context = this;
        // Android requires window features to be requested before setContentView adds content, so
        // this call must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        UtilsTheme.loadTheme(context);
        setContentView(R.layout.activity_group_info_preview);

        // find views by id
        layoutMain          = findViewById(R.id.layoutMain);
        layoutGroupInfo     = findViewById(R.id.layoutGroupInfo);
        componentMenuBar    = findViewById(R.id.componentMenuBar);
        componentListView   = findViewById(R.id.componentListView);

        textViewGroupName   = findViewById(R.id.textViewGroupName);
        textViewGroupDescription = findViewById(R.id.textViewGroupDescription);
        componentIconUserGroup = findViewById(R.id.componentIconUserGroup);
        textViewNumberOfParticipants = findViewById(R.id.textViewNumberOfParticipants);
        textViewCreatedBy   = findViewById(R.id.textViewCreatedBy);
        buttonJoinGroup     = findViewById(R.id.buttonJoinGroup);
        layoutProgressBar   = findViewById(R.id.layoutProgressBar);

        // set views
        Utils.makeBottomLayoutFloatOverSoftKeyboard(context, layoutMain);
        Utils.fixStatusBarHeight(context, layoutMain);

        // Every cache lookup in this activity (menu bar, refresh, participant count, join) is
        // keyed on this id.
        chatId = getIntent().getStringExtra("chatId");
        chatToken = null;
        // The info block and participant count stay hidden until refreshData's UI step fills them;
        // INVISIBLE keeps the count's layout space, while GONE removes the block entirely.
        layoutGroupInfo.setVisibility(View.GONE);
        textViewNumberOfParticipants.setVisibility(View.INVISIBLE);

        buttonJoinGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The join call only starts async work, so the tracking below fires on every tap,
                // even when chatToken is still null and no join is attempted.
                onClickJoinGroup();
                JSONObject data = DataAccessLayerChats.getDataFromCache(chatId);
                // optString returns an empty string for a missing key, so equals cannot hit a
                // null; any type other than "channel" takes the group tracking branch.
                String chatType = data.optString("chatType");
                if (chatType.equals("channel")) {
                    UtilsTracking.sendGAEvent(context, "ui_action_ChannelPreviewInfo", "FollowChannel", "", 0);
                    UtilsTracking.sendGAEvent(context, "ui_action_followChannelLocations", "ChannelPreviewInfo", "", 0);
                    UtilsTracking.sendDBEvent("followChannelLocations", "ChannelPreviewInfo", null);


                }
                else {
                    UtilsTracking.sendGAEvent(context, "ui_action_GroupPreviewInfo", "JoinGroup", "", 0);
                    UtilsTracking.sendGAEvent(context, "ui_action_JoinGroupLocations", "GroupPreviewInfo", "", 0);
                    UtilsTracking.sendDBEvent("joinGroupLocations", "GroupPreviewInfo", null);
                }
            }
        });

        componentIconUserGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String iconUrl = componentIconUserGroup.getIconUrl();
                // animation
                if (iconUrl == null || iconUrl.length() <= 0) return;
                Utils.performAnimationShake(componentIconUserGroup, null, new Runnable() {
                    @Override
                    public void run() {
                        ComponentPopupUserPicture componentPopupUserPicture = new ComponentPopupUserPicture(context);
                        componentPopupUserPicture.set(iconUrl);
                        componentPopupUserPicture.show();
                    }
                });

            }
        });

        // The menu bar reads the chat type from the cache as it stands at creation; later
        // refreshes do not retitle it or relabel the button.
        prepareMenuBar();
        prepareAdapter();
    }


    //
    // life cycle
    //

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Runs on the first resume after onCreate and on every return to this screen, so the
        // preview reloads each time it becomes visible.
        refreshData();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes any visible popup; only when none is showing does it finish the
        // activity with the app's transition.
        if(ComponentPopup.isVisible())
        {
            ComponentPopup.hide();
        }
        else
        {
            finish();
            UtilsGoToActivity.setActivityTransition(context);
        }
    }


    //
    // methods
    //

    private void prepareMenuBar() {
        // current chat-type
        JSONObject dataFromCache = DataAccessLayerChats.getDataFromCache(chatId);
        String chatType = dataFromCache.optString("chatType");

        // menu bar title
        String groupInfoTitle = getResources().getString(R.string.activity_group_info_title);
        String channelPreviewInfoTitle = getResources().getString(R.string.activity_channel_info_title);
        String menuBarText = groupInfoTitle;
        // Channels get their own title and join-button text; every other chat type uses the group
        // strings.
        if (chatType.equals("channel")) {
            menuBarText = channelPreviewInfoTitle;
        }
        componentMenuBar.setTitle(menuBarText);

        // join button text
        String defaultPreviewJoinButton = getResources().getString(R.string.groups_tab_preview_join_group);
        String channelPreviewJoinButton = getResources().getString(R.string.channels_tab_preview_join_group);
        String joinButtonText = defaultPreviewJoinButton;
        if (chatType.equals("channel")) {
            joinButtonText = channelPreviewJoinButton;
        }
        buttonJoinGroup.setText(joinButtonText);
    }

    private void prepareAdapter()
    {
        // Pull-to-refresh at the top is off, so onResume is the only trigger for refreshData.
        componentListView.setRefreshingTopEnabled(false);

        adapterData = new JSONArray();
        // Cleared here so the first refreshData call from onResume passes its re-entry check.
        promiseGetData = null;

        baseAdapter = new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                return adapterData.length();
            }
            @Override
            public Object getItem(int position)
            {
                // getView reads rows straight from adapterData by position, so no item object is
                // returned here.
                return null;
            }
            @Override
            public long getItemId(int position)
            {
                return position;
            }
            @Override
            public View getView(int position, View view, ViewGroup parent)
            {
                // Recycled loading or blank views are replaced with a blank view instead of being
                // cast to the member-row type, so such a position renders empty.
                if(view instanceof ComponentListViewLoading || view instanceof ComponentListViewBlank)
                {
                    view = new ComponentListViewBlank(parent.getContext());
                }
                else
                {
                    if(view == null) view = new ComponentGroupAddMemberUserItem(parent.getContext());
                    ComponentGroupAddMemberUserItem componentGroupAddMemberUserItem = (ComponentGroupAddMemberUserItem) view;
                    JSONObject itemData = adapterData.optJSONObject(position);
                    // Resetting before setting the new data keeps a recycled row from carrying
                    // anything over from the user it showed before.
                    componentGroupAddMemberUserItem.resetItemData();
                    componentGroupAddMemberUserItem.setItemData(itemData);
                }
                return view;
            }
        };
        componentListView.setAdapter(baseAdapter);
    }

    private void updateNumberOfParticipants()
    {
        // current chat users
        JSONObject dataFromCache = DataAccessLayerChats.getDataFromCache(chatId);
        // The shown count is the server's memberCount plus locally pending contacts; for example
        // memberCount 5 with 2 pending shows 7. optInt yields 0 when the key is missing.
        int countFromServer = dataFromCache.optInt("memberCount");
        int countPending = DataAccessLayerChats.getChatPendingContactsCount(chatId);

        // current chat-type
        String chatType = dataFromCache.optString("chatType");

        String string = getResources().getString(R.string.activity_group_add_details_number_of_participants);
        // replaceAll treats its first argument as a regex, but '%' has no special meaning there,
        // so the placeholder is matched literally.
        string = string.replaceAll("%%numberOfSelectedParticipants%%", (countFromServer + countPending) + "");

        // channels hide the participants count
        if(chatType.equals("channel")){
            textViewNumberOfParticipants.setVisibility(View.GONE);
        }
        else{
            textViewNumberOfParticipants.setText(string);
            textViewNumberOfParticipants.setVisibility(View.VISIBLE);
        }
    }

    private void refreshData()
    {
        if(promiseGetData != null) return;

        layoutProgressBar.setVisibility(View.VISIBLE);
        // Redraws the list with its current rows while the progress bar shows the reload.
        baseAdapter.notifyDataSetChanged();

        promiseGetData = new Promise()
                .then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] args) throws Exception {
                        // First step refreshes the chat entry in the cache; the next step reads
                        // everything from that cache rather than from this call's return value.
                        DataAccessLayerChats.getData(chatId, false);
                        return null;
                    }
                })
                .then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] args) throws Exception {
                        JSONObject dataFromCache = DataAccessLayerChats.getDataFromCache(chatId);

                        // chat-token
                        chatToken = dataFromCache.optString("chatToken", null);

                        // group created
                        final String groupCreatedAt = dataFromCache.optString("createdAt");
                        final String groupCreatedBy = dataFromCache.optString("createdBy");

                        final JSONArray users = DataAccessLayerChats.getUsersSortedByIsAdmin(chatId);
                        // Member ids are gathered and the creator id is appended so the user fetch
                        // below caches the creator's name; updateCreatedByText later reads it from
                        // that cache even when the creator is not a member.
                        JSONArray usersIds = UtilsJSON.JSONArrayToJSONArray(users, "userId");
                        // to request 'created by' username
                        usersIds.put(groupCreatedBy);

                        DataAccessLayerUsers.getData(DataAccessLayerUsers.createUsersObjectFromUsersIds(usersIds), false);

                        // item data
                        for(int i = 0; i < users.length(); i++){
                            JSONObject user = users.getJSONObject(i);
                            UtilsJSON.JSONObjectPut(user, "chatId", chatId);
                            UtilsJSON.JSONObjectPut(user, "componentMenuBar", componentMenuBar);
                            UtilsJSON.JSONObjectPut(user, "googleAnalyticsCategory", "ui_action_GroupPreview");
                            UtilsJSON.JSONObjectPut(user, "googleAnalyticsAction", "GroupPreview");
                        }

                        // View changes are posted to the UI thread, and promiseGetData is cleared
                        // there last, so no new refresh can start before this update has been
                        // applied.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // adapter
                                adapterData = users;
                                // data
                                JSONObject dataFromCache = DataAccessLayerChats.getDataFromCache(chatId);
                                String chatType = dataFromCache.optString("chatType");
                                if(chatType.equals("channel"))
                                    adapterData = new JSONArray();
                                baseAdapter.notifyDataSetChanged();
                                // group info
                                textViewGroupName.setText(dataFromCache.optString("name", ""));
                                textViewGroupDescription.setText(dataFromCache.optString("description", ""));
                                componentIconUserGroup.setIconUrl(dataFromCache.optString("icon", ""));
                                // Reads memberCount and the pending count from the cache itself,
                                // then sets visibility by chat type.
                                updateNumberOfParticipants();
                                updateCreatedByText(groupCreatedBy, groupCreatedAt);

                                layoutProgressBar.setVisibility(View.GONE);
                                layoutGroupInfo.setVisibility(View.VISIBLE);

                                promiseGetData = null;
                            }
                        });

                        return null;
                    }
                })
                .fulfill(null);
    }

    /**
     * The username is left blank when the user is not in the cache. The timestamp is parsed as
     * epoch milliseconds; an empty or non-numeric value (optString gives "" when createdAt is
     * missing) throws, is swallowed, and leaves the date blank, so the text still appears with
     * empty placeholders.
     */
    private void updateCreatedByText(String userId, String timestamp)
    {
        JSONObject createdByDataCache = DataAccessLayerUsers.getDataFromCache(userId);

        String createdByUsername = "";
        if(createdByDataCache != null)
        {
            createdByUsername = DataAccessLayerUsers.getUserName(createdByDataCache);
        }
        String createdByDate     = "";
        try
        {
            long createdAt = Long.parseLong(timestamp);
            createdByDate = Utils.formatMillis(createdAt, "dd/MM/yy");
        }
        catch (Exception e)
        {
        }

        // Plain replace substitutes both placeholders literally; each one left empty above simply
        // disappears from the text.
        String textString = getResources().getString(R.string.activity_group_info_created);
        textString  = textString.replace("%%username%%", createdByUsername);
        textString  = textString.replace("%%date%%",     createdByDate);

        textViewCreatedBy.setText(textString);
    }

    private void onClickJoinGroup()
    {
        if(chatToken == null) return;

        // The progress bar stays up until the UI step of the join Promise hides it, whatever the
        // outcome.
        layoutProgressBar.setVisibility(View.VISIBLE);
        new Promise()
                .then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] args) throws Exception {

                        // The chat history is fetched before joining, but it is written to the
                        // chat file only when the join returns error 0.
                        JSONObject responseOfInviteGroupGet = DataAccessLayerGetChatHistory.getData(DataAccessLayerGetChatHistory.Type.CHATID, chatId);
                        JSONObject responseOfChatJoin = DataAccessLayerChatJoin.getData(chatToken, "search");

                        // Error 0 means the join succeeded; a missing "error" field also counts as
                        // 0.
                        int globalErrorCode = responseOfChatJoin.optJSONObject("status").optInt("error", 0);

                        JSONObject dataFromCache = DataAccessLayerChats.getDataFromCache(chatId);
                        String chatType = dataFromCache.optString("chatType");

                        // reset group if error code is equal to 141
                        if(globalErrorCode == 141) {
                            DataAccessLayerChats.markToReset(chatId);
                            DataAccessLayerChats.getData(chatId, false);

                            // chat-token
                            chatToken = DataAccessLayerChats.getDataFromCache(chatId).optString("chatToken", "");

                            // call again
                            responseOfChatJoin = DataAccessLayerChatJoin.getData(chatToken, "search");
                            globalErrorCode = responseOfChatJoin.optJSONObject("status").optInt("error", 0);
                        }

                        // joined
                        if(globalErrorCode == 0)
                        {
                            // save chat history in chat-file
                            new DataBaseFileChat(UtilsUser.getUserId(), chatId).appendChatHistory(responseOfInviteGroupGet);

                            // sendPushToMyselfGroupInfo
                            ServicePush.sendPushToMyselfGroupInfo(TAG, responseOfChatJoin);

                            // Push-woosh list items
                            if(chatType.equals("channel"))
                                UtilsPushwoosh.updatePushwooshListItems("CM_channelsIds", UtilsJSON.createJSONArrayFromList(chatId), true);
                        }

                        // UI
                        final int finalGlobalErrorCode = globalErrorCode;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Success opens the chat, returns RESULT_CODE_GO_BACK to the
                                // caller, and closes this preview.
                                if(finalGlobalErrorCode == 0)
                                {
                                    // show chat : go to group-chat
                                    UtilsGoToActivity.goToActivityChat(context, chatId, null, null, null, null);
                                    setResult(ResultCodes.RESULT_CODE_GO_BACK);
                                    finish();
                                }
                                else
                                {
                                    switch (finalGlobalErrorCode)
                                    {
                                        case 141:
                                            showJoinGroupErrorPopup();
                                            break;

                                        case 142:
                                            showBannedFromGroupPopup();
                                            break;

                                        // 143 navigates exactly like success, but the history save
                                        // and push steps above ran only for code 0.
                                        case 143:
                                            // show chat : go to group-chat
                                            UtilsGoToActivity.goToActivityChat(context, chatId, null, null, null, null);
                                            setResult(ResultCodes.RESULT_CODE_GO_BACK);
                                            finish();
                                            break;

                                        case 144:
                                            showJoinGroupLimitErrorPopup();
                                            break;

                                        // Any other nonzero code, including a second 141, shows
                                        // the generic error popup.
                                        default:
                                            showJoinGroupErrorPopup();
                                            break;
                                    }
                                }

                                // Runs on every path, including the ones that have already called
                                // finish.
                                layoutProgressBar.setVisibility(View.GONE);
                            }
                        });

                        return null;
                    }
                })
                .fulfill(null);
    }

    private void showBannedFromGroupPopup()
    {
        // *** Banned From Group ***

        // popup strings
        String       buttonTextOk     = context.getResources().getString(R.string.chat_popup_invalid_link_ok);
        // The title and message are fixed English strings, while the button label comes from
        // resources; every button handler is empty, so the popup takes no action of its own.
        String       title            = "Banned From Group";
        String       text             = "You are not allowed to join this group!";

        // show popup
        ComponentPopupGeneral componentPopupGeneral = new ComponentPopupGeneral(context);
        componentPopupGeneral.set(title, text, buttonTextOk, null, null);
        componentPopupGeneral.setOnActionListener(new ComponentPopupGeneral.OnActionListener() {
            @Override
            public void onButtonClicked0(View view) {
            }
            @Override
            public void onButtonClicked1(View view) {
            }
            @Override
            public void onButtonClicked2(View view) {
            }
        });
        componentPopupGeneral.show();
    }

    private void showJoinGroupErrorPopup()
    {
        // *** Error ***

        // popup strings
        String       buttonTextOk     = context.getResources().getString(R.string.chat_popup_invalid_link_ok);
        // The same popup layout as the banned case with a generic message; it serves both 141 and
        // every unlisted error code.
        String       title            = "Error";
        String       text             = "An error has occurred";

        // show popup
        ComponentPopupGeneral componentPopupGeneral = new ComponentPopupGeneral(context);
        componentPopupGeneral.set(title, text, buttonTextOk, null, null);
        componentPopupGeneral.setOnActionListener(new ComponentPopupGeneral.OnActionListener() {
            @Override
            public void onButtonClicked0(View view) {
            }
            @Override
            public void onButtonClicked1(View view) {
            }
            @Override
            public void onButtonClicked2(View view) {
            }
        });
        componentPopupGeneral.show();
    }

    private void showJoinGroupLimitErrorPopup()
    {
        // title (popup is shown without one)
        String title = getResources().getString(R.string.messages_popup_limit_reached_title);
        title = null;

        // message
        String message = getResources().getString(R.string.messages_popup_limit_reached_message);

        // button
        String button = getResources().getString(R.string.messages_popup_limit_reached_button);

        // show general popup
        ComponentPopupGeneral componentPopupGeneral = new ComponentPopupGeneral(context);
        // A null title is passed on purpose, so only the message and the single button appear.
        componentPopupGeneral.set(title, message, button, null, null);
        componentPopupGeneral.setOnActionListener(new ComponentPopupGeneral.OnActionListener() {
            @Override
            public void onButtonClicked0(View view) {
                // Only the first button is tracked, with both an analytics event and a database
                // event tagged for this preview screen.
                UtilsTracking.sendGAEvent(context, "ui_action_GroupIsFullPopup", "OK", "GroupPreview", 0);
                UtilsTracking.sendDBEvent("GroupIsFullPopup", "OK", null);
            }

            @Override
            public void onButtonClicked1(View view) {
            }

            @Override
            public void onButtonClicked2(View view) {
            }
        });
        componentPopupGeneral.show();
    }
}
