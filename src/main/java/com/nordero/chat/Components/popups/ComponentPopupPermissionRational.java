/*
 * Inflates its layout into this popup, makes each button hide the popup and then call an optional
 * listener, and lets the host set the title, HTML message and image. The setters use views looked
 * up in init, so they need init to have run first.
 */
package com.nordero.chat.Components.popups;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordero.chat.R;

/**
 * Explains why a permission is needed before the system asks for it. Continue and Later both
 * close the popup first, then report to the listener.
 */
public class ComponentPopupPermissionRational extends ComponentPopup {

	private TextView textViewTitle;
	private TextView textViewMessage;
	private ImageView imageViewPermission;

	private Button buttonContinue;
	private Button buttonLater;

	/**
	 * Stays null until setOnActionListener is called; without it, both buttons still close the
	 * popup and report nothing.
	 */
	private OnActionListener onActionListener = null;

	public ComponentPopupPermissionRational(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ComponentPopupPermissionRational(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ComponentPopupPermissionRational(Context context) {
		super(context);
	}

	@Override
	public void init(Context context, AttributeSet attrs, int defStyle)
	{
		super.init(context, attrs, defStyle);
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.component_popup_permission_rational, this, true);
		textViewTitle = (TextView)this.findViewById(R.id.textViewTitle);
		textViewMessage = (TextView)this.findViewById(R.id.textViewMessage);
		// The layout's generic imageView id is the permission picture.
		imageViewPermission = (ImageView)this.findViewById(R.id.imageView);
		buttonContinue = (Button)this.findViewById(R.id.buttonContinue);
		// Later is bound to the layout's buttonCancel id, so the layout and this field use
		// different names.
		buttonLater = (Button)this.findViewById(R.id.buttonCancel);
		// In the layout editor no click listeners are set, so the preview renders without the hide
		// and listener calls.
		if (!isInEditMode())
		{
			buttonContinue.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// hide() runs first, so the permission dialog opened by the listener comes
					// after the close.
					ComponentPopup.hide();
					if (onActionListener != null)
					{
						onActionListener.onButtonContinue();
					}
				}
			});
			buttonLater.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Later only closes and reports; no permission request starts here.
					ComponentPopup.hide();
					if (onActionListener != null)
					{
						onActionListener.onButtonLater();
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
	 * The title is plain text; the message is parsed as HTML.
	 */
	public void setText(String title, String message)
	{
		textViewTitle.setText(title);
		textViewMessage.setText(Html.fromHtml(message));
	}

	public void setImageViewPermission(int drawableId)
	{
		// A resource id of 0 leaves the image view empty.
		imageViewPermission.setImageResource(drawableId);
	}

	public interface OnActionListener
	{
		public void onButtonContinue();
		public void onButtonLater();
	}

}
