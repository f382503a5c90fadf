/*
 * A single tab header view: it inflates its own layout holding a title, an icon, a badge and an
 * underline, keeps one set of colors and one icon for the selected state and another for the
 * unselected state, and applies one set when setIsSelected is called. The color setters only store
 * values, so nothing changes on screen until the next setIsSelected call; setIcon is the exception
 * and shows the unselected drawable at once.
 */
package com.nordero.chat.Components.tabs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.R;

public class ComponentTab extends LinearLayout {

    private Context context;
    private RelativeLayout layoutTabMain;
    private ImageView imageViewIcon;
    private ImageView imageViewBadge;
    private TextView textViewTitle;
    private ImageView imageViewLine;

    private int titleColorSelected;
    private int lineColorSelected;
    private int backgroundColorSelected;

    private int titleColorUnselected;
    private int lineColorUnselected;
    private int backgroundColorUnselected;

    private Drawable drawableSelected;
    private Drawable drawableDisabled;

    private boolean isSelected;


    public ComponentTab(Context context) {
        this(context, null, 0);
    }

    public ComponentTab(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentTab(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Called from every constructor. Inflating with attachToRoot true puts the layout inside this
     * LinearLayout, so the lookups below find the child views within it. The colors set here are
     * defaults that ComponentTabs replaces through the setters when it builds a tab.
     */
    public void init(Context context, AttributeSet attrs, int defStyle) {

        this.context=context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view=inflater.inflate(R.layout.component_tab,this,true);

        layoutTabMain=view.findViewById(R.id.layoutTabMain);
        textViewTitle=view.findViewById(R.id.textViewTitle);
        imageViewLine=view.findViewById(R.id.imageViewLine);
        imageViewIcon=view.findViewById(R.id.imageViewIcon);
        imageViewBadge=view.findViewById(R.id.imageViewBadge);

        titleColorSelected=Color.parseColor("#000000");
        lineColorSelected=Color.parseColor("#CC0064");
        backgroundColorSelected=Color.parseColor("#bbbbbb");

        titleColorUnselected=Color.parseColor("#999999");
        // Unselected tabs draw no visible underline, and the background matches the selected gray,
        // so only the title color, the line and the icon tell the two states apart.
        lineColorUnselected=Color.TRANSPARENT;
        backgroundColorUnselected=Color.parseColor("#bbbbbb");

        isSelected=false;
    }

    public void setTitle(String title) {
        // The title is parsed as HTML, so markup such as <b> renders styled and a literal < must
        // be escaped; an empty string gives an empty title for icon-only tabs.
        textViewTitle.setText(Html.fromHtml(title));
    }

    public void setTitleColorSelected(int titleColorSelected) {
        this.titleColorSelected = titleColorSelected;
    }

    public void setLineColorSelected(int lineColorSelected) {
        this.lineColorSelected = lineColorSelected;
    }

    public void setBackgroundColorSelected(int backgroundColorSelected) {
        this.backgroundColorSelected = backgroundColorSelected;
    }

    public void setTitleColorUnselected(int titleColorUnselected) {
        this.titleColorUnselected = titleColorUnselected;
    }

    public void setLineColorUnselected(int lineColorUnselected) {
        this.lineColorUnselected = lineColorUnselected;
    }

    public void setBackgroundColorUnselected(int backgroundColorUnselected) {
        this.backgroundColorUnselected = backgroundColorUnselected;
    }

    /**
     * Pushes the stored colors and drawable for the new state into the child views; call it again
     * after any color setter to see the new color.
     */
    public void setIsSelected(boolean selected) {

        isSelected=selected;

        if(isSelected) {

            textViewTitle.setTextColor(titleColorSelected);

            imageViewLine.setBackgroundColor(lineColorSelected);
            layoutTabMain.setBackgroundColor(backgroundColorSelected);
            imageViewIcon.setImageDrawable(drawableSelected);

        } else {

            textViewTitle.setTextColor(titleColorUnselected);

            imageViewLine.setBackgroundColor(lineColorUnselected);
            layoutTabMain.setBackgroundColor(backgroundColorUnselected);
            imageViewIcon.setImageDrawable(drawableDisabled);
        }

        invalidate();
    }

    public TextView getTextViewTitle() {
        return textViewTitle;
    }

    public ImageView getImageViewLine() {
        return imageViewLine;
    }

    public void setIcon(Drawable drawableSelected,Drawable drawableDisabled) {
        this.drawableSelected=drawableSelected;
        this.drawableDisabled=drawableDisabled;
        // Shows the unselected drawable whatever the current state, so a selected tab shows it
        // until setIsSelected(true) runs again.
        imageViewIcon.setImageDrawable(drawableDisabled);
    }

    public void setBadgeVisible(boolean visibile) {
        if(visibile) {
            imageViewBadge.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so a hidden badge takes no layout space.
            imageViewBadge.setVisibility(View.GONE);
        }
    }
}
