/*
 * A list row that shows a set of share buttons and sends invites when they are tapped. Each click
 * handler hands its work, as a Runnable, to Utils.performAnimationShake for the tapped button.
 * Four buttons target one external app package each. Their handler logs an attempt, then either
 * shares the header and message strings to that package or shows a not-installed toast and logs a
 * second event. The fifth button calls onClickInvite, which shares through
 * UtilsShare.shareUsingAns and then logs. The list-item data methods hold no state.
 */
package com.nordero.chat.Components.homeChats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsDevice;
import com.nordero.chat.Utils.UtilsShare;
import com.nordero.chat.Utils.UtilsToast;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONObject;

/**
 * Used as a row in a list driven by ComponentListViewDataItem, but it keeps no per-item data, so
 * every instance looks and behaves the same.
 */
public class ComponentHomeChatsShareItem extends RelativeLayout implements ComponentListViewDataItem {

    private ImageButton imageButtonFacebook;
    private ImageButton imageButtonWhatsApp;
    private ImageButton imageButtonFBMessenger;
    private ImageButton imageButtonGooglePlus;
    private ImageButton imageButtonAndroidShare;
    /**
     * Kept so the anonymous listeners and onClickInvite can reach resources, toasts and tracking
     * after init returns; it is the same context given to the constructor.
     */
    private Context context;

    /**
     * Passes null attrs down so every construction path ends in the three-argument constructor,
     * and init runs exactly once.
     */
    public ComponentHomeChatsShareItem(Context context) {
        this(context, null);
    }

    public ComponentHomeChatsShareItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * init runs after super so the layout is inflated into a fully built RelativeLayout.
     */
    public ComponentHomeChatsShareItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {

        this.context = context;

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated children sit directly under this view, which is
        // why the findViewById calls on this below can find the buttons.
        layoutInflater.inflate(R.layout.component_home_chats_share_item, this, true);

        // These lookups rely on the layout defining each id as an ImageButton; a missing id would
        // give null, and the setOnClickListener calls that follow would then throw.
        imageButtonFacebook = (ImageButton) this.findViewById(R.id.imageButtonFacebook);
        imageButtonWhatsApp = (ImageButton) this.findViewById(R.id.imageButtonWhatsApp);
        imageButtonFBMessenger = (ImageButton) this.findViewById(R.id.imageButtonFBMessenger);
        imageButtonGooglePlus = (ImageButton) this.findViewById(R.id.imageButtonGooglePlus);
        imageButtonAndroidShare = (ImageButton) this.findViewById(R.id.imageButtonAndroidShare);

        // The four per-app handlers share one shape: shake, a GA event, an attempt event, an
        // install check, then a share or a toast.
        imageButtonFacebook.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                Utils.performAnimationShake(imageButtonFacebook, null, new Runnable() {
                    @Override
                    public void run() {
                        // The category and action are the same for every button, and only the
                        // label changes, here "Facebook", so all share options report under one GA
                        // action.
                        UtilsTracking.sendGAEvent(context, "ui_action_ListOfChatsInviteByANS", "ClickOnShareOption", "Facebook", 0l);
                        UtilsTracking.doAllTrackingEvents(context, null, "ShareAttempt_FacebookShare_ListOfChats",
                                "ui_action_Share", "FacebookShareAttempt", "ListOfChats",
                                0l, "fbShareAttempt", "ListOfChats", true);

                        // The package check chooses the branch. A missing app produces both the
                        // attempt events above and the NotInstalled event below, so attempt counts
                        // include taps that never reached a share.
                        if (UtilsDevice.isExternalApplicationExist(context, "com.facebook.katana")) {
                            UtilsShare.shareWithPackageName(context, "com.facebook.katana", "FacebookShareListOfChats",
                                    context.getResources().getString(R.string.menu_share_header),
                                    context.getResources().getString(R.string.menu_share_message));

                        } else {
                            // Not installed
                            UtilsToast.show(context, context.getString(R.string.social_invite_app_not_installed).replaceAll("%%appName%%","Facebook"));
                            // The toast text comes from a string with "%%appName%%" replaced
                            // through replaceAll. The percent signs carry no regex meaning, so the
                            // token is replaced literally, for example with "Facebook".
                            UtilsTracking.doAllTrackingEvents(context, null, "FacebookNotInstalled", "ui_action_Share", "FacebookNotInstalled", "ListOfChats",
                                    0l, "FacebookNotInstalled", "ListOfChats", true);
                        }
                    }
                });
            }
        });

        // Same flow as the Facebook handler, checking the "com.whatsapp" package and using
        // WhatsApp labels.
        imageButtonWhatsApp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.performAnimationShake(imageButtonWhatsApp, null, new Runnable() {
                    @Override
                    public void run() {
                        UtilsTracking.sendGAEvent(context, "ui_action_ListOfChatsInviteByANS", "ClickOnShareOption", "WhatsApp", 0l);
                        UtilsTracking.doAllTrackingEvents(context, null, "ShareAttempt_Whatsapp_ListOfChats",
                                "ui_action_Share", "WhatsappAttempt", "ListOfChats",
                                0l, "WhatsappAttempt", "ListOfChats", true);

                        if (UtilsDevice.isExternalApplicationExist(context, "com.whatsapp")) {
                            UtilsShare.shareWithPackageName(context, "com.whatsapp", "WhatsAppShare_ListOfChats",
                                    context.getString(R.string.menu_share_header),
                                    context.getString(R.string.menu_share_message));
                        } else {
                            // Not installed
                            UtilsToast.show(context, context.getString(R.string.social_invite_app_not_installed).replaceAll("%%appName%%","WhatsApp"));
                            UtilsTracking.doAllTrackingEvents(context, null, "WhatsappNotInstalled", "ui_action_Share", "WhatsappNotInstalled", "ListOfChats",
                                    0l, "WhatsappNotInstalled", "ListOfChats", true);
                        }
                    }
                });
            }
        });

        // Same flow, targeting "com.facebook.orca". The toast names the app "Facebook Messenger",
        // while the tracking labels use "FBMessenger".
        imageButtonFBMessenger.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                Utils.performAnimationShake(imageButtonFBMessenger, null, new Runnable() {
                    @Override
                    public void run() {
                        UtilsTracking.sendGAEvent(context, "ui_action_ListOfChatsInviteByANS", "ClickOnShareOption", "FBMessenger", 0l);
                        UtilsTracking.doAllTrackingEvents(context, null, "ShareAttempt_FBMessenger_ListOfChats",
                                "ui_action_Share", "FBMessengerAttempt", "ListOfChats",
                                0l, "fbMessengerAttempt", "ListOfChats", true);

                        if (UtilsDevice.isExternalApplicationExist(context, "com.facebook.orca")) {
                            UtilsShare.shareWithPackageName(context, "com.facebook.orca", "FBMessengerShare_ListOfChats",
                                    context.getResources().getString(R.string.menu_share_header),
                                    context.getResources().getString(R.string.menu_share_message));
                        } else {
                            // Not installed
                            UtilsToast.show(context, context.getString(R.string.social_invite_app_not_installed).replaceAll("%%appName%%","Facebook Messenger"));
                            UtilsTracking.doAllTrackingEvents(context, null, "FBMessengerNotInstalled", "ui_action_Share", "FBMessengerNotInstalled", "ListOfChats",
                                    0l, "FBMessengerNotInstalled", "ListOfChats", true);
                        }

                    }
                });
            }
        });

        // Same flow, targeting "com.google.android.apps.plus", with "Google+" substituted into the
        // toast.
        imageButtonGooglePlus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                Utils.performAnimationShake(imageButtonGooglePlus, null, new Runnable() {
                    @Override
                    public void run() {
                        UtilsTracking.sendGAEvent(context, "ui_action_ListOfChatsInviteByANS", "ClickOnShareOption", "GooglePlus", 0l);
                        UtilsTracking.doAllTrackingEvents(context, null, "ShareAttempt_GooglePlus_ListOfChats",
                                "ui_action_Share", "GooglePlusAttempt", "ListOfChats",
                                0l, "GooglePlusAttempt", "ListOfChats", true);

                        if (UtilsDevice.isExternalApplicationExist(context, "com.google.android.apps.plus")) {
                            UtilsShare.shareWithPackageName(context, "com.google.android.apps.plus", "gPlusShare_ListOfChats",
                                    context.getString(R.string.menu_share_header),
                                    context.getString(R.string.menu_share_message));
                        } else {
                            // Not installed
                            UtilsToast.show(context, context.getString(R.string.social_invite_app_not_installed).replaceAll("%%appName%%","Google+"));
                            UtilsTracking.doAllTrackingEvents(context, null, "GooglePlusNotInstalled", "ui_action_Share", "GooglePlusNotInstalled", "ListOfChats",
                                    0l, "GooglePlusNotInstalled", "ListOfChats", true);
                        }
                    }
                });
            }
        });

        // Unlike the other four, this handler delegates to onClickInvite. It passes v, which is
        // this same button, so the shake still animates the tapped view.
        imageButtonAndroidShare.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickInvite(v, "AndroidNativeShare");
            }
        });
    }

    /**
     * Handles the shareUsingAns button. It runs no install check because it names no target
     * package, and it shares before it logs, the reverse of the per-app handlers.
     */
    private void onClickInvite(View v, final String clickSourceLabel) {

        // The share and tracking calls run inside the Runnable given to the shake call, not
        // directly in the click.
        Utils.performAnimationShake(v, null, new Runnable() {
            @Override
            public void run() {

                // Only the header string is passed here. The per-app branches also pass
                // R.string.menu_share_message, so any message for this path is chosen inside
                // shareUsingAns.
                String shareMessageHeader = context.getString(R.string.menu_share_header);
                UtilsShare.shareUsingAns(context, shareMessageHeader, "ListOfChats", "AndroidNativeShare_ListOfChats");

                // clickSourceLabel only sets the GA label. The doAllTrackingEvents strings below
                // are fixed, so a different label changes just this one event.
                UtilsTracking.sendGAEvent(context, "ui_action_ListOfChatsInviteByANS", "ClickOnShareOption", clickSourceLabel, 0l);
                UtilsTracking.doAllTrackingEvents(context, null, "ShareAttempt_ANS_ListOfChats",
                        "ui_action_Share", "ANSAttempt", "ListOfChats",
                        0l, "ANSAttempt", "ListOfChats", true);
            }
        });
    }

    /**
     * Left empty because the row shows fixed content, so data given by the list is ignored.
     */
    @Override
    public void setItemData(JSONObject jsonObject) {

    }

    /**
     * Returns null, so callers asking this row for its data must handle a null result.
     */
    @Override
    public JSONObject getItemData() {
        return null;
    }

    /**
     * Nothing to reset, since this row keeps no item state between uses.
     */
    @Override
    public void resetItemData() {

    }

    /**
     * The listener is discarded, so this row never reports actions through it. Its clicks act only
     * through the share and tracking calls above.
     */
    @Override
    public void setOnActionListener(OnActionListener onActionListener) {

    }
}
