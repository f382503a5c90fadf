/*
 * Shows another user's profile from the cached user record: avatar and name, tagline, device name,
 * a block switch and a share button. init reads the user id from the intent, draws what the cache
 * already holds and wires the menu bar and switch, while each onResume runs refreshData to fetch
 * fresh page data and redraw the user and tagline views on the UI thread. The block switch and the
 * message button both read their state from the "privateMessages" feature in the settings, so
 * every block or unblock updates that setting first and then calls both update methods. The switch
 * tag is shared state that tells the listener whether a change came from the user or from code.
 */
package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nordero.chat.BusinessLogicLayer.BusinessLogicLayerUserPage;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.popups.ComponentPopupBlockUnblockUser;
import com.nordero.chat.Components.popups.ComponentPopupGeneral;
import com.nordero.chat.Components.userPage.ComponentUserPageInfo;
import com.nordero.chat.DataAccessLayer.DataAccessLayerSettings;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsShare;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONObject;

/**
 * #main Displays the info about another user
 * Can be opened by clicking on a user picture.
 *    Can see the user info.
 *    Can see the block user switch and enable disable.
 *    Can see the enable/disable message button.
 *    Can share the user.
 */
public class ActivityUserProfile extends Activity
{


    //
    // Constants Private
    //

    private static final String TAG = "ActivityUserProfile";

    // Variables Private
    private Context context;

    /**
     * Intent extras that describe where the avatar click came from; the action is sent to
     * analytics only when it is present.
     */
    private String originClickAction;
    private String originClickLabel;
    /**
     * Id of the profile owner, used as the key into the user cache and into the blocked-users map.
     */
    private String userId;

    // Variables UI
    private RelativeLayout layoutMain;

    private ComponentMenuBar componentMenuBar;
    /**
     * Holds the avatar, name and message button, which are filled by displayUserInfo and
     * updateButtonMessageStatus.
     */
    private ComponentUserPageInfo componentUserPageInfo;
    private ScrollView scrollView;

    /**
     * Row that stays hidden unless the cached user has an info.deviceName value.
     */
    private RelativeLayout layoutDevice;
    private TextView textViewDeviceName;
    private TextView textViewStatusMessage;

    /**
     * Reflects whether the profile owner is in this account's blocked-users map; its tag is a
     * Boolean that gates the change listener.
     */
    private SwitchCompat switchBlockUser;


