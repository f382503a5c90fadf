/*
 * Decides on each call whether to show a "what's new" popup after an upgrade. It reads the stored
 * version code from local storage and shows the popup when that code is nonzero and below
 * newFeatureMinimumVersion. It then raises the stored code to the running build's code, so the
 * popup stops once the stored code reaches the minimum.
 */
package com.nordero.chat.Utils;

import android.content.Context;

import com.nordero.chat.Activities.ChatMahal;
import com.nordero.chat.Components.popups.ComponentPopupWhatsNew;

public class UtilsNewFeaturePopup {

    private static boolean isPopupEnabled = true;
    /**
     * Installs whose last stored code is below this value see the popup.
     */
    private static int newFeatureMinimumVersion = 1010207;


    /**
     * Public and mutable; used as the label of both tracking events.
     */
    public static String googleLabel = "WhatsNewPopup_EditPicture";

    private static void saveCurrentVersion()
    {
        UtilsLocalStorage.setLocalStorageInt(ChatMahal.getInstance().getApplicationContext(), "newFeaturePopup", "versionCode", Utils.getVersionCode());
    }

    private static int getSavedLocalVersion()
    {
        return UtilsLocalStorage.getLocalStorageInt(ChatMahal.getInstance().getApplicationContext(), "newFeaturePopup", "versionCode", 0);
    }

    private static void showNewFeaturePopup(final Context context)
    {
        ComponentPopupWhatsNew whatsNewPopup = new ComponentPopupWhatsNew(context);
        whatsNewPopup.setOnActionListener(new ComponentPopupWhatsNew.OnActionListener() {
            @Override
            public void onButtonStart() {
                // The main button opens the add-group-members screen and then logs the action to
                // both trackers.
                UtilsGoToActivity.goToActivityGroupAddMembers(context);

                UtilsTracking.sendGAEvent(context, "ui_action_WhatsNewPopup", "PopUpMainAction", googleLabel, 0L);
                UtilsTracking.sendFBEvent(context, "ui_action_WhatsNewPopup_PopUpMainAction");
            }

            @Override
            public void onButtonCancel() {
                UtilsTracking.sendGAEvent(context, "ui_action_WhatsNewPopup", "Continue", googleLabel, 0L);
                UtilsTracking.sendFBEvent(context, "ui_action_WhatsNewPopup_Continue");
            }
        });
        whatsNewPopup.show();
    }

    /**
     * Returns true only when the popup was shown. Example: a stored 1010100 with the popup enabled
     * shows it, while a stored 0 (the default passed to the read) skips it but still saves the
     * code.
     */
    public static boolean handleNewFeaturePopup(final Context context) {

        boolean result = false;

        int savedVersion = getSavedLocalVersion();

        if(savedVersion != 0 && isPopupEnabled && savedVersion < newFeatureMinimumVersion)
        {
            showNewFeaturePopup(context);
            result = true;
        }

        // Saving only when the stored code is lower keeps a higher stored code after a downgrade.
        if(savedVersion < Utils.getVersionCode())
        {
            saveCurrentVersion();
        }

        return result;
    }

}
