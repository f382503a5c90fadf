/*
 * Exercises app screens and services under Robolectric against ChatClient accounts and a
 * ChatServer that logs each request body it receives. Most tests create data through server calls
 * or the app's data-access classes. They then launch an activity, run a service or place a Home
 * tab, and drive it by clicks and typed text. Each test polls with waitFor and settle until a
 * view, the request log, the notification manager or the alarm manager shows the outcome. The
 * helpers build launch intents from key/value pairs, bind list and recycler rows on demand to
 * reach their views, and seed the address book and contact sync before the new-chat screen opens.
 * Identity statics are cleared before each test and background work is awaited after it.
 */
package com.nordero.chat;

import android.app.Activity;
import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.nordero.chat.Activities.*;
import com.nordero.chat.BusinessLogicLayer.BusinessLogicLayerPublicGroups;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatCreate;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerPublicGroups;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUserContactsSync;
import com.nordero.chat.Components.homePeople.ComponentHomePeople;
import com.nordero.chat.Components.groupAddFeeds.ComponentGroupAddFeedsRowItem;
import com.nordero.chat.Components.homeTrending.ComponentHomeTrending;
import com.nordero.chat.Components.homeTrending.ComponentHomeTrendingCountryDropDown;
import com.nordero.chat.Components.homeTrending.ComponentHomeTrendingItemArticle;
import com.nordero.chat.Components.homeTrending.ComponentHomeTrendingRowItem;
import com.nordero.chat.Components.homeTrending.ComponentHomeTrendingRowItemWithHeader;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.listView.ComponentListViewData;
import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.trendingCategory.ComponentTrendingCategoryArticleItem;
import com.nordero.chat.Components.misc.ComponentEditText;
import com.nordero.chat.DataBase.DataBaseFileChat;
import com.nordero.chat.DataBase.DataBaseFileReceivedMessages;
import com.nordero.chat.Services.ServiceIntentStreamNotification;
import com.nordero.chat.Utils.UtilsUser;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Services.ServiceReplyNotification;
import com.nordero.chat.Services.ServiceInstanceIdListener;
import com.nordero.chat.Services.ServiceIntentFcmRegistration;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.iid.FirebaseInstanceId;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.RemoteInput;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


import standin.ChatClient;
import standin.ChatServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The other version's screens and services, now in the build, against the stand-in servers. */
public class OtherVersionTest extends AppTest {

