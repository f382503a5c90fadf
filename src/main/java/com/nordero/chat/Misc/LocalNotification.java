/*
 * Builds and posts one chat notification from a JSON description, all within the constructor. An
 * array of activity entries becomes a back stack of intents, each carrying its data as string
 * extras, wrapped in one pending intent that serves both as the tap action and, on API 20 and
 * above, as an inline reply action. Title, message and up to seven inbox lines are stripped of
 * link tags, sound is rate-limited through a stored timestamp, and an optional remote image
 * becomes a rounded large icon. A fixed id means each post replaces the previous one, and the
 * static cancel method removes it.
 */
package com.nordero.chat.Misc;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.app.TaskStackBuilder;

import com.nordero.chat.Http.HttpImage;
import com.nordero.chat.R;
import com.nordero.chat.Utils.UtilsImage;
import com.nordero.chat.Utils.UtilsLocalStorage;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalNotification {

    /**
     * Shared by notify and cancel, so at most one notification from this class is shown at a time.
     */
    private final static int NOTIFICATION_ID = 1999;

    private final static String KEY_TEXT_REPLY = "key_text_reply";

    /**
     * Minimum gap in milliseconds between two notifications that play a sound.
     */
    private static final long DELAY_BETWEEN_NOTIFICATION_SOUND = 4000;
    private static final long MAX_LINES_IN_NOTIFICATION = 7;

    public LocalNotification(Context context, JSONObject data, JSONArray activities) {
        // With no data nothing is posted; otherwise activities must be non-null, since its length
        // is read straight away.
        if (data == null) return;
        TaskStackBuilder stackBuilder  = TaskStackBuilder.create(context);
        int i = 0;

        while (i < activities.length()) {
            JSONObject item = activities.optJSONObject(i);
            try {
                // An entry whose class cannot be found is logged and left out of the stack, and
                // the loop carries on with the next entry.
                Class<?> activity = Class.forName(item.optString("activityName"));
                JSONObject activityData = item.optJSONObject("activityData");
                Intent intent = new Intent(context, activity);
                stackBuilder.addNextIntent(intent);

                prepareIntentData(intent, activityData);

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            i++;
        }
        // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0, so the new
        // back stack and extras take effect.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

        // Add reply option
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            String replyLabel = context.getResources().getString(R.string.chat_add_hint);
            String replyText = context.getResources().getString(R.string.chat_reply);
            // Typed reply text is keyed under KEY_TEXT_REPLY in the results delivered with the
            // pending intent.
            RemoteInput remoteInput = new RemoteInput.Builder(KEY_TEXT_REPLY).setLabel(replyLabel).build();

            NotificationCompat.Action action =
                    new NotificationCompat.Action.Builder(R.drawable.ic_reply_icon,
                            replyText, resultPendingIntent)
                            .addRemoteInput(remoteInput)
                            .build();

            notificationBuilder.addAction(action);
        }

        String title = data.optString("title");
        String message = data.optString("message");
        String summaryText = data.optString("summaryText");
        String largeIcon = data.optString("largeIcon");
        JSONArray lines = data.optJSONArray("lines");
        JSONObject deepLink = data.optJSONObject("deepLink");

        message = CustomLink.getTextWithoutTags(message);

        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(message);

        notificationBuilder.setSmallIcon(R.drawable.pw_notification);
        notificationBuilder.setColor(Color.parseColor("#0797A4"));

        notificationBuilder.setWhen(System.currentTimeMillis());

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        i = 0;
        if (lines != null) {
            // The counter limits entries examined, not lines added: with nine entries where the
            // third is empty, the first seven are read and six lines appear.
            while (i < lines.length() && i < MAX_LINES_IN_NOTIFICATION) {
                String line = lines.optString(i, "");
                line = CustomLink.getTextWithoutTags(line);
                if (line.length() > 0) {
                    inboxStyle.addLine(line);
                }
                i++;
            }
        }

        inboxStyle.setSummaryText(summaryText);
        notificationBuilder.setStyle(inboxStyle);

        long currentTime = System.currentTimeMillis();
        long lastSoundTimestamp = UtilsLocalStorage.getLocalStorageLong(context, "pm", "lastSoundTimestamp", 0);
        // Example: after a sound at 10,000 ms, a notification at 12,500 ms is silent and the
        // stored time stays 10,000, so the next sound plays only after 14,000 ms.
        if (currentTime - lastSoundTimestamp > DELAY_BETWEEN_NOTIFICATION_SOUND) {
            UtilsLocalStorage.setLocalStorageLong(context, "pm", "lastSoundTimestamp", currentTime);
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            notificationBuilder.setSound(soundUri);
        }

        notificationBuilder.setAutoCancel(true);

        if(largeIcon != null && largeIcon.length() > 0) {
            HttpImage ri = new HttpImage();
            // The image is fetched at 50 by 50 with cropping; if the fetch or the rounding yields
            // null, the notification has no large icon.
            Bitmap imageBitmap = ri.getBitmap(largeIcon, 50, 50, UtilsImage.ScalingLogic.CROP);
            if (imageBitmap != null) {
                Bitmap roundedImageBitmap = UtilsImage.getRoundedBitmap(imageBitmap);
                if (roundedImageBitmap != null) notificationBuilder.setLargeIcon(roundedImageBitmap);
                imageBitmap.recycle();
            }
        }

        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationBuilder.setContentIntent(resultPendingIntent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    private void prepareIntentData(Intent intent, JSONObject data) {
        if (intent == null || data == null) return;

        Iterator<String> iter = data.keys();
        while (iter.hasNext()){
            String key = iter.next();
            // Every value is turned into its string form, so numbers and booleans arrive as string
            // extras.
            String value = data.optString(key, "");
            intent.putExtra(key, value);
        }
    }

    public static void cancelLocalNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }
}
