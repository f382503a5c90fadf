/*
 * Static SDK entry point that holds process-wide state: the API key, a stored per-install user ID,
 * the host package name, the provider authority and an optional InputMethodService. init must run
 * once before any request, and destroy clears most of this state so init can run again. createGug
 * sends a sentence to DataAccess with an apikey header and user and package parameters. autoResult
 * picks one media URL from a result using the configuration detected for the target package,
 * converts it to a local URI through FileUtils if needed, and passes it to KeyboardResultCallback.
 * createGugAndAutoResult chains the two, starting from the keyboard's text.
 */
package com.lannorex.guggysdk.bll;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.inputmethodservice.InputMethodService;
import android.util.Log;

import com.lannorex.guggysdk.autoresult.LannorexAutoDetect;
import com.lannorex.guggysdk.autoresult.KeyboardRequestConfiguration;
import com.lannorex.guggysdk.autoresult.KeyboardResultCallback;
import com.lannorex.guggysdk.autoresult.KeyboardRetrieveTextCallback;
import com.lannorex.guggysdk.autoresult.RequestConfiguration;
import com.lannorex.guggysdk.consts.FileFormatEnum;
import com.lannorex.guggysdk.consts.RequestType;
import com.lannorex.guggysdk.consts.URIMode;
import com.lannorex.guggysdk.contentprovider.LannorexProvider;
import com.lannorex.guggysdk.dataaccess.AnimatedMediaResult;
import com.lannorex.guggysdk.dataaccess.DataAccess;
import com.lannorex.guggysdk.dataaccess.GifResult;
import com.lannorex.guggysdk.dataaccess.LannorexResult;
import com.lannorex.guggysdk.dataaccess.MediaContainer;
import com.lannorex.guggysdk.dataaccess.StickerMediaResult;
import com.lannorex.guggysdk.dataaccess.StickerResult;
import com.lannorex.guggysdk.dataaccess.ThumbnailResult;
import com.lannorex.guggysdk.interfaces.ICallback;
import com.lannorex.guggysdk.interfaces.IErrorCallback;
import com.lannorex.guggysdk.util.FileUtils;
import com.lannorex.guggysdk.util.NetUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class Lannorex {

    public static final String TAG = "LANNOREX";
    public static final int TIMEOUT = 12000;
    public static final String SHARED_PREF_NAME = "GUGGYSDK";
    /**
     * Key under which the generated user ID is kept in the SDK's private preferences file.
     */
    public static final String UUID_SHARED_PREF = "uuid";

    /**
     * Set by init and cleared by destroy, so a second init without destroy throws.
     */
    private static boolean initialized = false;
    private static String apiKey, contentProviderAuthority, customerPackageName;
    private static String uuid;
    private static String debounceId;
    /**
     * Set only through the three-argument init. Without it, createGugAndAutoResult throws and the
     * paste handlers insert nothing.
     */
    private static InputMethodService keyboard;

    /**
     * The flag is set before any other work, so a repeated call throws even if an earlier call
     * failed partway through.
     */
    public static void init(String _apikey, Context context) {
        if (Lannorex.initialized)
            throw new IllegalStateException("Lannorex was already initialized");

        Lannorex.initialized = true;

        SharedPreferences sp = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        String _uuid = sp.getString(UUID_SHARED_PREF, null); //check if we already got a UUID stored in prefs, if yes take it.

        // The ID is created once per install as the API key, an underscore and a random UUID, for
        // example "abc_" plus the UUID for key "abc". Later inits reuse it even if the key
        // changes.
        if (_uuid == null) { //we dont have a UUID yet
            SharedPreferences.Editor edit = sp.edit();
            _uuid = _apikey + "_" + UUID.randomUUID().toString(); //generate a new UUID
            edit.putString(UUID_SHARED_PREF, _uuid);
            // apply writes asynchronously, but the value is used from memory straight away, so
            // nothing waits for the write.
            edit.apply();
        }

        Lannorex.uuid = _uuid;
        Lannorex.apiKey = _apikey;

        // Default for the androidPackageName request parameter.
        customerPackageName = context.getPackageName();

        NetUtils.init(context);

        // The authority comes from the manifest entry for LannorexProvider. Without one, it stays
        // null and init still completes, only logging a warning.
        try {
            PackageManager packageManager = context.getPackageManager();
            ProviderInfo providerInfo = packageManager.getProviderInfo(new ComponentName(context, LannorexProvider.class.getName()), 0);
            contentProviderAuthority = providerInfo.authority;
        } catch (PackageManager.NameNotFoundException e) {
            String warnKeyboard = "";
            // The extra text is added only when a keyboard was stored before init, as the
            // three-argument overload does.
            if (Lannorex.keyboard != null)
                warnKeyboard = "Some auto detected apps will not function correctly";

            Log.w(TAG, "No LannorexProvider has been declared in manifest." + warnKeyboard);
        }
    }

    /**
     * The keyboard is stored before delegating so that init's provider warning can see it. It
     * stays assigned even if init then throws because of a second initialization.
     */
    public static void init(String _apikey, InputMethodService _keyboard, Context context) {
        keyboard = _keyboard;
        init(_apikey, context);
    }

    /**
     * uuid and customerPackageName are kept, and the next init reads the uuid from preferences
     * again anyway.
     */
    public static void destroy() {
        Lannorex.keyboard = null;
        Lannorex.initialized = false;
        Lannorex.contentProviderAuthority = null;
        Lannorex.apiKey = null;

        NetUtils.destroy();
    }

    /**
     * Both checks throw on the calling thread before any request is sent. The result always uses
     * index 0.
     */
    public static void createGugAndAutoResult(final RequestType requestType, final IErrorCallback errorCallback) {
        if (!initialized) {
            throw new IllegalStateException("Lannorex has not been initialized!");
        }

        if (keyboard == null) {
            throw new IllegalStateException("No InputMethodService has been defined!");
        }

        String sentence = new KeyboardRetrieveTextCallback().getText();
        createGug(sentence, new ICallback<LannorexResult>() {
            @Override
            public void onComplete(LannorexResult result) {
                // Here detection only supplies the package name, and autoResult detects the full
                // configuration again from that name.
                KeyboardRequestConfiguration configuration = LannorexAutoDetect.getConfig(Lannorex.getKeyboard());
                Lannorex.autoResult(result, configuration.getPackageName(), requestType, 0, Lannorex.getKeyboard().getApplicationContext(), errorCallback);
            }

            @Override
            public void onError(Exception e) {
                Log.e("createGug error", String.format("%s", e.getMessage()));
                if (errorCallback != null)
                    errorCallback.onError(e);
            }
        });
    }

    /**
     * Requires init but no keyboard. The result or error reaches the callback through DataAccess.
     */
    public static void createGug(String sentence, final ICallback<LannorexResult> callback) {
        if (!initialized) {
            throw new IllegalStateException("Lannorex has not been initialized!");
        }

        HashMap<String, String> headers = generateHeaders();
        // A null configuration makes generateParams always send the host app's package name here.
        HashMap<String, Object> parameters = generateParams(sentence, null);

        DataAccess.createGug(sentence, callback, headers, parameters);
    }

    public static void autoResult(LannorexResult lannorex, String packageName, RequestType requestType, Context context, IErrorCallback errorCallback) {
        autoResult(lannorex, packageName, requestType, 0, context, errorCallback);
    }

    /**
     * index selects one animated result or sticker, so an out-of-range index throws from
     * ArrayList.get. Unlike createGug, this method does not check initialization.
     */
    public static void autoResult(final LannorexResult lannorex, String packageName, RequestType requestType, int index, final Context context, final IErrorCallback errorCallback) {
        final KeyboardRequestConfiguration config = LannorexAutoDetect.getConfig(packageName);

        FileFormatEnum fileFormat = null;
        String url;
        final String thumbUrl;
        // Animated results take the thumbnail's original URL as the thumbnail. The media is the
        // low-quality or original GIF, chosen by the profile, or the MP4 original for any other
        // format.
        if (requestType.equals(RequestType.Animated)) {
            ArrayList<AnimatedMediaResult> animatedResult = lannorex.getAnimated();
            AnimatedMediaResult gifResult = animatedResult.get(index);
            ThumbnailResult thumbnail = gifResult.getThumbnail();
            MediaContainer original = thumbnail.getOriginal();
            thumbUrl = original.getUrl();

            MediaContainer media = null;
            if (config.getFileFormatAnimated().equals(FileFormatEnum.GIF)) {
                fileFormat = FileFormatEnum.GIF;
                GifResult gif = gifResult.getGif();

                switch (config.getAnimatedProfile()) {
                    case LOWQUALITY:
                        media = gif.getLowQuality();
                        break;
                    case ORIGINAL:
                        media = gif.getOriginal();
                        break;
                }
            } else {
                // On this path fileFormat stays null when it is handed to FileUtils.
                media = gifResult.getMp4().getOriginal();
            }

            url = media.getUrl();
        } else {
            ArrayList<StickerMediaResult> stickers = lannorex.getSticker();
            StickerMediaResult sticker = stickers.get(index);

            StickerResult stickerMedia = null;
            // Any sticker format other than PNG falls back to WEBP.
            if (config.getFileFormatSticker().equals(FileFormatEnum.PNG)) {
                stickerMedia = sticker.getPng();
                fileFormat = FileFormatEnum.PNG;
            } else {
                stickerMedia = sticker.getWebp();
                fileFormat = FileFormatEnum.WEBP;
            }

            MediaContainer media = null;
            switch (config.getStickerProfile()) {
                case HIRES:
                    media = stickerMedia.getHires();
                    break;
                case ORIGINAL:
                    media = stickerMedia.getOriginal();
                    break;
            }

            url = media.getUrl();
            // Stickers have no separate thumbnail, so the chosen media URL doubles as the
            // thumbnail.
            thumbUrl = url;
        }

        // Remote mode delivers the URL synchronously. Other modes deliver it later, from
        // FileUtils' callback, and only those can report an error to errorCallback.
        if (config.getUriMode() == URIMode.Remote) {
            KeyboardResultCallback keyboardResultCallback = new KeyboardResultCallback();
            keyboardResultCallback.onComplete(url, thumbUrl, config, context);
        } else {
            FileUtils.remoteURIToLocalURI(url, config.getUriMode(), fileFormat, context, new ICallback<String>() {
                @Override
                public void onComplete(String result) {
                    KeyboardResultCallback keyboardResultCallback = new KeyboardResultCallback();
                    // Only the media URL is converted; the thumbnail stays the remote URL.
                    keyboardResultCallback.onComplete(result, thumbUrl, config, context);
                }

                @Override
                public void onError(Exception e) {
                    Log.e("getLocalURI", String.format("%s", e.getMessage()));
                    if (errorCallback != null)
                        errorCallback.onError(e);
                }
            });
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }

    private static HashMap<String, String> generateHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        // The value is null after destroy.
        headers.put("apikey", apiKey);
        return headers;
    }

    /**
     * The package is overridden only when a configuration is given and a keyboard is set, and the
     * configuration is then cast to KeyboardRequestConfiguration. createGug passes null, so it
     * falls back to the host package.
     */
    private static HashMap<String, Object> generateParams(String sentence, RequestConfiguration config) {
        String _package = customerPackageName;
        if (config != null && keyboard != null) {
            KeyboardRequestConfiguration keyboardConf = (KeyboardRequestConfiguration) config;
            _package = keyboardConf.getPackageName();
        }

        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("sentence", sentence);
        // The per-install ID read or generated in init, which destroy does not clear.
        parameters.put("userId", uuid);
        parameters.put("androidPackageName", _package);
        parameters.put("platform", "android");
        return parameters;
    }

    public static InputMethodService getKeyboard() {
        return keyboard;
    }

    /**
     * Null until init finds LannorexProvider in the manifest, and again after destroy.
     */
    public static String getContentProviderAuthority() {
        return contentProviderAuthority;
    }
}
