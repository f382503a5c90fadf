/*
 * Shows a dismissible banner with an icon, a title, a content text and an action button. These are
 * filled from XML attributes at inflation or through the public setters. Taps on the close image
 * or the button reach an OnActionListener, if one is set, as onClickClose or onClickAction.
 * bannerName is only stored and returned, so a caller sharing one listener can tell banners apart.
 */
package com.nordero.chat.Components.homeStream;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.R;

public class ComponentHomeStreamBanner extends RelativeLayout {

    private RelativeLayout layoutMain;
    private ImageView imageViewClose;
    private ImageView imageViewIcon;
    private TextView textViewTitle;
    private TextView textViewContent;
    private Button buttonAction;

    private Context context;
    private OnActionListener onActionListener;

    /**
     * Never shown in the layout. It is set and read only by callers.
     */
    private String bannerName;

    public ComponentHomeStreamBanner(Context context) {
        this(context, null, 0);
    }

    public ComponentHomeStreamBanner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentHomeStreamBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        this.context = context;

        /**
         * Inflate layout and get layout objects
         */
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_home_stream_banner, this, true);

        this.layoutMain = (RelativeLayout) this.findViewById(R.id.layoutMain);
        this.imageViewClose = (ImageView) this.findViewById(R.id.imageViewClose);
        this.imageViewIcon = (ImageView) this.findViewById(R.id.imageViewIcon);
        this.textViewTitle = (TextView) this.findViewById(R.id.textViewTitle);
        this.textViewContent = (TextView) this.findViewById(R.id.textViewContent);
        this.buttonAction = (Button) this.findViewById(R.id.buttonAction);

        /**
         * Get attribute set
         */
        if (attrs != null) {
            // The fixed indices pick attributes by their position in the componentHomeChatsBanner
            // styleable: 2 is the icon, 3 the title, 1 the content and 0 the action. Any change to
            // that styleable's attribute order must be matched here.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.componentHomeChatsBanner);
            Drawable drawableIcon = a.getDrawable(2);
            String strTitle = a.getString(3);
            String strContent = a.getString(1);
            String strAction = a.getString(0);
            // The TypedArray is recycled once the values are copied out, before the setters run.
            a.recycle();

            setIcon(drawableIcon);
            setTitle(strTitle);
            setContent(strContent);
            setAction(strAction);
        }

        // In the layout editor the attribute values are still shown, but no click listeners are
        // attached.
        if (isInEditMode()) return;

        /**
         * Set click listeners
         */
        imageViewClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickClose();
            }
        });
        buttonAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickAction();
            }
        });
    }

    /**
     * Callbacks
     */

    public interface OnActionListener {
        void onClickClose();
        void onClickAction();
    }

    /**
     * Only one listener is kept, and a later call replaces the earlier one.
     */
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    private void onClickClose() {
        // A tap made before any listener is set is ignored.
        if (onActionListener != null) {
            onActionListener.onClickClose();
        }
    }

    private void onClickAction() {
        if (onActionListener != null) {
            onActionListener.onClickAction();
        }
    }

    /**
     * API
     */

    public void setIcon(Drawable drawable) {
        // The drawable is set as the view's background, not its image content, so it is stretched
        // to the view's bounds.
        imageViewIcon.setBackground(drawable);
    }

    public void setIcon(int id) {
        imageViewIcon.setBackgroundResource(id);
    }

    public void setTitle(String title) {
        textViewTitle.setText(title);
    }

    public void setContent(String content) {
        textViewContent.setText(content);
    }

    public void setAction(String action) {
        buttonAction.setText(action);
    }

    public void setBannerName (String bannerName) {
        this.bannerName = bannerName;
    }

    public String getBannerName () {
        return this.bannerName;
    }

}
