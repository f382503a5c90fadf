/*
 * Stand-in for pl.droidsonroids.gif.GifDrawable (android-gif-drawable library).
 * It is a stand-in because the served library decodes through native code built for Android
 * devices only, which cannot load here. This one decodes the GIF's first frame with
 * BitmapFactory and shows it as a still BitmapDrawable.
 */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A GIF shown as its first frame.
 */
public class GifDrawable extends BitmapDrawable {

    /**
     * Throws IOException when the resource does not decode as an image.
     */
    public GifDrawable(Resources res, int id) throws Resources.NotFoundException, IOException {
        super(res, checked(BitmapFactory.decodeResource(res, id), "resource " + id));
    }

    /**
     * Throws IOException when the bytes do not decode as an image, NullPointerException when
     * bytes is null.
     */
    public GifDrawable(byte[] bytes) throws IOException {
        super((Resources) null, checked(BitmapFactory.decodeByteArray(bytes, 0, bytes.length), "byte array"));
    }

    /**
     * Throws FileNotFoundException when the file is missing, IOException when it does not decode.
     */
    public GifDrawable(String filePath) throws IOException {
        super((Resources) null, checked(decodeFile(filePath), filePath));
    }

    private static Bitmap decodeFile(String filePath) throws FileNotFoundException {
        if (filePath == null || !new File(filePath).isFile()) {
            throw new FileNotFoundException(filePath);
        }
        return BitmapFactory.decodeFile(filePath);
    }

    private static Bitmap checked(Bitmap bitmap, String source) throws IOException {
        if (bitmap == null) throw new IOException("Not a decodable image: " + source);
        return bitmap;
    }

    /**
     * The frame on show, which is always the first one.
     */
    public Bitmap getCurrentFrame() {
        return getBitmap();
    }

    /**
     * Bytes held by the frame's pixels.
     */
    public long getAllocationByteCount() {
        return getBitmap().getAllocationByteCount();
    }
}
