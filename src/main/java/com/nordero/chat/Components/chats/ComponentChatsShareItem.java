/*
 * Shows a row of five share buttons and wires each one to a share flow. The Facebook, WhatsApp,
 * Facebook Messenger and Google+ buttons each run the same sequence. They hand a Runnable to
 * Utils.performAnimationShake for the tapped button. Inside it they send analytics events and
 * check whether the target package is installed. Then they either pass the share to UtilsShare or
 * show a "not installed" toast and log one more tracking event. The native-share button goes
 * through onClickInvitePhotosContact, which puts the cached current user's first name into the
 * message before sharing. The ComponentDataItem methods store and return no data, so this row's
 * content never changes with the item it is bound to.
 */
package com.nordero.chat.Components.chats;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nordero.chat.Components.misc.ComponentDataItem;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsDevice;
import com.nordero.chat.Utils.UtilsShare;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONObject;

public class ComponentChatsShareItem extends RelativeLayout implements ComponentDataItem {

    /**
     * Looked up once in init from the inflated layout; each listener refers to its own field
     * rather than to the clicked view when starting the shake.
     */
    private ImageButton imageButtonFacebook;
    private ImageButton imageButtonWhatsApp;
    private ImageButton imageButtonFBMessenger;
    private ImageButton imageButtonGooglePlus;
    private ImageButton imageButtonAndroidShare;

    /**
     * Kept so the listener callbacks can reach resources, tracking and share helpers after init
     * returns. The WhatsApp and Google+ flows cast it to Activity, so a non-Activity context makes
     * those taps throw ClassCastException.
     */
    private Context context;

    /**
     * Each constructor chains down to the three-argument one, so every creation path, from code or
     * from XML, ends in init.
     */
    public ComponentChatsShareItem(Context context) {
        this(context, null);
    }

