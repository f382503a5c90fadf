package com.nordero.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.nordero.chat.Activities.ActivityHome;
import com.nordero.chat.Activities.ActivityMyProfileSettings;
import com.nordero.chat.Activities.ActivityPhoneValidation;
import com.nordero.chat.Activities.ActivityPhoneVerificationCreateUser;
import com.nordero.chat.Activities.ActivityPhoneVerificationMissedCall;
import com.nordero.chat.Activities.ActivityPhoneVerificationSMS;
import com.nordero.chat.PhoneValidation.PhoneValidatorFactory;
import com.nordero.chat.Activities.ActivitySelectCountry;
import com.nordero.chat.Activities.ActivitySplash;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Activities.ActivitySyncContacts;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.popups.ComponentPopupGeneralPromise;
import com.nordero.chat.Components.popups.ComponentPopupUpdate;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Utils.UtilsLocalStorage;

import org.junit.Test;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.ChatServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2-10 (job 1 is in LifecycleTest): a new install from the launcher through sign-up to the home screen, and the error paths of those screens. */
public class OnboardingTest extends AppTest {

    /**
     * As waitFor, but lets the clock run a frame at a time: a shown view puts a sync barrier on
     * the main queue that only a frame lifts, and the app's AsyncTask results queue behind it.
     */
    static void settle(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /** Waits for the app to start a screen and starts it as Android would. */
    static Activity follow(Class<? extends Activity> expected) {
        Intent[] next = new Intent[1];
        settle(expected.getSimpleName() + " started", () -> (next[0] = nextStarted()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return launch(expected, next[0]);
    }

    static void tapPopupButton(Activity activity, int id) {
        ComponentPopup popup = ComponentPopup.getInstance();
        assertNotNull("popup shown", popup);
        popup.findViewById(id).performClick();
    }

    /** Taps the country field, picks the country's row in ActivitySelectCountry and returns its result. */
    static void chooseCountry(Activity validation, String name) {
        validation.findViewById(R.id.editTextCountry).performClick();
        Activity select = follow(ActivitySelectCountry.class);
        ComponentListView list = select.findViewById(R.id.componentListView);
        BaseAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list.getListView());
            if (((TextView) row.findViewById(R.id.textViewCountry)).getText().toString().startsWith(name + " (")) {
                row.findViewById(R.id.layoutMain).performClick();
                break;
            }
        }
        assertTrue(select.isFinishing());
        shadowOf(validation).receiveResult(shadowOf(validation).getNextStartedActivityForResult().intent,
                shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    /** Picks the United Kingdom, types the number, taps Next and OK: the server's method (SMS first) opens. */
    static Activity enterPhone(Activity validation, String typed) {
        chooseCountry(validation, "United Kingdom");
        ((EditText) validation.findViewById(R.id.editTextPhone)).setText(typed);
        validation.findViewById(R.id.textViewNext).performClick();
        tapPopupButton(validation, R.id.button0);
        return follow(ActivityPhoneVerificationSMS.class);
    }

    static String popupMessage() {
        return ((TextView) ComponentPopup.getInstance().findViewById(R.id.textViewMessage)).getText().toString();
    }

    @Test
    public void newInstallWalksToHomeWithARegisteredUser() {
        launch(ActivityHome.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Activity splash = follow(ActivitySplash.class);
        splash.findViewById(R.id.buttonAgree).performClick();
        assertTrue(UtilsLocalStorage.getLocalStorageBoolean(context(), "identity", "isTermsAndConditionsAgreementConfirmed", false));

        String phone = "+447400123456";
        Activity sms = enterPhone(follow(ActivityPhoneValidation.class), "7400 123456");
        ((EditText) sms.findViewById(R.id.editTextCode)).setText(ChatServer.lastCode(phone));
        sms.findViewById(R.id.textViewNext).performClick();

        follow(ActivityPhoneVerificationCreateUser.class);
        Activity profile = follow(ActivityMyProfileSettings.class);
        ((EditText) profile.findViewById(R.id.editTextName)).setText("Ada Lovelace");
        profile.findViewById(R.id.layoutButton0).performClick();

        follow(ActivitySyncContacts.class);
        ActivityHome home = (ActivityHome) follow(ActivityHome.class);
        assertTrue(UtilsLocalStorage.getLocalStorageBoolean(context(), "identity", "isPhoneValidationCompleted", false));
        assertTrue(Globals.userId.length() > 0);
        assertEquals(View.VISIBLE, home.findViewById(R.id.componentTabs).getVisibility());
    }

    @Test
    public void sharedTextIsKeptAndANewUserIsSentToSplash() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this");
        launch(ActivityHome.class, share);
        assertEquals("look at this", Globals.sharedTextFromExternalApp);
        Intent next = nextStarted();
        assertEquals(ActivitySplash.class.getName(), next.getComponent().getClassName());
        assertEquals("look at this", next.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void splashShowsTheStoredForceUpdatePopup() {
        UtilsLocalStorage.setLocalStorageInt(context(), "popup", "error", 600);
        Activity splash = launch(ActivitySplash.class, new Intent());
        assertTrue(ComponentPopup.getInstance() instanceof ComponentPopupUpdate);
        ((ComponentPopupUpdate) ComponentPopup.getInstance()).getButtonUpdate().performClick();
        assertEquals("market://details?id=com.nordero.chat", nextStarted().getData().toString());
        assertEquals(0, UtilsLocalStorage.getLocalStorageInt(context(), "popup", "error", 0));
    }

    @Test
    public void aTooShortNumberIsRefusedWithoutAsking() {
        Activity validation = launch(ActivityPhoneValidation.class, new Intent());
        chooseCountry(validation, "United Kingdom");
        ((EditText) validation.findViewById(R.id.editTextPhone)).setText("740012");
        validation.findViewById(R.id.textViewNext).performClick();
        assertEquals(validation.getString(R.string.phone_validation_confirmation_popup_message), popupMessage());
        assertNull(ChatServer.lastCode("+44740012"));
        assertNull(ChatServer.lastCode("740012"));
    }

    @Test
    public void aWrongSmsCodeIsRefused() {
        Activity sms = enterPhone(launch(ActivityPhoneValidation.class, new Intent()), "7400 654321");
        String wrong = ChatServer.lastCode("+447400654321").equals("0000") ? "1111" : "0000";
        ((EditText) sms.findViewById(R.id.editTextCode)).setText(wrong);
        sms.findViewById(R.id.textViewNext).performClick();
        settle("invalid code popup", () -> ComponentPopup.getInstance() instanceof ComponentPopupGeneralPromise);
        assertEquals(sms.getString(R.string.phone_verification_sms_popup_failed_title), popupMessage());
        assertNull(nextStarted());
    }

    @Test
    public void aNameUnderThreeCharactersCannotBeSaved() {
        Activity profile = launch(ActivityMyProfileSettings.class, new Intent());
        EditText name = profile.findViewById(R.id.editTextName);
        View save = profile.findViewById(R.id.textViewButton0);
        name.setText("Al");
        assertFalse(save.isEnabled());
        name.setText("Ada");
        assertTrue(save.isEnabled());
        name.setText("x".repeat(60));
        assertEquals(50, name.getText().length());
        EditText tagline = profile.findViewById(R.id.editTextTagline);
        tagline.setText("y".repeat(120));
        assertEquals(100, tagline.getText().length());
    }

    @Test
    public void nextMethodAsksTheServerForTheFollowingOne() {
        Activity sms = enterPhone(launch(ActivityPhoneValidation.class, new Intent()), "7400 777888");
        sms.findViewById(R.id.buttonNextMethod).performClick();
        tapPopupButton(sms, R.id.button0);
        Activity next = follow(ActivityPhoneVerificationSMS.class);
        assertEquals(PhoneValidatorFactory.SINCH_SMS, PhoneValidatorFactory.currentValidator.getTypeName());
        next.findViewById(R.id.buttonNextMethod).performClick();
        follow(ActivityPhoneVerificationMissedCall.class);
        assertEquals(PhoneValidatorFactory.SINCH_REVERSECLI, PhoneValidatorFactory.currentValidator.getTypeName());
    }
}
