package com.nordero.chat;

import android.content.Intent;
import android.widget.CompoundButton;

import com.nordero.chat.Activities.ActivitySettings;
import com.nordero.chat.DataAccessLayer.DataAccessLayerSettings;
import com.nordero.chat.Misc.Globals;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 35: the settings screen's "only contacts can message me". */
public class SettingsTest extends AppTest {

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

    @Test
    public void onlyContactsCanMessageMe() throws Exception {
        signIn("+15550100031", "Drew");
        DataAccessLayerSettings.getData(); // as the first sync does
        ActivitySettings settings = launch(ActivitySettings.class, new Intent());
        CompoundButton onlyContacts = settings.findViewById(R.id.componentSettingsBlockStrangers).findViewById(R.id.switchButton);
        assertFalse(onlyContacts.isChecked());

        onlyContacts.performClick();
        GroupsTest.settle();
        settings.findViewById(R.id.button0).performClick();
        waitFor("the server's setting", () -> !DataAccessLayerSettings.getData().optBoolean("isChatWithEverybodyAllowed", true));
        assertFalse(DataAccessLayerSettings.isChatWithEverybodyAllowed());
    }

    @Test
    public void cancellingTheConfirmationLeavesEverybodyAllowed() throws Exception {
        signIn("+15550100032", "Ellis");
        DataAccessLayerSettings.getData(); // as the first sync does
        ActivitySettings settings = launch(ActivitySettings.class, new Intent());
        CompoundButton onlyContacts = settings.findViewById(R.id.componentSettingsBlockStrangers).findViewById(R.id.switchButton);

        onlyContacts.performClick();
        GroupsTest.settle();
        settings.findViewById(R.id.button1).performClick();
        GroupsTest.settle();
        assertFalse(onlyContacts.isChecked());
        assertTrue(DataAccessLayerSettings.getData().optBoolean("isChatWithEverybodyAllowed", false));
    }
}
