/*
 * Renders one outgoing image message as a checkable chat list row. The list binds a JSON item
 * through setItemData, which reads the date, media size, checked flag, status and descendant flag
 * and passes each to its own setter. resetItemData calls the same setters with empty values before
 * the row is reused. Taps and long taps on the bubble, the image and the retry area go to private
 * handlers, which forward the stored item JSON to the one OnActionListener if it is set. Tapping
 * the image opens a preview, except in the chat activity's check mode, where it counts as a plain
 * message tap.
 */
package com.nordero.chat.Components.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.nordero.chat.Activities.ActivityChat;
import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.DataBase.DataBaseChat;
import com.nordero.chat.Misc.CustomImageView;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsScreen;

import org.json.JSONObject;

/**
 * setChecked shows or hides layoutCover, and setItemData, resetItemData and setOnActionListener
 * make up the list row contract.
 */
public class ComponentChatMeImage extends RelativeLayout implements Checkable, ComponentListViewDataItem {
	private static final String TAG = "ComponentChatMeImage";

	private Context context;

	/**
	 * Holds the JSON from the last setItemData call and is passed unchanged to every listener
	 * callback, so a tap before the first bind reports null.
	 */
	private JSONObject itemData;
	/**
	 * May stay null; each private handler checks it before calling.
	 */
	private OnActionListener onActionListener;
	private boolean isChecked;

	private RelativeLayout layoutContent;
	private RelativeLayout layoutRetry;
	private RelativeLayout layoutDate;
	private TextView textViewDate;
	private CustomImageView customImageView;
	private RelativeLayout layoutCover;
	private ImageView imageViewStatus;
	private Space bubbleSpace;

	private String imageUrl;

	/**
	 * The other two constructors chain here with null attrs and defStyle 0, so init runs once per
	 * instance.
	 */
	public ComponentChatMeImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		onActionListener = null;

