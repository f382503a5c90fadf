/*
 * Shows a news item posted by another user as a chat list row, with an image, a title and HTML
 * content, built from its layout and filled from a message JSON object. setItemData reads the
 * nested media object and hides the image, title or content when its value is null. It then fills
 * the date, checked state and sender name from the message and from chat and user caches.
 * resetItemData hides those parts and drops the stored message so the row can be reused. Clicks
 * and long clicks on the row go to an OnActionListener. A tap on the image opens a locally stored
 * picture file in another app.
 */
package com.nordero.chat.Components.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.Components.misc.ComponentTextView;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatCreate;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Misc.CustomImageView;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsMedia;
import com.nordero.chat.Utils.UtilsDevice;

import java.io.File;

import org.json.JSONObject;

public class ComponentChatOtherNews extends RelativeLayout implements Checkable,ComponentListViewDataItem
{
	private static final String TAG="ComponentChatOtherNewsFeed";

	private Context context=null;

	private RelativeLayout layoutMain;
	private RelativeLayout layoutContent;
	private RelativeLayout layoutCover;
	private TextView textViewDate;
	private ComponentTextView componentTextViewUserName;
	private CustomImageView customImageViewImage;
	private ComponentTextView componentTextViewTitle;
	private ComponentTextView componentTextViewContent;

	private JSONObject itemData;

	private boolean isChecked;
	private OnActionListener onActionListener;

	public ComponentChatOtherNews(Context context)
	{
		this(context, null, 0);
	}

