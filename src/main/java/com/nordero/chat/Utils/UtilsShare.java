/*
 * Builds invite and share links on one tracked template and hands them to a share target: the
 * system chooser, one app package, SMS, email, a WhatsApp contact, or the Facebook share and
 * message dialogs. The text-sharing actions mark the user engaged and put the sharer's id in
 * utm_medium, getInvitedByString and an initiated-path parameter in the link. They pass the link
 * through DataAccessLayerShortUrl and start the target inside a Promise callback; the two Facebook
 * dialog paths do not shorten their link. Chooser-based methods all go through
 * buildSortedAndroidShareChooser, which needs an Activity context and picks its layout by API
 * level. Shared state comes from Globals: the user id, the Facebook callback manager and the
 * forwarded-text slot.
 */
package com.nordero.chat.Utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerLog;
import com.nordero.chat.DataAccessLayer.DataAccessLayerShortUrl;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Misc.Pushwoosh;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Receivers.ReceiverShareChooser;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UtilsShare {
    /**
     * Request codes for the Facebook dialogs and the chooser. shareUsingFacebook picks one of the
     * first three from the caller's initBy name and falls back to DEFAULT_SHARE_REQUEST_CODE.
     */
    public static final int INVITE_POPUP_REQUEST_CODE = 100;
    public static final int AMMENU_REQUEST_CODE = 200;
    public static final int CHATS_TAB_REQUEST_CODE = 300;
    /**
     * Equal to CHATS_TAB_REQUEST_CODE (300), so a result with code 300 can come from either the
     * Messenger dialog or a chats-tab Facebook share.
     */
    public static final int FB_MESSENGER_REQUEST_CODE = CHATS_TAB_REQUEST_CODE;
    public static final int DEFAULT_SHARE_REQUEST_CODE = 6666;
    /**
     * Used for every chooser started by buildSortedAndroidShareChooser, whatever the origin.
     */
    public static final int ANDROID_SHARE_REQUEST_CODE = 555;
    /**
     * Log tag for the initiated-path debug line.
     */
    static String TAG = "UtilsShare";

    /**
     * Fills the %%url%% placeholder in message with a shortened invite link and sends the text to
     * packageName, or to the system chooser when packageName is null.
     */
    public static void androidNativeInvite(final Activity activity, final String packageName, final String pid, final String message, final String initiatedPath) {
        Utils.setUserEngaged();
        (new Promise()).then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
                // pid and initiatedPath are appended as given, with no encoding. initiatedPath
                // comes last and needs its own leading "&"; otherwise it runs into the previous
                // value.
                String url = "http://share.example/invite/" + "?utm_source=" + pid + "&utm_medium=" + Utils.getUserId() + "&icon=" + URLEncoder.encode(activity.getString(R.string.share_icon_url), "UTF-8") + getInvitedByString() + initiatedPath;
                url = DataAccessLayerShortUrl.getData(url);
                String msg = message;
                // Every occurrence of the placeholder is replaced. A message without it is sent
                // with no link at all.
                msg = msg.replaceAll("%%url%%", url);
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, msg);
                // A non-null package restricts the send to that app, so no chooser appears.
                if (packageName != null) {
                    i.setPackage(packageName);
                    UtilsDevice.startActivityWithCheck(activity, i, true);
                } else {
                    Intent chooser = Intent.createChooser(i, activity.getString(R.string.native_share_chooser_title));
                    UtilsDevice.startActivityWithCheck(activity, chooser, true);
                }
                return null;
            }
        }).fulfill(null);
        Pushwoosh.updatePushwooshShareTag(activity);
    }

    /**
     * Substitutes the user name into body, builds a short link that carries the substituted text
     * as its title, and opens the chooser with the text followed by the link. Context must be an
     * Activity because the chooser casts it.
     */
    public static void androidNativeShare(final Context context, final String title, final String body, final String deepLink, final String userName, final String utmSource) {
        Utils.setUserEngaged();
        (new Promise()).then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
                String msg = body;
                // String.replace is literal, not regex. A null userName makes it throw
                // NullPointerException inside the promise.
                msg = msg.replace("%%username%%", userName);
                // deepLink is appended raw right after the encoded title, so it must start with
                // "&" and carry already-encoded values.
                String url = "http://share.example/invite/" + "?utm_source=" + utmSource + "&utm_medium=" + Utils.getUserId() + "&title=" + URLEncoder.encode(msg, "UTF-8") + deepLink + "&icon=" + URLEncoder.encode(context.getString(R.string.share_icon_url), "UTF-8") + getInvitedByString();
                url = DataAccessLayerShortUrl.getData(url);
                // The chooser subject is title, and the text is the substituted message, one
                // space, then the short link. utmSource doubles as the origin reported back on
                // newer API levels.
                buildSortedAndroidShareChooser(context, context.getResources().getString(R.string.native_share_chooser_title), title, msg + " " + url, utmSource, null);
                return null;
            }
        }).fulfill(null);

        Pushwoosh.updatePushwooshShareTag(context);
    }


    /**
     * No link is built here. title becomes the chooser title and subject the EXTRA_SUBJECT. A
     * non-null imageList switches the share to multiple streams. The raw ArrayList is handed on
     * unchecked as a list of Uri.
     */
    public static void androidNativeShareTextAndImage(final Context context, final String title, final String subject, final String message, final ArrayList imageList, final String origin) {
        Utils.setUserEngaged();
        (new Promise()).then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
                buildSortedAndroidShareChooser(context, title, subject, message, origin, imageList);
                return null;
            }
        }).fulfill(null);
        Pushwoosh.updatePushwooshShareTag(context);
    }

    /**
     * Convenience overload: uses the share icon resource as appInfo's icon and the origin as
     * initBy, with no appId or extra.
     */
    public static void shareUsingFacebook(Activity activity, String origin, String pid, String initiatedPath) {
        if (activity != null) {
            JSONObject appInfo = UtilsJSON.createJSONObjectFromList("title", "Sila", "icon", activity.getBaseContext().getString(R.string.share_icon_url));
            shareUsingFacebook(activity, null, appInfo, origin, pid, initiatedPath, null);
        }
    }

    /**
     * Opens the Facebook share dialog with a tracked, unshortened link. Result callbacks send
     * tracking events, and every call logs an attempt event and a server log entry.
     */
    public static void shareUsingFacebook(final Activity activity, final String appId, final JSONObject appInfo, final String initBy, final String pid, final String initiatedPath, final JSONObject extra) {
        if (activity != null) {
            Utils.setUserEngaged();
            int requestCode = DEFAULT_SHARE_REQUEST_CODE;
            // compareTo(...) == 0 is exact, case-sensitive equality. A null initBy throws
            // NullPointerException here, before any dialog. Names other than the three listed keep
            // 6666.
            if (initBy.compareTo("InvitePopup") == 0) {
                requestCode = INVITE_POPUP_REQUEST_CODE;
            } else if (initBy.compareTo("AMMenu") == 0) {
                requestCode = AMMENU_REQUEST_CODE;
            } else if (initBy.compareTo("ChatsTab") == 0) {
                requestCode = CHATS_TAB_REQUEST_CODE;
            }


            // Stays empty when appInfo is null or has no "icon" key, since optString returns ""
            // for a missing key.
            String iconUrl = "";
            if (appInfo != null) {
                iconUrl = appInfo.optString("icon");
            }

            String title = activity.getString(R.string.menu_share_message_facebook);

            final ShareDialog shareDialog = new ShareDialog(activity);
            // The callback is tied to requestCode on the shared callback manager. It only fires
            // when the activity's result reaches Globals.facebookCallbackManager.
            shareDialog.registerCallback(Globals.facebookCallbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    UtilsTracking.doAllTrackingEvents(activity, null, "PostShare_FacebookShare_" + initBy, "ui_action_PostShare", "FacebookPostShare", initBy, 0L, "fbShare", initBy, true);

                }

                @Override
                public void onCancel() {
                    // The cancel event carries appId, while the success event above passes null
                    // there.
                    UtilsTracking.doAllTrackingEvents(activity, appId, "CancelShare_FacebookShare_" + initBy, "ui_action_PostShare", "FacebookCancelShare", initBy, 0L, "fbCancel", initBy, true);

                }

                @Override
                public void onError(FacebookException error) {

                }
            }, requestCode);
            // When the dialog cannot show link content, nothing opens and no toast appears, yet
            // the attempt events below are still sent.
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                try {
                    // pid and initiatedPath are appended without encoding. Unlike the other paths,
                    // this link is not shortened.
                    String url = "http://share.example/invite/" + "?title=" + URLEncoder.encode(title, "UTF-8") + "&icon=" + URLEncoder.encode(iconUrl, "UTF-8") + "&utm_source=" + pid + "&utm_medium=" + Utils.getUserId() + initiatedPath + getInvitedByString();
                    ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(url)).build();
                    shareDialog.show(content);
                } catch (Exception e) {
                    UtilsDebug.logD("social", "Error opening of FacebookDialog.ShareDialogBuilder");
                    Toast.makeText(activity.getApplicationContext(), "Cant open Facebook", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            // Sent on every call with a non-null activity, whether or not the dialog opened.
            UtilsTracking.sendGAEvent(Globals.context, "ui_action_Share", "FacebookShareAttempt", initBy, 0L);
            UtilsTracking.sendFBEvent(Globals.context, "ShareAttempt_FacebookShare_" + initBy);
            (new Promise()).then(new PromiseRunnableThen() {
                @Override
                public Object run(Object[] arg) throws Exception {
                    DataAccessLayerLog.getData("fbShareAttempt", appId, true, initBy, extra);
                    return null;
                }
            }).fulfill(null);
            Pushwoosh.updatePushwooshShareTag(activity);
        }
    }

    /**
     * Sends an unshortened invite link through the Messenger dialog. When Messenger cannot show
     * link content, it shows a "not installed" toast on the UI thread and records that event.
     * Context must be an Activity because of the cast below.
     */
    public static void shareUsingFacebookMessenger(final Context context, final String pid, final String initBy, final String initiatedPath) {

        Utils.setUserEngaged();
        // Same value as CHATS_TAB_REQUEST_CODE (300).
        int requestCode = FB_MESSENGER_REQUEST_CODE;

        String iconUrl = context.getString(R.string.share_icon_url);

        String message = context.getResources().getString(R.string.menu_share_message_facebook_messenger_description);
        final MessageDialog messageDialog = new MessageDialog((Activity) context);
        messageDialog.registerCallback(Globals.facebookCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                UtilsTracking.doAllTrackingEvents(context, null, "PostShare_FBMessenger_" + initBy, "ui_action_PostShare", "FBMessengerPostShare", initBy, 0L, "fbMessengerPostShare", initBy, true);
            }

            @Override
            public void onCancel() {
                UtilsTracking.doAllTrackingEvents(context, null, "CancelShare_FBMessenger_" + initBy, "ui_action_PostShare", "FBMessengerCancelShare", initBy, 0L, "fbMessengerCancelShare", initBy, true);
            }

            @Override
            public void onError(FacebookException error) {

            }
        }, requestCode);

        if (MessageDialog.canShow(ShareLinkContent.class)) {
            try {
                // pid and initiatedPath go in raw. Here initiatedPath is the last parameter, after
                // invitedBy.
                String url = "http://share.example/invite/" + "?title=" + URLEncoder.encode(message, "UTF-8") + "&utm_source=" + pid + "&utm_medium=" + Utils.getUserId() + "&icon=" + URLEncoder.encode(iconUrl, "UTF-8") + getInvitedByString() + initiatedPath;
                ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(url)).build();
                messageDialog.show(content);
            } catch (Exception e) {
                UtilsDebug.logD("social", "Error opening ShareLinkContent");
                e.printStackTrace();
            }
        } else {
            // The toast is posted through Utils.runOnUiThread, with the app name substituted into
            // the not-installed string.
            Utils.runOnUiThread(context, new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, context.getString(R.string.social_invite_app_not_installed).replaceAll("%%appName%%", "Facebook Messenger"), Toast.LENGTH_SHORT).show();
                }
            });
            UtilsTracking.doAllTrackingEvents(context, null, "FBMessengerNotInstalled", "ui_action_Share", "FBMessengerNotInstalled", initBy, 0L, "FBMessengerNotInstalled", initBy, true);
        }
        Pushwoosh.updatePushwooshShareTag(context);
    }


    /**
     * Starts a share chooser for subject, message and optional images, always with
     * ANDROID_SHARE_REQUEST_CODE on the context cast to Activity. Before Lollipop it orders the
     * candidate apps itself. From Lollipop the system chooser is used as is, and from Lollipop MR1
     * the chosen target is reported to ReceiverShareChooser with origin.
     */
    private static void buildSortedAndroidShareChooser(Context context, String chooserTitle, String subjet, String message, String origin, ArrayList<Uri> images) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        Intent chooser = null;
        // Lollipop and later: one intent carries the extras and the system builds the list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subjet);
            intent.putExtra(Intent.EXTRA_TEXT, message);
            if (images != null) {
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_STREAM, images);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // Report the chosen target back with the share origin
                Intent broadcastIntent = new Intent(context, ReceiverShareChooser.class);
                broadcastIntent.putExtra("origin", origin);
                // FLAG_CANCEL_CURRENT drops an earlier PendingIntent with the same request code 0
                // and target. Without it, a matching existing one would be reused with its old
                // origin extra.
                PendingIntent reportPIntent = PendingIntent.getBroadcast(context, 0, broadcastIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                // The system fires the IntentSender with the chosen component once the user picks
                // a target.
                chooser = Intent.createChooser(intent, chooserTitle, reportPIntent.getIntentSender());
            } else {
                chooser = Intent.createChooser(intent, chooserTitle);
            }
        } else {
            // Before Lollipop the candidate apps are queried with the bare text/plain intent,
            // before any extras or the multiple-stream action are set.
            final PackageManager packageManager = context.getPackageManager();
            final List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
            // No app can take text, so no chooser is started and the method returns without a
            // result request.
            if (list.size() == 0) {
                return;
            }
            // Sort first according to the procedure below
            final List<String> mTempList = Arrays.asList("com.google.android.apps.plus",
                    "com.twitter.android", "com.google.android.gm",
                    "com.facebook.katana", "com.whatsapp", "com.facebook.orca");

            // see through all the ResolverInfo parsed out
            Collections.sort(list, new Comparator<ResolveInfo>() {
                // Orders by descending position in the fixed six-entry list; unlisted packages get
                // -1 and sort after all listed ones. For example, whatsapp (4), an unlisted app
                // (-1) and twitter (1) sort to whatsapp, twitter, unlisted.
                @Override
                public int compare(ResolveInfo lhs, ResolveInfo rhs) {
                    String s1 = lhs.activityInfo.packageName;
                    String s2 = rhs.activityInfo.packageName;
                    int index1 = mTempList.indexOf(s1);
                    int index2 = mTempList.indexOf(s2);
                    // Indices lie between -1 and 5, so the difference cannot overflow.
                    return index2 - index1;
                }
            });
            // The last sorted entry becomes the chooser's base target. It is an unlisted app if
            // any exists, otherwise the listed app with the lowest index; in the example it is the
            // unlisted app.
            ResolveInfo mLastInfo = list.get(list.size() - 1);
            String mLastPackageName = mLastInfo.activityInfo.packageName;
            Intent mLastIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
            mLastIntent.setType("text/plain");
            mLastIntent.putExtra(Intent.EXTRA_SUBJECT, subjet);
            mLastIntent.putExtra(Intent.EXTRA_TEXT, message);
            if (images != null) {
                mLastIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                mLastIntent.setType("*/*");
                mLastIntent.putExtra(Intent.EXTRA_STREAM, images);
            }

            mLastIntent.setPackage(mLastPackageName);
            chooser = Intent.createChooser(mLastIntent, chooserTitle);
            List<LabeledIntent> lastList = new ArrayList<LabeledIntent>();
            // Every entry except the last becomes an extra chooser item, in sorted order.
            for (int i = 0; i < list.size() - 1; i++) {
                ResolveInfo mInfo = list.get(i);
                final String packageName = mInfo.activityInfo.packageName;
                android.content.Intent mFront = new android.content.Intent(android.content.Intent.ACTION_SEND);
                mFront.setType("text/plain");
                mFront.putExtra(Intent.EXTRA_SUBJECT, subjet);
                mFront.putExtra(Intent.EXTRA_TEXT, message);
                if (images != null) {
                    mFront.setAction(Intent.ACTION_SEND_MULTIPLE);
                    mFront.setType("*/*");
                    mFront.putExtra(Intent.EXTRA_STREAM, images);
                }

                // An explicit component pins each item to the exact activity that was resolved.
                // The LabeledIntent shows that app's label and icon.
                mFront.setComponent(new ComponentName(packageName, mInfo.activityInfo.name));
                lastList.add(new LabeledIntent(mFront, packageName, mInfo.loadLabel(packageManager), mInfo.icon));
            }
            LabeledIntent[] extraIntents = lastList.toArray(new LabeledIntent[lastList.size()]);
            // With a single resolved app the list is empty, and the chooser holds only the base
            // target.
            if (extraIntents.length > 0) {
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
            }
        }

        ((Activity) context).startActivityForResult(chooser, ANDROID_SHARE_REQUEST_CODE);
    }


    /**
     * Opens the SMS composer for phoneNumber with the message followed by a shortened invite link.
     * The initiated path uses pid as its share method.
     */
    public static void shareUsingSms(final Context context, final String phoneNumber, final String message, final String initiatedBy, final String pid) {
        Utils.setUserEngaged();
        // Here the share tag is updated before the promise is set up, not after as in the chooser
        // methods.
        Pushwoosh.updatePushwooshShareTag(context);

        (new Promise()).then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
                // phoneNumber goes unencoded into both the link and the sms: URI.
                String url = "http://share.example/invite/" + "?utm_source=" + pid + "&utm_medium=" + Utils.getUserId() + "&phone=" + phoneNumber + getInvitedByString() + getInitiatedPathString(initiatedBy, pid);
                url = DataAccessLayerShortUrl.getData(url);
                Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phoneNumber));
                // "sms_body" is the extra messaging apps read as the draft text: the message, one
                // space, then the link.
                sendIntent.putExtra("sms_body", message + ' ' + url);
                UtilsDevice.startActivityWithCheck(context, sendIntent, false);
                return null;
            }
        }).fulfill(null);
    }

    /**
     * Same as shareUsingSms, except the SMS/MMS listener service is started with the short link
     * and pid before the composer opens.
     */
    public static void shareUsingSmsWithTracking(final Context context, final String phoneNumber, final String message, final String initiatedBy, final String pid) {
        Utils.setUserEngaged();
        Pushwoosh.updatePushwooshShareTag(context);
        (new Promise()).then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
                String url = "http://share.example/invite/" + "?utm_source=" + pid + "&utm_medium=" + Utils.getUserId() + "&phone=" + phoneNumber + getInvitedByString() + getInitiatedPathString(initiatedBy, pid);
                url = DataAccessLayerShortUrl.getData(url);
                Utils.startServiceSmsMmsListener(context, url, pid);
                Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phoneNumber));
                sendIntent.putExtra("sms_body", message + ' ' + url);
                UtilsDevice.startActivityWithCheck(context, sendIntent, false);
                return null;
            }
        }).fulfill(null);
    }

    /**
     * Shares a short invite link through the chooser. origin serves as utm_source, as the
     * initiated path's share method and as the reported chooser origin.
     */
    public static void shareUsingAns(final Context context, final String message, final String initiatedBy, final String origin) {
        Utils.setUserEngaged();
        (new Promise()).then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
                // The link title comes from the Messenger description string, not from message.
                String url = "http://share.example/invite/" + "?utm_source=" + origin + "&utm_medium=" + Utils.getUserId() + "&title=" + URLEncoder.encode(context.getString(R.string.menu_share_message_facebook_messenger_description), "UTF-8") + "&icon=" + URLEncoder.encode(context.getString(R.string.share_icon_url), "UTF-8") + getInvitedByString() + getInitiatedPathString(initiatedBy, origin);
                url = DataAccessLayerShortUrl.getData(url);
                // The chooser subject is the Messenger title string, and the text is message, a
                // space, then the short link.
                buildSortedAndroidShareChooser(context, context.getResources().getString(R.string.native_share_chooser_title), context.getResources().getString(R.string.menu_share_message_facebook_messenger_title), message + " " + url, origin, null);
                return null;
            }
        }).fulfill(null);
        Pushwoosh.updatePushwooshShareTag(context);
    }

    /**
     * Opens an email draft to toEmail whose body is the message followed by a short invite link.
     * toEmail is placed in the link unencoded.
     */
    public static void shareUsingEmail(final Context context, final String toEmail, final String subject, final String message, final String initiatedBy, final String pid) {
        Utils.setUserEngaged();
        Pushwoosh.updatePushwooshShareTag(context);
        (new Promise()).then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
                String url = "http://share.example/invite/" + "?utm_source=" + pid + "&utm_medium=" + Utils.getUserId() + "&email=" + toEmail + getInvitedByString() + getInitiatedPathString(initiatedBy, pid);
                url = DataAccessLayerShortUrl.getData(url);
                UtilsDevice.composeEmail(context, toEmail, subject, message + " " + url);
                return null;
            }
        }).fulfill(null);
    }

    /**
     * Opens the WhatsApp contact picker, passing the contact id as "jid", with the message
     * followed by a short link. Context must be an Activity because of the cast below.
     */
    public static void shareUsingWhatsAppContact(final Context context, final String whatsAppContact, final String message, final String initiatedBy, final String pid) {
        Utils.setUserEngaged();
        (new Promise()).then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
                // message is URL-encoded as the link title and also sent as the visible text.
                String url = "http://share.example/invite/" + "?utm_source=" + pid + "&utm_medium=" + Utils.getUserId() + "&title=" + URLEncoder.encode(message, "UTF-8") + "&icon=" + URLEncoder.encode(context.getString(R.string.share_icon_url), "UTF-8") + getInvitedByString() + getInitiatedPathString(initiatedBy, pid);
                url = DataAccessLayerShortUrl.getData(url);
                final Activity activity = (Activity) context;
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                // The explicit component targets the picker activity directly, skipping any
                // chooser.
                sendIntent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker"));
                sendIntent.setType("text");
                sendIntent.putExtra("jid", whatsAppContact);
                sendIntent.putExtra(Intent.EXTRA_TEXT, message + ' ' + url);
                UtilsDevice.startActivityWithCheck(activity, sendIntent, true);
                return null;
            }
        }).fulfill(null);
        Pushwoosh.updatePushwooshShareTag(context);
    }


    /**
     * Returns "" when Globals.userId is null or empty; otherwise a parameter such as
     * "&invitedBy=u42". This reads Globals.userId, not Utils.getUserId() as utm_medium does.
     */
    public static String getInvitedByString() {
        return (Globals.userId != null && Globals.userId.length() > 0) ? "&invitedBy=" + Globals.userId : "";
    }

    /**
     * Short form: menuTap becomes shareMethod, and path, extra, appName and appId are null.
     */
    public static String getInitiatedPathString(String initBy, String menuTap) {
        return getInitiatedPathString(initBy, null, null, null, null, menuTap);
    }

    /**
     * Merges the given fields into the JSON object parsed from extra and returns it URL-encoded as
     * an "&initiatedPath=" parameter.
     */
    public static String getInitiatedPathString(String initBy, String path, String extra, String appName, String appId, String shareMethod) {
        String initiatedPath = "";
        JSONObject obj = new JSONObject();
        if (extra != null && extra.length() > 0) {
            try {
                JSONTokener tokener = new JSONTokener(extra);
                // The cast throws when extra parses to something other than an object, such as an
                // array. The catch then starts over from an empty object, so the fields below are
                // still written.
                obj = (JSONObject) tokener.nextValue();
            } catch (Exception e) {
                obj = new JSONObject();
                e.printStackTrace();
            }
        }
        if (obj != null) {
            try {
                // org.json's put with a null value removes the key, so null arguments leave no
                // key. For example, initBy "AMMenu" and shareMethod "sms" give an object with just
                // those two keys, where a parsed extra key of the same name is overwritten.
                obj.put("initBy", initBy);
                obj.put("path", path);
                obj.put("appName", appName);
                obj.put("appId", appId);
                obj.put("shareMethod", shareMethod);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A JSONObject's text is at least "{}", so the parameter is always produced.
        if (obj.toString().length() > 0) {
            UtilsDebug.logD(TAG, "initiatedPath: " + obj.toString());
            try {
                // Encoding turns braces, quotes and colons into %7B, %22 and %3A, so the JSON
                // stays one query value.
                initiatedPath = "&initiatedPath=" + URLEncoder.encode(obj.toString(), "UTF-8");
            } catch (Exception e) {
                // Only reached if UTF-8 encoding throws; the JSON is then appended unencoded.
                initiatedPath = "&initiatedPath=" + obj.toString();
                e.printStackTrace();
            }
        }
        return initiatedPath;
    }

    /**
     * Parses extra as a JSON object and sets "path" on it when path is non-empty, overwriting any
     * parsed "path". An empty extra yields {} or {"path":...}. A malformed extra yields null when
     * path is empty, otherwise a fresh object holding only path.
     */
    public static JSONObject getExtraObject(String path, String extra) {
        JSONObject obj = new JSONObject();

        if (extra != null && extra.length() > 0) {
            try {
                JSONTokener tokener = new JSONTokener(extra);
                obj = (JSONObject) tokener.nextValue();
            } catch (Exception e) {
                obj = null;
                e.printStackTrace();
            }
        }
        if (path != null && path.length() > 0) {
            if (obj == null) {
                obj = new JSONObject();
            }
            try {
                obj.put("path", path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return obj;
    }


    /**
     * Sends title followed by a short link to packageName. shareMessage becomes the link title,
     * and path is appended raw and needs its own leading "&".
     */
    public static void androidFBNativeShare(final Context context, final String packageName, final String pid, final String title, final String shareMessage, final String path) {
        Utils.setUserEngaged();
        (new Promise()).then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
                String url = "http://share.example/invite/" + "?utm_source=" + pid + "&utm_medium=" + Utils.getUserId() + "&title=" + URLEncoder.encode(shareMessage, "UTF-8") + "&icon=" + URLEncoder.encode(context.getString(R.string.share_icon_url), "UTF-8") + getInvitedByString() + path;
                url = DataAccessLayerShortUrl.getData(url);

                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title + ' ' + url);
                // A null packageName clears the restriction, so any matching app may take the
                // send.
                sendIntent.setPackage(packageName);
                UtilsDevice.startActivityWithCheck(context, sendIntent, true);
                return null;
            }
        }).fulfill(null);

        Pushwoosh.updatePushwooshShareTag(context);
    }

    /**
     * Short share link that opens the app with linkData (deep-link parameters, e.g.
     * "activityName=ActivityChatToken&chatToken=abc&chatType=group") and shows title and icon.
     * Blocks on the shortener, so it is called off the main thread; null when the link cannot be built.
     */
    public static String getShareLink(String utmSource, String utmMedium, String linkData, String title, String icon) {
        try {
            // linkData is inserted raw after an "&", so its values must already be URL-encoded, as
            // getWebViewShareLink does. A null title or icon becomes an empty parameter.
            String url = "http://share.example/invite/" + "?utm_source=" + utmSource + "&utm_medium=" + utmMedium + "&title=" + URLEncoder.encode(title == null ? "" : title, "UTF-8") + "&" + linkData + "&icon=" + URLEncoder.encode(icon == null ? "" : icon, "UTF-8") + getInvitedByString();
            // Any failure, including in the shortener, is caught below and turned into null.
            return DataAccessLayerShortUrl.getData(url);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Link to the app's web view of an article, with the sharer's name as title. */
    public static String getWebViewShareLink(String userName, String url, String title, String imageUrl, String utmSource, String utmMedium) {
        try {
            // Only the values are encoded, for example a url containing a space becomes "+".
            // getShareLink then inserts this text as is.
            String linkData = "activityName=ActivityWebView&url=" + URLEncoder.encode(url == null ? "" : url, "UTF-8") + "&articleTitle=" + URLEncoder.encode(title == null ? "" : title, "UTF-8");
            // userName becomes the link title and imageUrl its icon. A null from getShareLink is
            // returned unchanged.
            return getShareLink(utmSource, utmMedium, linkData, userName, imageUrl);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The system share chooser with the message; origin is reported back with the chosen target. */
    public static void showAndroidNativeShareChooser(Context context, String subject, String message, String origin, ArrayList<Uri> images) {
        // Uses the standard chooser title. Context must be an Activity, as the chooser is started
        // for a result.
        buildSortedAndroidShareChooser(context, context.getResources().getString(R.string.native_share_chooser_title), subject, message, origin, images);
    }

    /** Shares the text straight to one app (package), as the chooser would. */
    public static void shareWithPackageName(Context context, String packageName, String origin, String subject, String message) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage(packageName);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        // Unlike the methods above, this calls startActivity without UtilsDevice's check wrapper.
        // If it throws, the tracking event below is never sent.
        context.startActivity(intent);
        UtilsTracking.sendDBEvent("share", origin, null);
    }

    /**
     * Forwards the text inside the app: it goes to the chats tab like text shared from another
     * app, and lands in the edit box of the chat the user picks.
     */
    public static void forwardLinkViaSila(Context context, String text) {
        // The text is stored before the home screen opens, so it is already in place when the
        // chats tab starts.
        Globals.sharedTextFromExternalApp = text;
        UtilsGoToActivity.goToActivityHome(context, 0, false);
    }

    /** Forwards the first message's text (or its url) of params.messages inside the app. */
    public static void forwardMessageViaSila(Context context, JSONObject params) {
        // Null when "messages" is missing, is an empty array, or its first element is not an
        // object; the method then does nothing.
        JSONObject message = params.optJSONArray("messages") == null ? null : params.optJSONArray("messages").optJSONObject(0);
        if (message == null) return;
        // The url is used only when "text" is absent. A present but empty "text" forwards ""
        // rather than the url.
        forwardLinkViaSila(context, message.optString("text", message.optString("url", "")));
    }

    /** Origin label for links opened from a chat: the stream chat or an ordinary chat. */
    public static String getWebViewOriginName(String chatId) {
        // A null chatId, or any id other than the stream chat's, gives "Chat".
        return chatId != null && chatId.equals(DataAccessLayerChats.getChatIdStream()) ? "Stream" : "Chat";
    }
}
