package com.nordero.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.nordero.chat.Activities.ActivityChat;
import com.nordero.chat.Activities.ActivityGroupAddDetails;
import com.nordero.chat.Activities.ActivityGroupAddMembers;
import com.nordero.chat.Activities.ActivityGroupInfo;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUserContactsSync;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.time.Duration;

import standin.ChatClient;
import standin.ChatServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 30 and 31: creating a group and running it from its info screen. */
// The upload server's TLS runs in this JVM; with Conscrypt first among the providers the JDK's TLS
// cannot start (it asks Conscrypt for EC curves Conscrypt does not handle).
@org.robolectric.annotation.ConscryptMode(org.robolectric.annotation.ConscryptMode.Mode.OFF)
public class GroupsTest extends AppTest {

    /** Another user, registered over the HTTP API. */
    static ChatClient otherUser(String phone, String name) throws Exception {
        // The client is built for the phone number and registered under name in one chain; callers
        // keep the result, so their later server calls are made as that user.
        return new ChatClient(ChatServer.url(), phone).register(name);
    }

    /** Taps a menu-bar button by its id, letting its shake animation run to the end. */
    static void tapMenu(Activity activity, String id) throws Exception {
        ComponentMenuBar bar = activity.findViewById(R.id.componentMenuBar);
        // The bar's buttons sit in a private array, so the button with the wanted id is found
        // through it rather than through the view tree.
        Field f = ComponentMenuBar.class.getDeclaredField("buttonItems");
        f.setAccessible(true);
        for (ComponentMenuBar.ButtonItem item : (ComponentMenuBar.ButtonItem[]) f.get(bar)) {
            if (id.equals(item.id)) {
                item.layoutButton.performClick();
                // The click starts a shake animation that is never drawn here; running it to its
                // end and draining the main looper lets the caller look for the click's effect
                // straight away.
                endAnimation(item.layoutButton);
                return;
            }
        }
        // A wrong id fails the test here instead of leaving a tap that did nothing.
        throw new AssertionError("no menu button " + id);
    }

    /**
     * Waits until the app's background tasks are done, so none of them reaches the stand-in
     * server after it stopped (the app restarts itself on a failed call).
     */
    static void backgroundDone() throws Exception {
        // The executor is a static field, so it is read with a null receiver; every
        // PromiseAsyncTask runs on it, which makes its counts a measure of all background work.
        Field f = com.nordero.chat.Promise.PromiseAsyncTask.class.getDeclaredField("threadPoolExecutor");
        f.setAccessible(true);
        java.util.concurrent.ThreadPoolExecutor executor = (java.util.concurrent.ThreadPoolExecutor) f.get(null);
        // Idle on two looks a second apart: a finished task hands the next step of its chain to
        // the executor only from the main looper.
        waitFor("background tasks", () -> {
            settle();
            // A running task shows in the active count and a waiting one in the queue; both must
            // be empty, and again after a further settle, before the app counts as idle.
            if (executor.getActiveCount() != 0 || !executor.getQueue().isEmpty()) {
                return false;
            }
            settle();
            return executor.getActiveCount() == 0 && executor.getQueue().isEmpty();
        });
    }

    @org.junit.After
    public void waitForBackground() throws Exception {
        // Runs even when the test failed, so a late call from this test cannot reach the server
        // while the next test is starting.
        backgroundDone();
    }

