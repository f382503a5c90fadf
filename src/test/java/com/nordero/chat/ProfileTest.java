package com.nordero.chat;

import android.content.Intent;
import android.widget.CompoundButton;

import com.nordero.chat.Activities.ActivityUserProfile;
import com.nordero.chat.DataAccessLayer.DataAccessLayerSettings;
import com.nordero.chat.Misc.Globals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import standin.ChatClient;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 32-34: another user's profile and blocking him, my own profile, the blocked-users list. */
// The upload server's TLS runs in this JVM; with Conscrypt first among the providers the JDK's TLS
// cannot start (it asks Conscrypt for EC curves Conscrypt does not handle).
@org.robolectric.annotation.ConscryptMode(org.robolectric.annotation.ConscryptMode.Mode.OFF)
public class ProfileTest extends AppTest {

    @org.junit.After
    public void waitForBackground() throws Exception {
        GroupsTest.backgroundDone();
    }


    /** The app's statics outlive a test; a new install starts with no identity. */
    @Before
    public void forgetIdentity() {
        Globals.userId = "";
        Globals.phoneNumber = "";
        Globals.smsCode = "";
        Globals.candidateId = "";
    }

    /** Whether the server holds the user in my blocked list. */
    static boolean isBlockedOnServer(String userId) {
        // Only the first entry of the "feature" array is read, and a user counts as blocked when
        // its id is a key of "blockedUsers", whatever the value under that key.
        JSONArray features = DataAccessLayerSettings.getData().optJSONArray("feature");
        JSONObject blocked = features.optJSONObject(0).optJSONObject("blockedUsers");
        return blocked != null && blocked.has(userId);
    }

    @Test
    public void blockAndUnblockFromTheProfile() throws Exception {
        signIn("+15550100041", "Finley");
        DataAccessLayerSettings.getData(); // as the first sync does
        ChatClient gus = GroupsTest.otherUser("+15550100042", "Gus");
        GroupsTest.membersLoaded(gus.getUserId());

        ActivityUserProfile profile = launch(ActivityUserProfile.class, new Intent().putExtra("userId", gus.getUserId()));
        settle();
        CompoundButton block = profile.findViewById(R.id.switchBlockUser);
        assertFalse(block.isChecked());

        // Tapping the switch opens a confirmation, and button0 accepts it, as in SettingsTest,
        // where button1 cancels the same kind of prompt.
        block.performClick();
        settle();
        profile.findViewById(R.id.button0).performClick();
        waitFor("the block on the server", () -> isBlockedOnServer(gus.getUserId()));
        assertTrue(block.isChecked());

        // The unblock has no confirming tap, so the test goes straight to polling the server.
        block.performClick();
        waitFor("the unblock on the server", () -> !isBlockedOnServer(gus.getUserId()));
        assertFalse(block.isChecked());
    }

    @Test
    public void aProfileIsSharedWithTheNameAsWritten() throws Exception {
        signIn("+15550100071", "Lane");
        ChatClient cash = GroupsTest.otherUser("+15550100072", "Ca$h");
        GroupsTest.membersLoaded(cash.getUserId());
        ActivityUserProfile profile = launch(ActivityUserProfile.class, new Intent().putExtra("userId", cash.getUserId()));
        settle();
        // Drains every activity started so far, so that the next started intent is the share
        // chooser.
        while (nextStarted() != null) { }

        GroupsTest.tapMenu(profile, "share");
        Intent[] chooser = new Intent[1];
        settle("the share chooser", () -> (chooser[0] = nextStarted()) != null);
        // The chooser wraps the share intent under EXTRA_INTENT, and that inner intent carries the
        // text under EXTRA_TEXT.
        String text = ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The "$" in "Ca$h" checks that the name reaches the shared text exactly as written.
        assertTrue(text, text.contains("Ca$h's profile"));
    }

