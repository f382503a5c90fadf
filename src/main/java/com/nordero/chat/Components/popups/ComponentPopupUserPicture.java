/*
 * Shows a user's picture loaded from a URL inside a ComponentPopup, with a spinner while it loads
 * and a text when loading fails. init calls the base init, inflates component_popup_user_picture
 * and finds the three views. set(url) then drives their visibility through the CustomImageView
 * load callback.
 */
package com.nordero.chat.Components.popups;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordero.chat.Misc.CustomImageView;
import com.nordero.chat.R;

public class ComponentPopupUserPicture extends ComponentPopup
{
    private CustomImageView customImageViewPicture;
    private TextView textViewCouldNotLoadPhoto;
    private ProgressBar progressBar;

    public ComponentPopupUserPicture(Context context)
    {
        super(context);
    }
    public ComponentPopupUserPicture(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    public ComponentPopupUserPicture(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    @Override
    public void init(Context context, AttributeSet attrs, int defStyle)
    {
        super.init(context, attrs, defStyle);

        // Inflate Layout
        String inflater = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater) context.getSystemService(inflater);
        li.inflate(R.layout.component_popup_user_picture, this, true);

        // Get references from layout
        customImageViewPicture = (CustomImageView) findViewById(R.id.customImageViewPicture);
        textViewCouldNotLoadPhoto = (TextView) findViewById(R.id.textViewCouldNotLoadPhoto);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        if (isInEditMode())
        {
        }
    }
    /**
     * Each call first puts the views into the loading state, with the spinner shown and the
     * failure text hidden, so reusing the popup for another picture does not keep an earlier
     * failure message. When loading finishes, the callback hides the spinner in every case. A null
     * drawable counts as a failed load, and only then is the failure text shown.
     */
    public void set(String url)
    {
        progressBar.setVisibility(View.VISIBLE);
        textViewCouldNotLoadPhoto.setVisibility(View.GONE);
        customImageViewPicture.setUrl(url, 0, 0, new CustomImageView.OnActionListener()
        {
            @Override
            public void onLoadingFinished(Drawable drawable)
            {
                progressBar.setVisibility(View.GONE);
                if (drawable == null)
                {
                    textViewCouldNotLoadPhoto.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