    /** Views are never drawn here, so a view animation is run to its end by hand. */
    static void endAnimation(View view) {
        // With no animation set, only the main looper is drained.
        android.view.animation.Animation animation = view.getAnimation();
        if (animation != null) {
            long now = android.view.animation.AnimationUtils.currentAnimationTimeMillis();
            // The first call fixes the animation's start time at now; the second, a minute later,
            // lies past the end of any animation shorter than a minute that does not repeat
            // forever, so it ends and its end listener runs.
            animation.getTransformation(now, new android.view.animation.Transformation());
            animation.getTransformation(now + 60000, new android.view.animation.Transformation());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Picks "take a picture" in the picture popup that tapping editIcon opens (after shaking
     * shaken), and answers the capture as a camera app would: it writes a picture to the file the
     * app asked for and returns OK.
     */
    static void takePicture(Activity activity, View editIcon, View shaken) throws Exception {
        // The tap opens the picture popup only after shaken's animation, so that animation is
        // ended before the popup's option is looked up.
        editIcon.performClick();
        endAnimation(shaken);
        activity.findViewById(R.id.layoutTakePicture).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The app names the file the camera must write; its path is opened as a local file, so
        // this expects a file-style uri.
        android.net.Uri output = capture.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        picture.eraseColor(android.graphics.Color.BLUE);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(output.getPath())) {
            picture.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A camera given EXTRA_OUTPUT hands back its picture only through that file, so the result
        // intent is empty and the app has to read the file.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
    }

    /** The app's statics outlive a test; a new install starts with no identity. */
    @org.junit.Before
    public void forgetIdentity() {
        // Without these resets, the previous test's user would still be signed in when signIn
        // runs.
        com.nordero.chat.Misc.Globals.userId = "";
        com.nordero.chat.Misc.Globals.phoneNumber = "";
        com.nordero.chat.Misc.Globals.smsCode = "";
        com.nordero.chat.Misc.Globals.candidateId = "";
    }

    @Test
    public void createGroupFromContacts() throws Exception {
        signIn("+15550100001", "Avery");
        ChatClient dana = otherUser("+15550100002", "Dana");
        // One contact whose phone matches Dana's number, so the member picker should list exactly
        // one row, Dana.
        DataAccessLayerUserContactsSync.getData(new JSONObject().put("c1",
                new JSONObject().put("contactId", "c1").put("name", "Dana").put("phones", new JSONArray().put("+15550100002"))));
        ActivityGroupAddMembers members = launch(ActivityGroupAddMembers.class, new Intent());
        ComponentListView list = members.findViewById(R.id.componentListView);
        waitFor("contacts", () -> {
            settle();
            return list.getAdapter().getCount() == 1;
        });
        View row = list.getAdapter().getView(0, null, list.getListView());
        row.findViewById(R.id.layoutUser).performClick();
        settle();
        tapMenu(members, "next");
        Intent details = nextStarted();
        assertEquals(ActivityGroupAddDetails.class.getName(), details.getComponent().getClassName());

        ActivityGroupAddDetails detailsActivity = launch(ActivityGroupAddDetails.class, details);
        tapMenu(detailsActivity, "done");
        // With the name empty, done starts nothing, which is the first check; the same tap after
        // typing a name must open the chat.
        assertNull("no group without a name", nextStarted());
        ((EditText) detailsActivity.findViewById(R.id.editTextGroupName)).setText("Hikers");
        tapMenu(detailsActivity, "done");
        Intent chat = nextStarted();
        assertEquals(ActivityChat.class.getName(), chat.getComponent().getClassName());
        // A group made here is a closed group; the chat screen is told so by its chatType extra.
        assertEquals("closedGroup", chat.getStringExtra("chatType"));

        // The chat plays its in-chat sound from res/raw; the media stand-in is told it exists.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                org.robolectric.shadows.util.DataSource.toDataSource("android.resource://" + context().getPackageName() + "/" + R.raw.inside_chat),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(100, 0));
        ActivityChat chatActivity = launch(ActivityChat.class, chat);
        waitFor("the group on the server", () -> {
            try {
                // Dana's number is new in this test, so her list is expected to hold this one
                // chat; a failed call counts as not yet.
                JSONArray chats = dana.call("/v4/msg/list", new JSONObject()).optJSONArray("data");
                return chats != null && chats.length() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        // The chat's own loading ends with the group's name in its title.
        ComponentMenuBar title = chatActivity.findViewById(R.id.componentMenuBar);
        waitFor("the group's title", () -> {
            settle();
            return title.getTitle().getText().toString().equals("Hikers");
        });
    }

    /** The group as the server keeps it, seen by the given member. */
    static JSONObject group(ChatClient member, String chatId) throws Exception {
        // The server answers with a list of chats for the ids asked for; the first one is this
        // group, and a missing list throws, which the polling callers catch as not yet.
        return member.call("/v4/msg/getgroup", new JSONObject().put("chatIds", new JSONArray().put(chatId)))
                .optJSONArray("chats").optJSONObject(0);
    }

    /** Group info is opened from the chat, which has already loaded its members' profiles. */
    static void membersLoaded(String... userIds) {
        com.nordero.chat.DataAccessLayer.DataAccessLayerUsers.getData(
                com.nordero.chat.DataAccessLayer.DataAccessLayerUsers.createUsersObjectFromUsersIds(new JSONArray(java.util.Arrays.asList(userIds))), false);
    }

    /** The row of the member list whose userId is given. */
    static View memberRow(ComponentListView list, String userId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list.getListView());
            // getView is given no recycled view, so each index builds its own row, and its item
            // data carries the userId compared here.
            if (((com.nordero.chat.Components.groupInfo.ComponentGroupInfoItem) row).getItemData().optString("userId").equals(userId)) {
                return row;
            }
        }
        throw new AssertionError("no row for " + userId);
    }

    @Test
    public void adminRenamesPromotesAndExits() throws Exception {
        String me = signIn("+15550100011", "Blake");
        ChatClient eli = otherUser("+15550100012", "Eli");
        // The group is created by the signed-in user, which makes that user its admin; the info
        // screen then shows the add-member row checked below.
        String chatId = com.nordero.chat.DataAccessLayer.DataAccessLayerChatCreate.getData(
                com.nordero.chat.DataAccessLayer.DataAccessLayerChatCreate.ChatType.CLOSED_GROUP,
                new JSONArray().put(eli.getUserId()), "Climbers", "").optString("chatId");
        membersLoaded(me, eli.getUserId());

        ActivityGroupInfo info = launch(ActivityGroupInfo.class, new Intent().putExtra("chatId", chatId));
        ComponentListView list = info.findViewById(R.id.componentListView);
        waitFor("members", () -> {
            settle();
            return list.getAdapter().getCount() == 2;
        });
        assertEquals(View.VISIBLE, info.findViewById(R.id.layoutAddMember).getVisibility());

        EditText name = info.findViewById(R.id.editTextGroupName);
        name.setText("Boulderers");
        // The rename is sent when the keyboard's done action fires, not on each typed letter.
        name.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        waitFor("the new name", () -> {
            try {
                return group(eli, chatId).optString("name").equals("Boulderers");
            } catch (Exception e) {
                return false;
            }
        });

        // The picture flows from the file the camera wrote to an upload; the icon counts as set
        // once the server holds an http address for it.
        takePicture(info, info.findViewById(R.id.imageViewEditIcon), info.findViewById(R.id.componentIconUserGroup));
        waitFor("the new icon", () -> {
            try {
                settle();
                return group(eli, chatId).optString("icon").startsWith("http");
            } catch (Exception e) {
                return false;
            }
        });

        // A long press on Eli's row opens the popup menu, and its set-admin item is run directly,
        // as the user's tap would.
        memberRow(list, eli.getUserId()).findViewById(R.id.layoutUser).performLongClick();
        org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.popup_menu_item_set_admin, 0);
        waitFor("Eli as admin", () -> {
            try {
                JSONArray users = group(eli, chatId).optJSONArray("users");
                for (int i = 0; i < users.length(); i++) {
                    if (users.optJSONObject(i).optString("userId").equals(eli.getUserId())) {
                        return users.optJSONObject(i).optBoolean("isAdmin");
                    }
                }
                return false;
            } catch (Exception e) {
                return false;
            }
        });

        info.findViewById(R.id.layoutExitGroup).performClick();
        settle();
        ((android.app.Activity) info).findViewById(R.id.button0).performClick();
        waitFor("the exit on the server", () -> {
            try {
                // After the exit, Eli is the only member left, so one user means the server took
                // the exit; the screen must also be closing.
                return group(eli, chatId).optJSONArray("users").length() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(info.isFinishing());
    }

    @Test
    public void nonAdminCannotEditTheGroup() throws Exception {
        String me = signIn("+15550100021", "Casey");
        ChatClient fay = otherUser("+15550100022", "Fay");
        // Fay creates the group and adds the signed-in user, so that user is a plain member and
        // every editing control below should be hidden or disabled.
        String chatId = fay.createGroup("Readers", me);
        membersLoaded(me, fay.getUserId());

        ActivityGroupInfo info = launch(ActivityGroupInfo.class, new Intent().putExtra("chatId", chatId));
        ComponentListView list = info.findViewById(R.id.componentListView);
        waitFor("members", () -> {
            settle();
            return list.getAdapter().getCount() == 2;
        });
        assertEquals(View.GONE, info.findViewById(R.id.layoutAddMember).getVisibility());
        assertTrue(!info.findViewById(R.id.editTextGroupName).isEnabled());

        memberRow(list, fay.getUserId()).findViewById(R.id.layoutUser).performLongClick();
        android.view.Menu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertTrue(!menu.findItem(R.id.popup_menu_item_set_admin).isVisible());
        assertTrue(!menu.findItem(R.id.popup_menu_item_remove_from_group).isVisible());
    }

    /** How many members the server holds in the group, seen by the given member; -1 if unknown. */
    static int memberCount(ChatClient member, String chatId) {
        try {
            return group(member, chatId).optJSONArray("users").length();
        } catch (Exception e) {
            // Any failure reads as -1, which matches no expected count, so waiting goes on rather
            // than stopping the test.
            return -1;
        }
    }

    @Test
    public void adminAddsAndRemovesMembers() throws Exception {
        String me = signIn("+15550100031", "Drew");
        ChatClient eli = otherUser("+15550100032", "Eli");
        ChatClient gus = otherUser("+15550100033", "Gus");
        String chatId = com.nordero.chat.DataAccessLayer.DataAccessLayerChatCreate.getData(
                com.nordero.chat.DataAccessLayer.DataAccessLayerChatCreate.ChatType.CLOSED_GROUP,
                new JSONArray().put(eli.getUserId()), "Runners", "").optString("chatId");
        // Gus's profile is loaded beforehand although he is not yet a member, so his row can show
        // once he is added.
        membersLoaded(me, eli.getUserId(), gus.getUserId());

        org.robolectric.android.controller.ActivityController<ActivityGroupInfo> infoController =
                org.robolectric.Robolectric.buildActivity(ActivityGroupInfo.class, new Intent().putExtra("chatId", chatId)).setup();
        ActivityGroupInfo info = infoController.get();
        ComponentListView list = info.findViewById(R.id.componentListView);
        waitFor("members", () -> {
            settle();
            return list.getAdapter().getCount() == 2;
        });
        // The first screen shown syncs the (empty) phone book; Gus's contact is synced after it.
        backgroundDone();
        DataAccessLayerUserContactsSync.getData(new JSONObject().put("c1",
                new JSONObject().put("contactId", "c1").put("name", "Gus").put("phones", new JSONArray().put("+15550100033"))));

        info.findViewById(R.id.layoutAddMember).performClick();
        Intent update = nextStarted();
        assertEquals(com.nordero.chat.Activities.ActivityGroupUpdateMembers.class.getName(), update.getComponent().getClassName());
        // The info screen is paused and stopped as when the member screen covers it; restarting it
        // later is what makes it load the members again.
        infoController.pause().stop();
        com.nordero.chat.Activities.ActivityGroupUpdateMembers updateActivity = launch(com.nordero.chat.Activities.ActivityGroupUpdateMembers.class, update);
        ComponentListView candidates = updateActivity.findViewById(R.id.componentListView);
        waitFor("contacts", () -> {
            settle();
            // Eli is already a member and Gus is the only synced contact, so one candidate is
            // expected.
            return candidates.getAdapter().getCount() == 1;
        });
        candidates.getAdapter().getView(0, null, candidates.getListView()).findViewById(R.id.layoutUser).performClick();
        settle();
        tapMenu(updateActivity, "done");
        waitFor("Gus in the group on the server", () -> memberCount(eli, chatId) == 3);
        waitFor("the member screen to close", () -> {
            settle();
            return updateActivity.isFinishing();
        });

        infoController.restart().resume();
        waitFor("Gus in group info", () -> {
            settle();
            return list.getAdapter().getCount() == 3;
        });

        memberRow(list, gus.getUserId()).findViewById(R.id.layoutUser).performLongClick();
        org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.popup_menu_item_remove_from_group, 0);
        // The row goes from the list at once, before the server confirms, which is checked next.
        assertEquals(2, list.getAdapter().getCount());
        waitFor("Gus out of the group on the server", () -> memberCount(eli, chatId) == 2);
    }
}
