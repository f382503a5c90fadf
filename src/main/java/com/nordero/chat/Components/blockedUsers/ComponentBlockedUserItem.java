package com.nordero.chat.Components.blockedUsers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.misc.ComponentIconUser;
import com.nordero.chat.Components.popups.ComponentPopupBlockUnblockUser;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsTracking;

/**
 * A row of the blocked-users list showing avatar, name and an unblock button. Unblocking happens
 * only after the user confirms in a popup.
 */
public class ComponentBlockedUserItem extends LinearLayout {

	public interface OnActionListener {
		void onActionUnblock(String _userId);
	}

	// --------------------------------------------------------------------------
	// Variables
	// --------------------------------------------------------------------------
	// ------------------------------
	// Views
	// ------------------------------
	private RelativeLayout layoutMain;
	private ComponentIconUser componentIconUser;
	private TextView textViewUserName;
	private Button buttonUnBlock;

	// ------------------------------
	// Listeners
	// ------------------------------
	private OnActionListener onActionUnblockListener = null;

	private Context context;
	/**
	 * originClick starts as null and originClickLabel as "". Both are handed to the icon only when
	 * setUserId runs.
	 */
	private String originClick;
	private String originClickLabel;

	private String userId, iconUrl, userName;
	// --------------------------------------------------------------------------
	// Constructor
	// --------------------------------------------------------------------------
	public ComponentBlockedUserItem(Context _context) {
		this(_context, null, 0);
	}

	public ComponentBlockedUserItem(Context _context, AttributeSet _attrs) {
		this(_context, _attrs, 0);
	}

	public ComponentBlockedUserItem(Context _context, AttributeSet _attrs,
			int _defStyleAttr) {
		super(_context, _attrs, _defStyleAttr);
		init(_context, _attrs, _defStyleAttr);
	}

	// --------------------------------------------------------------------------
	// Initialization
	// --------------------------------------------------------------------------
	public void init(Context _context, AttributeSet _attrs, int _defStyleAttr) {
		context = _context;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.component_blocked_user_item, this, true);

		// Views
		layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
		componentIconUser = (ComponentIconUser) findViewById(R.id.componentIconUser);
		textViewUserName = (TextView) findViewById(R.id.textViewUserName);
		buttonUnBlock = (Button) findViewById(R.id.buttonUnBlock);
		
		originClick = null;
		originClickLabel = "";
		
		userId = "";
		iconUrl = "";
		userName = "";
		
		// Unblock button listener
		buttonUnBlock.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View _view) {
				onClickUnblock(_view);
			}
		});
		
		// Row click behaves like a click on the user icon
		layoutMain.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View _view) {
				// Click on icon
			   	componentIconUser.onClickUserIcon();
			   	
			   	UtilsTracking.sendGAEvent(context, "ui_action_BlockedUsers", "Avatar", "", 0);
			   	UtilsTracking.sendGAEvent(context, "ui_action_ClickOnAvatar", "BlockedUsersScreen", "", 0);
			}
		});
	}
	
	// --------------------------------------------------------------------------
	// Public methods
	// --------------------------------------------------------------------------
	public void setUserIconUrl(String _iconUrl) {
		componentIconUser.setIconUrl(_iconUrl);
		iconUrl = _iconUrl;
	}

	public void setUserId(String _userId) {
		componentIconUser.setUserId(_userId);
		// The analytics origin reaches the icon only here. setOriginClickAnalytics must therefore
		// be called before setUserId for the icon to use the new values.
		componentIconUser.setOriginClickAnalytics(originClick, originClickLabel);
		
		userId = _userId;
	}

	public void setUserName(String _name) {
		textViewUserName.setText(_name);
		
		userName = _name;
	}
	
	public void onClickUnblock(View _view) {
		
		
		String popupTitle = context.getResources().getString(R.string.messages_popup_unblock_user_title);
		String unblock = context.getResources().getString(R.string.messages_popup_unblock_user_unblock);
		String cancel = context.getResources().getString(R.string.messages_popup_unblock_user_cancel);
		
		// The title holds a %%username%% placeholder filled with the current name. For example,
		// "Unblock %%username%%?" with name "Ann" gives "Unblock Ann?". An empty name just removes
		// the placeholder.
		popupTitle = popupTitle.replace("%%username%%", userName);

		ComponentPopupBlockUnblockUser popup = new ComponentPopupBlockUnblockUser(context);
		popup.set(popupTitle, unblock, cancel, null);
		// Button 0 confirms the unblock, button 1 cancels, and button 2 does nothing.
		popup.setOnActionListener(new ComponentPopupBlockUnblockUser.OnActionListener() {
			@Override
			public void onButtonClicked0(View _view) {
				// userId is read when the button is pressed, not when the popup opened. The
				// blocked flag is cleared before the listener runs, so the listener sees the user
				// as already unblocked.
				Utils.updateBlockedUser(userId, false);

				if (onActionUnblockListener != null){
					onActionUnblockListener.onActionUnblock(userId);
				}
				
				UtilsTracking.sendGAEvent(context, "ui_action_UnblockPopup", "Unblock", "Blocked Users", 0);
				UtilsTracking.sendDBEvent("UnblockUser", "BlockedUsersList", null);
			}

			@Override
			public void onButtonClicked2(View _view) {
			}

			@Override
			public void onButtonClicked1(View _view) {
				// Cancel
				UtilsTracking.sendGAEvent(context, "ui_action_UnblockPopup", "Cancel", "Blocked Users", 0);
			}
		});
		
		popup.show();
		// This event is sent as soon as the popup opens, whichever button is pressed later.
		UtilsTracking.sendGAEvent(context, "ui_action_BlockedUsers", "Unblock", "", 0);
	}
	
	// --------------------------------------------------------------------------
	// Listeners
	// --------------------------------------------------------------------------
	public void setOriginClickAnalytics(String _type, String _originLabel) {
		originClick = _type;
		originClickLabel = _originLabel;
	}
	
	public void setOnActionListener(OnActionListener _onActionListener) {
		onActionUnblockListener = _onActionListener;
	}
	
	// --------------------------------------------------------------------------
	// Setters and getters
	// --------------------------------------------------------------------------
	public void resetData() {
		// setUserId runs before the origin values are cleared, so the icon keeps the previous
		// origin until the next setUserId.
		setUserId("");
		setUserName("");
		setUserIconUrl("");
		setOriginClickAnalytics("", "");
	}
}
