package com.nordero.chat.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Base64;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers: loading from files and content uris, scaling, cropping, rounding, merging,
 * blurring and base64 conversion. Every helper that changes pixels returns a new bitmap and leaves
 * the source untouched, so callers may recycle the source afterwards.
 */
public class UtilsImage
{
	static String TAG = "UtilsImage";

	/**
	 * How a bitmap is fitted into a requested width and height. CROP fills the whole area and cuts
	 * off the overflowing sides, FIT keeps the whole picture and may come out smaller on one side.
	 * The lower-case names are part of the image cache file names.
	 */
	public enum ScalingLogic
	{
		CROP,
		FIT
	}

	//region Loading

	/**
	 * Decodes the whole picture. uriOrPath is either a uri with a scheme (content://, file://,
	 * android.resource://) or a plain file path. Returns null when it can't be opened or decoded.
	 */
	public static Bitmap loadBitmap(Context context, String uriOrPath)
	{
		return loadBitmapScaled(context, uriOrPath, 0, 0);
	}

	/**
	 * Same as loadBitmap, but decodes with the largest power-of-two sample size that keeps the
	 * picture at least reqWidth x reqHeight. A 0 leaves that side unconstrained, so (1200, 0) only
	 * limits the width and (0, 0) decodes the full size. The result is not scaled any further.
	 */
	public static Bitmap loadBitmapScaled(Context context, String uriOrPath, int reqWidth, int reqHeight)
	{
		if (uriOrPath == null || uriOrPath.length() == 0) return null;

		Bitmap bitmap = null;

		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			InputStream inputStream = openInputStream(context, uriOrPath);
			try
			{
				BitmapFactory.decodeStream(inputStream, null, options);
			}
			finally
			{
				inputStream.close();
			}

			if (options.outWidth <= 0 || options.outHeight <= 0)
			{
				UtilsDebug.logD(TAG, "loadBitmapScaled - not an image: " + uriOrPath);
				return null;
			}

			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;

			// the stream can't be rewound after the bounds pass, so it is opened again
			inputStream = openInputStream(context, uriOrPath);
			try
			{
				bitmap = BitmapFactory.decodeStream(inputStream, null, options);
			}
			finally
			{
				inputStream.close();
			}
		}
		catch (Exception e)
		{
			UtilsDebug.logE(TAG, "loadBitmapScaled - error: " + uriOrPath + ", " + e.toString());
		}
		catch (OutOfMemoryError e)
		{
			UtilsDebug.logE(TAG, "loadBitmapScaled - out of memory: " + uriOrPath);
		}

