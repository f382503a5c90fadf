/*
 * An ImageView that sizes itself from its layout attributes and loads its picture from a web url,
 * a GIF url, an inline base64 string or a local content uri. The constructor turns layout_width
 * and layout_height into pixel sizes or codes: -1 for the parent size, -2 for the bitmap size, -3
 * to copy the other side and -4 to keep the bitmap's aspect ratio. onMeasure resolves, clamps and
 * scales these. The url loaders share one pattern: null clears the view, an empty string shows the
 * placeholder, a string containing "base64" is decoded at once, and anything else goes to
 * AsyncBitmap, AsyncGif or AsyncUri. The last requested source is kept in a field.
 */
package com.nordero.chat.Misc;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.nordero.chat.Images.AsyncBitmap;
import com.nordero.chat.Images.AsyncGif;
import com.nordero.chat.Images.AsyncUri;
import com.nordero.chat.R;
import com.nordero.chat.Utils.UtilsImage;
import com.nordero.chat.Utils.UtilsScreen;

import pl.droidsonroids.gif.GifDrawable;

public class CustomImageView extends ImageView {
    private static final String TAG = "CustomImageView";
    private Context context;
    private float width;
    private float height;
    private float widthRatio;
    private float heightRatio;
    private float minWidth;
    private float maxWidth;
    private float minHeight;
    private float maxHeight;
    /**
     * Placeholder shown for an empty url: the drawable set in layout at construction, or whatever
     * setImagePlaceHolder gave later.
     */
    private Drawable defaultImage;
    /**
     * Disk-caching flag handed to the loaders; setUrl with a boolean argument changes it only for
     * the length of that call.
     */
    private boolean isSaveToDisk = true;
    private String urlImage;
    private String urlGif;
    private String uriImage;
    private String urlThumbnail;
    
    public interface OnActionListener {
        void onLoadingFinished(Drawable drawable);
    }

    public CustomImageView(Context context) {
        this(context, null, 0);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.width = 0;  
        this.height = 0;  
        this.widthRatio = 1;
        this.heightRatio  = 1;
        this.minWidth = 0;
        this.maxWidth = Integer.MAX_VALUE;
        this.minHeight = 0;
        this.maxHeight = Integer.MAX_VALUE;
        this.urlImage = null;
        this.urlThumbnail = null;
        this.urlGif = null;
        this.uriImage = null;
        
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.customImageView);
            // Indexes 0 and 1 of the customImageView styleable hold the width and height ratios;
            // Float.parseFloat throws NumberFormatException on a non-numeric value.
            String strWidthRatio = a.getString(0);
            String strHeightRatio = a.getString(1);
            
