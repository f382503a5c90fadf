package com.nordero.chat;

import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.nordero.chat.Activities.ActivityChat;
import com.nordero.chat.Activities.ActivityGroupInfoPreview;
import com.nordero.chat.Activities.ActivityInviteLinkOptions;
import com.nordero.chat.Components.chat.ComponentChatOtherNews;
import com.nordero.chat.Components.chat.ComponentChatSystemMessage;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import standin.ChatClient;

import static com.nordero.chat.GroupsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Other-version jobs around chats: rich chat rows (60), invite link options (59), join errors (55). */
public class OtherVersionChatTest extends AppTest {

    private static String server() {
        return System.getProperty("chat.server");
    }

    /** Job 60: a news card and a group change pushed into an open chat show as their own rows. */
    @Test
    public void newsCardAndSystemRowShowInChat() throws Exception {
        String me = signIn("+15550001401", "Me");
        ChatClient other = new ChatClient(server(), "+15550001402").register("Other");
        String chatId = other.createGroup("Group", me);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context().getPackageName() + "/" + R.raw.inside_chat),
                new ShadowMediaPlayer.MediaInfo());
        DataAccessLayerSettings.getData();
        Robolectric.buildIntentService(RegistrationIntentService.class, new Intent()).create().handleIntent();
        waitFor("push token sent", () -> UtilsLocalStorage.getLocalStorageString(context(), "identity", "fcmToken", "").length() > 0);
        ActivityChat chat = launch(ActivityChat.class, new Intent(context(), ActivityChat.class).putExtra("chatId", chatId));
        other.call("/v4/msg/add", new JSONObject().put("chatId", chatId).put("message", "").put("hashKey", "news-1")
                .put("media", new JSONObject().put("type", "news").put("title", "Heat wave ends").put("newsUrl", server() + "/pages/heat-wave-ends")));
        other.call("/v4/msg/update", new JSONObject().put("chatId", chatId).put("method", "updateName").put("data", new JSONArray().put("Hikers")));
        ComponentListView list = chat.findViewById(R.id.componentListView);
        String[] shown = new String[2];
        waitFor("the rows", () -> {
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
            return shown[0] != null && shown[1] != null;
        });
        assertEquals("Heat wave ends", shown[0]);
        assertEquals("Other changed the group name to \"Hikers\"", shown[1]);
    }

    /** Job 59: the invite link is copied and shared; revoking it gives the chat a new token and a new link. */
    @Test
    public void inviteLinkCopiedSharedAndRevoked() throws Exception {
        String me = signIn("+15550001403", "Me");
        ChatClient owner = new ChatClient(server(), "+15550001404").register("Owner");
        String chatId = owner.createGroup("Group", me);
        owner.call("/v4/msg/update", new JSONObject().put("chatId", chatId).put("method", "addAdmin").put("data", new JSONArray().put(me)));
        DataAccessLayerChats.getData(new JSONArray().put(chatId), false);
        String token = group(owner, chatId).optString("chatToken");
        ActivityInviteLinkOptions options = launch(ActivityInviteLinkOptions.class, new Intent(context(), ActivityInviteLinkOptions.class).putExtra("chatId", chatId));
        View progress = options.findViewById(R.id.layoutProgressBar);
        waitFor("the link", () -> { settle(); return progress.getVisibility() == View.GONE; });
        ClipboardManager clipboard = context().getSystemService(ClipboardManager.class);
        options.findViewById(R.id.inviteLinkOptionCopy).performClick();
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(link.length() > 0);
        options.findViewById(R.id.inviteLinkOptionRevoke).performClick();
        ComponentPopup.getInstance().findViewById(R.id.button0).performClick();
        waitFor("the revoke", () -> { settle(); return progress.getVisibility() == View.GONE && !token.equals(group(owner, chatId).optString("chatToken")); });
        options.findViewById(R.id.inviteLinkOptionCopy).performClick();
        String newLink = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertNotEquals(link, newLink);
        options.findViewById(R.id.inviteLinkOptionShare).performClick();
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(newLink));
    }

    /** Job 55: a join refused as banned (142) or as full (144) shows its popup; already joined (143) opens the chat. */
    @Test
    public void joinErrorsShowWhatTheCodeShows() throws Exception {
        String me = signIn("+15550001405", "Me");
        ChatClient owner = new ChatClient(server(), "+15550001406").register("Owner");
        String chatId = owner.call("/v4/msg/create", new JSONObject().put("chatType", "publicGroup")
                .put("users", new JSONArray().put(me)).put("name", "Hikers")).optString("chatId");
        owner.call("/v4/msg/update", new JSONObject().put("chatId", chatId).put("method", "removeUser").put("data", new JSONArray().put(me)));
        ActivityGroupInfoPreview preview = openPreview(chatId);
        preview.findViewById(R.id.buttonJoinGroup).performClick();
        waitFor("the banned popup", () -> { settle(); return ComponentPopup.isVisible(); });
        assertEquals("You are not allowed to join this group!", popupMessage());
        ComponentPopup.hide();
        owner.call("/v4/msg/update", new JSONObject().put("chatId", chatId).put("method", "addUsers").put("data", new JSONArray().put(me)));
        preview.findViewById(R.id.buttonJoinGroup).performClick();
        waitFor("the chat", () -> { settle(); return preview.isFinishing(); });
        assertEquals(ActivityChat.class.getName(), nextStarted().getComponent().getClassName());
        // A group at the stand-in's member limit (256); its members register side by side.
        ExecutorService pool = Executors.newFixedThreadPool(32);
        List<Future<String>> registered = new ArrayList<>();
        for (int i = 0; i < 255; i++) {
            String phone = "+1555100" + (1000 + i);
            registered.add(pool.submit(() -> new ChatClient(server(), phone).register("Member").getUserId()));
        }
        JSONArray members = new JSONArray();
        for (Future<String> id : registered) {
            members.put(id.get());
        }
        pool.shutdown();
        String fullId = owner.call("/v4/msg/create", new JSONObject().put("chatType", "publicGroup")
                .put("users", members).put("name", "Full")).optString("chatId");
        ActivityGroupInfoPreview full = openPreview(fullId);
        full.findViewById(R.id.buttonJoinGroup).performClick();
        waitFor("the limit popup", () -> { settle(); return ComponentPopup.isVisible(); });
        assertEquals(full.getString(R.string.messages_popup_limit_reached_message), popupMessage());
        assertFalse(full.isFinishing());
    }

    /** Opens a public group's preview as the groups list does, with the chat loaded. */
    private ActivityGroupInfoPreview openPreview(String chatId) {
        DataAccessLayerChats.getData(new JSONArray().put(chatId), false);
        ActivityGroupInfoPreview preview = launch(ActivityGroupInfoPreview.class, new Intent(context(), ActivityGroupInfoPreview.class).putExtra("chatId", chatId));
        TextView name = preview.findViewById(R.id.textViewGroupName);
        waitFor("the preview", () -> { settle(); return name.getText().length() > 0; });
        return preview;
    }

    private static String popupMessage() {
        return ((TextView) ComponentPopup.getInstance().findViewById(R.id.textViewMessage)).getText().toString();
    }

    private static JSONObject group(ChatClient client, String chatId) {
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
        OtherVersionTest.forgetUser();
    }

    /** No background task of one test may reach the server in the next one. */
    @After
    public void backgroundDone() throws Exception {
        GroupsTest.backgroundDone();
    }
}
