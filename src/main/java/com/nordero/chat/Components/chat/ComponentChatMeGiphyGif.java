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

/**
 * A chat row for a GIF sent by the current user. It shows the image, the time, a delivery status
 * and a cover that marks the row as checked.
 */
public class ComponentChatMeGiphyGif extends RelativeLayout implements Checkable, ComponentListViewDataItem {
	// --------------------------------------------------------------------------
	// Variables
	// --------------------------------------------------------------------------
	
	// ------------------------------
	// Data
	// ------------------------------
	private JSONObject itemData;
	private boolean isChecked;
	private String imageUrl;
	
	// ------------------------------
	// Views
	// ------------------------------
	private RelativeLayout layoutMain;
	private RelativeLayout layoutContent;
	private RelativeLayout layoutRetry;
	private RelativeLayout layoutDate;
	private TextView textViewDate;
	private CustomImageView customImageView;
	private RelativeLayout layoutCover;
	private ImageView imageViewStatus;
	private Space bubbleSpace;
	private CustomImageView imageViewTemp;

	// ------------------------------
	// Listeners
	// ------------------------------
	private ComponentListViewDataItem.OnActionListener onActionListener = null;
	
	private Context context;

	// --------------------------------------------------------------------------
	// Constructor
	// --------------------------------------------------------------------------
	public ComponentChatMeGiphyGif(Context _context) {
		this(_context, null, 0);
	}

	public ComponentChatMeGiphyGif(Context _context, AttributeSet _attrs) {
		this(_context, _attrs, 0);
	}

	public ComponentChatMeGiphyGif(Context _context, AttributeSet _attrs,
			int _defStyleAttr) {
		super(_context, _attrs, _defStyleAttr);
		init(_context, _attrs, _defStyleAttr);
	}

	// --------------------------------------------------------------------------
	// Initialization
	// --------------------------------------------------------------------------
	public void init(Context _context, AttributeSet _attrs, int _defStyleAttr) {
		context = _context;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.component_chat_me_giphy_gif, this, true);

		// Views
	    layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
	    layoutContent = (RelativeLayout) findViewById(R.id.layoutContent);
	    layoutRetry = (RelativeLayout) findViewById(R.id.layoutRetry);
	    layoutDate = (RelativeLayout) findViewById(R.id.layoutDate);
	    textViewDate = (TextView) findViewById(R.id.textViewDate);
	    customImageView = (CustomImageView) findViewById(R.id.customImageView);
	    layoutCover = (RelativeLayout) findViewById(R.id.layoutCover);
	    imageViewStatus = (ImageView) findViewById(R.id.imageViewStatus);
	    bubbleSpace = (Space) findViewById(R.id.spaceBubbleTop);

	    // In the layout editor preview the method stops here, so state is not reset and no
	    // listeners are attached.
	    if (isInEditMode()) return;

	    itemData = null;
	    isChecked = false;
	    imageUrl = null;
	    
		// An extra image view that is never attached. It loads only the downsampled preview, whose
		// drawable is then shown in the visible view.
		imageViewTemp = new CustomImageView(_context);
		
	    setChecked(false);
	    
