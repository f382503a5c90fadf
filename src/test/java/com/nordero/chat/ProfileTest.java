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

/** Job 32: another user's profile, blocking and unblocking him. */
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
        GroupsTest.settle();
        CompoundButton block = profile.findViewById(R.id.switchBlockUser);
        assertFalse(block.isChecked());

        block.performClick();
        GroupsTest.settle();
        profile.findViewById(R.id.button0).performClick();
        waitFor("the block on the server", () -> isBlockedOnServer(gus.getUserId()));
        assertTrue(block.isChecked());

        block.performClick();
        waitFor("the unblock on the server", () -> !isBlockedOnServer(gus.getUserId()));
        assertFalse(block.isChecked());
    }
}
