/*
 * Creates or restores the user account once the phone number has been verified, then opens either
 * profile settings or contact sync. createUser runs a promise chain: it shows a progress popup,
 * asks restoreExistingUser for an identity from a stored instance id, a stored userId and token
 * pair, or a Google Drive backup, and sends a plain verify request only when none of these
 * answers. The returned userId and token go to local storage and Globals before navigation.
 * requestInProgress keeps a second chain from starting while one runs. onActivityResult sets
 * isDriveAccountPicked, and the Drive connect listener reads it to choose between showing the
 * account picker and running the restore.
 */
package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.popups.ComponentPopupGeneral;
import com.nordero.chat.Components.popups.ComponentPopupGeneral.OnActionListener;
import com.nordero.chat.Components.popups.ComponentPopupGeneralPromise;
import com.nordero.chat.Components.popups.ComponentPopupGeneralPromise.GeneralPromiseResult;
import com.nordero.chat.Components.popups.ComponentPopupInProgress;
import com.nordero.chat.DataAccessLayer.DataAccessLayerVerify;
import com.nordero.chat.DataBase.DataBaseUserToken;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Misc.GoogleDrive;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableReject;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsDevice;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsTracking;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen with no title bar whose content is driven by popups. All server work starts from
 * createUser in onCreate, and every outcome ends in a popup, a toast, navigation or finish.
 */
