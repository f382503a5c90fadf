/*
 * Drives chat screens end to end under Robolectric against a chat server whose base URL comes from
 * a system property. A signed-in app user sits on one side and ChatClient accounts on the other;
 * the accounts change data on the server. Each test makes those changes, opens an activity or
 * places a Home tab, then polls with waitFor and settle until rows, popups or the clipboard show
 * the outcome, and only then asserts. The static helpers build tab views the way Home does, read
 * row texts straight from list adapters and fetch a group's record from the server. placeTab is
 * shared with other tests. Identity statics are cleared before each test and background work is
 * awaited after it, so no user or pending request leaks into the next test.
 */
package com.nordero.chat;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nordero.chat.Activities.ActivityChat;
import com.nordero.chat.Activities.ActivityGroupInfoPreview;
import com.nordero.chat.Activities.ActivityHome;
import com.nordero.chat.Activities.ActivityInviteLinkOptions;
import com.nordero.chat.Components.chat.ComponentChatOtherNews;
import com.nordero.chat.Components.chat.ComponentChatSystemMessage;
import com.nordero.chat.Components.homeChats.ComponentHomeChats;
import com.nordero.chat.Components.homeChats.ComponentHomeChatsGroupItem;
import com.nordero.chat.Components.homeChats.ComponentHomeChatsSingleItem;
import com.nordero.chat.Components.homeStream.ComponentHomeStream;
import com.nordero.chat.Components.homeStream.ComponentHomeStreamNewsItem;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.listView.ComponentListViewData;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.tabs.ComponentTabItem;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatCreate;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatUpdate;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerCustomFeedAdd;
import com.nordero.chat.DataAccessLayer.DataAccessLayerSettings;
import com.nordero.chat.Services.RegistrationIntentService;
import com.nordero.chat.Utils.UtilsLocalStorage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import standin.ChatClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Other-version jobs around chats: rich chat rows (60), invite link options (59), join errors (55), stream (52), old chat list (57). */
public class OtherVersionChatTest extends AppTest {

    /**
     * Returns the server base URL from the chat.server system property, or null when it is unset.
     * Every ChatClient here is built from it, and so are the news page URLs.
     */
    private static String server() {
        return System.getProperty("chat.server");
    }

