/*
 * Wraps the push service client as a lazily created singleton bound to the application context of
 * the main app class. Creating it starts the client, registers two broadcast receivers and
 * requests push registration; when the registration broadcast arrives, checkMessage routes it to
 * pushwooshInit, which sends tag updates guarded by one-shot flags kept in local storage under
 * "push". Host screens call onPause and onResume to unregister and re-register the receivers, with
 * a static flag keeping those calls balanced. The static helpers build tag maps and hand them to
 * sendPushwooshTagsBG, and validateTagsReceived reads the server tags back to resend the initial
 * set when key tags are absent.
 */
package com.nordero.chat.Misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.nordero.chat.Activities.ChatMahal;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableReject;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsDebug;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.pushwoosh.BasePushMessageReceiver;
import com.pushwoosh.BaseRegistrationReceiver;
import com.pushwoosh.PushManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Pushwoosh {

  private static Pushwoosh instance = null;
  /**
   * Set when the class loads, so the main app instance must exist before any member here is first
   * used.
   */
  private static Context context = ChatMahal.getInstance().getApplicationContext();
  private static BroadcastReceiver mReceiver;
  private static BroadcastReceiver mBroadcastReceiver;
  /**
   * Guards registration so repeated onResume or onPause calls neither register twice nor
   * unregister receivers that are not registered.
   */
  private static boolean receiversRegistered = false;
  private static final String TAG = "PushwooshClass";

  protected Pushwoosh() {
    PushManager pushManager = PushManager.getInstance(context);
    
    // A startup failure is only logged; receiver setup and the registration request still run
    // afterwards.
    try {
          //push notifications are available
          pushManager.onStartup(context);

    } catch(Exception e) {
      //push notifications are not available or AndroidManifest.xml is not configured properly
      UtilsDebug.logD("debug", "push notifications are not available or AndroidManifest.xml is not configured properly");
    }

    mBroadcastReceiver = new BaseRegistrationReceiver() {
      @Override
      public void onRegisterActionReceive(Context context, Intent intent) {
        checkMessage(intent);
      }
    };

    // Incoming push messages reach this receiver but trigger no action here.
    mReceiver = new BasePushMessageReceiver() {
      @Override
      protected void onMessageReceive(Intent intent) {
      }
    };

    //Register broadcast receivers to get message notifications and registration result
    receiversRegistered = false;
    // The flag is reset just before, so this call always registers the newly created receivers.
    registerPushwooshReceivers();

    //Register for push!
    pushManager.registerForPushNotifications();

  }

  /**
   * The first call constructs the instance, which starts the client and requests registration;
   * later calls return the same object.
   */
  public static Pushwoosh getInstance() {
    if(instance == null) {
      instance = new Pushwoosh();
    }
    return instance;
  }

  public void registerPushwooshReceivers() {
    try {
      if (!receiversRegistered) {
        // Both action names are prefixed with the package name, so only broadcasts for this app's
        // actions match.
        IntentFilter intentFilter = new IntentFilter(context.getPackageName() + ".action.PUSH_MESSAGE_RECEIVE");
        context.registerReceiver(mReceiver, intentFilter);
        // Register status receiver
        context.registerReceiver(mBroadcastReceiver, new IntentFilter(context.getPackageName() + ".com.pushwoosh.REGISTER_BROAD_CAST_ACTION"));
        receiversRegistered = true;
      }
    } catch (Exception e) {
      // An error is only logged, leaving the flag false so a later call tries again.
      UtilsDebug.logD(TAG, "pushwoosh registerPushwooshReceivers error: " + e.toString());
    }
  }

  public void unregisterReceivers() {
    //Unregister receivers on pause
    try {
      if (receiversRegistered) {
        context.unregisterReceiver(mReceiver);
        context.unregisterReceiver(mBroadcastReceiver);
        receiversRegistered = false;
      }
    } catch (Exception e) {
      UtilsDebug.logD(TAG, "pushwoosh unregisterReceivers error: " + e.toString());
    }
  }

  private void checkMessage(Intent intent) {
    if (null != intent) {
      // Only the first matching event extra is handled, in this order; a registration event
      // triggers the tag initialization.
      if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
        UtilsDebug.logD("push", "push message is " + intent.getExtras().getString("PUSH_RECEIVE_EVENT"));
      } else if (intent.hasExtra("REGISTER_EVENT")) {
        UtilsDebug.logD("push", "register");
        doOnRegistered(intent.getExtras().getString("REGISTER_EVENT"));
      } else if (intent.hasExtra("UNREGISTER_EVENT")) {
        UtilsDebug.logD("push", "unregister");
      } else if (intent.hasExtra("REGISTER_ERROR_EVENT")) {
        UtilsDebug.logD("push", "register error");
      } else if (intent.hasExtra("UNREGISTER_ERROR_EVENT")) {
        UtilsDebug.logD("push", "unregister error");
      }
      // Removing the handled extra keeps the same intent from being processed again, for example
      // when it is passed back through onNewIntent.
      resetIntentValues(intent);
    }
  }

  public void pushwooshInit() {
    // Each flag is a one-shot marker: the initial tags go out once, and the two language flags are
    // cleared here once their tag has been sent.
    if (!UtilsLocalStorage.getLocalStorageBoolean(context, "push", "tags_sent", false)) {
      sendPushwooshInitTags(context);
      UtilsLocalStorage.setLocalStorageBoolean(context, "push", "tags_sent", true);
    }
    if (UtilsLocalStorage.getLocalStorageBoolean(context, "push", "device_language_changed", false)) {
      sendChangedDeviceSystemLanguageTag(context);
      UtilsLocalStorage.setLocalStorageBoolean(context, "push", "device_language_changed", false);
    }
    if (UtilsLocalStorage.getLocalStorageBoolean(context, "push", "language_changed", false)) {
      Map<String, Object> customFields = new HashMap<>();
      customFields.put("CM_PreferredLanguage", Globals.language);
      sendPushwooshTagsBG(context, customFields);
      UtilsLocalStorage.setLocalStorageBoolean(context, "push", "language_changed", false);
    }
    // The validation tags go out once after phone validation completes; clearSentTagFlags resets
    // the marker so they can be sent again.
    boolean isPhoneValidationCompleted = UtilsLocalStorage.getLocalStorageBoolean(context, "identity", "isPhoneValidationCompleted", false);
    if(isPhoneValidationCompleted && !UtilsLocalStorage.getLocalStorageBoolean(context, "push", "phone_validated", false)) {
      updatePushwooshAfterValidation(context);
      UtilsLocalStorage.setLocalStorageBoolean(context, "push", "phone_validated", true);
    }
  }

  /**
   * The registration id is not used; registering only triggers the flag-guarded tag sends.
   */
  private void doOnRegistered(String registrationId) {
    pushwooshInit();
  }

  private void resetIntentValues(Intent mainAppIntent) {
    String pushReceive = "PUSH_RECEIVE_EVENT";
    String register = "REGISTER_EVENT";
    String unregister = "UNREGISTER_EVENT";
    String registerError = "REGISTER_ERROR_EVENT";
    String unregisterError = "UNREGISTER_ERROR_EVENT";

    // Uses the same order as checkMessage, so exactly the extra that was handled is removed and
    // any others stay.
    if (mainAppIntent.hasExtra(pushReceive)) mainAppIntent.removeExtra(pushReceive);
    else if (mainAppIntent.hasExtra(register)) mainAppIntent.removeExtra(register);
    else if (mainAppIntent.hasExtra(unregister)) mainAppIntent.removeExtra(unregister);
    else if (mainAppIntent.hasExtra(registerError)) mainAppIntent.removeExtra(registerError);
    else if (mainAppIntent.hasExtra(unregisterError)) mainAppIntent.removeExtra(unregisterError);
  }

  public void onNewIntent(Intent intent) {
    checkMessage(intent);
  }

  public void onPause() {
    unregisterReceivers();
  }

  public void onResume() {
    registerPushwooshReceivers();
  }

  public static void sendPushwooshTagsBG(final Context context, final Map<String, Object> map) {
    Promise s = new Promise()
            .then(new PromiseRunnableThen() {
              @Override
              public Object run(Object... arg) throws Exception {
                // Errors from sendTags are caught inside this step and logged, so they do not
                // propagate out of it.
                try {
                  PushManager.sendTags(context, map, null);
                  JSONObject tags = new JSONObject(map);
                } catch (Exception e) {
                  UtilsDebug.logD(TAG, "sendPushwooshTagsBG Error");
                  e.printStackTrace();
                }
                return null;
              }
            })
            .onReject(new PromiseRunnableReject() {
              @Override
              public void run(Exception e) {
                UtilsDebug.logD(TAG, "set tag failed: " + e.toString());
              }
            });
    s.fulfill(null);

  }

  public static void sendPushwooshInitTags(Context context) {
    // Tag values are mixed types: the alias and languages as strings, the install source and
    // medium read from local storage with empty defaults, a session count of 0 and four false
    // flags.
    Map<String, Object> tags = new HashMap<>();
    tags.put("CM_Alias", Utils.getUserId());
    tags.put("CM_DeviceSystemLanguage", Globals.deviceSystemLanguage);
    tags.put("CM_PreferredLanguage", Globals.language);
    tags.put("CM_Source", UtilsLocalStorage.getLocalStorageString(context, "install", "utm_source", ""));
    tags.put("CM_Medium", UtilsLocalStorage.getLocalStorageString(context, "install", "utm_medium", ""));
    tags.put("CM_SessionCount", 0);
    tags.put("CM_TaglineUpdated", false);
    tags.put("CM_ProfilePicturesUpdated", false);
    tags.put("CM_PhoneValidated", false);
    tags.put("CM_FirstMessageSent", false);

    sendPushwooshTagsBG(context, tags);
  }

  public static void sendChangedDeviceSystemLanguageTag(Context context) {
    Map<String, Object> tags = new HashMap<>();
    tags.put("CM_DeviceSystemLanguage", Globals.deviceSystemLanguage);

    UtilsDebug.logD(TAG, "device language changed: " + Globals.deviceSystemLanguage);
    sendPushwooshTagsBG(context, tags);
  }

  /**
   * Example of getting tags from server
   */
  public static void getTags(Context context) {
    //Requesting user tags from server
    PushManager.getTagsAsync(context, new PushManager.GetTagsListener() {
      @Override
      public void onTagsReceived(Map<String, Object> stringObjectMap) {
        UtilsDebug.logD(TAG, "push tags test: " + stringObjectMap.toString());
      }

      @Override
      public void onError(Exception e) {
        UtilsDebug.logD(TAG, "get Tags failed: " + e.toString());
      }
    });
  }

  public static void validateTagsReceived(final Context context) {
    //Requesting user tags from server
    PushManager.getTagsAsync(context, new PushManager.GetTagsListener() {
      @Override
      public void onTagsReceived(Map<String, Object> stringObjectMap) {
        UtilsDebug.logD(TAG, "push tags validate: " + stringObjectMap.toString());

        // A tag that is missing, null or empty in string form counts as absent; one absence is
        // enough to trigger a resend, so the loop stops at the first.
        boolean isNeedInit = false;
        String[] validationKeys = {"CM_Alias", "CM_PreferredLanguage", "CM_DeviceSystemLanguage"};
        for(String key : validationKeys) {
          if(getObject(stringObjectMap, key) == null) {
            isNeedInit = true;
            break;
          }
        }

        if(isNeedInit) {
          UtilsDebug.logD(TAG, "need to re-update pushwoosh init tags");
          sendPushwooshInitTags(context);
          clearSentTagFlags(context);
        }
      }

      @Override
      public void onError(Exception e) {
        UtilsDebug.logD(TAG, "get Tags failed: " + e.toString());
        // On a failed read, tags_sent is also reset, so the next pushwooshInit resends the initial
        // tags on top of the immediate resend here.
        UtilsLocalStorage.setLocalStorageBoolean(context, "push", "tags_sent", false);
        sendPushwooshInitTags(context);
        clearSentTagFlags(context);
      }
    });
  }

  /**
   * The init tags reset these flags on the server, so the local markers are cleared to let the
   * true values be sent again.
   */
  private static void clearSentTagFlags(Context context) {
    UtilsLocalStorage.setLocalStorageBoolean(context, "push", "phone_validated", false);
    UtilsLocalStorage.setLocalStorageBoolean(context, "push", "firstMessageTagSent", false);
  }

  private static String getObject(Map<String, Object> tags, String key) {
    String output = null;
    // Returns null for a missing map or key, an empty key, a missing value, or a value whose
    // string form is empty; a tag stored as "" counts as absent, while false or 0 counts as
    // present.
    if (tags == null || key == null || key.length() == 0) return output;

    Object value = tags.get(key);
    if(value == null) return output;

    output = value.toString();
    if(output == null || output.length() == 0) output = null;

    return output;
  }

  public static void updatePushwooshShareTag(Context context) {
    Map<String, Object> tags = new HashMap<>();
    tags.put("CM_LastInviteDate", new Date());

    sendPushwooshTagsBG(context, tags);
  }

  public static void updatePushwooshProfilesTag(Context context, String tagFlagName, String tagDateName) {
    Map<String, Object> tags = new HashMap<>();
    // The date tag is set to now and the flag tag to true, under names chosen by the caller.
    tags.put(tagDateName, new Date());
    tags.put(tagFlagName, true);

    sendPushwooshTagsBG(context, tags);
  }

  public static void updatePushwooshAfterValidation(Context context) {
    Map<String, Object> tags = new HashMap<>();
    tags.put("CM_PhoneValidated", true);
    tags.put("CM_ConnectionDate", new Date());
    tags.put("CM_Alias", Utils.getUserId()); //validated alias is user_id

    sendPushwooshTagsBG(context, tags);
  }

  public static void updatePushwooshFirstMessageTag(Context context) {
    // Local marker so the tag is sent at most once until clearSentTagFlags resets it.
    boolean isFmTagSent = UtilsLocalStorage.getLocalStorageBoolean(context, "push", "firstMessageTagSent", false);

    if(!isFmTagSent) { //update the server only if the CM_FirstMessage tag has not yet been sent
      Map<String, Object> tags = new HashMap<>();
      tags.put("CM_FirstMessageSent", true);

      sendPushwooshTagsBG(context, tags);
      // The marker is set as soon as the send is handed off, not when it completes.
      UtilsLocalStorage.setLocalStorageBoolean(context, "push", "firstMessageTagSent", true);
    }
  }

  public void updateTags() {
    // Runs the local flag checks first, then starts an asynchronous read of the server tags whose
    // callback may resend the initial set.
    pushwooshInit();
    validateTagsReceived(context);
  }
}
