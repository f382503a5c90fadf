package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.misc.ComponentEditText;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatAdd;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatCreate;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.DataBase.DataBaseChat;
import com.nordero.chat.DataBase.DataBaseReceivedMessages;
import com.nordero.chat.Misc.CustomLink;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsDevice;
import com.nordero.chat.Utils.UtilsJSON;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityChat extends Activity implements View.OnClickListener {

	//////////////////////////////////////////////////////////////////////
	private enum ActionButtonType {
		NONE,
		SEND,
		PAPER_CLIP,
		AUDIO
	}
	private enum KeyboardStatus {
		NONE("none"), 
		KEYBOARD("keyboard"), 
		ICONBOARD_EMOJI("emoji"), 
		ICONBOARD_SEARCH("search"), 
		ICONBOARD_MEDIA("media");

		private final String stringValue;
		private KeyboardStatus(final String s) { 
			stringValue = s; 
		}

		public String getStringValue() { 
			return stringValue; 
		}
		/**
		 * Returns null for any string that matches no status.
		 */
		public static KeyboardStatus getEnum(String stringValue) {
			for (KeyboardStatus keyboardStatus : KeyboardStatus.values()) {
				if (keyboardStatus.getStringValue().equals(stringValue)) {
					return keyboardStatus;
				}
			}
			return null;
		}
	}
	private enum RefreshProgressBarType {
		NO_PROGRESS_BAR,
		PROGRESS_BAR_TOP,
		PROGRESS_BAR_BOTTOM,
	}
	private enum RefreshScrollType {
		NO_SCROLL,
		FAST_SCROLL_TO_ITEM,
		SMOOTH_SCROLL_TO_ITEM,
	}
	private enum MentionListType {
		NONE,
		USERS
	}

	//////////////////////////////////////////////////////////////////////
	private String chatId;
	private String chatName;
	private String chatIcon;
	private DataAccessLayerChatCreate.ChatType chatType;
	private JSONArray chatUsers;
	private boolean isOtherUserOnline;

	//////////////////////////////////////////////////////////////////////
	private ComponentMenuBar componentMenuBar;
	private ComponentEditText componentEditText;

	//////////////////////////////////////////////////////////////////////
	private RelativeLayout layoutAddChat;
	private RelativeLayout layoutBlock;
	private TextView textViewBlock;

	//////////////////////////////////////////////////////////////////////
	private BaseAdapter baseAdapter;

	//////////////////////////////////////////////////////////////////////
	private Context context;
	
	//////////////////////////////////////////////////////////////////////
	private Promise promise;
	private JSONArray sentStatusHashKeys;
	private JSONArray unSentStatusHashKeys;
	private JSONArray response;
	
	//////////////////////////////////////////////////////////////////////
	private boolean previousSubTitleVisibility;
	private String previousSubTitle;

	//////////////////////////////////////////////////////////////////////////////////////////////////////

	private void displayMenuBarTitle()
	{
		// Clears the title, subtitle and icon first, so nothing is shown while users are fetched
		// or when the chat is not cached.
		componentMenuBar.setButtonVisible("menu", false);
		componentMenuBar.setTitleVisible(false);
		componentMenuBar.setSubTitleVisible(false);
		componentMenuBar.setIconVisible(false);

		componentMenuBar.setTitle("");
		componentMenuBar.setSubTitle("");
		componentMenuBar.setIcon(null, "");
		
		JSONObject chat = DataAccessLayerChats.getDataFromCache(chatId);
		
		if (chat != null)
		{
			final String chatCreatedBy = chat.optString("createdBy");
			final JSONArray chatUsers = chat.optJSONArray("users");
			
			final Runnable runnableDisplayChatInfo = new Runnable() {
				@Override
				public void run() {
					String chatType = chat.optString("chatType");
					DataAccessLayerChatCreate.ChatType chatTypeEnum = DataAccessLayerChatCreate.ChatType.getEnum(chatType);

					if (chatTypeEnum == DataAccessLayerChatCreate.ChatType.PRIVATE_MESSAGE)
					{
						String userId = getPrivateMessageOtherUserId();
						JSONObject user = DataAccessLayerUsers.getDataFromCache(userId);

						String userIcon = user.optString("icon");
						String userName = user.optString("firstName");

						componentMenuBar.setButtonVisible("menu", false);
						componentMenuBar.setTitleVisible(true);
						componentMenuBar.setSubTitleVisible(isOtherUserOnline);
						componentMenuBar.setIconVisible(true);

						componentMenuBar.getIcon().setSilhouette(R.drawable.placeholder_user);
						componentMenuBar.setTitle(userName);
						componentMenuBar.setSubTitle(isOtherUserOnline ? getResources().getString(R.string.chat_online) : "");
						componentMenuBar.setIcon(userId, userIcon);
						
						// The subtitle and its visibility are also kept in previousSubTitle and
						// previousSubTitleVisibility.
						previousSubTitle = isOtherUserOnline ? getResources().getString(R.string.chat_online) : "";
						previousSubTitleVisibility = isOtherUserOnline;
					}
					else
					{
						String chatName = chat.optString("name");
						String chatIcon = chat.optString("icon");
						String names = getUsersNames(chatUsers);

						componentMenuBar.setButtonVisible("menu", true);
						componentMenuBar.setTitleVisible(true);
						componentMenuBar.setSubTitleVisible(true);
						componentMenuBar.setIconVisible(true);

						componentMenuBar.getIcon().setSilhouette(R.drawable.placeholder_group);
						componentMenuBar.setTitle(chatName);
						componentMenuBar.setSubTitle(names);						
						componentMenuBar.setIcon(null, chatIcon);
						
						previousSubTitle = names;
						previousSubTitleVisibility = true;
					}
				}
			};
			
			final JSONArray usersToRequest = UtilsJSON.JSONArrayToJSONArray(chatUsers, "userId");

			// The creator is added when not a member, so a non-empty createdBy is always requested
			// along with the members.
			if ((chatCreatedBy.length() > 0) && (UtilsJSON.JSONArrayIndexOf(usersToRequest, chatCreatedBy) == -1))
			{
				usersToRequest.put(chatCreatedBy);
			}			
			
			final JSONArray usersInCache = DataAccessLayerUsers.getDataFromCache(usersToRequest);
			// Shows at once only when the cache returns as many users as were requested. Otherwise
			// it fetches them first and then shows them.
			final boolean isAllUsersInCache = usersInCache.length() == usersToRequest.length();

			if (isAllUsersInCache)
			{
				runnableDisplayChatInfo.run();
			}
			else
			{
				new Promise().then(new PromiseRunnableThen() {
					@Override
					public Object run(Object[] arg) throws Exception {
						JSONObject usersObject = DataAccessLayerUsers.createUsersObjectFromUsersIds(usersToRequest);
						
						DataAccessLayerUsers.getData(usersObject, true);
						return null;
					}
				}).then(new PromiseRunnableThen() {
					@Override
					public Object run(Object[] arg) throws Exception {
						// The fetch step may finish off the UI thread, and the menu bar views must
						// be changed on it.
						runOnUiThread(runnableDisplayChatInfo);
						return null;
					}
				}).fulfill(null);
			}
		}
	}
	
	private String getUsersNames(JSONArray chatUsers)
	{
		String names = "";
		
		for (int i = 0; i < chatUsers.length(); i++)
		{
			String userId = chatUsers.optJSONObject(i).optString("userId");
			JSONObject user = DataAccessLayerUsers.getDataFromCache(userId);
			
			String userIcon = user.optString("icon");
			String userName = user.optString("firstName");

			names += userName;
			
			// A separator goes only between names, so users A and B give "A, B". An empty array
			// gives "".
			if (i < chatUsers.length() - 1)
			{
				names += ", ";
			}
		}
		
		return names;
	}
	
	private JSONArray getPresenceChatUsers(JSONArray chatUsers)
	{
		JSONArray jsonArrayChatUsers = new JSONArray();
		
		for (int i = 0; i < chatUsers.length(); i++)
		{
			String userId = chatUsers.optJSONObject(i).optString("userId");

			// The current user is left out, so presence is built only for the other members.
			if (!userId.equals(Globals.userId))
			{
				jsonArrayChatUsers.put(UtilsJSON.createJSONObjectFromList(
						"userId", userId,
						"chatId", chatId
						));
			}
		}
		
		return jsonArrayChatUsers;
	}
	
	private String getPrivateMessageOtherUserId()
	{
		String myUserId = Utils.getUserId();
		
		JSONObject chat = DataAccessLayerChats.getDataFromCache(chatId);
		JSONArray chatUsers = chat.optJSONArray("users");
		
		// A private chat is read as having exactly two users at index 0 and 1. When the first is
		// the current user, the second is returned.
		String userId1 = chatUsers.optJSONObject(0).optString("userId");
		String userId2 = chatUsers.optJSONObject(1).optString("userId");
		
		return !userId1.equals(myUserId) ? userId1 : userId2;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public String getChatId() {
		return chatId;
	}

	private void updateReceivedMessages()
	{
		new Promise().then(new PromiseRunnableThen() {
			@Override
			public Object run(Object[] arg) throws Exception {
				
				DataBaseChat dataBaseFileChat = new DataBaseChat(Globals.userId, chatId);

				JSONArray lines = dataBaseFileChat.readLines(null, DataBaseChat.Direction.NEWER);
				
				// The received-messages entry for this chat is set from its newest stored line.
				if (lines.length() > 0)
				{
					JSONObject lastMessage = lines.optJSONObject(lines.length() - 1);
					
					String lineText = lastMessage.optString("text");
					String lineDate = lastMessage.optString("date");
					JSONObject mediaJSON = UtilsJSON.createJSONObject(lastMessage.optString("media", "{}")); 
					String mediaType = mediaJSON.optString("type");
	
					DataBaseReceivedMessages.appendMessage(Globals.userId, chatId, Globals.userId, lineText, lineDate, mediaType, true, false);
				}
				else
				{
					// An empty chat still gets an entry, with empty text, the current time and
					// type "text".
					String lineText = "";
					String lineDate = System.currentTimeMillis() + "";
					String mediaType = "text";

					DataBaseReceivedMessages.appendMessage(Globals.userId, chatId, Globals.userId, lineText, lineDate, mediaType, true, false);
				}
				
				return null;
			}
		}).fulfill(null);
	}
	
	//////////////////////////////////////////////////////////////////////
	private void onClickEmojiItem(JSONObject itemData)
	{
		String url = itemData.optString("url", "");
		String alt = itemData.optString("alt", "");
		int width = itemData.optInt("width", 0);
		int height = itemData.optInt("height", 0);
		// The code point is read as hex, so "A0" gives 160. A missing or non-hex value throws
		// NumberFormatException.
		int iconUnicode = Integer.parseInt(itemData.optString("unicode", ""), 16);
		
		String link = CustomLink.getLinkEmoji(iconUnicode);
		String text = componentEditText.getText().toString();

		int selectionStart = componentEditText.getSelectionStart();
		int selectionEnd = componentEditText.getSelectionEnd();
		
		// Insertion replaces any text that was selected.
		componentEditText.insertText(link, selectionStart, selectionEnd);
		// The caret goes just after the inserted link: a start of 3 and a link of length 10 put it
		// at 13.
		componentEditText.setSelection(selectionStart + link.length());
	}

	private void onClickStickerItem(JSONObject itemData)
	{
		String url = itemData.optString("url", "");
		String alt = itemData.optString("alt", "");
		int width = itemData.optInt("width", 0);
		int height = itemData.optInt("height", 0);

		JSONObject media = new JSONObject();

		UtilsJSON.JSONObjectPut(media, "type", "sticker");
		UtilsJSON.JSONObjectPut(media, "url", url);
		UtilsJSON.JSONObjectPut(media, "width", width);
		UtilsJSON.JSONObjectPut(media, "height", height);
		
		// For this type the alt text is sent as the message text.
		String text = alt;
		String currentDate = System.currentTimeMillis() + "";
		String hashKey = getHashKey(chatId, currentDate);
		
		sendMessageToLocal(hashKey, text, media, currentDate);
		sendMessageToRemote(hashKey, text, media, currentDate);
	}
	
	private void onClickImageItem(JSONObject itemData)
	{
		String url = itemData.optString("url", "");
		String alt = itemData.optString("alt", "");
		int width = itemData.optInt("width", 0);
		int height = itemData.optInt("height", 0);

		JSONObject media = new JSONObject();

		UtilsJSON.JSONObjectPut(media, "type", "image");
		UtilsJSON.JSONObjectPut(media, "url", url);
		UtilsJSON.JSONObjectPut(media, "width", width);
		UtilsJSON.JSONObjectPut(media, "height", height);
		
		String text = alt;
		String currentDate = System.currentTimeMillis() + "";
		String hashKey = getHashKey(chatId, currentDate);
		
		sendMessageToLocal(hashKey, text, media, currentDate);
		sendMessageToRemote(hashKey, text, media, currentDate);
	}

	private void onClickLannorexGifItem(JSONObject itemData)
	{
		String text = itemData.optString("text", "");
		String url = itemData.optString("url", "");
		String alt = itemData.optString("alt", "");
		int width = itemData.optInt("width", 0);
		int height = itemData.optInt("height", 0);
		String previewUrl = itemData.optString("previewUrl", "");
		String singleFrameUrl = itemData.optString("singleFrameUrl", "");

		JSONObject media = new JSONObject();

		UtilsJSON.JSONObjectPut(media, "type", "lannorexGif");
		UtilsJSON.JSONObjectPut(media, "url", url);
		UtilsJSON.JSONObjectPut(media, "text", text);
		UtilsJSON.JSONObjectPut(media, "width", width);
		UtilsJSON.JSONObjectPut(media, "height", height);
		UtilsJSON.JSONObjectPut(media, "previewUrl", previewUrl);
		UtilsJSON.JSONObjectPut(media, "singleFrameUrl", singleFrameUrl);

		String currentDate = System.currentTimeMillis() + "";
		String hashKey = getHashKey(chatId, currentDate);
		
		sendMessageToLocal(hashKey, text, media, currentDate);
		sendMessageToRemote(hashKey, text, media, currentDate);
	}
	
	private void onClickLannorexStickerItem(JSONObject itemData)
	{
		String url = itemData.optString("url", "");
		String alt = itemData.optString("alt", "");
		int width = itemData.optInt("width", 0);
		int height = itemData.optInt("height", 0);

		JSONObject media = new JSONObject();

		UtilsJSON.JSONObjectPut(media, "type", "lannorexSticker");
		UtilsJSON.JSONObjectPut(media, "url", url);
		UtilsJSON.JSONObjectPut(media, "width", width);
		UtilsJSON.JSONObjectPut(media, "height", height);
		
		// For this type the text carries a link built from the sticker's url, alt text and size,
		// not the alt text alone.
		String text = CustomLink.getLinkSticker(url, alt, width, height);
		String currentDate = System.currentTimeMillis() + "";
		String hashKey = getHashKey(chatId, currentDate);
		
		sendMessageToLocal(hashKey, text, media, currentDate);
		sendMessageToRemote(hashKey, text, media, currentDate);
	}

	private void onClickGiphyGifItem(JSONObject itemData)
	{
		String text = itemData.optString("text", "");
		
		// Both renditions are required. If one is missing, optJSONObject returns null and the next
		// line throws.
		JSONObject fixedHeight = itemData.optJSONObject("fixed_height");
		String fixedHeightUrl = fixedHeight.optString("url", "");
		double fixedHeightWidth = fixedHeight.optDouble("width", 0);
		double fixedHeightHeight = fixedHeight.optDouble("height", 0);
		
		JSONObject fixedHeightDownsampled = itemData.optJSONObject("fixed_height_downsampled");
		String fixedHeightDownsampledUrl = fixedHeightDownsampled.optString("url", "");
		double fixedHeightDownsampledWidth = fixedHeightDownsampled.optDouble("width", 0);
		double fixedHeightDownsampledHeight = fixedHeightDownsampled.optDouble("height", 0);
		
		JSONObject images = UtilsJSON.createJSONObjectFromList("fixed_height", fixedHeight, "fixed_height_downsampled", fixedHeightDownsampled);
		JSONObject media = new JSONObject();

		UtilsJSON.JSONObjectPut(media, "type", "giphyGif");
		UtilsJSON.JSONObjectPut(media, "images", images);

		String currentDate = System.currentTimeMillis() + "";
		String hashKey = getHashKey(chatId, currentDate);
		
		sendMessageToLocal(hashKey, text, media, currentDate);
		sendMessageToRemote(hashKey, text, media, currentDate);
	}
	
	//////////////////////////////////////////////////////////////////////
	
	private void updateResponseChatStatus(JSONArray hashKeys, int status)
	{
		boolean isNeedUpdate;
		JSONObject line;
		String currentHashKey;
		int index;
		int oldStatus;
		
		// Does nothing when there is no response, it is empty, or no keys are given.
		if ((response != null) && (response.length() != 0) && (hashKeys.length() != 0))
		{
			isNeedUpdate = false;
			
			// Walks newest first and stops once every key is matched. A matched key is removed, so
			// a hashKey that occurs twice updates only the newest line. A key whose status change
			// is refused stays in the list and may still match an older line.
			for (int i = response.length() - 1; (i >= 0) && (hashKeys.length() > 0); i--)
			{
				line = response.optJSONObject(i);
				currentHashKey = line.optString("hashKey");
				index = UtilsJSON.JSONArrayIndexOf(hashKeys, currentHashKey);
				
				if (index >= 0)
				{
					oldStatus = line.optInt("status");
					
					if (DataBaseChat.isUpdateStatusAllowed(oldStatus, status))
					{
						isNeedUpdate = true;

						UtilsJSON.JSONObjectPut(line, "status", status);
						hashKeys = UtilsJSON.JSONArrayRemove(hashKeys, index);
					}
				}
			}
			
			// The adapter is notified only when at least one line changed.
			if (isNeedUpdate)
			{
				baseAdapter.notifyDataSetChanged();
			}
		}
	}

	private void updateResponseChatStatusToSent()
	{
		DataBaseChat dataBaseFileChat = new DataBaseChat(Globals.userId, chatId);
		// Disk is updated before the in-memory response, and the queue is reset only after both.
		// Status 1 is the value this method writes for sent.
		dataBaseFileChat.updateStatus(sentStatusHashKeys, 1);

		updateResponseChatStatus(sentStatusHashKeys, 1);
		sentStatusHashKeys = new JSONArray();
	}

	private void updateResponseChatStatusToUnSent()
	{
		DataBaseChat dataBaseFileChat = new DataBaseChat(Globals.userId, chatId);
		// Status 3 is the value written for unsent. The order is the same as the sent path: disk,
		// then memory, then reset the queue.
		dataBaseFileChat.updateStatus(unSentStatusHashKeys, 3);

		updateResponseChatStatus(unSentStatusHashKeys, 3);
		unSentStatusHashKeys = new JSONArray();
	}
	
	//////////////////////////////////////////////////////////////////////
	
	private String getHashKey(String chatId, String currentDate)
	{
		// The key is the hash of chatId followed by the millisecond time, so chatId "42" at 1000
		// hashes "421000". Two messages in one chat in the same millisecond get the same key. A
		// null chatId is concatenated as "null".
		String hashKey = UtilsDevice.getHash(chatId + currentDate);
		
		return hashKey;
	}

	private void sendMessageToLocal(final String hashKey, final String message, final JSONObject media, final String currentDate)
	{
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				
				DataBaseChat dataBaseFileChat = new DataBaseChat(Globals.userId, chatId);
				// New lines start at status 0; later results move them to 1 or 3.
				dataBaseFileChat.appendLine(Globals.userId, message, currentDate, hashKey, media.toString(), 0);
				updateReceivedMessages();
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setMentionListVisible(MentionListType.NONE);
						
						// Cancels and clears any pending refresh before starting a new one.
						// Clearing it also lets later send results flush their status at once
						// instead of queueing.
						if (promise != null)
						{
							promise.cancel();
							promise = null;
						}
						
						refreshData(RefreshScrollType.SMOOTH_SCROLL_TO_ITEM, RefreshProgressBarType.NO_PROGRESS_BAR);
					}
				});
			}
		};
		
		// With a known chatId, the local write runs on the calling thread.
		if (chatId != null)
		{
			runnable.run();
		}
		else
		{
			// The chat may still be in creation; wait for its id
			new Promise().then(new PromiseRunnableThen() {
				@Override
				public Object run(Object[] arg) throws Exception {
					
					// Polls every 50 ms until chatId is set; the local copy is keyed by chatId, so
					// nothing can be stored before it exists. If chatId never gets set, this loop
					// never ends.
					while (chatId == null)
					{
						SystemClock.sleep(50);
					}
					
					runnable.run();
					
					return null;
				}
			}).fulfill(null);
		}
	}

	private void sendMessageToRemote(final String hashKey, final String message, final JSONObject media, final String currentDate)
	{
		new Promise().then(new PromiseRunnableThen() {
			@Override
			public Object run(Object[] arg) throws Exception {
				
				// Polls the same way as sendMessageToLocal, so a message sent while the chat is
				// still being created is posted once its id arrives. If chatId never gets set,
				// this step never finishes.
				while (chatId == null)
				{
					SystemClock.sleep(50);
				}

				JSONObject response;

				// With no connection a response with code 999 is built here, so it takes the same
				// unsent path as codes 990 to 992.
				if (!UtilsDevice.isInternetConnectionExist(context))
				{
					response = UtilsJSON.createJSONObjectFromList(
							"responseCode", 999,
							"response", "no internet connection"
					);
				}
				else
				{
					response = DataAccessLayerChatAdd.getData(chatId, message, media, hashKey);
					response = processChatAddResponse(response);
				}

				return response;
			}
		}).then(new PromiseRunnableThen() {
			@Override
			public Object run(Object[] arg) throws Exception {
				final JSONObject response = (JSONObject) arg[0];
				
				JSONObject status = response.optJSONObject("status");
				int responseStatus = response.optInt("response", 0);
				final int responseCode = response.optInt("responseCode", 0);
				final String errorMessage = response.optString("errorMessage", "");

				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						// Code 0 marks the message sent. Codes 100 and any unlisted code block
						// further sending. Code 135 shows the phone validation popup and marks the
						// message unsent. Codes 990 to 992 and 999 only mark it unsent.
						if (responseCode == 0)
						{
							sentStatusHashKeys.put(hashKey);
							
							// While a refresh promise is pending, the key only waits in
							// sentStatusHashKeys; it is written by whichever flush runs next.
							if (promise == null)
							{
								updateResponseChatStatusToSent();
							}
						}
						else
						{
							switch (responseCode)
							{
								case 100:
								{
									blockSendingMessages(context.getResources().getString(R.string.chat_error_you_are_not_a_member_if_this_group));
									break;
								}
								case 135:
								{
									showPhoneValidationPopup(errorMessage);

									unSentStatusHashKeys.put(hashKey);
									
									// Same queueing as the success path: the key waits in
									// unSentStatusHashKeys while a refresh promise is pending.
									if (promise == null)
									{
										updateResponseChatStatusToUnSent();
									}
									break;
								}
								case 990:
								case 991:
								case 992:
								case 999:
								{
									unSentStatusHashKeys.put(hashKey);
									
									if (promise == null)
									{
										updateResponseChatStatusToUnSent();
									}
									break;
								}
								default:
								{
									blockSendingMessages(context.getResources().getString(R.string.chat_error_general_message));
									break;
								}
							}
						}
					}
				});

				return null;
			}
		}).fulfill(null);
	}

	private void blockSendingMessages(String text)
	{
		textViewBlock.setText(text);
		layoutBlock.setVisibility(View.VISIBLE);
		layoutAddChat.setVisibility(View.GONE);
		componentEditText.setVisibility(View.INVISIBLE);
		
		// Blocking also closes any keyboard or iconboard and removes the action button.
		setKeyboardStatus(KeyboardStatus.NONE);
		setActionButtonType(ActionButtonType.NONE);
	}
	
}
