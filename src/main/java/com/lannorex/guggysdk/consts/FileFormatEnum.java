/*
 * Lists the media formats the SDK handles; toString returns each one's lowercase extension, such
 * as gif.
 */
package com.lannorex.guggysdk.consts;

public enum FileFormatEnum {
    MP4("mp4"),
    GIF("gif"),
    PNG("png"),
    WEBP("webp");

    private final String format;

    FileFormatEnum(String str) {
        this.format = str;
    }

    @Override
    public String toString() {
        return format;
    }
}
