/*
 * Shows a small badge: it inflates its own layout and displays whatever string setText is given in
 * its number text view.
 */
package com.nordero.chat.Components.misc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordero.chat.R;

public class ComponentBadge extends LinearLayout {
    
    
    private Context context;
    private TextView textViewNumber;
    
    public ComponentBadge(Context context) {
        this(context, null, 0);
    }
    
    public ComponentBadge(Context context, AttributeSet attrs) {
        this(context, attrs ,0);
    }
    
    public ComponentBadge(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }
    
    
    public void init(final Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is attached to this view, so findViewById below can find the number view
        // inside it.
        layoutInflater.inflate(R.layout.component_badge, this, true);
        
        this.textViewNumber = (TextView) findViewById(R.id.textViewNumber);
        
    }
    public void setText(String text) {
        // The string is shown exactly as given; the badge does no formatting and does not hide
        // empty values.
        this.textViewNumber.setText(text);
    }
    
}
