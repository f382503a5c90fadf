package com.nordero.chat.Misc;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.view.View;
import android.widget.RemoteViews;

import com.nordero.chat.Activities.ActivityChat;
import com.nordero.chat.Activities.ActivityDailySuggestionSettings;
import com.nordero.chat.Activities.ActivityHome;
import com.nordero.chat.Activities.ActivityStreamSettings;
import com.nordero.chat.Activities.ActivityWebView;
import com.nordero.chat.Activities.ChatMahal;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataBase.DataBaseFileReceivedMessages;
import com.nordero.chat.DataBase.DataBaseFileStream;
import com.nordero.chat.Images.AsyncImage;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Receivers.LocalNotificationStreamDataActionReceiver;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsImage;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsScreen;
import com.nordero.chat.Utils.UtilsTracking;
import com.nordero.chat.Utils.UtilsUser;

import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton that drives one stream notification and steps through a list of items with a "Next"
 * button. Every post uses NOTIFICATION_ID, so each one replaces the one before it.
 */
public class LocalNotificationStreamData {
    private static LocalNotificationStreamData instance;

    private final static int NOTIFICATION_ID = 2000012;

    private Context context;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private RemoteViews customLocalNotificationStream;
    private RemoteViews customLocalNotificationStreamSmall;

    private JSONArray lines;
    private int currentLine;

    /**
     * Not synchronized. The first caller's context is kept for the life of the instance, so an
     * application context avoids holding on to an activity.
     */
    public static LocalNotificationStreamData getInstance(Context context) {
        if(instance == null) {
            instance = new LocalNotificationStreamData(context);
        }

        return instance;
    }

