package com.nordero.chat;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.nordero.chat.Activities.ActivityChat;
import com.nordero.chat.Activities.ActivityHome;
import com.nordero.chat.Activities.ActivityMessages;
import com.nordero.chat.Activities.ActivitySettings;
import com.nordero.chat.Components.chats.ComponentChats;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.menu.ComponentMenu;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.popups.ComponentPopupGeneral;
import com.nordero.chat.Components.popups.ComponentPopupUpdate;
import com.nordero.chat.Utils.UtilsLocalStorage;

import org.json.JSONObject;
import org.junit.Test;

import standin.ChatClient;
import standin.ChatServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Part B, Home: the chat list, Discover people, Contacts, the side menu, invites, popups and launcher badge of ActivityHome for a registered user. */
public class HomeTest extends AppTest {

    private static int phones = 0;

    /** Robolectric gives each test fresh storage but keeps statics: the last test's identity must not sign this one's calls. */
    @org.junit.Before
    public void forgetLastIdentity() {
        com.nordero.chat.Misc.Globals.userId = "";
        com.nordero.chat.Misc.Globals.candidateId = "";
        com.nordero.chat.Misc.Globals.phoneNumber = "";
        com.nordero.chat.Misc.Globals.smsCode = "";
    }

    private static String newPhone() {
        phones += 1;
        return "+1555010" + String.format("%04d", phones);
    }

    /** Launches Home as the launcher does and lays it out once, so the pager builds its tabs. */
    private static ActivityHome launchHome() {
        ActivityHome home = launch(ActivityHome.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        frame();
        return home;
    }

    /** Lets one frame run: the window attaches and lays out (frames are paused by AppTest). */
    private static void frame() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }

