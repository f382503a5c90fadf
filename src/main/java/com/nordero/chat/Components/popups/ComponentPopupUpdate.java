/*
 * Shows an update prompt popup with a title, a message and two buttons, built on ComponentPopup.
 * The constructors only delegate to ComponentPopup. The overridden init calls the base init first,
 * then inflates component_popup_update into this view and wires both buttons. Each button click
 * first calls the static hide() and only then notifies the optional OnActionListener, so the
 * listener runs after that call. The text setters and button getters use views found in init, so
 * they work only after init has run.
 */
package com.nordero.chat.Components.popups;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nordero.chat.R;

public class ComponentPopupUpdate extends ComponentPopup
{
    private TextView textViewTitle;
    private TextView textViewMessage;
    private Button buttonCancel;
    private Button buttonUpdate;
    /**
     * Null until setOnActionListener is called; while it is null, clicks still call hide() but
     * notify nobody.
     */
    private OnActionListener onActionListener = null;
    public interface OnActionListener
    {
        public void onButtonCancel();
        public void onButtonUpdateNow();
    }

    public ComponentPopupUpdate(Context context)
    {
        super(context);
    }
    public ComponentPopupUpdate(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    public ComponentPopupUpdate(Context context, AttributeSet attrs, int defStyle)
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
        li.inflate(R.layout.component_popup_update, this, true);

        // Get references from layout
        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        textViewMessage = (TextView) findViewById(R.id.textViewMessage);
        buttonCancel = (Button) findViewById(R.id.buttonCancel);
        buttonUpdate = (Button) findViewById(R.id.buttonUpdate);

        // Listeners
        buttonCancel.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ComponentPopupUpdate.hide();
                if (onActionListener != null)
                {
                    onActionListener.onButtonCancel();
                }
            }
        });
        buttonUpdate.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ComponentPopupUpdate.hide();
                if (onActionListener != null)
                {
                    onActionListener.onButtonUpdateNow();
                }
            }
        });
    }
    /**
     * Replaces any earlier listener; passing null stops notifications, but the buttons still call
     * hide().
     */
    public void setOnActionListener(OnActionListener onActionListener)
    {
        this.onActionListener = onActionListener;
    }
    public void setTitle(String title)
    {
        textViewTitle.setText(title);
    }
    public void setMessage(String message)
    {
        textViewMessage.setText(message);
    }
    public void setButtonUpdateText(String text)
    {
        buttonUpdate.setText(text);
    }
    public void setButtonCancelText(String text)
    {
        buttonCancel.setText(text);
    }
    /**
     * Returns the button itself so callers can change more than its text. Setting a new click
     * listener on it replaces the one installed in init, and with it both the hide() call and the
     * listener notification.
     */
    public Button getButtonUpdate()
    {
        return buttonUpdate;
    }
    public Button getButtonCancel()
    {
        return buttonCancel;
    }
}
