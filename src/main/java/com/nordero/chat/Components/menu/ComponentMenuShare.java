/*
 * Builds a share menu of five image buttons, each paired with a tooltip label that starts hidden.
 * The constructor runs init, which inflates the layout into this view, looks up the buttons and
 * labels, and sets every label's alpha to 0. Outside the layout editor, a tap hands a Runnable to
 * the shake helper. That Runnable records a tracking event and then either starts a share, or
 * shows a toast and records a not-installed event when the target app is missing. A long press
 * shows the button's tooltip instead, and every handler reads the context kept at construction.
 */
package com.nordero.chat.Components.menu;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordero.chat.R;
import com.nordero.chat.Utils.UtilsDevice;
import com.nordero.chat.Utils.UtilsShare;

public class ComponentMenuShare extends RelativeLayout {
    /**
     * Context passed to the constructor. All the click handlers use it for resources, toasts,
     * tracking and share calls, and the WhatsApp and Google+ handlers also cast it to Activity.
     */
    private Context context = null;
    private ImageButton imageButtonAndroidShare = null;
    private ImageButton imageButtonFBMessenger = null;
    private ImageButton imageButtonFacebook = null;

    private ImageButton imageButtonGooglePlus = null;

    private ImageButton imageButtonWhatsApp = null;
    /**
     * Tooltip labels, one per button. Each starts at alpha 0 and is passed to showToolTip when its
     * button is long-pressed.
     */
    private TextView textViewToolTipAndroidShare = null;
    private TextView textViewToolTipFBMessenger = null;
    private TextView textViewToolTipFacebook = null;
    private TextView textViewToolTipGooglePlus = null;
    private TextView textViewToolTipWhatsApp = null;

    /**
     * Each shorter constructor delegates to the three-argument one, filling in null attrs and
     * defStyle 0, so init runs exactly once per instance.
     */
    public ComponentMenuShare(Context context) {
        this(context, null);
    }

