/*
 * Draws a crop overlay on top of the inflated layout. The overlay shades the area outside a
 * rectangle, tints the rectangle itself, and draws a three-by-three grid with corner brackets.
 * Callers place the rectangle with setCropXYWH and read it back through the clamped getters.
 * Drawing happens only while the view is selected. init selects the view and then deselects it
 * outside edit mode, so in the running app the overlay stays hidden until setSelected(true) is
 * called.
 */
package com.nordero.chat.Components.imageEditor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nordero.chat.R;
import com.nordero.chat.Utils.UtilsScreen;

public class ComponentImageEditorCrop extends LinearLayout {

	private Context context;

	private RelativeLayout layoutMain;

	private Paint paint;
	private Drawable drawable;

	/**
	 * Crop rectangle in view pixels as left, top, width and height; only setCropXYWH writes these.
	 */
	private float x, y, w, h;

	private int colorMainBg;
	private int colorRectBg;
	private int colorRectLines;
	private int colorRectCorners;
	private float sizeLines;
	private float sizeCorners;

	public ComponentImageEditorCrop(Context context) {
		this(context,null);
	}
	public ComponentImageEditorCrop(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}
	public ComponentImageEditorCrop(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	public void init(Context context, AttributeSet attrs, int defStyle) {

		this.context = context;
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.component_image_editor_crop, this, true);

		layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);

		paint = new Paint();
		drawable  = context.getResources().getDrawable( R.drawable.image_editor_crop );

		// Set Attrs
		{
			// When attrs is null, as for a view built from code, the defaults below apply to the
			// colors and the line and corner sizes.
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.componentImageEditorCrop);
			// Attributes are read by position 0 to 5, so this order must match the order of the
			// componentImageEditorCrop styleable entries.
			colorMainBg = a.getColor(0, Color.parseColor("#5500ff00"));
			colorRectBg = a.getColor(1, Color.parseColor("#55999999"));
			colorRectLines = a.getColor(2, Color.parseColor("#55ffffff"));
			colorRectCorners = a.getColor(3, Color.parseColor("#aaffffff"));
			sizeLines = a.getDimension(4, UtilsScreen.convertDpToPixel(context,1));
			sizeCorners = a.getDimension(5, UtilsScreen.convertDpToPixel(context,3));
			a.recycle();
		}

		// As a ViewGroup, LinearLayout skips onDraw by default; without this call the overlay
		// would never be painted.
		setWillNotDraw(false);
		setSelected(true);

		// The starting rectangle is 200 by 200 px with its top-left corner at 150,150 px.
		setCropXYWH(150,150,200,200);

		if(!isInEditMode()) {
			// Outside edit mode the overlay starts hidden; in the layout preview it stays selected
			// so the grid is visible there.
			setSelected(false);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if(isSelected()) {

			// draw mainBg
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
			paint.setStrokeWidth(1);
			paint.setColor(colorMainBg);
			// The four shaded strips cover the view around the rectangle without overlapping it.
			// For example, with x=150, w=200 and a 500 px wide canvas, the right strip spans 350
			// to 500.
			canvas.drawRect(0, 0, canvas.getWidth(), y, paint); // top
			canvas.drawRect(0, y + h, canvas.getWidth(), canvas.getHeight(), paint); // bottom
			canvas.drawRect(0, y, x, y + h, paint); // left
			canvas.drawRect(x + w, y, canvas.getWidth(), y + h, paint); // right

			// draw rectBg
			paint.setColor(colorRectBg);
			canvas.drawRect(x, y, x + w, y + h, paint);

			// draw lines
			paint.setColor(colorRectLines);
			float sizeRectLines = sizeLines;
			// Each grid cell is a third of the rectangle. With w=200 the step is about 66.7 px.
			// The lines at 0 and one step are drawn inward from their position, while the lines at
			// two steps and at the far edge are drawn ending there, so every line stays inside the
			// rectangle.
			float rectStepW = w / 3;
			float rectStepH = h / 3;
			for(int i = 0; i < 2; i++) {
				canvas.drawRect(x, y + (rectStepH * i), x + w, y + (rectStepH * i) + sizeRectLines, paint); // horizontal
				canvas.drawRect(x + (rectStepW * i), y, x + (rectStepW * i) + sizeRectLines, y + h, paint); // vertical
			}
			canvas.drawRect(x, y + (rectStepH * 2) - sizeRectLines, x + w, y + (rectStepH * 2), paint); // horizontal
			canvas.drawRect(x + (rectStepW * 2) - sizeRectLines, y, x + (rectStepW * 2), y + h, paint); // vertical
			canvas.drawRect(x, y + h - sizeRectLines, x + w, y + h, paint); // horizontal
			canvas.drawRect(x + w - sizeRectLines, y, x + w, y + h, paint); // vertical

			// draw corners
			paint.setColor(colorRectCorners);
			float sizeRectCorners = sizeCorners;
			// Each corner arm is a ninth of the side, for example about 22.2 px when w=200; its
			// thickness is sizeCorners.
			float rectCornerWidth = w / 3 / 3;
			float rectCornerHeight = h / 3 / 3;
			// top left
			canvas.drawRect(x, y, x + rectCornerWidth, y + sizeRectCorners, paint);
			canvas.drawRect(x, y, x + sizeRectCorners, y + rectCornerHeight, paint);
			// top right
			canvas.drawRect(x + w - rectCornerWidth, y, x + w, y + sizeRectCorners, paint);
			canvas.drawRect(x + w - sizeRectCorners, y, x + w, y + rectCornerHeight, paint);
			// bottom left
			canvas.drawRect(x, y + h - sizeRectCorners, x + rectCornerWidth, y + h, paint);
			canvas.drawRect(x, y + h - rectCornerHeight, x + sizeRectCorners, y + h, paint);
			// bottom right
			canvas.drawRect(x + w - rectCornerWidth, y + h - sizeRectCorners, x + w, y + h, paint);
			canvas.drawRect(x + w - sizeRectCorners, y + h - rectCornerHeight, x + w, y + h, paint);

		}

		// Requests another draw after every pass, so the view keeps redrawing even when nothing
		// changed.
		invalidate();
	}

	/**
	 * Values are stored as given, with no check of bounds or sign, and a redraw is requested.
	 */
	public void setCropXYWH(float _x, float _y, float _w, float _h) {
		x = _x;
		y = _y;
		w = _w;
		h = _h;
		invalidate();
	}
	public float getCropX() {
		// The getters clamp what they return: x and y to at least 0, and w and h to at least 1.
		// For example, x=-20 reads as 0 while the width stays unchanged.
		return Math.max(x,0);
	}
	public float getCropY() {
		return Math.max(y,0);
	}
	public float getCropW() {
		return Math.max(w,1);
	}
	public float getCropH() {
		return Math.max(h,1);
	}

}