		return bitmap;
	}

	private static InputStream openInputStream(Context context, String uriOrPath) throws IOException
	{
		Uri uri = Uri.parse(uriOrPath);

		if (uri.getScheme() == null)
		{
			return new FileInputStream(uriOrPath);
		}

		InputStream inputStream = context.getContentResolver().openInputStream(uri);
		if (inputStream == null) throw new IOException("no stream for " + uriOrPath);

		return inputStream;
	}

	/**
	 * Largest power of two that keeps both sides at or above the requested size, as
	 * BitmapFactory.Options.inSampleSize expects. outWidth and outHeight must hold the original
	 * size. A requested side of 0 or less is not checked; with both unset the answer is 1.
	 * Example: 4000x3000 with 1200x0 requested gives 2 (2000x1500), since 4 would give 1000.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		int inSampleSize = 1;

		if (reqWidth <= 0 && reqHeight <= 0) return inSampleSize;

		final int halfWidth = options.outWidth / 2;
		final int halfHeight = options.outHeight / 2;

		while ((reqWidth <= 0 || halfWidth / inSampleSize >= reqWidth) && (reqHeight <= 0 || halfHeight / inSampleSize >= reqHeight))
		{
			inSampleSize *= 2;
		}

		return inSampleSize;
	}

	/**
	 * Writes the bitmap as a JPEG of quality 100 to the given path. The folder must exist.
	 */
	public static void saveBitmap(String path, Bitmap bitmap)
	{
		FileOutputStream fos = null;

		try
		{
			fos = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
		}
		catch (Exception e)
		{
			UtilsDebug.logE(TAG, "saveBitmap - error: " + path + ", " + e.toString());
		}
		finally
		{
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
					// do nothing
				}
			}
		}
	}

	//endregion

	//region Base64

	/**
	 * Decodes plain base64 image data (padding and line breaks optional). Returns null when the
	 * text is not base64 or not an image.
	 */
	public static Bitmap getBitmapFromBase64(String base64)
	{
		if (base64 == null || base64.length() == 0) return null;

		try
		{
			byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}
		catch (IllegalArgumentException e)
		{
			UtilsDebug.logE(TAG, "getBitmapFromBase64 - not base64: " + e.getMessage());
		}

		return null;
	}

	/**
	 * Accepts both plain base64 and a data url such as "data:image/jpeg;base64,/9j/4AAQ...": the
	 * part up to and including "base64," is dropped before decoding. Returns null as
	 * getBitmapFromBase64 does.
	 */
	public static Bitmap convertBase64StringToBitmap(String base64)
	{
		if (base64 == null) return null;

		String data = base64;
		int index = data.indexOf("base64,");
		if (index != -1)
		{
			data = data.substring(index + "base64,".length());
		}

		return getBitmapFromBase64(data);
	}

	//endregion

	//region Scaling and cropping

	/**
	 * Scales into dstWidth x dstHeight. CROP gives exactly that size, taking the centre of the
	 * source with the target's aspect ratio. FIT keeps the whole source: 2000x1000 into 500x500
	 * gives 500x250. Small sources are scaled up the same way.
	 */
	public static Bitmap createScaledBitmap(Bitmap bitmap, int dstWidth, int dstHeight, ScalingLogic scalingLogic)
	{
		int srcWidth = bitmap.getWidth();
		int srcHeight = bitmap.getHeight();
		float srcAspect = (float) srcWidth / (float) srcHeight;
		float dstAspect = (float) dstWidth / (float) dstHeight;

		Rect srcRect;
		Rect dstRect;

		if (scalingLogic == ScalingLogic.CROP)
		{
			if (srcAspect > dstAspect)
			{
				// source is wider: cut the left and right sides
				int width = Math.round(srcHeight * dstAspect);
				int left = (srcWidth - width) / 2;
				srcRect = new Rect(left, 0, left + width, srcHeight);
			}
			else
			{
				// source is taller: cut the top and bottom
				int height = Math.round(srcWidth / dstAspect);
				int top = (srcHeight - height) / 2;
				srcRect = new Rect(0, top, srcWidth, top + height);
			}
			dstRect = new Rect(0, 0, dstWidth, dstHeight);
		}
		else
		{
			srcRect = new Rect(0, 0, srcWidth, srcHeight);
			if (srcAspect > dstAspect)
			{
				dstRect = new Rect(0, 0, dstWidth, Math.max(1, Math.round(dstWidth / srcAspect)));
			}
			else
			{
				dstRect = new Rect(0, 0, Math.max(1, Math.round(dstHeight * srcAspect)), dstHeight);
			}
		}

		Bitmap result = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(bitmap, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));

		return result;
	}

	/**
	 * Fits the bitmap into a maxSize x maxSize square. With FIT a bitmap that already fits is
	 * returned as it is (not a copy), so 2400x1800 becomes 1200x900 and 800x600 stays. CROP always
	 * gives a new maxSize x maxSize square.
	 */
	public static Bitmap createScaledBitmap(Bitmap bitmap, int maxSize, ScalingLogic scalingLogic)
	{
		if (scalingLogic == ScalingLogic.FIT && bitmap.getWidth() <= maxSize && bitmap.getHeight() <= maxSize)
		{
			return bitmap;
		}

		return createScaledBitmap(bitmap, maxSize, maxSize, scalingLogic);
	}

	/**
	 * Stretches to exactly width x height with filtering; the aspect ratio is not kept.
	 */
	public static Bitmap createScaledBitmap(Bitmap bitmap, int width, int height)
	{
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * Scales the bitmap to cover width x height and cuts the overflow evenly from both sides, so
	 * the result is exactly width x height. Passing the bitmap's own size gives an unchanged copy.
	 */
	public static Bitmap centerCrop(Bitmap bitmap, int width, int height)
	{
		return createScaledBitmap(bitmap, width, height, ScalingLogic.CROP);
	}

	/**
	 * Height that keeps the bitmap's aspect ratio at the given width, rounded: a 1000x600 bitmap
	 * at width 140 gives 84.
	 */
	public static int getHeightForRation(Bitmap bitmap, int width)
	{
		return Math.round((float) width * bitmap.getHeight() / bitmap.getWidth());
	}

	//endregion

	//region Composing

	/**
	 * Cuts a circle with the diameter of the shorter side from the centre of the bitmap. The result
	 * is square and transparent outside the circle.
	 */
	public static Bitmap getRoundedBitmap(Bitmap bitmap)
	{
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		int left = (bitmap.getWidth() - size) / 2;
		int top = (bitmap.getHeight() - size) / 2;

		Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setColor(Color.BLACK);
		canvas.drawCircle(size / 2.0f, size / 2.0f, size / 2.0f, paint);

		// keep the picture only where the circle was drawn
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);

		return result;
	}

	/**
	 * One square picture made of vertical strips, one per bitmap, left to right. Each strip shows
	 * the centre of its bitmap. The side is the shorter side of the first bitmap, so two 100x100
	 * bitmaps give a 100x100 picture with the middle of each in one half. A single bitmap gives its
	 * centre square.
	 */
	public static Bitmap createBitmapFromList(Bitmap[] bitmaps)
	{
		int size = Math.min(bitmaps[0].getWidth(), bitmaps[0].getHeight());

		Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);

		for (int i = 0; i < bitmaps.length; i++)
		{
			int left = size * i / bitmaps.length;
			int right = size * (i + 1) / bitmaps.length;
			if (right <= left) continue;

			Bitmap strip = createScaledBitmap(bitmaps[i], right - left, size, ScalingLogic.CROP);
			canvas.drawBitmap(strip, left, 0, null);
			strip.recycle();
		}

		return result;
	}

	/**
	 * Draws overlay centred on top of bitmap, both at their own size. The result has the size of
	 * bitmap.
	 */
	public static Bitmap mergeBitmaps(Bitmap bitmap, Bitmap overlay)
	{
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		return mergeBitmaps(width, height,
				bitmap, 0, 0,
				overlay, (width - overlay.getWidth()) / 2, (height - overlay.getHeight()) / 2);
	}

	/**
	 * A new width x height transparent picture with bitmap1 drawn at (x1, y1) and then bitmap2 at
	 * (x2, y2), both at their own size. Anything outside the area is cut off.
	 */
	public static Bitmap mergeBitmaps(int width, int height, Bitmap bitmap1, int x1, int y1, Bitmap bitmap2, int x2, int y2)
	{
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

		canvas.drawBitmap(bitmap1, x1, y1, paint);
		canvas.drawBitmap(bitmap2, x2, y2, paint);

		return result;
	}

	/**
	 * A single line of text on a transparent bitmap just big enough for it. typefaceStyle is a
	 * Typeface style (NORMAL, BOLD...), textSize is in pixels. With a strokeWidth above 0 the
	 * letters get an outline of that width in strokeColor under the fill, e.g. a light halo that
	 * keeps a label readable on a map.
	 */
	public static Bitmap createBitmapWithText(String text, int typefaceStyle, float textSize, int textColor, int strokeColor, float strokeWidth)
	{
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(Typeface.create(Typeface.DEFAULT, typefaceStyle));
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.LEFT);

		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		float padding = strokeWidth;
		int width = (int) Math.ceil(paint.measureText(text) + padding * 2);
		int height = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent + padding * 2);

		Bitmap result = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		float x = padding;
		float y = padding - fontMetrics.ascent;

		if (strokeWidth > 0)
		{
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setColor(strokeColor);
			canvas.drawText(text, x, y, paint);
		}

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(textColor);
		canvas.drawText(text, x, y, paint);

		return result;
	}

	//endregion

	//region Blur

	/**
	 * Box blur of the given radius in pixels (rounded, at least 1), run horizontally and then
	 * vertically. Edge pixels are repeated beyond the border. Returns a new ARGB_8888 bitmap of
	 * the same size.
	 */
	public static Bitmap fastblur(Bitmap bitmap, float radius)
	{
		int r = Math.max(1, Math.round(radius));
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		int[] temp = new int[width * height];
		boxBlurPass(pixels, temp, width, height, r, true);
		boxBlurPass(temp, pixels, width, height, r, false);

		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, width, 0, 0, width, height);

		return result;
	}

	/**
	 * One direction of the box blur: each output pixel is the average of the 2 * r + 1 pixels
	 * around it on its row (horizontal) or column, kept as a running sum per channel.
	 */
	private static void boxBlurPass(int[] in, int[] out, int width, int height, int r, boolean isHorizontal)
	{
		int lines = isHorizontal ? height : width;
		int length = isHorizontal ? width : height;
		int step = isHorizontal ? 1 : width;
		int window = 2 * r + 1;

		for (int line = 0; line < lines; line++)
		{
			int start = isHorizontal ? line * width : line;
			int sumA = 0, sumR = 0, sumG = 0, sumB = 0;

			// the window around the first pixel, with the first pixel repeated on the left
			for (int i = -r; i <= r; i++)
			{
				int pixel = in[start + Math.min(Math.max(i, 0), length - 1) * step];
				sumA += (pixel >>> 24);
				sumR += (pixel >> 16) & 0xff;
				sumG += (pixel >> 8) & 0xff;
				sumB += pixel & 0xff;
			}

			for (int i = 0; i < length; i++)
			{
				out[start + i * step] = ((sumA / window) << 24) | ((sumR / window) << 16) | ((sumG / window) << 8) | (sumB / window);

				// slide the window one pixel on
				int pixelOut = in[start + Math.max(i - r, 0) * step];
				int pixelIn = in[start + Math.min(i + r + 1, length - 1) * step];
				sumA += (pixelIn >>> 24) - (pixelOut >>> 24);
				sumR += ((pixelIn >> 16) & 0xff) - ((pixelOut >> 16) & 0xff);
				sumG += ((pixelIn >> 8) & 0xff) - ((pixelOut >> 8) & 0xff);
				sumB += (pixelIn & 0xff) - (pixelOut & 0xff);
			}
		}
	}

	//endregion
}
