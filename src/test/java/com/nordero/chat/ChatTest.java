package com.nordero.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nordero.chat.Activities.ActivityChat;
import com.nordero.chat.Activities.ActivityGroupAddMembers;
import com.nordero.chat.Activities.ActivityHome;
import com.nordero.chat.Activities.ActivityMessages;
import com.nordero.chat.Activities.ActivityPollCreate;
import com.nordero.chat.Components.listView.ComponentListViewData;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.DataAccessLayer.DataAccessLayerSettings;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUserContactsSync;
import com.nordero.chat.DataBase.DataBaseChat;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Services.RegistrationIntentService;
import com.nordero.chat.Utils.UtilsLocalStorage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import standin.ChatClient;
import standin.ChatServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Messaging between this install's user and another user of the stand-in server: the new-message
 * screen and its contact search (18), a chat opened by type and users (19), text sent, read and
 * answered through the push service, with the blank line and the offline send and retry paths (20),
 * selecting, copying and deleting lines (25), a stranger's chat blocked and deleted (26), the poll
 * composer (27), the new-message notification (28) and its quick reply (29).
 */
public class ChatTest extends AppTest {

    private static int phones = 0;

    protected String me;
    protected ChatClient other;
    protected String otherPhone;

    @Before
    public void users() throws Exception {
        phones++;
        // The identity statics outlive the test's application; a new install starts without them.
        Globals.smsCode = "";
        Globals.userId = "";
        me = signIn("+1555020" + (1000 + phones), "Me");
        otherPhone = "+1555030" + (1000 + phones);
        other = new ChatClient(ChatServer.url(), otherPhone).register("Other");
        // The chat plays its sound for a line that arrives; the test media player needs to know it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context().getPackageName() + "/" + R.raw.inside_chat),
                new ShadowMediaPlayer.MediaInfo());
        // The first sync fetches the settings (stickers among them), then sends the push token.
        DataAccessLayerSettings.getData();
        // The app's own registration path sends this install's push token to the server.
        Robolectric.buildIntentService(RegistrationIntentService.class, new Intent()).create().handleIntent();
        waitFor("push token sent", () -> UtilsLocalStorage.getLocalStorageString(context(), "identity", "fcmToken", "").length() > 0);
    }

    /** A test's background work finishes within it, so none of it lands in the next test. */
    @org.junit.After
    public void waitForBackground() throws Exception {
        GroupsTest.backgroundDone();
    }

    /** The chat lines the list shows, without date rows. */
    protected static List<JSONObject> lines(ActivityChat chat) {
        Adapter adapter = ((ComponentListView) chat.findViewById(R.id.componentListView)).getListView().getAdapter();
        List<JSONObject> lines = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof JSONObject && ((JSONObject) item).has("hashKey")) {
                lines.add((JSONObject) item);
            }
        }
        return lines;
    }

    protected static JSONObject line(ActivityChat chat, String text) {
        for (JSONObject line : lines(chat)) {
            if (line.optString("text").equals(text)) {
                return line;
            }
        }
        return null;
    }

    protected static void type(ActivityChat chat, String text) {
        ((EditText) chat.findViewById(R.id.componentEditText)).setText(text);
        chat.findViewById(R.id.imageViewSend).performClick();
    }

    protected JSONArray serverHistory(String chatId) throws Exception {
        return other.call("/v4/msg/gethistory", new JSONObject().put("chatId", chatId)).getJSONArray("chats");
    }

    protected boolean serverHas(String chatId, String text) {
        try {
            JSONArray history = serverHistory(chatId);
            for (int i = 0; i < history.length(); i++) {
                if (history.getJSONObject(i).getJSONObject("packet").optString("message").equals(text)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Job 19: with no chat id the chat is created, and the server hands back the existing one. */
    @Test
    public void openingByTypeAndUsersFindsTheExistingPrivateChat() throws Exception {
        String existing = other.createPrivateChat(me);
        ActivityChat chat = openPrivateChat(other);
        assertEquals(existing, chat.getChatId());
    }

    /** Job 20: a typed line reaches the server, gets its read tick, and the answer arrives by push. */
    @Test
    public void textIsSentReadAndAnswered() throws Exception {
        ActivityChat chat = openPrivateChat(other);
        String chatId = chat.getChatId();

        type(chat, "hello there");
        settle("line on the server", () -> serverHas(chatId, "hello there"));
        settle("line marked sent", () -> line(chat, "hello there") != null && line(chat, "hello there").optInt("status") == DataBaseChat.CHAT_STATUS_SENT);

        other.acknowledge(chatId, me, line(chat, "hello there").optString("hashKey"));
        settle("read tick", () -> line(chat, "hello there").optInt("status") == DataBaseChat.CHAT_STATUS_READ);

        other.send(chatId, "hi back");
        settle("answer shown", () -> line(chat, "hi back") != null);
    }

    /** Job 20: a blank line is not sent; a line sent offline is marked unsent and its retry sends it. */
    @Test
    public void aLineSentOfflineIsMarkedUnsentAndRetried() throws Exception {
        ActivityChat chat = openPrivateChat(other);
        String chatId = chat.getChatId();
        ConnectivityManager connectivity = context().getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        type(chat, "   ");
        type(chat, "later");
        settle("line unsent", () -> line(chat, "later") != null && line(chat, "later").optInt("status") == DataBaseChat.CHAT_STATUS_UNSENT);
        assertEquals("a blank line is not sent", 1, lines(chat).size());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        BaseAdapter adapter = ((ComponentListView) chat.findViewById(R.id.componentListView)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((JSONObject) adapter.getItem(i)).optString("text").equals("later")) {
                adapter.getView(i, null, ((ComponentListView) chat.findViewById(R.id.componentListView)).getListView()).findViewById(R.id.layoutRetry).performClick();
            }
        }
        settle("line sent on retry", () -> line(chat, "later").optInt("status") == DataBaseChat.CHAT_STATUS_SENT);
        assertTrue(serverHas(chatId, "later"));
    }

    /** Job 28: a line for a chat that is not open is stored and notified, opening the chat over Home. */
    @Test
    public void aLineForAClosedChatIsNotified() throws Exception {
        String chatId = other.createPrivateChat(me);
        other.send(chatId, "are you there?");

        NotificationManager manager = context().getSystemService(NotificationManager.class);
        waitFor("notification", () -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Other", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("are you there?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(ActivityHome.class.getName(), stack[0].getComponent().getClassName());
        assertEquals(chatId, stack[stack.length - 1].getStringExtra("chatId"));
        assertEquals(1, new DataBaseChat(me, chatId).readAllLines().length());
    }

    /** Job 29: the text typed into the notification's reply field is sent to the chat. */
    @Test
    public void aQuickReplyFromTheNotificationIsSent() throws Exception {
        String chatId = other.createPrivateChat(me);
        other.send(chatId, "lunch?");
        NotificationManager manager = context().getSystemService(NotificationManager.class);
        waitFor("notification", () -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification.Action reply = shadowOf(manager).getAllNotifications().get(0).actions[0];

        // As the system does: the reply text is added to the action's intent, which opens the chat.
        Intent[] stack = shadowOf(reply.actionIntent).getSavedIntents();
        Intent intent = new Intent(stack[stack.length - 1]);
        Bundle results = new Bundle();
        results.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "on my way");
        android.app.RemoteInput.addResultsToIntent(reply.getRemoteInputs(), intent, results);
        ActivityChat chat = launch(ActivityChat.class, intent);

        settle("reply on the server", () -> serverHas(chatId, "on my way"));
        settle("reply shown as sent", () -> line(chat, "on my way") != null && line(chat, "on my way").optInt("status") == DataBaseChat.CHAT_STATUS_SENT);
    }

    /** The row of the new-message list whose data has key = value, built as the list shows it. */
    private static View row(ComponentListViewData list, String key, String value) {
        ListView listView = list.getComponentListView().getListView();
        BaseAdapter adapter = list.getComponentListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (list.getAdapterData().optJSONObject(i).optString(key).equals(value)) {
                return adapter.getView(i, null, listView);
            }
        }
        return null;
    }

    /** Job 18: the new-message screen's "New group" row opens the member picker. */
    @Test
    public void newMessageOffersANewGroup() throws Exception {
        ActivityMessages messages = launch(ActivityMessages.class, new Intent());
        ComponentListViewData list = messages.findViewById(R.id.componentListViewData);

        row(list, "name", "newGroup").findViewById(R.id.layoutContainer).performClick();
        assertEquals(ActivityGroupAddMembers.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** The chat row showing text, built as the list shows it. */
    private static View row(ActivityChat chat, String text) {
        ComponentListView list = chat.findViewById(R.id.componentListView);
        BaseAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((JSONObject) adapter.getItem(i)).optString("text").equals(text)) {
                return adapter.getView(i, null, list.getListView());
            }
        }
        return null;
    }

    /** Job 25: a long press starts selecting, a tap adds a line, and copy puts the lines on the clipboard. */
    @Test
    public void selectedLinesAreCopied() throws Exception {
        ActivityChat chat = openPrivateChat(other);
        other.send(chat.getChatId(), "first");
        other.send(chat.getChatId(), "second");
        settle("lines shown", () -> line(chat, "second") != null);

        row(chat, "first").findViewById(R.id.layoutMain).performLongClick();
        row(chat, "second").findViewById(R.id.layoutMain).performClick();
        ((ComponentMenuBar) chat.findViewById(R.id.componentMenuBar)).getButton("copy").layoutButton.performClick();

        ClipboardManager clipboard = context().getSystemService(ClipboardManager.class);
        settle("copied", () -> clipboard.hasPrimaryClip());
        assertEquals("first\nsecond", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** Job 18: a typed name finds a registered contact, whose row opens the chat, and one to invite. */
    @Test
    public void contactSearchOpensAChatOrInvites() throws Exception {
        // the user's own info, which Home's side menu loads before this screen can be opened
        com.nordero.chat.DataAccessLayer.DataAccessLayerUsers.getData(me, true);
        ActivityMessages messages = launch(ActivityMessages.class, new Intent());
        ComponentListViewData list = messages.findViewById(R.id.componentListViewData);
        // Coming to the foreground, the app may sync the phone's own (empty) address book; ours follows it.
        GroupsTest.backgroundDone();
        DataAccessLayerUserContactsSync.getData(new JSONObject()
                .put("c1", new JSONObject().put("contactId", "c1").put("name", "Otto Other").put("phones", new JSONArray().put(otherPhone)))
                .put("c2", new JSONObject().put("contactId", "c2").put("name", "Otis Away").put("phones", new JSONArray().put("+15550999999"))));
        GroupsTest.tapMenu(messages, "search");
        ((ComponentMenuBar) messages.findViewById(R.id.componentMenuBar)).getEditText().setText("ot");
        settle("both found", () -> row(list, "name", "Otto Other") != null && row(list, "name", "Otis Away") != null);

        row(list, "name", "Otto Other").findViewById(R.id.layoutUser).performClick();
        Intent chat = nextStarted();
        assertEquals(ActivityChat.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getStringExtra("users").contains(other.getUserId()));

        View invite = row(list, "name", "Otis Away").findViewById(R.id.imageButtonInvite);
        invite.performClick();
        GroupsTest.endAnimation(invite);
        Intent[] share = new Intent[1];
        settle("invite shared", () -> (share[0] = nextStarted()) != null);
        assertEquals(Intent.ACTION_CHOOSER, share[0].getAction());
        Intent send = share[0].getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith(context().getString(R.string.search_contacts_sms_message).replace("%%name%%", "Me") + " http") && text.indexOf("http") == text.lastIndexOf("http"));
    }

    /** Job 25: selected lines deleted through the popup leave the list and the chat's local store. */
    @Test
    public void selectedLinesAreDeleted() throws Exception {
        ActivityChat chat = openPrivateChat(other);
        String chatId = chat.getChatId();
        other.send(chatId, "keep");
        other.send(chatId, "drop");
        settle("lines shown", () -> line(chat, "drop") != null);

        row(chat, "drop").findViewById(R.id.layoutMain).performLongClick();
        GroupsTest.tapMenu(chat, "delete");
        ComponentPopup.getInstance().findViewById(R.id.buttonOk).performClick();

        assertEquals(null, line(chat, "drop"));
        assertTrue(line(chat, "keep") != null);
        JSONArray stored = new DataBaseChat(me, chatId).readAllLines();
        assertEquals(1, stored.length());
        assertEquals("keep", stored.getJSONObject(0).optString("text"));
    }

    /** Job 25: the delete popup names the other user as written, a "$" in the name too. */
    @Test
    public void theDeletePopupNamesTheOtherUserAsWritten() throws Exception {
        ChatClient cash = new ChatClient(ChatServer.url(), "+1555040" + (1000 + phones)).register("Ca$h");
        ActivityChat chat = openPrivateChat(cash);
        cash.send(chat.getChatId(), "drop");
        settle("line shown", () -> line(chat, "drop") != null);

        row(chat, "drop").findViewById(R.id.layoutMain).performLongClick();
        GroupsTest.tapMenu(chat, "delete");
        assertEquals(context().getString(R.string.chat_delete_one_message).replace("%%userName%%", "Ca$h"),
                ((TextView) ComponentPopup.getInstance().findViewById(R.id.textViewTitle)).getText().toString());
    }

    /** Job 25: with a picture selected the popup offers deleting the file too, which has the gallery rescan it. */
    @Test
    public void aDeletedPictureCanTakeItsFileAlong() throws Exception {
        ActivityChat chat = openPrivateChat(other);
        String chatId = chat.getChatId();
        other.call("/v4/msg/add", new JSONObject().put("chatId", chatId).put("message", "")
                .put("media", new JSONObject().put("type", "picture")).put("hashKey", "picture1"));
        ComponentListView list = chat.findViewById(R.id.componentListView);
        JSONObject[] picture = new JSONObject[1];
        settle("picture shown", () -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (((JSONObject) list.getAdapter().getItem(i)).optString("hashKey").equals("picture1")) {
                    picture[0] = (JSONObject) list.getAdapter().getItem(i);
                    list.getAdapter().getView(i, null, list.getListView()).findViewById(R.id.layoutMain).performLongClick();
                }
            }
            return picture[0] != null;
        });

        GroupsTest.tapMenu(chat, "delete");
        ComponentPopup popup = ComponentPopup.getInstance();
        ((ViewGroup) popup.findViewById(R.id.layoutOptions)).getChildAt(0).findViewById(R.id.layoutMain).performClick();
        popup.findViewById(R.id.buttonOk).performClick();

        assertEquals(0, new DataBaseChat(me, chatId).readAllLines().length());
        java.text.SimpleDateFormat time = new java.text.SimpleDateFormat("yyyyMMddHHmmssSSS", java.util.Locale.ENGLISH);
        time.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        String file = time.format(new java.util.Date(picture[0].optLong("date"))) + ".jpg";
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(intent ->
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction()) && intent.getData().toString().endsWith(file)));
    }

    /** Job 26: a stranger's first line offers blocking; it blocks the user and all strangers and deletes the chat. */
    @Test
    public void aStrangerIsBlockedAndTheChatDeleted() throws Exception {
        String chatId = other.createPrivateChat(me);
        other.send(chatId, "hello stranger");
        waitFor("line stored", () -> new DataBaseChat(me, chatId).readAllLines().length() == 1);
        ActivityChat chat = launch(ActivityChat.class, new Intent(context(), ActivityChat.class).putExtra("chatId", chatId));
        ComponentListView list = chat.findViewById(R.id.componentListView);
        int[] at = {-1};
        settle("stranger choice shown", () -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (((JSONObject) list.getAdapter().getItem(i)).optString("media").contains("strangerPopup")) {
                    at[0] = i;
                }
            }
            return at[0] >= 0;
        });

        list.getAdapter().getView(at[0], null, list.getListView()).findViewById(R.id.button_stranger_block).performClick();
        ComponentPopup popup = ComponentPopup.getInstance();
        ((ViewGroup) popup.findViewById(R.id.layoutOptions)).getChildAt(0).findViewById(R.id.layoutMain).performClick();
        popup.findViewById(R.id.buttonOk).performClick();

        assertTrue(chat.isFinishing());
        assertEquals(0, new DataBaseChat(me, chatId).readAllLines().length());
        settle("chat removed on the server", () -> ChatServer.requests("/v4/msg/remove").stream().anyMatch(body -> body.contains(chatId)));
        settle("blocked on the server", () -> {
            try {
                JSONObject messaging = other.call("/v4/user/info", new JSONObject().put("data", new JSONArray().put(me)))
                        .getJSONArray("users").getJSONObject(0).getJSONArray("feature").getJSONObject(0);
                return messaging.getJSONObject("blockedUsers").optBoolean(other.getUserId()) && !messaging.getBoolean("isChatWithEverybodyAllowed");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Job 27: the chat's poll button opens the composer, whose "next" needs a title; answers alone don't count. */
    @Test
    public void thePollComposerNeedsATitle() throws Exception {
        ActivityChat chat = openPrivateChat(other);
        chat.findViewById(R.id.imageViewPaperClip).performClick();
        settle("media board shown", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        View media = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        media.findViewById(R.id.buttonMediaPoll).findViewById(R.id.imageView).performClick();
        Intent intent = nextStarted();
        assertEquals(ActivityPollCreate.class.getName(), intent.getComponent().getClassName());
        ActivityPollCreate poll = launch(ActivityPollCreate.class, intent);
        ComponentMenuBar bar = poll.findViewById(R.id.componentMenuBar);

        ((EditText) poll.findViewById(R.id.componentEditTextAnswer1)).setText("Yes");
        ((EditText) poll.findViewById(R.id.componentEditTextAnswer2)).setText("No");
        ((EditText) poll.findViewById(R.id.componentEditTextAnswer3)).setText("Maybe");
        assertFalse(bar.getButton("next").isEnabled);
        ((EditText) poll.findViewById(R.id.componentEditTextTitle)).setText("Pizza tonight?");
        assertTrue(bar.getButton("next").isEnabled);
    }
}
