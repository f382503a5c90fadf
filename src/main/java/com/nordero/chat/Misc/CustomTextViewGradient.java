/*
 * TextView whose text is painted with a vertical linear gradient, from color1 at the top to color2
 * at the bottom. The colors come from layout attributes as color strings or from
 * setGradientColors. The shader is sized to the view's height and rebuilt during layout whenever
 * the bounds change.
 */
package com.nordero.chat.Misc;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.nordero.chat.R;

public class CustomTextViewGradient extends TextView {

    private final static String TAG = "CustomTextView";
    private int color1;
    private int color2;
    private Context context;

    public CustomTextViewGradient(Context context) {
        this(context, null);
    }

    public CustomTextViewGradient(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomTextViewGradient(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;
        // Default colors, used when the attributes are absent.
        color1 = Color.parseColor("#ff0000");
        color2 = Color.parseColor("#0000ff");

        if (attrs != null) {

            // Index 0 gives the first color and index 1 the second. Each is parsed by
            // Color.parseColor, which throws IllegalArgumentException on a string it can't read.
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.customTextViewGradient);
            String color1 = attributes.getString(0);
            if (color1 != null) {
                this.color1 = Color.parseColor(color1);
            }

            String color2 = attributes.getString(1);
            if (color2 != null) {
                this.color2 = Color.parseColor(color2);
            }
            attributes.recycle();
        }

        if (isInEditMode()) {
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // On layout the shader is rebuilt only when the bounds change, because the gradient runs from 0 to
        // the current height.
        if (changed) {
            TextPaint paint = getPaint();
            // CLAMP holds the end colors beyond the span from 0 to the height.
            Shader shader = new LinearGradient(0, 0, 0, getHeight(), color1, color2, Shader.TileMode.CLAMP);
            paint.setShader(shader);
        }
    }

    public void setGradientColors(int color1, int color2) {
        this.color1 = color1;
        this.color2 = color2;
        // Uses the current height, so a call before the first layout builds a zero-height
        // gradient; the next changed layout rebuilds it from the stored colors. invalidate redraws
        // the text with the new shader.
        getPaint().setShader(new LinearGradient(0, 0, 0, getHeight(), color1, color2, Shader.TileMode.CLAMP));
        invalidate();
    }
}
