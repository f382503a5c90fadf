/*
 * User avatar that can be checked and loads its picture from a content URI or a URL. When clicked
 * with a user id set, it opens that user's profile after a shake animation. init inflates the
 * layout and takes the silhouette placeholder from resources or from the componentIconUser
 * attribute. Outside the layout editor it also resets the id, icon and analytics labels. The check
 * overlay follows the Checkable state, and the stored analytics action and label are passed on
 * when the profile opens.
 */
package com.nordero.chat.Components.misc;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nordero.chat.Images.AsyncBitmap;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsImage;
import com.nordero.chat.Utils.UtilsScreen;

public class ComponentIconUser extends RelativeLayout implements Checkable {
    
    
    private Context context;
    
    private String userId;
    private String userIcon;
    private String originClickAction;
    private String originClickLabel;
    
    private boolean isChecked;
    private Drawable drawableSilhouette;
    
    private RelativeLayout layoutUserIcon;
    public ImageView imageViewUserIcon;
    public ImageView imageViewUserIconCheck;
    public ImageView imageViewUserIconCover;
    
    
    public ComponentIconUser(Context context) {
        this(context, null, 0);
    }
    
    public ComponentIconUser(Context context, AttributeSet attrs) {
        this(context, attrs ,0);
    }
    
    public ComponentIconUser(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }
    
    
    public void init(final Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.component_icon_user, this, true);
        
        
        this.layoutUserIcon = (RelativeLayout) findViewById(R.id.layoutUserIcon);
        
        this.imageViewUserIcon = (ImageView) findViewById(R.id.imageViewUserIcon);
        this.imageViewUserIconCover = (ImageView) findViewById(R.id.imageViewUserIconCover);
        this.imageViewUserIconCheck = (ImageView) findViewById(R.id.imageViewUserIconCheck);
        
        // Default placeholder shown for an empty icon URL; the XML attribute or setSilhouette can
        // replace it.
        this.drawableSilhouette = getResources().getDrawable(R.drawable.placeholder_user);
        