		this.init(context, attrs, defStyle);
	}

	public ComponentChatMeImage(Context context) {
		this(context, null);
	}

	public ComponentChatMeImage(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The child lookups must come before setChecked(false), because setChecked touches
	 * layoutCover.
	 */
	public void init(final Context context, AttributeSet attrs, int defStyle) {
		this.context = context;
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.component_chat_me_image, this, true);

		this.layoutContent = (RelativeLayout) this.findViewById(R.id.layoutContent);
		this.layoutRetry = (RelativeLayout) this.findViewById(R.id.layoutRetry);
		this.layoutDate = (RelativeLayout) this.findViewById(R.id.layoutDate);
		this.textViewDate = (TextView) this.findViewById(R.id.textViewDate);
		this.customImageView = (CustomImageView) this.findViewById(R.id.customImageView);
		this.layoutCover = (RelativeLayout) this.findViewById(R.id.layoutCover);
		this.imageViewStatus = (ImageView) this.findViewById(R.id.imageViewStatus);
		this.bubbleSpace = (Space) this.findViewById(R.id.spaceBubbleTop);

		// In the layout editor only the inflated views are set up; state and listeners are
		// skipped.
		if (!isInEditMode()) {
			this.itemData = null;
			this.isChecked = false;
			this.setChecked(false);

			// All three long-tap listeners go to onLongClickMessage and return true, which
			// consumes the event so a normal tap does not also fire.
			layoutContent.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					ComponentChatMeImage.this.onLongClickMessage();
					return true;
				}
			});

			layoutContent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ComponentChatMeImage.this.onClickMessage();
				}
			});

			customImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ComponentChatMeImage.this.onClickImage();
				}
			});

			customImageView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					ComponentChatMeImage.this.onLongClickMessage();
					return true;
				}
			});

			// The retry area gets its own tap path, separate from the message tap.
			layoutRetry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ComponentChatMeImage.this.onClickRetry();
				}
			});

			layoutRetry.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					ComponentChatMeImage.this.onLongClickMessage();
					return true;
				}
			});
		}
	}

	/**
	 * resetItemData passes -1 here, and Utils.formatMillisToTime decides what text that gives.
	 */
	public void setDate(long dateMillisUTC) {
		String dateString = Utils.formatMillisToTime(dateMillisUTC);
		this.textViewDate.setText(dateString);
	}

	/**
	 * Sizes arrive in dp and are converted to pixels; a negative height is passed on unchanged,
	 * while a negative width becomes 0.
	 */
	public void setImageUrl(String url, int width, int height) {
		int widthPixels = width >= 0 ? (int) UtilsScreen.convertDpToPixel(this.context, width) : 0;
		int heightPixels = height >= 0 ? (int) UtilsScreen.convertDpToPixel(this.context, height) : height;

		this.customImageView.setWidth(-4.0F);
		this.customImageView.setHeight(heightPixels);
		this.customImageView.setUrl(url, 0, heightPixels, null);
	}

	/**
	 * Missing keys fall back to defaults: status becomes -1, which setStatus hides, and the media
	 * width and height become 0.
	 */
	@Override
	public void setItemData(JSONObject data) {
		this.itemData = data;

		String  senderId         = data.optString("userId");
		String  message          = data.optString("text");
		long    createdAt        = data.optLong("date");
		String  fileId           = data.optString("fileId");
		String  lineId           = data.optString("lineId");
		boolean isChecked        = data.optBoolean("isChecked");
		int     status           = data.optInt("status", -1);
		// "media" is read as a string that holds JSON and is parsed separately, so it is not read
		// as a nested object.
		JSONObject mediaData     = UtilsJSON.createJSONObject(data.optString("media"));
		boolean isDescendant     = data.optBoolean("isDescendant");

		final String url         = mediaData.optString("url",    "");
		final int imageWidth     = mediaData.optInt("width",  0);
		final int imageHeight    = mediaData.optInt("height", 0);

		this.imageUrl            = url;

		this.setDate(createdAt);
		this.setImageUrl(url, imageWidth, imageHeight);
		this.setChecked(isChecked);
		this.setStatus(status);
		this.setBubbleImage(isDescendant);
	}

	/**
	 * setBackgroundResource can replace the padding with the drawable's own padding, so the
	 * current padding is saved first and restored after the swap.
	 */
	private void setBubbleImage(boolean isDescendant) {
		int paddingLeft  = layoutContent.getPaddingLeft();
		int paddingRight = layoutContent.getPaddingRight();
		int paddingTop   = layoutContent.getPaddingTop();
		int paddingBottom = layoutContent.getPaddingBottom();

		// A descendant gets the round background with the top space removed; otherwise the arrow
		// background is used and the space is shown.
		if (isDescendant)
		{
			layoutContent.setBackgroundResource(R.drawable.button_background_messages_chat_round_me);
			bubbleSpace.setVisibility(GONE);
		}
		else
		{
			layoutContent.setBackgroundResource(R.drawable.button_background_messages_chat_arrow_me);
			bubbleSpace.setVisibility(VISIBLE);
		}

		layoutContent.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);;
	}

	/**
	 * Puts the row into a neutral look for reuse; itemData and the checked state are left as they
	 * were.
	 */
	@Override
	public void resetItemData() {
		layoutContent.setVisibility(View.VISIBLE);
		this.setDate(-1);
		this.setImageUrl(null, 0, 0);
		this.setStatus(-1);
		this.setBubbleImage(false);
	}

	@Override
	public JSONObject getItemData() {
		return this.itemData;
	}

	@Override
	public void setOnActionListener(OnActionListener listener) {
		this.onActionListener = listener;
	}

	/**
	 * The three handlers differ only in which listener method gets the item.
	 */
	private void onClickMessage() {
		if (onActionListener != null)  {
			onActionListener.onClick(this.itemData);
		}
	}

	private void onLongClickMessage() {
		if (onActionListener != null)  {
			onActionListener.onLongClick(this.itemData);
		}
	}

	private void onClickRetry() {
		if (onActionListener != null)  {
			onActionListener.onClickRetry(this.itemData);
		}
	}

	/**
	 * refreshDrawableState lets state-dependent drawables pick up the new checked value.
	 */
	@Override
	public void setChecked(boolean checked) {
		this.isChecked = checked;

		if (checked) {
			layoutCover.setVisibility(View.VISIBLE);
		} else {
			layoutCover.setVisibility(View.GONE);
		}

		refreshDrawableState();
	}

	@Override
	public boolean isChecked() {
		return isChecked;
	}

	@Override
	public void toggle() {
		setChecked(!isChecked());
	}

	/**
	 * An unknown status such as -1 hides both the date and retry areas. UNSENT shows retry and
	 * hides the date but leaves the last status icon in place.
	 */
	public void setStatus(int status) {
		switch(status) {
			default:
				layoutDate.setVisibility(View.GONE);
				layoutRetry.setVisibility(View.GONE);
				break;
			case DataBaseChat.CHAT_STATUS_CREATED:
				imageViewStatus.setImageResource(R.drawable.chatstatus_sending);
				layoutDate.setVisibility(View.VISIBLE);
				layoutRetry.setVisibility(View.GONE);
				break;
			case DataBaseChat.CHAT_STATUS_UNSENT:
				layoutDate.setVisibility(View.GONE);
				layoutRetry.setVisibility(View.VISIBLE);
				break;
			case DataBaseChat.CHAT_STATUS_SENT:
				imageViewStatus.setImageResource(R.drawable.chatstatus_sent);
				layoutDate.setVisibility(View.VISIBLE);
				layoutRetry.setVisibility(View.GONE);
				break;
			case DataBaseChat.CHAT_STATUS_DELIVERED:
				imageViewStatus.setImageResource(R.drawable.chatstatus_delivered);
				layoutDate.setVisibility(View.VISIBLE);
				layoutRetry.setVisibility(View.GONE);
				break;
			case DataBaseChat.CHAT_STATUS_READ:
				imageViewStatus.setImageResource(R.drawable.chatstatus_read);
				layoutDate.setVisibility(View.VISIBLE);
				layoutRetry.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * ActivityChat.instance must be set when this runs, because the check-mode test reads it
	 * directly.
	 */
	private void onClickImage() {

		if (ActivityChat.instance.isCheckModeEnabled()) {
			this.onClickMessage();
		}
		else {
			UtilsGoToActivity.goToActivityPreviewImage(this.context, this.itemData);
		}
	}
}
