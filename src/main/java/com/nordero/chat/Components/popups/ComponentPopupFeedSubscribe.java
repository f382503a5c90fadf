package com.nordero.chat.Components.popups;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordero.chat.Activities.ActivityEditText;
import com.nordero.chat.Misc.RequestCodes;
import com.nordero.chat.R;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;

import org.json.JSONObject;

/**
 * Last step before a feed group is created: shows the group's icon and name and lets the user
 * rename it. Ok closes the popup and hands the settings to the listener.
 */
public class ComponentPopupFeedSubscribe extends ComponentPopup {

	private ImageView imageViewIcon;
	private TextView textViewFeedName;
	private ImageButton imageButtonEditName;
	private Button buttonOk;
	private Button buttonCancel;

	private String feedName;

	private OnActionListener onActionListener = null;

	public ComponentPopupFeedSubscribe(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ComponentPopupFeedSubscribe(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ComponentPopupFeedSubscribe(Context context) {
		super(context);
	}

	@Override
	public void init(Context context, AttributeSet attrs, int defStyle)
	{
		super.init(context, attrs, defStyle);
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.component_popup_feed_subscribe, this, true);
		imageViewIcon = (ImageView)this.findViewById(R.id.imageViewIcon);
		textViewFeedName = (TextView)this.findViewById(R.id.textViewFeedName);
		imageButtonEditName = (ImageButton)this.findViewById(R.id.imageButtonEditName);
		buttonOk = (Button)this.findViewById(R.id.buttonOk);
		buttonCancel = (Button)this.findViewById(R.id.buttonCancel);
		// Handlers are wired only outside the layout editor.
		if (!isInEditMode())
		{
			feedName = "";
			View.OnClickListener onClickEditName = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickEditName();
				}
			};
			textViewFeedName.setOnClickListener(onClickEditName);
			imageButtonEditName.setOnClickListener(onClickEditName);
			buttonOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ComponentPopup.hide();
					if (onActionListener != null)
					{
						onActionListener.onClickOk(UtilsJSON.createJSONObjectFromList("chatName", feedName));
					}
				}
			});
			buttonCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ComponentPopup.hide();
				}
			});
		}
	}

	public void setOnActionListener(OnActionListener onActionListener)
	{
		this.onActionListener = onActionListener;
	}

	/**
	 * Also called by the host with the text returned from the editor.
	 */
	public void setFeedName(String feedName)
	{
		this.feedName = feedName;
		textViewFeedName.setText(feedName);
	}

	public void setFeedIcon(Drawable drawable)
	{
		imageViewIcon.setImageDrawable(drawable);
	}

	/**
	 * Opens the text editor with the current name. The host activity receives the result under
	 * REQUEST_CODE_EDIT_TEXT and passes the new name back through setFeedName; the popup stays
	 * open meanwhile.
	 */
	private void onClickEditName()
	{
		Activity activity = (Activity) context;
		Intent intent = new Intent(activity, ActivityEditText.class);
		intent.putExtra("editText", feedName);
		activity.startActivityForResult(intent, RequestCodes.REQUEST_CODE_EDIT_TEXT);
		UtilsGoToActivity.setActivityTransition(context);
	}

	public interface OnActionListener
	{
		/**
		 * settings holds "chatName", the name to give the group. It holds no "chatIcon", so the
		 * host uses the icon it showed.
		 */
		public void onClickOk(JSONObject settings);
	}

}
