/*
 * Maps the package name of the app that owns the current text field to a
 * KeyboardRequestConfiguration. The configuration tells the keyboard which formats and profiles to
 * request, how to expose the result and which handler delivers it. A static map, filled once when
 * the class loads, holds one preset per known package. getConfig reads the editor's package from
 * the InputMethodService, lowercases it and looks it up, or builds a fresh fallback when the name
 * is null or unknown. Presets are shared instances returned on every lookup, so changing one
 * through its setters changes it for all later callers.
 */
package com.lannorex.guggysdk.autoresult;

import android.inputmethodservice.InputMethodService;

import com.lannorex.guggysdk.autoresult.handlers.FacebookKatanaHandler;
import com.lannorex.guggysdk.autoresult.handlers.KikResultHandler;
import com.lannorex.guggysdk.autoresult.handlers.PasteURLHandler;
import com.lannorex.guggysdk.autoresult.handlers.ShareIntentHandlerMultiple;
import com.lannorex.guggysdk.autoresult.handlers.ShareIntentHandlerSingle;
import com.lannorex.guggysdk.autoresult.handlers.SnapchatResultHandler;
import com.lannorex.guggysdk.consts.FileFormatEnum;
import com.lannorex.guggysdk.consts.ProfileEnum;
import com.lannorex.guggysdk.consts.URIMode;

import java.util.HashMap;

