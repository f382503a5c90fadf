/*
 * A view that draws one line of text along a half-ellipse. The arc's start angle is derived from
 * the measured text width and the requested curve height, so longer text and taller curves tilt
 * the text differently.
 */
package com.nordero.chat.Misc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.text.TextPaint;
import android.view.View;

import com.nordero.chat.Utils.UtilsScreen;

public class CurvedText extends View {
    private CharSequence text;
    private Path pathArc;
    private TextPaint paintText;
    private float width;
    
    public CurvedText(Context context, String text, float curveHeight, float sizeText, boolean bold, int color) {
        super(context);
        
        this.text = text;

        paintText = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paintText.setStyle(Paint.Style.FILL_AND_STROKE);
        paintText.setColor(color);
        paintText.setTextSize(UtilsScreen.convertDpToPixel(context, sizeText));
        paintText.density = context.getResources().getDisplayMetrics().density;
        paintText.setDither(true);
        paintText.setFakeBoldText(bold);
        
        width = Layout.getDesiredWidth(text, paintText);

        pathArc = new Path();

        RectF oval = new RectF(50, 50, width+10, curveHeight);
        int offsetZero = 500;
        int curvatureText = 25;
        int curvatureHeight = 20;
        // Example: text 250 px wide with curveHeight 90 gives 180-(500-250)/25+(90-90)/20 = 170
        // degrees; the arc then sweeps 180 degrees from there.
        float angle = 180-(offsetZero-width)/curvatureText+(curveHeight-90)/curvatureHeight;

        pathArc.addArc(oval, angle, 180);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawTextOnPath(text.toString(), pathArc, 0, 0, paintText);
        // Requests another draw after every draw, so the view redraws continuously.
        invalidate();
    }
    
    public float getDesiredWidth() {
        return width;
    }
}