public class ActivityPhoneVerificationCreateUser extends Activity {
    /**
     * Holds this activity for helpers and inner classes. The restore failure handler casts it back
     * to Activity, so it must stay an Activity instance.
     */
    private Context context;
    private RelativeLayout layoutMain;
    private static final String TAG = "ActivityPhoneVerificationCreateUser";
    /**
     * False until the Drive resolution request returns RESULT_OK. The connect listener reads it:
     * false shows the account picker again, true starts the restore. It is reset to false when a
     * restore finishes or fails.
     */
    private boolean isDriveAccountPicked;
    /**
     * Set just before the createUser chain starts and cleared by its last link or its reject
     * handler. Retry callbacks can therefore call createUser again without running two chains at
     * once.
     */
    private boolean requestInProgress;
    /**
     * Written to backup/wizard_process by restoreBackupSettings after a Drive restore.
     */
    private static int NEW_WIZARD_COMPLETE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android only accepts window features requested before content is set, so this call must
        // stay ahead of init, which calls setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // init ends by calling createUser, so the request starts as soon as the screen is created.
        init();
    }

    private void init() {
        context = this;

        setContentView(R.layout.activity_phone_verification_create_user);

        layoutMain =  (RelativeLayout)findViewById(R.id.layoutMain);

        // Both helpers take the root layout, so it must be looked up first.
        Utils.makeBottomLayoutFloatOverSoftKeyboard(context,layoutMain);
        Utils.fixStatusBarHeight(context, layoutMain);

        // Both flags are reset here because onCreate is the only place the flow starts.
        isDriveAccountPicked = false;
        requestInProgress = false;
        createUser();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Disconnects Drive whenever the screen pauses. Any exception from getting or
        // disconnecting the instance is ignored, so onPause always completes.
        try {
            GoogleDrive googleDrive = GoogleDrive.getInstance(context);
            googleDrive.disconnect();
        } catch (Exception e) {}
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onBackPressed() {
        // With a popup showing, Back depends on the popup's type and title. Without one, the
        // screen closes.
        if(ComponentPopup.isVisible()) {
            ComponentPopup popup = ComponentPopup.getInstance();

            if(popup instanceof ComponentPopupGeneral) {
                String currentTitle = ((ComponentPopupGeneral)popup).getPopupTitle();

                // A general popup with an empty title is handled as the invalid-code popup: Back
                // logs the event and closes the screen.
                if(currentTitle.equals("")) {
                    UtilsTracking.sendGAEvent(context, "UI_Action_InvalidCode", "Back", "", 0);
                    finish();
                }

                else if(currentTitle.equals(context.getResources().getString(R.string.phone_validation_delayed_popup_title))) {
                    UtilsTracking.sendGAEvent(context, "UI_Action_LateValidationPopup", "Back", "", 0);
                    UtilsTracking.sendFBEvent(context,"LateValidationPopup_Back");
                    UtilsTracking.sendDBEvent("LateValidationPopup", "Back", null);
                    finish();
                }
            }

            else if(popup instanceof ComponentPopupInProgress) {
                String currentMessage = ((ComponentPopupInProgress)popup).getPopupMessage();

                // The restore-in-process popup ignores Back by returning before hide, so a running
                // Drive restore cannot be dismissed.
                if(currentMessage.equals(getResources().getString(R.string.messages_popup_restore_in_process))) {
                    return;
                }
            }

            // Any other popup is simply hidden, and the screen stays open.
            ComponentPopup.hide();
        } else {
            finish();

            // The transition is applied after finish so it animates this screen's exit.
            UtilsGoToActivity.setActivityTransition(context);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

		// The flag is set before the result is forwarded, so any connect callback raised while
		// GoogleDrive handles the result already reads true.
		if(requestCode == GoogleDrive.DRIVE_REQUEST_CODE_RESOLUTION && resultCode == RESULT_OK) {
            //Flag the successful result so the next Drive connection starts the restore
            isDriveAccountPicked = true;
        }

        // Every result is forwarded, including other request codes and cancelled ones.
        GoogleDrive googleDrive = GoogleDrive.getInstance(context);
        googleDrive.handleOnActivityResult(requestCode, resultCode, data);
    }

    private void createUser() {
        // A call made while a chain is running is dropped instead of queued.
        if(requestInProgress) {
            return;
        }

        // When offline, nothing starts and requestInProgress stays false. The retry button calls
        // createUser again and rechecks the connection.
        if(!UtilsDevice.isInternetConnectionExist(context)) {
            Utils.showNoInternetConnectionPopup(context, new Utils.OnRetryNoInternetListener() {

                @Override
                public void onTryAgain() {
                    createUser();
                }
            });

            return;
        }

        // Set before the asynchronous chain is built so the guard above holds for its whole run.
        requestInProgress = true;

        // The popup is created here but shown in the first link on the UI thread. Later, either
        // the success navigation step or the reject handler hides it through ComponentPopup.hide.
        final ComponentPopupInProgress componentPopupInProgress = new ComponentPopupInProgress(context);
        componentPopupInProgress.set(getResources().getString(R.string.phone_verification_sms_popup_progress_title));

        new Promise().then(new PromiseRunnableThen() {

            @Override
            public Object run(Object[] arg) throws Exception {
                // The Promise returned by the UI-thread helper becomes this link's result.
                return Utils.runOnUiThreadWithPromise(context, new Runnable() {

                    @Override
                    public void run() {
                        componentPopupInProgress.show();
                    }
                });
            }
        }).then(new PromiseRunnableThen() {

            @Override
            public Object run(Object[] arg) throws Exception {
                // restoreExistingUser yields null when no source produced a user, a success
                // object, or {isSuccess:false, error:n} when a source returned a server error.
                return restoreExistingUser();
            }

        }).then(new PromiseRunnableThen() {

            @Override
            public Object run(Object[] arg) throws Exception {
                // A non-null restore result is checked here. For example, {isSuccess:false,
                // error:135} shows the re-validation popup and passes {isSkip:true}, so the next
                // link stops without showing a second popup.
                JSONObject jsonResult = (JSONObject) arg[0];

                if(jsonResult != null) {
                    int error = jsonResult.optInt("error");

                    if(error == 130) {
                        showInvalidCodePopup();
                        return UtilsJSON.createJSONObjectFromList("isSkip", true);

                    } else if (error == 135) {
                        showReValidationPopup("Existing User");
                        return UtilsJSON.createJSONObjectFromList("isSkip", true);

                    } else {
                        boolean isSuccess = jsonResult.optBoolean("isSuccess");
                        if(!isSuccess) {
                            // A result with no known error code and isSuccess false is handled as
                            // a connection failure.
                            showNoInternetConnectionPopup();
                            return UtilsJSON.createJSONObjectFromList("isSkip", true);
                        }
                    }

                    // A successful restore already has the userId, userIdToken and
                    // isCompleteProfile fields that the next link reads, so it goes on unchanged.
                    return jsonResult;
                }

                // Reached only when restoreExistingUser found nothing. It sends the verify request
                // with no parameters.
                return DataAccessLayerVerify.getData(false, null, false);
            }
        }).then(new PromiseRunnableThen() {

            @Override
            public Object run(Object[] arg) throws Exception {
                JSONObject jsonResult = (JSONObject) arg[0];

                // A null response reports a connection problem. The helper's Promise becomes the
                // result, and the last link still clears requestInProgress.
                if(jsonResult == null) {
                    return showNoInternetConnectionPopup();
                }

                // The previous link has already shown a popup for this case, so returning null
                // just lets the chain reach its last link.
                if (jsonResult.optBoolean("isSkip")) {
                    return null;
                }

                // A nested status.error, when present, replaces the top-level error. For example,
                // {error:0, status:{error:130}} gives 130 and shows the invalid-code popup.
                int error = jsonResult.optInt("error", 0);

                JSONObject status = jsonResult.optJSONObject("status");
                if (status != null) {
                    error = status.optInt("error", 0);
                }

                if(error == 130) {
                    showInvalidCodePopup();
                    return null;

                } else if(error == 135) {
                    showReValidationPopup("Existing User");
                    return null;
                }


                // Defaults to true, so a response without this field goes to profile settings.
                final boolean isCompleteProfile = jsonResult.optBoolean("isCompleteProfile", true);
                // The userId and token are saved even when empty, replacing any earlier values. A
                // later restore by userId then needs both to be non-empty.
                Globals.userId = jsonResult.optString("userId", "");

                UtilsLocalStorage.setLocalStorageString(context, "identity", "userId", Globals.userId);

                final String userIdToken = jsonResult.optString("userIdToken", "");

                UtilsLocalStorage.setLocalStorageString(context, "identity", "userIdToken", userIdToken);

                // An incomplete profile drops any candidate id from memory and from storage.
                if (!isCompleteProfile) {
                    Globals.candidateId = "";
                    UtilsLocalStorage.removeLocalStorage(context, "identity", "candidateId");
                }

                // Removing the instance id means the next restoreExistingUser call skips that
                // source and tries the userId pair saved above.
                UtilsLocalStorage.removeLocalStorage(context, "settings", "instanceId");

                // ACRA gets the userId only when it is non-empty, so crash reports are not tagged
                // with an empty id.
                if (Globals.userId.length() > 0) {
                    ACRA.getErrorReporter().putCustomData("userId", Globals.userId);
                }

                //Send the funnel event only once
                if (!UtilsLocalStorage.getLocalStorageBoolean(context, "googleAnalytics", "AppLaunchFunnel_PhoneValidated", false)) {
                    //Track Phone Registration complete
                    UtilsTracking.sendGAEvent(context, "ui_action_AppLaunchFunnel", "PhoneValidated", "", 0);
                    UtilsTracking.sendFCMEvent(context,"LaunchFunnel_PhoneValidated","","");
                    UtilsTracking.sendFBEvent(context,"AppLaunchFunnel_PhoneValidated");
                    UtilsTracking.sendDBEvent("AppLaunchFunnel:PhoneValidated", "", null);

                    // The flag is set only after all four events are sent, so later runs skip the
                    // whole block.
                    UtilsLocalStorage.setLocalStorageBoolean(context, "googleAnalytics", "AppLaunchFunnel_PhoneValidated", true);
                }

                // Navigation runs on the UI thread, and the progress popup is hidden before the
                // next screen opens.
                return Utils.runOnUiThreadWithPromise(context, new Runnable() {

                    @Override
                    public void run() {
                        ComponentPopup.hide();

                        if (isCompleteProfile) {
                            UtilsGoToActivity.goToActivityMyProfileSettings(context);
                        } else {
                            // Only the incomplete-profile path marks phone validation as
                            // completed. It also clears the stored popup error and extra through
                            // the global context.
                            UtilsLocalStorage.setLocalStorageBoolean(context, "identity", "isPhoneValidationCompleted", true);

                            UtilsLocalStorage.removeLocalStorage(Globals.context, "popup", "error");
                            UtilsLocalStorage.removeLocalStorage(Globals.context, "popup", "extra");

                            UtilsGoToActivity.goToActivitySyncContacts(context);
                        }
                    }
                });
            }

        }).then(new PromiseRunnableThen() {

            @Override
            public Object run(Object[] arg) throws Exception {
                // Runs after every resolved path, including the isSkip and early-null ones, so the
                // guard is always released. It is not reached when the chain rejects.
                requestInProgress = false;
                return false;
            }

        }).onReject(new PromiseRunnableReject() {

            @Override
            public void run(Exception exception) {
                // The reject handler releases the guard and hides the progress popup. It then
                // takes the same connection-failure path whatever the exception was.
                requestInProgress = false;
                Utils.runOnUiThreadWithPromise(context, new Runnable() {

                    @Override
                    public void run() {
                        ComponentPopup.hide();
                    }
                });
                showNoInternetConnectionPopup();
            }
        }).fulfill(null);
    }

    /**
     * Checks connectivity again when it runs on the UI thread. Offline, it shows the retry popup,
     * which calls createUser. Online, the request failed while connected, so it shows the failure
     * toast and closes the screen.
     */
    private Promise showNoInternetConnectionPopup() {
        return Utils.runOnUiThreadWithPromise(context, new Runnable() {

            @Override
            public void run() {
                if (!UtilsDevice.isInternetConnectionExist(context)) {
                    Utils.showNoInternetConnectionPopup(context, new Utils.OnRetryNoInternetListener() {

                        @Override
                        public void onTryAgain() {
                            createUser();
                        }
                    });
                }
                else {
                    Toast.makeText(context, getResources().getString(R.string.your_friend_invite_failure), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
    }

    /**
     * Restore source that reads the stored instance id. It fulfills {instanceId} when the id is
     * non-empty, and null otherwise so the restore loop skips this source.
     */
    private PromiseRunnableThen getRunnableFromInstanceId() {
        return new PromiseRunnableThen() {

            @Override
            public Object run(Object[] arg) throws Exception {
                String instanceId = UtilsLocalStorage.getLocalStorageString(context, "settings", "instanceId", "");

                JSONObject params = null;

                if (instanceId.length() > 0) {
                    params = UtilsJSON.createJSONObjectFromList("instanceId", instanceId);
                }

                return new Promise().fulfill(params);
            }
        };
    }

    /**
     * Restore source that reads the stored userId and token. Both must be non-empty; if either is
     * missing it fulfills null.
     */
    private PromiseRunnableThen getRunnableFromUserId() {
        return new PromiseRunnableThen() {

            @Override
            public Object run(Object[] arg) throws Exception {
                String userId = UtilsLocalStorage.getLocalStorageString(context, "identity", "userId", "");
                String userIdToken = UtilsLocalStorage.getLocalStorageString(context, "identity", "userIdToken", "");

                JSONObject params = null;

                if (userId.length() > 0 && userIdToken.length() > 0) {
                    params = UtilsJSON.createJSONObjectFromList("userId", userId, "userIdToken", userIdToken);
                }

                return new Promise().fulfill(params);
            }
        };
    }

    /**
     * Restore source that may prompt the user to restore a Google Drive backup.
     */
    private PromiseRunnableThen getRunnableFromGoogleDrive() {
        return new PromiseRunnableThen() {

            @Override
            public Object run(Object[] arg) throws Exception {
                return googleDriveRestore();
            }
        };
    }

    /**
     * Maps a restore option name to its source link. An unknown name gives null, and
     * restoreExistingUser skips it.
     */
    private PromiseRunnableThen getNextRunnable(String restoreOption) {
        PromiseRunnableThen promiseRunnableThen = null;

        switch(restoreOption) {
            case "instanceId":
                promiseRunnableThen = getRunnableFromInstanceId();
                break;

            case "userId":
                promiseRunnableThen = getRunnableFromUserId();
                break;

            case "googleDrive":
                promiseRunnableThen = getRunnableFromGoogleDrive();
                break;
        }

        return promiseRunnableThen;
    }

    /**
     * Chains each source with a checking link on iteratePromise and reports the outcome through a
     * separate promise. A success fulfills that promise and then throws to skip the remaining
     * sources. A server error throws an "error:n" message that the reject handler turns back into
     * a result.
     */
    private Promise restoreExistingUser() throws JSONException {
        final Promise promise = new Promise();
        JSONObject jsonResult = new JSONObject();

        // The two local-storage sources come before Drive, so the Drive restore popup appears only
        // when neither has usable values.
        String[] restoreOptions = {"instanceId", "userId", "googleDrive"};

        final Promise iteratePromise = new Promise();

        for(int i=0; i<restoreOptions.length; i++) {
            final PromiseRunnableThen nextRunnable = getNextRunnable(restoreOptions[i]);

            if(nextRunnable != null) {
                iteratePromise.then(nextRunnable).then(new PromiseRunnableThen() {

                    @Override
                    public Object run(Object[] arg) throws Exception {
                        // A null source result means that source had nothing, so returning null
                        // moves on to the next source.
                        if(arg[0] != null) {
                            JSONObject params = (JSONObject) arg[0];

                            if (params != null) {
                                // The same restore request is sent for every source, with only the
                                // params changing, for example {userId, userIdToken} from the
                                // userId source.
                                JSONObject jsonResult = DataAccessLayerVerify.getData(true, params, false);

                                // A missing response counts as no match, so the next source is
                                // still tried.
                                if(jsonResult == null) {
                                    return null;
                                }

                                JSONObject status = jsonResult.optJSONObject("status");
                                int error = status != null ? status.optInt("error", 0) : 0;
                                boolean isSuccess = jsonResult.optBoolean("isSuccess", false);

                                // On success, the outer promise is fulfilled with the fields
                                // createUser reads, and error is forced to 0. The throw that
                                // follows is the only way this chain skips the later sources, and
                                // its message tells the reject handler that nothing is left to do.
                                if(isSuccess) {
                                    JSONObject finalData = UtilsJSON.createJSONObjectFromList(
                                        "isSuccess", true,
                                        "error", 0,
                                        "userId", jsonResult.optString("userId", ""),
                                        "userIdToken", jsonResult.optString("userIdToken", ""),
                                        "isCompleteProfile", jsonResult.optBoolean("isCompleteProfile", true)
                                    );

                                    promise.fulfill(finalData);

                                    throw new Exception("restoreExistingUser success!");

                                } else if (error > 0) {
                                    throw new Exception("error:" + error);
                                }
                            }
                        }

                        return null;
                    }
                });
            }
        }

        // Reached only when every source passes without success or error, so the outer promise
        // gets null and createUser sends the plain verify request.
        iteratePromise.then(new PromiseRunnableThen() {

            @Override
            public Object run(Object[] arg) throws Exception {
                promise.fulfill(null);

                return null;
            }
        }).onReject(new PromiseRunnableReject() {

            @Override
            public void run(Exception exception) {
                // String.valueOf turns a null message into "null", which, like any other
                // unrecognised exception, ends in the last branch with a null result.
                String message = String.valueOf(exception.getMessage());

                if(message.startsWith("error:")) {
                    // a network or server error, I should stop anyway
                    int error = Integer.valueOf(message.substring(message.indexOf(":") + 1));
                    JSONObject finalData = UtilsJSON.createJSONObjectFromList(
                            "isSuccess", false,
                            "error", error
                    );

                    promise.fulfill(finalData);
                } else if("restoreExistingUser success!".equals(message)) {
                    //Already fulfilled, do nothing
                } else {
                    //Loop all entries, and none was found
                    promise.fulfill(null);
                }
            }
        }).fulfill(null);

        return promise;
    }

    /**
     * Its first link decides whether a backup should be offered, the second shows the offer popup,
     * and the third acts on the button. When the user chooses to restore, the result is the
     * restore process's promise; otherwise it is null.
     */
    private Promise googleDriveRestore() {
        final Promise promise = new Promise();

        promise.then(new PromiseRunnableThen() {

            @Override
            public Object run(Object[] arg) throws Exception {
                // A skip stored for this phone number suppresses the offer on every later run.
                if (DataAccessLayerVerify.getIsRestoreBackupSkipped(Utils.getPhoneNumber())) {
                    //User already skipped the restore backup step, no need to present the popup
                    return null;
                }

                JSONObject jsonResult = null;
                // The backup status is requested only once. When it was already fetched, the
                // stored isBackupExists value is used with no new request.
                if (!DataAccessLayerVerify.isBackupExistsAlreadyFetched) {
                    //Fetch the backup status
                    JSONObject params = null;
                    jsonResult = DataAccessLayerVerify.getData(true, params, false);

                    if(jsonResult == null) {
                        return null;
                    }

                    JSONObject status = jsonResult.optJSONObject("status");
                    int error = status != null ? status.optInt("error", 0) : 0;

                    // A positive status error is thrown as "error:n", which restoreExistingUser's
                    // reject handler turns into a result.
                    if (error > 0) {
                        throw new Exception("error:" + error);
                    }
                }

                // A true result only tells the next link to show the popup.
                if (DataAccessLayerVerify.isBackupExists) {
                    // a backup exists
                    return true;
                }

                return null;
            }
        }).then(new PromiseRunnableThen() {

            @Override
            public Object run(Object[] arg) throws Exception {
                //Display popup to restore
                if (arg[0] == null) {
                    return null;
                }

                String title = getResources().getString(R.string.messages_popup_restore_detected_title);
                String message = getResources().getString(R.string.messages_popup_restore_detected_message);
                String buttonRestore = getResources().getString(R.string.messages_popup_restore_detected_button_restore);
                String buttonCancel = getResources().getString(R.string.messages_popup_restore_detected_button_cancel);

                // The popup promise resolves with the GeneralPromiseResult of the button pressed,
                // or another value for Back.
                Promise promise = new ComponentPopupGeneralPromise(context).setTitle(title).setMessage(message)
                        .setButton0Text(buttonRestore)
                        .setButton1Text(buttonCancel)
                        .show(true);

                return promise;
            }
        }).then(new PromiseRunnableThen() {

            @Override
            public Object run(Object[] arg) throws Exception {
                if (arg[0] == null) {
                    return null;
                }

                GeneralPromiseResult promiseResult = (GeneralPromiseResult) arg[0];

                if (promiseResult == GeneralPromiseResult.BUTTON_0) {
                    //User choose to restore
                    UtilsTracking.sendGAEvent(context, "ui_action_Suggestrestore", "Restore", "", 0);

                    // The restore process's promise becomes this link's result, so its params
                    // reach the restore loop's checking link.
                    return startGoogleDriveRestoreProcess();
                }

                if (promiseResult == GeneralPromiseResult.BUTTON_1) {
                    //User choose to skip
                    UtilsTracking.sendGAEvent(context, "ui_action_Suggestrestore", "Skip", "", 0);

                    // Only an explicit skip is stored. Back stores nothing, so the offer appears
                    // again on the next run.
                    DataAccessLayerVerify.setIsRestoreBackupSkipped(Utils.getPhoneNumber(), true);
                } else {
                    //User pressed the phone Back button, track it
                    UtilsTracking.sendGAEvent(context, "ui_action_Suggestrestore", "Back", "", 0);
                }

                return null;
            }
        }).fulfill(null);

        return promise;
    }

    /**
     * The listener is registered before the picker is shown so it receives the picker's connect
     * result. The returned promise is fulfilled with {userId, userIdToken} after a successful
     * restore, or with null when the user closes the failure popup. Choosing another account
     * leaves it pending until a later attempt settles it.
     */
    private Promise startGoogleDriveRestoreProcess() {
        final Promise promise = new Promise();
        final GoogleDrive drive = GoogleDrive.getInstance(context);

        //Update Context to the local activity context
        drive.updateContext(context);

        drive.setOnConnectListener(new GoogleDrive.OnConnectListener() {

            @Override
            public void onSuccess(String accountName) {
                // Before an account has been confirmed through onActivityResult, a successful
                // connect only shows the picker again. The restore runs on the connect that
                // follows confirmation.
                if(!isDriveAccountPicked) {
                    drive.showUsersPicker();

                }else {
                    // This message is the one onBackPressed checks to ignore Back while the
                    // restore runs.
                    final ComponentPopupInProgress componentPopupRestoreMessages = new ComponentPopupInProgress(context);
                    componentPopupRestoreMessages.set(getResources().getString(R.string.messages_popup_restore_in_process));
                    componentPopupRestoreMessages.show();

                    new Promise().then(new PromiseRunnableThen() {

                        @Override
                        public Object run(Object[] arg) throws Exception {
                            return drive.restore();
                        }
                    }).then(new PromiseRunnableThen() {

                        @Override
                        public Object run(Object[] arg) throws Exception {
                            // Reset first, so any later connect shows the picker before another
                            // restore.
                            isDriveAccountPicked = false;

                            // Reads the token file from the app's files directory. When there is
                            // no file, the throw leads to the failure popup with the general error
                            // text, because the message is not "Backup file not found!".
                            JSONObject token = DataBaseUserToken.read(context.getFilesDir().toString());

                            //The restore produced no token file
                            if(token == null) {
                                throw new Exception("An Error has occurred!");
                            }

                            String userId = token.optString("userId", "");
                            String userIdToken = token.optString("userIdToken", "");

                            // Backup settings come from the same token object and are stored
                            // before the identity keys.
                            restoreBackupSettings(token);

                            UtilsLocalStorage.setLocalStorageString(context, "identity", "userId", userId);
                            UtilsLocalStorage.setLocalStorageString(context, "identity", "userIdToken", userIdToken);

                            //Delete the token file
                            DataBaseUserToken.delete(context.getFilesDir().toString());

                            // Same shape as the userId source, so the restore loop sends the same
                            // request it would for stored credentials.
                            JSONObject params = new JSONObject();
                            UtilsJSON.JSONObjectPut(params, "userId", userId);
                            UtilsJSON.JSONObjectPut(params, "userIdToken", userIdToken);

                            promise.fulfill(params);

                            return null;
                        }
                    }).onReject(new PromiseRunnableReject() {

                        @Override
                        public void run(final Exception exception) {
                            // Popup work from the reject handler is posted to the UI thread of
                            // this activity.
                            Activity act = (Activity)context;

                            act.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    isDriveAccountPicked = false;
                                    componentPopupRestoreMessages.hide();
                                    showRestoreFailurePopup(exception.getMessage().toString(), promise);
                                }
                            });
                        }
                    }).fulfill(null);
                }
            }

            @Override
            public void onFailure() {
                // A connect failure shows the general error popup, because this message never
                // matches the no-backup case.
                showRestoreFailurePopup("No Account is connected", promise);
            }
        });

        // Starts the flow. Every later step happens in the listener above.
        drive.showUsersPicker();

        return promise;
    }

    /**
     * An exact match on "Backup file not found!" selects the no-backup texts; any other message
     * gets the general error texts. The first button opens the account picker again and leaves
     * mainPromise pending. Close or Back fulfills it with null, which ends the Drive restore with
     * no params.
     */
    private void showRestoreFailurePopup(String error, final Promise mainPromise) {
        String title;
        String message;
        boolean isNoBackup;

        if (error.equals("Backup file not found!")) {
            title = getResources().getString(R.string.messages_popup_restore_no_backup_title);
            message = getResources().getString(R.string.messages_popup_restore_no_backup);
            isNoBackup = true;
        } else {
            title = getResources().getString(R.string.messages_popup_restore_error_title);
            message = getResources().getString(R.string.messages_popup_restore_general_error);
            isNoBackup = false;
        }

        String closeButton = getResources().getString(R.string.messages_popup_restore_close);
        String restoreButton = getResources().getString(R.string.messages_popup_restore_restore);
        // The category depends on which text was chosen and is used for every event from this
        // popup, including PopupShown.
        final String category = isNoBackup ? "ui_action_NoBackupFound" : "ui_action_RestoreErrorPopup";

        Promise promise = new ComponentPopupGeneralPromise(context).setTitle(title).setMessage(message)
                .setButton0Text(restoreButton)
                .setButton1Text(closeButton)
                .show(true);

        promise.then(new PromiseRunnableThen() {

            @Override
            public Object run(Object[] arg) throws Exception {
                GeneralPromiseResult result = (GeneralPromiseResult) arg[0];

                boolean fullfillMainPromise = false;

                // The picker reuses the listener set in startGoogleDriveRestoreProcess, so
                // choosing an account can still fulfill the same main promise.
                if (result == GeneralPromiseResult.BUTTON_0) {
                    // User chose to change account
                    UtilsTracking.sendGAEvent(context, category, "ChangeAccount", "", 0);

                    GoogleDrive drive = GoogleDrive.getInstance(context);
                    drive.showUsersPicker();

                } else if (result == GeneralPromiseResult.BUTTON_1) {
                    // User closed the google drive flow
                    UtilsTracking.sendGAEvent(context, category, "Close", "", 0);

                    fullfillMainPromise = true;
                } else {
                    // User pressed the phone Back button, track it
                    UtilsTracking.sendGAEvent(context, category, "Back", "", 0);

                    fullfillMainPromise = true;
                }

                if(fullfillMainPromise) {
                    mainPromise.fulfill(null);
                }

                return null;
            }
        });

        // Logged as soon as the popup is requested, before the user presses anything.
        UtilsTracking.sendGAEvent(context, category, "PopupShown", "", 0);
    }

	/**
	 * The popup has a single working button; the other two handlers are empty. It is built on the
	 * calling thread, and only show is posted to the UI thread.
	 */
	private void showInvalidCodePopup()	{
		//Do it on UIThread because the error was received from an async operation
		final ComponentPopupGeneral componentPopupGeneral = new ComponentPopupGeneral(context);
		
		String actionTitle = getResources().getString(R.string.phone_verification_sms_popup_failed_title);
		String okString = getResources().getString(R.string.phone_verification_sms_popup_failed_ok);
		componentPopupGeneral.set(null, actionTitle, okString, null, null);
		
		//Set button listener
		componentPopupGeneral.setOnActionListener(new OnActionListener() {

			@Override
			public void onButtonClicked2(View button) {}

			@Override
			public void onButtonClicked1(View button) {}

			@Override
			public void onButtonClicked0(View button) {
				//Go back to first step of number validation
				UtilsTracking.sendGAEvent(context, "UI_Action_InvalidCode", "OK", "", 0);

				finish();
			}
		});

        Utils.runOnUiThreadWithPromise(context, new Runnable() {

            @Override
            public void run() {
                componentPopupGeneral.show();
            }
        });
	}

    /**
     * Shows the late-validation popup with the formatted phone number inserted. Both active
     * buttons reopen phone validation and close this screen. The error argument is used only as a
     * tracking label.
     */
    private void showReValidationPopup(String error) {
        //Do it on UIThread because the error was received from an async operation
        final ComponentPopupGeneral componentPopupValidation = new ComponentPopupGeneral(context);
        String phoneValidationDelayedPopupTitle = context.getResources().getString(R.string.phone_validation_delayed_popup_title);
        String phoneValidationDelayedPopupMessage = context.getResources().getString(R.string.phone_validation_delayed_popup_message);
        String phoneValidationVerificationPopupOk = context.getResources().getString(R.string.phone_validation_verification_popup_ok);
        String phoneValidationVerificationPopupEdit = context.getResources().getString(R.string.phone_validation_verification_popup_edit);

        // The stored countryIso, or an empty string when none is stored, is used to format the
        // number that replaces the %%number%% placeholder in the message.
        phoneValidationDelayedPopupMessage = phoneValidationDelayedPopupMessage.replace("%%number%%",
                Utils.getFormattedNumber(Utils.getPhoneNumber(), UtilsLocalStorage.getLocalStorageString(context, "identity", "countryIso", "")));

        componentPopupValidation.set(phoneValidationDelayedPopupTitle, phoneValidationDelayedPopupMessage, phoneValidationVerificationPopupOk, phoneValidationVerificationPopupEdit, null);

        // One intent serves both buttons. Only the confirm button adds isAutoNext before starting
        // the activity.
        final Intent intent = new Intent(context, ActivityPhoneValidation.class);

        //Set button listener
        componentPopupValidation.setOnActionListener(new OnActionListener() {

            @Override
            public void onButtonClicked2(View button) {
            }

            @Override
            public void onButtonClicked1(View button) {
                // Edit opens phone validation without the isAutoNext extra.
                UtilsGoToActivity.goToActivityPhoneValidation(context, intent, true);
                UtilsTracking.sendGAEvent(context, "UI_Action_LateValidationPopup", "Edit", "", 0);
                UtilsTracking.sendFBEvent(context,"LateValidationPopup_Edit");
                UtilsTracking.sendDBEvent("LateValidationPopup", "Edit", null);
                finish();
            }

            @Override
            public void onButtonClicked0(View button) {
                intent.putExtra("isAutoNext", true);
                UtilsTracking.sendGAEvent(context, "UI_Action_LateValidationPopup", "Yes", "", 0);
                UtilsTracking.sendFBEvent(context,"LateValidationPopup_Yes");
                UtilsTracking.sendDBEvent("LateValidationPopup", "Yes", null);
                UtilsGoToActivity.goToActivityPhoneValidation(context, intent, true);
                finish();
            }
        });

        // Only showing the popup is posted to the UI thread; the setup above runs on the caller's
        // thread.
        Utils.runOnUiThreadWithPromise(context, new Runnable() {

            @Override
            public void run() {
                componentPopupValidation.show();
            }
        });

        UtilsTracking.sendGAEvent(context, "UI_Action_LateValidationPopup", "ShowPopup", error, 0);
        // Colons become underscores in the event name. "Existing User" has none, so it gives
        // "LateValidationPopup_Existing User".
        UtilsTracking.sendFBEvent(context,"LateValidationPopup_" + error.replace(":", "_"));
        UtilsTracking.sendDBEvent("LateValidationPopupShown", error, null);
    }

    /**
     * Copies the backup preferences from the restored token into local storage. Missing fields are
     * stored as -1 for the numbers and an empty string for the account. It then marks the backup
     * wizard as complete and records the current time as lastBackup.
     */
    private void restoreBackupSettings(JSONObject backupDetails) {
        Integer backupPeriod = backupDetails.optInt("backupPeriod", -1);
        String lastAccountBackup = backupDetails.optString("lastAccount", "");
        Integer backupWiFi = backupDetails.optInt("backupWifi", -1);

        UtilsLocalStorage.setLocalStorageInt(context, "backup", "backupPeriod", backupPeriod);
        UtilsLocalStorage.setLocalStorageString(context, "backup", "lastAccount", lastAccountBackup);
        UtilsLocalStorage.setLocalStorageInt(context, "backup", "backupWifi", backupWiFi);

        UtilsLocalStorage.setLocalStorageInt(context, "backup", "wizard_process", NEW_WIZARD_COMPLETE);
        UtilsLocalStorage.setLocalStorageLong(context, "backup", "lastBackup", System.currentTimeMillis());
    }
}
