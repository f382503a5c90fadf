/*
 * Rating popup with two buttons, both writing under the "appRate" storage group. "Remind" resets
 * the stored launch count to 0, and "no" sets the do-not-show flag. Each click hides the current
 * popup, writes storage, calls the listener and then sends a tracking event, in that order.
 */
package com.nordero.chat.Components.popups;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.nordero.chat.R;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsTracking;

public class ComponentPopupAppRate03 extends ComponentPopup {

	private Button buttonAppRateRemind;
	private Button buttonAppRateNo;
	
	/**
	 * Reset to null after init runs, since init is called from the base constructor before this
	 * initializer.
	 */
	private OnActionListener onActionListener = null;
	
	public ComponentPopupAppRate03(Context context) { super(context); }
	public ComponentPopupAppRate03(Context context, AttributeSet attrs) { super(context, attrs); }
    public ComponentPopupAppRate03(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    
    @Override
    public void init(Context context, AttributeSet attrs, int defStyle) {
    	super.init(context, attrs, defStyle);
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_popup_app_rate_03, this, true);
                		
        buttonAppRateRemind				= (Button)	findViewById(R.id.buttonAppRateRemind);
        buttonAppRateNo				= (Button)	findViewById(R.id.buttonAppRateNo);
        
        buttonAppRateRemind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides whichever popup is current, which is this one when it was opened with
				// show, so onHidePopupFinished runs before onButtonRateLater.
				ComponentPopup.hide();
				// Only the launch count is reset here. The do-not-show flag is left as it is.
				UtilsLocalStorage.setLocalStorageLong(context, "appRate", "launch_count", 0l);
				if(onActionListener!=null) {
					onActionListener.onButtonRateLater();
				}
				UtilsTracking.sendGAEvent(context, "ui_action_RateNordeRo", "RemindMeLater", "", 0L);
			}
		});
        
        buttonAppRateNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ComponentPopup.hide();
				// The same flag a committed star rating in ComponentPopupAppRate01 sets.
				UtilsLocalStorage.setLocalStorageBoolean(context, "appRate", "RatePopup_dont_show", true);
				if(onActionListener!=null) {
					onActionListener.onButtonRateNo();
				}
				UtilsTracking.sendGAEvent(context, "ui_action_RateNordeRo", "NoThanks", "", 0L);
			}
		});
    }
    
    
    // PUBLIC METHODS

    public void setOnActionListener(OnActionListener onActionListener) {
    	this.onActionListener = onActionListener;
    }

    
    // inner class
    
    public interface OnActionListener {
    	public void onButtonRateLater();
    	public void onButtonRateNo();
    }
}