public class LannorexAutoDetect {
    /**
     * The map is declared with the base type, so getConfig must cast entries back. Every value put
     * below is a KeyboardRequestConfiguration, which keeps that cast from failing. Every key is
     * lowercase and equals its entry's own package name.
     */
    private static HashMap<String, RequestConfiguration<KeyboardRequestConfiguration>> config = new HashMap<>();
    static {
        // Nineteen presets follow. The sticker profile is ORIGINAL in every one, and animated GIF
        // always pairs with LOWQUALITY while animated MP4 pairs with ORIGINAL. HashMap.put
        // replaces an existing key, so a repeated key would keep only the later preset. This first
        // entry is the only one that uses the multiple-item share handler.
        config.put("com.whatsapp", new KeyboardRequestConfiguration()
                .setHandler(ShareIntentHandlerMultiple.class)
                .setAnimatedFormat(FileFormatEnum.GIF)
                .setStickerFormat(FileFormatEnum.PNG)
                .setAnimatedProfile(ProfileEnum.LOWQUALITY)
                .setStickerProfile(ProfileEnum.ORIGINAL)
                .setURIMode(URIMode.LocalContentProvider)
                .setPackageName("com.whatsapp"));
        // Uses Remote URIs with PasteURLHandler, the same settings as the fallback at the end of
        // getConfig but with the package name filled in.
        config.put("com.android.chrome", new KeyboardRequestConfiguration()
                .setAnimatedFormat(FileFormatEnum.GIF)
                .setStickerFormat(FileFormatEnum.PNG)
                .setAnimatedProfile(ProfileEnum.LOWQUALITY)
                .setStickerProfile(ProfileEnum.ORIGINAL)
                .setURIMode(URIMode.Remote)
                .setHandler(PasteURLHandler.class)
                .setPackageName("com.android.chrome"));
        // Requests MP4 animated results at ORIGINAL quality, writes them to a local file and sends
        // them with the single-item share handler.
        config.put("com.tencent.mm", new KeyboardRequestConfiguration() //WeChat
                .setAnimatedFormat(FileFormatEnum.MP4)
                .setStickerFormat(FileFormatEnum.PNG)
                .setAnimatedProfile(ProfileEnum.ORIGINAL)
                .setStickerProfile(ProfileEnum.ORIGINAL)
                .setURIMode(URIMode.LocalFile)
                .setHandler(ShareIntentHandlerSingle.class)
                .setPackageName("com.tencent.mm"));
        // Requests GIF at LOWQUALITY, offered through LocalContentProvider URIs with the
        // single-item share handler.
        config.put("org.telegram.messenger", new KeyboardRequestConfiguration() //Telegram
                .setAnimatedFormat(FileFormatEnum.GIF)
                .setStickerFormat(FileFormatEnum.PNG)
                .setAnimatedProfile(ProfileEnum.LOWQUALITY)
                .setStickerProfile(ProfileEnum.ORIGINAL)
                .setURIMode(URIMode.LocalContentProvider)
                .setHandler(ShareIntentHandlerSingle.class)
                .setPackageName("org.telegram.messenger"));
        // This is the only preset that asks for WEBP stickers instead of PNG.
        config.put("com.twitter.android", new KeyboardRequestConfiguration() //Twitter
                .setAnimatedFormat(FileFormatEnum.GIF)
                .setStickerFormat(FileFormatEnum.WEBP)
                .setAnimatedProfile(ProfileEnum.LOWQUALITY)
                .setStickerProfile(ProfileEnum.ORIGINAL)
                .setURIMode(URIMode.LocalFile)
                .setHandler(ShareIntentHandlerSingle.class)
                .setPackageName("com.twitter.android"));
        // Uses Remote mode with its own result handler instead of pasting the URL. It is one of
        // only two Remote presets that do not use PasteURLHandler; the other is the
        // com.facebook.katana entry.
        config.put("kik.android", new KeyboardRequestConfiguration() //Kik
                .setAnimatedFormat(FileFormatEnum.MP4)
                .setStickerFormat(FileFormatEnum.PNG)
                .setAnimatedProfile(ProfileEnum.ORIGINAL)
                .setStickerProfile(ProfileEnum.ORIGINAL)
                .setURIMode(URIMode.Remote)
                .setHandler(KikResultHandler.class)
                .setPackageName("kik.android"));
        // Every LocalFile preset in this table uses ShareIntentHandlerSingle.
        config.put("jp.naver.line.android", new KeyboardRequestConfiguration() //Line
                .setAnimatedFormat(FileFormatEnum.GIF)
                .setStickerFormat(FileFormatEnum.PNG)
                .setAnimatedProfile(ProfileEnum.LOWQUALITY)
                .setStickerProfile(ProfileEnum.ORIGINAL)
                .setURIMode(URIMode.LocalFile)
                .setHandler(ShareIntentHandlerSingle.class)
                .setPackageName("jp.naver.line.android"));
        // Requests MP4 at ORIGINAL, yet delivers it by pasting a remote URL rather than sharing a
        // file.
        config.put("com.sgiggle.production", new KeyboardRequestConfiguration() //Tango
                .setAnimatedFormat(FileFormatEnum.MP4)
                .setStickerFormat(FileFormatEnum.PNG)
                .setAnimatedProfile(ProfileEnum.ORIGINAL)
                .setStickerProfile(ProfileEnum.ORIGINAL)
                .setURIMode(URIMode.Remote)
                .setHandler(PasteURLHandler.class)
                .setPackageName("com.sgiggle.production"));
        config.put("com.viber.voip", new KeyboardRequestConfiguration() //Viber
                .setAnimatedFormat(FileFormatEnum.GIF)
                .setStickerFormat(FileFormatEnum.PNG)
                .setAnimatedProfile(ProfileEnum.LOWQUALITY)
                .setStickerProfile(ProfileEnum.ORIGINAL)
                .setURIMode(URIMode.LocalFile)
                .setHandler(ShareIntentHandlerSingle.class)
                .setPackageName("com.viber.voip"));
        // Has the same settings as the jp.naver.line.android and com.viber.voip presets, apart
        // from the package name.
        config.put("com.kakao.talk", new KeyboardRequestConfiguration() //Kakao
                .setAnimatedFormat(FileFormatEnum.GIF)
                .setStickerFormat(FileFormatEnum.PNG)
                .setAnimatedProfile(ProfileEnum.LOWQUALITY)
                .setStickerProfile(ProfileEnum.ORIGINAL)
                .setURIMode(URIMode.LocalFile)
                .setHandler(ShareIntentHandlerSingle.class)
                .setPackageName("com.kakao.talk"));
        // Uses LocalContentProvider URIs with a dedicated handler instead of a share intent.
        config.put("com.snapchat.android", new KeyboardRequestConfiguration() //Snapchat
                .setAnimatedFormat(FileFormatEnum.GIF)
                .setStickerFormat(FileFormatEnum.PNG)
                .setAnimatedProfile(ProfileEnum.LOWQUALITY)
                .setStickerProfile(ProfileEnum.ORIGINAL)
                .setURIMode(URIMode.LocalContentProvider)
                .setHandler(SnapchatResultHandler.class)
                .setPackageName("com.snapchat.android"));
        config.put("com.vkontakte.android", new KeyboardRequestConfiguration() //VK
                .setAnimatedFormat(FileFormatEnum.MP4)
                .setStickerFormat(FileFormatEnum.PNG)
                .setAnimatedProfile(ProfileEnum.ORIGINAL)
                .setStickerProfile(ProfileEnum.ORIGINAL)
                .setURIMode(URIMode.Remote)
                .setHandler(PasteURLHandler.class)
                .setPackageName("com.vkontakte.android"));
        config.put("com.skype.raider", new KeyboardRequestConfiguration() //Skype
                .setAnimatedFormat(FileFormatEnum.GIF)
                .setStickerFormat(FileFormatEnum.PNG)
                .setAnimatedProfile(ProfileEnum.LOWQUALITY)
                .setStickerProfile(ProfileEnum.ORIGINAL)
                .setURIMode(URIMode.Remote)
                .setHandler(PasteURLHandler.class)
                .setPackageName("com.skype.raider"));
        config.put("com.facebook.orca", new KeyboardRequestConfiguration() //Facebook Messenger
                .setAnimatedFormat(FileFormatEnum.GIF)
                .setStickerFormat(FileFormatEnum.PNG)
                .setAnimatedProfile(ProfileEnum.LOWQUALITY)
                .setStickerProfile(ProfileEnum.ORIGINAL)
                .setURIMode(URIMode.LocalContentProvider)
                .setHandler(ShareIntentHandlerSingle.class)
                .setPackageName("com.facebook.orca"));
        // Uses Remote mode with its own handler instead of PasteURLHandler.
        config.put("com.facebook.katana", new KeyboardRequestConfiguration() //Facebook
                .setAnimatedFormat(FileFormatEnum.GIF)
                .setStickerFormat(FileFormatEnum.PNG)
                .setAnimatedProfile(ProfileEnum.LOWQUALITY)
                .setStickerProfile(ProfileEnum.ORIGINAL)
                .setURIMode(URIMode.Remote)
                .setHandler(FacebookKatanaHandler.class)
                .setPackageName("com.facebook.katana"));
        config.put("com.slack", new KeyboardRequestConfiguration() //Slack
                .setAnimatedFormat(FileFormatEnum.GIF)
                .setStickerFormat(FileFormatEnum.PNG)
                .setAnimatedProfile(ProfileEnum.LOWQUALITY)
                .setStickerProfile(ProfileEnum.ORIGINAL)
                .setURIMode(URIMode.Remote) //paste url
                .setHandler(PasteURLHandler.class)
                .setPackageName("com.slack"));
        config.put("com.google.android.gm", new KeyboardRequestConfiguration()  //Gmail
                .setAnimatedFormat(FileFormatEnum.GIF)
                .setStickerFormat(FileFormatEnum.PNG)
                .setAnimatedProfile(ProfileEnum.LOWQUALITY)
                .setStickerProfile(ProfileEnum.ORIGINAL)
                .setURIMode(URIMode.Remote) //paste url
                .setHandler(PasteURLHandler.class)
                .setPackageName("com.google.android.gm"));
        config.put("com.google.android.apps.inbox", new KeyboardRequestConfiguration() //GMail Inbox
                .setAnimatedFormat(FileFormatEnum.GIF)
                .setStickerFormat(FileFormatEnum.PNG)
                .setAnimatedProfile(ProfileEnum.LOWQUALITY)
                .setStickerProfile(ProfileEnum.ORIGINAL)
                .setURIMode(URIMode.Remote) //paste url
                .setHandler(PasteURLHandler.class)
                .setPackageName("com.google.android.apps.inbox"));
        // Matches the com.facebook.orca and org.telegram.messenger presets except for the package
        // name.
        config.put("com.google.android.apps.fireball", new KeyboardRequestConfiguration() //Google Allo
                .setAnimatedFormat(FileFormatEnum.GIF)
                .setStickerFormat(FileFormatEnum.PNG)
                .setAnimatedProfile(ProfileEnum.LOWQUALITY)
                .setStickerProfile(ProfileEnum.ORIGINAL)
                .setURIMode(URIMode.LocalContentProvider)
                .setHandler(ShareIntentHandlerSingle.class)
                .setPackageName("com.google.android.apps.fireball"));
    }

