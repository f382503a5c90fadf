/*
 * Holds the current user's identity and language values in static fields. The identity getters
 * load lazily from the "identity" storage group whenever the cached value is null or empty, while
 * the setters change memory only. The two validation getters read storage on every call.
 */
package com.nordero.chat.Utils;

import com.nordero.chat.Activities.ChatMahal;

public class UtilsUser {

    /**
     * An empty string means not loaded, so if storage holds nothing either, the read repeats on
     * every call.
     */
    private static String userId = "";
    private static String candidateId = "";
    private static String adId = "";
    private static String phoneNumber = "";
    private static String smsCode = "";
    /**
     * Both language values are memory-only: language starts as "en" and deviceLanguage stays empty
     * until setDeviceLanguage runs.
     */
    private static String language = "en";
    private static String deviceLanguage = "";

    public static String getUserId() {
        if (userId == null || userId.length() == 0) {
            userId = UtilsLocalStorage.getLocalStorageString(ChatMahal.getInstance().getApplicationContext(), "identity", "userId", "");
        }
        return userId;
    }

    /**
     * Changes memory only; setting an empty or null value makes the next getUserId reload the
     * stored ID.
     */
    public static void setUserId(String userIdLocal) {
        userId = userIdLocal;
    }

    public static String getCandidateId() {
        if (candidateId == null || candidateId.length() == 0) {
            candidateId = UtilsLocalStorage.getLocalStorageString(ChatMahal.getInstance().getApplicationContext(), "identity", "candidateId", "");
        }
        return candidateId;
    }

    public static void setCandidateId(String candidateId) {
        UtilsUser.candidateId = candidateId;
    }

    /**
     * Falls back to the device ID from UtilsDevice rather than local storage.
     */
    public static String getAdId() {
        if (adId == null || adId.length() == 0) {
            adId = UtilsDevice.getDeviceId(ChatMahal.getInstance().getApplicationContext());
        }
        return adId;
    }

    public static void setAdId(String adId) {
        UtilsUser.adId = adId;
    }

    public static String getPhoneNumber() {
        if (phoneNumber == null || phoneNumber.length() == 0) {
            phoneNumber = UtilsLocalStorage.getLocalStorageString(ChatMahal.getInstance().getApplicationContext(), "identity", "phoneNumber", "");
        }
        return phoneNumber;
    }

    public static void setPhoneNumber(String phoneNumber) {
        UtilsUser.phoneNumber = phoneNumber;
    }

    public static String getValidationPhoneNumber() {
        return UtilsLocalStorage.getLocalStorageString(ChatMahal.getInstance().getApplicationContext(), "identity", "validationPhoneNumber", "");
    }

    public static String getSmsCode() {
        if (smsCode == null || smsCode.length() == 0) {
            smsCode = UtilsLocalStorage.getLocalStorageString(ChatMahal.getInstance().getApplicationContext(), "identity", "smsCode", "");
        }
        return smsCode;
    }

    public static void setSmsCode(String smsCode) {
        UtilsUser.smsCode = smsCode;
    }

    public static String getValidationSmsCode() {
        return UtilsLocalStorage.getLocalStorageString(ChatMahal.getInstance().getApplicationContext(), "identity", "validationSmsCode", "");
    }

    public static String getLanguage() {
        return language;
    }

    public static void setLanguage(String languageLocal) {
        language = languageLocal;
    }

    public static String getDeviceLanguage() {
        return deviceLanguage;
    }

    public static void setDeviceLanguage(String languageLocal) {
        deviceLanguage = languageLocal;
    }
}