    @Test
    public void myProfileEditsAreSavedOnBack() throws Exception {
        String me = signIn("+15550100051", "Harper");
        ChatClient ivy = GroupsTest.otherUser("+15550100052", "Ivy");

        com.nordero.chat.Activities.ActivityMyProfile profile = launch(com.nordero.chat.Activities.ActivityMyProfile.class, new Intent());
        android.widget.EditText name = profile.findViewById(R.id.editTextName);
        // settle runs inside the poll so the main looper can fill in the field between checks.
        waitFor("my name", () -> {
            settle();
            return name.getText().toString().equals("Harper");
        });
        name.setText("Harper Vale");
        ((android.widget.EditText) profile.findViewById(R.id.editTextTagline)).setText("Out on the trail");
        GroupsTest.takePicture(profile, profile.findViewById(R.id.imageViewEditIcon), profile.findViewById(R.id.imageViewEditIcon));
        com.nordero.chat.Components.misc.ComponentIconUser icon = profile.findViewById(R.id.iconUser);
        // Back is pressed only after the upload gives the icon a non-empty URL, so the server
        // check below can compare against that URL.
        waitFor("the uploaded picture", () -> {
            settle();
            return icon.getIconUrl().length() > 0;
        });
        profile.onBackPressed();
        assertTrue(profile.isFinishing());
        waitFor("the new name and tagline on the server", () -> {
            try {
                // The profile is fetched as Ivy, another user; an exception while the save is
                // still under way counts as not yet and keeps the poll going.
                JSONObject user = userOnServer(ivy, me);
                return user.optString("firstName").equals("Harper Vale") && user.optString("taglineText").equals("Out on the trail")
                        && user.optString("icon").equals(icon.getIconUrl());
            } catch (Exception e) {
                return false;
            }
        });

        // Back in the menu, it loads my user again (the screen marked it for that); reopened from
        // there, the screen shows the saved tagline, and its Back keeps it on the server.
        com.nordero.chat.BusinessLogicLayer.BusinessLogicLayerMenu.getData().fulfill(null);
        GroupsTest.backgroundDone();
        com.nordero.chat.Activities.ActivityMyProfile again = launch(com.nordero.chat.Activities.ActivityMyProfile.class, new Intent());
        android.widget.EditText tagline = again.findViewById(R.id.editTextTagline);
        waitFor("my tagline", () -> {
            settle();
            return tagline.getText().toString().equals("Out on the trail");
        });
        again.onBackPressed();
        GroupsTest.backgroundDone();
        org.junit.Assert.assertEquals("Out on the trail", userOnServer(ivy, me).optString("taglineText"));
    }

    /** The user as another user gets him from the server. */
    private static JSONObject userOnServer(ChatClient asker, String userId) throws Exception {
        // Sends {"data":[{"userId": userId}]} and returns the first entry of the "users" array in
        // the answer.
        return asker.call("/v4/user/info", new JSONObject().put("data", new JSONArray().put(new JSONObject().put("userId", userId))))
                .optJSONArray("users").optJSONObject(0);
    }

    @Test
    public void blockedUserIsListedAndUnblocked() throws Exception {
        signIn("+15550100061", "Jordan");
        ChatClient kit = GroupsTest.otherUser("+15550100062", "Kit");
        // Blocks Kit directly through an update request, privateMessagesSettings.blockedUsers =
        // {kitId: true}, before the screen opens, so the list has one row to show.
        com.nordero.chat.DataAccessLayer.DataAccessLayerUpdate.getData(new JSONObject().put("privateMessagesSettings",
                new JSONObject().put("blockedUsers", new JSONObject().put(kit.getUserId(), true))));
        DataAccessLayerSettings.getData(); // as the first sync does

        com.nordero.chat.Activities.ActivityBlockedUsers blocked = launch(com.nordero.chat.Activities.ActivityBlockedUsers.class, new Intent());
        com.nordero.chat.Components.listView.ComponentListView list = blocked.findViewById(R.id.componentListView);
        waitFor("Kit in the list", () -> {
            settle();
            return list.getAdapter().getCount() == 1;
        });
        // Builds row 0 from the adapter, which gives direct access to that row's name view and its
        // unblock button.
        android.view.View row = list.getAdapter().getView(0, null, list.getListView());
        org.junit.Assert.assertEquals("Kit", ((android.widget.TextView) row.findViewById(R.id.textViewUserName)).getText().toString());

        row.findViewById(R.id.buttonUnBlock).performClick();
        settle();
        // button0 confirms the unblock prompt that the row's button opened.
        blocked.findViewById(R.id.button0).performClick();
        waitFor("the unblock on the server", () -> !isBlockedOnServer(kit.getUserId()));
        // The list empties only after the unblock, so it is checked after the server no longer
        // holds Kit.
        waitFor("an empty list", () -> {
            settle();
            return list.getAdapter().getCount() == 0;
        });
    }
}
