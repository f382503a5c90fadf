package com.nordero.chat.Components.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.R;

/**
 * One row of the side menu: an icon and a text. The menu keeps the item's value in the view's tag.
 */
public class ComponentMenuItem extends RelativeLayout {
    private Context context = null;
    private ImageView imageViewIcon = null;
    private TextView textViewText = null;

    public ComponentMenuItem(Context context) {
        this(context, null);
    }

    public ComponentMenuItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentMenuItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.component_menu_item, this, true);

        imageViewIcon = (ImageView) findViewById(R.id.imageViewIcon);
        textViewText = (TextView) findViewById(R.id.textViewText);
    }

    public void setText(String text) {
        textViewText.setText(text);
    }

    /**
     * A resource id of 0 (an image name with no drawable) clears the icon.
     */
    public void setImage(int resId) {
        imageViewIcon.setImageResource(resId);
    }

    /**
     * The icon and the text follow the row's state, so a disabled item also looks disabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        imageViewIcon.setEnabled(enabled);
        textViewText.setEnabled(enabled);
    }
}
