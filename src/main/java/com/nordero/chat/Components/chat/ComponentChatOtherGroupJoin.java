/*
 * Shows another user's chat message that carries an invitation to a group or channel, with a name,
 * an icon, a share title and a join button, plus the date, the sender's name and an optional reply
 * preview. A list adapter fills the row through setItemData from a JSON item whose "media" field
 * holds the invitation as a JSON string, and clears it for reuse with resetItemData. Taps and long
 * taps on the bubble, the text and the cover hand the bound item to the OnActionListener. Tapping
 * the username sends the same item with temporary extra keys. The join button first asks the
 * listener whether check mode is on: if so it acts like a message tap, otherwise it opens the
 * invited chat by its token and sends tracking events.
 */
package com.nordero.chat.Components.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.Components.misc.ComponentIconUser;
import com.nordero.chat.Components.misc.ComponentTextView;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Misc.CustomLink;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONObject;

public class ComponentChatOtherGroupJoin extends RelativeLayout implements Checkable, ComponentListViewDataItem {
	
	/**
	 * Takes the simple name of the class enclosing an anonymous subclass, which yields this
	 * class's name without writing it out.
	 */
	private static final String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();
	private Context context = null;
	/**
	 * Stays null until setItemData runs and again after resetItemData, so the click paths below
	 * may pass null to the listener.
	 */
	private JSONObject itemData = null;
	private boolean isChecked;
	private OnActionListener onActionListener = null;
	
	private RelativeLayout layoutMain;
	private RelativeLayout layoutContent;
	private TextView textViewDate;
	private ComponentTextView componentTextViewUserName;
	private ComponentTextView componentTextViewMessage;
	private ComponentChatReply componentChatReply;
	private RelativeLayout layoutCover;
	private Space spaceBubbleTop;
	private TextView textViewGroupJoinName;
	private TextView textViewGroupJoinShareTitle;
	private ComponentIconUser componentIconUserGroupJoin;
	private Button buttonGroupJoin;
	
	/**
	 * Each constructor delegates down the chain, so all three end in init.
	 */
	public ComponentChatOtherGroupJoin(Context context) {
		this(context, null);
	}

	public ComponentChatOtherGroupJoin(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ComponentChatOtherGroupJoin(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs, defStyleAttr);
	}
	
