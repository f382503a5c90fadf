/*
 * Shows a user's picture and name with a message button whose look and tap behaviour depend on
 * four block and disable flags. init inflates the layout and binds its views, and outside the
 * layout editor it starts with empty strings, all flags false and the popup hidden. Callers then
 * supply data through the setters, and setMessageIsEnabled switches between the enabled and
 * disabled button. A tap on the message area flashes a notice popup, offers to unblock the user or
 * opens a private chat, a tap on the picture opens a picture popup, and each tap also sends a
 * tracking event.
 */
package com.nordero.chat.Components.userPage;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.misc.ComponentIconUser;
import com.nordero.chat.Components.popups.ComponentPopupBlockUnblockUser;
import com.nordero.chat.Components.popups.ComponentPopupUserPicture;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatCreate;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComponentUserPageInfo extends RelativeLayout{
	
	//layouts
	private RelativeLayout layoutMessage;
	private ComponentIconUser componentIconUserMain;
	private RelativeLayout layoutMessageButtonEnabled;
	private RelativeLayout layoutMessageButtonDisabled;
	private RelativeLayout layoutMessagePopup;
	private RelativeLayout layoutUserInfo;
	private TextView textViewUserName;
	
	//variables
	private String userId;
	private String userIconUrl;
	private String userName;
	/**
	 * The four flags keep the values from the last setMessageIsEnabled call, and onClickMessage
	 * reads them to pick its branch, so they must be set before the user taps.
	 */
	private boolean isMeDisabledMessages;
	private boolean isMeBlockedUser;
	private boolean isUserDisabledMessages;
	private boolean isUserBlockedMe;

	//constructors
	public ComponentUserPageInfo(Context context) {
		// Every constructor chains into the three-argument one, so init runs exactly once
		// whichever constructor the inflater uses.
		this(context, null ,0);
	}

	public ComponentUserPageInfo(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ComponentUserPageInfo(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}
	
	//init
	protected Context context;
	
	public void init(Context context, AttributeSet attrs, int defStyle){
		
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.component_user_page_info, this, true);

		layoutUserInfo = (RelativeLayout) findViewById(R.id.layoutUserInfo);
		componentIconUserMain = (ComponentIconUser) findViewById(R.id.componentIconUserMain);
		textViewUserName = (TextView) findViewById(R.id.textViewUserName);
		layoutMessage = (RelativeLayout) findViewById(R.id.layoutMessage);
		layoutMessageButtonEnabled = (RelativeLayout) findViewById(R.id.layoutMessageButtonEnabled);
		layoutMessageButtonDisabled = (RelativeLayout) findViewById(R.id.layoutMessageButtonDisabled);
		layoutMessagePopup = (RelativeLayout) findViewById(R.id.layoutMessagePopup);
		
		// isInEditMode is true in the layout editor preview, where only the views are bound and
		// the listeners, flags and popup alpha are left unset.
		if(!isInEditMode()){
			
			userId = "";
			userIconUrl = "";
			userName = "";
			
			//init views content
			{
				layoutMessage.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onClickMessage();
					}
				});
				
				componentIconUserMain.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onClickUserIcon();
					}
				});
			}
			
			isMeDisabledMessages=false;
			isMeBlockedUser=false;
			isUserDisabledMessages=false;
			isUserBlockedMe=false;
			// With all flags false, this shows the enabled button and hides the disabled one.
			setMessageIsEnabled(isMeDisabledMessages,
								isMeBlockedUser,
								isUserDisabledMessages,
								isUserBlockedMe);
			
			// The popup starts fully transparent and is only brought in by the appear/disappear
			// animation in onClickMessage.
			layoutMessagePopup.setAlpha(0.0f);
			
		}
	}
	
	//setters getters
	public void setUserIconUrl(String userIconUrl) {
		this.userIconUrl = userIconUrl;
		componentIconUserMain.setIconUrl(userIconUrl);
	}

	public void setUserId(String userId) {
		this.userId = userId;
		
		// Viewing one's own profile (an id equal to Globals.userId) hides the whole message area.
		// userId must not be null, because equals is called on it.
		if(userId.equals(Globals.userId)){
			layoutMessage.setVisibility(View.GONE);
		} else {
			layoutMessage.setVisibility(View.VISIBLE);
		}
	}
	
	public String getUserId() {
		return userId;
	}
	
	public void setUserName(String userName) {
		this.userName = userName;
		textViewUserName.setText(userName);
	}
	
	public void setMessageIsEnabled(boolean isMeDisabledMessages, boolean isMeBlockedUser, boolean isUserDisabledMessages, boolean isUserBlockedMe){
		this.isMeDisabledMessages=isMeDisabledMessages;
		this.isMeBlockedUser=isMeBlockedUser;
		this.isUserDisabledMessages=isUserDisabledMessages;
		this.isUserBlockedMe=isUserBlockedMe;
		
		// Both buttons are hidden first so that exactly one ends up visible. Any true flag selects
		// the disabled one, so (false, true, false, false) shows the disabled button.
		layoutMessageButtonEnabled.setVisibility(View.GONE);
		layoutMessageButtonDisabled.setVisibility(View.GONE);
		if(isMeDisabledMessages||isMeBlockedUser||isUserDisabledMessages||isUserBlockedMe){
			layoutMessageButtonDisabled.setVisibility(View.VISIBLE);
		} else {
			layoutMessageButtonEnabled.setVisibility(View.VISIBLE);
		}
	}
	
	private void onClickMessage(){
		// Restrictions set by the other user are checked first. If they disabled messages or
		// blocked this user, the tap only flashes the notice popup, even when this user has also
		// blocked them.
		if(isUserDisabledMessages || isUserBlockedMe){
			Utils.performAnimationAppearDisappear(layoutMessagePopup, null, null);
		} else {
			if(isMeBlockedUser){
				// The popup title uses firstName from the cached user record rather than the
				// userName field, and it is HTML-escaped before it replaces the %%userName%%
				// placeholder.
				JSONObject user = DataAccessLayerUsers.getDataFromCache(userId);
				user.optString("icon");
				String userName = user.optString("firstName");
				String popupTitle = getResources().getString(R.string.user_page_unblock_user_title).replace("%%userName%%", TextUtils.htmlEncode(userName));
				String unblockButton = getResources().getString(R.string.user_page_unblock_user_button_unblock);
				String cancelButton = getResources().getString(R.string.user_page_unblock_user_button_cancel);
				ComponentPopupBlockUnblockUser popupSended=new ComponentPopupBlockUnblockUser(context);
				popupSended.set(popupTitle,unblockButton,cancelButton,null);
				popupSended.setOnActionListener(new ComponentPopupBlockUnblockUser.OnActionListener() {
					@Override
					public void onButtonClicked0(View v) {
						// Unblock clears the block through Utils.updateBlockedUser, then opens a
						// private chat with a null chat id and a user list built from userId.
						Utils.updateBlockedUser(userId, false);
						
						String chatId = null;
						String chatType = DataAccessLayerChatCreate.ChatType.PRIVATE_MESSAGE.getStringValue();
						JSONArray users = DataAccessLayerUsers.createUsersFromUsersIds(userId);
						String chatName = null;
						String chatIcon = null;
						UtilsGoToActivity.goToActivityChat(context, chatId, chatType, users, chatName, chatIcon);
						UtilsTracking.sendGAEvent(context, "ui_action_UnblockPopup", "Unblock", "User details Page", 0L);
						UtilsTracking.sendDBEvent("UnblockUser", "User details Page", null);
					}

					@Override
					public void onButtonClicked1(View v) {
						UtilsTracking.sendGAEvent(context, "ui_action_UnblockPopup", "Cancel", "User details Page", 0L);
					}

					@Override
					public void onButtonClicked2(View v) {
						
					}
				});
				popupSended.show();
			} else if(!isMeDisabledMessages){
				// The chat opens from the shake's completion Runnable, with the same
				// private-message arguments as the unblock path.
				Utils.performAnimationShake(layoutMessageButtonEnabled, null, new Runnable() {
					@Override
					public void run() {
						String chatId = null;
						String chatType = DataAccessLayerChatCreate.ChatType.PRIVATE_MESSAGE.getStringValue();
						JSONArray users = DataAccessLayerUsers.createUsersFromUsersIds(userId);
						String chatName = null;
						String chatIcon = null;
						UtilsGoToActivity.goToActivityChat(context, chatId, chatType, users, chatName, chatIcon);
					}
				});
			}
		}
		// This event is sent on every tap, whatever branch ran, including the blocked and disabled
		// cases.
		UtilsTracking.sendGAEvent(context, "ui_action_UserProfile", "SendMessage", "", 0L);
	}
	
	private void onClickUserIcon(){
		// The popup reads userIconUrl when the Runnable runs, so a setUserIconUrl made before then
		// is picked up.
		Utils.performAnimationShake(componentIconUserMain, null, new Runnable() {
			@Override
			public void run() {
				ComponentPopupUserPicture popupUserPicture = new ComponentPopupUserPicture(context);
				popupUserPicture.set(userIconUrl);
				popupUserPicture.show();
			}
		});
		// The tracking call is made right after the shake starts, not from the Runnable.
		UtilsTracking.sendGAEvent(context, "ui_action_UserProfile", "UsersProfilePicture", "", 0L);
	}
	
}