    public ComponentChatsShareItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentChatsShareItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Runs after super so the RelativeLayout is ready to receive the inflated children.
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {

        this.context = context;
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true, the layout's children are added directly under this view,
        // which is what lets the findViewById calls below find the buttons.
        mInflater.inflate(R.layout.component_chats_share_item, this, true);

        imageButtonFacebook = (ImageButton) findViewById(R.id.imageButtonFacebook);
        imageButtonWhatsApp = (ImageButton) findViewById(R.id.imageButtonWhatsApp);
        imageButtonFBMessenger = (ImageButton) findViewById(R.id.imageButtonFBMessenger);

        imageButtonGooglePlus = (ImageButton) findViewById(R.id.imageButtonGooglePlus);
        imageButtonAndroidShare = (ImageButton) findViewById(R.id.imageButtonAndroidShare);

        imageButtonFacebook.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                Utils.performAnimationShake(imageButtonFacebook, null, new Runnable() {
                    @Override
                    public void run() {

                        // Sent before the install check, so every tap is counted, including taps
                        // where Facebook turns out to be missing.
                        UtilsTracking.sendGAEvent(context, "ui_action_ChatsTabInviteByANS", "ClickOnShareOption", "Facebook", 0L);
                        UtilsTracking.doAllTrackingEvents(context, null, "ShareAttempt_FacebookShare_ChatsTab", "ui_action_Share",
                                "FacebookShareAttempt", "ChatsTab", 0L, "fbShareAttempt", "ChatsTab", true);

                        // The package name decides the branch. If it is installed, the native
                        // share runs; if not, the user sees a toast and a separate "not installed"
                        // event is logged.
                        if (UtilsDevice.isExternalApplicationExist(context, "com.facebook.katana")) {

                            // Uses the Messenger title string together with a Facebook-specific
                            // message body.
                            UtilsShare.androidFBNativeShare(context, "com.facebook.katana",
                                    "FacebookShareChatsTab",
                                    context.getResources().getString(R.string.menu_share_message_facebook_messenger_title),
                                    context.getResources().
                                            getString(R.string.menu_share_message_facebook),
                                    UtilsShare.getInitiatedPathString("ChatsTab", "FacebookShare"));
                        } else {
                            // replaceAll treats its first argument as a regex. "%%appName%%" holds
                            // no regex metacharacters, so it matches literally and is swapped for
                            // the app's display name.
                            Toast.makeText(context.getApplicationContext(),
                                    context.getString(R.string.social_invite_app_not_installed)
                                            .replaceAll("%%appName%%", "Facebook"),
                                    Toast.LENGTH_SHORT).show();
                            // Logged only when the package is absent, in addition to the attempt
                            // event already sent above.
                            UtilsTracking.doAllTrackingEvents(context, null, "FacebookNotInstalled",
                                    "ui_action_Share", "FacebookNotInstalled", "ChatsTab", 0L,
                                    "FacebookNotInstalled", "ChatsTab", true);
                        }

                    }
                });
            }
        });


        imageButtonWhatsApp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                Utils.performAnimationShake(imageButtonWhatsApp, null, new Runnable() {
                    @Override
                    public void run() {


                        UtilsTracking.sendGAEvent(context, "ui_action_ChatsTabInviteByANS", "ClickOnShareOption", "WhatsApp", 0L);

                        UtilsTracking.doAllTrackingEvents(context, null, "ShareAttempt_Whatsapp_ChatsTab", "ui_action_Share",
                                "WhatsappAttempt", "ChatsTab", 0L,
                                "WhatsappAttempt", "ChatsTab", true);
                        // Same pattern as the Facebook button: attempt events first, then the
                        // package check for WhatsApp.
                        if (UtilsDevice.isExternalApplicationExist(context, "com.whatsapp")) {

                            // Goes through androidNativeInvite, which takes an Activity, rather
                            // than androidFBNativeShare, which takes a plain Context.
                            UtilsShare.androidNativeInvite((Activity) context, "com.whatsapp",
                                    "WhatsAppShare_ChatsTab",
                                    context.getString(R.string.menu_share_message_whatsapp),
                                    UtilsShare.getInitiatedPathString("ChatsTab", "WhatsAppShare"));
                        } else {
                            Toast.makeText(context.getApplicationContext(),
                                    context.getString(R.string.social_invite_app_not_installed)
                                            .replaceAll("%%appName%%", "WhatsApp"),
                                    Toast.LENGTH_SHORT).show();

                            UtilsTracking.doAllTrackingEvents(context, null, "WhatsappNotInstalled",
                                    "ui_action_Share", "WhatsappNotInstalled", "ChatsTab", 0L,
                                    "WhatsappNotInstalled", "ChatsTab", true);

                        }
                    }
                });
            }
        });


        imageButtonFBMessenger.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                Utils.performAnimationShake(imageButtonFBMessenger, null, new Runnable() {
                    @Override
                    public void run() {

                        UtilsTracking.sendGAEvent(context, "ui_action_ChatsTabInviteByANS", "ClickOnShareOption", "FBMessenger", 0L);

                        UtilsTracking.doAllTrackingEvents(context, null, "ShareAttempt_FBMessenger_ChatsTab", "ui_action_Share",
                                "FBMessengerAttempt", "ChatsTab", 0L, "fbMessengerAttempt", "ChatsTab", true);

                        if (UtilsDevice.isExternalApplicationExist(context, "com.facebook.orca")) {
                            // Same native-share helper and title as the Facebook button; only the
                            // package, the campaign label and the description string differ.
                            UtilsShare.androidFBNativeShare(context, "com.facebook.orca",
                                    "FBMessengerShare_ChatsTab",
                                    context.getResources().getString(R.string.menu_share_message_facebook_messenger_title),
                                    context.getResources().
                                            getString(R.string.menu_share_message_facebook_messenger_description),
                                    UtilsShare.getInitiatedPathString("ChatsTab", "FBMessengerShare"));
                        } else {
                            // The display name "Facebook Messenger" fills the same placeholder
                            // used by the other not-installed toasts.
                            Toast.makeText(context.getApplicationContext(),
                                    context.getString(R.string.social_invite_app_not_installed)
                                            .replaceAll("%%appName%%", "Facebook Messenger"),
                                    Toast.LENGTH_SHORT).show();

                            UtilsTracking.doAllTrackingEvents(context, null, "FBMessengerNotInstalled",
                                    "ui_action_Share", "FBMessengerNotInstalled", "ChatsTab", 0L,
                                    "FBMessengerNotInstalled", "ChatsTab", true);

                        }
                    }
                });
            }
        });


        imageButtonGooglePlus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                Utils.performAnimationShake(imageButtonGooglePlus, null, new Runnable() {
                    @Override
                    public void run() {

                        UtilsTracking.sendGAEvent(context, "ui_action_ChatsTabInviteByANS", "ClickOnShareOption", "GooglePlus", 0L);

                        UtilsTracking.doAllTrackingEvents(context, null, "ShareAttempt_GooglePlus_ChatsTab", "ui_action_Share",
                                "GooglePlusAttempt", "ChatsTab", 0L, "GooglePlusAttempt",
                                "ChatsTab", true);

                        // Google+ follows the WhatsApp path, sharing through androidNativeInvite
                        // with its own package and message string.
                        if (UtilsDevice.isExternalApplicationExist(context, "com.google.android.apps.plus")) {
                            UtilsShare.androidNativeInvite((Activity) context,
                                    "com.google.android.apps.plus", "gPlusShare_ChatsTab",
                                    context.getString(R.string.menu_share_message_gplus),
                                    UtilsShare.getInitiatedPathString("ChatsTab", ""));
                        } else {
                            Toast.makeText(context.getApplicationContext(),
                                    context.getString(R.string.social_invite_app_not_installed)
                                            .replaceAll("%%appName%%", "Google+"),
                                    Toast.LENGTH_SHORT).show();

                            // Logged only on the not-installed branch, as with the other three
                            // apps.
                            UtilsTracking.doAllTrackingEvents(context, null, "GooglePlusNotInstalled",
                                    "ui_action_Share", "GooglePlusNotInstalled", "ChatsTab", 0L,
                                    "GooglePlusNotInstalled", "ChatsTab", true);

                        }
                    }
                });
            }
        });

        imageButtonAndroidShare.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Passes the tapped view, so the shake runs on it, and the label that ends up in
                // the final analytics event.
                onClickInvitePhotosContact(v, "AndroidNativeShare");

            }
        });

    }

    /**
     * Plays the shake on v and, inside the Runnable handed to that helper, logs the attempt,
     * builds the personalised message and shares it. It differs from the other buttons in two
     * ways: the analytics event is sent after the share call instead of before, and the last
     * tracking flag is false.
     */
    private void onClickInvitePhotosContact(View v, final String analyticsEventLabel) {
        Utils.performAnimationShake(v, null, new Runnable() {
            @Override
            public void run() {

                UtilsTracking.doAllTrackingEvents(context, null, "ShareAttempt_ANS_ChatsTab",
                        "ui_action_Share", "ANSAttempt",
                        "ChatsTab", 0L, "ANSAttempt", "ChatsTab", false);

                // These two values are passed straight to shareUsingAns; they are never combined
                // with the analytics label.
                String utmSourceAndMedium = "AndroidNativeShare_ChatsTab";
                String initiatedBy = "ChatsTab";

                // replace is literal, not regex. optString returns an empty string when
                // "firstName" is absent, so the greeting then has no name. A null result from
                // getDataFromCache for Globals.userId would throw here, before anything is shared.
                String shareMessage = context.getString(R.string.search_contacts_sms_message).replace("%%name%%", DataAccessLayerUsers.getDataFromCache(Globals.userId).optString("firstName"));
                UtilsShare.shareUsingAns(context, shareMessage, initiatedBy, utmSourceAndMedium);

                // Uses the label passed in by the caller, so the same helper could report
                // different buttons under distinct labels.
                UtilsTracking.sendGAEvent(context, "ui_action_ChatsTabInviteByANS", "ClickOnShareOption",
                        analyticsEventLabel, 0L);
            }
        });
    }

    /**
     * Ignores the data it is given; nothing in this row depends on per-item data.
     */
    @Override
    public void setItemData(JSONObject itemData) {

    }

    @Override
    public JSONObject getItemData() {
        // Always null, so any caller reading item data from this row must handle a missing object.
        return null;
    }

    /**
     * Nothing to clear, because setItemData stores nothing.
     */
    @Override
    public void resetItemData() {

    }
}
