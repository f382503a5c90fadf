package com.nordero.chat.Misc;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * Image span, used for emoji, that keeps padding around the drawable and carries the matched and
 * replacing text like the other CustomSpan types. The drawable's bounds must be set before the
 * span is laid out.
 */
public class CustomSpanImage extends ImageSpan implements CustomSpan {
    private String matchString;
    private String replaceString;
    private int replaceStart;
    private int replaceEnd;

    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;

    public CustomSpanImage(Drawable drawable) {
        super(drawable, ALIGN_BOTTOM);
    }

    /**
     * Values are in pixels. Left and right widen the span, top and bottom raise the line height.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Rect bounds = getDrawable().getBounds();

        // The span sits on the bottom of the line, so all its height goes above the baseline.
        if (fm != null) {
            fm.ascent = -(bounds.bottom + paddingTop + paddingBottom);
            fm.descent = 0;
            fm.top = fm.ascent;
            fm.bottom = 0;
        }

        return bounds.right + paddingLeft + paddingRight;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable drawable = getDrawable();

        canvas.save();
        canvas.translate(x + paddingLeft, bottom - paddingBottom - drawable.getBounds().bottom);
        drawable.draw(canvas);
        canvas.restore();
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
}
