package com.lannorex.guggysdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Common methods for manipulating drawables and bitmaps
 */
public class ImageUtils {
    /**
     * Generate a base64 encoded URL from a drawable
     * @param drawable to encode
     * @return url representing drawable
     */
    public static String generateEncodedUrlForImage(Drawable drawable) {
        String encodedULRString = null;
        // Only BitmapDrawable is handled; null or any other drawable gives null.
        if (drawable != null && drawable instanceof BitmapDrawable) {
            Bitmap bitmapImage = ((BitmapDrawable) drawable).getBitmap();
            encodedULRString = generateEncodedUrlForImage(bitmapImage);
        }
        return encodedULRString;
    }

    /**
     * Generate a base64 encoded URL from a bitmap
     * @param bitmapImage to encode
     * @return url representing bitmap
     */
    public static String generateEncodedUrlForImage(Bitmap bitmapImage) {
        String encodedULRString = null;
        if (bitmapImage != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // JPEG at quality 80 drops any alpha channel and matches the image/jpg prefix added
            // below.
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
            byte[] bitMapData = byteArrayOutputStream.toByteArray();
            encodedULRString = generateEncodedUrlForImage(bitMapData);
        }
        return encodedULRString;
    }


    public static String generateEncodedUrlForImage(byte[] bitMapData) {
        String encodedULRString = null;
        if (bitMapData != null) {
            // An AssertionError from the encoder is swallowed, and the method then returns null.
            try {
                // NO_WRAP keeps the Base64 on one line, as a data URL needs; every 3 input bytes
                // become 4 characters.
                encodedULRString = "data:image/jpg;base64," + Base64.encodeToString(bitMapData, Base64.NO_WRAP);
            } catch (AssertionError ignored) {

            }
        }
        return encodedULRString;
    }

    /**
     * Return a scaled bitmap to the dimensions indicated
     * @param drawable to scale
     * @return scaled bitmap
     */
    public static Bitmap generateScaledBitmap(Drawable drawable, int maxWidth, int maxHeight) {
        Bitmap bitmap = null;
        if (drawable != null && drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
            bitmap = generateScaledBitmap(bitmap,maxWidth,maxHeight);
        }
        return bitmap;
    }

    /**
     * Return a scaled bitmap to the dimensions indicated
     * @param bitmap to scale
     * @return scaled bitmap
     */
    public static Bitmap generateScaledBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        Bitmap scaledBitmap = null;
        if (bitmap != null) {
            try {
                // Scales to exactly maxWidth by maxHeight without keeping the aspect ratio; a size
                // of zero or less throws, and null is returned.
                scaledBitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, true);
            } catch (IllegalArgumentException ex) {

            }
        }
        return scaledBitmap;
    }

    /**
     * Return a scaled bitmap to the dimensions indicated
     * @param bytes to scale
     * @return scaled bitmap
     */
    public static Bitmap generateScaledBitmap(byte[] bytes, int maxWidth, int maxHeight) {
        Bitmap scaledBitmap = null;
        if (bytes != null) {
            try {
                // decodeByteArray returns null for bytes it cannot decode, and the overload above
                // then returns null.
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                scaledBitmap = generateScaledBitmap(bitmap,maxWidth,maxHeight);
            } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException ex) {
            }
        }
        return scaledBitmap;
    }
}
