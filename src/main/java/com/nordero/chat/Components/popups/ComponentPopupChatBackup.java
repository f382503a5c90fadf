/*
 * Two-button popup. Cancel and OK each hide the popup through ComponentPopup.hide() and then call
 * onButtonCancel or onButtonOk on the listener set with setOnActionListener, if any. Click
 * handlers are attached without an edit-mode check.
 */
package com.nordero.chat.Components.popups;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.nordero.chat.R;

public class ComponentPopupChatBackup extends ComponentPopup {

	private Button buttonCancel;
	private Button buttonOk;
	
	/**
	 * Null until setOnActionListener is called; until then, clicks only hide the popup.
	 */
	private OnActionListener onActionListener = null;
	
	public ComponentPopupChatBackup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ComponentPopupChatBackup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ComponentPopupChatBackup(Context context) {
		super(context);
	}
	
	@Override
	public void init(Context context, AttributeSet attrs, int defStyle)
	{
		super.init(context, attrs, defStyle);
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.component_popup_chat_backup, this, true);
		buttonCancel = (Button)this.findViewById(R.id.buttonCancel);
		buttonOk = (Button)this.findViewById(R.id.buttonOk);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ComponentPopup.hide();
				if (onActionListener != null)
				{
					onActionListener.onButtonCancel();
				}
			}
		});
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ComponentPopup.hide();
				if (onActionListener != null)
				{
					onActionListener.onButtonOk();
				}
			}
		});
	}
	
	public void setOnActionListener(OnActionListener onActionListener)
	{
		this.onActionListener = onActionListener;
	}
	
	/**
	 * Both callbacks run after the popup has already been hidden.
	 */
	public interface OnActionListener
	{
		public void onButtonCancel();
		public void onButtonOk();
	}
	
}
