/*
 * Shows one option row for an invite link: the constructors inflate a layout into this
 * LinearLayout, keep its text and image views, and apply optional XML attributes through the same
 * setters that callers can use at runtime.
 */
package com.nordero.chat.Components.groupInfo;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.R;

public class ComponentInviteLinkOptionsItem extends LinearLayout {

    private Context context;

    private RelativeLayout layoutMain;
    private TextView textView;
    private ImageView imageView;


    public ComponentInviteLinkOptionsItem(Context context) {
        this(context, null, 0);
    }

    public ComponentInviteLinkOptionsItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentInviteLinkOptionsItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * The two shorter constructors chain to the three-argument one, which calls this. Inflating
     * with attachToRoot true makes the layout's views children of this row, so the findViewById
     * lookups must come after the inflate.
     */
    public void init(Context context, AttributeSet attrs, int defStyleAttr) {
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_invite_link_options_item, this, true);

        layoutMain = (RelativeLayout)findViewById(R.id.layoutMain);
        textView = (TextView)findViewById(R.id.textView);
        imageView = (ImageView)findViewById(R.id.imageView);

        // attrs is null only for the one-argument constructor; the layout's own text and image
        // then stay as they are.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.componentInviteLinkOptionsItem);

            // Styleable index 1: text.
            String text = a.getString(1);
            if (text != null) setText(text);

            // Styleable index 0: image.
            int imageResourceId = a.getResourceId(0, 0);
            // With no image attribute set, 0 is passed on as the resource id, which clears the background.
            setImage(imageResourceId);

            // The TypedArray is recycled once both values have been read.
            a.recycle();
        }


        if (isInEditMode()) {
            return;
        }
    }


    public void setText(String text) {
        // The string is parsed as HTML, so "<b>Copy</b>" shows bold text and entities such as
        // "&amp;" are decoded.
        textView.setText(Html.fromHtml(text));
    }

    public void setImage(int resourceId) {
        // The drawable is set as the background rather than the image source, so it is scaled to
        // the view's bounds.
        imageView.setBackgroundResource(resourceId);
    }

}
