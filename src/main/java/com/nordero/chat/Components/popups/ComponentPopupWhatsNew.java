/*
 * Shows a what's-new popup with a cancel and a start button, built on ComponentPopup. The
 * overridden init calls the base init, inflates component_popup_whats_new and attaches a click
 * handler to each button. Each handler calls the static hide() before notifying the optional
 * OnActionListener, so onButtonCancel or onButtonStart runs after that call. With no listener set,
 * a click only calls hide().
 */
package com.nordero.chat.Components.popups;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.nordero.chat.R;

public class ComponentPopupWhatsNew extends ComponentPopup
{
    private Button buttonCancel;
    private Button buttonStart;
    /**
     * Stays null until setOnActionListener is called. The click handlers check it on every click,
     * so setting it at any time after init takes effect on the next click.
     */
    private OnActionListener onActionListener = null;

    public interface OnActionListener
    {
        public void onButtonCancel();
        public void onButtonStart();
    }

    public ComponentPopupWhatsNew(Context context)
    {
        super(context);
    }
    public ComponentPopupWhatsNew(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    public ComponentPopupWhatsNew(Context context, AttributeSet attrs, int defStyle)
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
        li.inflate(R.layout.component_popup_whats_new, this, true);

        // Get references from layout
        buttonCancel = (Button) findViewById(R.id.buttonCancel);
        buttonStart = (Button) findViewById(R.id.buttonStart);

        // Listeners
        buttonCancel.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ComponentPopupWhatsNew.hide();
                if (onActionListener != null)
                {
                    onActionListener.onButtonCancel();
                }
            }
        });
        buttonStart.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ComponentPopupWhatsNew.hide();
                if (onActionListener != null)
                {
                    onActionListener.onButtonStart();
                }
            }
        });
    }
    /**
     * Replaces the previous listener; passing null stops notifications, but the buttons still call
     * hide().
     */
    public void setOnActionListener(OnActionListener onActionListener)
    {
        this.onActionListener = onActionListener;
    }
}
