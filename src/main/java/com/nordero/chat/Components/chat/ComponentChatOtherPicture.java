/*
 * Renders an incoming picture message as a chat list row: it binds JSON item data to a thumbnail,
 * caption, sender name, time and bubble shape, and mirrors the download state of the full picture
 * in a progress overlay. setItemData stores the item before anything else because setPictureUrl
 * and getHash read chatId and date from it, and resetItemData clears the views and sets itemData
 * back to null so the row can be reused. Taps and long presses on the sub-views go to the
 * OnActionListener, except taps on the picture and on the progress overlay, which open a preview
 * or start or stop a download unless ActivityChat is in check mode. Download updates arrive
 * through the callback built by getRunnableDownload, which is handed to both
 * MediaDownloadController and ServiceDownloader and ignores updates once the row shows a different
 * message.
 */
package com.nordero.chat.Components.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.nordero.chat.Activities.ActivityChat;
import com.nordero.chat.Cache.CacheDrawables;
import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.Components.misc.ComponentTextView;
import com.nordero.chat.Components.progressBar.ComponentProgressBar;
import com.nordero.chat.Controllers.MediaDownloadController;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatCreate;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Misc.CustomImageView;
import com.nordero.chat.Misc.RunnableArgs;
import com.nordero.chat.R;
import com.nordero.chat.Services.ServiceDownloader;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsImage;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsTracking;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Checkable lets a list show selection on this row through layoutCover, and
 * ComponentListViewDataItem is the bind, reset and listener contract that the list drives.
 */
public class ComponentChatOtherPicture extends RelativeLayout implements Checkable, ComponentListViewDataItem {

	private static final String TAG = "ComponentChatOtherPicture";

	/**
	 * Stays null until setOnActionListener is called, and until then taps and long presses routed
	 * to onClickMessage or onLongClickMessage do nothing.
	 */
	private ComponentListViewDataItem.OnActionListener onActionListener = null;

	private RelativeLayout layoutMain;
	private RelativeLayout layoutContent;
	private TextView textViewDate;
	private RelativeLayout layoutCover;
	private ComponentTextView componentTextViewUserName;
	private CustomImageView customImageViewPicture;
	private ComponentTextView componentTextView;
	private RelativeLayout layoutProgressBarPicture;
	private RelativeLayout layoutProgressBarPictureBg;
	private ComponentProgressBar componentProgressBarPicture;
	
	/**
	 * Kept in step with layoutCover visibility by setChecked.
	 */
	private boolean isChecked;

	/**
	 * The message currently bound to the row, or null between resetItemData and the next
	 * setItemData; the download callback checks for null before it touches any view.
	 */
	private JSONObject itemData;

	private Context context;

	private Space bubbleSpace;
	
	public ComponentChatOtherPicture(Context context) {
		this(context, null, 0);
	}

