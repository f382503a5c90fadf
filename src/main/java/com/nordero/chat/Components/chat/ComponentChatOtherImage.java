/*
 * Shows another user's image message as a chat list row, built from its layout and filled from a
 * message JSON object through setItemData. setItemData reads the message fields, looks up the chat
 * and the sender in caches, then calls the setters for date, image, checked state, name and bubble
 * shape. resetItemData puts the views back to blank values so the row can be reused. Clicks and
 * long clicks on the bubble and the image go to an OnActionListener along with the stored message
 * object. The checked state is shown by the cover view.
 */
package com.nordero.chat.Components.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.nordero.chat.Activities.ActivityChat;
import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.Components.misc.ComponentTextView;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatCreate;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Misc.CustomImageView;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsScreen;

import org.json.JSONObject;

public class ComponentChatOtherImage extends RelativeLayout implements Checkable,ComponentListViewDataItem
{
	private static final String TAG = "ComponentChatOtherImage";

	private Context context=null;

	private RelativeLayout layoutContent;
	private RelativeLayout layoutCover;
	private TextView textViewDate;
	private Space bubbleSpace;

	private ComponentTextView componentTextViewUserName;
	private CustomImageView customImageView;

	private JSONObject itemData;

	private String imageUrl;

	private boolean isChecked;
	private OnActionListener onActionListener;

	public ComponentChatOtherImage(Context context)
	{
		this(context, null, 0);
	}

	public ComponentChatOtherImage(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public ComponentChatOtherImage(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		onActionListener=null;
		init(context, attrs, defStyle);
	}

	public void init(Context context, AttributeSet attrs, int defStyle)
	{
		this.context=context;

		LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.component_chat_other_image, this, true);

		layoutContent=(RelativeLayout)findViewById(R.id.layoutContent);
		textViewDate=(TextView)findViewById(R.id.textViewDate);
		componentTextViewUserName=(ComponentTextView)findViewById(R.id.componentTextViewUserName);
		customImageView=(CustomImageView)findViewById(R.id.customImageView);
		layoutCover=(RelativeLayout)findViewById(R.id.layoutCover);
		bubbleSpace=(Space)findViewById(R.id.spaceBubbleTop);

		// In the layout editor, stop once the views are found, so no listeners or data state are
		// set up.
		if (isInEditMode()) return;

		itemData=null;

		isChecked=false;
		// Hides the cover so a new row starts unchecked.
		setChecked(false);

		layoutContent.setOnLongClickListener(new OnLongClickListener()
		{
			@Override public boolean onLongClick(View view)
			{
				onLongClickMessage();
				// Returning true consumes the long press, so Android does not also deliver a click
				// for the same touch.
				return true;
			}
		});

		layoutContent.setOnClickListener(new OnClickListener()
		{
			@Override public void onClick(View arg0)
			{
				onClickMessage();
			}
		});

		customImageView.setOnClickListener(new OnClickListener()
		{
			@Override public void onClick(View arg0)
			{
				onClickImage();
			}
		});

		// A long press on the image reports the same event as one on the bubble.
		customImageView.setOnLongClickListener(new OnLongClickListener()
		{
			@Override public boolean onLongClick(View view)
			{
				onLongClickMessage();
				return true;
			}
		});
	}

	public void setDate(long date)
	{
		String formattedDate=Utils.formatMillisToTime(date);
		textViewDate.setText(formattedDate);
	}

	public void setUserName(String userName)
	{
		componentTextViewUserName.setText(userName);
	}

	public void setUserNameColor(int userNameColor)
	{
		componentTextViewUserName.setTextColor(userNameColor);
	}

	public void setUserNameVisibility(String chatType)
	{
		DataAccessLayerChatCreate.ChatType chatTypeEnum=DataAccessLayerChatCreate.ChatType.getEnum(chatType);
		if (chatTypeEnum==DataAccessLayerChatCreate.ChatType.PRIVATE_MESSAGE) componentTextViewUserName.setVisibility(View.GONE);
		else componentTextViewUserName.setVisibility(View.VISIBLE);
	}

	/**
	 * A non-negative height goes through UtilsScreen.convertDpToPixel before it reaches the image
	 * view, and a negative one is passed on unchanged. The URL is kept in imageUrl.
	 */
	public void setImageUrl(String url, int width, int height)
	{
		imageUrl=url;

		if (width>=0) width=(int)UtilsScreen.convertDpToPixel(context, width);
		if (height>=0) height=(int)UtilsScreen.convertDpToPixel(context, height);

		customImageView.setWidth(-4);
		customImageView.setHeight(height);
		customImageView.setUrl(url, 0, height, null);
	}

