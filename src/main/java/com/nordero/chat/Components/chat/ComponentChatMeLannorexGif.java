/*
 * Renders one outgoing animated GIF message as a checkable chat list row, with the same bind,
 * reset, check and listener contract as the image row. setItemData converts the media size from dp
 * to pixels and passes it to setImageUrl. setImageUrl scales the visible view's width to its fixed
 * height, keeping the aspect ratio. It then starts two loads: a preview through an unattached
 * CustomImageView and the full GIF into the visible one. Tapping the GIF opens it in an external
 * viewer with ACTION_VIEW, except in check mode, where it selects the row. layoutMain also
 * forwards taps and long taps, beside layoutContent, the GIF and the retry area.
 */
package com.nordero.chat.Components.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsScreen;
import com.nordero.chat.Utils.UtilsDevice;

import org.json.JSONObject;

public class ComponentChatMeLannorexGif extends RelativeLayout implements Checkable, ComponentListViewDataItem {

	private Context context;

	private JSONObject itemData;
	private OnActionListener onActionListener;
	private boolean isChecked;

	private RelativeLayout layoutMain;
	private RelativeLayout layoutContent;
	private RelativeLayout layoutRetry;
	private RelativeLayout layoutDate;
	private TextView textViewDate;
	private CustomImageView customImageView;
	private RelativeLayout layoutCover;
	private ImageView imageViewStatus;
	private Space bubbleSpace;

	/**
	 * URL of the full GIF set by setImageUrl; the tap handler reads it to build the view intent.
	 */
	private String imageUrl;
	/**
	 * Created in init and not attached to the layout here; it only serves as the loader for the
	 * preview URL.
	 */
	private CustomImageView imageViewTemp;

	public ComponentChatMeLannorexGif(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		onActionListener = null;

		this.init(context, attrs, defStyle);
	}

	public ComponentChatMeLannorexGif(Context context) {
		this(context, null);
	}