	public ComponentChatOtherPicture(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ComponentChatOtherPicture(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	/**
	 * Inflates the layout with attachToRoot true, so its views become children of this
	 * RelativeLayout, then looks up each view by id; in edit mode (layout preview) the state and
	 * listener setup is skipped.
	 */
	public void init(Context context, AttributeSet attrs, int defStyle) {
		this.context = context;
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.component_chat_other_picture, this, true);
		
		// Get Layout references
		layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
		layoutContent = (RelativeLayout) findViewById(R.id.layoutContent);
		textViewDate = (TextView) findViewById(R.id.textViewDate);
		layoutCover = (RelativeLayout) findViewById(R.id.layoutCover);
		componentTextViewUserName = (ComponentTextView) findViewById(R.id.componentTextViewUserName);
		customImageViewPicture = (CustomImageView) findViewById(R.id.customImageViewPicture);		
		componentTextView = (ComponentTextView) findViewById(R.id.componentTextView);
		layoutProgressBarPicture = (RelativeLayout) findViewById(R.id.layoutProgressBarPicture);
		layoutProgressBarPictureBg = (RelativeLayout) findViewById(R.id.layoutProgressBarPictureBg);
		componentProgressBarPicture = (ComponentProgressBar) findViewById(R.id.componentChatProgressBarPicture);		
		bubbleSpace = (Space) findViewById(R.id.spaceBubbleTop);
		
		if (!isInEditMode()) {
			itemData = null;
			isChecked = false;
			setChecked(false);
			// With no key listener the caption view cannot take key input, so it only displays
			// text.
			componentTextView.setKeyListener(null);
			
			/* Setting Listeners */			
			layoutContent.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View view) {
					onLongClickMessage();
					// Returning true consumes the long press, so no click is also delivered for
					// it; each view below routes long presses the same way.
					return true;
				}
			});
			layoutContent.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onClickMessage();
				}
			});
			layoutMain.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View view) {
					onLongClickMessage();
					return true;
				}
			});
			layoutMain.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onClickMessage();
				}
			});		
			layoutCover.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onClickMessage();
				}
			});
			// The picture and the progress overlay get their own tap handlers, while every other
			// area treats a tap as a message click.
			customImageViewPicture.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onClickPicture();
				}
			});
			customImageViewPicture.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View view) {
					onLongClickMessage();
					return true;
				}
			});				
			componentTextView.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View view) {
					onLongClickMessage();
					return true;
				}
			});
			componentTextView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onClickMessage();
				}
			});	
			layoutProgressBarPicture.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onClickProgressBarPicture();
				}
			});
			layoutProgressBarPicture.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View view) {
					onLongClickMessage();
					return true;
				}
			});
		}
	}
	
	public void setDate(final long createdAt) {
		// resetItemData passes -1 here, so the shown time is whatever Utils.formatMillisToTime
		// makes of -1.
		String date = Utils.formatMillisToTime(createdAt);
		textViewDate.setText(date);
	}
	
	public void setUserName(final String userName) {
		componentTextViewUserName.setText(userName);
	}
	
	public void setUserNameColor(final int color) {
		componentTextViewUserName.setTextColor(color);
	}
	
	public void setUserNameVisibility(final String chatType) {		
		// Only PRIVATE_MESSAGE hides the sender name; every other type, including the empty string
		// used by resetItemData, shows it.
		DataAccessLayerChatCreate.ChatType chatTypeEnum = DataAccessLayerChatCreate.ChatType.getEnum(chatType);
		if (chatTypeEnum == DataAccessLayerChatCreate.ChatType.PRIVATE_MESSAGE) {
			componentTextViewUserName.setVisibility(View.GONE);
		} else {
			componentTextViewUserName.setVisibility(View.VISIBLE);
		}
	}

	public void setMessage(final String text) {
		componentTextView.setText(text);
		// An empty caption hides the view, so a picture without a caption takes no caption space.
		if (text.equals("")){
			componentTextView.setVisibility(View.GONE);
		} else {
			componentTextView.setVisibility(View.VISIBLE);
		}
	}
	
	private void setThumbnail(String thumbnailBase64) {
		// The decoded thumbnail is shown at once and stays until the download callback reports
		// SUCCESSFUL and swaps in the cached full picture.
		Bitmap bitmapPicture = UtilsImage.convertBase64StringToBitmap(thumbnailBase64);
		BitmapDrawable bitmapDrawable = new BitmapDrawable(customImageViewPicture.getResources(), bitmapPicture);
		customImageViewPicture.setImageDrawable(bitmapDrawable);
	}
	
	public void setPictureUrl(final String uri) {
		// The empty path clears the image and does not read itemData, so resetItemData can call it
		// safely; the other path needs itemData set first for chatId and date.
		if (uri.equals("")) {
			customImageViewPicture.setUrl("", 0, 0, null);
		} else {
			String chatId = itemData.optString("chatId");
			String date = itemData.optString("date");
			MediaDownloadController mediaDownloadController = MediaDownloadController.getInstance();
			// The same callback that ServiceDownloader uses is subscribed here, so both sources
			// update the overlay in one way.
			mediaDownloadController.subscribeForImage(uri, chatId, date, "picture", getRunnableDownload());
		}
	}		
	
	@Override
	public void setItemData(JSONObject itemData) {
		// Must be assigned first: setPictureUrl and the callback's hash both read chatId and date
		// from this field.
		this.itemData = itemData;
		String chatId = itemData.optString("chatId");
		String userId = itemData.optString("userId");
		String text = itemData.optString("text");
		long date = itemData.optLong("date");
		String fileId = itemData.optString("fileId");
		String lineId = itemData.optString("lineId");
		boolean isChecked = itemData.optBoolean("isChecked");
		int status = itemData.optInt("status", -1);
		
		// The media entry is a JSON string inside the item, so it is parsed separately; absent
		// keys come back as empty strings from optString.
		JSONObject media = UtilsJSON.createJSONObject(itemData.optString("media"));
		boolean isDescendant = itemData.optBoolean("isDescendant");
        String mediaType = media.optString("type");
        String mediaUri = media.optString("uri");
        String mediaPictureUrl = media.optString("mediaPictureUrl");
        String mediaThumbnailUrl = media.optString("mediaThumbnailUrl");
        String mediaCaption = media.optString("caption");
        String mediaThumbnailBase64 = media.optString("thumbnailBase64");
        
        // The chat and user come from caches; chatType decides whether the sender name is shown,
        // and the color is derived from the userId.
        JSONObject chat = DataAccessLayerChats.getDataFromCache(chatId);
        String chatType = chat.optString("chatType");
		
		JSONObject user = DataAccessLayerUsers.getDataFromCache(userId);
		String userName = user.optString("firstName");
		int userNameColor = Utils.getColorForUserName(userId);
		
		setMessage(mediaCaption);
		setDate(date);
		setChecked(isChecked);
		// The thumbnail is set before the download subscription, so something is visible while the
		// full picture loads.
		setThumbnail(mediaThumbnailBase64);
		setPictureUrl(mediaUri);
		setUserName(userName);
		setUserNameColor(userNameColor);
		setUserNameVisibility(chatType);
		
		setBubbleImage(isDescendant);
	}
	
	/**
	 * A descendant message (one that follows another in a run) gets the round bubble with no top
	 * space; the first one gets the arrow bubble with the space above it.
	 */
	private void setBubbleImage(boolean isDescendant) {
		
		// setBackgroundResource can replace the view padding with the new drawable's own padding,
		// so the four values are read first and restored afterwards.
		int paddingLeft = layoutContent.getPaddingLeft();
		int paddingRight = layoutContent.getPaddingRight();
		int paddingTop = layoutContent.getPaddingTop();
		int paddingBottom = layoutContent.getPaddingBottom();
		
		if (isDescendant) {
			layoutContent.setBackgroundResource(R.drawable.button_background_messages_chat_round_other);
			bubbleSpace.setVisibility(View.GONE);
		} else {
			layoutContent.setBackgroundResource(R.drawable.button_background_messages_chat_arrow_other);
			bubbleSpace.setVisibility(View.VISIBLE);
		}
		layoutContent.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}

	@Override
	public void resetItemData() {
		// Reset ComponentListViewDataItem
		setPictureUrl("");
		setMessage("");
		setDate(-1);
		setUserName("");
		setUserNameColor(0);
        setUserNameVisibility("");
        setBubbleImage(false);
        
        // Reset ComponentProgressBarPicture
        layoutProgressBarPicture.setClickable(true);
        layoutProgressBarPicture.setVisibility(View.GONE);
        layoutProgressBarPictureBg.setVisibility(View.GONE);
        componentProgressBarPicture.setStyle(ComponentProgressBar.Style.INCREMENT);
        componentProgressBarPicture.setState(ComponentProgressBar.State.IDLE);
        componentProgressBarPicture.setProgress(0);
		
		// With itemData null, any late download callback for the old message returns before
		// touching views.
		itemData = null;
	}

	@Override
	public JSONObject getItemData() {
		return itemData;
	}

	@Override
	public void setOnActionListener(OnActionListener onActionListener) {
		this.onActionListener = onActionListener;
	}
	
	private void onClickMessage() {
		if (onActionListener != null) {
			// Passes the current itemData, which is null if the row has been reset.
			onActionListener.onClick(itemData);
		}
	}
	
	private void onLongClickMessage() {
		if (onActionListener != null) {
			onActionListener.onLongClick(itemData);
		}
	}
	
	@Override
	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
		if (isChecked) {
			layoutCover.setVisibility(View.VISIBLE);
		} else {
			layoutCover.setVisibility(View.GONE);
		}
		// Refreshes drawable state so any checked-state drawables redraw to match.
		refreshDrawableState();
	}

	@Override
	public boolean isChecked() {
		return isChecked;
	}

	@Override
	public void toggle() {
		// Flips the state through setChecked so the cover visibility stays in step.
		setChecked(!isChecked());
	}
	
	/**
	 * This method is fired whenever the picture of an item receives a tap. In check mode it fires the onClick event of the item,
	 * otherwise it opens the image preview.
	 */
	private void onClickPicture() {
		if (ActivityChat.instance.isCheckModeEnabled()) {
			onClickMessage();
		} else {
			UtilsGoToActivity.goToActivityPreviewImage(context, itemData);
		}
	}
	
	/**
	 * This method is fired whenever the progress bar area of an item receives a tap (ACTION_UP). The method fires a onClick event if check mode 
	 * is enabled and depending on the status of operation and the media element, the method initiates or stops the media download.
	 */
	private void onClickProgressBarPicture() {
		if (ActivityChat.instance.isCheckModeEnabled()) {
			onClickMessage();
		} else {
			// If a download for this hash is RUNNING, a tap cancels it and returns; with no
			// listener or any other status, a new download is started.
			String hash = getHash();
			HashMap<String, Object> listener = ServiceDownloader.getListener(hash);
			if (listener != null) {
				ServiceDownloader.Status status = (ServiceDownloader.Status) listener.get("status");
				if (status == ServiceDownloader.Status.RUNNING) {
					ServiceDownloader.stop(hash);
					UtilsTracking.sendGAEvent(context, "ui_action_UserChatDownload", "Cancel", "picture", 0L);
					return;
				}
			}		
			
			JSONObject media = UtilsJSON.createJSONObject(itemData.optString("media"));
			String mediaType = media.optString("type");
			String mediaUri = media.optString("uri");
			String mediaPictureUrl = media.optString("mediaPictureUrl");
			String mediaThumbnailUrl = media.optString("mediaThumbnailUrl");
			String mediaCaption = media.optString("caption");
			String mediaThumbnailBase64 = media.optString("thumbnailBase64");
						
			// The file name is the last path segment of mediaPictureUrl, for example "a/b/pic.jpg"
			// gives "pic.jpg".
			String fileName = Uri.parse(mediaPictureUrl).getLastPathSegment();
			String fileDescription = "";
						
			RunnableArgs runnableArgs = getRunnableDownload();
						
			// The callback passed here drives the overlay through each status until the download
			// ends.
			ServiceDownloader.start(context, hash, mediaType, mediaUri, mediaPictureUrl, fileName, fileDescription, runnableArgs);
			UtilsTracking.sendGAEvent(context, "ui_action_UserChatDownload", "Download", "picture", 0L);
		}
	}	
	
	/**
	 * This method returns a hash for identifying the download operation for this item.
	 * @return A hash String.
	 */
	private String getHash() {
		String chatId = itemData.optString("chatId");
		String date = itemData.optString("date");
		// Concatenates the string forms without a separator, for example chatId "c1" and date "42"
		// give "c142"; date is read as a string here, not with optLong.
		String hash = chatId + date;
		return hash;
	}
	
	/**
	 * This method returns the callback that is executed whenever events occur during the download operation. The callback involves updating
	 * the user interface elements associated with the operation.
	 * @return The download callback.
	 */
	private RunnableArgs getRunnableDownload() {
		// The hash is captured when the callback is made, and the check below compares it with the
		// current hash, so updates are dropped once the row is rebound to another message.
		final String boundHash = getHash();
		RunnableArgs runnableArgs = new RunnableArgs() {
			public void run(Object... arg) {
				// arg[0] is the downloader's listener map, read for the keys status, bytesTotal,
				// bytesDownloaded, bytesProgress and mediaUri.
				HashMap<String, Object> listener = (HashMap<String, Object>) arg[0];
				final ServiceDownloader.Status status = (ServiceDownloader.Status) listener.get("status");
				final int bytesTotal = (Integer) listener.get("bytesTotal");
				final int bytesDownloaded = (Integer) listener.get("bytesDownloaded");
				final float bytesProgress = (Float) listener.get("bytesProgress");
				final String mediaUri = (String) listener.get("mediaUri");
				
				// The values are read on the calling thread; all view changes happen inside this
				// runnable, which is given to Utils.runOnUiThread.
				Runnable runnable = new Runnable() {
					public void run() {
						if (itemData == null || !boundHash.equals(getHash())) {
							return;
						}
						// PREPARING shows an endless spinner with a cancel state; RUNNING shows an
						// incremental bar with a cancel state; PENDING, PAUSED and FAILED show a
						// download state; SUCCESSFUL hides the overlay.
						switch (status) {
							case PREPARING:
								layoutProgressBarPicture.setClickable(true);
								layoutProgressBarPicture.setVisibility(View.VISIBLE);
								layoutProgressBarPictureBg.setVisibility(View.VISIBLE);			
								componentProgressBarPicture.setStyle(ComponentProgressBar.Style.INFINITE);
								componentProgressBarPicture.setState(ComponentProgressBar.State.CANCEL);
								// bytesProgress is taken as a fraction, so 0.374 becomes 37.4 and
								// rounds to 37.
								componentProgressBarPicture.setProgress(Math.round(bytesProgress * 100));
								break;
							case PENDING:
								layoutProgressBarPicture.setClickable(true);
								layoutProgressBarPicture.setVisibility(View.VISIBLE);
								layoutProgressBarPictureBg.setVisibility(View.VISIBLE);
								componentProgressBarPicture.setStyle(ComponentProgressBar.Style.INCREMENT);
								componentProgressBarPicture.setState(ComponentProgressBar.State.DOWNLOAD);
								componentProgressBarPicture.setProgress(Math.round(bytesProgress * 100));
								break;
							case RUNNING:
								layoutProgressBarPicture.setClickable(true);
								layoutProgressBarPicture.setVisibility(View.VISIBLE);
								layoutProgressBarPictureBg.setVisibility(View.VISIBLE);
								componentProgressBarPicture.setStyle(ComponentProgressBar.Style.INCREMENT);
								componentProgressBarPicture.setState(ComponentProgressBar.State.CANCEL);
								componentProgressBarPicture.setProgress(Math.round(bytesProgress * 100));
								break;
							case PAUSED:
								layoutProgressBarPicture.setClickable(true);
								layoutProgressBarPicture.setVisibility(View.VISIBLE);
								layoutProgressBarPictureBg.setVisibility(View.VISIBLE);
								componentProgressBarPicture.setStyle(ComponentProgressBar.Style.INCREMENT);
								componentProgressBarPicture.setState(ComponentProgressBar.State.DOWNLOAD);
								componentProgressBarPicture.setProgress(Math.round(bytesProgress * 100));
								break;
							case SUCCESSFUL:
								CacheDrawables cacheDrawables = CacheDrawables.getInstance();
								// The downloaded picture is fetched from CacheDrawables under the
								// mediaUri reported by the listener.
								BitmapDrawable bitmapDrawable = (BitmapDrawable) cacheDrawables.getValue(mediaUri);
								customImageViewPicture.setImageDrawable(bitmapDrawable);
								// Making the hidden overlay unclickable stops taps on it from
								// starting another download.
								layoutProgressBarPicture.setClickable(false);
								layoutProgressBarPicture.setVisibility(View.GONE);
								layoutProgressBarPictureBg.setVisibility(View.GONE);
								componentProgressBarPicture.setStyle(ComponentProgressBar.Style.INCREMENT);
								componentProgressBarPicture.setState(ComponentProgressBar.State.PLAY);
								componentProgressBarPicture.setProgress(0);				
								break;
							case FAILED:
								layoutProgressBarPicture.setClickable(true);
								layoutProgressBarPicture.setVisibility(View.VISIBLE);
								layoutProgressBarPictureBg.setVisibility(View.VISIBLE);
								componentProgressBarPicture.setStyle(ComponentProgressBar.Style.INCREMENT);
								componentProgressBarPicture.setState(ComponentProgressBar.State.DOWNLOAD);
								componentProgressBarPicture.setProgress(Math.round(bytesProgress * 100));
								break;
						}
						// Forces a redraw so the overlay and image changes show.
						invalidate();
					}
				};
				
				Utils.runOnUiThread(context, runnable);
			}
		};
		return runnableArgs;
	}
}