    /**
     * Builds an intent from alternating key and value strings and always adds an empty "x" extra.
     * For example, intent(A, "chatId", "c1") yields the extras x="" and chatId="c1". An odd number
     * of strings throws ArrayIndexOutOfBoundsException on the unpaired key.
     */
    private static Intent intent(Class<?> activity, String... extras) {
        Intent intent = new Intent(context(), activity);
        intent.putExtra("x", "");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    /** Jobs 52-59: every declared other-version screen opens when started by its intent. */
    @Test
    public void everyOtherVersionScreenOpens() throws Exception {
        String me = signIn("+15550001301", "Me");
        ChatClient other = new ChatClient(System.getProperty("chat.server"), "+15550001302").register("Other");
        String chatId = other.createGroup("Group", me);
        // Loads the group into the app's local data, and the next line makes it the stream chat,
        // so screens that read either one find it.
        DataAccessLayerChats.getData(new JSONArray().put(chatId), false);
        DataAccessLayerChats.setChatIdStream(chatId);
        // Every screen here is launched with the same extras, a superset of what any one of them
        // reads. The only check is that the screen does not finish itself.
        Class<?>[] screens = {ActivityChatCreate.class, ActivityEditText.class, ActivityEditWelcomeMessage.class,
                ActivityGroupInfoParticipants.class, ActivityGroupInfoPreview.class, ActivityGroupUpdateDetails.class,
                ActivityHomeTrendingCountrySelection.class, ActivityInviteLinkOptions.class, ActivityPublicGroupsMore.class,
                ActivityStreamEdit.class, ActivityTrendingCategoryArticles.class, ActivityUsers.class,
                ActivityStreamSettings.class, ActivityDailySuggestionSettings.class, ActivityGroupAddFeeds.class,
                ActivityGroupAddCustomFeeds.class};
        for (Class<?> screen : screens) {
            // The cast lets launch accept the screen as an Activity class. The initiator extra is
            // set only for ActivityGroupAddFeeds and is null for every other screen.
            @SuppressWarnings("unchecked")
            Activity activity = launch((Class<Activity>) screen, intent(screen, "chatId", chatId, "chatName", "Group",
                    "numOfUsers", "2", "chatDescription", "", "chatTags", "", "chatIcon", "", "welcomeMessage", "", "editText", "", "categoryId", "", "userCountryIso", "US", "extraRegionsFilter", "[]", "globalCountryFilter", "{\"title\":{\"en\":\"Global\"},\"countryCode\":\"GLOBAL\"}", "chatType", "publicGroup", "title", "Groups", "users", "[]", "origin", "groupInfo", "selectedUsers", "{}", "pendingContacts", "{}")
                    .putExtra("initiator", screen == ActivityGroupAddFeeds.class ? ActivityGroupAddFeeds.Initiator.STREAM_SETTINGS : null));
            // The screen's simple name is the assertion message, so a failure names the screen
            // that closed.
            assertFalse(screen.getSimpleName(), activity.isFinishing());
        }
    }

    /** Job 55: a public group's preview shows it and its join button joins it and opens the chat. */
    @Test
    public void previewAndJoinPublicGroup() throws Exception {
        String me = signIn("+15550001303", "Me");
        ChatClient owner = new ChatClient(System.getProperty("chat.server"), "+15550001304").register("Owner");
        // The group is created with no other members, so the join below is what adds this user.
        String chatId = owner.call("/v4/msg/create", new JSONObject().put("chatType", "publicGroup")
                .put("users", new JSONArray()).put("name", "Hikers")).optString("chatId");
        // The groups tab lists the public groups and loads their chats.
        Object[] groups = new Object[1];
        // Runs the groups tab's loading of public groups inside a promise chain. The next step
        // stores the first argument it receives into groups, which the wait then polls.
        new Promise().then(args -> BusinessLogicLayerPublicGroups.getData(DataAccessLayerPublicGroups.ChatType.GROUP).fulfill(null))
                .then(args -> groups[0] = args[0]).fulfill(null);
        waitFor("the public groups", () -> groups[0] != null);
        // The chat id appearing in the string form of the result shows that the new group was
        // listed.
        assertTrue(groups[0].toString().contains(chatId));
        ActivityGroupInfoPreview preview = launch(ActivityGroupInfoPreview.class, intent(ActivityGroupInfoPreview.class, "chatId", chatId));
        TextView name = preview.findViewById(R.id.textViewGroupName);
        // Waits until the preview shows the group's server name.
        waitFor("the preview", () -> { settle(); return name.getText().toString().equals("Hikers"); });
        preview.findViewById(R.id.buttonJoinGroup).performClick();
        // The preview finishes itself after a successful join, and the next started activity is
        // the chat.
        waitFor("the chat", () -> { settle(); return preview.isFinishing(); });
        assertEquals(ActivityChat.class.getName(), nextStarted().getComponent().getClassName());
        // Checks the server's record of the group, not the app's, so the join must have reached
        // the server.
        assertTrue(owner.call("/v4/msg/getgroup", new JSONObject().put("chatIds", new JSONArray().put(chatId)))
                .optJSONArray("chats").optJSONObject(0).optJSONArray("users").toString().contains(me));
    }

    /** Job 55: a join refused for an outdated link (141) reloads the chat and joins with its new token. */
    @Test
    public void joinRetriesWithNewToken() throws Exception {
        String me = signIn("+15550001305", "Me");
        ChatClient owner = new ChatClient(System.getProperty("chat.server"), "+15550001306").register("Owner");
        String chatId = owner.call("/v4/msg/create", new JSONObject().put("chatType", "publicGroup")
                .put("users", new JSONArray()).put("name", "Climbers")).optString("chatId");
        // The chat is loaded before the link is revoked, so the app holds the old token when the
        // join is tried.
        DataAccessLayerChats.getData(new JSONArray().put(chatId), false);
        ActivityGroupInfoPreview preview = launch(ActivityGroupInfoPreview.class, intent(ActivityGroupInfoPreview.class, "chatId", chatId));
        TextView name = preview.findViewById(R.id.textViewGroupName);
        waitFor("the preview", () -> { settle(); return name.getText().toString().equals("Climbers"); });
        // Revoking after the preview has loaded leaves the preview holding an outdated token, so
        // the chat opens only if the join recovers from that.
        owner.call("/v4/msg/update", new JSONObject().put("chatId", chatId).put("method", "revokeChatInviteLink").put("data", new JSONArray()));
        preview.findViewById(R.id.buttonJoinGroup).performClick();
        waitFor("the chat", () -> { settle(); return preview.isFinishing(); });
        assertEquals(ActivityChat.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** Job 61: a refreshed push token is fetched by the registration service and sent to the server. */
    @Test
    public void refreshedPushTokenReachesServer() throws Exception {
        signIn("+15550001307", "Me");
        // Deleting the instance id makes the next getToken produce a fresh token, which the
        // refresh below must carry to the server.
        FirebaseInstanceId.getInstance().deleteInstanceId();
        // Clears the started services so that the next one read is the one started by
        // onTokenRefresh.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        Robolectric.buildService(ServiceInstanceIdListener.class).create().get().onTokenRefresh();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServiceIntentFcmRegistration.class.getName(), started.getComponent().getClassName());
        // Runs the registration service by hand, with flags 0 and start id 1, since the started
        // intent is only recorded.
        Robolectric.buildService(ServiceIntentFcmRegistration.class, started).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        // The token read after the service ran is the one it should have sent; the wait looks for
        // it in the logged /v4/user/update bodies.
        waitFor("the token on the server", () -> ChatServer.requests("/v4/user/update").toString().contains(token));
    }

    /** Job 62: a reply typed into a message notification is stored in the chat and sent to it. */
    @Test
    public void inlineReplySendsMessage() throws Exception {
        String me = signIn("+15550001308", "Me");
        ChatClient other = new ChatClient(System.getProperty("chat.server"), "+15550001309").register("Other");
        String chatId = other.createPrivateChat(me);
        // The chatId extra tells the reply service which chat to send to.
        Intent reply = new Intent(context(), ServiceReplyNotification.class).putExtra("chatId", chatId);
        Bundle typed = new Bundle();
        typed.putCharSequence("key_text_reply", "On my way");
        // Stores the typed text under the key_text_reply result key, the way a reply typed into a
        // notification arrives.
        RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder("key_text_reply").build()}, reply, typed);
        Robolectric.buildService(ServiceReplyNotification.class, reply).create().startCommand(0, 1);
        waitFor("the reply on the server", () -> ChatServer.requests("/v4/msg/add").toString().contains(chatId));
        // Parses the most recent logged /v4/msg/add body, the last entry of the list.
        JSONObject sent = new JSONObject(ChatServer.requests("/v4/msg/add").get(ChatServer.requests("/v4/msg/add").size() - 1));
        assertEquals("On my way", sent.optString("message"));
        // readLines with a null start and NEWER returns the chat file's lines; the wait ends once
        // at least one line is stored.
        waitFor("the reply in the chat file", () -> new DataBaseFileChat(me, chatId).readLines(null, DataBaseFileChat.Direction.NEWER).length() > 0);
        JSONObject line = new DataBaseFileChat(me, chatId).readLines(null, DataBaseFileChat.Direction.NEWER).optJSONObject(0);
        assertEquals("On my way", line.optString("text"));
        // The same hashKey in the request and in the stored line ties the local message to the one
        // sent.
        assertEquals(sent.optString("hashKey"), line.optString("hashKey"));
    }

    /** Job 58: a custom feed link adds its feed to the selection; a link to no feed shows error 50. */
    @Test
    public void customFeedLinkAddsFeed() throws Exception {
        signIn("+15550001310", "Me");
        // The initiator extra tells the screen which flow opened it, here the public channel
        // creation flow.
        ActivityGroupAddCustomFeeds feeds = launch(ActivityGroupAddCustomFeeds.class, new Intent(context(), ActivityGroupAddCustomFeeds.class)
                .putExtra("initiator", ActivityGroupAddCustomFeeds.Initiator.CREATE_PUBLIC_CHANNEL));
        LinearLayout selected = feeds.findViewById(R.id.layoutMembers);
        TextView error = feeds.findViewById(R.id.textViewUrlError);
        // The provider is chosen before its link is entered, so the link is checked as that
        // provider's.
        feeds.findViewById(R.id.layoutButtonYouTube).performClick();
        ((ComponentEditText) feeds.findViewById(R.id.componentEditTextUrl)).setText("https://www.youtube.com/@natureclips");
        feeds.findViewById(R.id.imageViewSend).performClick();
        // One selected child means the feed was found and added.
        waitFor("the feed", () -> { settle(); return selected.getChildCount() == 1; });
        assertEquals(View.GONE, error.getVisibility());
        ((ComponentEditText) feeds.findViewById(R.id.componentEditTextUrl)).setText("https://www.example.com/natureclips");
        feeds.findViewById(R.id.imageViewSend).performClick();
        waitFor("the error", () -> { settle(); return error.getVisibility() == View.VISIBLE; });
        assertEquals(feeds.getString(R.string.activity_add_custom_feeds_url_error_50), error.getText().toString());
        // The failed link leaves the selection as it was, with one feed.
        assertEquals(1, selected.getChildCount());
    }

    /** Job 53: the stream alarm's service shows the newest unread channel news and sets the next alarm. */
    @Test
    public void streamAlarmShowsUnreadNews() throws Exception {
        String me = signIn("+15550001311", "Me");
        ChatClient owner = new ChatClient(System.getProperty("chat.server"), "+15550001312").register("Owner");
        // A channel with this user as a member, loaded into the app's local data on the next line.
        String channelId = owner.call("/v4/msg/create", new JSONObject().put("chatType", "channel")
                .put("users", new JSONArray().put(me)).put("name", "Daily Planet")).optString("chatId");
        DataAccessLayerChats.getData(new JSONArray().put(channelId), false);
        // A news message received in the channel and not read yet.
        JSONObject news = new JSONObject().put("type", "news").put("title", "Heat wave ends")
                .put("imageUrl", System.getProperty("chat.server") + "/media/heat-200x100.jpg").put("newsUrl", System.getProperty("chat.server") + "/pages/heat-wave-ends");
        // Appends the news straight to this user's received-messages store for the channel. The
        // owner is the sender and the current time in milliseconds, as a string, is the timestamp.
        DataBaseFileReceivedMessages.appendMessage(me, channelId, owner.getUserId(), "", "" + System.currentTimeMillis(), "news", news, false, false, null, "", false);
        // Notifications are allowed all day.
        ActivityStreamSettings.setActiveTime(new JSONObject("{\"from\":{\"hour\":0,\"minutes\":0},\"to\":{\"hour\":23,\"minutes\":59}}"));
        // Runs the stream notification service once, by hand.
        Robolectric.buildService(ServiceIntentStreamNotification.class, new Intent(context(), ServiceIntentStreamNotification.class)).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is posted; bigContentView being set means it has an expanded
        // layout.
        waitFor("the notification", () -> shadowOf(manager).getAllNotifications().size() == 1);
        assertTrue(shadowOf(manager).getAllNotifications().get(0).bigContentView != null);
        // A scheduled alarm shows that the service set up its next run.
        assertTrue(shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm() != null);
    }

    /** Job 59: an admin's new welcome message is saved on the server. */
    @Test
    public void adminSetsWelcomeMessage() throws Exception {
        String me = signIn("+15550001313", "Me");
        ChatClient owner = new ChatClient(System.getProperty("chat.server"), "+15550001314").register("Owner");
        String chatId = owner.createGroup("Group", me);
        // Makes this user an admin of the group whose welcome message is edited below.
        owner.call("/v4/msg/update", new JSONObject().put("chatId", chatId).put("method", "addAdmin").put("data", new JSONArray().put(me)));
        DataAccessLayerChats.getData(new JSONArray().put(chatId), false);
        ActivityEditWelcomeMessage edit = launch(ActivityEditWelcomeMessage.class, intent(ActivityEditWelcomeMessage.class, "chatId", chatId, "welcomeMessage", ""));
        ((ComponentEditText) edit.findViewById(R.id.componentEditText)).setText("Welcome aboard ");
        // Clicks the save item of the screen's menu through the GroupsTest helper.
        GroupsTest.tapMenu(edit, "save");
        waitFor("the save", () -> { settle(); return edit.isFinishing(); });
        // Reads welcomeMsg from the server's record of the group.
        assertEquals("Welcome aboard", owner.call("/v4/msg/getgroup", new JSONObject().put("chatIds", new JSONArray().put(chatId)))
                .optJSONArray("chats").optJSONObject(0).optString("welcomeMsg"));
    }

    /** Job 56: the people map, placed as Home places a tab, draws each country's clusters; tapping one lists that country's users. */
    @Test
    public void peopleMapLoadsNearbyUsers() throws Exception {
        signIn("+15550001315", "Me");
        // Users in the south of Israel and in Egypt (their phone numbers' countries), the last with a channel.
        String[][] located = {{"+972521234567", "Eilat", "29.56", "34.95"}, {"+972541234567", "Yeruham", "30.99", "34.93"}, {"+201001234567", "Cairo", "30.04", "31.24"}};
        // After the loop this holds the last registered user, who creates the channel below.
        ChatClient user = null;
        for (String[] u : located) {
            user = new ChatClient(System.getProperty("chat.server"), u[0]).register(u[1]);
            // Sends each user's coordinates as geo in a /v4/user/update call.
            user.call("/v4/user/update", new JSONObject().put("data",
                    new JSONObject().put("geo", new JSONObject().put("latitude", Double.parseDouble(u[2])).put("longitude", Double.parseDouble(u[3])))));
        }
        user.call("/v4/msg/create", new JSONObject().put("chatType", "channel").put("users", new JSONArray()).put("name", "Nile News"));
        // Grants fine location before the tab is placed, so the map tab has location access when
        // it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ComponentHomePeople people = OtherVersionChatTest.placeTab(ComponentHomePeople.class);
        // getMapAsync hands the map to the callback, and the wait below reads it from this
        // one-element array.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) people.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        // Markers by country, type and count (other tests' users, at the device's location, add theirs).
        java.util.Map<String, Marker> clusters = new java.util.HashMap<>();
        // Keys are country, type and marker title. Two users in ISR and one user plus one channel
        // in EGY give ISR users 2, EGY users 1 and EGY channel 1.
        java.util.List<String> expected = java.util.Arrays.asList("EGY channel 1", "EGY users 1", "ISR users 2");
        waitFor("the clusters", () -> {
            settle();
            for (Marker m : map[0].getMarkers()) {
                JSONObject tag = (JSONObject) m.getTag();
                // Hidden markers, and markers whose tag has no country, are skipped. The wait ends
                // once every expected key is present; extra keys do not matter.
                if (m.isVisible() && !tag.optString("country").isEmpty()) {
                    clusters.put(tag.optString("country") + " " + tag.optString("type") + " " + m.getTitle(), m);
                }
            }
            return clusters.keySet().containsAll(expected);
        });
        // Fetches the projection's toScreenLocation by reflection and makes it callable. It is
        // used to find where the ISR cluster lies on screen.
        java.lang.reflect.Method onScreen = Projection.class.getDeclaredMethod("toScreenLocation", LatLng.class);
        onScreen.setAccessible(true);
        android.graphics.PointF at = (android.graphics.PointF) onScreen.invoke(map[0].getProjection(), clusters.get("ISR users 2").getPosition());
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            // A down and an up at the same time and place, 5 pixels above the cluster's point, act
            // as a tap on the map view.
            people.findViewById(R.id.mapView).dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, action, at.x, at.y - 5, 0));
        }
        ComponentListViewData rows = people.findViewById(R.id.componentListViewData);
        ComponentListView list = rows.getComponentListView();
        // The tap fills the tab's user list with that country's users.
        waitFor("the country's users", () -> { settle(); return rows.getAdapterData().length() > 0; });
        java.util.Set<String> names = new java.util.TreeSet<>();
        // The loop starts at 1 because row 0 is the list header, checked below as People (2). The
        // TreeSet makes the name check independent of row order.
        for (int i = 1; i < rows.getAdapterData().length(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list.getListView()).findViewById(R.id.textViewUserName)).getText().toString());
        }
        assertEquals(View.VISIBLE, people.findViewById(R.id.layoutUsersList).getVisibility());
        assertEquals("People (2)", ((TextView) list.getAdapter().getView(0, null, list.getListView()).findViewById(R.id.textViewTitle)).getText().toString());
        // Only the two users in the tapped country are listed.
        assertEquals(new java.util.TreeSet<>(java.util.Arrays.asList("Eilat", "Yeruham")), names);
    }

    /** Job 52: daily suggestions set to per-post from the stream settings stop the stream alarm. */
    @Test
    public void perPostSuggestionsStopStreamAlarm() throws Exception {
        String me = signIn("+15550001317", "Me");
        // A group made by another account serves as this user's stream once it is set as the
        // stream chat.
        String streamId = new ChatClient(System.getProperty("chat.server"), "+15550001318").register("Other").createGroup("Stream", me);
        DataAccessLayerChats.setChatIdStream(streamId);
        ActivityStreamSettings settings = launch(ActivityStreamSettings.class, new Intent(context(), ActivityStreamSettings.class));
        // The daily suggestion row starts the suggestion settings screen. Its recorded intent is
        // then launched by hand.
        settings.findViewById(R.id.componentStreamSettingsDailySuggestion).performClick();
        Intent suggestionsIntent = nextStarted();
        ActivityDailySuggestionSettings suggestions = launch(ActivityDailySuggestionSettings.class, suggestionsIntent);
        // Chooses the per-post option by clicking its main layout.
        suggestions.findViewById(R.id.componentDailySuggestionSettingsPerPost).findViewById(R.id.layoutMain).performClick();
        suggestions.onBackPressed();
        // Clears the started services so that the next one read comes from handling the result.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Delivers the suggestion screen's result to the settings screen by hand; handling it
        // starts the stream notification service.
        shadowOf(settings).receiveResult(suggestionsIntent, Activity.RESULT_CANCELED, null);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServiceIntentStreamNotification.class.getName(), service.getComponent().getClassName());
        // Running that service after the per-post choice must leave no alarm scheduled.
        Robolectric.buildService(ServiceIntentStreamNotification.class, service).create().startCommand(0, 1);
        assertEquals(null, shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    /** Job 57: the new-chat screen lists a contact who uses the app and opens a private chat with him. */
    @Test
    public void newChatWithContact() throws Exception {
        signIn("+15550001319", "Me");
        ChatClient dana = new ChatClient(System.getProperty("chat.server"), "+15550001320").register("Dana");
        // The contact is a registered user, so row 0 is that user, with a layoutUser to click.
        ComponentListView list = newChatListing("Dana", "+15550001320");
        list.getAdapter().getView(0, null, list.getListView()).findViewById(R.id.layoutUser).performClick();
        Intent chat = nextStarted();
        assertEquals(ActivityChat.class.getName(), chat.getComponent().getClassName());
        // The chat intent's users extra is a JSON array string that holds only the contact's id.
        assertEquals(new JSONArray().put(dana.getUserId()).toString(), chat.getStringExtra("users"));
    }

    /**
     * Opens the new-chat screen once the user's contacts hold the one named (the phone's address
     * book holds it too, so the app's own sync of it keeps it) and returns its list.
     */
    private static ComponentListView newChatListing(String name, String phone) throws Exception {
        // The test address book's static table holds one contact with id c1, so the app's own sync
        // finds the same contact and keeps it.
        HomeTest.AddressBook.phones = new String[][] {{"c1", name, phone}};
        // Registers that address book under the contacts authority, so the app's queries of the
        // phone's contacts reach it.
        Robolectric.setupContentProvider(HomeTest.AddressBook.class, android.provider.ContactsContract.AUTHORITY);
        // Syncs the contact to the server through the app, keyed by its contact id.
        DataAccessLayerUserContactsSync.getData(new JSONObject().put("c1",
                new JSONObject().put("contactId", "c1").put("name", name).put("phones", new JSONArray().put(phone))));
        // Read contacts is granted before the screen opens, so the screen can read the address
        // book.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ActivityChatCreate create = launch(ActivityChatCreate.class, new Intent(context(), ActivityChatCreate.class));
        ComponentListView list = ((ComponentListViewData) create.findViewById(R.id.componentListViewData)).getComponentListView();
        // Waits until the list has any row, since callers read row 0.
        waitFor("the contact", () -> { settle(); return list.getAdapter().getCount() > 0; });
        return list;
    }

    /** Job 54: the trending tab's country picker finds a country by name and returns it. */
    @Test
    public void trendingCountryPickedBySearch() throws Exception {
        signIn("+15550001321", "Me");
        // The picker gets the user's country, an empty list of extra regions and a Global entry as
        // JSON.
        ActivityHomeTrendingCountrySelection picker = launch(ActivityHomeTrendingCountrySelection.class, intent(ActivityHomeTrendingCountrySelection.class,
                "userCountryIso", "US", "extraRegionsFilter", "[]", "globalCountryFilter", "{\"title\":{\"en\":\"Global\"},\"countryCode\":\"GLOBAL\"}"));
        GroupsTest.tapMenu(picker, "search");
        ((ComponentMenuBar) picker.findViewById(R.id.componentMenuBar)).getEditText().setText("Franc");
        ComponentListView list = ((ComponentListViewData) picker.findViewById(R.id.componentListViewData)).getComponentListView();
        waitFor("the match", () -> { settle(); return list.getAdapter().getCount() == 1; });
        list.getAdapter().getView(0, null, list.getListView()).findViewById(R.id.layoutMain).performClick();
        assertTrue(picker.isFinishing());
        // The result intent carries the chosen country as JSON under result, and its iso field
        // must be fr.
        assertEquals("fr", new JSONObject(shadowOf(picker).getResultIntent().getStringExtra("result")).optString("iso"));
    }

    /** Job 58: add feeds, opened from stream edit, adds a feed found by its name to the stream. */
    @Test
    public void addFeedsFromStreamEditAddsFoundFeed() throws Exception {
        signIn("+15550001391", "Me");
        ChatClient other = new ChatClient(System.getProperty("chat.server"), "+15550001392").register("Other");
        // A feed on another provider, whose name the search text below does not match; only the
        // second feed's id is kept.
        other.call("/v4/feed/customadd", new JSONObject().put("url", "https://twitter.com/harbourferries").put("provider", "twitter"));
        String feedId = other.call("/v4/feed/customadd", new JSONObject().put("url", "https://www.youtube.com/@tidepools").put("provider", "youtube")).optString("userId");
        // The app creates the stream chat with no members and empty strings for two of its
        // details.
        String streamId = DataAccessLayerChatCreate.getData("stream", new JSONArray(), "", "", null, null, null).optString("chatId");
        ActivityStreamEdit edit = launch(ActivityStreamEdit.class, intent(ActivityStreamEdit.class, "chatId", streamId, "selectedUsers", "{}"));
        edit.findViewById(R.id.buttonAddFeeds).performClick();
        // Launches the add-feeds screen from the intent that stream edit started.
        ActivityGroupAddFeeds add = launch(ActivityGroupAddFeeds.class, nextStarted());
        ComponentListView list = ((ComponentListViewData) add.findViewById(R.id.componentListViewData)).getComponentListView();
        // Waits for a category row, so the search runs on a loaded screen.
        waitFor("the feed categories", () -> { settle(); return row(list, ComponentGroupAddFeedsRowItem.class) != null; });
        GroupsTest.tapMenu(add, "search");
        ((ComponentMenuBar) add.findViewById(R.id.componentMenuBar)).getEditText().setText("tide");
        View[] found = new View[1];
        waitFor("the found feed", () -> {
            settle();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list.getListView());
                // A found row is a data item whose item data has the feed's id as userId; the last
                // such row is kept.
                if (row instanceof ComponentListViewDataItem && feedId.equals(((ComponentListViewDataItem) row).getItemData().optString("userId"))) {
                    found[0] = row;
                }
            }
            return found[0] != null;
        });
        // Clicking the user layout selects the feed, and the add menu item then sends the
        // selection and closes the screen.
        found[0].findViewById(R.id.layoutUser).performClick();
        GroupsTest.tapMenu(add, "add");
        waitFor("the feed added", () -> { settle(); return add.isFinishing(); });
        // Checks the server's record of the stream for the feed among its users.
        assertTrue(GroupsTest.group(other, streamId).optJSONArray("users").toString().contains(feedId));
    }

    /**
     * Job 54: the trending tab inside Home lists the posts of a feed in the user's country by his
     * number, and its category button opens the category's articles, which list them too.
     */
    @Test
    public void trendingTabListsPosts() throws Exception {
        // This user's number has the +33 prefix and the owner's has +49. The tab's country,
        // checked below as France, follows the signed-in user's number.
        signIn("+33612340393", "Me");
        ChatClient owner = new ChatClient(System.getProperty("chat.server"), "+4915112340394").register("Owner");
        String feedId = owner.call("/v4/feed/customadd", new JSONObject().put("url", "https://www.youtube.com/@rockpools").put("provider", "youtube")).optString("userId");
        // The feed is a member of the channel, and the post below names it by feedId.
        String channelId = owner.call("/v4/msg/create", new JSONObject().put("chatType", "channel").put("users", new JSONArray().put(feedId)).put("name", "Coast Watch")).optString("chatId");
        owner.call("/v4/msg/add", new JSONObject().put("chatId", channelId).put("message", "").put("media", new JSONObject().put("type", "news").put("feedId", feedId)
                .put("title", "Low tide at dawn").put("content", "Rock pools open").put("newsUrl", System.getProperty("chat.server") + "/pages/low-tide")
                .put("imageUrl", System.getProperty("chat.server") + "/media/tide-200x100.jpg")));
        ComponentHomeTrending trending = OtherVersionChatTest.placeTab(ComponentHomeTrending.class);
        ComponentListView list = ((ComponentListViewData) trending.findViewById(R.id.componentListViewData)).getComponentListView();
        // Waits until the header row's horizontal list binds its first item as an article. A row
        // with no items, or with another kind of item, keeps the wait going.
        waitFor("the feed's posts", () -> {
            settle();
            ComponentHomeTrendingRowItemWithHeader posts = row(list, ComponentHomeTrendingRowItemWithHeader.class);
            return posts != null && posts.getRecyclerView().getAdapter().getItemCount() > 0
                    && item(posts.getRecyclerView(), 0) instanceof ComponentHomeTrendingItemArticle;
        });
        assertEquals("France", ((TextView) row(list, ComponentHomeTrendingCountryDropDown.class).findViewById(R.id.textViewCountry)).getText().toString());
        assertEquals("Low tide at dawn", ((TextView) item(row(list, ComponentHomeTrendingRowItemWithHeader.class).getRecyclerView(), 0).findViewById(R.id.textViewTitle)).getText().toString());
        // The category buttons sit in a horizontal row; the loop clicks the one labelled with the
        // feed's provider name.
        android.support.v7.widget.RecyclerView buttons = row(list, ComponentHomeTrendingRowItem.class).getRecyclerView();
        for (int i = 0; i < buttons.getAdapter().getItemCount(); i++) {
            View button = item(buttons, i);
            if (((TextView) button.findViewById(R.id.textViewCategory)).getText().toString().equals("youtube")) {
                button.findViewById(R.id.layoutCategory).performClick();
            }
        }
        // Launches the category screen from the intent the click started.
        ActivityTrendingCategoryArticles articles = launch(ActivityTrendingCategoryArticles.class, nextStarted());
        ComponentListView articleList = ((ComponentListViewData) articles.findViewById(R.id.componentListViewData)).getComponentListView();
        waitFor("the category's posts", () -> { settle(); return row(articleList, ComponentTrendingCategoryArticleItem.class) != null; });
        assertEquals("Low tide at dawn", ((TextView) row(articleList, ComponentTrendingCategoryArticleItem.class).findViewById(R.id.textViewTitle)).getText().toString());
    }

    /** The first row of the given type that the list shows, or null. */
    private static <T extends View> T row(ComponentListView list, Class<T> type) {
        // Rows are built fresh with no convertView, so the returned view is not the one on screen;
        // it serves only to read the bound data.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list.getListView());
            if (type.isInstance(row)) {
                return type.cast(row);
            }
        }
        return null;
    }

    /** The item a horizontal row shows at position, as its adapter binds it. */
    private static View item(android.support.v7.widget.RecyclerView recycler, int position) {
        android.support.v7.widget.RecyclerView.Adapter adapter = recycler.getAdapter();
        // Creates a holder of the position's view type and binds it outside the RecyclerView's own
        // layout, so the returned view is a fresh one holding that position's data.
        android.support.v7.widget.RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The app's statics outlive a test; a new install starts with no identity. */
    @Before
    public void forgetIdentity() {
        // The same reset is called by the chat test class's setup.
        forgetUser();
    }

    static void forgetUser() {
        // Empties both the Globals fields and the values set through UtilsUser, so the next test
        // starts with no identity in either place.
        Globals.userId = "";
        Globals.phoneNumber = "";
        Globals.smsCode = "";
        Globals.candidateId = "";
        UtilsUser.setUserId("");
        UtilsUser.setCandidateId("");
        UtilsUser.setPhoneNumber("");
        UtilsUser.setSmsCode("");
    }

    /** No background task of one test may reach the server in the next one. */
    @After
    public void backgroundDone() throws Exception {
        // Delegates to GroupsTest.backgroundDone, which waits for the background tasks.
        GroupsTest.backgroundDone();
    }

    /** The new-chat screen's invite for a contact who doesn't use the app shares the user's own name and one link. */
    @Test
    public void newChatInviteCarriesNameAndOneLink() throws Exception {
        String me = signIn("+15550001322", "Lou Inviter");
        // the user's own info, which Home loads before this screen can be opened
        com.nordero.chat.DataAccessLayer.DataAccessLayerUsers.getData(me, true);
        // The contact's number belongs to no registered user, so row 0 shows an invite button
        // instead of opening a chat.
        ComponentListView list = newChatListing("Nell Outside", "+15550001323");
        View invite = list.getAdapter().getView(0, null, list.getListView()).findViewById(R.id.imageButtonInvite);
        // Drains every intent started so far, so the invite check sees only what the click starts.
        while (nextStarted() != null) { }
        invite.performClick();
        // Ends the click's animation so the invite handler runs before the check.
        GroupsTest.endAnimation(invite);
        // Checks the invite text against the first word of the signed-in user's name.
        HomeTest.assertInviteText("Lou");
    }
}
