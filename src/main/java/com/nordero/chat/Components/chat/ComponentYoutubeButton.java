/*
 * Builds a compound view by inflating a fixed layout into this LinearLayout and keeping references
 * to its root and its two image views. All three constructors funnel into init, so the views are
 * in place whether the component is created in code or from XML.
 */
package com.nordero.chat.Components.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nordero.chat.Misc.CustomImageView;
import com.nordero.chat.R;

public class ComponentYoutubeButton extends LinearLayout {

    private Context context;

    private RelativeLayout layoutMain;
    private CustomImageView customImageViewYoutubeLogo;
    private CustomImageView customImageViewYoutubePlay;

    public ComponentYoutubeButton(Context context) {
        this(context, null, 0);
    }

    public ComponentYoutubeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentYoutubeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    public void init(Context context, AttributeSet attrs, int defStyleAttr) {
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the parent with attach set to true makes the inflated views children of
        // this component, which is why the findViewById calls below can find them.
        inflater.inflate(R.layout.component_youtube_button, this, true);

        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        customImageViewYoutubeLogo = (CustomImageView) findViewById(R.id.customImageViewYoutubeLogo);
        customImageViewYoutubePlay = (CustomImageView) findViewById(R.id.customImageViewYoutubePlay);
    }

}
