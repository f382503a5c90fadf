/*
 * Stores the chosen theme as a style resource ID under "settings"/"theme" and applies it to a
 * context, falling back to the default style when nothing is stored.
 */
package com.nordero.chat.Utils;

import android.content.Context;

import com.nordero.chat.R;

public class UtilsTheme {

    static String TAG = "UtilsTheme";

    public enum ThemeName {
        RED(R.style.AppThemeRed), GREEN(R.style.AppThemeGreen), BLUE(R.style.AppThemeBlue),
        PURPLE(R.style.AppThemePurple), YELLOW(R.style.AppThemeYellow), GREY(R.style.AppThemeGrey),
        DEFAULT(R.style.AppTheme), WHITE_GREY(R.style.AppThemeWhiteGrey);

        private final int value;

        ThemeName(int value) {
            this.value = value;
        }

        public int getIntValue() {
            return value;
        }

        /**
         * Linear reverse lookup from a style ID; returns null when no constant matches.
         */
        public static ThemeName getEnum(int value) {
            for (ThemeName theme: ThemeName.values()) {
                if (theme.getIntValue() == value) {
                    return theme;
                }
            }
            return null;
        }
    }

    public static void saveTheme(Context context, ThemeName theme) {
        UtilsLocalStorage.setLocalStorageInt(context, "settings", "theme", theme.getIntValue());
    }

    /**
     * Must run before the context inflates its views for the style to take effect.
     */
    public static void loadTheme(Context context) {
        int theme = UtilsLocalStorage.getLocalStorageInt(context, "settings", "theme", ThemeName.DEFAULT.getIntValue());
        context.setTheme(theme);
    }
}
