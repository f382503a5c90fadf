package com.nordero.chat.Misc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;

import java.util.Vector;

/**
 * TextView that draws its text word by word, pushing each word right past any overlapping spot
 * view and wrapping at the view width.
 */
public class CustomTextViewFlow extends AppCompatTextView {
    private static final String TAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();

    private Context context;
    private Vector<View> spots;

    public CustomTextViewFlow(Context context) {
        this(context, null, 0);
    }

    public CustomTextViewFlow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomTextViewFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        spots = new Vector<View>();

        if (isInEditMode()) return;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint textPaint = new Paint();
        textPaint.setColor(getCurrentTextColor());
        textPaint.setTextSize(getTextSize());

        // The trailing space makes the last word end in a delimiter, so it is drawn too.
        String text = getText().toString() + " ";
        char[] textChars = text.toCharArray();
        int start = 0, size = 0;
        float x = 0, y = 0;

        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // For example, top -30, bottom 8, multiplier 1 and extra 0 give (4 + 30) = 34 pixels per
        // line.
        float lineHeight = (fm.bottom/2 - fm.top)
                * getLineSpacingMultiplier()
                + getLineSpacingExtra();

        y = -fm.top; // set y to be the baseline of the first line

        for (int i = 0; i < textChars.length; i++) {
            size ++;

            // draw word by word, each word ending at a space or line break
            if (textChars[i] == ' ' || textChars[i] == '\n') {
                Rect boundsToMeasure = new Rect();
                // size includes the ending space or newline, so the measured word carries its
                // delimiter.
                textPaint.getTextBounds(textChars, start, size, boundsToMeasure);

                // Advance width plus 1; the overflow checks subtract that 1 again.
                boundsToMeasure.right = (int) textPaint.measureText(textChars, start, size) + 1;

                // shift the word right until it no longer overlaps any spot view
                for (int j = 0; j < spots.size(); j++) {
                    View v = spots.get(j);
                    // Spot bounds are made relative to this view by subtracting its left and top,
                    // which matches only when the spot shares this view's parent.
                    while (v.getLeft() - this.getLeft() < x + boundsToMeasure.right &&
                            x + boundsToMeasure.left < v.getRight() - this.getLeft() &&
                            v.getTop() - this.getTop() < y + boundsToMeasure.bottom &&
                            y + boundsToMeasure.top < v.getBottom() - this.getTop())
                    {
                        // Moves one pixel at a time until the word no longer overlaps this spot,
                        // wrapping to a new line past the width.
                        x += 1f;
                        if (x + boundsToMeasure.right - 1 > this.getWidth()) { // 1 extra pixel gets subtracted
                            // before checking if it extends beyond boundaries
                            y += lineHeight;
                            x = 0f;
                        }
                    }
                }

                // wrap to a new line if the word would go over the view boundaries
                if (x + boundsToMeasure.right - 1 > this.getWidth()) {
                    y += lineHeight;
                    x = 0f;
                }

                // draw the text at (x, y) and then move horizontally past the text

                canvas.drawText(textChars, start, size, x, y, textPaint);
                x += boundsToMeasure.right;

                // A newline ends the line after its word is drawn.
                if (textChars[i] == '\n') {
                    y += lineHeight;
                    x = 0;
                }

                start = i + 1;
                size = 0;
            }
        }
    }

    /**
     * Keeps the caller's Vector itself, so later changes to it show on the next draw.
     */
    public void setSpots(Vector<View> spots) {
        this.spots = spots;
        this.invalidate();
    }
    public Vector getSpots() {
        return this.spots;
    }
    public void setSpotAt(int pos, View spot) {
        // Pads with empty Views so set() has a valid index; a negative pos still throws.
        while (pos >= spots.size()) {
            spots.add(new View(context));
        }
        spots.set(pos, spot);
        this.invalidate();
    }
    public View getSpotAt(int pos) {
        return spots.get(pos);
    }
}
