/*
 * Opens each screen of the app through static helpers that turn their arguments into Intent extras
 * and start the target from the calling screen. Every helper casts the given Context to Activity,
 * so it must be an Activity or a ClassCastException is thrown before anything starts. JSON
 * arguments travel as their string form, so the target has to parse them back. Most helpers then
 * apply the shared appear/disappear animation through setActivityTransition, which must run right
 * after the start call. Some helpers start for a result with a fixed or caller-chosen request
 * code, and a few clear the whole task so Back cannot return to the caller.
 */
package com.nordero.chat.Utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.nordero.chat.Activities.ActivityBlockedUsers;
import com.nordero.chat.Activities.ActivityChat;
import com.nordero.chat.Activities.ActivityChatCreate;
import com.nordero.chat.Activities.ActivityDailySuggestionSettings;
import com.nordero.chat.Activities.ActivityGroupAddCustomFeeds;
import com.nordero.chat.Activities.ActivityGroupAddFeeds;
import com.nordero.chat.Activities.ActivityGroupInfoParticipants;
import com.nordero.chat.Activities.ActivityGroupInfoPreview;
import com.nordero.chat.Activities.ActivityHomeTrendingCountrySelection;
import com.nordero.chat.Activities.ActivityInviteLinkOptions;
import com.nordero.chat.Activities.ActivityPublicGroupsMore;
import com.nordero.chat.Activities.ActivityStreamEdit;
import com.nordero.chat.Activities.ActivityStreamSettings;
import com.nordero.chat.Activities.ActivityTrendingCategoryArticles;
import com.nordero.chat.Activities.ActivityUsers;
import com.nordero.chat.Activities.ActivityChatBackup;
import com.nordero.chat.Activities.ActivityEmpty;
import com.nordero.chat.Activities.ActivityEmptyListViewData;
import com.nordero.chat.Activities.ActivityGalleryFiles;
import com.nordero.chat.Activities.ActivityGalleryFolders;
import com.nordero.chat.Activities.ActivityGalleryPreviewImage;
import com.nordero.chat.Activities.ActivityGalleryPreviewVideo;
import com.nordero.chat.Activities.ActivityGeneralPopup;
import com.nordero.chat.Activities.ActivityGroupAddDetails;
import com.nordero.chat.Activities.ActivityGroupAddMembers;
import com.nordero.chat.Activities.ActivityGroupInfo;
import com.nordero.chat.Activities.ActivityGroupUpdateMembers;
import com.nordero.chat.Activities.ActivityHome;
import com.nordero.chat.Activities.ActivityImageEditor;
import com.nordero.chat.Activities.ActivityMessages;
import com.nordero.chat.Activities.ActivityMyProfile;
import com.nordero.chat.Activities.ActivityMyProfileSettings;
import com.nordero.chat.Activities.ActivityNewsArticles;
import com.nordero.chat.Activities.ActivityNewsSources;
import com.nordero.chat.Activities.ActivityPhoneValidation;
import com.nordero.chat.Activities.ActivityPhoneVerificationCreateUser;
import com.nordero.chat.Activities.ActivityPhoneVerificationIVR;
import com.nordero.chat.Activities.ActivityPhoneVerificationMissedCall;
import com.nordero.chat.Activities.ActivityPhoneVerificationSMS;
import com.nordero.chat.Activities.ActivityPollCreate;
import com.nordero.chat.Activities.ActivityPreviewImage;
import com.nordero.chat.Activities.ActivityPreviewVideo;
import com.nordero.chat.Activities.ActivitySearchAllUsers;
import com.nordero.chat.Activities.ActivitySelectCountry;
import com.nordero.chat.Activities.ActivitySettings;
import com.nordero.chat.Activities.ActivitySplash;
import com.nordero.chat.Activities.ActivitySyncContacts;
import com.nordero.chat.Activities.ActivityUserProfile;
import com.nordero.chat.Activities.ActivityWebView;
import com.nordero.chat.Misc.RequestCodes;
import com.nordero.chat.R;