	public void init(Context context, AttributeSet attrs, int defStyleAttr) {
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with attachToRoot true makes the layout's views children of this
		// RelativeLayout, which is why the findViewById calls below can run on this.
		inflater.inflate(R.layout.component_chat_other_group_join, this, true);
		
		//Views
		layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
		layoutContent = (RelativeLayout) findViewById(R.id.layoutContent);
		textViewDate = (TextView) findViewById(R.id.textViewDate);
		componentTextViewUserName = (ComponentTextView) findViewById(R.id.componentTextViewUserName);
		componentTextViewMessage = (ComponentTextView) findViewById(R.id.componentTextViewMessage);
		componentChatReply = (ComponentChatReply) findViewById(R.id.componentChatMessageReply);
		layoutCover = (RelativeLayout) findViewById(R.id.layoutCover);
		spaceBubbleTop = (Space) findViewById(R.id.spaceBubbleTop);
		textViewGroupJoinName = (TextView) findViewById(R.id.textViewGroupJoinName);
		textViewGroupJoinShareTitle = (TextView) findViewById(R.id.textViewGroupJoinShareTitle);
		componentIconUserGroupJoin = (ComponentIconUser) findViewById(R.id.componentIconUserGroupJoin);
		buttonGroupJoin = (Button) findViewById(R.id.buttonGroupJoin);
		
		//Test in layout editor
		if (isInEditMode()){
	        // In the layout editor preview the views are found but no state or listeners are set
	        // up.
	        return;
	    }
	    
	    //Init
	    itemData = null;
	    isChecked = false;
	    // Starts unchecked, so the selection cover is hidden.
	    setChecked(isChecked);
	    
	    //Set events
	    componentTextViewMessage.setTextSelectionEnabled(false);
		componentTextViewMessage.setOnActionListener(new ComponentTextView.OnActionListener(){
			@Override
			public void onClickLink(String linkType, String linkKey, int start, int end, String text) {
				// Uses the currently bound item's chatId and userId, or null for both when no item
				// is bound, and passes them to CustomLink with the screen's tracking category.
				String chatId = (itemData!=null?itemData.optString("chatId"):null);
				String userId = (itemData!=null?itemData.optString("userId"):null);
				CustomLink.onClickLink(context, linkType, linkKey, start, end, text, "ui_action_UserChatScreen", chatId, userId);
			}
		});
		
		// The same long-click and click handlers are attached to the text, the content bubble and
		// the main layout. Returning true consumes the long press, so no click is also fired.
		componentTextViewMessage.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				onLongClickMessage();
				return true;
			}
		});
		
		componentTextViewMessage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onClickMessage();
			}
		});
		
		layoutContent.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				onLongClickMessage();
				return true;
			}
		});
		
		layoutContent.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onClickMessage();
			}
		});
		
		layoutMain.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				onLongClickMessage();
				return true;
			}
		});
		
		layoutMain.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onClickMessage();
			}
		});
		
		layoutCover.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onClickMessage();
			}
		});
		
		componentTextViewUserName.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onClickUserName();
			}
		});
		
		buttonGroupJoin.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The listener must already be set, because it is queried directly with
				// {"action":"isCheckModeEnabled"} and its result must be non-null.
				JSONObject result = null;
				JSONObject params = UtilsJSON.createJSONObjectFromList("action", "isCheckModeEnabled");
				result = onActionListener.onClick(params);
				if (result.optBoolean("isCheckModeEnabled", false) == true){
					onClickMessage();
				}else{
					if (itemData != null){
						// The invitation JSON is parsed again at tap time. An empty chatToken
						// skips navigation, but the tracking events below still fire.
						JSONObject jsonGroupInfo = UtilsJSON.createJSONObject(itemData.optString("media"));
						String token = jsonGroupInfo.optString("chatToken");
						String chatType = jsonGroupInfo.optString("chatType");
						if (token.length() > 0){
							UtilsGoToActivity.goToActivityChat(context, token);
						}
						
						// Only the exact value "channel" sends the follow-channel events. Any
						// other chatType, including an empty one, counts as a group join.
						if (chatType.equals("channel")){
							UtilsTracking.sendGAEvent(context, "ui_action_ChannelChatScreen", "FollowChannel", "", 0L);
							UtilsTracking.sendGAEvent(context, "ui_action_followChannelLocations", "FollowChannelComponent", "", 0L);
						}else{
							UtilsTracking.sendGAEvent(context, "ui_action_GroupChatScreen", "JoinGroup", "", 0L);
							UtilsTracking.sendGAEvent(context, "ui_action_JoinGroupLocations", "JoinGroupComponent", "", 0L);
						}
					}
				}
				
			}
		});
	}
	
	//Shared
	public void setDate(long date){
		String textDate = Utils.formatMillisToTime(date);
		textViewDate.setText(textDate);
	}
	
	public void setUserName(String userName){
		componentTextViewUserName.setText(userName);
	}
	
	public void setUserNameColor(int color){
		componentTextViewUserName.setTextColor(color);
	}
	
	/**
	 * The name is hidden when the parent chat type is "pm" or the message is a descendant.
	 * resetItemData passes ("", true), which hides it.
	 */
	public void setUserNameVisibility(String chatType, boolean isDescendant){
		if (chatType.equals("pm") || isDescendant == true){
			componentTextViewUserName.setVisibility(View.GONE);
		}else{
			componentTextViewUserName.setVisibility(View.VISIBLE);
		}
	}
	
	public void setMessage(String message){
		componentTextViewMessage.setText(message);
	}
	
	private void setGroupJoinName(String name){
		textViewGroupJoinName.setText(name);
	}
	
	private void setGroupJoinIcon(String iconUrl){
		componentIconUserGroupJoin.setIconUrl(iconUrl);
	}
	
	private void setIconGroupDefaultSilhouette(String chatId){
		componentIconUserGroupJoin.setSilhouette(Utils.getIconSilhouetteResId(chatId));
	}
	
	private void setButtonText(String text){
		buttonGroupJoin.setText(text);
	}
	
	private void setJoinGroupShareTitle(String title){
		textViewGroupJoinShareTitle.setText(title);
	}
	
	@Override
	public void setItemData(JSONObject itemData) {
		this.itemData = itemData;
		
		// optString gives "" for a missing key, so a missing chatId or userId reaches the caches
		// as an empty string.
		String chatId = this.itemData.optString("chatId");
		String userId = this.itemData.optString("userId");
		String message = this.itemData.optString("text");
		long date = this.itemData.optLong("date");
		boolean isChecked = this.itemData.optBoolean("isChecked");
		boolean isDescendant = this.itemData.optBoolean("isDescendant");
		
		// A missing "media" field defaults to "{}", so infoObject is empty and every invitation
		// field becomes "".
		JSONObject infoObject = UtilsJSON.createJSONObject(this.itemData.optString("media", "{}"));
		String groupJoinName = infoObject.optString("name");
		String groupJoinIcon = infoObject.optString("icon");
		infoObject.optString("chatToken");
		String chatType = infoObject.optString("chatType");
		// parentChatType belongs to the chat this message sits in, while chatType above belongs to
		// the invited chat. The first controls username visibility, the second controls the button
		// wording.
		String parentChatType = DataAccessLayerChats.getDataFromCache(chatId).optString("chatType");
				
		JSONObject userData = DataAccessLayerUsers.getDataFromCache(userId);
		String userName = DataAccessLayerUsers.getUserName(userData);
		boolean isAdmin = DataAccessLayerChats.isUserAdmin(chatId, userId);
		// For an admin, the sender's name is put into the %%username%% placeholder of the
		// chat_user_name string.
		if (isAdmin){
			userName = context.getResources().getString(R.string.chat_user_name).replace("%%username%%", userName);
		}
		int userNameColor = Utils.getColorForUserName(userId);
		
		JSONObject replyToData = null;
		// optJSONObject returns null when "replyTo" is not a JSON object, and then the reply
		// preview is hidden.
		if (infoObject.has("replyTo")){
			replyToData = infoObject.optJSONObject("replyTo");
		}
		
		if (replyToData != null){
			componentChatReply.setVisibility(View.VISIBLE);
			componentChatReply.setItemData(replyToData);
		}else{
			componentChatReply.setVisibility(View.GONE);
		}
		
		String buttonText = getResources().getString(R.string.chat_group_share_invite_to_group_chat_button);
		String joinGroupShareTitle = getResources().getString(R.string.chat_group_share_title);
		
		// Only "channel" switches both strings to the channel wording. Every other type keeps the
		// group wording set just above.
		if (chatType.equals("channel")){
			buttonText = getResources().getString(R.string.chat_group_share_invite_to_channel_chat_button);
			joinGroupShareTitle = getResources().getString(R.string.chat_channel_share_title);
		}
		
		//Set
		setDate(date);
		setMessage(message);
		setChecked(isChecked);
		setUserName(userName);
		setUserNameColor(userNameColor);
		setUserNameVisibility(parentChatType, isDescendant);
		setIsDescendant(isDescendant);
		setGroupJoinName(groupJoinName);
		// The silhouette, chosen from the parent chatId, is applied before the icon URL.
		setIconGroupDefaultSilhouette(chatId);
		setGroupJoinIcon(groupJoinIcon);
		setButtonText(buttonText);
		setJoinGroupShareTitle(joinGroupShareTitle);
	}
	
	private void setIsDescendant(boolean isDescendant){
		// setBackgroundResource can replace the view's padding with the new drawable's padding.
		// The current padding is therefore saved here and restored after the swap.
		int left = layoutContent.getPaddingLeft();
		int right = layoutContent.getPaddingRight();
		int top = layoutContent.getPaddingTop();
		int bottom = layoutContent.getPaddingBottom();
		
		// A descendant message gets the round bubble with no top spacer, while the first message
		// gets the arrow bubble with the spacer shown.
		if (isDescendant){
			layoutContent.setBackgroundResource(R.drawable.button_background_messages_chat_round_other);
			spaceBubbleTop.setVisibility(View.GONE);
		}else{
			layoutContent.setBackgroundResource(R.drawable.button_background_messages_chat_arrow_other);
			spaceBubbleTop.setVisibility(View.VISIBLE);
		}
		
		layoutContent.setPadding(left, top, right, bottom);
	}
	
	@Override
	public void resetItemData() {
		// Clearing the item makes later taps pass null to the listener until setItemData binds a
		// new one.
		itemData = null;
		
		//Set
		setDate(-1L);
		setMessage("");
		setUserName("");
		setUserNameColor(0);
		setUserNameVisibility("", true);
		setIsDescendant(false);
		setGroupJoinIcon("");
		setGroupJoinName("");
		setButtonText("");
		setJoinGroupShareTitle("");
	}

	@Override
	public JSONObject getItemData() {
		return this.itemData;
	}

	@Override
	public void setOnActionListener(OnActionListener listener) {
		this.onActionListener = listener;
	}
	
	private void onClickMessage(){
		if (onActionListener != null){
			// The whole bound item is passed, so the listener can tell which row was tapped from
			// its contents.
			onActionListener.onClick(itemData);
		}
	}
	
	private void onLongClickMessage(){
		if (onActionListener != null){
			onActionListener.onLongClick(itemData);
		}
	}
	
	//Select
	@Override
	public void setChecked(boolean checked) {
		// The cover overlay is the only visible sign of selection, shown when checked and gone
		// otherwise.
		this.isChecked = checked;
		if (this.isChecked == true){
			layoutCover.setVisibility(View.VISIBLE);
		}else{
			layoutCover.setVisibility(View.GONE);
		}
		refreshDrawableState();	
	}

	@Override
	public boolean isChecked() {
		return this.isChecked;
	}

	@Override
	public void toggle() {
		// Goes through setChecked, so toggling also updates the cover.
		setChecked(!isChecked());		
	}
	
	private void onClickUserName(){
		if (onActionListener != null){
			// The keys are written into the shared item object itself, so the listener sees them
			// in the same object. They are removed right after the call, so the bound item does
			// not keep them.
			UtilsJSON.JSONObjectPut(itemData, "action", "clickUsername");
			UtilsJSON.JSONObjectPut(itemData, "usernameView", componentTextViewUserName);
			onActionListener.onClick(itemData);
			if (itemData != null){
				itemData.remove("action");
				itemData.remove("usernameView");
			}
		}
	}
}