    /** Job 60: a news card and a group change pushed into an open chat show as their own rows. */
    @Test
    public void newsCardAndSystemRowShowInChat() throws Exception {
        // signIn returns the app user's id. The other accounts pass that id when they create
        // chats, so this user is a member.
        String me = signIn("+15550001401", "Me");
        ChatClient other = new ChatClient(server(), "+15550001402").register("Other");
        String chatId = other.createGroup("Group", me);
        // ShadowMediaPlayer only prepares data sources that have media info added. This entry lets
        // the chat screen's player load that raw resource.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context().getPackageName() + "/" + R.raw.inside_chat),
                new ShadowMediaPlayer.MediaInfo());
        DataAccessLayerSettings.getData();
        // Runs the push registration service synchronously. The wait after it holds until a
        // non-empty fcmToken is stored under identity, so the messages below are sent only after
        // the token is in place.
        Robolectric.buildIntentService(RegistrationIntentService.class, new Intent()).create().handleIntent();
        waitFor("push token sent", () -> UtilsLocalStorage.getLocalStorageString(context(), "identity", "fcmToken", "").length() > 0);
        ActivityChat chat = launch(ActivityChat.class, new Intent(context(), ActivityChat.class).putExtra("chatId", chatId));
        // The news message has empty text and carries its content in media; the hashKey names the
        // message.
        other.call("/v4/msg/add", new JSONObject().put("chatId", chatId).put("message", "").put("hashKey", "news-1")
                .put("media", new JSONObject().put("type", "news").put("title", "Heat wave ends").put("newsUrl", server() + "/pages/heat-wave-ends")));
        // A rename through the update call, which the chat shows as a system row naming who made
        // the change.
        other.call("/v4/msg/update", new JSONObject().put("chatId", chatId).put("method", "updateName").put("data", new JSONArray().put("Hikers")));
        ComponentListView list = chat.findViewById(R.id.componentListView);
        // Holds the two texts found so far. The lambda can only write into an effectively final
        // array: index 0 is the news title and index 1 is the system text.
        String[] shown = new String[2];
        waitFor("the rows", () -> {
            // settle() runs pending app work before each scan. getView is called with no
            // convertView, so each pass binds fresh rows from the adapter's current data.
            settle();
            ListAdapter adapter = list.getListView().getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, list.getListView());
                if (row instanceof ComponentChatOtherNews) {
                    shown[0] = ((TextView) row.findViewById(R.id.componentTextViewTitle)).getText().toString();
                } else if (row instanceof ComponentChatSystemMessage) {
                    shown[1] = ((TextView) row.findViewById(R.id.textViewMessage)).getText().toString();
                }
            }
            // The wait ends only when both kinds of row have been seen, in any order and in any
            // pass.
            return shown[0] != null && shown[1] != null;
        });
        assertEquals("Heat wave ends", shown[0]);
        // The system text combines the changer's registered name with the new name, so Other and
        // Hikers give: Other changed the group name to "Hikers".
        assertEquals("Other changed the group name to \"Hikers\"", shown[1]);
    }

    /** Job 59: the invite link is copied and shared; revoking it gives the chat a new token and a new link. */
    @Test
    public void inviteLinkCopiedSharedAndRevoked() throws Exception {
        String me = signIn("+15550001403", "Me");
        ChatClient owner = new ChatClient(server(), "+15550001404").register("Owner");
        String chatId = owner.createGroup("Group", me);
        // Makes this user an admin of the group, whose invite link options are opened below.
        owner.call("/v4/msg/update", new JSONObject().put("chatId", chatId).put("method", "addAdmin").put("data", new JSONArray().put(me)));
        // Loads the chat into the app's local data before the options screen opens it by id.
        DataAccessLayerChats.getData(new JSONArray().put(chatId), false);
        // The token is read from the server before any change, so the revoke can later be detected
        // by comparing against it.
        String token = group(owner, chatId).optString("chatToken");
        ActivityInviteLinkOptions options = launch(ActivityInviteLinkOptions.class, new Intent(context(), ActivityInviteLinkOptions.class).putExtra("chatId", chatId));
        View progress = options.findViewById(R.id.layoutProgressBar);
        // The options screen hides its progress layout once the link is loaded, and only after
        // that is copy clicked.
        waitFor("the link", () -> { settle(); return progress.getVisibility() == View.GONE; });
        ClipboardManager clipboard = context().getSystemService(ClipboardManager.class);
        options.findViewById(R.id.inviteLinkOptionCopy).performClick();
        // Copy puts the link as the first item of the primary clip; the link is kept for
        // comparison after the revoke.
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(link.length() > 0);
        options.findViewById(R.id.inviteLinkOptionRevoke).performClick();
        // Revoke asks for confirmation in the shared popup, and button0 confirms it.
        ComponentPopup.getInstance().findViewById(R.id.button0).performClick();
        // Both conditions must hold: the progress layout is hidden again, and the server token
        // differs from the one read earlier. Only then does the next copy see the new link.
        waitFor("the revoke", () -> { settle(); return progress.getVisibility() == View.GONE && !token.equals(group(owner, chatId).optString("chatToken")); });
        options.findViewById(R.id.inviteLinkOptionCopy).performClick();
        String newLink = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertNotEquals(link, newLink);
        options.findViewById(R.id.inviteLinkOptionShare).performClick();
        // The activity started by share carries the share intent in EXTRA_INTENT, as a chooser
        // intent does. That intent's EXTRA_TEXT must include the new link.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(newLink));
    }

    /** Job 55: a join refused as banned (142) or as full (144) shows its popup; already joined (143) opens the chat. */
    @Test
    public void joinErrorsShowWhatTheCodeShows() throws Exception {
        String me = signIn("+15550001405", "Me");
        ChatClient owner = new ChatClient(server(), "+15550001406").register("Owner");
        // Creates the public group with this user as a member; optString gives an empty string if
        // the response has no chatId.
        String chatId = owner.call("/v4/msg/create", new JSONObject().put("chatType", "publicGroup")
                .put("users", new JSONArray().put(me)).put("name", "Hikers")).optString("chatId");
        // Removing the user makes the first join below refused.
        owner.call("/v4/msg/update", new JSONObject().put("chatId", chatId).put("method", "removeUser").put("data", new JSONArray().put(me)));
        ActivityGroupInfoPreview preview = openPreview(chatId);
        preview.findViewById(R.id.buttonJoinGroup).performClick();
        // ComponentPopup is a singleton. The hide() after the check clears it, so the next
        // isVisible check is about the next popup only.
        waitFor("the banned popup", () -> { settle(); return ComponentPopup.isVisible(); });
        assertEquals("You are not allowed to join this group!", popupMessage());
        ComponentPopup.hide();
        // Adding the user back makes the second click a join of a group the user is already in.
        owner.call("/v4/msg/update", new JSONObject().put("chatId", chatId).put("method", "addUsers").put("data", new JSONArray().put(me)));
        preview.findViewById(R.id.buttonJoinGroup).performClick();
        waitFor("the chat", () -> { settle(); return preview.isFinishing(); });
        // nextStarted returns the next activity intent the app started, so this checks that the
        // preview launched the chat.
        assertEquals(ActivityChat.class.getName(), nextStarted().getComponent().getClassName());
        // A group at the stand-in's member limit (256); its members register side by side.
        ExecutorService pool = Executors.newFixedThreadPool(32);
        List<Future<String>> registered = new ArrayList<>();
        for (int i = 0; i < 255; i++) {
            // The suffixes 1000 to 1254 keep every phone number distinct and the same length; for
            // example, i = 0 gives +15551001000.
            String phone = "+1555100" + (1000 + i);
            registered.add(pool.submit(() -> new ChatClient(server(), phone).register("Member").getUserId()));
        }
        JSONArray members = new JSONArray();
        for (Future<String> id : registered) {
            // get() waits for each registration in submit order and rethrows any failure wrapped
            // in ExecutionException, which fails the test.
            members.put(id.get());
        }
        // The pool is shut down only after every future has returned, so no registration is cut
        // off.
        pool.shutdown();
        String fullId = owner.call("/v4/msg/create", new JSONObject().put("chatType", "publicGroup")
                .put("users", members).put("name", "Full")).optString("chatId");
        ActivityGroupInfoPreview full = openPreview(fullId);
        full.findViewById(R.id.buttonJoinGroup).performClick();
        waitFor("the limit popup", () -> { settle(); return ComponentPopup.isVisible(); });
        // The limit popup text comes from the app's string resource. The preview stays open
        // because no join took place.
        assertEquals(full.getString(R.string.messages_popup_limit_reached_message), popupMessage());
        assertFalse(full.isFinishing());
    }

    /** Job 52: the stream tab lists the posts of the feed in my stream, from the news lines naming it. */
    @Test
    public void streamTabListsFeedPosts() throws Exception {
        signIn("+15550001407", "Me");
        // Adds a custom feed by its link through the app. The feed's id is the userId field of the
        // response, and it is used as a member id below.
        String feedId = DataAccessLayerCustomFeedAdd.getData("https://www.youtube.com/@harborwatch", DataAccessLayerCustomFeedAdd.Provider.YOUTUBE).optString("userId");
        ChatClient editor = new ChatClient(server(), "+15550001408").register("Editor");
        // A channel with no users, into which the editor posts news tagged with the feed's id.
        String channelId = editor.call("/v4/msg/create", new JSONObject().put("chatType", "channel")
                .put("users", new JSONArray()).put("name", "Harbor Watch")).optString("chatId");
        for (String title : new String[] {"Tall ship arrives", "Ferry timetable changes"}) {
            // Each post is a news media item whose feedId ties it to the feed. The page URL uses
            // the title with spaces turned into dashes, for example Tall-ship-arrives.
            editor.call("/v4/msg/add", new JSONObject().put("chatId", channelId).put("message", "").put("media", new JSONObject().put("type", "news")
                    .put("title", title).put("content", "Harbor report").put("newsUrl", server() + "/pages/" + title.replace(' ', '-')).put("feedId", feedId)));
        }
        // My stream holds the feed, as the stream editor leaves it.
        String streamId = DataAccessLayerChatCreate.getData("stream", new JSONArray(), null, null, null, null, null).optString("chatId");
        // Adds the feed to the stream as a member, so the stream tab can find that feed's posts.
        DataAccessLayerChatUpdate.getData(streamId, DataAccessLayerChatUpdate.ChatUpdateMethod.UPDATE_ADD_USERS_MANUAL, new JSONArray().put(feedId));
        ComponentHomeStream stream = placeTab(ComponentHomeStream.class);
        ListView list = ((ComponentListViewData) stream.findViewById(R.id.componentListViewData)).getComponentListView().getListView();
        List<String> titles = new ArrayList<>();
        // The frames let through by waitWithFrames let the tab's list show its data. titles is
        // refilled from scratch on each poll, so a partial pass leaves nothing behind.
        waitWithFrames("the posts", () -> {
            titles.clear();
            titles.addAll(texts(list, ComponentHomeStreamNewsItem.class, R.id.componentTextViewTitle));
            return !titles.isEmpty();
        });
        // The posts were added oldest first, so the expected order, with the ferry post before the
        // tall ship post, puts the newest first.
        assertEquals(Arrays.asList("Ferry timetable changes", "Tall ship arrives"), titles);
    }

    /** Job 57: the old chat list lists a private chat and a group I am in. */
    @Test
    public void oldChatListListsPrivateChatAndGroup() throws Exception {
        String me = signIn("+15550001409", "Me");
        ChatClient dana = new ChatClient(server(), "+15550001410").register("Dana");
        // A private chat holding one message, so that it appears in the list.
        dana.send(dana.createPrivateChat(me), "See you at noon");
        ChatClient owner = new ChatClient(server(), "+15550001411").register("Owner");
        owner.send(owner.createGroup("Book Club", me), "Chapter three tonight");
        ComponentHomeChats chats = placeTab(ComponentHomeChats.class);
        ListView list = ((ComponentListView) chats.findViewById(R.id.componentListView)).getListView();
        List<String> names = new ArrayList<>();
        waitWithFrames("the chats", () -> {
            names.clear();
            // Single rows are gathered before group rows, so the asserted order follows row type,
            // not position in the list.
            names.addAll(texts(list, ComponentHomeChatsSingleItem.class, R.id.textViewUserName));
            names.addAll(texts(list, ComponentHomeChatsGroupItem.class, R.id.textViewUserName));
            // Exactly two rows end the wait; any further chat of this user would keep it waiting.
            return names.size() == 2;
        });
        assertEquals(Arrays.asList("Dana", "Book Club"), names);
    }

    /**
     * Places a home tab in Home as Home's pager readies its tabs: built on Home, given Home's
     * menu bar, resumed and selected, then shown over Home's content.
     */
    static <T extends View & ComponentTabItem> T placeTab(Class<T> tabClass) throws Exception {
        // Home is launched with the main launcher intent, as from the device's home screen.
        ActivityHome home = launch(ActivityHome.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // The tab is built by reflection, so its class needs a public constructor that takes a
        // Context; Home is passed as that context.
        T tab = tabClass.getConstructor(Context.class).newInstance(home);
        // The tab gets Home's menu bar before it is resumed and selected.
        tab.setTabItemSearchBar(home.findViewById(R.id.componentMenuBar));
        tab.onTabItemResume();
        tab.onTabItemSelected();
        ((ViewGroup) home.findViewById(android.R.id.content)).addView(tab, 0);
        return tab;
    }

    /** waitFor with frames let through: a layout request holds back the app's results until a frame. */
    private static void waitWithFrames(String what, java.util.function.BooleanSupplier condition) {
        waitFor(what, () -> {
            // Each poll advances the paused main looper by 50 ms, which runs due tasks and frame
            // callbacks before the condition is checked.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** The texts of view id in the list's rows of the given class, in order. */
    private static List<String> texts(ListView list, Class<? extends View> rowClass, int id) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A list with no adapter yet gives an empty result, so callers simply keep waiting.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // getView with no convertView builds a new row on each call. A matching row whose view
            // id is not a TextView would throw ClassCastException.
            View row = adapter.getView(i, null, list);
            if (rowClass.isInstance(row)) {
                texts.add(((TextView) row.findViewById(id)).getText().toString());
            }
        }
        return texts;
    }

    /** Opens a public group's preview as the groups list does, with the chat loaded. */
    private ActivityGroupInfoPreview openPreview(String chatId) {
        // Loads the chat first so the preview finds it locally, then waits until the group name is
        // shown.
        DataAccessLayerChats.getData(new JSONArray().put(chatId), false);
        ActivityGroupInfoPreview preview = launch(ActivityGroupInfoPreview.class, new Intent(context(), ActivityGroupInfoPreview.class).putExtra("chatId", chatId));
        TextView name = preview.findViewById(R.id.textViewGroupName);
        waitFor("the preview", () -> { settle(); return name.getText().length() > 0; });
        return preview;
    }

    private static String popupMessage() {
        // Reads the message of the popup singleton, whichever popup was shown last.
        return ((TextView) ComponentPopup.getInstance().findViewById(R.id.textViewMessage)).getText().toString();
    }

    private static JSONObject group(ChatClient client, String chatId) {
        // Wraps checked exceptions in RuntimeException so the method can be called inside waitFor
        // lambdas. The chat's record is the first entry of chats.
        try {
            return client.call("/v4/msg/getgroup", new JSONObject().put("chatIds", new JSONArray().put(chatId)))
                    .optJSONArray("chats").optJSONObject(0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The app's statics outlive a test; a new install starts with no identity. */
    @Before
    public void forgetIdentity() {
        // Calls the shared reset, which empties the identity fields.
        OtherVersionTest.forgetUser();
    }

    /** No background task of one test may reach the server in the next one. */
    @After
    public void backgroundDone() throws Exception {
        // Delegates to GroupsTest, which waits out the background tasks.
        GroupsTest.backgroundDone();
    }
}