    public ComponentMenuShare(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentMenuShare(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Inflates component_menu_share with attachToRoot true, so the layout's views become children
     * of this RelativeLayout and can be found with this.findViewById below. Calling init again
     * would inflate a second copy of the layout into the same view.
     */
    public void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.component_menu_share, this, true);

        // The casts assume the layout holds an ImageButton or TextView under each of these ids. If
        // an id is missing, the field stays null and the setAlpha or listener calls below throw a
        // NullPointerException.
        imageButtonFacebook = (ImageButton) this.findViewById(R.id.imageButtonFacebook);
        imageButtonWhatsApp = (ImageButton) this.findViewById(R.id.imageButtonWhatsApp);
        imageButtonFBMessenger = (ImageButton) this.findViewById(R.id.imageButtonFBMessenger);
        imageButtonGooglePlus = (ImageButton) this.findViewById(R.id.imageButtonGooglePlus);
        imageButtonAndroidShare = (ImageButton) this.findViewById(R.id.imageButtonAndroidShare);
        textViewToolTipFacebook = (TextView) this.findViewById(R.id.textViewToolTipFacebook);
        textViewToolTipWhatsApp = (TextView) this.findViewById(R.id.textViewToolTipWhatsApp);
        textViewToolTipFBMessenger = (TextView) this.findViewById(R.id.textViewToolTipFBMessenger);
        textViewToolTipGooglePlus = (TextView) this.findViewById(R.id.textViewToolTipGooglePlus);
        textViewToolTipAndroidShare = (TextView) this.findViewById(R.id.textViewToolTipAndroidShare);

        // Alpha 0 hides the tooltips while keeping their visibility and layout space unchanged.
        textViewToolTipFacebook.setAlpha(0);
        textViewToolTipWhatsApp.setAlpha(0);
        textViewToolTipFBMessenger.setAlpha(0);
        textViewToolTipGooglePlus.setAlpha(0);
        textViewToolTipAndroidShare.setAlpha(0);

        // isInEditMode is true in the layout editor preview. There the buttons get no listeners,
        // so no tracking, share or toast code can run.
        if (!this.isInEditMode()) {
            imageButtonFacebook.setOnClickListener(new OnClickListener()           // Facebook
            {
                @Override
                public void onClick(View view) {
                    // The share work is not run in onClick directly. It is wrapped in a Runnable
                    // and handed to performAnimationShake along with this button, so it runs only
                    // when that helper invokes it.
                    com.nordero.chat.Utils.Utils.performAnimationShake(imageButtonFacebook, null, new Runnable() {
                        @Override
                        public void run() {
                            // The attempt event is recorded before the install check, so it is
                            // logged even when the app turns out to be missing. In that case the
                            // else branch logs a second event.
                            com.nordero.chat.Utils.UtilsTracking.doAllTrackingEvents(context, null,
                                    "ShareAttempt_FacebookShare_" + "AppMenu", "ui_action_Share", "FacebookShareAttempt", "AppMenu",
                                    0, "fbShareAttempt", "AppMenu", true);

                            // The native share runs only when a package with this name is
                            // installed. Otherwise the user gets a toast instead.
                            if (UtilsDevice.isExternalApplicationExist(context, "com.facebook.katana")) {
                                // Arguments are the target package, a source label that evaluates
                                // to FacebookShareAppMenu, a title and body from string resources,
                                // and a path string built by getInitiatedPathString for this menu
                                // and share type.
                                UtilsShare.androidFBNativeShare(context,
                                        "com.facebook.katana",
                                        ("FacebookShare" + "AppMenu"),
                                        context.getResources().getString(R.string.menu_share_message_facebook_messenger_title),
                                        context.getResources().getString(R.string.menu_share_message_facebook),
                                        UtilsShare.getInitiatedPathString("AppMenu", "FacebookShare"));
                            } else {
                                // The message resource has the literal placeholder %%appName%%
                                // replaced by the app's display name. For example, a resource
                                // reading "%%appName%% is not installed" would become "Facebook is
                                // not installed". The toast is created with the application
                                // context.
                                Toast.makeText(context.getApplicationContext(),
                                        context.getString(R.string.social_invite_app_not_installed).replaceAll("%%appName%%", "Facebook"),
                                        Toast.LENGTH_SHORT).show();

                                com.nordero.chat.Utils.UtilsTracking.doAllTrackingEvents(context, null,
                                        "FacebookNotInstalled", "ui_action_Share", "FacebookNotInstalled", "AppMenu",
                                        0, "FacebookNotInstalled", "AppMenu", true);
                            }
                        }
                    });
                }
            });

            imageButtonWhatsApp.setOnClickListener(new OnClickListener()           // WhatsApp
            {
                @Override
                public void onClick(View view) {
                    com.nordero.chat.Utils.Utils.performAnimationShake(imageButtonWhatsApp, null, new Runnable() {
                        @Override
                        public void run() {
                            // Same flow as the Facebook button: record the attempt, check the
                            // package, then share or toast.
                            com.nordero.chat.Utils.UtilsTracking.doAllTrackingEvents(context, null,
                                    "ShareAttempt_" + "Whatsapp_" + "AppMenu", "ui_action_Share", "WhatsappAttempt", "AppMenu",
                                    0, "WhatsappAttempt", "AppMenu", true);

                            if (UtilsDevice.isExternalApplicationExist(context, "com.whatsapp")) {
                                // androidNativeInvite takes an Activity. This cast throws
                                // ClassCastException unless the view was created with an Activity
                                // context.
                                UtilsShare.androidNativeInvite((Activity) context, "com.whatsapp",
                                        "WhatsAppShare_" + "AppMenu", context.getString(R.string.menu_share_message_whatsapp),
                                        UtilsShare.getInitiatedPathString("AppMenu", "WhatsAppShare"));
                            } else {
                                Toast.makeText(context.getApplicationContext(),
                                        context.getString(R.string.social_invite_app_not_installed).replaceAll("%%appName%%", "WhatsApp"),
                                        Toast.LENGTH_SHORT).show();

                                com.nordero.chat.Utils.UtilsTracking.doAllTrackingEvents(context, null,
                                        "WhatsappNotInstalled", "ui_action_Share", "WhatsappNotInstalled", "AppMenu",
                                        0, "WhatsappNotInstalled", "AppMenu", true);
                            }
                        }
                    });
                }
            });

            imageButtonFBMessenger.setOnClickListener(new OnClickListener()       // Facebook Messenger
            {
                @Override
                public void onClick(View view) {
                    com.nordero.chat.Utils.Utils.performAnimationShake(imageButtonFBMessenger, null, new Runnable() {
                        @Override
                        public void run() {
                            com.nordero.chat.Utils.UtilsTracking.doAllTrackingEvents(context, null,
                                    "ShareAttempt_FBMessenger_" + "AppMenu", "ui_action_Share", "FBMessengerAttempt", "AppMenu",
                                    0, "fbMessengerAttempt", "AppMenu", true);

                            // Messenger goes through the same androidFBNativeShare call as
                            // Facebook, with its own package, a source label of
                            // FBMessengerShare_AppMenu and a separate description string.
                            if (UtilsDevice.isExternalApplicationExist(context, "com.facebook.orca")) {
                                UtilsShare.androidFBNativeShare(context,
                                        "com.facebook.orca",
                                        "FBMessengerShare" + "_AppMenu",
                                        context.getResources().getString(R.string.menu_share_message_facebook_messenger_title),
                                        context.getResources().getString(R.string.menu_share_message_facebook_messenger_description),
                                        UtilsShare.getInitiatedPathString("AppMenu", "FBMessengerShare"));
                            } else {
                                Toast.makeText(context.getApplicationContext(),
                                        context.getString(R.string.social_invite_app_not_installed).replaceAll("%%appName%%", "Facebook Messenger"),
                                        Toast.LENGTH_SHORT).show();

                                com.nordero.chat.Utils.UtilsTracking.doAllTrackingEvents(context, null,
                                        "FBMessengerNotInstalled", "ui_action_Share", "FBMessengerNotInstalled", "AppMenu",
                                        0, "FBMessengerNotInstalled", "AppMenu", true);
                            }
                        }
                    });
                }
            });

            imageButtonGooglePlus.setOnClickListener(new OnClickListener()        // Google Plus
            {
                @Override
                public void onClick(View arg0) {
                    com.nordero.chat.Utils.Utils.performAnimationShake(imageButtonGooglePlus, null, new Runnable() {
                        @Override
                        public void run() {
                            com.nordero.chat.Utils.UtilsTracking.doAllTrackingEvents(context, null,
                                    "ShareAttempt_" + "GooglePlus_" + "AppMenu", "ui_action_Share", "GooglePlusAttempt", "AppMenu",
                                    0, "GooglePlusAttempt", "AppMenu", true);

                            // The Google+ button uses the same check-then-share-or-toast flow,
                            // invoking androidNativeInvite with the Activity cast as WhatsApp
                            // does.
                            if (UtilsDevice.isExternalApplicationExist(context,
                                    "com.google.android.apps.plus")) {
                                UtilsShare.androidNativeInvite((Activity) context,
                                        "com.google.android.apps.plus",
                                        "gPlusShare_" + "AppMenu",
                                        context.getString(R.string.menu_share_message_gplus),
                                        UtilsShare.getInitiatedPathString("AppMenu", ""));
                            } else {
                                Toast.makeText(context.getApplicationContext(),
                                        context.getString(R.string.social_invite_app_not_installed).replaceAll("%%appName%%", "Google+"),
                                        Toast.LENGTH_SHORT).show();

                                com.nordero.chat.Utils.UtilsTracking.doAllTrackingEvents(context, null,
                                        "GooglePlusNotInstalled", "ui_action_Share", "GooglePlusNotInstalled", "AppMenu",
                                        0, "GooglePlusNotInstalled", "AppMenu", true);
                            }
                        }
                    });
                }
            });

            imageButtonAndroidShare.setOnClickListener(new OnClickListener()      // Android
            {
                @Override
                public void onClick(View arg0) {
                    com.nordero.chat.Utils.Utils.performAnimationShake(imageButtonAndroidShare, null, new Runnable() {
                        @Override
                        public void run() {
                            // The system share has no install check. After the attempt event it
                            // goes straight to shareUsingAns, and its tracking call passes false
                            // as the last argument where the other four pass true.
                            com.nordero.chat.Utils.UtilsTracking.doAllTrackingEvents(context, null,
                                    "ShareAttempt_" + "ANS_" + "AppMenu", "ui_action_Share", "ANSAttempt", "AppMenu",
                                    0, "ANSAttempt", "AppMenu", false);

                            String utmSource;
                            // utmSource evaluates to AndroidNativeShare_AppMenu and is passed
                            // along with the menu label AppMenu.
                            utmSource = "AndroidNativeShare" + "_AppMenu";
                            UtilsShare.shareUsingAns(context, context.getString(R.string.menu_share_message_facebook_messenger_description),
                                    "AppMenu", utmSource);
                        }
                    });
                }
            });

            // Returning true consumes the long press, so releasing the finger afterwards does not
            // also fire the click listener and start a share.
            imageButtonFacebook.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    com.nordero.chat.Utils.Utils.showToolTip(context, textViewToolTipFacebook);
                    return true;
                }
            });

            imageButtonWhatsApp.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    com.nordero.chat.Utils.Utils.showToolTip(context, textViewToolTipWhatsApp);
                    return true;
                }
            });

            imageButtonFBMessenger.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    com.nordero.chat.Utils.Utils.showToolTip(context, textViewToolTipFBMessenger);
                    return true;
                }
            });

            imageButtonGooglePlus.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    com.nordero.chat.Utils.Utils.showToolTip(context, textViewToolTipGooglePlus);
                    return true;
                }
            });

            imageButtonAndroidShare.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    com.nordero.chat.Utils.Utils.showToolTip(context, textViewToolTipAndroidShare);
                    return true;
                }
            });
        }
    }
}