	/**
	 * Keys missing from the message fall back to the optString and optLong defaults: an empty
	 * string, or 0 for the date.
	 */
	@Override public void setItemData(JSONObject itemData)
	{
		this.itemData=itemData;

		String chatType;
		String chatId=itemData.optString("chatId");
		String userId=itemData.optString("userId");
		String text=itemData.optString("text");
		long date=itemData.optLong("date");
		String fileId=itemData.optString("fileId");
		String lineId=itemData.optString("lineId");
		boolean isChecked=itemData.optBoolean("isChecked");

		// "media" holds a JSON object stored as a string, so it is parsed separately. A missing
		// url gives "", and a missing width or height gives 0.
		JSONObject media=UtilsJSON.createJSONObject(itemData.optString("media"));
		boolean isDescendant=itemData.optBoolean("isDescendant");

		String imageUrl=media.optString("url", "");
		int imageWidth=media.optInt("width", 0);
		int imageHeight=media.optInt("height", 0);

		// The chat type and the sender's first name come from caches keyed by chat id and user id.
		// Their results are used without a null check, so this method relies on both lookups
		// returning an object.
		JSONObject chat=DataAccessLayerChats.getDataFromCache(chatId);
		chatType=chat.optString("chatType");

		JSONObject user=DataAccessLayerUsers.getDataFromCache(userId);
		String userName=user.optString("firstName");

		// The name colour is computed from the user id, not from the displayed name.
		int userNameColor=Utils.getColorForUserName(userId);

		setDate(date);
		setImageUrl(imageUrl, imageWidth, imageHeight);
		setChecked(isChecked);
		setUserName(userName);
		setUserNameColor(userNameColor);
		setUserNameVisibility(chatType);

		// The bubble shape is set last, and setBubbleImage keeps the padding of layoutContent.
		setBubbleImage(isDescendant);
	}

	/**
	 * A descendant gets the round background and the top spacer is hidden. Any other message gets
	 * the arrow background and the spacer is shown.
	 */
	private void setBubbleImage(boolean isDescendant)
	{
		// Read before the background is swapped, so the restore below uses the layout's own
		// values.
		int paddingLeft=layoutContent.getPaddingLeft();
		int paddingRight=layoutContent.getPaddingRight();
		int paddingTop=layoutContent.getPaddingTop();
		int paddingBottom=layoutContent.getPaddingBottom();

		if (isDescendant)
		{
			layoutContent.setBackgroundResource(R.drawable.button_background_messages_chat_round_other);
			bubbleSpace.setVisibility(GONE);
		}
		else
		{
			layoutContent.setBackgroundResource(R.drawable.button_background_messages_chat_arrow_other);
			bubbleSpace.setVisibility(VISIBLE);
		}

		// Changing the background resets padding, so restore it
		layoutContent.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}

	/**
	 * Blank values for reuse: date -1, a null image URL, an empty name, colour 0, an empty chat
	 * type and the arrow bubble.
	 */
	@Override public void resetItemData()
	{
		layoutContent.setVisibility(VISIBLE);

		setDate(-1);
		setImageUrl(null, 0, 0);
		setUserName("");
		setUserNameColor(0);
		setUserNameVisibility("");

		setBubbleImage(false);
	}

	@Override public JSONObject getItemData()
	{
		return itemData;
	}

	@Override public void setOnActionListener(OnActionListener onActionListener)
	{
		this.onActionListener=onActionListener;
	}

	/**
	 * Passes the stored message object, which is null until setItemData has run. Does nothing when
	 * no listener is set.
	 */
	private void onClickMessage()
	{
		if (onActionListener!=null) onActionListener.onClick(itemData);
	}

	private void onLongClickMessage()
	{
		if (onActionListener!=null) onActionListener.onLongClick(itemData);
	}

	/**
	 * The cover is visible only while checked. refreshDrawableState makes state-based drawables be
	 * looked up again.
	 */
	@Override public void setChecked(boolean checked)
	{
		isChecked=checked;
		if (checked) layoutCover.setVisibility(VISIBLE);
		else layoutCover.setVisibility(GONE);

		refreshDrawableState();
	}

	@Override public boolean isChecked()
	{
		return isChecked;
	}

	@Override public void toggle()
	{
		setChecked(!isChecked());
	}

	/**
	 * Reads ActivityChat.instance without a null check, so this relies on the chat activity
	 * existing. In check mode, a tap on the image counts as a tap on the message. Otherwise the
	 * whole message object is handed to the image preview screen.
	 */
	public void onClickImage()
	{
		if (ActivityChat.instance.isCheckModeEnabled())
		{
			onClickMessage();
		}
		else
		{
			UtilsGoToActivity.goToActivityPreviewImage(context, itemData);
		}
	}
}
