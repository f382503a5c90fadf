/*
 * Shape that fills its whole bounds with one fixed color: onResize rebuilds a rectangle path at
 * the new size, and draw paints it.
 */
package com.nordero.chat.Misc;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.shapes.Shape;

public class CustomShapeCrop extends Shape {

    int color;
    Path path;

    public CustomShapeCrop(int color) {
        this.color = color;
        path = new Path();
    }

    @Override
    protected void onResize(float width, float height) {
        path.reset();
        path.moveTo(0, 0);
        path.lineTo(width, 0);
        path.lineTo(width, height);
        path.lineTo(0, height);
        path.lineTo(0, 0);
        path.close();
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {

        // Overwrites the color on the paint it is handed, so that paint keeps this color after
        // drawing.
        paint.setColor(color);
        canvas.drawPath(path, paint);
    }
}
