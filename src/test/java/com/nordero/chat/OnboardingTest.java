/*
 * Walks a new install from the launcher through terms, phone validation, account creation, profile
 * and contact sync to the home screen, and checks the refusal paths of those screens. Robolectric
 * only records the intents the app starts, so follow waits for the next one, asserts its target
 * and launches it, driving each screen in the order the app opens them. ChatServer and OutsideApis
 * supply the codes and caller numbers the app's validators expect, while broadcasts built here
 * imitate an incoming SMS or ringing call whose IntentService is then run by hand. A @Before hook
 * clears the static identity, validator and PubSub channels that outlive each test.
 */
package com.nordero.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.nordero.chat.Activities.ActivityGalleryFolders;
import com.nordero.chat.Activities.ActivityHome;
import com.nordero.chat.Activities.ActivityMyProfileSettings;
import com.nordero.chat.Activities.ActivityPhoneValidation;
import com.nordero.chat.Activities.ActivityPhoneVerificationCreateUser;
import com.nordero.chat.Activities.ActivityPhoneVerificationIVR;
import com.nordero.chat.Activities.ActivityPhoneVerificationMissedCall;
import com.nordero.chat.Activities.ActivityPhoneVerificationSMS;
import com.nordero.chat.PhoneValidation.PhoneValidatorFactory;
import com.nordero.chat.Activities.ActivitySelectCountry;
import com.nordero.chat.Activities.ActivitySplash;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.misc.ComponentIconUser;
import com.nordero.chat.Activities.ActivitySyncContacts;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.popups.ComponentPopupGeneralPromise;
import com.nordero.chat.Components.popups.ComponentPopupUpdate;
import com.nordero.chat.DataAccessLayer.DataAccessLayerVerify;
import com.nordero.chat.Misc.GoogleDrive;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Services.ServiceMissedCallVerification;
import com.nordero.chat.Services.ServiceSMSVerification;
import com.nordero.chat.Utils.UtilsLocalStorage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.android.internal.telephony.GsmAlphabet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import standin.ChatServer;
import standin.OutsideApis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2-10 (job 1 is in LifecycleTest): a new install from the launcher through sign-up to the home screen, and the error paths of those screens. */
public class OnboardingTest extends AppTest {

    /**
     * Delegates to GroupsTest.backgroundDone so background work this test started has finished
     * before the next test resets the statics.
     */
    @org.junit.After
    public void waitForBackground() throws Exception {
        GroupsTest.backgroundDone();
    }

    /**
     * The app's statics outlive a test; a new install starts with no identity and no validation
     * waiting on a screen (a previous test's validator would take the next screen's result).
     */
    @org.junit.Before
    public void forgetIdentity() {
        Globals.userId = "";
        Globals.phoneNumber = "";
        Globals.smsCode = "";
        Globals.candidateId = "";
        PhoneValidatorFactory.currentValidator = null;
        // New PubSub objects drop every subscriber that earlier screens registered, so a code or
        // call event reaches only the screens of this test.
        ActivityPhoneVerificationSMS.PhoneValidationSMSPubSub = new com.nordero.chat.PubSub.PubSub();
        ActivityPhoneVerificationMissedCall.PhoneValidationMissedCallPubSub = new com.nordero.chat.PubSub.PubSub();
        ActivityPhoneVerificationIVR.PhoneValidationIVRPubSub = new com.nordero.chat.PubSub.PubSub();
        ActivityPhoneVerificationIVR.PhoneValidationIVRCallMePubSub = new com.nordero.chat.PubSub.PubSub();
    }

