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

import org.junit.Test;

import standin.ChatClient;
import standin.ChatServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Part B, Home: the side menu, invites and popups of ActivityHome for a registered user. */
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
}