        // Get custom view attr
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.componentIconUser);
            // Index 0 of the componentIconUser styleable is the silhouette drawable. It is read
            // before recycle, since the TypedArray must not be used after that.
            Drawable drawableSilhouette = a.getDrawable(0);
            
            a.recycle();
            
            if (drawableSilhouette != null) {
                this.drawableSilhouette = drawableSilhouette;
                // The silhouette is applied at once because setIconUrl is skipped in the layout
                // editor, so this is what the editor shows.
                this.imageViewUserIcon.setImageDrawable(drawableSilhouette);
            }
        }
        
        
        // setChecked runs in every mode, so the check overlay always starts hidden.
        setChecked(false);
        if (!this.isInEditMode()) {
            setUserId(null);
            // An empty URL shows the silhouette, so a new icon displays the placeholder until a
            // real URL is set.
            setIconUrl("");
            setOriginClickAnalytics(null, null);
        }
    }
    
    
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Without a user id, touches stop at this layout and never reach the child views.
        return this.userId == null;
    }
    
    
    public void setUserId(String userId) {
        this.userId = userId;
    }
    
    /** Shows the verified badge on the icon. */
    public void setVerified(boolean isVerified) {
        // The verified view is looked up on each call; GONE removes it from layout rather than
        // only hiding it.
        findViewById(R.id.imageViewUserIconVerified).setVisibility(isVerified ? VISIBLE : GONE);
    }

    public ImageView getImageView() {
        return imageViewUserIcon;
    }

    public String getUserId() {
        return userId;
    }
    
    
    public void setIconUrl(String iconUrl) {
        this.userIcon = iconUrl;
        
        // Any pending AsyncBitmap kept in the image view's tag is cancelled first, so a slower
        // earlier load cannot overwrite this icon.
        AsyncBitmap oldTask = (AsyncBitmap) this.imageViewUserIcon.getTag();
        if (oldTask != null) {
            oldTask.cancel(true);
        }
        
        if (iconUrl == null) {
            this.imageViewUserIcon.setImageDrawable(null);
        } else if (iconUrl.length() == 0) {
            this.imageViewUserIcon.setImageDrawable(this.drawableSilhouette);
        } else if (iconUrl.indexOf("content://") == 0) {
            // Content URI: load the bitmap synchronously
            Context context = imageViewUserIcon.getContext();
            // If decoding fails the bitmap stays null, and the BitmapDrawable below draws nothing.
            Bitmap bitmap = UtilsImage.loadBitmap(context, iconUrl);
            if (bitmap != null) {
                // Only content-URI images that loaded successfully are rounded here.
                bitmap = UtilsImage.getRoundedBitmap(bitmap);
            }
            Drawable drawableAvatar = new BitmapDrawable(context.getResources(), bitmap);
            
            this.imageViewUserIcon.setImageDrawable(drawableAvatar);
            
        } else {
            // Network images are limited to 150 dp per side, converted to pixels, and cropped.
            int maxWidth = (int) UtilsScreen.convertDpToPixel(this.imageViewUserIcon.getContext(), 150);
            int maxHeight = (int) UtilsScreen.convertDpToPixel(this.imageViewUserIcon.getContext(), 150);
            AsyncBitmap.get(iconUrl, this.imageViewUserIcon, maxWidth, maxHeight, UtilsImage.ScalingLogic.CROP, true, true, new AsyncBitmap.OnActionListener() {
                
                @Override
                public void onLoadingFinished(Drawable drawable) {
                    // A null result keeps whatever image is already shown.
                    if (drawable != null) {
                        imageViewUserIcon.setImageDrawable(drawable);
                    }
                }
            });
        }
    }
    
    public String getIconUrl() {
        return this.userIcon;
    }
    
    
    public void setOriginClickAnalytics(String action, String label) {
        this.originClickAction = action;
        this.originClickLabel = label;
    }
    
    public void setSilhouette(Drawable drawable) {
        // Changing the silhouette does not repaint the view; it takes effect on the next
        // setIconUrl call with an empty string.
        this.drawableSilhouette = drawable;
    }
    
    public void setSilhouette(int drawableId) {
        this.drawableSilhouette = getResources().getDrawable(drawableId);
    }
    
    
    @Override
    public void setChecked(boolean checked) {
        this.isChecked = checked;
        if (isChecked) {
            this.imageViewUserIconCheck.setVisibility(VISIBLE);
        } else {
            this.imageViewUserIconCheck.setVisibility(GONE);
        }
        // Asks the framework to recompute the drawable state after the checked flag changes.
        refreshDrawableState();
    }
    
    @Override
    public boolean isChecked() {
        return this.isChecked;
    }
    
    @Override
    public void toggle() {
        setChecked(!isChecked());
    }
    
    public void onClickUserIcon() {
        performAnimationClick(null, new Runnable() {
            @Override
            public void run() {
                // The profile opens only after the shake finishes and only if a user id is still
                // set then. It receives the analytics action and label given to
                // setOriginClickAnalytics.
                if (userId != null) {
                    UtilsGoToActivity.goToActivityUserProfile(context, getUserId(), originClickAction, originClickLabel);
                }
            }
        });
    }
    
    
    public void performAnimationClick(Runnable runnableOnAnimationStart, Runnable runnableOnAnimationEnd) {
        // Clipping is disabled on up to four ancestors of the icon container, stopping at the
        // first null parent, so the shake can draw outside them.
        ViewGroup parentView = (ViewGroup) layoutUserIcon.getParent();
        
        // Disable parents clip
        for (int x = 0; x < 4; ++x) {
            if (parentView != null) {
                parentView.setClipChildren(false);
                parentView.setClipToPadding(false);
            } else {
                break;
            }
            parentView = (ViewGroup) parentView.getParent();
        }
        
        Utils.performAnimationShake(layoutUserIcon, runnableOnAnimationStart, runnableOnAnimationEnd);
    }
}
