package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.nordero.chat.Components.chat.ComponentIconboard;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.misc.ComponentEditText;
import com.nordero.chat.Components.popups.ComponentPopupCheckboxOptions;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.DataBase.DataBaseChat;
import com.nordero.chat.Misc.CustomLink;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsMedia;
import com.nordero.chat.Utils.UtilsTracking;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityChat extends Activity implements View.OnClickListener {
	
	private Context context;	
	private ComponentListView componentListView;
	private ComponentEditText componentEditText;
	private RelativeLayout layoutIconboardEmoji;
	private RelativeLayout layoutIconboardSearch;
	private RelativeLayout layoutMediaButtons;
	private ImageView imageViewKeyboard;
	private ImageView imageViewEmoji;
	private RelativeLayout layoutCopiedMessages;
	private TextView textViewCopiedMessages;	
	
	private ComponentMenuBar componentMenuBar;	
	private ComponentIconboard componentIconboard;	
	private BaseAdapter baseAdapter;

	private JSONArray response;
	private String chatId;
	private boolean checkModeEnabled;
	
	//The status of the keyboard, when pressing on the keyboard/icons button
	//the keyboard status it will change accordingly
	private KeyboardStatus keyboardStatus;
	/**
	 * Each state has a string form. getEnum maps a string back to its state.
	 */
	private enum KeyboardStatus {
		
		NONE("none"),
		KEYBOARD("keyboard"),
		ICONBOARD_EMOJI("emoji"),
		ICONBOARD_SEARCH("search"),
		ICONBOARD_MEDIA("media");
		
		private final String stringValue;

		private KeyboardStatus(String string) { stringValue = string; }
		public String getStringValue() { return stringValue; }
		
		/**
		 * Returns null when no state's string equals value, including when value is null.
		 */
		public static KeyboardStatus getEnum(String value) {
			
			for (KeyboardStatus mode : KeyboardStatus.values()) {
	            if (mode.getStringValue().equals(value)) {
	                return mode;
	            }
	        }
			
			return null;
		}
	}
	
	private enum RefreshScrollType {
		
		NO_SCROLL,
		FAST_SCROLL_TO_ITEM,
		SMOOTH_SCROLL_TO_ITEM
	}
	
	private enum RefreshProgressBarType {
		
		NO_PROGRESS_BAR,
		PROGRESS_BAR_TOP,
		PROGRESS_BAR_BOTTOM
	}
		
	
	//onClick listeners
		
	/*
	 * onClick imageViewKeyboard
	 */
	private void onClickImageViewKeyboard() {

		setKeyboardStatus(KeyboardStatus.KEYBOARD);
		prepareAdapterIconboardSearch();
	}
	
	//Private methods
	
	/*
	 * setKeyboardStatus
	 * 
	 * @param keyboardStatus
	 */
	private void setKeyboardStatus(KeyboardStatus keyboardStatus) {
		
		// keyboardStatus must not be null, because switching on null throws NullPointerException.
		this.keyboardStatus = keyboardStatus;
		
		// Only NONE hides the soft keyboard. The three iconboard states request it visible, like
		// KEYBOARD. The keyboard and emoji icons swap, so the keyboard icon is shown exactly while
		// the iconboard is.
		switch (keyboardStatus) {
		
			case NONE: {
				
				componentIconboard.hide();
				
				imageViewKeyboard.setVisibility(View.GONE);
				imageViewEmoji.setVisibility(View.VISIBLE);
				
				layoutIconboardEmoji.setVisibility(View.GONE);
				layoutIconboardSearch.setVisibility(View.GONE);
				layoutMediaButtons.setVisibility(View.GONE);
				
				//After layout is changed, we make the keyboard to be hidden
				Utils.setKeyboardVisible(context, componentEditText, false);
				
				break;
			}	
			
			case KEYBOARD: {
				
				componentIconboard.hide();
				
				imageViewKeyboard.setVisibility(View.GONE);
				imageViewEmoji.setVisibility(View.VISIBLE);
				
				layoutIconboardEmoji.setVisibility(View.GONE);
				layoutIconboardSearch.setVisibility(View.GONE);
				layoutMediaButtons.setVisibility(View.GONE);
				
				Utils.setKeyboardVisible(context, componentEditText, true);
				
				break;
			}
			
			case ICONBOARD_EMOJI: {
				
				componentIconboard.show();
				
				imageViewKeyboard.setVisibility(View.VISIBLE);
				imageViewEmoji.setVisibility(View.GONE);
				
				layoutIconboardEmoji.setVisibility(View.VISIBLE);
				layoutIconboardSearch.setVisibility(View.GONE);
				layoutMediaButtons.setVisibility(View.GONE);
				
				Utils.setKeyboardVisible(context, componentEditText, true);
				
				break;
			}
			
			case ICONBOARD_SEARCH: {
				
				componentIconboard.show();
				
				imageViewKeyboard.setVisibility(View.VISIBLE);
				imageViewEmoji.setVisibility(View.GONE);
				
				layoutIconboardEmoji.setVisibility(View.GONE);
				layoutIconboardSearch.setVisibility(View.VISIBLE);
				layoutMediaButtons.setVisibility(View.GONE);
				
				Utils.setKeyboardVisible(context, componentEditText, true);
				
				break;
			}
			
			case ICONBOARD_MEDIA: {
				
				componentIconboard.show();
				
				imageViewKeyboard.setVisibility(View.VISIBLE);
				imageViewEmoji.setVisibility(View.GONE);
				
				layoutIconboardEmoji.setVisibility(View.GONE);
				layoutIconboardSearch.setVisibility(View.GONE);
				layoutMediaButtons.setVisibility(View.VISIBLE);
				
				Utils.setKeyboardVisible(context, componentEditText, true);
				
				break;
			}
		}
	}
	
	
	//on click & long click
		
	/*
	 * onClickMessage
	 * 
	 * @param item
	 */
	private void onClickMessage(JSONObject item) {
		
		// System messages and date rows can never be selected.
		if (isItemSystemMessage(item) || isItemSystemDate(item)) {
			return;
		}
		
		String fileId = item.optString("fileId");
		String lineId = item.optString("lineId");
		
		if (fileId == null || lineId == null) {
			
			return;
		}
		
		// Messages are identified by "fileId,lineId", for example "3,17". Selection state is
		// matched only by this key.
		String messageAttribute = fileId + "," + lineId;
		
		if (checkModeEnabled) {
			
			boolean checkState = getItemCheckState(messageAttribute);
			
			checkState = !checkState;
			
			setItemCheckState(messageAttribute, checkState);
			
			updateNumberOfChecks();
			updateMenuBarButtonsOnCheck();
		}
		
		// Runs even outside check mode. Whenever no item is checked, check mode is switched off
		// and the menu bar title is redisplayed.
		int numberOfChecks = getCountOfCheckedItems();
		
		if (numberOfChecks == 0) {
			
			setCheckModeEnabled(false);
		}
		
		baseAdapter.notifyDataSetChanged();
	}

	/*
	 * onLongClickMessage
	 * 
	 * @param item
	 */
	private void onLongClickMessage(JSONObject item) {
		
		if (isItemSystemMessage(item) || isItemSystemDate(item)) {
			return;
		}
		
		String fileId = item.optString("fileId");
		String lineId = item.optString("lineId");
		
		if (fileId == null || lineId == null) {
			
			return;
		}
		
		String messageAttribute = fileId + "," + lineId;
		
		// A long click only enters check mode. While check mode is already on, it does nothing.
		if (!checkModeEnabled) {
			
			boolean checkState = true;		
			setItemCheckState(messageAttribute, checkState);
			
			// Order matters. setCheckModeEnabled(true) shows "copy" and blanks the title, and only
			// then are the count and the copy button set from the checked items. Swapping the
			// calls would leave a blank title and "copy" shown for media.
			setCheckModeEnabled(true);
			
			updateNumberOfChecks();
			updateMenuBarButtonsOnCheck();
			
			baseAdapter.notifyDataSetChanged();
		}
	}
	
	/*
	 * onRetryMessage
	 * 
	 * @param item
	 */
	private void onRetryMessage(JSONObject item) {
		
		// In check mode, retry behaves like a tap and toggles the selection instead of resending.
		if (checkModeEnabled) {
			
			onClickMessage(item);
			
		} else {
		
			long timestamp = System.currentTimeMillis();
			
			String currentDate = "" + timestamp;
	
			String message = item.optString("text");
			String hashKey = item.optString("hashKey");
			JSONObject media = UtilsJSON.createJSONObject(item.optString("media", "{}"));
			
			JSONArray hashKeys = new JSONArray();
			hashKeys.put(hashKey);
			
			//Changing the status
			
			DataBaseChat dataBaseFileChat = new DataBaseChat(Globals.userId, chatId);
			// The status is written as 0 both in the database and in the in-memory response before
			// sending, so the list and the stored chat agree.
			dataBaseFileChat.updateStatus(hashKeys, 0);			
			
			updateResponseChatStatus(hashKeys, 0);
			
			UtilsTracking.sendGAEvent(context, "ui_action_Send", "Retry", "", 0);
			
			sendMessageToRemote(hashKey, message, media, currentDate);
		}
	}
	
	/*
	 * setItemCheckState
	 * 
	 * @param messageAttribute
	 * @param checkState
	 */
	private void setItemCheckState(String messageAttribute, boolean checkState) {
		
		// Linear scan that marks only the first item whose key matches.
		for (int i = 0; i < response.length(); i++) {

			JSONObject item = response.optJSONObject(i);
			
			String fileId = item.optString("fileId");
			String lineId = item.optString("lineId");
			
			String itemMessageAttribute = fileId + "," + lineId;
			
			if (itemMessageAttribute.equals(messageAttribute)) {
				
				UtilsJSON.JSONObjectPut(item, "isChecked", checkState);
				
				break;
			}
		}
	}
	
	/*
	 * getItemCheckState
	 * 
	 * @param messageAttribute
	 */
	private boolean getItemCheckState(String messageAttribute) {

		for (int i = 0; i < response.length(); i++) {

			JSONObject item = response.optJSONObject(i);
			
			String fileId = item.optString("fileId");
			String lineId = item.optString("lineId");
			
			String itemMessageAttribute = fileId + "," + lineId;
			
			boolean checkState = item.optBoolean("isChecked");
			
			if (itemMessageAttribute.equals(messageAttribute)) {
				
				return checkState;
			}
		}
		
		// An unknown key counts as unchecked.
		return false;
	}

	/*
	 * cancelAllCheckedItems
	 */
	private void cancelAllCheckedItems() {

		for (int i = 0; i < response.length(); i++) {
			
			JSONObject item = response.optJSONObject(i);
			
			UtilsJSON.JSONObjectPut(item, "isChecked", false);
		}
	}

	/*
	 * updateNumberOfChecks
	 */
	private void updateNumberOfChecks() {
		
		int numberOfChecks = getCountOfCheckedItems();
		
		// The menu bar title in check mode is the checked count as digits.
		componentMenuBar.setTitle(numberOfChecks + "");
	}
	
	/*
	 * isItemSystemMessage
	 */
	private boolean isItemSystemMessage(JSONObject item) {
		
		String media = item.optString("media", "{}");
		
		JSONObject mediaObject = UtilsJSON.createJSONObject(media);
		
		String mediaType = mediaObject.optString("type");
		
		if (mediaType.equals("systemMessage")) {
			
			return true;
		}
		
		return false;
	}
	
	/*
	 * isItemSystemDate
	 */
	private boolean isItemSystemDate(JSONObject item) {
		
		String media = item.optString("media", "{}");
		
		JSONObject mediaObject = UtilsJSON.createJSONObject(media);
		
		String mediaType = mediaObject.optString("type");
		
		if (mediaType.equals("systemDate")) {
			
			return true;
		}
		
		return false;
	}	
	
		
	/*
	 * updateMenuBarButtonsOnCheck
	 * 
	 * When user selects one or more items, the button "copy" is hidden when one of the items selected
	 * is a picture, video, a sticker or a system message
	 */
	private void updateMenuBarButtonsOnCheck() {
		
		// "copy" is reset to visible first, then hidden at the first checked sticker, picture,
		// video or system message. The early return stops the scan there.
		componentMenuBar.setButtonVisible("copy", true);
		
		for (int i = 0; i < response.length(); i++) {

			JSONObject item = response.optJSONObject(i);
			
			boolean itemIsChecked = item.optBoolean("isChecked");
			
			if (itemIsChecked) {
				
				String message = item.optString("text");
				String media = item.optString("media", "{}");
				
				JSONObject mediaObject = UtilsJSON.createJSONObject(media);
				
				String mediaType = mediaObject.optString("type");
				
				if (mediaType.equals("sticker") || CustomLink.isMessageSticker(message)) {
					
					componentMenuBar.setButtonVisible("copy", false);
					return;
				
				} else if (mediaType.equals("picture")) {
					
					componentMenuBar.setButtonVisible("copy", false);
					return;
					
				} else if (mediaType.equals("video")) {
					
					componentMenuBar.setButtonVisible("copy", false);
					return;
					
				} else if (mediaType.equals("systemMessage")) {
					
					componentMenuBar.setButtonVisible("copy", false);
					return;
				}
			}
		}
	}
	
	/*
	 * setCheckModeEnabled
	 */
	private void setCheckModeEnabled(boolean checkModeEnabled) {
		
		this.checkModeEnabled = checkModeEnabled;
		
		if (checkModeEnabled) {
			
			componentMenuBar.setTitleVisible(true);
			componentMenuBar.setSubTitleVisible(false);
			componentMenuBar.setIconVisible(false);
			
			componentMenuBar.setButtonVisible("copy", true);
			componentMenuBar.setButtonVisible("delete", true);
			
			// The title stays blank until updateNumberOfChecks sets the count.
			componentMenuBar.setTitle("");
			
		} else {
			
			componentMenuBar.setButtonVisible("copy", false);
			componentMenuBar.setButtonVisible("delete", false);
			
			displayMenuBarTitle();
		}
	}
	
	/*
	 * getCountOfCheckedItems
	 */
	private int getCountOfCheckedItems() {
		
		int size = 0;
		
		for (int i = 0; i < response.length(); i++) {

			JSONObject item = response.optJSONObject(i);
			
			boolean checkState = item.optBoolean("isChecked");
			
			if (checkState) {
				
				size++;
			}
		}
		
		return size;
	}
	
	/*
	 * onClickMenuBarButtonMenu
	 */
	private void onClickMenuBarButtonMenu() {
		
		// The popup is anchored to the menu button's layout.
		View view = componentMenuBar.getButton("menu").layoutButton;
		
        PopupMenu popupMenu = new PopupMenu(context, view);
        popupMenu.inflate(R.menu.popup_menu_chat);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

        	@Override
        	public boolean onMenuItemClick(MenuItem item) {
        		
        		boolean processed = false;
        		
        		switch (item.getItemId()) {
	        		
        			case R.id.popup_menu_item_group_info: {
        				
        				onClickPopupMenuGroupInfo();
        				
        				processed = true;
        				
        				break;
        			}
        		}
        		
        		// Menu items other than group info are reported as not handled.
        		return processed;
        	}
        });
        
        popupMenu.show();
	}
	
	/*
	 * onClickMenuBarButtonCopy
	 */
	private void onClickMenuBarButtonCopy() {
		
		// Only the mode flag and the menu bar change here. The isChecked flags stay set until the
		// loop below clears them one by one.
		setCheckModeEnabled(false);
		
		String copiedText = "";
		int numberOfCopiedMessages = 0;
		
		for (int i = 0; i < response.length(); i++) {

			JSONObject item = response.optJSONObject(i);
			
			boolean checkState = item.optBoolean("isChecked");
			
			if (checkState) {
				
				String messageWithTags = item.optString("text");
				String message = CustomLink.getTextWithoutTags(messageWithTags);
		        
				String media = item.optString("media", "{}");
				
				JSONObject mediaJSONObject = UtilsJSON.createJSONObject(media);
				
				String mediaType = mediaJSONObject.optString("type", "");
				
				// Stickers, pictures and videos are skipped, so numberOfCopiedMessages can be
				// lower than the number of checked items.
				if (!mediaType.equals("sticker") && !CustomLink.isMessageSticker(messageWithTags) && !mediaType.equals("picture") && !mediaType.equals("video")) {

					numberOfCopiedMessages++;
					
					// Joins messages with newlines and no leading newline, for example "hi" and
					// "ok" become "hi\nok".
					if (copiedText.length() == 0) {
						
						copiedText += message;
						
					} else {
					
						copiedText += "\n" + message;
					}					
				}
				
				// Every checked item is unchecked, including those that were not copied.
				UtilsJSON.JSONObjectPut(item, "isChecked", false);
			}
		}
		
		//copy the text to the clip board
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	    ClipData clip = ClipData.newPlainText("Text", copiedText);
	    clipboard.setPrimaryClip(clip);
	    
	    String copiedMessages = context.getResources().getString(R.string.chat_number_of_copied_messages);
	    copiedMessages = copiedMessages.replaceAll("%%numberOfCopiedMessages%%", numberOfCopiedMessages + "");
		textViewCopiedMessages.setText(copiedMessages);
		
		Utils.performAnimationAppearDisappear(layoutCopiedMessages, null, null); 
		
		baseAdapter.notifyDataSetChanged();
		
		UtilsTracking.sendGAEvent(context, "ui_action_UserChat", "CopyMessage", numberOfCopiedMessages + "", 0);
	}
	
	/*
	 * onClickMenuBarButtonDelete
	 */
	private void onClickMenuBarButtonDelete() {
		
		String userId = getPrivateMessageOtherUserId();
		String otherUserName = DataAccessLayerUsers.getDataFromCache(userId).optString("firstName");
		
		int numberOfCheckedMessages = getCountOfCheckedItems();
		
		String message = getResources().getString(R.string.chat_delete_one_message);
		
		// The plural text is used only for more than one message, so exactly one uses the
		// single-message text.
		if (numberOfCheckedMessages > 1) {
			
			message = getResources().getString(R.string.chat_delete_many_message);
		}
		
		message = message.replaceAll("%%userName%%", "" + otherUserName);
		message = message.replaceAll("%%numberOfMessages%%", "" + numberOfCheckedMessages);
		
		boolean isMessageWithMediaSelected = isMessageWithMediaSelected();
		
		JSONArray data = new JSONArray();
		
		// The "delete from phone" option row exists only when a media message is selected, so data
		// may be empty below.
		if (isMessageWithMediaSelected) {
		
			String deleteMediaFromPhoneText = getResources().getString(R.string.messages_popup_delete_chat_media_option);
			
			JSONObject deleteFromPhoneObject = UtilsJSON.createJSONObjectFromList(
					"text", deleteMediaFromPhoneText,
					"isChecked", false);
			
			data.put(deleteFromPhoneObject);
		}
		
		ComponentPopupCheckboxOptions componentPopupCheckboxOptions = new ComponentPopupCheckboxOptions(context);
		componentPopupCheckboxOptions.set(message, data);
		componentPopupCheckboxOptions.setOnActionListener(new ComponentPopupCheckboxOptions.OnActionListener() {
			
			@Override
			public void onClickButtonOk(JSONArray data) {
				
				DataBaseChat dataBaseFileChat = new DataBaseChat(Globals.userId, chatId);
				
				JSONArray responseTemp = new JSONArray();
				
				boolean isDeleteMediaFromPhoneChecked = false;
				
				// With no option row, media files are never deleted from the phone.
				if (data.length() > 0) {
					
					// Index 0 is the only option the popup was given.
					isDeleteMediaFromPhoneChecked = data.optJSONObject(0).optBoolean("isChecked", false);
				}
				
				for (int i = response.length() - 1; i >= 0; i--) {

					JSONObject item = response.optJSONObject(i);
					
					boolean itemIsChecked = item.optBoolean("isChecked");
					
					String media = item.optString("media", "{}");
					
					JSONObject mediaJSONObject = UtilsJSON.createJSONObject(media);
					
					String mediaType = mediaJSONObject.optString("type");
					
					boolean noMediaFolder = true;
					
					// noMediaFolder is false only when the stored uri contains one of the two
					// folder names. It is passed on to UtilsMedia.getFile.
					if (mediaJSONObject.has("uri")) {
						if (mediaJSONObject.optString("uri").contains("Sila Images") ||
								mediaJSONObject.optString("uri").contains("Sila Videos")) {
							noMediaFolder = false;
						}
					}
					
					long date = item.optLong("date");
					
					if (itemIsChecked) {
						
						// Checked items are removed from the database and are never added to
						// responseTemp, which drops them from the list.
						dataBaseFileChat.deleteLine(item);
						
						if (mediaType.equals("picture") && isDeleteMediaFromPhoneChecked) {
							
							File filePicture = UtilsMedia.getFile(chatId, date, false, 0, noMediaFolder);
							
							if(filePicture != null) {
							
								if(filePicture.delete()) {
		
									//The file it's deleted
								}
							}
							
							//Remove this picture from the gallery
							String where = filePicture.getAbsolutePath().replace("/sdcard", "file:///storage/emulated/0/");							
							Uri uriPicture = Uri.parse(where);							
							// Asks the media scanner to rescan the deleted path so the gallery
							// drops its entry.
							sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uriPicture));
							
						} else if (mediaType.equals("video") && isDeleteMediaFromPhoneChecked) {
							
							File filePicture = UtilsMedia.getFile(chatId, date, false, 0, noMediaFolder);
							
							if(filePicture != null) {
							
								if(filePicture.delete()) {
		
									//The file it's deleted
								}
							}
							
							// A video also removes a second file, fetched with 1 where the picture
							// file uses 0.
							File fileVideo = UtilsMedia.getFile(chatId, date, false, 1, noMediaFolder);
							
							if(fileVideo != null) {
							
								if(fileVideo.delete()) {
		
									//The file it's deleted
								}
							}
							
							//Remove the picture and the video from the gallery
							String where = filePicture.getAbsolutePath().replace("/sdcard", "file:///storage/emulated/0/");							
							Uri uriPicture = Uri.parse(where);							
							sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uriPicture));
							
							if (fileVideo != null) {
								where = fileVideo.getAbsolutePath().replace("/sdcard", "file:///storage/emulated/0/");							
								Uri uriVideo = Uri.parse(where);							
								sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uriVideo));
							}
						}
						
					} else if ((responseTemp.length() == 0) && mediaType.equals("systemDate")) {
						
						//A system date with no remaining message after it is dropped
						
					} else {
						
						responseTemp.put(item);
					}
				}
				
				// Restores oldest-to-newest order, because responseTemp was filled in reverse.
				response = UtilsJSON.JSONArrayReverse(responseTemp);				
				baseAdapter.notifyDataSetChanged();

				// Runs after the list has been replaced, so it sees only the remaining items.
				updateReceivedMessages();
				
				setCheckModeEnabled(false);
				
				//In case that all the messages were deleted, we do a refresh data
				if (response.length() == 0) {
					
					refreshData(RefreshScrollType.SMOOTH_SCROLL_TO_ITEM, RefreshProgressBarType.PROGRESS_BAR_TOP);
				}
				
				String deleteMediaFromPhone = "OFF";
				
				if (isDeleteMediaFromPhoneChecked) {
					
					deleteMediaFromPhone = "ON";
				}
				
				UtilsTracking.sendGAEvent(context, "ui_action_DeleteMsgPopup", "Delete", deleteMediaFromPhone, 0);
			}
			
			@Override
			public void onClickButtonCancel() {
				
				// Cancel clears both check mode and every isChecked flag, so nothing stays
				// selected.
				setCheckModeEnabled(false);
				cancelAllCheckedItems();				
				baseAdapter.notifyDataSetChanged();
				
				UtilsTracking.sendGAEvent(context, "ui_action_DeleteMsgPopup", "Cancel", "", 0);
			}
		});
		
		componentPopupCheckboxOptions.show();
		
		// Sent when the popup is shown, before the user confirms or cancels.
		UtilsTracking.sendGAEvent(context, "ui_action_UserChat", "DeleteMessage", numberOfCheckedMessages + "", 0);
	}

	/*
	 * Scrolls the list smoothly to the last item.
	 */
	private void smoothScrollToBottom() {

		// Run 50 ms later on the list view's queue rather than immediately.
		componentListView.postDelayed(new Runnable() {

			@Override
			public void run() {
				
				//Make sure that not jump too much in the view
				if (componentListView.getListView().getFirstVisiblePosition() < componentListView.getListView().getCount() - 10) {
					
					componentListView.getListView().setSelection(componentListView.getListView().getCount() - 10);
				}
				
				componentListView.smoothScrollToPositionFromTop(componentListView.getListView().getCount() - 1, 0, 300);
			}
		}, 50);
	}
}