    /**
     * Get Configuration for the package of the current input editor
     * @param inputMethodService the keyboard service
     * @return the matching configuration, or the default one
     */
    public static KeyboardRequestConfiguration getConfig(InputMethodService inputMethodService) {
        // Reads the EditorInfo of the field currently bound to the keyboard. A null packageName
        // falls through to the fallback configuration in the overload below.
        String lannorexId = inputMethodService.getCurrentInputEditorInfo().packageName;
        return getConfig(lannorexId);
    }
    /**
     * Get Configuration for a package name
     * @param lannorexId the package name of the target app
     * @return the matching configuration, or the default one
     */
    public static KeyboardRequestConfiguration getConfig(String lannorexId) {
        if (lannorexId != null) {
            // Lowercasing lets a name that differs only in case, for example "COM.SLACK", find the
            // lowercase key "com.slack".
            KeyboardRequestConfiguration t = (KeyboardRequestConfiguration) config.get(lannorexId.toLowerCase());
            if (t != null) {
                // Returns the stored preset itself, not a copy.
                return t;
            }
        }

        // The fallback is built fresh on each call, so a caller can change it without affecting
        // anyone else. It matches the com.android.chrome preset except that no package name is
        // set.
        return new KeyboardRequestConfiguration()
                .setAnimatedProfile(ProfileEnum.LOWQUALITY)
                .setStickerProfile(ProfileEnum.ORIGINAL)
                .setAnimatedFormat(FileFormatEnum.GIF)
                .setStickerFormat(FileFormatEnum.PNG)
                .setURIMode(URIMode.Remote)
                .setHandler(PasteURLHandler.class);
    }
}
