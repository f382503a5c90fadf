/*
 * Clickable text span with configurable colors, bold and underline, which switches to a pressed
 * color pair while its pressed flag is set. It stores the CustomSpan match, replacement and range
 * values without acting on them. Subclasses supply the click handling required by ClickableSpan
 * and a long-click handler.
 */
package com.nordero.chat.Misc;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public abstract class CustomSpanClickable extends ClickableSpan implements CustomSpan {
    private String matchString;
    private String replaceString;
    private int replaceStart;
    private int replaceEnd;

    private int colorForeground;
    private int colorForegroundPressed;
    private int colorBackground;
    private int colorBackgroundPressed;
    private boolean isBold;
    private boolean isUnderline;
    private boolean isPressed;

    public CustomSpanClickable(int colorForeground, int colorForegroundPressed, int colorBackground, int colorBackgroundPressed, boolean isBold, boolean isUnderline) {

        this.colorForeground = colorForeground;
        this.colorForegroundPressed = colorForegroundPressed;
        this.colorBackground = colorBackground;
        this.colorBackgroundPressed = colorBackgroundPressed;
        this.isBold = isBold;
        this.isUnderline = isUnderline;
        isPressed = false;
    }

    /**
     * Only changes how the next draw looks; the text view must redraw before the change shows.
     */
    public void setPressed(boolean isPressed) {
        this.isPressed = isPressed;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The base call runs first, so the settings below replace whatever link styling it
        // applied.
        super.updateDrawState(ds);
        ds.setUnderlineText(isUnderline);
        ds.setFakeBoldText(isBold);

        if (isPressed) {

            // Background and foreground switch together, picking one of the two fixed color pairs.
            ds.bgColor = colorBackgroundPressed;
            ds.setColor(colorForegroundPressed);

        } else {

            ds.bgColor = colorBackground;
            ds.setColor(colorForeground);
        }
    }

    @Override
    public void setMatchString(String value) {
        matchString = value;
    }

    @Override
    public void setReplaceString(String value) {
        replaceString = value;
    }

    @Override
    public void setReplaceStart(int value) {
        replaceStart = value;
    }

    @Override
    public void setReplaceEnd(int value) {
        replaceEnd = value;
    }

    @Override
    public String getMatchString() {
        return (matchString);
    }

    @Override
    public String getReplaceString() {
        return (replaceString);
    }

    @Override
    public int getReplaceStart() {
        return (replaceStart);
    }

    @Override
    public int getReplaceEnd() {
        return (replaceEnd);
    }

    /**
     * ClickableSpan has no long-click hook of its own, so whatever detects long presses on the
     * text must call this.
     */
    public abstract void onLongClick(View view);
}
