/*
 * Shows the invite link options for one chat, identified by the "chatId" intent extra, and lets
 * the user share, forward, copy or revoke that link. init inflates the layout, wires the four
 * option items to their handlers and sets the title and info text from cached chat data. onResume
 * calls refreshData, a Promise chain that loads the chat, builds a share link from its chatToken
 * and stores it in shareUrl, with a progress overlay shown meanwhile. Revoking goes through a
 * confirmation popup, then a revoke update, then refreshData(true) to fetch a new link. Every
 * action sends tracking events labelled by whether chatType is "channel".
 */
package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.groupInfo.ComponentInviteLinkOptionsItem;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.popups.ComponentPopupGeneral;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatUpdate;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsShare;
import com.nordero.chat.Utils.UtilsTheme;
import com.nordero.chat.Utils.UtilsToast;
import com.nordero.chat.Utils.UtilsTracking;
import com.nordero.chat.Utils.UtilsUser;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityInviteLinkOptions extends Activity {

    /**
     * Derived from an anonymous subclass's enclosing class, so it evaluates to
     * "ActivityInviteLinkOptions" without hard-coding the name.
     */
    private static final String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();

    private Context context;

    private RelativeLayout layoutMain;
    private RelativeLayout layoutProgressBar;
    private TextView textViewInfo;
    private ComponentInviteLinkOptionsItem inviteLinkOptionShare;
    private ComponentInviteLinkOptionsItem inviteLinkOptionForward;
    private ComponentInviteLinkOptionsItem inviteLinkOptionCopy;
    private ComponentInviteLinkOptionsItem inviteLinkOptionRevoke;

    /**
     * Key for every cache lookup, admin check and data-layer call here, so it must be read from
     * the intent before prepareMenuBar runs.
     */
    private String chatId;

    private ComponentMenuBar componentMenuBar;

    /**
     * Null until the last step of refreshData's chain assigns it; share and forward do nothing
     * while it is null.
     */
    private String shareUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    public void init() {
        context = this;
        // Android requires window features to be requested before content is set, so this must
        // stay ahead of setContentView, as must the theme load so the layout inflates with it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        UtilsTheme.loadTheme(context);
        setContentView(R.layout.activity_invite_link_options);

        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        layoutProgressBar = (RelativeLayout) findViewById(R.id.layoutProgressBar);
        componentMenuBar = (ComponentMenuBar) findViewById(R.id.componentMenuBar);

        textViewInfo = (TextView) findViewById(R.id.textViewInfo);
        inviteLinkOptionShare = (ComponentInviteLinkOptionsItem) findViewById(R.id.inviteLinkOptionShare);
        inviteLinkOptionForward = (ComponentInviteLinkOptionsItem) findViewById(R.id.inviteLinkOptionForward);
        inviteLinkOptionCopy= (ComponentInviteLinkOptionsItem) findViewById(R.id.inviteLinkOptionCopy);
        inviteLinkOptionRevoke = (ComponentInviteLinkOptionsItem) findViewById(R.id.inviteLinkOptionRevoke);

        Utils.fixStatusBarHeight(context, layoutMain);

        Intent intent = getIntent();
        // Read before the listeners and prepareMenuBar, which depend on it.
        chatId = intent.getStringExtra("chatId");

        inviteLinkOptionShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickShare();
            }
        });

        inviteLinkOptionForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickForward();
            }
        });

        inviteLinkOptionCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickCopy();
            }
        });

        inviteLinkOptionRevoke.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRevoke();
            }
        });

        // Runs last because it needs both chatId and textViewInfo to be assigned.
        prepareMenuBar();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, without resetting the cache, so a link exists once the user can
        // tap an option.
        refreshData(false);
        // onClickShare disables this item before opening the chooser; coming back to the activity
        // turns it on again so it can be used a second time.
        inviteLinkOptionShare.setEnabled(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back first closes any open popup and only leaves the screen when none is showing.
        if (ComponentPopup.isVisible()) {
            ComponentPopup componentPopup = ComponentPopup.getInstance();
            if(componentPopup instanceof ComponentPopupGeneral) {
                // The revoke confirmation is recognised by comparing the popup's message with the
                // revoke message string, so only that popup logs the "Back" event.
                if (((ComponentPopupGeneral) componentPopup).getPopupMessage().equals(getResources().getString(R.string.activity_invite_link_options_revoke_popup_message))) {
                    UtilsTracking.sendGAEvent(context, "ui_action_revokeLinkPopup", "Back", "", 0);
                }
            }
            ComponentPopup.hide();
        }
        else {
            finish();
            // Applied right after finish so the closing animation matches the app's transition.
            UtilsGoToActivity.setActivityTransition(context);
        }
    }

    /**
     * Starts from the group strings and switches to the channel strings only when chatType is
     * exactly "channel".
     */
    private void prepareMenuBar() {
        JSONObject data = DataAccessLayerChats.getDataFromCache(chatId);
        String chatType = data.optString("chatType");
        String title = getResources().getString(R.string.activity_invite_link_options_title_group);
        String info = getResources().getString(R.string.activity_invite_link_options_info_group);

        if(chatType.equals("channel")) {
            title = getResources().getString(R.string.activity_invite_link_options_title_channel);
            info = getResources().getString(R.string.activity_invite_link_options_info_channel);
        }

        componentMenuBar.setTitle(title);
        textViewInfo.setText(info);

        boolean isAdmin = DataAccessLayerChats.isUserAdmin(chatId, UtilsUser.getUserId());
        // Revoke is hidden only for non-admins of a channel; for groups it stays visible whatever
        // the role. Example: a non-admin in a group still sees it, a non-admin in a channel does
        // not.
        if(chatType.equals("channel") && !isAdmin) {
            inviteLinkOptionRevoke.setVisibility(View.GONE);
        }
    }


    /**
     * Ignores taps until refreshData has produced shareUrl.
     */
    private void onClickShare() {
        if (shareUrl == null) return;
        JSONObject data = DataAccessLayerChats.getDataFromCache(chatId);
        String chatName = data.optString("name");
        String chatIcon = data.optString("icon");
        String chatType = data.optString("chatType");

        String shortMessageTitle;
        String shortMessage;
        String shareTarget;

        // The admin flag picks the "my" or "other" wording for both the title and the message.
        boolean isAdmin = DataAccessLayerChats.isUserAdmin(chatId, UtilsUser.getUserId());

        //Title
        if(isAdmin) {
            shortMessageTitle = getResources().getString(R.string.chat_group_share_title_my_group);
        } else {
            shortMessageTitle = getResources().getString(R.string.chat_group_share_title_other_group);
        }

        //Messages
        if(isAdmin) {
            shortMessage = getResources().getString(R.string.chat_group_share_message_my_group);
        } else {
            shortMessage = getResources().getString(R.string.chat_group_share_message_other_group);
        }

        //Target
        shareTarget = "AndroidNativeShare_GroupInviteLink";

        // For channels the message and target are replaced, but the title keeps the group wording.
        // Example: a channel admin gets title chat_group_share_title_my_group, message
        // chat_group_share_message_my_channel and target AndroidNativeShare_ChannelInviteLink.
        if(chatType.equals("channel"))
        {
            if(isAdmin) {
                shortMessage = getResources().getString(R.string.chat_group_share_message_my_channel);
            } else {
                shortMessage = getResources().getString(R.string.chat_group_share_message_other_channel);
            }

            shareTarget = "AndroidNativeShare_ChannelInviteLink";
        }

        // Fills the %%shareUrl%% and %%groupName%% placeholders in the message; the title only has
        // %%groupName%% filled.
        shortMessage = shortMessage.replace("%%shareUrl%%", shareUrl);
        shortMessage = shortMessage.replace("%%groupName%%", chatName);
        shortMessageTitle = shortMessageTitle.replace("%%groupName%%", chatName);

        // Blocks repeat taps while the chooser is open; onResume enables it again.
        inviteLinkOptionShare.setEnabled(false);
        // The target string sent here is the same one refreshData used when building the link.
        UtilsShare.showAndroidNativeShareChooser(context, shortMessageTitle, shortMessage, shareTarget, null);

        //TRACKING
        if(chatType.equals("channel")) {
            UtilsTracking.sendGAEvent(context, "ui_action_Share", "ANSAttempt", "ChannelInviteLink", 0);
            UtilsTracking.sendFBEvent(context, "ShareAttempt_ANS_ChannelInviteLink");
            UtilsTracking.sendDBEvent("ANSAttempt", "ChannelInviteLink", null);
            UtilsTracking.sendDBEvent("InviteToGroupViaLinkAttempt", "ANS", null);
        }else {
            UtilsTracking.sendGAEvent(context, "ui_action_Share", "ANSAttempt", "GroupInviteLink", 0);
            UtilsTracking.sendFBEvent(context, "ShareAttempt_ANS_GroupInviteLink");
            UtilsTracking.sendDBEvent("ANSAttempt", "GroupInviteLink", null);
            UtilsTracking.sendDBEvent("InviteToGroupViaLinkAttempt", "ANS", null);
        }
    }

    /**
     * Same message selection as onClickShare, without a title or target, and sends the text
     * through forwardLinkViaSila instead of the system chooser. Does nothing until shareUrl is
     * set.
     */
    private void onClickForward() {
        if (shareUrl == null) return;
        JSONObject data = DataAccessLayerChats.getDataFromCache(chatId);
        String chatName = data.optString("name");
        String chatIcon = data.optString("icon");
        String chatType = data.optString("chatType");

        String shareMessage;

        boolean isAdmin =   DataAccessLayerChats.isUserAdmin(chatId, UtilsUser.getUserId());

        if(isAdmin)
        {
            shareMessage = getResources().getString(R.string.chat_group_share_message_my_group);
        } else {
            shareMessage = getResources().getString(R.string.chat_group_share_message_other_group);
        }

        if(chatType.equals("channel"))
        {
            if(isAdmin) {
                shareMessage = getResources().getString(R.string.chat_group_share_message_my_channel);
            } else {
                shareMessage = getResources().getString(R.string.chat_group_share_message_other_channel);
            }
        }

        // Placeholders are filled the same way as in onClickShare.
        shareMessage = shareMessage.replace("%%shareUrl%%", shareUrl);
        shareMessage = shareMessage.replace("%%groupName%%", chatName);

        UtilsShare.forwardLinkViaSila(context, shareMessage);

        //TRACKING
        if(chatType.equals("channel")) {
            UtilsTracking.sendGAEvent(context, "ui_action_joinChannelLink", "ForwaredUsingSila", "", 0);
            UtilsTracking.sendDBEvent("InviteToGroupViaLinkAttempt", "Sila", null);
        }else {
            UtilsTracking.sendGAEvent(context, "ui_action_joinGroupLink", "ForwaredUsingSila", "", 0);
            UtilsTracking.sendDBEvent("InviteToGroupViaLinkAttempt", "Sila", null);
        }
    }

    /**
     * The toast depends on the clipboard result, while the tracking events below are sent either
     * way.
     */
    private void onClickCopy() {
        boolean success = Utils.copyToClipBoard(context, shareUrl);

        if(success) {
            UtilsToast.show(context, context.getResources().getString(R.string.activity_invite_link_options_copied_clipboard));
        } else {
            UtilsToast.show(context, context.getResources().getString(R.string.activity_invite_link_options_copied_clipboard_error));
        }

        //TRACKING
        JSONObject data = DataAccessLayerChats.getDataFromCache(chatId);
        String chatType = data.optString("chatType");

        if(chatType.equals("channel")) {
            UtilsTracking.sendGAEvent(context, "ui_action_joinChannelLink", "CopyLink", "", 0);
            UtilsTracking.sendDBEvent("InviteToGroupViaLinkAttempt", "Copy", null);
        }else {
            UtilsTracking.sendGAEvent(context, "ui_action_joinGroupLink", "CopyLink", "", 0);
            UtilsTracking.sendDBEvent("InviteToGroupViaLinkAttempt", "Copy", null);
        }

    }

    /**
     * Builds a two-choice confirmation popup: button 0 confirms the revoke, button 1 cancels, and
     * button 2 has no action.
     */
    private void onClickRevoke() {
        String message = getResources().getString(R.string.activity_invite_link_options_revoke_popup_message);
        String buttonRevoke = getResources().getString(R.string.activity_invite_link_options_revoke_popup_button_revoke);
        String buttonCancel = getResources().getString(R.string.activity_invite_link_options_revoke_popup_button_cancel);

        ComponentPopupGeneral componentPopupGeneral = new ComponentPopupGeneral(context);
        componentPopupGeneral.set(null, message, buttonRevoke, buttonCancel, null);
        componentPopupGeneral.setOnActionListener(new ComponentPopupGeneral.OnActionListener() {
            @Override
            public void onButtonClicked0(View view) {
                // Starts the revoke, which shows its own progress overlay.
                onClickPopupRevoke();

                //TRACKING
                UtilsTracking.sendGAEvent(context, "ui_action_revokeLinkPopup", "Revoke", "", 0);
            }

            @Override
            public void onButtonClicked1(View view) {
                //TRACKING
                UtilsTracking.sendGAEvent(context, "ui_action_revokeLinkPopup", "Cancel", "", 0);
            }

            @Override
            public void onButtonClicked2(View view) {

            }
        });

        componentPopupGeneral.show();

        //TRACKING
        JSONObject data = DataAccessLayerChats.getDataFromCache(chatId);
        String chatType = data.optString("chatType");

        if(chatType.equals("channel")) {
            UtilsTracking.sendGAEvent(context, "ui_action_joinChannelLink", "RevokeLink", "", 0);
        }else {
            UtilsTracking.sendGAEvent(context, "ui_action_joinGroupLink", "RevokeLink", "", 0);
        }
    }

    /**
     * Shows the overlay, then chains the revoke update and a forced refresh, and hides the overlay
     * at the end.
     */
    private void onClickPopupRevoke() {
        layoutProgressBar.setVisibility(View.VISIBLE);

        new Promise()
                .then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] result) throws Exception {
                        // Sends the revoke request, then refreshData(true) resets the cached chat
                        // and refetches it so a new chatToken, and with it a new link, is loaded.
                        DataAccessLayerChatUpdate.getData(chatId, DataAccessLayerChatUpdate.ChatUpdateMethod.UPDATE_REVOKE_CHAT_INVITE_LINK, UtilsJSON.createJSONArray("[\"\"]"));
                        return refreshData(true);
                    }
                })

                .then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] result) throws Exception {
                        // Promise steps may run off the main thread, so views are only changed
                        // through runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                layoutProgressBar.setVisibility(View.GONE);
                            }
                        });

                        return null;
                    }
                })

                .fulfill(null);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// Data Functions
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private Promise refreshData(final boolean revoke){
        // Cast is valid because context is this activity. The chain passes each step's return
        // value to the next as result[0]: load the chat, take its first entry, build the share
        // link, store it in shareUrl. It is called both from onResume and from inside the revoke
        // chain.
        final Activity activity = (Activity) context;

        // Posted to the UI thread because the revoke path calls this method from a promise step.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layoutProgressBar.setVisibility(View.VISIBLE);
            }
        });

        return new Promise()
                .then(new PromiseRunnableThen() {

                    @Override
                    public Object run(Object[] result) throws Exception {

                        // A revoke marks the chat for reset and also passes true to getData, so
                        // data fetched before the revoke is not reused.
                        if(revoke)
                        {
                            DataAccessLayerChats.markToReset(chatId);
                        }

                        return DataAccessLayerChats.getData(chatId, revoke);
                    }
                }) // end of 1

                .then(new PromiseRunnableThen() {

                    @Override
                    public Object run(Object[] result) throws Exception {
                        JSONObject chatsObject = (JSONObject) result[0];

                        JSONArray chats = chatsObject.optJSONArray("chats");

                        // A response without "chats" yields null, and optJSONObject(0) also gives
                        // null for an empty array. Example: {"chats":[]} leads to null, and the
                        // next step returns early.
                        if (chats == null)
                            return null;

                        JSONObject chat = chats.optJSONObject(0);

                        return chat;
                    }
                }) // end of 2

                .then(new PromiseRunnableThen() {

                    @Override
                    public Object run(Object[] result) throws Exception {
                        JSONObject item = (JSONObject) result[0];

                        // With no chat there is nothing to build a link from, so the chain
                        // continues with null.
                        if(item == null)
                            return null;

                        String chatToken = item.optString("chatToken");
                        String chatIcon = item.optString("icon");
                        String chatName = item.optString("name");
                        String chatType = item.optString("chatType");

                        // Example: chatToken "T1" and chatType "group" give
                        // "activityName=ActivityChatToken&chatToken=T1&chatType=group".
                        String linkData = "activityName=ActivityChatToken&chatToken="+chatToken+"&chatType="+chatType;
                        String userId = UtilsUser.getUserId();
                        String target = null;

                        // Uses the same target strings as onClickShare, so a link and the share
                        // that sends it carry the same label.
                        if(chatType.equals("channel"))
                            target = "AndroidNativeShare_ChannelInviteLink";
                        else
                            target = "AndroidNativeShare_GroupInviteLink";

                        // The link is built from the target, the current user id, linkData and the
                        // chat's name and icon.
                        return UtilsShare.getShareLink(target, userId, linkData, chatName, chatIcon);
                    }
                })

                .then(new PromiseRunnableThen() {

                    @Override
                    public Object run(Object[] result) throws Exception {
                        // The result of the getShareLink step becomes the URL that share, forward
                        // and copy use.
                        shareUrl = (String) result[0];

                        // The overlay is hidden only after shareUrl is assigned.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                layoutProgressBar.setVisibility(View.GONE);
                            }
                        });
                        return null;
                    }
                })

                .fulfill(null);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// Callback
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On every focus change the keyboard for the menu bar's edit field is hidden.
        Utils.setKeyboardVisible(context, componentMenuBar.getEditText(), false);
    }
}
