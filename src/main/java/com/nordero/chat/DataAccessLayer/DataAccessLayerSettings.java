/*
 * Fetches the user's settings by posting the user id, languages, Wi-Fi state, build properties,
 * screen data and operator info to the settings endpoint. The answer is kept in the static
 * response field, and saveSettingsResponse copies chosen keys into the "SilaSettings" local
 * storage. Each getter reads the in-memory answer when response is non-null, otherwise the stored
 * copy, and falls back to a default when neither has a value. getData must run in the current
 * process before getters see fresh values. Storage reads and writes mostly synchronize on
 * ChatMahal.class.
 */
package com.nordero.chat.DataAccessLayer;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.nordero.chat.Activities.ChatMahal;
import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsDebug;
import com.nordero.chat.Utils.UtilsDevice;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsScreen;
import com.nordero.chat.Utils.UtilsSim;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerSettings extends DataAccessLayer {

    /**
     * Last answer from getData. It is null until the first call in this process, and it is null
     * again if the request returned null. Every getter uses this field to choose between the
     * in-memory path and the storage path.
     */
    private static JSONObject response = null;
    /**
     * Resolved once when the class first loads, so ChatMahal.getInstance() must already return an
     * instance by then.
     */
    private static Context context = ChatMahal.getInstance().getApplicationContext();
    /**
     * Process-wide cache for getCountryCodeAlpha2. Only that method assigns it, because
     * saveSettingsResponse declares a local variable with the same name.
     */
    private static String countryCodeAlpha2 = "";

    /**
     * Builds the request arguments, sends them, replaces response with the answer (even when it is
     * null) and persists it. The new answer is returned to the caller.
     */
    public static JSONObject getData() {

        JSONObject args = new JSONObject();
        // A JSONException from any put skips the remaining puts, but the request below is still
        // sent with the keys added so far.
        try {

            args.put("userId", Utils.getUserId());
            args.put("appLang", Globals.language);
            args.put("deviceLang", Globals.deviceSystemLanguage);
            args.put("deviceVersion", Build.VERSION.RELEASE);
            args.put("isWIFI", UtilsDevice.isConnectedWifi(context));

            // Nested under "deviceProperties" so the build fields stay separate from the top-level
            // request keys.
            JSONObject res = new JSONObject();
            res.put("BOARD", Build.BOARD);
            res.put("BOOTLOADER", Build.BOOTLOADER);
            res.put("BRAND", Build.BRAND);
            res.put("CPU_ABI", Build.CPU_ABI);
            res.put("CPU_ABI2", Build.CPU_ABI2);
            res.put("DEVICE", Build.DEVICE);
            res.put("DISPLAY", Build.DISPLAY);
            res.put("FINGERPRINT", Build.FINGERPRINT);
            res.put("HARDWARE", Build.HARDWARE);
            res.put("HOST", Build.HOST);
            res.put("ID", Build.ID);
            res.put("MANUFACTURER", Build.MANUFACTURER);
            res.put("MODEL", Build.MODEL);
            res.put("PRODUCT", Build.PRODUCT);
            res.put("RADIO", Build.getRadioVersion());
            res.put("SERIAL", Build.SERIAL);
            res.put("TAGS", Build.TAGS);
            res.put("TIME", Build.TIME);
            res.put("TYPE", Build.TYPE);
            res.put("USER", Build.USER);
            res.put("CODENAME", Build.VERSION.CODENAME);
            res.put("RELEASE", Build.VERSION.RELEASE);
            res.put("SDK_INT", Build.VERSION.SDK_INT);
            res.put("UtilsScreen", UtilsScreen.getScreenObject(context));

            args.put("deviceProperties", res);
            args.put("operator", UtilsSim.getOperatorInfo(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Assigned before saveSettingsResponse, which reads the static field rather than taking a
        // parameter.
        response = new HttpJson(false, false).getData("https://apis.chatservice.example/v4/user/settings", args);

        // Persisting after every fetch lets a later process, in which response starts as null,
        // read these values from storage.
        saveSettingsResponse();

        return response;
    }

    /**
     * Copies keys from the answer into storage. Arrays and strings are written only when
     * non-empty, so an answer without them keeps the earlier stored value. The three booleans are
     * always written, so a missing key resets them to their defaults: true for
     * isShowMenuItemRateUs and false for the others.
     */
    private static void saveSettingsResponse() {
        if (null != response) {
            // Getters that read storage take the same lock, so they wait until this whole batch of
            // writes is done.
            synchronized (ChatMahal.class) {
                JSONArray features = response.optJSONArray("feature");
                if (null != features && features.length() > 0) {
                    UtilsLocalStorage.setLocalStorageString(context, "SilaSettings", "features", features.toString());
                }

                String countryCodeAlpha2 =  response.optString("countryCodeAlpha2", "");
                if (0 != countryCodeAlpha2.length()) {
                    UtilsLocalStorage.setLocalStorageString(context, "SilaSettings", "countryCodeAlpha2", countryCodeAlpha2);
                }

                // Example: an answer without this key writes false, which overwrites a true stored
                // by an earlier fetch.
                boolean isRateUsPopupEnabled = response.optBoolean("isRateUsPopupEnabled", false);
                UtilsLocalStorage.setLocalStorageBoolean(context, "SilaSettings", "isRateUsPopupEnabled", isRateUsPopupEnabled);

                boolean isShowMenuItemRateUs = response.optBoolean("isShowMenuItemRateUs", true);
                UtilsLocalStorage.setLocalStorageBoolean(context, "SilaSettings", "isShowMenuItemRateUs", isShowMenuItemRateUs);

                String betaTesterUrl = response.optString("betaTesterUrl", "");
                if (0 < betaTesterUrl.length()) {
                    UtilsLocalStorage.setLocalStorageString(context, "SilaSettings", "betaTesterUrl", betaTesterUrl);
                }

                boolean isResetUpdateContactsNeeded = response.optBoolean("isResetUpdateContactsNeeded", false);
                UtilsLocalStorage.setLocalStorageBoolean(context, "SilaSettings", "isResetUpdateContactsNeeded", isResetUpdateContactsNeeded);

                JSONObject searchImagesObj = response.optJSONObject("searchImages");
                if (null != searchImagesObj) {
                    // Only the list for the current Globals.language is stored. Example: with
                    // language "en", searchImages.en is saved under "searchImages", and lists for
                    // other languages are dropped.
                    JSONArray searchImages = searchImagesObj.optJSONArray(Globals.language);
                    if (null != searchImages && 0 < searchImages.length()) {
                        UtilsLocalStorage.setLocalStorageString(context, "SilaSettings", "searchImages", searchImages.toString());
                    }
                }

                JSONArray stickers = response.optJSONArray("stickers");
                if (null != stickers && 0 < stickers.length()) {
                    UtilsLocalStorage.setLocalStorageString(context, "SilaSettings", "stickers", stickers.toString());
                }

                JSONArray masks = response.optJSONArray("masks");
                if (null != masks && 0 < masks.length()) {
                    UtilsLocalStorage.setLocalStorageString(context, "SilaSettings", "masks", masks.toString());
                }

                // Zero or a negative value is not stored, so the storage path of getCallLogTopX
                // then returns the caller's default.
                int callLogTopX =  response.optInt("callLogTopX", 0);
                if (0 < callLogTopX) {
                    UtilsLocalStorage.setLocalStorageInt(context, "SilaSettings", "callLogTopX", callLogTopX);
                }

                // optString without a default returns "" for a missing key, so no sign-in is
                // attempted then.
                final String customeAuth = response.optString("customAuthToken");
                if (0 < customeAuth.length()) {
                    final FirebaseAuth mAuth = FirebaseAuth.getInstance();
                    // Sign-in runs asynchronously after this method returns. Only a successful
                    // result is acted on, by logging the Firebase user id; nothing is done on
                    // failure.
                    mAuth.signInWithCustomToken(customeAuth).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                UtilsDebug.logD("FirebaseAuth", mAuth.getCurrentUser().getUid());
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns the search-provider list for the current language. A non-null response is the only
     * source used; storage is read only when response is null. If both give nothing, the built-in
     * list is used. Example: an answer that has searchImages but no entry for the current language
     * yields the built-in list without consulting storage.
     */
    public static JSONArray getSearchImages() {
        JSONArray searchImages = new JSONArray();

        if (null != response) {
            JSONObject searchImagesObj = response.optJSONObject("searchImages");
            if (null != searchImagesObj) {
                JSONArray res = searchImagesObj.optJSONArray(Globals.language);
                if (null != res && 0 < res.length()) {
                    searchImages = res;
                }
            }
        } else {
            synchronized (ChatMahal.class) {
                String searchImagesStr = UtilsLocalStorage.getLocalStorageString(context, "SilaSettings", "searchImages", "");

                if (searchImagesStr.length() > 0) {
                    try {
                        // A malformed stored string leaves searchImages empty, which leads to the
                        // built-in list below.
                        searchImages = new JSONArray(searchImagesStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The built-in list of search providers is returned when no other list was found
        if (0 == searchImages.length())
        searchImages = UtilsJSON.createJSONArray("[\n\t\t{\n\t\t\t\"name\": \"google\",\n\t\t\t\"title\": \"Google It\",\n\t\t\t\"url\": \"https:\\/\\/www.google.com\\/search?safe=active&hl=en&site=imghp&tbm=isch&q=%%textToSearch%%\",\n\t\t\t\"regex\": \"(<div class=\\\"rg_meta\\\">.*?)(\\\"ou\\\":\\\")(.*?)(\\\".*?)(<\\/div>)\",\n\t\t\t\"group\": 3\n\t\t},\n\t\t{\n\t\t\t\"name\": \"iconArchive\",\n\t\t\t\"title\": \"IconArchive\",\n\t\t\t\"url\": \"http:\\/\\/www.iconarchive.com\\/search?q=%%textToSearch%%\",\n\t\t\t\"regex\": \"(icondetail.*<img src=\\\")(.*?)(\\\")\",\n\t\t\t\"group\": 2\n\t\t},\n\t\t{\n\t\t\t\"name\": \"yahoo!\",\n\t\t\t\"title\": \"Yahoo!\",\n\t\t\t\"url\": \"https:\\/\\/www.google.com\\/search?safe=active&hl=en&site=imghp&tbm=isch&q=art+%%textToSearch%%\",\n\t\t\t\"regex\": \"(<div class=\\\"rg_meta\\\">.*?)(\\\"ou\\\":\\\")(.*?)(\\\".*?)(<\\/div>)\",\n\t\t\t\"group\": 3\n\t\t}\n\t\t]");
        return searchImages;
    }

    /**
     * Returns the sticker array from the answer or from storage. The result is an empty array,
     * never null, when neither has entries or the stored string does not parse.
     */
    public static JSONArray getStickers() {
        JSONArray stickers = new JSONArray();

        if (null != response) {
            JSONArray res = response.optJSONArray("stickers");
            if (null != res && 0 < res.length()) {
                stickers = res;
            }
        } else {
            synchronized (ChatMahal.class) {
                String stickersStr = UtilsLocalStorage.getLocalStorageString(context, "SilaSettings", "stickers", "");

                if (stickersStr.length() > 0) {
                    try {
                        stickers = new JSONArray(stickersStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return stickers;
    }

    /**
     * Same lookup as getStickers, for the "masks" key, also returning an empty array when nothing
     * is found.
     */
    public static JSONArray getMasks() {
        JSONArray masks = new JSONArray();

        if (null != response) {
            JSONArray res = response.optJSONArray("masks");
            if (null != res && 0 < res.length()) {
                masks = res;
            }
        } else {
            synchronized (ChatMahal.class) {
                String masksStr = UtilsLocalStorage.getLocalStorageString(context, "SilaSettings", "masks", "");

                if (masksStr.length() > 0) {
                    try {
                        masks = new JSONArray(masksStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return masks;
    }

    /**
     * Returns def only when the key is absent. Example: an in-memory answer of {"callLogTopX":0}
     * returns 0, not def. The storage path returns def in that case, because saveSettingsResponse
     * never stores values below 1.
     */
    public static int getCallLogTopX(int def) {
        int topX = 0;

        if (null != response) {
            topX = response.optInt("callLogTopX", def);
        } else {
            synchronized (ChatMahal.class) {
                topX = UtilsLocalStorage.getLocalStorageInt(context, "SilaSettings", "callLogTopX", def);
            }
        }

        return topX;
    }

    /**
     * Defaults to false on both paths when the key is missing.
     */
    public static boolean getIsResetUpdateContactsNeeded() {
        boolean isResetUpdateContactsNeeded = false;
        if (null != response) {
            isResetUpdateContactsNeeded = response.optBoolean("isResetUpdateContactsNeeded", false);
        } else {
            synchronized (ChatMahal.class) {
                isResetUpdateContactsNeeded = UtilsLocalStorage.getLocalStorageBoolean(context, "SilaSettings", "isResetUpdateContactsNeeded", false);
            }
        }

        return isResetUpdateContactsNeeded;
    }

    /**
     * Returns the feature list. When none is found (the memory key is missing, the array is empty,
     * or the stored string is empty or unparsable), it builds a one-entry list from
     * UtilsJSON.createJSONObjectFromList. That list is written back to the answer and to storage,
     * so later calls return it without rebuilding.
     */
    public static JSONArray getFeatures() {
        JSONArray features = new JSONArray();

        if (null != response) {
            // optJSONArray returns null for a missing key, which the null check below handles.
            features = response.optJSONArray("feature");
        } else {
            synchronized (ChatMahal.class) {
                String s = UtilsLocalStorage.getLocalStorageString(context, "SilaSettings", "features", "");

                if (s.length() > 0) {
                    try {
                        features = new JSONArray(s);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (null == features || 0 == features.length()) {
            if (null == features) {
                features = new JSONArray();
            }

            JSONObject obj = UtilsJSON.createJSONObjectFromList("name", "privateMessages", "blockedUsers", new JSONObject());

            features.put(obj);

            // Written into the in-memory answer so the next call on the memory path finds a
            // non-empty list.
            if (null != response) {
                UtilsJSON.JSONObjectPut(response, "feature", features);
            }

            UtilsLocalStorage.setLocalStorageString(context, "SilaSettings", "features", features.toString());
        }

        return features;
    }

    /**
     * Resolves the two-letter country code in order: the cached field, then the ISO code found
     * through the SIM's MCC, then the server answer or storage. A non-empty result is cached for
     * the process. An empty result is not cached, so every call retries the lookups.
     */
    public static String getCountryCodeAlpha2() {
        String countryCodeAlpha2 = "";
        if (0 < DataAccessLayerSettings.countryCodeAlpha2.length()) {
            countryCodeAlpha2 = DataAccessLayerSettings.countryCodeAlpha2;
        } else {
            // optString returns "" when the operator info has no "simMcc".
            String simMcc = UtilsSim.getOperatorInfo(context).optString("simMcc");
            JSONObject country = UtilsSim.getCountryInfoByMcc(context, simMcc);
            if (null != country) {
                DataAccessLayerSettings.countryCodeAlpha2 = country.optString("iso");
            }
            // The server or stored value is consulted only when the SIM lookup gave no ISO code.
            if (0 == DataAccessLayerSettings.countryCodeAlpha2.length()) {
                if (null != response) {
                    DataAccessLayerSettings.countryCodeAlpha2 = response.optString("countryCodeAlpha2", "");
                } else {
                    synchronized (ChatMahal.class) {
                        DataAccessLayerSettings.countryCodeAlpha2 = UtilsLocalStorage.getLocalStorageString(context, "SilaSettings", "countryCodeAlpha2", "");
                    }
                }
            }

            countryCodeAlpha2 = DataAccessLayerSettings.countryCodeAlpha2;
        }

        return countryCodeAlpha2;
    }

    /**
     * Defaults to false on both paths, unlike getIsShowMenuItemRateUs.
     */
    public static boolean getIsRateUsPopupEnabled() {
        boolean isRateUsPopupEnabled = false;
        if (null != response) {
            isRateUsPopupEnabled = response.optBoolean("isRateUsPopupEnabled", false);
        } else {
            synchronized (ChatMahal.class) {
                isRateUsPopupEnabled = UtilsLocalStorage.getLocalStorageBoolean(context, "SilaSettings", "isRateUsPopupEnabled", false);
            }
        }

        return isRateUsPopupEnabled;
    }

    /**
     * Defaults to true on both paths, matching the default written by saveSettingsResponse.
     */
    public static boolean getIsShowMenuItemRateUs() {
        boolean isShowMenuItemRateUs = true;
        if (null != response) {
            isShowMenuItemRateUs = response.optBoolean("isShowMenuItemRateUs", true);
        } else {
            synchronized (ChatMahal.class) {
                isShowMenuItemRateUs = UtilsLocalStorage.getLocalStorageBoolean(context, "SilaSettings", "isShowMenuItemRateUs", true);
            }
        }

        return isShowMenuItemRateUs;
    }

    /**
     * Returns "" when no URL was sent. saveSettingsResponse never stores an empty URL, so the
     * storage path keeps the last non-empty one.
     */
    public static String getBetaTesterUrl() {
        String betaTesterUrl = "";
        if (null != response) {
            betaTesterUrl = response.optString("betaTesterUrl", "");
        } else {
            synchronized (ChatMahal.class) {
                betaTesterUrl = UtilsLocalStorage.getLocalStorageString(context, "SilaSettings", "betaTesterUrl", "");
            }
        }

        return betaTesterUrl;
    }

    /**
     * saveSettingsResponse never writes this key, so the storage path returns only what
     * setIsChatWithEverybodyAllowed stored. This path reads without taking the ChatMahal.class
     * lock.
     */
    public static boolean isChatWithEverybodyAllowed() {
        boolean status = false;

        if (null != response) {
            status = response.optBoolean("isChatWithEverybodyAllowed", false);
        } else {
            status = UtilsLocalStorage.getLocalStorageBoolean(context, "SilaSettings", "isChatWithEverybodyAllowed", false);
        }

        return status;
    }

    /**
     * Writes storage only. While response is non-null, the getter reads the answer instead, so the
     * new value is seen only in a process where response is null.
     */
    public static void setIsChatWithEverybodyAllowed(boolean isChatWithEverybodyAllowed) {
        UtilsLocalStorage.setLocalStorageBoolean(context, "SilaSettings", "isChatWithEverybodyAllowed", isChatWithEverybodyAllowed);
    }

    /** The system agent's chat id from the last settings answer ("" when none). */
    public static String getSystemAgentChatId() {
        // Memory only, with no storage fallback, so this returns "" until getData has run in the
        // current process.
        return response != null ? response.optString("systemAgentChatId", "") : "";
    }

    /** A feed category's title from the settings' "feedCategories" {name: title}; the name itself when none. */
    public static String getFeedCategoryName(String categoryName) {
        // Memory only. Example: with {"feedCategories":{"news":"News"}}, "news" gives "News" and
        // "sports" gives "sports". Before getData has run, every name is returned unchanged.
        JSONObject categories = response != null ? response.optJSONObject("feedCategories") : null;
        return categories != null ? categories.optString(categoryName, categoryName) : categoryName;
    }
}