    /**
     * waitFor, with frames let through: a layout request parks a sync barrier in the main queue
     * until the next frame, which holds back the app's background results meanwhile.
     */
    private static void waitWithFrames(String what, java.util.function.BooleanSupplier condition) {
        waitFor(what, () -> {
            frame();
            return condition.getAsBoolean();
        });
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Intent nextStartedOf(Class<?> activityClass) {
        Intent intent;
        while ((intent = nextStarted()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activityClass.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Job 11: a chat another user opened shows in the list (seeded from the server); tap opens it, "+" opens new message. */
    @Test
    public void chatListShowsChatFromAnotherUserAndOpensIt() throws Exception {
        String me = signIn(newPhone(), "Home User");
        ChatClient other = new ChatClient(ChatServer.url(), newPhone()).register("Other User");
        String chatId = other.createPrivateChat(me);
        other.send(chatId, "hello there");

        ActivityHome home = launchHome();
        ComponentChats chats = find(home.getWindow().getDecorView(), ComponentChats.class);
        ComponentListView list = find(chats, ComponentListView.class);
        // the chat, then the share row
        waitWithFrames("chat row", () -> list.getAdapter().getCount() == 2);

        View row = list.getAdapter().getView(0, null, list.getListView());
        while (nextStarted() != null) { }
        row.findViewById(R.id.layoutUser).performClick();
        Intent open = nextStartedOf(ActivityChat.class);
        assertNotNull(open);
        assertEquals(chatId, open.getStringExtra("chatId"));

        chats.findViewById(R.id.buttonAddChat).performClick();
        waitWithFrames("new message screen", () -> nextStartedOf(ActivityMessages.class) != null);
    }

    /** Job 11, empty state: with no chats the list stays empty and an empty-state layout shows. */
    @Test
    public void chatListWithNoChatsShowsEmptyState() throws Exception {
        signIn(newPhone(), "Lonely User");
        ActivityHome home = launchHome();
        ComponentChats chats = find(home.getWindow().getDecorView(), ComponentChats.class);
        View invite = chats.findViewById(R.id.layoutInvitePhotosContacts);
        View start = chats.findViewById(R.id.layoutStartChat);
        waitWithFrames("empty state", () -> invite.getVisibility() == View.VISIBLE || start.getVisibility() == View.VISIBLE);
        assertEquals(0, find(chats, ComponentListView.class).getAdapter().getCount());
    }

    /** Job 14: the side menu fills from its own data and its Settings item opens Settings. */
    @Test
    public void sideMenuItemOpensWhatItNames() throws Exception {
        signIn(newPhone(), "Menu User");
        ActivityHome home = launchHome();
        ComponentMenu menu = find(home.getWindow().getDecorView(), ComponentMenu.class);
        ListView items = (ListView) menu.findViewById(R.id.listViewMenu);
        waitFor("menu items", () -> items.getAdapter() != null);
        View settings = items.getAdapter().getView(0, null, items);
        items.performItemClick(settings, 0, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(nextStartedOf(ActivitySettings.class));
    }

    /** Job 16: a stored server error 20 shows the update suggestion, whose button opens the store. */
    @Test
    public void serverError20SuggestsUpdate() throws Exception {
        signIn(newPhone(), "Old Version");
        UtilsLocalStorage.setLocalStorageInt(context(), "popup", "error", 20);
        launchHome();
        assertTrue(ComponentPopup.getInstance() instanceof ComponentPopupUpdate);
        ComponentPopupUpdate popup = (ComponentPopupUpdate) ComponentPopup.getInstance();
        popup.getButtonUpdate().performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent store = nextStarted();
        assertNotNull(store);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(0, UtilsLocalStorage.getLocalStorageInt(context(), "popup", "error", 0));
    }

    /** Job 15: an SMS invite carries the invite link shortened through DataAccessLayerShortUrl. */
    @Test
    public void smsInviteCarriesShortenedLink() throws Exception {
        signIn(newPhone(), "Inviter");
        ActivityHome home = launchHome();
        while (nextStarted() != null) { }
        android.content.pm.ResolveInfo smsApp = new android.content.pm.ResolveInfo();
        smsApp.activityInfo = new android.content.pm.ActivityInfo();
        smsApp.activityInfo.packageName = "com.android.mms";
        smsApp.activityInfo.name = "com.android.mms.ComposeMessageActivity";
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("sms:+15557770000")), smsApp);
        com.nordero.chat.Utils.UtilsShare.shareUsingSms(home, "+15557770000", "Join me", "Chats", "sms");
        Intent[] sms = new Intent[1];
        waitFor("sms invite", () -> (sms[0] = nextStarted()) != null);
        assertEquals("sms:+15557770000", sms[0].getDataString());
        String body = sms[0].getStringExtra("sms_body");
        assertTrue(body, body.startsWith("Join me http"));
        assertFalse(body, body.contains("share.example/invite/?"));
    }

    /** Job 16, offline: the no-internet popup shows; its second button opens Wi-Fi settings. */
    @Test
    public void offlineShowsRetryPopup() throws Exception {
        signIn(newPhone(), "Offline User");
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        launchHome();
        assertTrue(ComponentPopup.getInstance() instanceof ComponentPopupGeneral);
        ComponentPopup.getInstance().findViewById(R.id.button1).performClick();
        Intent wifi = nextStarted();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, wifi.getAction());
    }

    /** Jobs 16 and 45: after an update the what's-new popup shows once, not at the next launch, and the server is told the manifest's version. */
    @Test
    public void whatsNewShowsOnceAfterUpdateAndServerGetsVersion() throws Exception {
        String me = signIn(newPhone(), "Updated User");
        // the version code an older install stored
        UtilsLocalStorage.setLocalStorageInt(context(), "newFeaturePopup", "versionCode", 1010180);
        launchHome();
        assertTrue(ComponentPopup.getInstance() instanceof com.nordero.chat.Components.popups.ComponentPopupWhatsNew);
        ComponentPopup.getInstance().findViewById(R.id.buttonCancel).performClick();
        launchHome();
        assertFalse(ComponentPopup.isVisible());

        String[] settings = new String[1];
        waitFor("settings request", () -> ChatServer.requests("/v4/user/settings").stream().filter(b -> b.contains(me)).peek(b -> settings[0] = b).count() > 0);
        assertEquals(BuildConfig.VERSION_CODE, new JSONObject(settings[0]).getInt("version"));
    }

    /** Launches Home count times and returns the rate popup, which shows 10 s (not 9.5 s) after the last launch. */
    private static ComponentPopup ratePopupAfterLaunches(int count) {
        for (int i = 0; i < count; i++) {
            launchHome();
        }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(9500));
        assertFalse(ComponentPopup.getInstance() instanceof com.nordero.chat.Components.popups.ComponentPopupAppRate01);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertTrue(ComponentPopup.getInstance() instanceof com.nordero.chat.Components.popups.ComponentPopupAppRate01);
        return ComponentPopup.getInstance();
    }

    /** Touches a star of the rate popup and lifts the finger (a low rating's e-mail popup is then tapped); the screen the answer opens. */
    private static Intent rateAndWaitForIntent(ComponentPopup popup, int starId) {
        View star = popup.findViewById(starId);
        long t = android.os.SystemClock.uptimeMillis();
        while (nextStarted() != null) { }
        star.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        star.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        Intent[] started = new Intent[1];
        waitWithFrames("answer handled", () -> {
            if (ComponentPopup.getInstance() instanceof com.nordero.chat.Components.popups.ComponentPopupAppRate02) {
                ComponentPopup.getInstance().findViewById(R.id.textContainer).performClick();
            }
            return (started[0] = nextStarted()) != null;
        });
        return started[0];
    }

    /** Job 16: a user who shared the app gets the rate popup 10 s after the fifth launch; 5 stars open the store, 2 stars an e-mail to the team. */
    @Test
    public void rateUsAfterFiveLaunchesSendsAnswers() throws Exception {
        // a popup a former test left (statics outlive a test) must not hold this one back
        ComponentPopup.hide();
        String me = signIn(newPhone(), "Rating User");
        ChatClient other = new ChatClient(ChatServer.url(), newPhone()).register("Shared With");
        other.send(other.createPrivateChat(me), "hi");
        // someone around, or Discover's "no location found" popup would hold the rate popup back
        other.call("/v4/user/update", new JSONObject().put("data", new JSONObject().put("geo", new JSONObject().put("latitude", 32.09).put("longitude", 34.78))));
        // the phone has a store app and an e-mail app
        for (Intent handled : new Intent[] {new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=" + context().getPackageName())), new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:"))}) {
            android.content.pm.ResolveInfo app = new android.content.pm.ResolveInfo();
            app.activityInfo = new android.content.pm.ActivityInfo();
            app.activityInfo.packageName = "com.example." + handled.getScheme();
            app.activityInfo.name = app.activityInfo.packageName + ".Main";
            shadowOf(context().getPackageManager()).addResolveInfoForIntent(handled, app);
        }

