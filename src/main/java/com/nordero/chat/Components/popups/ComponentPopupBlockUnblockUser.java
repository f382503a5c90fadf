/*
 * Shows a popup with an HTML title, an optional HTML message and up to three buttons labelled
 * through set, where a null label hides that button. Each button click first calls
 * ComponentPopup.hide() and then, if a listener was registered with setOnActionListener, forwards
 * the clicked view to the matching OnActionListener method. The callOnClickButton methods run the
 * same click path from code. The listener therefore has to be set before a tap or programmatic
 * click for the callback to fire.
 */
package com.nordero.chat.Components.popups;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nordero.chat.R;

public class ComponentPopupBlockUnblockUser extends ComponentPopup {

	private TextView textViewTitle;
	private TextView textViewMessage;
	
	private Button button0;
	private Button button1;
	private Button button2;
	private String userId;
	private OnActionListener onActionListener = null;
	
	public ComponentPopupBlockUnblockUser(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ComponentPopupBlockUnblockUser(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ComponentPopupBlockUnblockUser(Context context) {
		super(context);
	}
	
	@Override
	public void init(Context context, AttributeSet attrs, int defStyle)
	{
		// Base init runs first. The layout is then inflated and attached to this view, so the
		// findViewById lookups below find its children.
		super.init(context, attrs, defStyle);	
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.component_popup_block_unblock_user, this, true);
		textViewTitle = (TextView)this.findViewById(R.id.textViewTitle);
		textViewMessage = (TextView)this.findViewById(R.id.textViewMessage);
		button0 = (Button)this.findViewById(R.id.button0);
		button1 = (Button)this.findViewById(R.id.button1);
		button2 = (Button)this.findViewById(R.id.button2);
		// Click handlers are wired only at runtime; in the layout editor the view renders without
		// them.
		if (!isInEditMode())
		{
			userId = "";
			button0.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Hiding comes before the callback and happens even when no listener is set.
					ComponentPopup.hide();
					if (onActionListener != null)
					{
						onActionListener.onButtonClicked0(v);
					}
				}
			});
			button1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ComponentPopup.hide();
					if (onActionListener != null)
					{
						onActionListener.onButtonClicked1(v);
					}
				}
			});
			button2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ComponentPopup.hide();
					if (onActionListener != null)
					{
						onActionListener.onButtonClicked2(v);
					}
				}
			});
		}
	}
	
	public void setOnActionListener(OnActionListener onActionListener)
	{
		this.onActionListener = onActionListener;
	}
	
	/**
	 * Passes a null message, which the five-argument set treats as no message and hides the
	 * message view.
	 */
	public void set(String title, String strButton0, String strButton1, String strButton2)
	{
		set(title, null, strButton0, strButton1, strButton2);
	}
	
	public void set(String title, String message, String strButton0, String strButton1, String strButton2)
	{
		textViewTitle.setText(Html.fromHtml(title));
		// Null and empty both hide the message view; e.g. set("Block?", "", "Yes", null, "Cancel")
		// shows the title, button0 and button2, and no message.
		if ((message == null) || (message.length() == 0))
		{
			textViewMessage.setVisibility(View.GONE);
		}
		else
		{
			textViewMessage.setVisibility(View.VISIBLE);
			textViewMessage.setText(Html.fromHtml(message));
		}
		// A button is hidden only for a null label; an empty string still shows a button with no
		// text.
		if (strButton0 == null)
		{
			button0.setVisibility(View.GONE);
		}
		else
		{
			button0.setVisibility(View.VISIBLE);
			button0.setText(strButton0);
		}
		if (strButton1 == null)
		{
			button1.setVisibility(View.GONE);
		}
		else
		{
			button1.setVisibility(View.VISIBLE);
			button1.setText(strButton1);
		}
		if (strButton2 == null)
		{
			button2.setVisibility(View.GONE);
		}
		else
		{
			button2.setVisibility(View.VISIBLE);
			button2.setText(strButton2);
		}
	}
	
	/**
	 * Runs button0's registered click handler as if tapped: hide, then onButtonClicked0 when a
	 * listener is set.
	 */
	public void callOnClickButton0()
	{
		button0.callOnClick();
	}
	
	public void callOnClickButton1()
	{
		button1.callOnClick();
	}
	
	public void callOnClickButton2()
	{
		button2.callOnClick();
	}
	
	public interface OnActionListener
	{
		public void onButtonClicked0(View button);
		public void onButtonClicked1(View button);
		public void onButtonClicked2(View button);
	}
	
}