    protected LocalNotificationStreamData(Context context) {
        this.context = context;
        // One builder is reused for every post. Auto-cancel removes the notification when it is
        // tapped.
        notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.pw_notification)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        AsyncImage.init(context);
    }

    /**
     * Builds the item list: read stream items first, then unread stream and channel items
     * together. It then posts the last entry in the list.
     */
    public void init() {
        JSONObject streamItemsByStatus = DataBaseFileStream.getStreamItemsByStatus();
        JSONArray unreadItems = streamItemsByStatus.optJSONArray("unReadItems");
        JSONArray readItems = streamItemsByStatus.optJSONArray("readItems");

        // Takes at most the 3 newest news messages from each unread channel.
        JSONArray unreadRemoteChannels = getUnreadChannelsFeedsItems(3);

        unreadItems = UtilsJSON.JSONArrayConcatenate(unreadItems, unreadRemoteChannels);
        unreadItems = UtilsJSON.JSONArraySortAsLong(unreadItems, "date", true);

        readItems = UtilsJSON.JSONArraySortAsLong(readItems, "date", true);

        // Read items sit at the start of the list. Because Next steps the index downward, they are
        // reached last.
        lines = UtilsJSON.JSONArrayConcatenate(readItems, unreadItems);

        // An empty list gives 0. optJSONObject(0) then returns null and nothing is posted.
        currentLine = lines.length() > 0 ? lines.length() - 1 : 0;

        JSONObject item = lines.optJSONObject(currentLine);

        if(item != null) {
            final String feedId = item.optString("userId");
            JSONObject media = UtilsJSON.createJSONObject(item.optString("media"));
            final String imageUrl = media.optString("imageUrl", "");
            final String title = media.optString("title", null);
            final String url = media.optString("newsUrl", null);
            final String channelId = item.optString("channelId");

            int imageWidth = (int) UtilsScreen.convertDpToPixel(context, 100);

            // Only this first post plays a sound. The callback clears it after notifying, so later
            // refreshes are silent.
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            AsyncImage.get(imageUrl, null, 0, imageWidth, UtilsImage.ScalingLogic.CROP, false, true, new AsyncImage.OnActionListener() {
                @Override
                public void onLoadingFinished(Drawable image) {
                    // The views are rebuilt here before the image is applied to them. Next is
                    // shown only while items remain below currentLine.
                    updateLocalNotificationStreamDataUI(feedId, url, title, channelId, (currentLine > 0));

                    if(image != null && image instanceof BitmapDrawable) {
                        customLocalNotificationStream.setImageViewBitmap(R.id.icon, ((BitmapDrawable)image).getBitmap());
                        customLocalNotificationStreamSmall.setImageViewBitmap(R.id.icon, ((BitmapDrawable)image).getBitmap());
                    }

                    customLocalNotificationStream.setViewVisibility(R.id.progressBar, View.GONE);

                    notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

                    notificationBuilder.setSound(null);
                }
            });
        }
    }

    /**
     * Only the "Next" action is handled; any other action string does nothing.
     */
    public void onActionLocalNotificationStreamData(final String action) {
        new Promise()
                .then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] contextPrev) throws Exception {
                        if(action.equals("Next")) {
                            JSONObject previousItem = null;

                            // The shown item is captured before the index moves. It is marked read
                            // only after the next item has been posted.
                            if((currentLine >= 0) && (currentLine < lines.length())) {
                                previousItem = lines.optJSONObject(currentLine);
                            }

                            // Moves toward index 0 and clamps to [0, length - 1]. At 0 the same
                            // item is shown again.
                            currentLine--;

                            if(currentLine >= lines.length()) {
                                currentLine = lines.length() - 1;
                            }
                            else
                            if(currentLine < 0) {
                                currentLine = 0;
                            }

                            JSONObject item = lines.optJSONObject(currentLine);

                            final String feedId = item.optString("userId");
                            JSONObject media = UtilsJSON.createJSONObject(item.optString("media"));
                            final String imageUrl = media.optString("imageUrl", "");
                            final String title = media.optString("title", null);
                            final String url = media.optString("newsUrl", null);
                            final String channelId = item.optString("channelId");

                            updateLocalNotificationStreamData(feedId, url, imageUrl, title, channelId, (currentLine > 0));

                            markItemAsRead(previousItem);

                            UtilsTracking.sendGAEvent(context, "ui_action_StreamDailyNotification", "NextMessage", "", 0);
                            UtilsTracking.sendDBEvent("StreamDailyNotification", "NextMessage", UtilsJSON.createJSONObjectFromList("feedId", previousItem != null ? previousItem.optString("userId") : ""));
                        }

                        return null;
                    }
                })
                .fulfill(null);
    }

    /**
     * Creates new RemoteViews on every call. Callers must call this before touching either views
     * field. Request code 1 with FLAG_UPDATE_CURRENT keeps a single Next PendingIntent.
     */
    private void updateLocalNotificationStreamDataUI(String feedId, String url, String title, String channelId, boolean isNextAvailable) {
        customLocalNotificationStream = new RemoteViews(context.getPackageName(), R.layout.custom_local_notification_stream);
        customLocalNotificationStreamSmall = new RemoteViews(context.getPackageName(), R.layout.custom_local_notification_stream_small);

        Intent intentNext = new Intent(context, LocalNotificationStreamDataActionReceiver.class);
        intentNext.setAction("Next");
        PendingIntent pendingIntentNext = PendingIntent.getBroadcast(context, 1, intentNext, PendingIntent.FLAG_UPDATE_CURRENT);

        customLocalNotificationStream.setOnClickPendingIntent(R.id.layoutNext, pendingIntentNext);
        customLocalNotificationStreamSmall.setOnClickPendingIntent(R.id.layoutNext, pendingIntentNext);

        notificationBuilder.setCustomContentView(customLocalNotificationStreamSmall);
        notificationBuilder.setCustomBigContentView(customLocalNotificationStream);

        // The progress bar exists only in the big view. It is hidden again once the image callback
        // runs.
        customLocalNotificationStream.setViewVisibility(R.id.progressBar, View.VISIBLE);

        customLocalNotificationStream.setImageViewResource(R.id.icon, R.drawable.trending_news_placeholder);
        customLocalNotificationStreamSmall.setImageViewResource(R.id.icon, R.drawable.trending_news_placeholder);

        customLocalNotificationStream.setViewVisibility(R.id.layoutNext, isNextAvailable ? View.VISIBLE : View.GONE);
        customLocalNotificationStreamSmall.setViewVisibility(R.id.layoutNext, isNextAvailable ? View.VISIBLE : View.GONE);

        customLocalNotificationStream.setTextViewText(R.id.title, title);
        customLocalNotificationStreamSmall.setTextViewText(R.id.title, title);

        String textFromLabel = context.getResources().getString(R.string.daily_notification_label_from_stream);
        // Channel items show the channel name. A channel missing from the cache gets an empty
        // label.
        if(channelId.length() > 0) {
            JSONObject channel = DataAccessLayerChats.getDataFromCache(channelId);
            textFromLabel = (channel != null) ?
                    context.getResources().getString(R.string.daily_notification_label_from_channel).replace("%%channelName%%", channel.optString("name")) :
                    "";
        }
        customLocalNotificationStream.setTextViewText(R.id.textViewFrom, textFromLabel);

        // When the home activity is not alive, the saved language is applied so the button labels
        // below come out localized.
        if(ActivityHome.instance == null) {
            UtilsUser.setLanguage(UtilsLocalStorage.getLocalStorageString(context, "settings", "language", Utils.getAppSupportedLanguage(context)));
            Utils.setLanguage(context, UtilsUser.getLanguage());
        }

        customLocalNotificationStream.setTextViewText(R.id.textViewOpen, context.getResources().getString(R.string.daily_notification_button_open));
        customLocalNotificationStream.setTextViewText(R.id.textViewNext, context.getResources().getString(R.string.daily_notification_button_next));

        // Builds the back stack Home, then the channel chat if there is one, then the web view.
        // Back from the article therefore walks through the channel to home.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        Intent intent = new Intent(context, ActivityHome.class);
        stackBuilder.addNextIntent(intent);

        if(channelId.length() > 0) {
            intent = new Intent(context, ActivityChat.class);
            intent.putExtra("chatId", channelId);
            stackBuilder.addNextIntent(intent);
        }

        intent = new Intent(context, ActivityWebView.class);
        intent.putExtra("webViewTitle", title);
        intent.putExtra("url", url);
        intent.putExtra("origin", "DailyNotification");
        intent.putExtra("feedId", feedId);
        intent.putExtra("isDisableLongClick", true);
        stackBuilder.addNextIntent(intent);

        // FLAG_CANCEL_CURRENT replaces the earlier content intent, so extras from a previous item
        // are not reused.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);
        customLocalNotificationStream.setOnClickPendingIntent(R.id.layoutOpen, pendingIntent);
    }

    /**
     * Posts the placeholder version at once and posts again when the image arrives. The counter
     * tells whether the callback has already posted.
     */
    private void updateLocalNotificationStreamData(String feedId, String url, String imageUrl, String title, String channelId, boolean isNextAvailable) {
        updateLocalNotificationStreamDataUI(feedId, url, title, channelId, isNextAvailable);

        int imageWidth = (int)UtilsScreen.convertDpToPixel(context, 100);

        final int[] counterCallNotify = {0};
        final RemoteViews requestViews = customLocalNotificationStream;

        AsyncImage.get(imageUrl, null, 0, imageWidth, UtilsImage.ScalingLogic.CROP, false, true, new AsyncImage.OnActionListener() {
            @Override
            public void onLoadingFinished(Drawable image) {
                // A later item has rebuilt the views since this image was requested.
                if(requestViews != customLocalNotificationStream) {
                    return;
                }

                if(image != null && image instanceof BitmapDrawable) {
                    customLocalNotificationStream.setImageViewBitmap(R.id.icon, ((BitmapDrawable)image).getBitmap());
                    customLocalNotificationStreamSmall.setImageViewBitmap(R.id.icon, ((BitmapDrawable)image).getBitmap());
                }

                customLocalNotificationStream.setViewVisibility(R.id.progressBar, View.GONE);

                // Once a post has happened, the next post of the same notification waits 100 ms,
                // spacing out back-to-back updates.
                if(counterCallNotify[0] != 0) {
                    SystemClock.sleep(100);
                }

                notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

                counterCallNotify[0]++;
            }
        });

        // Post the placeholder version unless the image callback already posted the notification
        if(counterCallNotify[0] == 0) {
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
            counterCallNotify[0]++;
        }
    }

    /**
     * Static, so the notification can be removed without creating the instance.
     */
    public static void cancelLocalNotificationStreamData(Context context) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Returns isDisplayNotification plus a reason. When hidden, the reason follows this priority:
     * phone validation, settings off, no unread items, quiet hours, app on Stream tab.
     */
    public static JSONObject getDailyNotificationProperties() {
        String reason = "";

        boolean isPhoneValidationCompleted = UtilsLocalStorage.getLocalStorageBoolean(ChatMahal.getInstance().getApplicationContext(), "identity", "isPhoneValidationCompleted", false);
        boolean isUnreadItemsExist = isUnreadItemsExist();
        ActivityDailySuggestionSettings.DailySuggestionSettingsType dailyNotificationSettings = ActivityDailySuggestionSettings.getDailyNotificationSettings();
        boolean isSettingsOff = (dailyNotificationSettings == ActivityDailySuggestionSettings.DailySuggestionSettingsType.DAILY_SUGGESTION_SETTINGS_TYPE_OFF);
        boolean isAppOnStreamTab = isAppOnStreamTab();
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);
        JSONObject activeTime = ActivityStreamSettings.getActiveTime();
        JSONObject from = (JSONObject) UtilsJSON.JSONObjectOptObject(activeTime, new JSONObject(), "from");
        JSONObject to = (JSONObject) UtilsJSON.JSONObjectOptObject(activeTime, new JSONObject(), "to");
        // The active window defaults to 8:00 through 23:00 when no settings are stored.
        int fromHour = from.optInt("hour", 8);
        int fromMinutes = from.optInt("minutes", 0);
        int toHour = to.optInt("hour", 23);
        int toMinutes = to.optInt("minutes", 0);
        boolean isTimeRangeAscending = isTimeRangeAscending(fromHour, toHour, fromMinutes, toMinutes);
        boolean isDoNotDisturbExceedTime;

        // Outside the window if before the start or after the end, with minutes compared only on
        // the boundary hours. With 8:00–23:00, 7:59 and 23:15 are outside and 23:00 is inside.
        if(isTimeRangeAscending) {
            isDoNotDisturbExceedTime = ((hour < fromHour) || (hour > toHour) || ((hour == fromHour) && (minutes < fromMinutes)) || ((hour == toHour) && (minutes > toMinutes)));
        }
        else {
            // Handles a window that wraps past midnight, for example 22:00 to 6:00.
            isDoNotDisturbExceedTime = ((hour < fromHour) && (hour > toHour) || ((hour == fromHour) && (minutes < fromMinutes)) || ((hour == toHour) && (minutes > toMinutes)));
        }

        boolean isDisplayNotification = isPhoneValidationCompleted && isUnreadItemsExist && !isAppOnStreamTab && !isDoNotDisturbExceedTime && !isSettingsOff;

        if(!isDisplayNotification) {
            if(!isPhoneValidationCompleted) {
                reason = "NoPhoneValidation";
            }
            else
            if(isSettingsOff) {
                reason = "SettingsOff";
            }
            else
            if(!isUnreadItemsExist) {
                reason = "NoNewMessages";
            }
            else
            if(isDoNotDisturbExceedTime) {
                reason = "doNotDisturbTime";
            }
            else
            if(isAppOnStreamTab) {
                reason = "appOnStreamTab";
            }
        }
        else {
            // When the notification is shown, the reason records the delivery mode instead.
            if(dailyNotificationSettings == ActivityDailySuggestionSettings.DailySuggestionSettingsType.DAILY_SUGGESTION_SETTINGS_TYPE_PER_PUSH) {
                reason = "perPush";
            }
            else
            if(dailyNotificationSettings == ActivityDailySuggestionSettings.DailySuggestionSettingsType.DAILY_SUGGESTION_SETTINGS_TYPE_RECURRING) {
                reason = ActivityDailySuggestionSettings.getDailyNotificationRecurringInterval(true);
            }
        }

        JSONObject properties = UtilsJSON.createJSONObjectFromList(
                "isDisplayNotification", isDisplayNotification,
                "reason", reason);

        return properties;
    }

    private static boolean isAppOnStreamTab() {
        Activity activity = ChatMahal.getInstance().getCurrentActivity();
        // No current activity counts as being on the home screen. The result is true only when the
        // app is in the foreground and the "Stream" tab is selected.
        boolean isAppOnActivityHome = (activity == null) || (activity.getClass() == ActivityHome.class);
        boolean isAppOnTabStream = isAppOnActivityHome && ChatMahal.isAppInForeground() && ActivityHome.instance != null && ((ActivityHome) ActivityHome.instance).getSelectedTabName().equals("Stream");

        return isAppOnTabStream;
    }

    private static boolean isUnreadItemsExist() {
        boolean isUnreadStreamItemsExist = DataBaseFileStream.isUnreadItemsExist();
        boolean isUnreadChannelsFeedsItemsExist = isUnreadChannelsFeedsItemsExist();

        return isUnreadStreamItemsExist || isUnreadChannelsFeedsItemsExist;
    }

    /**
     * Produces items shaped like stream items (userId, date, media, channelId) from up to
     * maxItemsPerChannel of each unread channel's newest news messages. Messages are read from the
     * end of the list.
     */
    private static JSONArray getUnreadChannelsFeedsItems(int maxItemsPerChannel) {
        JSONArray unreadChannelsFeedsItems = new JSONArray();

        JSONObject unreadChats = DataBaseFileReceivedMessages.readChats(UtilsUser.getUserId());
        String localFeedsIds = DataAccessLayerChats.getChatFeedsOnly(DataAccessLayerChats.getChatIdStream()).toString();

        for(Iterator<String> keys = unreadChats.keys(); keys.hasNext(); ) {
            String chatId = keys.next();
            JSONObject channel = DataAccessLayerChats.getDataFromCache(chatId);

            if(channel != null && channel.optString("chatType").equals("channel")) {
                JSONObject chat = unreadChats.optJSONObject(chatId);
                boolean isRead = chat.optBoolean("isRead", true);

                if(!isRead) {
                    JSONArray messages = chat.optJSONArray("messages");
                    int length = (messages != null) ? messages.length() : 0;

                    for(int i = 0; (i < length) && (i < maxItemsPerChannel); i++) {
                        JSONObject message = messages.optJSONObject(length - 1 - i);
                        String userId = message.optString("userId");
                        String date = message.optString("date");
                        JSONObject media = message.optJSONObject("media");

                        if ((media != null) && media.optString("type").equals("news")) {
                            // Skips feeds already in the local stream. This is a substring match
                            // against the text of the feed list.
                            if (localFeedsIds.indexOf(userId) == -1) {
                                unreadChannelsFeedsItems.put(UtilsJSON.createJSONObjectFromList("userId", userId, "date", date, "media", media, "channelId", chatId));
                            }
                        }
                    }
                }
            }
        }

        return unreadChannelsFeedsItems;
    }

    /**
     * Uses the same filters as getUnreadChannelsFeedsItems over the same 3 newest messages and
     * returns at the first match. Keep the two in step.
     */
    private static boolean isUnreadChannelsFeedsItemsExist() {
        JSONObject unreadChats = DataBaseFileReceivedMessages.readChats(UtilsUser.getUserId());
        String localFeedsIds = DataAccessLayerChats.getChatFeedsOnly(DataAccessLayerChats.getChatIdStream()).toString();

        for(Iterator<String> keys = unreadChats.keys(); keys.hasNext(); ) {
            String chatId = keys.next();
            JSONObject channel = DataAccessLayerChats.getDataFromCache(chatId);

            if(channel != null && channel.optString("chatType").equals("channel")) {
                JSONObject chat = unreadChats.optJSONObject(chatId);
                boolean isRead = chat.optBoolean("isRead", true);

                if(!isRead) {
                    JSONArray messages = chat.optJSONArray("messages");
                    int length = (messages != null) ? messages.length() : 0;

                    for(int i = 0; (i < length) && (i < 3); i++) {
                        JSONObject message = messages.optJSONObject(length - 1 - i);
                        String userId = message.optString("userId");
                        JSONObject media = message.optJSONObject("media");

                        if ((media != null) && media.optString("type").equals("news")) {
                            if(localFeedsIds.indexOf(userId) == - 1) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * A channel item clears that channel's received messages. A stream item marks all stream items
     * read at once.
     */
    private static void markItemAsRead(JSONObject item) {
        String chatId = item.optString("channelId");
        boolean isChannelItem = (chatId.length() > 0);

        if(isChannelItem) {
            JSONObject chat = DataBaseFileReceivedMessages.readChat(UtilsUser.getUserId(), chatId);
            boolean isShouldMarkAsRead = (chat != null);

            if (isShouldMarkAsRead) {
                DataBaseFileReceivedMessages.clearMessages(UtilsUser.getUserId(), chatId);
            }
        }
        else {
            DataBaseFileStream.setAllItemsRead();
        }
    }

    /**
     * True only when the start is strictly before the end within one day. Equal times count as not
     * ascending. (8, 23, 0, 0) gives true; (22, 6, 0, 0) gives false.
     */
    private static boolean isTimeRangeAscending(int fromHour, int toHour, int fromMinute, int toMinute) {
        return ((fromHour < toHour) || ((fromHour == toHour) && (fromMinute < toMinute)));
    }
}
