/*
 * Rating popup with one tappable text area: a tap sends a "SendEmail" tracking event, then calls
 * onButtonSendEmail. The popup does not hide itself. Hiding is left to the listener, for example
 * through ComponentPopup.hide or by showing another popup, which hides this one first.
 */
package com.nordero.chat.Components.popups;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.nordero.chat.R;
import com.nordero.chat.Utils.UtilsTracking;

public class ComponentPopupAppRate02 extends ComponentPopup {

	private RelativeLayout textContainer;
	
	/**
	 * Assigned null again after init returns, because init runs from the base constructor before
	 * this initializer. For that reason init does not set it.
	 */
	private OnActionListener onActionListener = null;
	
	public ComponentPopupAppRate02(Context context) { super(context); }
	public ComponentPopupAppRate02(Context context, AttributeSet attrs) { super(context, attrs); }
    public ComponentPopupAppRate02(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    
    @Override
    public void init(Context context, AttributeSet attrs, int defStyle) {
    	super.init(context, attrs, defStyle);
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_popup_app_rate_02, this, true);
                		
        textContainer				= (RelativeLayout)	findViewById(R.id.textContainer);
        
        textContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The event is sent even when no listener is set, and before the listener is
				// called.
				UtilsTracking.sendGAEvent(context, "ui_action_RateNordeRo", "SendEmail", "", 0L);
				
				if(onActionListener!=null) {
					onActionListener.onButtonSendEmail();
				}
			}
		});
    }
    
    
    // PUBLIC METHODS

    public void setOnActionListener(OnActionListener onActionListener) {
    	this.onActionListener = onActionListener;
    }

    
    // inner class
    
    public interface OnActionListener {
    	public void onButtonSendEmail();
    }
}