    //
    // Functions Override
    //

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // All views and listeners are set up here rather than in onStart, so they exist before
        // onResume calls refreshData.
        init();
    }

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

        // Fetches fresh data each time the page comes to the front, including the first time after
        // onCreate.
        refreshData();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        // While a popup is open, back closes it instead of leaving the page.
        if(ComponentPopup.isVisible())
        {
            ComponentPopup popup = ComponentPopup.getInstance();
            if(popup instanceof ComponentPopupGeneral)
            {
                // The open general popup is recognised by its title text, so each report or
                // messaging popup sends its own cancel event before it is hidden.
                if(((ComponentPopupGeneral) popup).getPopupTitle().equals(getResources().getString(R.string.user_page_popup_report_picture_title)))
                {
                    UtilsTracking.sendGAEvent(context, "ui_action_ReportPopup", "Cancel", "Picture", 0L);
                }
                else if(((ComponentPopupGeneral) popup).getPopupTitle().equals(getResources().getString(R.string.user_page_popup_report_tagline_title)))
                {
                    UtilsTracking.sendGAEvent(context, "ui_action_ReportPopup", "Cancel", "Tagline", 0L);
                }
                else if(((ComponentPopupGeneral) popup).getPopupTitle().equals(getResources().getString(R.string.messages_popup_enable_messaging_title)))
                {
                    UtilsTracking.sendGAEvent(context, "ui_action_EnaPrivateMsgPopup", "Cancel", "User details page", 0L);
                }
            }
            else if(popup instanceof ComponentPopupBlockUnblockUser)
            {
                ((ComponentPopupBlockUnblockUser) popup).callOnClickButton1();
            }
            ComponentPopup.hide();
        }
        else
        {
            // With no popup open, back leaves the page and applies the shared transition
            // animation.
            finish();
            UtilsGoToActivity.setActivityTransition(context);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    }


    //
    // Functions Private
    //

    public void init()
    {
        context = this;

        setContentView(R.layout.activity_user_profile);

        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);

        componentMenuBar = (ComponentMenuBar) findViewById(R.id.componentMenuBar);
        componentUserPageInfo = (ComponentUserPageInfo)findViewById(R.id.componentUserPageInfo);
        scrollView = (ScrollView) findViewById(R.id.scrollView);

        textViewStatusMessage = (TextView) findViewById(R.id.textViewStatusMessage);

        layoutDevice = (RelativeLayout) findViewById(R.id.layoutDevice);
        textViewDeviceName = (TextView) findViewById(R.id.textViewDeviceName);

        switchBlockUser = (SwitchCompat) findViewById(R.id.switchBlockUser);

        Utils.fixStatusBarHeight(context, layoutMain);

        // The user id is read before the self-check below; a missing extra gives null, which never
        // equals Globals.userId, so the page stays open.
        userId = getIntent().getStringExtra("userId");
        originClickAction = getIntent().getStringExtra("originClickAction");
        originClickLabel = getIntent().getStringExtra("originClickLabel");

        // Opening one's own id here goes to the own-profile page instead, and return skips all
        // setup below because the activity is already finishing.
        if(Globals.userId.equals(userId))
        {
            UtilsGoToActivity.goToActivityMyProfile(this);
            finish();
            return;
        }

        // Starts a timing named "userPage" that refreshData stops once fresh data has been drawn.
        Utils.userTimingStart("userPage");
        if(originClickAction != null)
            UtilsTracking.sendGAEvent(this, "ui_action_ClickOnAvatar", originClickAction, originClickLabel, 0L);

        componentMenuBar.setOnActionListenerButtons(new ComponentMenuBar.OnActionListenerButtons()
        {
            @Override
            public void onClickButton(String itemId)
            {
                onClickMenuBarButton(itemId);
            }
        });

        // The tag is false while the switch is changed from code, so no popup is shown then
        switchBlockUser.setTag(true);
        switchBlockUser.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // A true tag means the user flipped the switch; updateSwitchBlockUserStatus sets
                // it false while it calls setChecked, so code changes do not open the popup or
                // send the event.
                if((Boolean)switchBlockUser.getTag())
                {
                    onSwitchBlockUser(isChecked);

                    UtilsTracking.sendGAEvent(context, "ui_action_UserProfile", "BlockUser", "", 0L);
                }
            }
        });

        // The first drawing uses whatever is already in the cache, and refreshData redraws it
        // later with fresh data.
        displayUserInfo();
        displayStatusInfo();
        // Device info is drawn only here, unlike the user and tagline views, which refreshData
        // also redraws.
        displayDeviceInfo();
    }

    private void refreshData()
    {
        new Promise()
                .then(new PromiseRunnableThen()
                {
                    @Override
                    public Object run(Object[] arg) throws Exception
                    {
                        // The first step gets a promise for this user's page data, fulfills it and
                        // returns it, so the next step is chained onto it.
                        Promise promise = BusinessLogicLayerUserPage.getData(userId);
                        promise.fulfill(null);
                        return promise;
                    }
                })
                .then(new PromiseRunnableThen()
                {
                    @Override
                    public Object run(Object[] arg) throws Exception
                    {
                        // The redraw is posted to the UI thread because views may only be touched
                        // there and this step may run elsewhere.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                displayUserInfo();
                                displayStatusInfo();

                                // Ends the "userPage" timing started in init, so the reported time
                                // covers the span from opening the page to drawing its data.
                                Utils.userTimingStop(context, "userPage", "UserDetailsPage Launch");// #constant
                            }
                        });
                        return null;
                    }
                })
                .fulfill(null);
    }

    private void displayUserInfo()
    {
        // Every view is first reset to blank or default values, so data from an earlier draw does
        // not remain when the cache has no entry.
        componentUserPageInfo.setUserId(userId);
        componentUserPageInfo.setUserIconUrl("");
        componentUserPageInfo.setUserName("");
        componentUserPageInfo.setMessageIsEnabled(true, true, true, true);

        // Returns null when the user is not cached, and then only the reset values are shown.
        JSONObject user = DataAccessLayerUsers.getDataFromCache(userId);
        if(user != null)
        {
            String userIcon = user.optString("icon");
            String userName = user.optString("firstName");

            componentUserPageInfo.setUserId(userId);
            componentUserPageInfo.setUserIconUrl(userIcon);
            componentUserPageInfo.setUserName(userName);

            // Button and switch state come from this account's settings and not from the user
            // record; they are refreshed only once the user record exists.
            updateButtonMessageStatus();
            updateSwitchBlockUserStatus();
        }
    }

    private void displayStatusInfo()
    {
        // Cleared first, so an uncached user or a missing tagline leaves an empty line.
        textViewStatusMessage.setText("");

        JSONObject user = DataAccessLayerUsers.getDataFromCache(userId);
        if(user != null)
        {
            // A "tagline" object takes precedence; its text field is shown, and without the object
            // the flat "taglineText" field is used instead.
            JSONObject userTagline = user.optJSONObject("tagline");
            if(userTagline != null)
            {
                String userTaglineId = userTagline.optString("tagLineId", "");
                String userTaglineText = userTagline.optString("text", "");
                boolean isTaglineBlocked = userTagline.optBoolean("isTaglineBlocked", false);
                boolean isLikeByMe = userTagline.optBoolean("isLikeByMe", false);

                textViewStatusMessage.setText(userTaglineText);
            }
            else
            {
                String userTaglineText = user.optString("taglineText", "");
                textViewStatusMessage.setText(userTaglineText);
            }
        }
    }

    private void displayDeviceInfo()
    {
        // Hidden by default; it is shown only when a device name is found.
        layoutDevice.setVisibility(View.GONE);
        textViewDeviceName.setText("");

        JSONObject user = DataAccessLayerUsers.getDataFromCache(userId);
        if (user != null)
        {
            JSONObject userInfo = user.optJSONObject("info");
            if (userInfo != null)
            {
                // The null fallback separates a missing key from an empty name, so the row stays
                // hidden when the key is absent.
                String userDeviceName = userInfo.optString("deviceName", null);
                if(userDeviceName != null)
                {
                    layoutDevice.setVisibility(View.VISIBLE);
                    textViewDeviceName.setText(userDeviceName);
                }
            }
        }
    }

    private void onClickMenuBarButton(String itemId)
    {
        // "share" is the only menu item handled; other item ids are ignored.
        if(itemId.equals("share"))// #constant
        {
            clickedShareButton();
        }
    }

    /**
     * #main The share button opens the android native share dialog for this profile.
     */
    private void clickedShareButton()
    {
        // An uncached user falls back to an empty name in the share text and extra data.
        JSONObject user = DataAccessLayerUsers.getDataFromCache(userId);
        String userName = "";
        if(user != null)
        {
            userName = user.optString("firstName");
        }

        // The three origin labels below (analytics, database and Facebook event) each choose
        // between the own-profile and user-profile value by the same id check.
        String GAOrigin;
        if (userId.equals(Globals.userId))
            GAOrigin = "ShareMyProfile";                        // #constant
        else
            GAOrigin = "ShareUserProfile";// #constant

        String DBOrigin;
        if (userId.equals(Globals.userId))
            DBOrigin = "MyProfile";// #constant
        else
            DBOrigin = "UserProfile";// #constant

        String FacebookEvent;
        if (userId.equals(Globals.userId))
            FacebookEvent = "ShareAttempt_ANS_MyProfile";// #constant
        else
            FacebookEvent = "ShareAttempt_ANS_UserProfile";// #constant

        String shareMessageTitle = getResources().getString(R.string.user_page_share_profile_title);
        String s = (userId.equals(Globals.userId)) ?
                getResources().getString(R.string.user_page_share_my_profile_body) :
                getResources().getString(R.string.user_page_share_profile_body);

        // JSONObject.quote adds the quotes and escapes the name, so a name such as Ann gives
        // {"profileName":"Ann"}.
        String extraString = "{\"profileName\":" + JSONObject.quote(userName) + "}";// #constant
        String initiatedPath = UtilsShare.getInitiatedPathString(GAOrigin, null, extraString, null, null, "AndroidNativeShare");// #constant
        // For user id 42 this gives "&activityName=ActivityUserProfile&userId=42" followed by the
        // initiated-path string.
        String deepLink = "&activityName=ActivityUserProfile&userId=" + userId + initiatedPath;// #constant

        UtilsShare.androidNativeShare(
                context,
                shareMessageTitle,
                s,
                deepLink,
                userName,
                "AndroidNativeShare_UserProfile");// #constant

        // One call sends the share attempt to the several tracking targets, using the origin
        // labels chosen above.
        UtilsTracking.doAllTrackingEvents(
                context,
                null,
                FacebookEvent,
                "ui_action_Share",// #constant
                "ANSAttempt",// #constant
                GAOrigin,
                0L,
                "ANSAttempt",// #constant
                DBOrigin,
                true,
                UtilsShare.getExtraObject(null, extraString));


    }

    private void updateSwitchBlockUserStatus()
    {
        // The user counts as blocked when the blockedUsers object in the "privateMessages" feature
        // holds any value under the user id; no feature or map means not blocked.
        JSONObject myFeature = Utils.getFeature(DataAccessLayerSettings.getFeatures(), "privateMessages");// #constant
        boolean isMeBlockedUser = false;
        if(myFeature != null)
        {
            JSONObject blockedUsers = myFeature.optJSONObject("blockedUsers");// #constant
            if(blockedUsers != null && blockedUsers.opt(userId) != null)
                isMeBlockedUser = true;
        }

        // The tag is set false around setChecked so the listener skips this code-driven change,
        // and then set true again so later taps by the user are handled.
        switchBlockUser.setTag(false);
        switchBlockUser.setChecked(isMeBlockedUser);
        switchBlockUser.setTag(true);
    }

    private void updateButtonMessageStatus()
    {
        JSONObject myFeature = Utils.getFeature(DataAccessLayerSettings.getFeatures(), "privateMessages");// #constant
        boolean isMeDisabledMessages = false;
        boolean isMeBlockedUser = false;
        boolean isUserDisabledMessages = false;
        boolean isUserBlockedMe = false;
        if(myFeature != null)
        {
            // Only this account's own settings are read here, so the two flags about the other
            // user are passed as false.
            isMeDisabledMessages = myFeature.optBoolean("privateMessagesDisabled", false);// #constant

            JSONObject blockedUsers = myFeature.optJSONObject("blockedUsers");// #constant
            if(blockedUsers != null && blockedUsers.opt(userId) != null)
                isMeBlockedUser = true;
        }

        componentUserPageInfo.setMessageIsEnabled(
                isMeDisabledMessages,
                isMeBlockedUser,
                isUserDisabledMessages,
                isUserBlockedMe);
    }

    private void onSwitchBlockUser(boolean isChecked)
    {
        // Turning the switch on only opens a confirmation popup, while turning it off unblocks at
        // once without asking.
        if(isChecked)
            blockUser();
        else
            unblockUser();
    }

    private void blockUser()
    {
        JSONObject user = DataAccessLayerUsers.getDataFromCache(userId);
        if(user != null)
        {
            String userIcon = user.optString("icon");
            String userName = user.optString("firstName");
            String title = getResources().getString(R.string.messages_popup_block_user_title);
            String message = getResources().getString(R.string.messages_popup_block_user_message);
            String buttonConfirm = getResources().getString(R.string.messages_popup_block_user_block);
            String buttonCancel = getResources().getString(R.string.messages_popup_block_user_cancel);

            // The block title has a %%username%% placeholder that is replaced with the cached
            // first name.
            title = title.replace("%%username%%", userName);

            ComponentPopupBlockUnblockUser componentPopupBlockUnblockUser = new ComponentPopupBlockUnblockUser(context);
            componentPopupBlockUnblockUser.set(title, message, buttonConfirm, buttonCancel, null);
            componentPopupBlockUnblockUser.setOnActionListener(new ComponentPopupBlockUnblockUser.OnActionListener()
            {
                @Override
                public void onButtonClicked0(View view)
                {
                    // Confirm stores the block in the settings first, so both update methods below
                    // read the new state.
                    Utils.updateBlockedUser(userId, true);
                    updateButtonMessageStatus();
                    updateSwitchBlockUserStatus();

                    UtilsTracking.sendGAEvent(context, "ui_action_BlockUserPopup", "Block", "", 0L);
                }

                @Override
                public void onButtonClicked1(View view)
                {
                    // Cancel stores nothing; re-reading the settings turns the switch back off,
                    // because the user was never added to the blocked map.
                    updateButtonMessageStatus();
                    updateSwitchBlockUserStatus();

                    UtilsTracking.sendGAEvent(context, "ui_action_BlockUserPopup", "Cancel", "", 0L);
                }

                @Override
                public void onButtonClicked2(View view)
                {
                }
            });
            componentPopupBlockUnblockUser.show();


            // Sent when the popup is shown, separately from the Block or Cancel event sent after a
            // button is pressed.
            UtilsTracking.sendGAEvent(context, "ui_action_MessagingLobby", "RemoveAndBlockUser", "", 0L);
        }
    }

    private void unblockUser()
    {
        // The setting changes first, then the button and switch are redrawn from it; the switch is
        // already off, so its update causes no further change.
        Utils.updateBlockedUser(userId, false);
        updateButtonMessageStatus();
        updateSwitchBlockUserStatus();

        UtilsTracking.sendGAEvent(context, "ui_action_BlockUser", "Unblock", "", 0L);

    }
}