	public ComponentChatMeLannorexGif(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public void init(final Context context, AttributeSet attrs, int defStyle) {
		this.context = context;
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.component_chat_me_lannorex_gif, this, true);

		this.layoutMain = (RelativeLayout) this.findViewById(R.id.layoutMain);
		this.layoutContent = (RelativeLayout) this.findViewById(R.id.layoutContent);
		this.layoutRetry = (RelativeLayout) this.findViewById(R.id.layoutRetry);
		this.layoutDate = (RelativeLayout) this.findViewById(R.id.layoutDate);
		this.textViewDate = (TextView) this.findViewById(R.id.textViewDate);
		this.customImageView = (CustomImageView) this.findViewById(R.id.customImageViewLannorex);
		this.layoutCover = (RelativeLayout) this.findViewById(R.id.layoutCover);
		this.imageViewStatus = (ImageView) this.findViewById(R.id.imageViewStatus);
		this.bubbleSpace = (Space) this.findViewById(R.id.spaceBubbleTop);

		if (!isInEditMode()) {
			this.itemData = null;
			this.isChecked = false;
			this.imageUrl = null;
			this.imageViewTemp = new CustomImageView(context);
			this.setChecked(false);

			layoutContent.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					ComponentChatMeLannorexGif.this.onLongClickMessage();
					return true;
				}
			});

			layoutContent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ComponentChatMeLannorexGif.this.onClickMessage();
				}
			});

			customImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Check mode wins over opening the GIF. Outside it, a null or empty URL, as
					// left by resetItemData, makes the tap do nothing.
					if (ActivityChat.instance.isCheckModeEnabled()) {
						ComponentChatMeLannorexGif.this.onClickMessage();
					} else if (imageUrl != null && !imageUrl.isEmpty()) {
						// Open the gif in an external viewer
						Activity activity = (Activity) context;
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.parse(imageUrl), "image/gif");
						UtilsDevice.startActivityWithCheck(activity, intent, false);
					}
				}
			});

			customImageView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					ComponentChatMeLannorexGif.this.onLongClickMessage();
					return true;
				}
			});

			// Taps on the outer layout act like taps on the bubble, so the row reacts outside the
			// bubble too.
			layoutMain.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					ComponentChatMeLannorexGif.this.onLongClickMessage();
					return true;
				}
			});

			layoutMain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ComponentChatMeLannorexGif.this.onClickMessage();
				}
			});

			layoutRetry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ComponentChatMeLannorexGif.this.onClickRetry();
				}
			});

			layoutRetry.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					ComponentChatMeLannorexGif.this.onLongClickMessage();
					return true;
				}
			});
		}
	}

	public void setDate(long dateMillisUTC) {
		String dateString = Utils.formatMillisToTime(dateMillisUTC);
		this.textViewDate.setText(dateString);
	}

	/**
	 * The width follows the view's current height times the media's aspect ratio. For example, a
	 * view height of 300 and media of 600 by 400 gives (300 / 400) * 600 = 450. A height of 0, as
	 * from resetItemData or missing media size, skips the resize and so avoids dividing by zero.
	 */
	public void setImageUrl(String url, String previewUrl, float width, float height) {
		this.imageUrl = url;
		float originalWidth  = width;
		float originalHeight = height;
		float customHeight = this.customImageView.getHeightSize();
		if (originalHeight > 0) {
			float customWidth  = (customHeight / originalHeight) * originalWidth;
			this.customImageView.setWidth(customWidth);
		}

		// The preview only fills the view while it has no drawable, so a preview that finishes
		// after the full GIF does not overwrite it.
		this.imageViewTemp.setUrlGif(previewUrl, false, new CustomImageView.OnActionListener() {
			@Override
			public void onLoadingFinished(final Drawable resource) {
				if (customImageView.getDrawable() == null) {
					customImageView.setImageDrawable(resource);
				}
			}
		});

		// The full GIF always replaces whatever is shown, including a preview that arrived first.
		this.customImageView.setUrlGif(url, false, new CustomImageView.OnActionListener() {
			@Override
			public void onLoadingFinished(final Drawable resource) {
				customImageView.setImageDrawable(resource);
			}
		});
	}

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
		JSONObject mediaData     = UtilsJSON.createJSONObject(data.optString("media"));
		boolean isDescendant     = data.optBoolean("isDescendant");

		final String url         = mediaData.optString("url", "");
		// When these keys are missing they fall back to the full URL, so the preview load then
		// fetches the same GIF.
		final String previewUrl  = mediaData.optString("previewUrl", url);
		final String reducedUrl  = mediaData.optString("singleFrameUrl", url);
		final double imageWidth  = mediaData.optDouble("width",  0);
		final double imageHeight = mediaData.optDouble("height", 0);

		// Both sides are scaled by the same conversion, so the aspect ratio used in setImageUrl is
		// the same as the raw dp values.
		float width  = UtilsScreen.convertDpToPixel(context, (float)imageWidth);
		float height = UtilsScreen.convertDpToPixel(context, (float)imageHeight);

		// The same order of setters as in resetItemData, so each bind overwrites every value a
		// reset cleared.
		this.setDate(createdAt);
		this.setImageUrl(url, previewUrl, width, height);
		this.setChecked(isChecked);
		this.setStatus(status);
		this.setBubbleImage(isDescendant);
	}

	/**
	 * The padding is saved and restored around the background swap for the same reason as in the
	 * image row.
	 */
	private void setBubbleImage(boolean isDescendant) {
		int paddingL  = layoutContent.getPaddingLeft();
		int paddingR  = layoutContent.getPaddingRight();
		int paddingT  = layoutContent.getPaddingTop();
		int paddingB  = layoutContent.getPaddingBottom();

		if (isDescendant)
		{
			this.layoutContent.setBackgroundResource(R.drawable.button_background_messages_chat_round_me);
			this.bubbleSpace.setVisibility(View.GONE);
		}
		else
		{
			this.layoutContent.setBackgroundResource(R.drawable.button_background_messages_chat_arrow_me);
			this.bubbleSpace.setVisibility(View.VISIBLE);
		}

		layoutContent.setPadding(paddingL, paddingT, paddingR, paddingB);;
	}

	/**
	 * Passes null URLs and a zero size, so setImageUrl clears imageUrl and skips the width resize.
	 */
	@Override
	public void resetItemData() {
		layoutContent.setVisibility(View.VISIBLE);
		this.setDate(-1);
		this.setImageUrl(null, null, 0, 0);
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
	 * Status values map to the same icons and visibility as the image row; UNSENT keeps the
	 * previous icon.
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
}
