/*
 * Popup with an HTML title, an HTML message with tappable links, a version line and OK/Cancel
 * buttons. The text is filled in afterwards through the setters. Each button hides the popup via
 * ComponentPopup.hide() and then calls the registered listener's onButtonOk or onButtonCancel, if
 * one is set. getButtonOk and getButtonCancel expose the buttons so callers can change them
 * directly.
 */
package com.nordero.chat.Components.popups;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nordero.chat.R;

public class ComponentPopupEula extends ComponentPopup {

	private TextView textViewTitle;
	private TextView textViewMessage;
	private TextView textViewVersion;
	private Button buttonOk;
	private Button buttonCancel;
	
	private OnActionListener onActionListener = null;
	
	public ComponentPopupEula(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ComponentPopupEula(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ComponentPopupEula(Context context) {
		super(context);
	}

	@Override
	public void init(Context context, AttributeSet attrs, int defStyle) {
		super.init(context, attrs, defStyle);
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.component_popup_eula, this, true);
		textViewTitle = (TextView)this.findViewById(R.id.textViewTitle);
		textViewMessage = (TextView)this.findViewById(R.id.textViewMessage);
		buttonOk = (Button)this.findViewById(R.id.buttonOk);
		buttonCancel = (Button)this.findViewById(R.id.buttonCancel);
		textViewVersion = (TextView)this.findViewById(R.id.textViewVersion);
		// Handlers are wired without an edit-mode check, so they are attached in the layout editor
		// as well.
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ComponentPopup.hide();
				if (onActionListener != null) {
					onActionListener.onButtonOk();
				}
			}
		});
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ComponentPopup.hide();
				if (onActionListener != null) {
					onActionListener.onButtonCancel();
				}
			}
		});
	}
	
	public void setOnActionListener(OnActionListener onActionListener) {
		this.onActionListener = onActionListener;
	}
	
	public void setTitle(String text) {
		textViewTitle.setText(Html.fromHtml(text));
	}
	
	public void setMessage(String text) {
		textViewMessage.setText(Html.fromHtml(text));
		// LinkMovementMethod makes anchors from the HTML message respond to taps; without it links
		// render but do nothing when tapped.
		textViewMessage.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	/**
	 * Button labels are set as plain text, not passed through Html.fromHtml like the title and
	 * message.
	 */
	public void setButtonOkText(String text) {
		buttonOk.setText(text);
	}
	
	public void setButtonCancelText(String text) {
		buttonCancel.setText(text);
	}
	
	public Button getButtonOk() {
		return buttonOk;
	}
	
	public Button getButtonCancel() {
		return buttonCancel;
	}
	
	/**
	 * The version text is shown as given, without HTML parsing.
	 */
	public void setVersion(String text) {
		textViewVersion.setText(text);
	}
	
	public interface OnActionListener {
		void onButtonCancel();

		void onButtonOk();
	}

}
