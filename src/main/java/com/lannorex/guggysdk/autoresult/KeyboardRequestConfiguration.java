/*
 * Holds the per-app settings for delivering a keyboard result: the animated and sticker file
 * formats and profiles, the URI mode, the handler class to run and the target package. Each setter
 * stores its value and returns the same instance, so calls can be chained as in the
 * LannorexAutoDetect tables. Nothing is validated, and any field that is never set stays null.
 */
package com.lannorex.guggysdk.autoresult;

import com.lannorex.guggysdk.autoresult.handlers.IResultHandler;
import com.lannorex.guggysdk.consts.FileFormatEnum;
import com.lannorex.guggysdk.consts.ProfileEnum;
import com.lannorex.guggysdk.consts.URIMode;

/**
 * Extends the empty generic base, passing its own type as the type argument.
 */
public class KeyboardRequestConfiguration  extends RequestConfiguration<KeyboardRequestConfiguration>{
    private FileFormatEnum fileFormatAnimated;
    private FileFormatEnum fileFormatSticker;
    private ProfileEnum animatedProfile;
    private ProfileEnum stickerProfile;
    private URIMode uriMode;
    /**
     * This holds a class, not an instance. KeyboardResultCallback builds a new handler from it by
     * reflection for each result, so the class needs an accessible no-argument constructor.
     */
    private Class<? extends IResultHandler> handler;
    private String packageName;

    public KeyboardRequestConfiguration setHandler(Class<? extends IResultHandler> handler) {
        this.handler = handler;
        return this;
    }

    /**
     * Left null in the fallback config from LannorexAutoDetect.getConfig.
     */
    public KeyboardRequestConfiguration setPackageName(String s) {
        this.packageName = s;
        return this;
    }

    public String getPackageName() {
        return packageName;
    }

    public KeyboardRequestConfiguration setURIMode(URIMode uriMode) {
        this.uriMode = uriMode;
        return this;
    }

    public URIMode getUriMode() {
        return this.uriMode;
    }

    public Class<? extends IResultHandler> getHandler() {
        return this.handler;
    }

    public KeyboardRequestConfiguration setAnimatedFormat(FileFormatEnum f) {
        this.fileFormatAnimated = f;
        return this;
    }

    public KeyboardRequestConfiguration setAnimatedProfile(ProfileEnum p) {
        this.animatedProfile = p;
        return this;
    }

    public KeyboardRequestConfiguration setStickerFormat(FileFormatEnum f) {
        this.fileFormatSticker = f;
        return this;
    }

    public KeyboardRequestConfiguration setStickerProfile(ProfileEnum p) {
        this.stickerProfile = p;
        return this;
    }

    public FileFormatEnum getFileFormatAnimated() {
        return this.fileFormatAnimated;
    }

    public FileFormatEnum getFileFormatSticker() {
        return this.fileFormatSticker;
    }

    public ProfileEnum getAnimatedProfile() {
        return this.animatedProfile;
    }

    public ProfileEnum getStickerProfile() {
        return this.stickerProfile;
    }

    /**
     * Returns the same field as getFileFormatAnimated, so either accessor can be used.
     */
    public FileFormatEnum fileFormatAnimated() {
        return this.fileFormatAnimated;
    }

    /**
     * Returns the same value as getFileFormatSticker.
     */
    public FileFormatEnum fileFormatSticker() {
        return this.fileFormatSticker;
    }
}