	    layoutContent.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onLongClickMessage();
                return true;
            }
        });

	    layoutContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMessage();
            }
        });
		
	    customImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // While check mode is on, tapping the image toggles selection like any other tap
                // instead of opening the GIF. This needs ActivityChat.instance to be set.
                if(ActivityChat.instance.isCheckModeEnabled()){
                    onClickMessage();
                } else {
                    if (imageUrl != null && !imageUrl.isEmpty()){
                        // The context must be an Activity for this cast. The original URL is
                        // opened with an ACTION_VIEW intent typed image/gif.
                        Activity activity = (Activity) context;
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(imageUrl), "image/gif");
                        UtilsDevice.startActivityWithCheck(activity, intent, false);
                    }
                }
            }
        });
	    customImageView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onLongClickMessage();
                return true;
            }
        });
	    
	    layoutMain.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onLongClickMessage();
                return true;
            }
        });

	    layoutMain.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMessage();
            }
        });
	    
	    layoutRetry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRetry();
            }
        });
	    
	    layoutRetry.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onLongClickMessage();
                return true;
            }
        });
	}

	// --------------------------------------------------------------------------
	// Public methods
	// --------------------------------------------------------------------------
	public void setDate(long _date) {
		String dateStr = Utils.formatMillisToTime(_date);
		textViewDate.setText(dateStr);
	}
	
	public void setImageUrl(String _imageUrlOriginal, String _imageUrlPreview, float _width, float _height){

	    imageUrl = _imageUrlOriginal;
		
		// The display height is fixed and the width keeps the GIF's aspect ratio. For example, a
		// view height of 300 and a source of 200x150 give w = 300 / 150 * 200 = 400.
		float height = customImageView.getHeightSize();
		if (_height > 0) {
			float w = height / _height * _width;
			customImageView.setWidth(w);
		}

		imageViewTemp.setUrlGif(_imageUrlPreview, false, new CustomImageView.OnActionListener() {
            @Override
            public void onLoadingFinished(Drawable _drawable) {
                // The preview is shown only while nothing is displayed, so a late preview never
                // covers a full GIF that finished first.
                if(customImageView.getDrawable() == null) customImageView.setImageDrawable(_drawable);
            }
        });
		
		customImageView.setUrlGif(_imageUrlOriginal, false, new CustomImageView.OnActionListener() {
            @Override
            public void onLoadingFinished(Drawable _drawable) {
                // The full GIF always replaces whatever is shown, including the preview.
                customImageView.setImageDrawable(_drawable);
            }
        });
	}

	@Override
	public void setItemData(JSONObject _data) {
		itemData = _data;
		String userId = _data.optString("userId");
		String text = _data.optString("text");
		long date = _data.optLong("date");
		String fileId = _data.optString("fileId");
		String lineId = _data.optString("lineId");
		boolean checked = _data.optBoolean("isChecked");
		// A missing status becomes -1, which hides both the date and the retry row.
		int status = _data.optInt("status", -1);
		// media is stored as a JSON string and parsed here. It must hold an images object with
		// fixed_height and fixed_height_downsampled, because the optJSONObject results are used
		// without a null check.
		JSONObject media = UtilsJSON.createJSONObject(_data.optString("media"));
		boolean isDescendat =  _data.optBoolean("isDescendant");

		JSONObject images = media.optJSONObject("images");
		JSONObject fixed_height = images.optJSONObject("fixed_height");
		String mediaUrl = fixed_height.optString("url", "");
		double width = fixed_height.optDouble("width", 0);
		double height = fixed_height.optDouble("height", 0);
		JSONObject fixed_height_downsampled = images.optJSONObject("fixed_height_downsampled");
		String mediaPreviewUrl = fixed_height_downsampled.optString("url", "");
		double widthPreview = fixed_height_downsampled.optDouble("width", 0);
		double heightPreview = fixed_height_downsampled.optDouble("height", 0);
		
		// setImageUrl uses only the ratio of these two sizes, since the height comes from the
		// view.
		float widthP = UtilsScreen.convertDpToPixel(context, (float)width);
		float heightP = UtilsScreen.convertDpToPixel(context, (float)height);

		setDate(date);
		setImageUrl(mediaUrl, mediaPreviewUrl, widthP, heightP);
		setChecked(checked);
		setStatus(status);
		setBubbleImage(isDescendat);
	}
	
	private void setBubbleImage(boolean _isDescendat){
		// Setting a background resource can replace the view's padding with the drawable's
		// padding. The current padding is saved here and put back afterwards.
		int paddingLeft = layoutContent.getPaddingLeft();
		int paddingRight = layoutContent.getPaddingRight();
		int paddingTop = layoutContent.getPaddingTop();
		int paddingBottom = layoutContent.getPaddingBottom();

		// true uses the round bubble and hides the top spacer. false uses the arrow bubble and
		// shows the spacer.
		if(_isDescendat){
			layoutContent.setBackgroundResource(R.drawable.button_background_messages_chat_round_me);
			bubbleSpace.setVisibility(GONE);
		} else {
			layoutContent.setBackgroundResource(R.drawable.button_background_messages_chat_arrow_me);
			bubbleSpace.setVisibility(VISIBLE);
		}
		
		layoutContent.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}

	@Override
	public void resetItemData() {
		// This puts the row back to an empty state before reuse: content visible, no image URL, no
		// status and the arrow bubble.
		layoutContent.setVisibility(VISIBLE);
		setDate(-1);
		setImageUrl(null, null, 0, 0);
		setStatus(-1);
		setBubbleImage(false);
	}

	@Override
	public JSONObject getItemData() {
		return itemData;
	}

	// --------------------------------------------------------------------------
	// Listeners
	// --------------------------------------------------------------------------
	@Override
	public void setOnActionListener(ComponentListViewDataItem.OnActionListener _onActionListener) {
		onActionListener = _onActionListener;
	}

	private void onClickMessage() {
		if (onActionListener != null) {
			onActionListener.onClick(itemData);
		}
	}

	private void onLongClickMessage() {
		if (onActionListener != null) {
			onActionListener.onLongClick(itemData);
		}
	}

	private void onClickRetry() {
		if (onActionListener != null) {
			onActionListener.onClickRetry(itemData);
		}
	}
	
	// --------------------------------------------------------------------------
	// Setters and getters
	// --------------------------------------------------------------------------

	@Override
	public void setChecked(boolean checked) {
		isChecked = checked;
		if (isChecked) {
			layoutCover.setVisibility(VISIBLE);
		} else {
			layoutCover.setVisibility(GONE);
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
	
	/*
	 * Status
	 * -1: No status
	 * 0: Sending
	 * 1: Sent
	 * 2: Read
	 * 3: Send failed
	 * 4: Delivered
	 */
	public void setStatus(int _status) {
		// Status 3 shows the retry row instead of the date and leaves the status icon unchanged.
		// Values outside 0 to 4 hide both the date and the retry row.
		switch (_status) {
			case DataBaseChat.CHAT_STATUS_CREATED: // Sending
				imageViewStatus.setImageResource(R.drawable.chatstatus_sending);
				layoutDate.setVisibility(VISIBLE);
				layoutRetry.setVisibility(GONE);
				break;
			case DataBaseChat.CHAT_STATUS_SENT: // Sent
				imageViewStatus.setImageResource(R.drawable.chatstatus_sent);
				layoutDate.setVisibility(VISIBLE);
				layoutRetry.setVisibility(GONE);
				break;
				
			case DataBaseChat.CHAT_STATUS_READ: // Read
				imageViewStatus.setImageResource(R.drawable.chatstatus_read);
				layoutDate.setVisibility(VISIBLE);
				layoutRetry.setVisibility(GONE);
				break;
			case DataBaseChat.CHAT_STATUS_UNSENT: // Send failed
				layoutDate.setVisibility(GONE);
				layoutRetry.setVisibility(VISIBLE);
				break;
				
			case DataBaseChat.CHAT_STATUS_DELIVERED: // Delivered
				imageViewStatus.setImageResource(R.drawable.chatstatus_delivered);
				layoutDate.setVisibility(VISIBLE);
				layoutRetry.setVisibility(GONE);
				break;
				
			default:
				layoutDate.setVisibility(GONE);
				layoutRetry.setVisibility(GONE);
				break;
		}
	}
}
