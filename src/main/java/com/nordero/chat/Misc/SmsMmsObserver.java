package com.nordero.chat.Misc;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.nordero.chat.Utils.UtilsDebug;
import com.nordero.chat.Utils.UtilsTracking;

/**
 * Watches the SMS/MMS provider for an outgoing invite. When the newest sent SMS contains
 * stringToFind (the invite link), the send is tracked once under origin.
 */
public class SmsMmsObserver extends ContentObserver {
    private static final String TAG = "SmsMmsObserver";

    private static final String CONTENT_SMS_SENT_URI = "content://sms/sent";

    private ContentResolver contentResolver;
    private String stringToFind;
    private String origin;

    public SmsMmsObserver(ContentResolver contentResolver, Handler handler, String stringToFind, String origin) {
        super(handler);
        this.contentResolver = contentResolver;
        this.stringToFind = stringToFind;
        this.origin = origin;
    }

    /**
     * A new string also re-arms the observer after an earlier string was found.
     */
    public void updateStringToFind(String stringToFind) {
        this.stringToFind = stringToFind;
    }

    public void updateOrigin(String origin) {
        this.origin = origin;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

        // Nothing to look for, or already found.
        if (stringToFind == null || stringToFind.length() == 0) {
            return;
        }

        String body = getLastSentSmsBody();

        if (body != null && body.indexOf(stringToFind) > -1) {
            UtilsDebug.logD(TAG, "Invite SMS sent, origin: " + origin);

            // Cleared first, so further provider changes for the same message are not counted
            // again.
            stringToFind = null;

            UtilsTracking.sendSmsStringFound(origin);
        }
    }

    /**
     * Returns null when there is no sent SMS or the provider cannot be read (no READ_SMS
     * permission).
     */
    private String getLastSentSmsBody() {
        String body = null;
        Cursor cursor = null;

        try {
            cursor = contentResolver.query(Uri.parse(CONTENT_SMS_SENT_URI), new String[]{"body"}, null, null, "date DESC");
            if (cursor != null && cursor.moveToFirst()) {
                body = cursor.getString(0);
            }
        } catch (Exception e) {
            UtilsDebug.logD(TAG, "Cannot read sent SMS: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return body;
    }
}