	public ComponentChatOtherNews(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public ComponentChatOtherNews(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		onActionListener=null;
		init(context, attrs, defStyle);
	}

	public void init(Context context, AttributeSet attrs, int defStyle)
	{
		this.context=context;

		LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.component_chat_other_news, this, true);

		layoutMain=(RelativeLayout)findViewById(R.id.layoutMain);
		layoutContent=(RelativeLayout)findViewById(R.id.layoutContent);
		textViewDate=(TextView)findViewById(R.id.textViewDate);

		layoutCover=(RelativeLayout)findViewById(R.id.layoutCover);

		componentTextViewUserName=(ComponentTextView)findViewById(R.id.componentTextViewUserName);
		customImageViewImage=(CustomImageView)findViewById(R.id.customImageViewImage);
		componentTextViewTitle=(ComponentTextView)findViewById(R.id.componentTextViewTitle);
		componentTextViewContent=(ComponentTextView)findViewById(R.id.componentTextViewContent);

		// In the layout editor, stop once the views are found, so no listeners or data state are
		// set up.
		if (isInEditMode()) return;

		itemData=null;
		
		isChecked=false;
		// Hides the cover so a new row starts unchecked.
		setChecked(false);
		
		// With no key listener, the title cannot be edited from a keyboard.
		componentTextViewTitle.setKeyListener(null);

		layoutContent.setOnLongClickListener(new OnLongClickListener()
		{
			@Override public boolean onLongClick(View view)
			{
				onLongClickMessage();
				// Returning true consumes the long press, so no click follows it for the same
				// touch.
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

		// The outer layout and the content layout both report clicks and long clicks, so a touch
		// on either area reaches the listener.
		layoutMain.setOnLongClickListener(new OnLongClickListener()
		{
			@Override public boolean onLongClick(View view)
			{
				onLongClickMessage();
				return true;
			}
		});

		layoutMain.setOnClickListener(new OnClickListener()
		{
			@Override public void onClick(View arg0)
			{
				onClickMessage();
			}
		});

		// The cover is visible only while checked. It has its own click handler, so a tap on it is
		// reported like a tap on the row.
		layoutCover.setOnClickListener(new OnClickListener()
		{
			@Override public void onClick(View arg0)
			{
				onClickMessage();
			}
		});

		customImageViewImage.setOnClickListener(new OnClickListener()
		{
			@Override public void onClick(View arg0)
			{
				onClickImage();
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
	 * Null hides the title. Any other value is parsed as HTML, so "<b>Hi</b>" shows a bold "Hi".
	 * An empty string is not null, so it leaves an empty title visible.
	 */
	public void setTitle(String title)
	{
		if (title==null) componentTextViewTitle.setVisibility(View.GONE);
		else
		{
			componentTextViewTitle.setText(Html.fromHtml(title));
			componentTextViewTitle.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Same rule as setTitle: null hides the content, and anything else is rendered from HTML.
	 */
	public void setContent(String content)
	{
		if (content==null) componentTextViewContent.setVisibility(View.GONE);
		else
		{
			componentTextViewContent.setText(Html.fromHtml(content));
			componentTextViewContent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Visibility depends only on whether a URL is present. The URL, null included, is still passed
	 * to setUrl with zero dimensions.
	 */
	public void setImage(String url)
	{
		if (url==null) customImageViewImage.setVisibility(View.GONE);
		else customImageViewImage.setVisibility(View.VISIBLE);

		customImageViewImage.setUrl(url, 0, 0, null);
	}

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
		// Keys missing from the message fall back to the optString and optLong defaults: an empty
		// string, or 0 for the date.
		int status=itemData.optInt("status", -1);
		
		// "media" holds a JSON object stored as a string, so it is parsed before its fields are
		// read.
		JSONObject media=UtilsJSON.createJSONObject(itemData.optString("media"));
		String type=media.optString("type");
		// Each lookup passes null as an argument. setImage, setTitle and setContent hide their
		// view when they get null.
		String link=UtilsJSON.JSONObjectOptString(media, null, "newsUrl");
		String imageUrl=UtilsJSON.JSONObjectOptString(media, null, "imageUrl");
		String title=UtilsJSON.JSONObjectOptString(media, null, "title");
		String content=UtilsJSON.JSONObjectOptString(media, null, "content");

		// Results from the chat and user caches are used without a null check, so this relies on
		// both lookups returning an object.
		JSONObject chat=DataAccessLayerChats.getDataFromCache(chatId);
		chatType=chat.optString("chatType");

		JSONObject user=DataAccessLayerUsers.getDataFromCache(userId);
		String userName=user.optString("firstName");

		// The name colour is computed from the user id, not from the displayed name.
		int userNameColor=Utils.getColorForUserName(userId);

		setImage(imageUrl);
		setTitle(title);
		setContent(content);

		setDate(date);
		setChecked(isChecked);
		setUserName(userName);
		setUserNameColor(userNameColor);
		setUserNameVisibility(chatType);
	}

	/**
	 * Passes null to each setter and to the chat type, so the image, title and content are hidden.
	 * Clearing itemData makes clicks after a reset report null.
	 */
	@Override public void resetItemData()
	{
		setImage(null);
		setTitle(null);
		setContent(null);

		setDate(-1);
		setUserName("");
		setUserNameColor(0);
		setUserNameVisibility(null);
		
		itemData=null;
	}

	@Override public JSONObject getItemData()
	{
		return itemData;
	}

	@Override public void setOnActionListener(OnActionListener onActionListener)
	{
		this.onActionListener=onActionListener;
	}

	private void onClickMessage()
	{
		if (onActionListener!=null) onActionListener.onClick(itemData);
	}

	private void onLongClickMessage()
	{
		if (onActionListener!=null) onActionListener.onLongClick(itemData);
	}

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
	 * The context must be an Activity, or the cast throws ClassCastException. itemData must be
	 * set, or the first optString call throws. The date is read as a string and parsed as a long.
	 * A missing key gives "", and Long.parseLong then throws NumberFormatException.
	 */
	private void onClickImage()
	{
		Activity activity=(Activity)context;

		String chatId=itemData.optString("chatId");
		String date=itemData.optString("date");
		
		// The picture file is found from the chat id and the message date, using the picture media
		// type.
		File file=UtilsMedia.getFile(chatId, Long.parseLong(date), false, UtilsMedia.MEDIA_TYPE_PICTURE, false);
		// Other apps get the picture as a content URI with a read grant; a file URI makes
		// startActivity throw from Android 7.
		Uri path=FileProvider.getUriForFile(context, context.getPackageName()+".fileprovider", file);
		Intent intent=new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(path, "image/*");
		// The read grant lets the app that receives the intent open the content URI. The authority
		// used above must match a FileProvider declared in the manifest. Otherwise getUriForFile
		// throws IllegalArgumentException.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		UtilsDevice.startActivityWithCheck(activity, intent, false);
	}
}