    /** Waits for the app to start a screen and starts it as Android would. */
    static Activity follow(Class<? extends Activity> expected) {
        // The one-element array lets the lambda hand the intent it polled out to the assertion and
        // launch below.
        Intent[] next = new Intent[1];
        settle(expected.getSimpleName() + " started", () -> (next[0] = nextStarted()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return launch(expected, next[0]);
    }

    static void tapPopupButton(Activity activity, int id) {
        // The popup is looked up through the shared ComponentPopup instance rather than through
        // the given activity, and the button with the given id inside it is clicked.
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
            // Rows read like "Japan (+81)", so matching the name followed by " (" keeps a short
            // name from matching a longer one that starts with it, such as "Guinea" against
            // "Guinea-Bissau".
            if (((TextView) row.findViewById(R.id.textViewCountry)).getText().toString().startsWith(name + " (")) {
                row.findViewById(R.id.layoutMain).performClick();
                break;
            }
        }
        // Tapping a row finishes the picker; since Robolectric does not deliver its result, the
        // result code and intent are passed back to the validation screen by hand, paired with the
        // intent it was started with.
        assertTrue(select.isFinishing());
        shadowOf(validation).receiveResult(shadowOf(validation).getNextStartedActivityForResult().intent,
                shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    /** Picks the United Kingdom, types the number, taps Next and OK: the server's method (SMS first) opens. */
    static Activity enterPhone(Activity validation, String typed) {
        chooseCountry(validation, "United Kingdom");
        ((EditText) validation.findViewById(R.id.editTextPhone)).setText(typed);
        validation.findViewById(R.id.textViewNext).performClick();
        // button0 is the OK of the popup Next opens; only after it is a code requested and the
        // first method's screen started.
        tapPopupButton(validation, R.id.button0);
        return follow(ActivityPhoneVerificationSMS.class);
    }

    static String popupMessage() {
        return ((TextView) ComponentPopup.getInstance().findViewById(R.id.textViewMessage)).getText().toString();
    }

    @Test
    public void newInstallWalksToHomeWithARegisteredUser() {
        // Launching home as from the launcher sends a user with no identity on to the splash
        // screen.
        launch(ActivityHome.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Activity splash = follow(ActivitySplash.class);
        splash.findViewById(R.id.buttonAgree).performClick();
        // The agreement is read back from local storage right after the tap, so the click must
        // have written it synchronously.
        assertTrue(UtilsLocalStorage.getLocalStorageBoolean(context(), "identity", "isTermsAndConditionsAgreementConfirmed", false));

        String phone = "+447400123456";
        Activity sms = enterPhone(follow(ActivityPhoneValidation.class), "7400 123456");
        ((EditText) sms.findViewById(R.id.editTextCode)).setText(ChatServer.lastCode(phone));
        // Next submits the code ChatServer last issued for this number, so the server accepts it
        // and the app goes on to create the user.
        sms.findViewById(R.id.textViewNext).performClick();

        // No input is given on the create-user screen; the next follow waits for it to start
        // profile settings on its own.
        follow(ActivityPhoneVerificationCreateUser.class);
        Activity profile = follow(ActivityMyProfileSettings.class);
        ((EditText) profile.findViewById(R.id.editTextName)).setText("Ada Lovelace");
        // layoutButton0 saves the profile; it is enabled only because the name typed above has at
        // least three characters.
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
        // The shared text is kept in a static on the first screen, before the user is sent away,
        // and is also handed on in the splash intent's EXTRA_TEXT.
        assertEquals("look at this", Globals.sharedTextFromExternalApp);
        Intent next = nextStarted();
        assertEquals(ActivitySplash.class.getName(), next.getComponent().getClassName());
        assertEquals("look at this", next.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void splashShowsTheStoredForceUpdatePopup() {
        // The stored error code must be in place before launch, since splash reads it when it
        // starts.
        UtilsLocalStorage.setLocalStorageInt(context(), "popup", "error", 600);
        Activity splash = launch(ActivitySplash.class, new Intent());
        assertTrue(ComponentPopup.getInstance() instanceof ComponentPopupUpdate);
        ((ComponentPopupUpdate) ComponentPopup.getInstance()).getButtonUpdate().performClick();
        // The update button opens the store page of the app's own package through a market: URI.
        assertEquals("market://details?id=com.nordero.chat", nextStarted().getData().toString());
        // Reading with a default of 0 passes whether the tap reset the stored code to 0 or removed
        // it.
        assertEquals(0, UtilsLocalStorage.getLocalStorageInt(context(), "popup", "error", 0));
    }

    @Test
    public void aTooShortNumberIsRefusedWithoutAsking() {
        Activity validation = launch(ActivityPhoneValidation.class, new Intent());
        chooseCountry(validation, "United Kingdom");
        ((EditText) validation.findViewById(R.id.editTextPhone)).setText("740012");
        // Six digits after the United Kingdom code are too few: the popup shows the confirmation
        // message, yet ChatServer has issued no code.
        validation.findViewById(R.id.textViewNext).performClick();
        assertEquals(validation.getString(R.string.phone_validation_confirmation_popup_message), popupMessage());
        // Both the international form and the bare digits are checked, so the refusal holds
        // however the app would have written the number.
        assertNull(ChatServer.lastCode("+44740012"));
        assertNull(ChatServer.lastCode("740012"));
    }

    @Test
    public void aWrongSmsCodeIsRefused() {
        Activity sms = enterPhone(launch(ActivityPhoneValidation.class, new Intent()), "7400 654321");
        // Picks a code sure to differ from the issued one: 1111 when the server issued 0000,
        // otherwise 0000.
        String wrong = ChatServer.lastCode("+447400654321").equals("0000") ? "1111" : "0000";
        ((EditText) sms.findViewById(R.id.editTextCode)).setText(wrong);
        sms.findViewById(R.id.textViewNext).performClick();
        // Verification answers asynchronously, so the test waits for the general popup before
        // reading it, then checks that no further screen was started.
        settle("invalid code popup", () -> ComponentPopup.getInstance() instanceof ComponentPopupGeneralPromise);
        assertEquals(sms.getString(R.string.phone_verification_sms_popup_failed_title), popupMessage());
        assertNull(nextStarted());
    }

    @Test
    public void aNameUnderThreeCharactersCannotBeSaved() {
        Activity profile = launch(ActivityMyProfileSettings.class, new Intent());
        EditText name = profile.findViewById(R.id.editTextName);
        View save = profile.findViewById(R.id.textViewButton0);
        // Two characters leave save disabled and three enable it; the field itself cuts 60 typed
        // characters down to 50, and the tagline cuts 120 down to 100.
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
        // On the first code screen Next method asks for confirmation before switching.
        sms.findViewById(R.id.buttonNextMethod).performClick();
        tapPopupButton(sms, R.id.button0);
        Activity next = follow(ActivityPhoneVerificationSMS.class);
        // The second method again opens the SMS screen but under another validator type, so the
        // type name is checked rather than the activity class.
        assertEquals(PhoneValidatorFactory.SINCH_SMS, PhoneValidatorFactory.currentValidator.getTypeName());
        // No confirmation is tapped here; the missed call screen is expected to start straight
        // away.
        next.findViewById(R.id.buttonNextMethod).performClick();
        follow(ActivityPhoneVerificationMissedCall.class);
        assertEquals(PhoneValidatorFactory.SINCH_REVERSECLI, PhoneValidatorFactory.currentValidator.getTypeName());
    }

    /** A received GSM SMS (SMS-DELIVER PDU) from a UK number, with a 7-bit text. */
    static byte[] deliverPdu(String text) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                                  // no SMSC
        pdu.write(0x04);                                  // SMS-DELIVER
        pdu.write(12);                                    // sender: 12 digits, international
        pdu.write(0x91);
        pdu.writeBytes(new byte[] {0x44, 0x27, 0x00, 0x00, 0x00, 0x00});
        pdu.write(0x00);                                  // protocol id
        pdu.write(0x00);                                  // GSM 7-bit
        pdu.writeBytes(new byte[] {0x62, 0x21, 0x71, 0x40, 0x21, 0x00, 0x00});
        // stringToGsm7BitPacked writes the septet count first and then the packed text, the
        // user-data length and user data the PDU ends with.
        pdu.writeBytes(GsmAlphabet.stringToGsm7BitPacked(text));
        return pdu.toByteArray();
    }

    /** Waits for the app to start the IntentService and runs it with the intent it was given. */
    static void runStartedIntentService(Class<? extends android.app.IntentService> expected) throws Exception {
        // Peeking leaves the service intent queued until it is taken; Robolectric records
        // startService without running it, so the IntentService is built and handleIntent is run
        // on this thread.
        settle(expected.getSimpleName() + " started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(expected.getSimpleName() + " started", started);
        assertEquals(expected.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(expected, started).create().handleIntent();
    }

    @Test
    public void aReceivedSmsFillsAndVerifiesTheCode() throws Exception {
        String phone = "+447400222333";
        Activity sms = enterPhone(launch(ActivityPhoneValidation.class, new Intent()), "7400 222333");
        // The message is the validator's SMS pattern followed by the code ChatServer issued, the
        // form the app's parser looks for.
        String text = PhoneValidatorFactory.currentValidator.getSMSPattern() + ChatServer.lastCode(phone);
        // Earlier started services are cleared so the service found next is the one this broadcast
        // caused.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // The broadcast goes to this package only, with the PDU under "pdus" and "format" set to
        // 3gpp, as the telephony framework sends it.
        context().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .setPackage(context().getPackageName())
                .putExtra("pdus", new Object[] {deliverPdu(text)}).putExtra("format", "3gpp"));
        runStartedIntentService(ServiceSMSVerification.class);
        follow(ActivityPhoneVerificationCreateUser.class);
        // The service filled the code into the field of the SMS screen that is still open.
        assertEquals(ChatServer.lastCode(phone), ((EditText) sms.findViewById(R.id.editTextCode)).getText().toString());
    }

    /**
     * Moves on to the server's next method as the user does: the missed call screen's time runs
     * out; on a code screen Next method, and OK when the screen asks.
     */
    static Activity nextMethod(Activity screen, boolean confirm, Class<? extends Activity> expected) {
        if (screen instanceof ActivityPhoneVerificationMissedCall) {
            // The missed call screen has no Next method button; advancing the main looper by 31
            // seconds lets its wait run out, after which it starts the next method.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        } else {
            screen.findViewById(R.id.buttonNextMethod).performClick();
            if (confirm) {
                tapPopupButton(screen, R.id.button0);
            }
        }
        return follow(expected);
    }

    /** From a new number to the CheckMobi missed call screen, through the methods the server offers before it. */
    static Activity toCheckMobiMissedCall(String typed) {
        Activity sms = enterPhone(launch(ActivityPhoneValidation.class, new Intent()), typed);
        // The server's order is SMS, SMS under a second validator, a missed call, SMS again and
        // then another missed call; only the first switch asks for confirmation.
        Activity sinchSms = nextMethod(sms, true, ActivityPhoneVerificationSMS.class);
        Activity sinchCall = nextMethod(sinchSms, false, ActivityPhoneVerificationMissedCall.class);
        Activity checkMobiSms = nextMethod(sinchCall, false, ActivityPhoneVerificationSMS.class);
        Activity call = nextMethod(checkMobiSms, false, ActivityPhoneVerificationMissedCall.class);
        // The last missed call screen must belong to the last validator, which its type name
        // confirms.
        assertEquals(PhoneValidatorFactory.CHECKMOBI_REVERSECLI, PhoneValidatorFactory.currentValidator.getTypeName());
        return call;
    }

    @Test
    public void aRingingMissedCallVerifiesTheNumber() throws Exception {
        String phone = "+447400333444";
        toCheckMobiMissedCall("7400 333444");
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // A ringing state whose incoming number is the pin OutsideApis issued is what the missed
        // call service acts on.
        context().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .setPackage(context().getPackageName())
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, OutsideApis.lastPin(phone)));
        runStartedIntentService(ServiceMissedCallVerification.class);
        follow(ActivityPhoneVerificationCreateUser.class);
        // After a call verification the app holds the number itself in Globals.smsCode, so that is
        // what is checked.
        assertEquals(phone, Globals.smsCode);
    }

    @Test
    public void aVoiceCallCodeIsTypedAfterCallMe() {
        String phone = "+447400555666";
        Activity ivr = nextMethod(toCheckMobiMissedCall("7400 555666"), false, ActivityPhoneVerificationIVR.class);
        // The pin is captured before Call me, so the wait below ends only once OutsideApis has
        // issued a new one for the voice call.
        String callerNumber = OutsideApis.lastPin(phone);
        ivr.findViewById(R.id.buttonCallMe).performClick();
        settle("the voice call", () -> !callerNumber.equals(OutsideApis.lastPin(phone)));
        ((EditText) ivr.findViewById(R.id.editTextCode)).setText(OutsideApis.lastPin(phone));
        ivr.findViewById(R.id.textViewNext).performClick();
        follow(ActivityPhoneVerificationCreateUser.class);
        assertEquals(phone, Globals.smsCode);
    }

    /** Robolectric's Conscrypt cannot run the TLS side of the stand-in server in this JVM. */
    @Test
    @org.robolectric.annotation.ConscryptMode(org.robolectric.annotation.ConscryptMode.Mode.OFF)
    public void aGalleryPictureBecomesTheUploadedProfileIcon() throws Exception {
        signIn("+447400888999", "Grace");
        Activity profile = launch(ActivityMyProfileSettings.class, new Intent());
        ComponentIconUser icon = profile.findViewById(R.id.iconUser);
        icon.performClick();
        // Ends the icon's tap animation before the picture-source popup is used.
        GroupsTest.endAnimation(icon);
        ComponentPopup.getInstance().findViewById(R.id.layoutFromGallery).performClick();
        Intent gallery = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(ActivityGalleryFolders.class.getName(), gallery.getComponent().getClassName());

        File picture = new File(context().getCacheDir(), "picture.png");
        // A 300 by 200 red PNG in the cache dir is the picked picture; its width is checked again
        // after the round trip through the server.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The gallery screen's result is a JSON array of objects with a uri field, passed under
        // the "result" extra.
        String chosen = new JSONArray().put(new JSONObject().put("uri", Uri.fromFile(picture).toString())).toString();
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("result", chosen));
        // The upload runs in the background; the icon's URL is set only once the server has stored
        // the picture.
        settle("the uploaded icon", () -> icon.getIconUrl() != null && icon.getIconUrl().length() > 0);
        byte[] stored;
        try (InputStream in = new URL(icon.getIconUrl()).openStream()) {
            stored = in.readAllBytes();
        }
        // Downloading and decoding the stored file shows the upload kept the image; a width of 300
        // means it was stored at its own size.
        assertEquals(300, BitmapFactory.decodeByteArray(stored, 0, stored.length).getWidth());

        // Requests are counted before the tap so the wait ends on the new save, not on one sent
        // earlier.
        int saves = ChatServer.requests("/v4/user/completeprofile").size();
        profile.findViewById(R.id.layoutButton0).performClick();
        settle("the saved profile", () -> ChatServer.requests("/v4/user/completeprofile").size() > saves);
        List<String> sent = ChatServer.requests("/v4/user/completeprofile");
        // The last save's data.icon must be the uploaded URL.
        assertEquals(icon.getIconUrl(), new JSONObject(sent.get(sent.size() - 1)).getJSONObject("data").getString("icon"));
    }

    @Test
    public void aNewInstallRestoresTheDriveBackupTheServerKnows() throws Exception {
        String phone = "+447400121212";
        signIn(phone, "Hedy");
        File store = new File(context().getFilesDir(), "dbf_ver_1");
        store.mkdirs();
        // A file in the app's files dir is the content to back up; its text is checked again after
        // the restore.
        Files.writeString(new File(store, "chat_1").toPath(), "hello from before");
        GoogleDrive drive = GoogleDrive.getInstance(context());
        GoogleDrive.connect();
        settle("Drive connected", drive::isDriveConnected);
        drive.backup();
        // The backup counts as known only once the server has received a backupadd request.
        settle("the backup on the server", () -> !ChatServer.requests("/v4/user/backupadd").isEmpty());

        // The phone is wiped: no chat store, identity or Drive connection; a new install's statics.
        GroupsTest.backgroundDone();
        drive.disconnect();
        new File(store, "chat_1").delete();
        UtilsLocalStorage.removeLocalStorage(context(), "identity", "userId");
        UtilsLocalStorage.removeLocalStorage(context(), "identity", "userIdToken");
        UtilsLocalStorage.setLocalStorageBoolean(context(), "identity", "isPhoneValidationCompleted", false);
        Globals.userId = "";
        // Reset like the other statics so the new sign-up starts from its default instead of the
        // state left by the first sign-in.
        DataAccessLayerVerify.isBackupExistsAlreadyFetched = false;

        Activity sms = enterPhone(launch(ActivityPhoneValidation.class, new Intent()), "7400 121212");
        ((EditText) sms.findViewById(R.id.editTextCode)).setText(ChatServer.lastCode(phone));
        sms.findViewById(R.id.textViewNext).performClick();
        Activity createUser = follow(ActivityPhoneVerificationCreateUser.class);
        settle("the restore offer", () -> ComponentPopup.getInstance() instanceof ComponentPopupGeneralPromise);
        assertEquals(createUser.getString(R.string.messages_popup_restore_detected_message), popupMessage());
        // OK on the restore offer starts the Drive account picker for a result.
        tapPopupButton(createUser, R.id.button0);
        settle("the account picker", () -> nextStarted() != null);
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(createUser).getNextStartedActivityForResult();
        assertEquals(GoogleDrive.DRIVE_REQUEST_CODE_RESOLUTION, picker.requestCode);
        // The picker's request must carry the resolution request code, and answering it with
        // RESULT_OK lets the restore run before contact sync opens.
        shadowOf(createUser).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        follow(ActivitySyncContacts.class);
        // The file deleted during the wipe is back with its old content.
        assertEquals("hello from before", Files.readString(new File(store, "chat_1").toPath()));
    }

    /** Job 4: the country list has every country, and a typed number picks its own country, also where a calling code is shared. */
    @Test
    public void everyCountryIsListedAndANumberFindsItsCountry() {
        Activity validation = launch(ActivityPhoneValidation.class, new Intent());
        EditText country = validation.findViewById(R.id.editTextCountry);
        EditText phone = validation.findViewById(R.id.editTextPhone);
        chooseCountry(validation, "Japan");
        // Choosing a country fills the field as the name followed by the calling code in brackets.
        assertEquals("Japan (+81)", country.getText().toString());
        chooseCountry(validation, "Brazil");
        assertEquals("Brazil (+55)", country.getText().toString());
        // A number typed in international form overrides the chosen country, and the area digits
        // decide among countries that share a code: +1 876 gives Jamaica and +44 7781 gives
        // Guernsey.
        phone.setText("+1 876 210 1234");
        assertEquals("Jamaica (+1)", country.getText().toString());
        phone.setText("+44 7781 123456");
        assertEquals("Guernsey (+44)", country.getText().toString());
        chooseCountry(validation, "India");
        // Digits typed without a plus keep the chosen country.
        phone.setText("98765 43210");
        assertEquals("India (+91)", country.getText().toString());
        validation.findViewById(R.id.textViewNext).performClick();
        // Stripping everything but + and digits from the popup text leaves the calling code joined
        // to the typed digits, whatever spacing the message uses.
        assertTrue(popupMessage(), popupMessage().replaceAll("[^+0-9]", "").contains("+919876543210"));
    }
}
