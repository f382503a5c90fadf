/*
 * A labelled image button whose text, image and media-type string come from the customMediaButton
 * XML attributes or from setters. A tap on the image reports the current media type to the
 * listener. setDisabled removes the image's click handling.
 */
package com.nordero.chat.Components.chat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordero.chat.R;

public class ComponentMediaButtonItem extends LinearLayout {

    private TextView textViewMedia;
    private ImageView imageView;

    private String mediaType;

    private Context context;
    private OnActionListener onActionListener = null;

    public ComponentMediaButtonItem(Context context) {

        this(context, null, 0);
    }

    public ComponentMediaButtonItem(Context context, AttributeSet attrs) {

        this(context, attrs, 0);
    }

    public ComponentMediaButtonItem(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {

        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_media_button_item, this, true);

        textViewMedia = (TextView) findViewById(R.id.textViewMedia);
        imageView = (ImageView) findViewById(R.id.imageView);

        // parameters

        mediaType = "";

        if(attrs != null) {

            // Attributes are read by position in the styleable: 0 is the label, 1 the drawable and
            // 2 the media type.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.customMediaButton);

            final String mediaBtnText = a.getString(0);
            // A missing or empty label leaves the text that the inflated layout already has.
            if(mediaBtnText!=null) if(mediaBtnText.length()>0) textViewMedia.setText(mediaBtnText);

            final Drawable mediaBtnImage = a.getDrawable(1);
            if(mediaBtnImage!=null) imageView.setImageDrawable(mediaBtnImage);

            // TypedArray.getString returns null when the attribute is absent, which replaces the
            // "" default, so the listener can then receive null.
            mediaType = a.getString(2);

            // The TypedArray must be recycled after its values have been read, which is why every
            // value is copied out first.
            a.recycle();
        }

        //listeners

        if( !isInEditMode() ) {

            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // mediaType is read at tap time, so a later setMediaType call changes what
                    // listeners receive.
                    if(onActionListener!=null) onActionListener.onClick(mediaType);
                }
            });
        }
    }

    /**
     * functions
     */

    public void setText(String mediaBtnText) {

        textViewMedia.setText(mediaBtnText);
    }

    public void setImage(Drawable mediaBtnImage) {

        imageView.setImageDrawable(mediaBtnImage);
    }

    public void setMediaType(String mediaType) {

        this.mediaType = mediaType;
    }

    /**
     * OnActionListener
     */

    public interface OnActionListener {
        void onClick(String mediaType);
    }

    public void setOnActionListener(OnActionListener onActionListener) {

        this.onActionListener = onActionListener;
    }

    /**
     * Only the image is affected; once its click listener is removed, taps no longer reach
     * onActionListener.
     */
    public void setDisabled() {

        imageView.setOnClickListener(null);
        imageView.setClickable(false);
    }
}