import java.util.EnumSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class UtilsGoToActivity {

    static String TAG = "UtilsGoToActivity";

    /**
     * Replaces the default window animation with the app's appear and disappear animations. The
     * Android call only affects the startActivity or finish made just before it, so every helper
     * calls this last. The cast fails for any Context that is not an Activity.
     */
    public static void setActivityTransition(Context context) {
        ((Activity)context).overridePendingTransition(R.anim.appear, R.anim.disappear);
    }

    /**
     * The title goes under the key "activityTitle", the same key that
     * goToActivityEmptyListViewData and goToActivityNewsSources use, so these screens read it the
     * same way.
     */
    public static void goToActivityEmpty(Context context, String activityTitle) {

        Activity activity = (Activity) context;
        Intent intent = new Intent(context, ActivityEmpty.class);
        intent.putExtra("activityTitle", activityTitle);

        activity.startActivity(intent);
        setActivityTransition(context);

    }
    public static void goToActivityEmptyListViewData(Context context, String activityTitle) {

        Activity activity = (Activity) context;
        Intent intent = new Intent(context, ActivityEmptyListViewData.class);
        intent.putExtra("activityTitle", activityTitle);

        activity.startActivity(intent);
        setActivityTransition(context);

    }
    /**
     * Finds the target by its fully qualified class name at run time. A name such as
     * "com.nordero.chat.Activities.ActivitySettings" resolves, while a short or misspelt name
     * makes Class.forName throw ClassNotFoundException.
     */
    public static void goToActivity(Context context, String className) {

        Activity activity = (Activity) context;

        try {
            Class<?> classActivity = Class.forName(className);
            Intent intent = new Intent(activity, classActivity);
            activity.startActivity(intent);
            setActivityTransition(context);

        }
        catch (ClassNotFoundException e) {
            // When the name does not resolve, the stack trace is printed and nothing opens, not
            // even the transition. The caller gets no return value or exception that would tell it
            // the screen failed to open.
            e.printStackTrace();
        }
    }
    /**
     * The search text and the keyboard flag are passed as given, and a null textToSearch becomes a
     * null extra.
     */
    public static void goToActivitySearchAllUsers(Context context, String textToSearch, boolean isKeyboardOpen) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, ActivitySearchAllUsers.class);
        intent.putExtra("textToSearch", textToSearch);
        intent.putExtra("isKeyboardOpen", isKeyboardOpen);
        activity.startActivity(intent);
        setActivityTransition(context);
    }
    public static void goToActivitySettings(Context context) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, ActivitySettings.class);
        activity.startActivity(intent);
        setActivityTransition(context);
    }
    /**
     * The two origin values go through as plain strings next to the user id. Nothing here checks
     * them, so null values arrive as null extras.
     */
    public static void goToActivityUserProfile(Context context, String userId, String originClickAction, String originClickLabel) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(context, ActivityUserProfile.class);
        intent.putExtra("userId", userId);
        intent.putExtra("originClickAction", originClickAction);
        intent.putExtra("originClickLabel", originClickLabel);
        activity.startActivity(intent);
        setActivityTransition(context);
    }
    /**
     * The whole options Bundle is nested under the key "options", so the popup gets it back as one
     * Bundle next to the fragment name string.
     */
    public static void goToActivityGeneralPopup(Context context, String fragmentName, Bundle options) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, ActivityGeneralPopup.class);
        intent.putExtra("fragmentName", fragmentName);
        intent.putExtra("options", options);
        activity.startActivity(intent);
        setActivityTransition(context);
    }

    /**
     * Tries the market: scheme first, which opens only if an installed app handles it.
     * ActivityNotFoundException then falls back to the web store page for the same package id.
     */
    public static void goToGooglePlay(Context context, String appPackageName) {

        Activity activity = (Activity) context;

        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        }
        catch (ActivityNotFoundException anfe) {
            // This second start is not inside a try block. If no app handles the web URL either,
            // the exception leaves the method and finish is never reached.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }

        // The calling screen is finished once either start succeeds, so Back does not return to
        // it. No custom transition is set on this path.
        activity.finish();

    }
    public static void goToActivityMyProfileSettings(Context context) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, ActivityMyProfileSettings.class);
        // NEW_TASK together with CLEAR_TASK empties the current task before the start. The profile
        // settings screen becomes the task's root, and Back leaves the app instead of returning to
        // the caller.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        setActivityTransition(context);
    }
    /**
     * Opens the home screen on tab number tabIndex. isClearHistory decides whether the existing
     * back stack is wiped or reused.
     */
    public static void goToActivityHome(Context context, int tabIndex, boolean isClearHistory) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, ActivityHome.class);
        intent.putExtra("tabIndex", tabIndex);
        if(isClearHistory){
            // Same task clearing as the profile settings helper: every activity already in the
            // task is destroyed.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        else {
            // CLEAR_TOP finishes any screens above an existing ActivityHome, and SINGLE_TOP hands
            // this intent to that instance through onNewIntent instead of creating a new one. The
            // tabIndex extra therefore has to be read on that path too for the tab to switch.
            // setFlags replaces the flags, which on a fresh Intent is the same as adding them.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        activity.startActivity(intent);
        setActivityTransition(context);
    }
    /** Home on the tab of that name (ActivityHome's order: Chats, DiscoverPeople, Contacts); a tab it lacks opens Chats. */
    public static void goToActivityHome(Context context, String tabName, boolean isClearHistory) {
        // Worked example: "Contacts" is at index 2 and opens tab 2, while "Settings" or null gives
        // -1 from indexOf, which Math.max raises to 0. Matching is exact and case-sensitive, so
        // "chats" also lands on 0.
        goToActivityHome(context, Math.max(0, java.util.Arrays.asList("Chats", "DiscoverPeople", "Contacts").indexOf(tabName)), isClearHistory);
    }
    public static void goToActivityChat(Context context, String chatId, String chatType, JSONArray users, String chatName, String chatIcon) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, ActivityChat.class);
        intent.putExtra("chatId", chatId);
        intent.putExtra("chatType", chatType);
        // A null users array is passed as a null extra, so toString is never called on null.
        // Otherwise the array is flattened to JSON text, which the chat screen must parse back
        // into an array.
        intent.putExtra("users", users==null? null: users.toString());
        intent.putExtra("chatName", chatName);
        intent.putExtra("chatIcon", chatIcon);
        activity.startActivity(intent);
        setActivityTransition(context);
    }
    public static void goToActivityBlockedUsers(Context context) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, ActivityBlockedUsers.class);
        activity.startActivity(intent);
        setActivityTransition(context);
    }
    public static void goToActivityChatBackup(Context context) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, ActivityChatBackup.class);
        activity.startActivity(intent);
        setActivityTransition(context);
    }
    public static void goToActivityMyProfile(Context context) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, ActivityMyProfile.class);
        activity.startActivity(intent);
        setActivityTransition(context);
    }
    public static void goToActivityWebView(Context context, String title, String url, int progressBarCounter, boolean isDisableLongClick) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, ActivityWebView.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        intent.putExtra("progressBarCounter", progressBarCounter);
        intent.putExtra("isDisableLongClick", isDisableLongClick);
        // This overload starts for a result with request code 0, while the overload taking
        // initiatedBy starts without one. The extras differ too: only this one sends
        // progressBarCounter.
        activity.startActivityForResult(intent, 0);
        setActivityTransition(context);
    }
    public static void goToActivityGalleryPreviewImage(Context context, String chatId, JSONArray uris, String title) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, ActivityGalleryPreviewImage.class);
        intent.putExtra("chatId", chatId);
        // uris must not be null, because toString is called on it directly. The video preview
        // helper below has the same rule.
        intent.putExtra("uris", uris.toString());
        intent.putExtra("title", title);
        // REQUEST_CODE_SEND_MEDIA_FROM_PREVIEW is shared by image preview, video preview and
        // gallery file picking. The caller's onActivityResult therefore receives all three results
        // under one code.
        activity.startActivityForResult(intent, RequestCodes.REQUEST_CODE_SEND_MEDIA_FROM_PREVIEW);
        setActivityTransition(context);
    }
    public static void goToActivityGalleryPreviewVideo(Context context, String chatId, JSONArray uris, String title) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, ActivityGalleryPreviewVideo.class);
        intent.putExtra("chatId", chatId);
        intent.putExtra("uris", uris.toString());
        intent.putExtra("title", title);
        activity.startActivityForResult(intent, RequestCodes.REQUEST_CODE_SEND_MEDIA_FROM_PREVIEW);
        setActivityTransition(context);
    }
    public static void goToActivityImageEditor(Context context, String chatId, String url) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, ActivityImageEditor.class);
        intent.putExtra("chatId", chatId);
        intent.putExtra("url", url);
        // The edited image comes back to the caller under REQUEST_CODE_IMAGE_EDIT.
        activity.startActivityForResult(intent, RequestCodes.REQUEST_CODE_IMAGE_EDIT);
        setActivityTransition(context);
    }
    public static void openBrowserWithUrl(Context context, String url) {

        // A null or empty url does nothing: no app is started and no exception is raised.
        if(url != null && url.length() != 0) {

            // If the url starts with http in any case, lowercase that prefix
            if(url.toLowerCase().indexOf("http") == 0){
                url = "http" + url.substring(4);
            }
            // If the url starts with https in any case, lowercase that prefix
            String _url = (url.toLowerCase().indexOf("https") == 0)? "https" + url.substring(5) : url;
            Uri _uri = Uri.parse(_url);
            Activity activity = (Activity) context;
            Intent intent = new Intent(Intent.ACTION_VIEW, _uri);
            // The view intent goes to whichever installed app handles the URI's scheme. If none
            // does, startActivity throws ActivityNotFoundException. No custom transition is
            // applied here.
            activity.startActivity(intent);
        }
    }
    public static void goToActivityMessages(Context context) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, ActivityMessages.class);
        activity.startActivity(intent);
        setActivityTransition(context);
    }
    public static void goToActivityPhoneValidation(Context context, Intent currentIntent, boolean isClearHistory) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, ActivityPhoneValidation.class);
        if(isClearHistory){
            // With isClearHistory set, the validation screen starts in a cleared task, as in
            // goToActivityHome.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        if(currentIntent != null){
            // Copies both the data URI and every extra of currentIntent, so whatever link or
            // payload opened the caller reaches the validation screen. putExtras alone would not
            // carry the data URI.
            intent.setData(currentIntent.getData());
            intent.putExtras(currentIntent);
        }
        activity.startActivity(intent);
        setActivityTransition(context);
    }
    public static void goToActivitySelectCountry(Context context) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, ActivitySelectCountry.class);
        // The chosen country comes back under request code 0. This class starts the web view,
        // group add screens, stream edit and users screen with that same code.
        activity.startActivityForResult(intent, 0);
        setActivityTransition(context);
    }
    /**
     * The SMS, missed call and IVR helpers send the same three extras under the same keys. Moving
     * between these verification screens therefore only changes the target class.
     */
    public static void goToActivityPhoneVerificationSMS(Context context, String phoneNumber, String normalizedNumber, String nextAvailableMethod) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, ActivityPhoneVerificationSMS.class);
        intent.putExtra("phoneNumber", phoneNumber);
        intent.putExtra("normalizedNumber", normalizedNumber);
        intent.putExtra("nextAvailableMethod", nextAvailableMethod);
        activity.startActivity(intent);
        setActivityTransition(context);
    }
    public static void goToActivitySplash(Context context) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, ActivitySplash.class);
        activity.startActivity(intent);
        setActivityTransition(context);
    }
    public static void goToActivitySyncContacts(Context context) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, ActivitySyncContacts.class);
        // Also clears the whole task, so contact syncing becomes the only screen and Back leaves
        // the app.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        setActivityTransition(context);
    }
    /**
     * folders is a raw EnumSet stored through the Serializable overload of putExtra. The caller
     * chooses requestCode, so its onActivityResult must check for that same value.
     */
    public static void goToActivityGalleryFolders(Context context, String chatId, String title, int tabIndex, int requestCode, EnumSet folders, boolean isProfilePicture) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(context, ActivityGalleryFolders.class);
        intent.putExtra("chatId", chatId);
        intent.putExtra("title", title);
        intent.putExtra("tabIndex", tabIndex);
        intent.putExtra("folders", folders);
        intent.putExtra("isProfilePicture", isProfilePicture);
        activity.startActivityForResult(intent, requestCode);
        setActivityTransition(context);
    }
    public static void goToActivityGalleryFiles(Context context, String chatId, String title, String folderPath, String folderName, String folderType, JSONArray folderFiles, int maxSelections, boolean isProfilePicture) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(context, ActivityGalleryFiles.class);
        intent.putExtra("chatId", chatId);
        intent.putExtra("title", title);
        intent.putExtra("folderPath", folderPath);
        intent.putExtra("folderName", folderName);
        intent.putExtra("folderType", folderType);
        intent.putExtra("maxSelections", maxSelections);
        intent.putExtra("isProfilePicture", isProfilePicture);
        // folderFiles is passed through a static field of ActivityGalleryFiles instead of as an
        // extra, so the target class holds this same JSONArray object without serialising it. It
        // is assigned before startActivity, and every call replaces the value left by the previous
        // call.
        ActivityGalleryFiles.folderFiles = folderFiles;
        // Uses the same request code as the image and video preview helpers, so picked files
        // arrive in the caller's media-sending branch.
        activity.startActivityForResult(intent, RequestCodes.REQUEST_CODE_SEND_MEDIA_FROM_PREVIEW);
        setActivityTransition(context);
    }
    public static void goToActivityPhoneVerificationCreateUser(Context context) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, ActivityPhoneVerificationCreateUser.class);
        activity.startActivity(intent);
        setActivityTransition(context);
    }
    public static void goToActivityPhoneVerificationMissedCall(Context context, String phoneNumber, String normalizedNumber, String nextAvailableMethod) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, ActivityPhoneVerificationMissedCall.class);
        intent.putExtra("phoneNumber", phoneNumber);
        intent.putExtra("normalizedNumber", normalizedNumber);
        intent.putExtra("nextAvailableMethod", nextAvailableMethod);
        activity.startActivity(intent);
        setActivityTransition(context);
    }
    public static void goToActivityPhoneVerificationIVR(Context context, String phoneNumber, String normalizedNumber, String nextAvailableMethod) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, ActivityPhoneVerificationIVR.class);
        intent.putExtra("phoneNumber", phoneNumber);
        intent.putExtra("normalizedNumber", normalizedNumber);
        intent.putExtra("nextAvailableMethod", nextAvailableMethod);
        activity.startActivity(intent);
        setActivityTransition(context);
    }
    public static void goToActivityGroupAddMembers(Context context) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(context, ActivityGroupAddMembers.class);
        activity.startActivity(intent);
        setActivityTransition(context);
    }
    public static void goToActivityGroupUpdateMembers(Context context, String chatId, JSONArray users) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(context, ActivityGroupUpdateMembers.class);
        intent.putExtra("chatId", chatId);
        // users must not be null, because toString is called on it directly. The same holds for
        // goToActivityGroupAddDetails below.
        intent.putExtra("users", users.toString());
        activity.startActivity(intent);
        setActivityTransition(context);
    }
    public static void goToActivityGroupAddDetails(Context context, JSONArray users) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(context, ActivityGroupAddDetails.class);
        intent.putExtra("users", users.toString());
        activity.startActivity(intent);
        setActivityTransition(context);
    }
    public static void goToActivityGroupInfo(Context context, String chatId) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(context, ActivityGroupInfo.class);
        intent.putExtra("chatId", chatId);
        activity.startActivity(intent);
        setActivityTransition(context);
    }
    public static void goToActivityPreviewImage(Context context, JSONObject itemData) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(context, ActivityPreviewImage.class);
        // itemData must not be null. It is sent as JSON text, and the video preview helper below
        // follows the same rule.
        intent.putExtra("itemData", itemData.toString());
        activity.startActivity(intent);
        setActivityTransition(context);
    }
    public static void goToActivityPreviewVideo(Context context, JSONObject itemData) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(context, ActivityPreviewVideo.class);
        intent.putExtra("itemData", itemData.toString());
        activity.startActivity(intent);
        setActivityTransition(context);
    }
    public static void goToActivityNewsSources(Context context, String activityTitle) {

        Activity activity = (Activity) context;
        Intent intent = new Intent(context, ActivityNewsSources.class);
        intent.putExtra("activityTitle", activityTitle);
        activity.startActivity(intent);
        setActivityTransition(context);

    }
    public static void goToActivityNewsArticles(Context context, String activityTitle, JSONObject articleSource) {

        Activity activity = (Activity) context;
        Intent intent = new Intent(context, ActivityNewsArticles.class);
        intent.putExtra("activityTitle", activityTitle);
        // articleSource must not be null. It is flattened to JSON text next to the title.
        intent.putExtra("articleSource", articleSource.toString());
        activity.startActivity(intent);
        setActivityTransition(context);

    }
    public static void goToActivityPollCreate(Context context, JSONObject poll) {

        Activity activity = (Activity) context;
        Intent intent = new Intent(context, ActivityPollCreate.class);
        // poll must not be null. Its JSON text is the only data the poll screen receives from
        // here.
        intent.putExtra("poll", poll.toString());
        activity.startActivity(intent);
        setActivityTransition(context);

    }
    /**
     * This overload of the web view helper sends initiatedBy and initiatedById instead of
     * progressBarCounter. It uses plain startActivity, so no result reaches the caller for it.
     */
    public static void goToActivityWebView(Context context, String title, String url, String initiatedBy, String initiatedById, boolean isDisableLongClick) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, ActivityWebView.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        intent.putExtra("initiatedBy", initiatedBy);
        intent.putExtra("initiatedById", initiatedById);
        intent.putExtra("isDisableLongClick", isDisableLongClick);
        activity.startActivity(intent);
        setActivityTransition(context);
    }
    public static void goToActivityChatCreate(Context context) {
        Activity activity = (Activity) context;
        activity.startActivity(new Intent(activity, ActivityChatCreate.class));
        setActivityTransition(context);
    }
    /** A public chat the user has not joined opens as its info preview, with the join button. */
    public static void goToActivityChatPreviewMode(Context context, String chatId) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, ActivityGroupInfoPreview.class);
        intent.putExtra("chatId", chatId);
        activity.startActivity(intent);
        setActivityTransition(context);
    }
    /** The result comes back under REQUEST_CODE_STREAM_SETTINGS, which the stream settings screen handles. */
    public static void goToActivityDailySuggestionSettings(Context context) {
        Activity activity = (Activity) context;
        activity.startActivityForResult(new Intent(activity, ActivityDailySuggestionSettings.class), RequestCodes.REQUEST_CODE_STREAM_SETTINGS);
        setActivityTransition(context);
    }
    public static void goToActivityGroupAddFeeds(Context context, String chatId, JSONObject selectedUsers, JSONObject pendingContacts, boolean isShowMembers, ActivityGroupAddFeeds.Initiator initiator) {
        // The two feed helpers differ only in their target class and in which screen's Initiator
        // type they accept, so a caller cannot pass one screen's initiator to the other. The
        // shared private helper builds and starts the intent.
        goToActivityGroupAdd(context, ActivityGroupAddFeeds.class, chatId, selectedUsers, pendingContacts, isShowMembers, initiator);
    }
    public static void goToActivityGroupAddCustomFeeds(Context context, String chatId, JSONObject selectedUsers, JSONObject pendingContacts, boolean isShowMembers, ActivityGroupAddCustomFeeds.Initiator initiator) {
        goToActivityGroupAdd(context, ActivityGroupAddCustomFeeds.class, chatId, selectedUsers, pendingContacts, isShowMembers, initiator);
    }
    /** Started for a result: these screens pass ResultCodes.RESULT_CODE_GO_BACK back to their caller. */
    private static void goToActivityGroupAdd(Context context, Class<?> screen, String chatId, JSONObject selectedUsers, JSONObject pendingContacts, boolean isShowMembers, java.io.Serializable initiator) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, screen);
        intent.putExtra("chatId", chatId);
        // Null maps become null extras instead of the text "null". Non-null maps travel as JSON
        // text, and pendingContacts below is handled the same way.
        intent.putExtra("selectedUsers", selectedUsers == null ? null : selectedUsers.toString());
        intent.putExtra("pendingContacts", pendingContacts == null ? null : pendingContacts.toString());
        intent.putExtra("isShowMembers", isShowMembers);
        // initiator goes in through the Serializable overload of putExtra, so the receiving screen
        // gets it back with getSerializableExtra.
        intent.putExtra("initiator", initiator);
        activity.startActivityForResult(intent, 0);
        setActivityTransition(context);
    }
    public static void goToActivityGroupInfoParticipants(Context context, String chatId, String numOfUsers, boolean isGroupAdmin) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, ActivityGroupInfoParticipants.class);
        intent.putExtra("chatId", chatId);
        // numOfUsers travels as a String, not an int, so the receiving screen must read it with
        // getStringExtra.
        intent.putExtra("numOfUsers", numOfUsers);
        intent.putExtra("isGroupAdmin", isGroupAdmin);
        activity.startActivity(intent);
        setActivityTransition(context);
    }
    /** The chosen country comes back under REQUEST_CODE_HOME_TRENDING_COUNTRY_SELECTION. */
    public static void goToActivityHomeTrendingCountrySelection(Context context, String userCountryIso, JSONArray extraRegionsFilter, JSONObject globalCountryFilter) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, ActivityHomeTrendingCountrySelection.class);
        intent.putExtra("userCountryIso", userCountryIso);
        // Both filters are converted only when non-null, so a missing filter arrives as a null
        // extra rather than as text.
        intent.putExtra("extraRegionsFilter", extraRegionsFilter == null ? null : extraRegionsFilter.toString());
        intent.putExtra("globalCountryFilter", globalCountryFilter == null ? null : globalCountryFilter.toString());
        activity.startActivityForResult(intent, RequestCodes.REQUEST_CODE_HOME_TRENDING_COUNTRY_SELECTION);
        setActivityTransition(context);
    }
    public static void goToActivityInviteLinkOptions(Context context, String chatId) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, ActivityInviteLinkOptions.class);
        intent.putExtra("chatId", chatId);
        activity.startActivity(intent);
        setActivityTransition(context);
    }
    public static void goToActivityPublicGroupsMore(Context context, String chatType, String categoryFilter, String title) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, ActivityPublicGroupsMore.class);
        intent.putExtra("chatType", chatType);
        intent.putExtra("categoryFilter", categoryFilter);
        intent.putExtra("title", title);
        activity.startActivity(intent);
        setActivityTransition(context);
    }
    public static void goToActivityStreamEdit(Context context, String chatId, JSONObject selectedUsers) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, ActivityStreamEdit.class);
        intent.putExtra("chatId", chatId);
        // selectedUsers may be null and then arrives as a null extra. The edit screen is started
        // for a result with request code 0.
        intent.putExtra("selectedUsers", selectedUsers == null ? null : selectedUsers.toString());
        activity.startActivityForResult(intent, 0);
        setActivityTransition(context);
    }
    public static void goToActivityStreamSettings(Context context) {
        Activity activity = (Activity) context;
        activity.startActivity(new Intent(activity, ActivityStreamSettings.class));
        setActivityTransition(context);
    }
    public static void goToActivityTrendingCategoryArticles(Context context, String categoryId, String categoryName, String categoryTitle, boolean isSubscribed) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, ActivityTrendingCategoryArticles.class);
        intent.putExtra("categoryId", categoryId);
        intent.putExtra("categoryName", categoryName);
        intent.putExtra("categoryTitle", categoryTitle);
        intent.putExtra("isSubscribed", isSubscribed);
        activity.startActivity(intent);
        setActivityTransition(context);
    }
    public static void goToActivityUsers(Context context, String chatType, JSONArray users, String title, String origin) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, ActivityUsers.class);
        intent.putExtra("chatType", chatType);
        // users may be null and is otherwise sent as JSON text. origin and title go through
        // unchanged, and the result comes back under request code 0.
        intent.putExtra("users", users == null ? null : users.toString());
        intent.putExtra("title", title);
        intent.putExtra("origin", origin);
        activity.startActivityForResult(intent, 0);
        setActivityTransition(context);
    }

}