            // Raw android: attribute values, which may be names such as "match_parent" or numbers
            // such as "-1"; both spellings are matched below.
            String strAttrsWidth = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "layout_width");
            String strAttrsHeight = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "layout_height");
            String strAttrsMinWidth = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "minWidth");
            String strAttrsMinHeight = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "minHeight");
            String strAttrsMaxWidth = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "maxWidth");
            String strAttrsMaxHeight = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "maxHeight");

            if(strWidthRatio != null) {
                widthRatio = Float.parseFloat(strWidthRatio);
            }    
            if(strHeightRatio != null) {
                heightRatio = Float.parseFloat(strHeightRatio);
            }
            
            // The equality checks run first, so "-1" and "-2" never reach the indexOf tests. Any
            // other value containing "-3" or "-4" becomes that code, and the rest is converted
            // from dp to pixels.
            if(strAttrsWidth != null) {
                if(strAttrsWidth.equals("match_parent") || strAttrsWidth.equals("fill_parent") || strAttrsWidth.equals("-1")) {
                    width = -1.0f;
                } else if(strAttrsWidth.equals("wrap_content") || strAttrsWidth.equals("-2")) {
                    width = -2.0f;
                } else if(strAttrsWidth.indexOf("-3") != -1) {
                    width = -3.0f;
                } else if(strAttrsWidth.indexOf("-4") != -1) {
                    width = -4.0f;
                } else {
                    width = UtilsScreen.convertDpToPixel(context, strAttrsWidth);
                }
            }
            
            if(strAttrsHeight != null) {
                if(strAttrsHeight.equals("match_parent") || strAttrsHeight.equals("fill_parent") || strAttrsHeight.equals("-1")) {
                    height = -1.0f;
                } else if(strAttrsHeight.equals("wrap_content") || strAttrsHeight.equals("-2")) {
                    height = -2.0f;
                } else if(strAttrsHeight.indexOf("-3") != -1) {
                    height = -3.0f;
                } else if(strAttrsHeight.indexOf("-4") != -1) {
                    height = -4.0f;
                } else {
                    height = UtilsScreen.convertDpToPixel(context, strAttrsHeight);
                }
            }
            
            if(strAttrsMinWidth != null) {
                minWidth = UtilsScreen.convertDpToPixel(context, strAttrsMinWidth);
            }
            
            if(strAttrsMaxWidth != null) {
                maxWidth = UtilsScreen.convertDpToPixel(context, strAttrsMaxWidth);
            }
            
            if(strAttrsMinHeight != null) {
                minHeight = UtilsScreen.convertDpToPixel(context, strAttrsMinHeight);
            }
            
            if(strAttrsMaxHeight != null) {
                maxHeight = UtilsScreen.convertDpToPixel(context, strAttrsMaxHeight);
            }

            a.recycle();
        }
        // Read after super has applied the src attribute, so a drawable given in layout becomes
        // the placeholder.
        this.defaultImage = getDrawable();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both stay zero when no bitmap can be found, which makes a wrap_content side measure 0.
        float bitmapWidth = 0;
        float bitmapHeight = 0;
        Bitmap bitmap = getBitmap();
        
        if(bitmap != null) {
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
        }

        float newWidth = 0;
        float newHeight = 0;
        
        // In this first pass a -3 or -4 side falls through to the else branch and holds the code
        // itself, which the pass below overwrites. Example: width -3 with a 120 px height first
        // gives newWidth -3, then 120.
        if(width == -1) {
            newWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        } else if(width == -2){
            newWidth = bitmapWidth;
        } else {
            newWidth = width;
        }
        
        if(height == -1) {
            newHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        } else if(height == -2){
            newHeight = bitmapHeight;
        } else {
            newHeight = height;
        }

        // -3 copies the other side, -4 keeps the bitmap's aspect ratio
        if(width == -3) {
            newWidth = newHeight;
        } else if(width == -4) {
            // Width is resolved before height, so width -4 scales from the height of the first
            // pass; for example, a 200x100 bitmap with a height of 100 gives a width of about 200.
            // With no bitmap both bitmap sizes are 0, and the tiny addend turns a division by zero
            // into 0.
            newWidth = newHeight/(bitmapHeight+0.00001f)*bitmapWidth;
        }
        
        if(height == -3) {
            newHeight = newWidth;
        } else if(height == -4) {
            newHeight = newWidth/(bitmapWidth+0.00001f)*bitmapHeight;
        }

        // Max is applied before min, so min wins when the two conflict. The ratios are applied
        // afterwards, so the final size can leave that range: maxWidth 300 with widthRatio 0.5
        // turns a 400 px width into 300, then 150.
        newWidth = Math.min(newWidth, maxWidth);
        newHeight = Math.min(newHeight, maxHeight);
        newWidth = Math.max(newWidth, minWidth);
        newHeight = Math.max(newHeight, minHeight);

        newWidth *= widthRatio;
        newHeight *= heightRatio;
        
        setMeasuredDimension((int)newWidth, (int)newHeight);
    }
    
    /**
     * Takes the same codes as the layout value (-1 to -4) or a size in pixels; requestLayout makes
     * onMeasure run again with the new value.
     */
    public void setWidth(float width) {
        this.width = width;
        requestLayout();
    }

    public void setHeight(float height) {
        this.height = height;
        requestLayout();
    }
    
    public void setWidthRatio(float widthRatio) {
        this.widthRatio = widthRatio;
        requestLayout();
    }

    public void setHeightRatio(float heightRatio) {
        this.heightRatio = heightRatio;
        requestLayout();
    }

    public void setMinWidth(float minWidth) {
        this.minWidth = minWidth;
        // Also passes the value on to View's own minimum, truncated to an int.
        setMinimumWidth((int) minWidth);
        requestLayout();
    }

    public void setMaxWidth(float maxWidth) {
        this.maxWidth = maxWidth;
        // Also sets ImageView's own maximum, truncated to an int, while onMeasure clamps with the
        // float field.
        super.setMaxWidth((int) maxWidth);
        requestLayout();
    }

    public void setMinHeight(float minHeight) {
        this.minHeight = minHeight;
        setMinimumHeight((int) minHeight);
        requestLayout();
    }

    public void setMaxHeight(float maxHeight) {
        this.maxHeight = maxHeight;
        super.setMaxHeight((int) maxHeight);
        requestLayout();
    }
    
    public float getWidthSize() {
        return width;
    }
    
    public float getHeightSize() {
        return height;
    }

    /**
     * The foreground drawable wins over the background because it is checked later and overwrites
     * the result. For a GifDrawable the current frame is used, and an exception there leaves no
     * bitmap.
     */
    private Bitmap getBitmap() {
        Bitmap bitmap = null;
        
        if(getBackground() instanceof BitmapDrawable)  {
            bitmap = ((BitmapDrawable)getBackground()).getBitmap();
        }

        if(getDrawable() instanceof BitmapDrawable)  {
            bitmap = ((BitmapDrawable)getDrawable()).getBitmap();
        }
        
        if(getDrawable() instanceof GifDrawable) {
            try {
                bitmap = ((GifDrawable)getDrawable()).getCurrentFrame();
            } catch(Exception e) {
                bitmap = null;
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    public void setUrl(final String url, int width, int height, final OnActionListener onLoadingFinished) {
        setUrl(url, null, width, height, UtilsImage.ScalingLogic.FIT, onLoadingFinished);
    }

    public void setUrl(final String url, final String urlThumbnail, int width, int height, final OnActionListener onLoadingFinished) {
        setUrl(url, urlThumbnail, width, height, UtilsImage.ScalingLogic.FIT, onLoadingFinished);
    }

    /** Shows the drawable until an image loads, and whenever the url is "". */
    public void setImagePlaceHolder(Drawable drawable) {
        defaultImage = drawable;
        setImageDrawable(drawable);
    }

    /** The form where the boolean says whether the loaded image is kept on disk; "" is no thumbnail. */
    public void setUrl(String url, String urlThumbnail, int width, int height, boolean isSaveToDisk, OnActionListener onLoadingFinished) {
        // The nested call hands the flag to its loaders as an argument; the flag is then set back
        // to true so later calls without it keep saving to disk.
        this.isSaveToDisk = isSaveToDisk;
        setUrl(url, "".equals(urlThumbnail) ? null : urlThumbnail, width, height, UtilsImage.ScalingLogic.FIT, onLoadingFinished);
        this.isSaveToDisk = true;
    }

    public void setUrl(final String url, final String urlThumbnail, int width, int height, UtilsImage.ScalingLogic scale, final OnActionListener onLoadingFinished) {
        this.urlImage = url;
        this.urlThumbnail = urlThumbnail;
        // Whatever sits in the view's tag is taken to be a running AsyncBitmap and cancelled
        // before the new load; a tag of any other type throws ClassCastException. setUrlGif reads
        // the same tag as an AsyncGif.
        AsyncBitmap asyncBitmap = (AsyncBitmap)getTag();
        if(asyncBitmap != null) {
            asyncBitmap.cancel(true);
        }
        if(url == null) {
            setImageDrawable(null);
            if(onLoadingFinished != null) {
                onLoadingFinished.onLoadingFinished(null);
            }
        } else if(url.length() == 0) {
            setImageDrawable(defaultImage);
            if(onLoadingFinished != null) {
                onLoadingFinished.onLoadingFinished(null);
            }
        }  else if(url.indexOf("base64") != -1) {
            // Any url containing "base64" anywhere is decoded here on the calling thread, with no
            // cache step.
            Bitmap bitmap = UtilsImage.convertBase64StringToBitmap(url);                
            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
            setImageDrawable(bitmapDrawable);
            if(onLoadingFinished != null) {
                onLoadingFinished.onLoadingFinished(bitmapDrawable);
            }
        } else {
            // A one-element array, since the anonymous listeners can only capture final locals but
            // must share this flag; the full image sets it so that a thumbnail arriving later does
            // not replace it.
            final boolean[] isDownloadImageFinished = {false};
            if(urlThumbnail != null) {        
                // The thumbnail load gets a null view, so it is not bound to this view. Its result
                // is shown only while the full image is still pending and url is still the latest
                // request.
                AsyncBitmap.get(urlThumbnail, null, width, height, scale, false, isSaveToDisk, new AsyncBitmap.OnActionListener() {
                    @Override
                    public void onLoadingFinished(Drawable drawable) {
                        if(drawable != null && !isDownloadImageFinished[0] && url.equals(CustomImageView.this.urlImage)) {
                            setImageDrawable(drawable);
                        }
                    }
                });
            }
            AsyncBitmap.get(url, this, width, height, scale, false, isSaveToDisk, new AsyncBitmap.OnActionListener() {
                @Override
                public void onLoadingFinished(Drawable drawable) {
                    isDownloadImageFinished[0] = true;
                    // A null result leaves whatever is already showing, such as the thumbnail or
                    // the previous image, but the listener still receives null.
                    if(drawable != null) {
                        setImageDrawable(drawable);
                    }
                    if(onLoadingFinished != null) {
                        onLoadingFinished.onLoadingFinished(drawable);
                    }
                }
            });
        }
    }

    public void setUrlGif(final String url, final boolean isSaveToDisk, final OnActionListener onLoadingFinished) {
        this.urlGif = url;
        // Follows the same order as setUrl: cancel the pending load, then handle null, empty,
        // base64 and remote urls, with no thumbnail step.
        AsyncGif asyncGif  = (AsyncGif)getTag();
        if(asyncGif != null) {
            asyncGif.cancel(true);
        }
        if(url == null) {
            setImageDrawable(null);
            if(onLoadingFinished != null) {
                onLoadingFinished.onLoadingFinished(null);
            }
        } else if(url.length() == 0) {
            setImageDrawable(defaultImage);
            if(onLoadingFinished != null) {
                onLoadingFinished.onLoadingFinished(null);
            }
        }  else if(url.indexOf("base64") != -1) {
            Bitmap bitmap = UtilsImage.convertBase64StringToBitmap(url);                
            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
            setImageDrawable(bitmapDrawable);
            if(onLoadingFinished != null) {
                onLoadingFinished.onLoadingFinished(bitmapDrawable);
            }
        } else {
            AsyncGif.get(url, this, isSaveToDisk, new AsyncGif.OnActionListener() {
                @Override
                public void onLoadingFinished(Drawable drawable) {
                    if(drawable != null) {
                        setImageDrawable(drawable);
                    }
                    if(onLoadingFinished != null) {
                        onLoadingFinished.onLoadingFinished(drawable);
                    }
                }
            });
        }
    }

    public void setUri(String uri, int reqWidth, int reqHeight, final OnActionListener onLoadingFinished) {
        // A thumbnailId of 0 selects the full-image path in AsyncUri, scaled to reqWidth and
        // reqHeight.
        setUri(uri, reqWidth, reqHeight, 0, 0, "image", onLoadingFinished);
    }

    public void setUri(String uri, int reqWidth, int reqHeight, long thumbnailId, int orientation, String type, final OnActionListener onLoadingFinished) {
        this.uriImage = uri;
        // False means the view's current task already loads this uri, and the call does nothing
        // more.
        if (AsyncUri.cancelPotentialWork(uri, CustomImageView.this)) {
            final AsyncUri task = new AsyncUri(context, this, uri, thumbnailId, orientation, type, new AsyncUri.OnActionListener() {
                @Override
                public void onLoadingFinished(Drawable bitmapDrawable) {
                    if(onLoadingFinished != null) {
                        onLoadingFinished.onLoadingFinished(bitmapDrawable);
                    }
                }
            });
            // Set before execute, since execute runs onPreExecute at once and a cached image
            // placed there must not be overwritten. Until then, this placeholder is what
            // cancelPotentialWork and onPostExecute read to find this task.
            AsyncUri.AsyncDrawable asyncDrawable = new AsyncUri.AsyncDrawable(context.getResources(), null, task);
            setImageDrawable(asyncDrawable);
            // These two values become params[0] and params[1] in doInBackground.
            task.execute(reqWidth, reqHeight);
        }
    }

    /**
     * The last url passed to setUrl, whether or not its load has finished or succeeded.
     */
    public String getUrlImage() {
        return urlImage;
    }
    
    public String getUrlGif() {
        return urlGif;
    }
    
    public String getUriImage() {
        return uriImage;
    }
}
