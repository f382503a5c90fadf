/*
 * App icon button that loads its image from a URL and plays a shake animation when clicked. It
 * stores an app id and extra JSON for the click. While no app id is set it intercepts all touches,
 * so the inner ImageButton receives none. setIconUrl first cancels any load kept in the button's
 * tag, then shows nothing, a placeholder or the downloaded image.
 */
package com.nordero.chat.Components.misc;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.nordero.chat.Images.AsyncBitmap;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsImage;
import com.nordero.chat.Utils.UtilsScreen;

import org.json.JSONObject;

public class ComponentIconApp extends FrameLayout {
    
    private Context context;
    private String appId;
    private JSONObject extra;
    private String parentComponent;
    
    private String userIcon;
    private String originClick;
    
    public ImageButton imageButtonAppIcon;
    
    public ComponentIconApp(Context context) {
        this(context, null, 0);
    }
    
    public ComponentIconApp(Context context, AttributeSet attrs) {
        this(context, attrs ,0);
    }
    
    public ComponentIconApp(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }
    
    
    public void init(final Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.component_icon_app, this, true);

        this.imageButtonAppIcon = (ImageButton) this.findViewById(R.id.imageButtonAppIcon);

        // A new icon starts with no app id, so touches are intercepted until setAppId is called.
        this.appId = null;
        this.extra = null;
    }
    
    public void setAppId(String appId) {
        this.appId = appId;
    }
    
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true sends every touch to this layout instead of the ImageButton. Once an app
        // id is set, touches reach the button again.
        return this.appId == null;
    }
    
    public void onClickAppIcon() {
        // This runnable runs when the shake animation ends, not immediately.
        performAnimationClick(null, new Runnable() {
            @Override
            public void run() {
                if (appId != null && extra != null) {
                    extra.toString();
                }
            }
        });
    }
    
    
    public void performAnimationClick(Runnable runnableOnAnimationStart, Runnable runnableOnAnimationEnd) {
        // The clip walk starts at the button's parent and climbs the view hierarchy.
        ViewGroup parentView = (ViewGroup) imageButtonAppIcon.getParent();
        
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
        
        Utils.performAnimationShake(imageButtonAppIcon, runnableOnAnimationStart, runnableOnAnimationEnd);
    }
    
    public String getAppId() {
        return this.appId;
    }
    
    
    public void setIconUrl(String iconUrl) {
        this.userIcon = iconUrl;
        
        // Any pending AsyncBitmap kept in the button's tag is cancelled so it cannot replace the
        // icon set by this call.
        AsyncBitmap oldTask = (AsyncBitmap) this.imageButtonAppIcon.getTag();
        if (oldTask != null) {
            oldTask.cancel(true);
        }
        
        // null clears the image, an empty string shows the app placeholder, and any other value is
        // downloaded.
        if (iconUrl == null) {
            this.imageButtonAppIcon.setImageDrawable(null);
        } else if (iconUrl.length() == 0) {
            this.imageButtonAppIcon.setImageResource(R.drawable.placeholder_app);
        } else {
            // The decoded image is limited to 150 dp on each side, converted to pixels for this
            // screen, and cropped to fit.
            int maxWidth = (int) UtilsScreen.convertDpToPixel(this.imageButtonAppIcon.getContext(), 150);
            int maxHeight = (int) UtilsScreen.convertDpToPixel(this.imageButtonAppIcon.getContext(), 150);
            AsyncBitmap.get(iconUrl, imageButtonAppIcon, maxWidth, maxHeight, UtilsImage.ScalingLogic.CROP, false, true, new AsyncBitmap.OnActionListener() {

                @Override
                public void onLoadingFinished(Drawable drawable) {
                    // A failed load leaves whatever image the button already shows.
                    if (drawable != null) {
                        imageButtonAppIcon.setImageDrawable(drawable);
                    }
                }
            });
        }
    }
    
    public void setParentComponent(String parent) {
        this.parentComponent = parent;
    }
    
    public void setExtra(JSONObject extra) {
        this.extra = extra;
    }
    
    public void setOriginClickAnalytics(String originClick) {
        this.originClick = originClick;
    }
}
