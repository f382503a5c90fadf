/*
 * General popup with an optional title, an optional HTML message and up to three buttons, each
 * section hidden when its value is null. set keeps the raw message for getPopupMessage and shows
 * the title as plain text, which getPopupTitle reads back from the view. Each button click hides
 * the popup through ComponentPopup.hide() and then forwards the clicked view to the matching
 * OnActionListener method, if a listener was set.
 */
package com.nordero.chat.Components.popups;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.R;

public class ComponentPopupGeneral extends ComponentPopup {

	private RelativeLayout layoutTitle;
	private TextView textViewTitle;
	private RelativeLayout layoutMessage;
	private TextView textViewMessage;
	private RelativeLayout layoutButtons;
	
	private Button button0;
	private Button button1;
	private Button button2;
	
	private OnActionListener onActionListener = null;
	
	public ComponentPopupGeneral(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ComponentPopupGeneral(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ComponentPopupGeneral(Context context) {
		super(context);
	}
	
	@Override
	public void init(Context context, AttributeSet attrs, int defStyle)
	{
		super.init(context, attrs, defStyle);	
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.component_popup_general, this, true);
		layoutTitle = (RelativeLayout)this.findViewById(R.id.layoutTitle);
		textViewTitle = (TextView)this.findViewById(R.id.textViewTitle);
		layoutMessage = (RelativeLayout)this.findViewById(R.id.layoutMessage);
		textViewMessage = (TextView)this.findViewById(R.id.textViewMessage);
		layoutButtons = (RelativeLayout)this.findViewById(R.id.layoutButtons);
		button0 = (Button)this.findViewById(R.id.button0);
		button1 = (Button)this.findViewById(R.id.button1);
		button2 = (Button)this.findViewById(R.id.button2);
		// Click handlers are wired only at runtime, not in the layout editor.
		if (!isInEditMode())
		{
			button0.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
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
	
	/** The message as given to set, "" when none. */
	private String popupMessage = "";
	public String getPopupMessage() { return popupMessage; }

	public void set(String title, String message, String strButton0, String strButton1, String strButton2)
	{
		// Stores the unparsed message, so getPopupMessage returns markup such as "<b>Hi</b>"
		// rather than the displayed text.
		popupMessage = message != null ? message : "";
		// The title is set as plain text, unlike the message; a null title clears the text and
		// hides the whole title layout.
		if (title != null)
		{
			textViewTitle.setText(title);
			layoutTitle.setVisibility(View.VISIBLE);
		}
		else
		{
			textViewTitle.setText("");
			layoutTitle.setVisibility(View.GONE);
		}
		// Unlike ComponentPopupBlockUnblockUser, an empty message still shows the message layout;
		// only null hides it.
		if (message != null)
		{
			textViewMessage.setText(Html.fromHtml(message));
			layoutMessage.setVisibility(View.VISIBLE);
		}
		else
		{
			textViewMessage.setText("");
			layoutMessage.setVisibility(View.GONE);
		}
		
		// A null label hides a button, while an empty label shows an empty one; e.g. set(null,
		// "Done", "OK", null, null) shows only the message and button0.
		if (strButton0 == null)
		{
			button0.setVisibility(View.GONE);
		}
		else
		{
			button0.setText(strButton0);
			button0.setVisibility(View.VISIBLE);
		}
		if (strButton1 == null)
		{
			button1.setVisibility(View.GONE);
		}
		else
		{
			button1.setText(strButton1);
			button1.setVisibility(View.VISIBLE);
		}
		if (strButton2 == null)
		{
			button2.setVisibility(View.GONE);
		}
		else
		{
			button2.setText(strButton2);
			button2.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Reads the view's current text, so it reflects the last set call: the title, or an empty
	 * string when the title was null.
	 */
	public String getPopupTitle()
	{
		return textViewTitle.getText().toString();
	}

	public interface OnActionListener
	{
		public void onButtonClicked0(View button);
		public void onButtonClicked1(View button);
		public void onButtonClicked2(View button);
	}
	
}
