/*
 * Process-wide mutable state shared through plain static fields: identifiers and inputs default to
 * empty strings, the context and activities to null and the language to "en"; GestureSwipe reads
 * the context while computing its thresholds.
 */
package com.nordero.chat.Misc;

import android.app.Activity;
import android.content.Context;

import com.facebook.CallbackManager;

import org.json.JSONObject;

public class Globals {
  public static CallbackManager facebookCallbackManager;
  public static String userId = "";
  public static String candidateId = "";
  public static String adId = "";
  public static String phoneNumber = "";
  public static String smsCode = "";
  public static Context context = null;
  public static Activity currentActivity = null;
  public static Activity lastActivity = null;
  public static String language = "en";
  public static String deviceSystemLanguage = "";
  public static String sharedTextFromExternalApp = "";
  public static JSONObject sharedMediaFromExternalApp = null;
  public static boolean isAppStartReferrerRead = false;
}