        // launch 1: the user shares the app from the chat list's share row, which makes an engaged user
        View home = launchHome().getWindow().getDecorView();
        View[] share = new View[1];
        waitWithFrames("share row", () -> (share[0] = find(home, com.nordero.chat.Components.chats.ComponentChatsShareItem.class)) != null);
        while (nextStarted() != null) { }
        share[0].findViewById(R.id.imageButtonAndroidShare).performClick();
        waitWithFrames("share chooser", () -> nextStarted() != null);
        waitFor("server's settings", () -> com.nordero.chat.DataAccessLayer.DataAccessLayerSettings.getIsRateUsPopupEnabled());

        Intent market = rateAndWaitForIntent(ratePopupAfterLaunches(4), R.id.imageViewStar5);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + context().getPackageName(), market.getDataString());

        // a rating is asked once; five more launches of a user who has not rated yet
        UtilsLocalStorage.removeLocalStorage(context(), "appRate", "RatePopup_dont_show");
        Intent email = rateAndWaitForIntent(ratePopupAfterLaunches(5), R.id.imageViewStar2);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals(context().getString(R.string.rate_us_email_address), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /** The chat list's rows once it shows count rows (chats plus the share row). */
    private static ComponentListView chatList(ActivityHome home, int count) {
        ComponentChats chats = find(home.getWindow().getDecorView(), ComponentChats.class);
        ComponentListView list = find(chats, ComponentListView.class);
        waitWithFrames(count + " chat-list rows", () -> list.getAdapter().getCount() == count);
        return list;
    }

    private static View row(ComponentListView list, int position) {
        return list.getAdapter().getView(position, null, list.getListView());
    }

    /** Long-presses the row's chat and picks menuItemId from the popup menu it shows. */
    private static void longPressAndPick(View row, int menuItemId) {
        row.findViewById(R.id.layoutUser).performLongClick();
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(menu.getMenu().findItem(menuItemId).isVisible());
        menu.getMenu().performIdentifierAction(menuItemId, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Job 11: long-press mutes a chat for 8 hours (stored and shown on the row), then unmutes it. */
    @Test
    public void longPressMutesAndUnmutesChat() throws Exception {
        String me = signIn(newPhone(), "Mute User");
        ChatClient other = new ChatClient(ChatServer.url(), newPhone()).register("Noisy User");
        String chatId = other.createPrivateChat(me);
        other.send(chatId, "ping");
        ComponentListView list = chatList(launchHome(), 2);

        longPressAndPick(row(list, 0), R.id.popup_menu_item_mute);
        ComponentPopup options = ComponentPopup.getInstance();
        assertTrue(options instanceof com.nordero.chat.Components.popups.ComponentPopupRadioOptions);
        android.view.ViewGroup items = (android.view.ViewGroup) options.findViewById(R.id.layoutOptions);
        items.getChildAt(0).findViewById(R.id.layoutMain).performClick();
        long muteUntil = com.nordero.chat.DataBase.DataBaseReceivedMessages.readChat(me, chatId).optLong("muteUntil");
        long eightHours = 8 * 3600 * 1000L;
        assertTrue(Math.abs(muteUntil - System.currentTimeMillis() - eightHours) < 60000);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.imageViewMute).getVisibility());

        longPressAndPick(row(list, 0), R.id.popup_menu_item_unmute);
        assertEquals(-1L, com.nordero.chat.DataBase.DataBaseReceivedMessages.readChat(me, chatId).optLong("muteUntil"));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.imageViewMute).getVisibility());
    }

    /** Job 11: deleting a chat from its long-press menu tells the server and the chat leaves the list. */
    @Test
    public void longPressDeletesChat() throws Exception {
        String me = signIn(newPhone(), "Delete User");
        ChatClient other = new ChatClient(ChatServer.url(), newPhone()).register("Gone User");
        String chatId = other.createPrivateChat(me);
        other.send(chatId, "bye");
        ComponentListView list = chatList(launchHome(), 2);

        longPressAndPick(row(list, 0), R.id.popup_menu_item_remove);
        ComponentPopup.getInstance().findViewById(R.id.button0).performClick();
        waitWithFrames("chat removed on the server", () -> ChatServer.requests("/v4/msg/remove").toString().contains(chatId));
        waitWithFrames("chat gone from the list", () -> list.getAdapter().getCount() == 0);
        GroupsTest.backgroundDone();
        JSONObject serverList = com.nordero.chat.DataAccessLayer.DataAccessLayerChatList.getData(new org.json.JSONArray());
        assertFalse(serverList.optJSONArray("data").toString().contains(chatId));
    }

    /** Job 11: exiting a group from its long-press menu leaves it on the server and drops it from the list. */
    @Test
    public void longPressExitsGroup() throws Exception {
        String me = signIn(newPhone(), "Exit User");
        ChatClient admin = new ChatClient(ChatServer.url(), newPhone()).register("Group Admin");
        String groupId = admin.createGroup("Book Club", me);
        admin.send(groupId, "welcome");
        ComponentListView list = chatList(launchHome(), 2);

        longPressAndPick(row(list, 0), R.id.popup_menu_item_remove_and_exit_group);
        ComponentPopup.getInstance().findViewById(R.id.button0).performClick();
        waitWithFrames("chat gone from the list", () -> list.getAdapter().getCount() == 0);
        waitFor("group left on the server", () -> {
            try {
                JSONObject group = admin.call("/v4/msg/getgroup", new JSONObject().put("chatIds", new org.json.JSONArray().put(groupId)));
                return !group.toString().contains(me);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Jobs 11 and 17: pushed messages count as unread on the chat's row, and Home hands the count to the launcher badge. */
    @Test
    public void unreadMessagesShowOnRowAndLauncherBadge() throws Exception {
        String me = signIn(newPhone(), "Badge User");
        org.robolectric.Robolectric.buildIntentService(com.nordero.chat.Services.RegistrationIntentService.class, new Intent()).handleIntent();
        ChatClient other = new ChatClient(ChatServer.url(), newPhone()).register("Chatty User");
        String chatId = other.createPrivateChat(me);
        other.send(chatId, "one");
        other.send(chatId, "two");
        waitFor("pushed messages stored", () -> com.nordero.chat.Utils.Utils.getUnreadMessagesCount("") == 2);
        // a launcher that takes badge counts by broadcast
        android.content.ComponentName launcher = new android.content.ComponentName("com.android.launcher3", "com.android.launcher3.BadgeReceiver");
        shadowOf(context().getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(context().getPackageManager()).addIntentFilterForReceiver(launcher, new android.content.IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));

        ActivityHome home = launchHome();
        Intent badge = null;
        for (Intent sent : shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction())) {
                badge = sent;
            }
        }
        assertNotNull(badge);
        assertEquals(2, badge.getIntExtra("badge_count", -1));
        assertEquals(ActivityHome.class.getName(), badge.getStringExtra("badge_count_class_name"));
        ComponentListView list = chatList(home, 2);
        android.widget.TextView unread = (android.widget.TextView) row(list, 0).findViewById(R.id.unreadMessagesBadge).findViewById(R.id.textViewNumber);
        assertEquals("2", unread.getText().toString());
    }

    /** Taps Home's tab at index, as the user does on the tab strip. */
    private static <T extends View> T openTab(ActivityHome home, int index, Class<T> type) {
        find(home.getWindow().getDecorView(), com.nordero.chat.Components.tabs.ComponentTabs.class).getTab(index).performClick();
        frame();
        return find(home.getWindow().getDecorView(), type);
    }

    /** Drags a finger up the list slowly (no fling), scrolling it down by about distance pixels, then lifts it. */
    private static void dragUp(android.widget.ListView list, int distance) {
        long t = android.os.SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        float y = list.getHeight() - 10;
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int moved = 0; moved < distance; moved += 20) {
            t += 100;
            y -= 20;
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, x, y, 0));
        }
        t += 500;
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, x, y, 0));
        frame();
    }

    /** Job 12: around-me people are paged in as the list scrolls, seen people are excluded, and tapping Message opens a chat. */
    @Test
    public void discoverPeopleAroundMePagesExcludesAndOpensChat() throws Exception {
        signIn(newPhone(), "Discover User");
        // more than one page (16) of people with a location
        for (int i = 0; i < 17; i++) {
            ChatClient person = new ChatClient(ChatServer.url(), newPhone()).register("Near " + i);
            person.call("/v4/user/update", new JSONObject().put("data", new JSONObject().put("geo",
                    new JSONObject().put("latitude", 32.08 + i / 1000.0).put("longitude", 34.78))));
        }
        ActivityHome home = launchHome();
        com.nordero.chat.Components.discoverPeople.ComponentDiscoverPeople people = openTab(home, 1, com.nordero.chat.Components.discoverPeople.ComponentDiscoverPeople.class);
        ComponentListView list = find(people, ComponentListView.class);
        // 16 people, two a row
        waitWithFrames("first page", () -> list.getAdapter().getCount() == 8);
        View first = list.getAdapter().getView(0, null, list.getListView()).findViewById(R.id.componentMessagesDiscoverPeopleItem0);
        String firstUserId = ((com.nordero.chat.Components.discoverPeople.ComponentDiscoverPeopleItem) first).getItemData().optString("userId");
        for (int i = 0; i < 10 && list.getAdapter().getCount() == 8; i++) {
            dragUp(list.getListView(), 600);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        waitWithFrames("second page", () -> list.getAdapter().getCount() > 8);
        // seen people are reported 2 s after the scrolling stops
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        waitWithFrames("seen people excluded", () -> ChatServer.requests("/v4/user/exclude").toString().contains(firstUserId));

        while (nextStarted() != null) { }
        first.findViewById(R.id.layoutMessage).performClick();
        Intent[] chat = new Intent[1];
        waitWithFrames("chat opened", () -> (chat[0] = nextStartedOf(ActivityChat.class)) != null);
        assertTrue(chat[0].getExtras().toString().contains(firstUserId));
    }

    /** Types text into a search bar and presses the keyboard's search key. */
    private static void search(com.nordero.chat.Components.menuBar.ComponentMenuBar bar, String text) {
        bar.getEditText().setText(text);
        bar.getEditText().onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
    }

    /** Job 12: Discover's search opens the all-users search, which finds a registered user (opening a chat) and says when nobody matches. */
    @Test
    public void discoverSearchFindsRegisteredUser() throws Exception {
        signIn(newPhone(), "Seeker");
        String zelda = new ChatClient(ChatServer.url(), newPhone()).register("Zelda Findme").getUserId();
        ActivityHome home = launchHome();
        openTab(home, 1, com.nordero.chat.Components.discoverPeople.ComponentDiscoverPeople.class);
        while (nextStarted() != null) { }
        home.findViewById(R.id.componentMenuBar).findViewById(R.id.layoutButton0).performClick();
        Intent[] opened = new Intent[1];
        waitWithFrames("search screen", () -> (opened[0] = nextStartedOf(com.nordero.chat.Activities.ActivitySearchAllUsers.class)) != null);

        com.nordero.chat.Activities.ActivitySearchAllUsers screen = launch(com.nordero.chat.Activities.ActivitySearchAllUsers.class, opened[0]);
        com.nordero.chat.Components.menuBar.ComponentMenuBar bar = screen.findViewById(R.id.componentMenuBar);
        ComponentListView results = find(screen.getWindow().getDecorView(), ComponentListView.class);
        bar.getEditText().setText("Ze");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.textViewMinimumCharactersRequired).getVisibility());
        search(bar, "zelda");
        waitWithFrames("search result", () -> results.getAdapter().getCount() == 1);
        View row = results.getAdapter().getView(0, null, results.getListView());
        row.findViewById(R.id.layoutMain).performClick();
        Intent chat = nextStartedOf(ActivityChat.class);
        assertNotNull(chat);
        assertTrue(chat.getExtras().toString(), chat.getExtras().toString().contains(zelda));

        // empty search: nobody matches
        search(bar, "nobody by this name");
        waitWithFrames("no results", () -> screen.findViewById(R.id.textViewNoResultsFound).getVisibility() == View.VISIBLE);
        assertEquals(0, results.getAdapter().getCount());
    }

    /** Job 13: synced contacts list a registered user (tap opens a chat) and a non-registered one (tap offers the invite chooser); a search nobody matches says so. */
    @Test
    public void contactsOpenChatOrInviteAndSayWhenNoneMatch() throws Exception {
        signIn(newPhone(), "Contacts User");
        String danaPhone = newPhone();
        String dana = new ChatClient(ChatServer.url(), danaPhone).register("Dana Member").getUserId();
        AddressBook.phones = new String[][] {{"c1", "Dana", danaPhone}, {"c2", "Zoe Outsider", "+15557770001"}};
        org.robolectric.Robolectric.setupContentProvider(AddressBook.class, android.provider.ContactsContract.AUTHORITY);
        ActivityHome home = launchHome();
        // the app's own sync on coming to the foreground sends the address book
        waitWithFrames("address book synced", () -> ChatServer.requests("/v4/user/contactssync").toString().contains(danaPhone));
        // the server has the request; its answer must be in before the tab searches the contacts
        GroupsTest.backgroundDone();
        com.nordero.chat.Components.contacts.ComponentContacts contacts = openTab(home, 2, com.nordero.chat.Components.contacts.ComponentContacts.class);
        ComponentListView list = find(contacts, ComponentListView.class);
        waitWithFrames("both contacts", () -> list.getAdapter().getCount() == 2);

        while (nextStarted() != null) { }
        View member = list.getAdapter().getView(0, null, list.getListView());
        member.findViewById(R.id.layoutUser).performClick();
        Intent chat = nextStartedOf(ActivityChat.class);
        assertNotNull(chat);
        assertTrue(chat.getExtras().toString().contains(dana));

        View outsider = list.getAdapter().getView(1, null, list.getListView());
        assertEquals(View.VISIBLE, outsider.findViewById(R.id.layoutContact).getVisibility());
        outsider.findViewById(R.id.layoutContact).performClick();
        Intent[] chooser = new Intent[1];
        waitWithFrames("invite chooser", () -> (chooser[0] = nextStarted()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent invite = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT), invite.getStringExtra(Intent.EXTRA_TEXT).contains("http"));

        // no contact matches: the list empties and says so
        ((com.nordero.chat.Components.menuBar.ComponentMenuBar) home.findViewById(R.id.componentMenuBar)).getEditText().setText("Nobody");
        waitWithFrames("no results", () -> contacts.findViewById(R.id.textViewNoResultsFound).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getCount());
    }

    /** Job 11: the chat list's search keeps the chats whose name matches, and shows none (no share row) when nothing does. */
    @Test
    public void chatListSearchFiltersByName() throws Exception {
        String me = signIn(newPhone(), "Search User");
        for (String name : new String[] {"Alice Apple", "Bob Banana"}) {
            ChatClient other = new ChatClient(ChatServer.url(), newPhone()).register(name);
            other.send(other.createPrivateChat(me), "hi from " + name);
        }
        ActivityHome home = launchHome();
        ComponentListView list = chatList(home, 3);
        com.nordero.chat.Components.menuBar.ComponentMenuBar bar = home.findViewById(R.id.componentMenuBar);
        bar.findViewById(R.id.layoutButton0).performClick();
        waitWithFrames("search bar", () -> bar.getEditText().isShown());

        bar.getEditText().setText("banana");
        assertEquals(2, list.getAdapter().getCount());
        android.widget.TextView name = row(list, 0).findViewById(R.id.textViewUserName);
        assertEquals("Bob Banana", name.getText().toString());

        bar.getEditText().setText("nobody");
        assertEquals(0, list.getAdapter().getCount());
    }

    /** The phone's address book: phone rows {contactId, name, number}; no e-mail rows. */
    public static class AddressBook extends android.content.ContentProvider {
        static String[][] phones = new String[0][];

        @Override public boolean onCreate() { return true; }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection == null ? new String[0] : projection);
            if (uri.toString().startsWith(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString()) && projection != null && projection.length == 3) {
                for (String[] row : phones) {
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Job 13: inviting a contact from the contacts tab shares the user's own name and the tracked short link as the text's one link. */
    @Test
    public void contactsInviteCarriesNameAndOneLink() throws Exception {
        signIn(newPhone(), "Kim Caller");
        String yaraPhone = newPhone();
        AddressBook.phones = new String[][] {{"c3", "Yara Outside", yaraPhone}};
        org.robolectric.Robolectric.setupContentProvider(AddressBook.class, android.provider.ContactsContract.AUTHORITY);
        ActivityHome home = launchHome();
        waitWithFrames("address book synced", () -> ChatServer.requests("/v4/user/contactssync").toString().contains(yaraPhone));
        GroupsTest.backgroundDone();
        ComponentListView list = find(openTab(home, 2, com.nordero.chat.Components.contacts.ComponentContacts.class), ComponentListView.class);
        waitWithFrames("the contact", () -> list.getAdapter().getCount() == 1);
        while (nextStarted() != null) { }
        row(list, 0).findViewById(R.id.layoutContact).performClick();
        assertInviteText("Kim");
    }

    /** Job 15: the chat list's share row shares the invite with the user's own name and the tracked short link as the text's one link. */
    @Test
    public void chatsShareRowCarriesNameAndOneLink() throws Exception {
        String me = signIn(newPhone(), "Ivy Sharer");
        ChatClient other = new ChatClient(ChatServer.url(), newPhone()).register("Other Friend");
        other.send(other.createPrivateChat(me), "hi");
        ActivityHome home = launchHome();
        View share = row(chatList(home, 2), 1).findViewById(R.id.imageButtonAndroidShare);
        while (nextStarted() != null) { }
        share.performClick();
        GroupsTest.endAnimation(share);
        assertInviteText("Ivy");
    }

    /** The chooser the app opens next shares a text with name, no placeholder, and the short link as its only link. */
    static void assertInviteText(String name) {
        Intent[] chooser = new Intent[1];
        waitWithFrames("share chooser", () -> (chooser[0] = nextStarted()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        String text = ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("this is " + name) && !text.contains("%%") && !text.contains("share.example"));
        assertEquals(text, text.indexOf("http"), text.lastIndexOf("http"));
    }
}
