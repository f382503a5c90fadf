/*
 * Shows the chats tab: a pull-to-refresh list of the user's chats, plus empty-state panels that
 * suggest users to chat with or contacts to invite. refreshData fetches the list in a promise
 * chain and stores the chats in response on the UI thread. filterAdapterData then derives
 * adapterData, the rows the BaseAdapter draws, from response and the menu bar query. Row context
 * actions (mute, block, remove, exit) change local storage or the shared item objects, then redraw
 * or refetch. The host must call setTabItemSearchBar before the tab is selected or data arrives,
 * since both use componentMenuBar, and the context must be an Activity.
 */
package com.nordero.chat.Components.chats;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordero.chat.BusinessLogicLayer.BusinessLogicLayerChatsList;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.listView.ComponentListViewBlank;
import com.nordero.chat.Components.listView.ComponentListViewLoading;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.misc.ComponentDataItem;
import com.nordero.chat.Components.misc.ComponentIconUser;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.popups.ComponentPopupBlockUnblockUser;
import com.nordero.chat.Components.popups.ComponentPopupGeneral;
import com.nordero.chat.Components.popups.ComponentPopupRadioOptions;
import com.nordero.chat.Components.tabs.ComponentTabItem;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatCreate;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatExit;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatRemove;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.DataBase.DataBaseChat;
import com.nordero.chat.DataBase.DataBaseReceivedMessages;
import com.nordero.chat.Firebase.Presence;
import com.nordero.chat.Firebase.PresenceNotifier;
import com.nordero.chat.Misc.CustomImageView;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.PubSub.PubSub;
import com.nordero.chat.PubSub.PubSubRunnable;
import com.nordero.chat.R;
import com.nordero.chat.Services.ServicePush;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsDevice;
import com.nordero.chat.Utils.UtilsFile;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsMedia;
import com.nordero.chat.Utils.UtilsPhone;
import com.nordero.chat.Utils.UtilsScreen;
import com.nordero.chat.Utils.UtilsShare;
import com.nordero.chat.Utils.UtilsTracking;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the tab lifecycle hooks. Resume starts fetching and listening for pushed chat events;
 * pause stops listening and drops the presence listeners.
 */
public class ComponentChats extends RelativeLayout implements ComponentTabItem {

	/**
	 * View type ids returned by getItemViewType. BaseAdapter needs them to lie in
	 * 0..getViewTypeCount()-1, which is 0..2 here, so a new row kind needs both a new constant and
	 * a higher count.
	 */
	private static final int LIST_ITEM_TYPE_SINGLE = 0;
	private static final int LIST_ITEM_TYPE_GROUP = 1;
	private static final int LIST_ITEM_TYPE_SHARE = 2;
	
	private Context context;
	private RelativeLayout layoutMain;
	private ComponentListView componentListView;
	private RelativeLayout layoutNoChats;
	private TextView textViewNoChatsTitle;
	private TextView textViewNoChatsContent;
	private CustomImageView imageViewBubble;
	private CustomImageView imageViewArrowBottom;
	private CustomImageView imageViewArrowTop;
	private TextView textViewNewChat;
	private Button buttonAddChat;
	private RelativeLayout layoutStartChat;
	private ComponentIconUser componentIconUser0;
	private ComponentIconUser componentIconUser1;
	private ComponentIconUser componentIconUser2;
	private ComponentIconUser componentIconUser3;
	private ComponentIconUser componentIconUser4;
	private ComponentIconUser componentIconUser5;
	private ComponentIconUser componentIconUser6;
	private ComponentIconUser componentIconUser7;
	private RelativeLayout layoutInviteContacts;
	private ComponentChatsInviteContactItem componentChatsInviteContactItem0;
	private ComponentChatsInviteContactItem componentChatsInviteContactItem1;
	private ComponentChatsInviteContactItem componentChatsInviteContactItem2;
	private ComponentChatsInviteContactItem componentChatsInviteContactItem3;
	private ComponentChatsInviteContactItem componentChatsInviteContactItem4;
	private ComponentChatsInviteContactItem componentChatsInviteContactItem5;
	private ComponentChatsInviteContactItem componentChatsInviteContactItem6;
	private ComponentChatsInviteContactItem componentChatsInviteContactItem7;
	private RelativeLayout layoutInviteContactsBySms;
	private TextView textViewSendInvitationsBySms;
	private RelativeLayout layoutInviteContactsByAns;
	private TextView textViewSendInvitationsByAns;
	private RelativeLayout layoutInvitePhotosContacts;
	private ComponentIconUser componentIconUserPhotoContact0;
	private ComponentIconUser componentIconUserPhotoContact1;
	private ComponentIconUser componentIconUserPhotoContact2;
	private ComponentIconUser componentIconUserPhotoContact3;
	private ComponentIconUser componentIconUserPhotoContact4;
	private ComponentIconUser componentIconUserPhotoContact5;
	private ComponentIconUser componentIconUserPhotoContact6;
	private ImageButton imageButtonFacebook;
	private ImageButton imageButtonWhatsApp;
	private ImageButton imageButtonFBMessenger;
	private ImageButton imageButtonGooglePlus;
	private ImageButton imageButtonAndroidShare;
	
	private ComponentIconUser[] arrComponentIconUser;
	private ComponentChatsInviteContactItem[] arrComponentChatsInviteContactItem;
	private ComponentIconUser[] arrComponentIconUserPhotoContact;

	private ComponentMenuBar componentMenuBar;
	private BaseAdapter baseAdapter;
	private ComponentListViewLoading componentListViewLoadingFooter;
	/**
	 * Chat items as last fetched. The same JSONObject instances are put into adapterData, so mute
	 * and typing flags written here appear in the list after notifyDataSetChanged, without
	 * refiltering.
	 */
	private JSONArray response;
	/**
	 * Rows currently drawn. These are the chats of response whose display name matches the search
	 * query, each annotated with nameToDisplay, iconToDisplay and chatType, plus one trailing
	 * share row when any chat matched.
	 */
	private JSONArray adapterData;
	/**
	 * Suggested contacts the user dismissed. They are kept for the life of this view, so later
	 * invite panels leave them hidden.
	 */
	private JSONArray responseContactsRemoved;
	/**
	 * Non-null while a fetch started by refreshData is running. refreshData does nothing while it
	 * is set, and only the final UI-thread step of that fetch clears it.
	 */
	private Promise promise;
	/**
	 * False until the first resume, whose fetch also shows the loading footer.
	 */
	private boolean isDataReceivedFirstTime;
	private OnActionListener onActionListener;
	private PubSubRunnable pubSubRunnableChat;
	/**
	 * Created on the first list arrival after construction or after a pause, covering the chats
	 * known at that moment. onTabItemPause removes its listeners and clears it, so the next fetch
	 * builds a new one.
	 */
	private PresenceNotifier presenceNotifier;

	/**
	 * Lets the host react to the add-chat button. The call happens after the button's shake
	 * animation ends.
	 */
	public interface OnActionListener {
		public void onClickButtonAddChat();
	}

	/**
	 * Static, so one instance is shared by every ComponentChats. onClickContextMenuBlock publishes
	 * the blocked chat's id on it.
	 */
	public static PubSub pubSubUserBlocked = new PubSub();

	public ComponentChats(Context context) {
		this(context, null);
	}

	public ComponentChats(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ComponentChats(final Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	/**
	 * Binds all child views. Then, outside the layout editor preview, it sets up the list header
	 * and footer, hides the empty-state panels, attaches click handlers and builds the adapter. No
	 * data is loaded here; the first fetch starts in onTabItemResume.
	 */
	public void init(final Context context, AttributeSet attrs, int defStyle) {
		this.context = context;

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.component_chats, this, true);

		layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
		componentListView = (ComponentListView) findViewById(R.id.componentListView);
		layoutNoChats = (RelativeLayout) findViewById(R.id.layoutNoChats);
		textViewNoChatsTitle = (TextView) findViewById(R.id.textViewNoChatsTitle);
		textViewNoChatsContent = (TextView) findViewById(R.id.textViewNoChatsContent);
		imageViewBubble = (CustomImageView) findViewById(R.id.imageViewBubble);
		imageViewArrowBottom = (CustomImageView) findViewById(R.id.imageViewArrowBottom);
		imageViewArrowTop = (CustomImageView) findViewById(R.id.imageViewArrowTop);
		textViewNewChat = (TextView) findViewById(R.id.textViewNewChat);
		buttonAddChat = (Button) findViewById(R.id.buttonAddChat);
		layoutStartChat = (RelativeLayout) findViewById(R.id.layoutStartChat);
		componentIconUser0 = (ComponentIconUser) findViewById(R.id.componentIconUser0);
		componentIconUser1 = (ComponentIconUser) findViewById(R.id.componentIconUser1);
		componentIconUser2 = (ComponentIconUser) findViewById(R.id.componentIconUser2);
		componentIconUser3 = (ComponentIconUser) findViewById(R.id.componentIconUser3);
		componentIconUser4 = (ComponentIconUser) findViewById(R.id.componentIconUser4);
		componentIconUser5 = (ComponentIconUser) findViewById(R.id.componentIconUser5);
		componentIconUser6 = (ComponentIconUser) findViewById(R.id.componentIconUser6);
		componentIconUser7 = (ComponentIconUser) findViewById(R.id.componentIconUser7);
		// Slots for suggested users in the start-chat panel, in order. showLayoutStartChat fills
		// at most eight of them.
		arrComponentIconUser = new ComponentIconUser[]{
			componentIconUser0,
			componentIconUser1,
			componentIconUser2,
			componentIconUser3,
			componentIconUser4,
			componentIconUser5,
			componentIconUser6,
			componentIconUser7
		};
		layoutInviteContacts = (RelativeLayout) findViewById(R.id.layoutInviteContacts);
		componentChatsInviteContactItem0 = (ComponentChatsInviteContactItem) findViewById(R.id.componentChatsInviteContactItem0);
		componentChatsInviteContactItem1 = (ComponentChatsInviteContactItem) findViewById(R.id.componentChatsInviteContactItem1);
		componentChatsInviteContactItem2 = (ComponentChatsInviteContactItem) findViewById(R.id.componentChatsInviteContactItem2);
		componentChatsInviteContactItem3 = (ComponentChatsInviteContactItem) findViewById(R.id.componentChatsInviteContactItem3);
		componentChatsInviteContactItem4 = (ComponentChatsInviteContactItem) findViewById(R.id.componentChatsInviteContactItem4);
		componentChatsInviteContactItem5 = (ComponentChatsInviteContactItem) findViewById(R.id.componentChatsInviteContactItem5);
		componentChatsInviteContactItem6 = (ComponentChatsInviteContactItem) findViewById(R.id.componentChatsInviteContactItem6);
		componentChatsInviteContactItem7 = (ComponentChatsInviteContactItem) findViewById(R.id.componentChatsInviteContactItem7);
		// Slots for suggested contacts in the invite panel, indexed in the same order as the
		// suggestions they show.
		arrComponentChatsInviteContactItem = new ComponentChatsInviteContactItem[]{
			componentChatsInviteContactItem0,
			componentChatsInviteContactItem1,
			componentChatsInviteContactItem2,
			componentChatsInviteContactItem3,
			componentChatsInviteContactItem4,
			componentChatsInviteContactItem5,
			componentChatsInviteContactItem6,
			componentChatsInviteContactItem7
		};
		layoutInviteContactsBySms = (RelativeLayout) findViewById(R.id.layoutInviteContactsBySms);
		textViewSendInvitationsBySms = (TextView) findViewById(R.id.textViewSendInvitationsBySms);
		layoutInviteContactsByAns = (RelativeLayout) findViewById(R.id.layoutInviteContactsByAns);
		textViewSendInvitationsByAns = (TextView) findViewById(R.id.textViewSendInvitationsByAns);
		layoutInvitePhotosContacts = (RelativeLayout) findViewById(R.id.layoutInvitePhotosContacts);
		componentIconUserPhotoContact0 = (ComponentIconUser) findViewById(R.id.componentIconUserPhotoContact0);
		componentIconUserPhotoContact1 = (ComponentIconUser) findViewById(R.id.componentIconUserPhotoContact1);
		componentIconUserPhotoContact2 = (ComponentIconUser) findViewById(R.id.componentIconUserPhotoContact2);
		componentIconUserPhotoContact3 = (ComponentIconUser) findViewById(R.id.componentIconUserPhotoContact3);
		componentIconUserPhotoContact4 = (ComponentIconUser) findViewById(R.id.componentIconUserPhotoContact4);
		componentIconUserPhotoContact5 = (ComponentIconUser) findViewById(R.id.componentIconUserPhotoContact5);
		componentIconUserPhotoContact6 = (ComponentIconUser) findViewById(R.id.componentIconUserPhotoContact6);
		// Seven slots for contact photos in the invite-by-share panel. Their count is also the
		// number of photos requested from UtilsPhone.
		arrComponentIconUserPhotoContact = new ComponentIconUser[]{
			componentIconUserPhotoContact0, 
			componentIconUserPhotoContact1, 
			componentIconUserPhotoContact2, 
			componentIconUserPhotoContact3, 
			componentIconUserPhotoContact4, 
			componentIconUserPhotoContact5, 
			componentIconUserPhotoContact6
		};
		imageButtonFacebook = (ImageButton) findViewById(R.id.imageButtonFacebook);
		imageButtonWhatsApp = (ImageButton) findViewById(R.id.imageButtonWhatsApp);
		imageButtonFBMessenger = (ImageButton) findViewById(R.id.imageButtonFBMessenger);
		imageButtonGooglePlus = (ImageButton) findViewById(R.id.imageButtonGooglePlus);
		imageButtonAndroidShare = (ImageButton) findViewById(R.id.imageButtonAndroidShare);


		// In the layout editor preview none of the wiring below runs, so only the inflated views
		// exist.
		if (!this.isInEditMode()) {
			this.setClipChildren(false);
			this.setClipToPadding(false);

			// The footer starts visible as a loading indicator. It stays that way until a fetch
			// completes and hides it.
			componentListViewLoadingFooter = new ComponentListViewLoading(context);
			componentListView.addViewFooter(componentListViewLoadingFooter);
			componentListViewLoadingFooter.setVisible(true);
			
			// A blank header row 73dp tall keeps the first chat from starting at the very top of
			// the list.
			ComponentListViewBlank componentListViewBlank = new ComponentListViewBlank(context);
			componentListViewBlank.setHeight((int) UtilsScreen.convertDpToPixel(context, 73f));
			componentListView.addViewHeader(componentListViewBlank);

			// The pull-to-refresh spinner travels from 0dp to 120dp, converted to pixels for this
			// screen's density.
			int start = (int) UtilsScreen.convertDpToPixel(context, 0);
			int end = (int) UtilsScreen.convertDpToPixel(context, 120);
			componentListView.getSwipeRefreshLayout().setProgressViewOffset(false, start, end);

			isDataReceivedFirstTime = false;

			// The custom asset font is applied to the two empty-state texts only when the language
			// is English.
			if (Globals.language.equals("en")) {
				Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Anjelika Rose.ttf");
				textViewNoChatsTitle.setTypeface(typeface);
				textViewNoChatsContent.setTypeface(typeface);
			}

			responseContactsRemoved = new JSONArray();
			
			// All empty-state panels start hidden. refreshData decides which one, if any, to show
			// once chats arrive.
			hideLayoutNoChats();
			hideLayoutStartChat();
			hideLayoutInviteContacts();
			hideLayoutInvitePhotosContacts();
			
			buttonAddChat.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickAddButton();
				}
			});
			
			// Runs on every event from ServicePush.pubSubChat while the tab is resumed. The
			// refresh is posted to the UI thread because it touches views, which requires the
			// context to be an Activity.
			pubSubRunnableChat = new PubSubRunnable() {
				@Override
				public void run(Object arg) {
					Activity activity = (Activity) context;
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshData(false, false);
						}
					});
				}
			};
			
			textViewSendInvitationsBySms.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickButtonSendInvitationsBySms();
				}
			});
			
			textViewSendInvitationsByAns.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickButtonSendInvitationsByAns();
				}
			});
			
			// Built last, after the list view it attaches to has been bound.
			prepareAdapter();
		}
	}
	

	// *****************************************************************************

	@Override
	public void onTabItemResume() {
		// On the first resume the fetch also shows the loading footer. The plain refresh right
		// after it does nothing while that fetch is still pending, because refreshData skips calls
		// while promise is set.
		if (!isDataReceivedFirstTime) {
			isDataReceivedFirstTime = true;
			refreshData(false, true);
		}
		refreshData(false, false);
		// Subscribes to chat push events only while resumed. onTabItemPause undoes this with the
		// same runnable instance, so the two calls must use this field.
		ServicePush.pubSubChat.subscribe(pubSubRunnableChat);
	}

	@Override
	public void onTabItemPause() {
		ServicePush.pubSubChat.unsubscribe(pubSubRunnableChat);
		
		// Dropping the notifier lets setPresenceListener create a new one, for the chat list
		// current at that time, on the next completed fetch.
		if (presenceNotifier != null) {
			presenceNotifier.removeListeners();
			presenceNotifier = null;
		}
	}

	@Override
	public void onTabItemSelected() {
		// Puts the menu bar in button mode with an empty query and points its listeners at this
		// tab before refetching. The empty query makes filterAdapterData keep every chat.
		Utils.fixToolbarPositionForScroll(context, componentMenuBar, null);
		componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.BUTTONS);
		componentMenuBar.setQuery("");
		setSearchBarListeners();
		
		refreshData(false, false);
		
		// Slides the add button in; onTabItemUnselected plays the matching slide-out animation.
		Utils.performAnimation(R.anim.chats_button_slide_in_from_bottom, buttonAddChat, null, null);
	}

	@Override
	public void onTabItemUnselected() {
		Utils.performAnimation(R.anim.chats_button_slide_out_to_bottom, buttonAddChat, null, null);
	}

	@Override
	public boolean onTabItemBackPressed() {
		// Returns true only when a popup was closed here. A block/unblock popup is answered
		// through its first button. Radio and general popups log a cancel event (general ones only
		// for the delete-chat and exit-group titles) and are then hidden. Any other popup type is
		// left open and false is returned.
		boolean isHandled = false;

		if (ComponentPopup.isVisible()) {
			ComponentPopup popup = ComponentPopup.getInstance();
			if (popup instanceof ComponentPopupBlockUnblockUser) {
				ComponentPopupBlockUnblockUser componentPopupBlockUnblockUser = (ComponentPopupBlockUnblockUser) popup;
				componentPopupBlockUnblockUser.callOnClickButton1();
			}
			else if (popup instanceof ComponentPopupRadioOptions) {
				UtilsTracking.sendGAEvent(context, "ui_action_MuteIntervalPopup", "Cancel", "", 0L);
			}
			else if (popup instanceof ComponentPopupGeneral) {
				String title = ((ComponentPopupGeneral) popup).getPopupTitle();
				// General popups are told apart by comparing their title with the localized
				// resource strings. A popup with another title is still hidden, just without an
				// event.
				if (title.equals(context.getResources().getString(R.string.messages_popup_delete_chat_title))) {
					UtilsTracking.sendGAEvent(context, "ui_action_DeleteChatPopup", "Cancel", "", 0L);
				}
				else if (title.equals(context.getResources().getString(R.string.messages_popup_remove_and_exit_group_title))) {
					UtilsTracking.sendGAEvent(context, "ui_action_ExitGroupPopup", "Cancel", "", 0L);
				}
			}
			else {
				return isHandled;
			}
			
			ComponentPopup.hide();
			isHandled = true;
		}

		return isHandled;
	}

	@Override
	public void setTabItemSearchBar(ComponentMenuBar componentMenuBar) {
		this.componentMenuBar = componentMenuBar;
	}

	@Override
	public void onTabItemActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	// *****************************************************************************
	
	private void setSearchBarListeners() {
		// No suggestions are offered in this tab. Each keystroke refilters response against the
		// query and redraws. The search button switches the bar to its search layout, and ending
		// the search switches it back.
		componentMenuBar.setSuggestionAdapter(null);
		componentMenuBar.setOnActionListenerSearch(new ComponentMenuBar.OnActionListenerSearch() {
			@Override
			public void OnTextChanged(String query) {
				filterAdapterData(query);
				baseAdapter.notifyDataSetChanged();
			}

			@Override
			public void OnSearchStarted() {
				UtilsTracking.sendGAEvent(context, "ui_action_HomeChatsTab", "SearchSign", "", 0L);
			}
			
			@Override
			public void OnSearchEnded() {
				componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.BUTTONS);
			}

			@Override
			public void OnPerformSearch(String query) {
				
			}
		});

		componentMenuBar.setOnActionListenerButtons(new ComponentMenuBar.OnActionListenerButtons() {
			@Override
			public void onClickButton(String viewId) {
				if (viewId.equals("search")) {
					componentMenuBar.setLayoutType(ComponentMenuBar.LayoutType.SEARCH);
				}
			}
		});
	}

	// *****************************************************************************

	private void prepareAdapter() {
		// Starts with empty data so the adapter can be attached before the first fetch; getCount
		// is 0 until then.
		promise = null;
		response = new JSONArray();
		adapterData = new JSONArray();
		
		baseAdapter = new BaseAdapter() {
			@Override
			public int getViewTypeCount() {
				return 3;
			}
			
			@Override
			public int getItemViewType(int position) {
				// Maps a row's chatType to a view type: private message to single, closed or
				// public group to group, and share options to share. Any other value yields -1.
				String chatType = adapterData.optJSONObject(position).optString("chatType");
				DataAccessLayerChatCreate.ChatType chatTypeEnum = DataAccessLayerChatCreate.ChatType.getEnum(chatType);
				
				return chatTypeEnum == DataAccessLayerChatCreate.ChatType.PRIVATE_MESSAGE ? LIST_ITEM_TYPE_SINGLE : 
				(chatTypeEnum == DataAccessLayerChatCreate.ChatType.CLOSED_GROUP || chatTypeEnum == DataAccessLayerChatCreate.ChatType.PUBLIC_GROUP) ? LIST_ITEM_TYPE_GROUP : 
				(chatTypeEnum == DataAccessLayerChatCreate.ChatType.SHARE_OPTIONS) ? LIST_ITEM_TYPE_SHARE : -1;
			}

			@Override
			public int getCount() {
				return adapterData.length();
			}

			@Override
			public Object getItem(int position) {
				// getView reads rows from adapterData by position, not through getItem.
				return null;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup viewGroup) {
				View result;

				// A recycled loading or blank view is never rebound with chat data; a fresh blank
				// view is returned instead.
				if (convertView instanceof ComponentListViewLoading || convertView instanceof ComponentListViewBlank) {
					result = new ComponentListViewBlank(viewGroup.getContext());
				}
				else {
					if (convertView == null) {
						int type = getItemViewType(position);
						switch (type) {
						case LIST_ITEM_TYPE_SINGLE: {
							convertView = new ComponentChatsSingleChatItem(viewGroup.getContext());
							break;
						}
						case LIST_ITEM_TYPE_GROUP: {
							convertView = new ComponentChatsGroupChatItem(viewGroup.getContext());
							break;
						}
						case LIST_ITEM_TYPE_SHARE: {
							convertView = new ComponentChatsShareItem(viewGroup.getContext());
							break;
						}
						}
					}
					
					ComponentDataItem componentDataItem = (ComponentDataItem) convertView;
					JSONObject item = adapterData.optJSONObject(position);

					// Reset first, because the view may be a recycled row that held another item.
					componentDataItem.resetItemData();
					componentDataItem.setItemData(item);
					
					// Share rows need no listener; only single and group rows expose context
					// actions.
					if (convertView instanceof ComponentChatsSingleChatItem) {
						ComponentChatsSingleChatItem componentChatsSingleChatItem = (ComponentChatsSingleChatItem) convertView;
						componentChatsSingleChatItem.setOnActionListener(new ComponentChatsSingleChatItem.OnActionListener() {
							@Override
							public void onRemove(JSONObject itemData) {
								onClickContextMenuRemove(itemData);
							}
							
							@Override
							public void onBlock(JSONObject itemData) {
								onClickContextMenuBlock(itemData);
							}
							
							@Override
							public void onMute(JSONObject itemData) {
								onClickContextMenuMute(itemData);
							}
							
							@Override
							public void onUnMute(JSONObject itemData) {
								onClickContextMenuUnMute(itemData);
							}
						});
					}
					else if (convertView instanceof ComponentChatsGroupChatItem) {
						ComponentChatsGroupChatItem componentChatsGroupChatItem = (ComponentChatsGroupChatItem) convertView;
						componentChatsGroupChatItem.setOnActionListener(new ComponentChatsGroupChatItem.OnActionListener() {
							@Override
							public void onRemoveAndExitGroup(JSONObject itemData) {
								onClickContextMenuRemoveAndExitGroup(itemData);
							}

							@Override
							public void onMute(JSONObject itemData) {
								onClickContextMenuMute(itemData);
							}

							@Override
							public void onUnMute(JSONObject itemData) {
								onClickContextMenuUnMute(itemData);
							}
						});
					}
					
					result = convertView;
				}

				return result;
			}
		};

		// Pull-to-refresh refetches with the top spinner shown, and each scroll moves the menu bar
		// along with the list.
		componentListView.setAdapter(baseAdapter);
		componentListView.setOnActionListener(new ComponentListView.OnActionListener() {
			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount, int scrollOffsetTop, int scrollExtent, int scrollRange, int scrollOffsetBottom, int scrollDirection) {
				Utils.setToolbarPositionForScroll(context, componentListView, componentMenuBar, null);
			}

			@Override
			public void onScrollReachedTop() {

			}
			
			@Override
			public void onScrollReachedBottom() {

			}

			@Override
			public void onRefreshTop() {
				refreshData(true, false);
			}

			@Override
			public void onScrollStop() {

			}

			@Override
			public void onScrollStart() {

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}
		});
	}
	
	
	// *****************************************************************************
	
	private void onClickContextMenuBlock(final JSONObject itemData) {
		// Removes the chat locally, announces its id on pubSubUserBlocked, then refetches the
		// list. No server call is made here.
		String chatId = itemData.optString("chatId");
		deleteChat(chatId);
		pubSubUserBlocked.publish(chatId);
		refreshData(false, false);
	}
	
	/**
	 * Opens a radio popup of mute intervals with nothing preselected (-1). Choosing one stores an
	 * absolute end time in milliseconds, flags the chat muted in response and redraws.
	 */
	private void onClickContextMenuMute(final JSONObject itemData) {
		final String chatId = itemData.optString("chatId");
		final String title = getResources().getString(R.string.messages_users_popup_mute_title);
		final String[] options = getResources().getStringArray(R.array.messages_users_popup_mute_list);
		
		ComponentPopupRadioOptions componentPopupRadioOptions = new ComponentPopupRadioOptions(context);
		componentPopupRadioOptions.set(title, options, -1);
		componentPopupRadioOptions.show();
		componentPopupRadioOptions.setOnActionListener(new ComponentPopupRadioOptions.OnActionListener() {
			@Override
			public void onClickItem(int selectedIndex) {
				// -1 means no option is chosen. Indexes 0, 1 and 2 add 8 hours, 7 days and 1 year
				// to now. For example, choosing index 0 at 10:00 stores the millisecond time of
				// 18:00 the same day.
				if (selectedIndex > -1) {
					Calendar nowTime = Calendar.getInstance();

					switch (selectedIndex) {
					case 0: {
						nowTime.add(Calendar.HOUR, 8);
						break;
					}
					case 1: {
						nowTime.add(Calendar.DATE, 7);
						break;
					}
					case 2: {
						nowTime.add(Calendar.YEAR, 1);
						break;
					}
					}
					
					long muteUntil = nowTime.getTimeInMillis();
					DataBaseReceivedMessages.setMuteDate(Globals.userId, chatId, muteUntil);
					updateMuteStatusInResponse(chatId, true);
					baseAdapter.notifyDataSetChanged();
					
					// The English list is indexed at the same position, so the event label does
					// not depend on the UI language.
					String[] options = getResources().getStringArray(R.array.messages_users_popup_mute_list_en);
					UtilsTracking.sendGAEvent(context, "ui_action_MuteIntervalPopup", options[selectedIndex], "", 0L);
				}
			}

			@Override
			public void onClickButtonOk(int selectedIndex) {
				UtilsTracking.sendGAEvent(context, "ui_action_MuteIntervalPopup", "Ok", "", 0L);
			}

			@Override
			public void onClickButtonCancel() {
				UtilsTracking.sendGAEvent(context, "ui_action_MuteIntervalPopup", "Cancel", "", 0L);
			}
		});
	}
	
	private void onClickContextMenuUnMute(final JSONObject itemData) {
		String chatId = itemData.optString("chatId");
		// Unmuting stores -1 as the mute date rather than deleting it, then clears the flag on the
		// shared item.
		DataBaseReceivedMessages.setMuteDate(Globals.userId, chatId, -1L);
		updateMuteStatusInResponse(chatId, false);
		baseAdapter.notifyDataSetChanged();
	}

	/**
	 * Sends the removal to the server in a promise nobody waits on. The local copy is deleted and
	 * the list refetched right away, without waiting for the server call.
	 */
	private void onClickContextMenuRemove(final JSONObject itemData) {
		final String chatId = itemData.optString("chatId");

		new Promise()
		.then(new PromiseRunnableThen() {
			@Override
			public Object run(Object[] arg) throws Exception {
				DataAccessLayerChatRemove.getData(chatId);
				return null;
			}
		})
		.fulfill(null);
		
		deleteChat(chatId);
		refreshData(false, false);
	}
	
	/**
	 * Same flow as onClickContextMenuRemove, but the server is told to exit the group through
	 * DataAccessLayerChatExit.
	 */
	private void onClickContextMenuRemoveAndExitGroup(final JSONObject itemData) {
		final String chatId = itemData.optString("chatId");

		new Promise()
		.then(new PromiseRunnableThen() {
			@Override
			public Object run(Object[] arg) throws Exception {
				DataAccessLayerChatExit.getData(chatId);
				return null;
			}
		})
		.fulfill(null);
		
		deleteChat(chatId);
		refreshData(false, false);
	}

	// *****************************************************************************

	public void refreshData(boolean isRefreshTop, boolean isRefreshBottom) {
		if (promise == null) {
			if (isRefreshTop) {
				componentListView.setRefreshingTop(true);
			}
			if (isRefreshBottom) {
				componentListViewLoadingFooter.setVisible(true);
			}
	
			promise = new Promise()
			.then(new PromiseRunnableThen() {
				@Override
				public Object run(Object[] arg) throws Exception {
					// The inner promise is started with fulfill(null) and returned. The next step
					// reads arg[0] as an object holding chats, suggestedUsers and
					// suggestedContacts arrays.
					Promise promise = BusinessLogicLayerChatsList.getData(context);
					promise.fulfill(null);
					return promise;
				}
			})
			.then(new PromiseRunnableThen() {
				@Override
				public Object run(Object[] arg) throws Exception {
					JSONObject responseTemp = (JSONObject) arg[0];
					final JSONArray responseChats = responseTemp.optJSONArray("chats");
	
					final JSONArray responseSuggestedUsers = responseTemp.optJSONArray("suggestedUsers");
					final JSONArray responseSuggestedContacts = responseTemp.optJSONArray("suggestedContacts");
	
					// Views may only be touched on the UI thread, so the results are applied
					// there. This needs context to be an Activity.
					Activity activity = (Activity) context;
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							response = responseChats;
	
							// Creates the presence listener from the new response, before
							// filtering, when none exists yet.
							setPresenceListener();
							// Reuses the current menu bar query, so a refresh keeps an active
							// search.
							filterAdapterData(componentMenuBar.getQuery());

							componentListView.setRefreshingTop(false);
							componentListViewLoadingFooter.setVisible(false);
							
							// All panels are hidden first, so at most one empty-state panel is
							// visible after this pass.
							hideLayoutNoChats();
							hideLayoutStartChat();
							hideLayoutInviteContacts();
							hideLayoutInvitePhotosContacts();

							// With no chats, the start-chat panel lists suggested users if there
							// are any. Otherwise the photo-contacts invite panel is shown.
							if (response.length() == 0) {
								UtilsLocalStorage.getLocalStorageInt(context, "settings", "isShowLayoutInviteContacts", 0);
								
								if (responseSuggestedUsers.length() > 0) {
									showLayoutStartChat(responseSuggestedUsers);
								}
								else {
									showLayoutInvitePhotoContacts();
								}
							}

							baseAdapter.notifyDataSetChanged();
							// Cleared last, so a refresh requested during this fetch was dropped
							// rather than run afterwards.
							promise = null;
						}
					});

					return null;
				}
			})
			.fulfill(null);
		}
	}

	/**
	 * Removes the chat's local data in four places: the stored chat, its received-messages entry,
	 * its media directory and its presence registration. Null or empty ids are ignored.
	 */
	private void deleteChat(String chatId) {
		if (chatId != null && chatId.length() > 0) {
			DataBaseChat dataBaseFileChat = new DataBaseChat(Globals.userId, chatId);
			dataBaseFileChat.deleteChat();

			DataBaseReceivedMessages.deleteChat(Globals.userId, chatId);

			File directory = UtilsMedia.getDirectory(chatId, false, true);
			UtilsFile.deleteDirectory(directory);
			
			Presence.getInstance().removeChatId(chatId);
		}
	}
	
	/**
	 * Rebuilds adapterData from response, looking up each chat in the chat cache. A private chat
	 * is shown under the other user's first name and icon, a group under its own name and icon.
	 * Matching is a case-insensitive substring test, and the matched part is spliced into the
	 * search_string template.
	 */
	private void filterAdapterData(String search) {
		adapterData = new JSONArray();

		for (int i = 0; i < response.length(); i++) {
			JSONObject item = response.optJSONObject(i);
			String chatId = item.optString("chatId");
			JSONObject chat = DataAccessLayerChats.getDataFromCache(chatId);
			
			String chatName = chat.optString("name");
			String chatIcon = chat.optString("icon");
			String chatType = chat.optString("chatType");
			JSONArray chatUsers = chat.optJSONArray("users");

			String name = "";
			String icon = "";

			DataAccessLayerChatCreate.ChatType chatTypeEnum = DataAccessLayerChatCreate.ChatType.getEnum(chatType);
			// The list has no row for other types (the stream, channels).
			if (chatTypeEnum == null) continue;
			if (chatTypeEnum == DataAccessLayerChatCreate.ChatType.PRIVATE_MESSAGE) {
				String myUserId = Utils.getUserId();
				// The other user is whichever of the first two members is not the current user.
				// For members [me, u7] that is u7.
				String userId1 = chatUsers.optJSONObject(0).optString("userId");
				String userId2 = chatUsers.optJSONObject(1).optString("userId");
				String otherUserId = userId1.equals(myUserId) ? userId2 : userId1;
				
				JSONObject user = DataAccessLayerUsers.getDataFromCache(otherUserId);
				name = user.optString("firstName");
				icon = user.optString("icon");
			}
			else {
				name = chatName;
				icon = chatIcon;
			}

			// For an empty query indexOf returns 0, so every chat passes with strFirst and
			// strMiddle empty and strLast the whole name. For the name "Dana" and the query "AN",
			// indexOf is 1 and the parts are "D", "an" and "a".
			int indexOf = Utils.toLowerCase(name).indexOf(Utils.toLowerCase(search));
			if (indexOf != -1 || search.length() == 0) {
				String strFirst = name.substring(0, indexOf);
				String strMiddle = name.substring(indexOf, indexOf + search.length());
				String strLast = name.substring(indexOf + search.length());
	
				// The template's %%strFirst%%, %%strMiddle%% and %%strLast%% markers receive the
				// three parts, so the template can mark the matched text.
				String str = getResources().getString(R.string.search_string);
				str = str.replace("%%strFirst%%", "" + strFirst);
				str = str.replace("%%strMiddle%%", "" + strMiddle);
				str = str.replace("%%strLast%%", "" + strLast);
				
				// These keys are written into the response item itself, so they stay on it and are
				// overwritten on each refilter.
				UtilsJSON.JSONObjectPut(item, "nameToDisplay", str);
				UtilsJSON.JSONObjectPut(item, "iconToDisplay", icon);
				UtilsJSON.JSONObjectPut(item, "chatType", chatType);
				adapterData.put(item);
			}
		}
		
		// The share row is appended only when some chat matched, so it is always last and never
		// shown alone.
		if (adapterData.length() > 0) {
			JSONObject shareObject = new JSONObject();
			UtilsJSON.JSONObjectPut(shareObject, "chatType", "share");
			adapterData.put(shareObject);
		}
	}

	// *****************************************************************************
	
	public void onClickAddButton() {
		// The tracking event and the optional listener run only after the shake animation.
		Utils.performAnimationShake(buttonAddChat, null, new Runnable() {
			public void run() {
				
				UtilsTracking.sendGAEvent(context, "ui_action_HomeChatsTab", "StartANewChat", "", 0L);
				if (onActionListener != null) {
					onActionListener.onClickButtonAddChat();
				}
			}
		});
	}

	// *****************************************************************************

	public void setOnActionListener(OnActionListener onActionListener) {
		this.onActionListener = onActionListener;
	}

	// *****************************************************************************

	private void updateMuteStatusInResponse(String chatId, boolean isMute) {
		// Sets isMute on the first item with this chat id. The same object sits in adapterData, so
		// a redraw shows the change. Unknown ids change nothing.
		for (int i = 0; i < response.length(); i++) {
			JSONObject item = response.optJSONObject(i);
			String currentChatId = item.optString("chatId");
			
			if (chatId.equals(currentChatId)) {
				UtilsJSON.JSONObjectPut(item, "isMute", isMute);
				break;
			}
		}
	}
	
	private void showLayoutNoChats() {
		layoutNoChats.setVisibility(View.VISIBLE);
		imageViewArrowBottom.setVisibility(View.VISIBLE);
	}
	
	private void hideLayoutNoChats() {
		layoutNoChats.setVisibility(View.GONE);
		imageViewArrowBottom.setVisibility(View.GONE);
	}
	
	/**
	 * Hides and unhooks all eight slots, then fills one slot per suggested user id, up to eight,
	 * in order. Tapping a slot opens a private chat screen with that user, passing no chat id,
	 * name or icon.
	 */
	private void showLayoutStartChat(final JSONArray responseSuggestedUsers) {
		layoutStartChat.setVisibility(View.VISIBLE);
		imageViewArrowBottom.setVisibility(View.VISIBLE);
		
		for (int i = 0; i < arrComponentIconUser.length; i++) {
			final ComponentIconUser componentIconUser = arrComponentIconUser[i];
			componentIconUser.setVisibility(View.GONE);
			componentIconUser.setOnClickListener(null);
		}

		// Suggestions beyond the eighth are ignored, and slots beyond the suggestion count stay
		// hidden.
		for (int i = 0; i < responseSuggestedUsers.length() && i < arrComponentIconUser.length; i++) {
			final String userId = responseSuggestedUsers.optString(i);
			JSONObject user = DataAccessLayerUsers.getDataFromCache(userId);
			
			user.optString("firstName");
			String userIcon = user.optString("icon");
			
			final ComponentIconUser componentIconUser = arrComponentIconUser[i];
			componentIconUser.setVisibility(View.VISIBLE);
			componentIconUser.setUserId(userId);
			componentIconUser.setIconUrl("");
			componentIconUser.setIconUrl(userIcon);
			
			componentIconUser.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					componentIconUser.performAnimationClick(null, new Runnable() {
						@Override
						public void run() {
							String chatId = null;
							String chatType = DataAccessLayerChatCreate.ChatType.PRIVATE_MESSAGE.getStringValue();
							JSONArray users = DataAccessLayerUsers.createUsersFromUsersIds(userId);
							String chatName = null;
							String chatIcon = null;
							
							UtilsGoToActivity.goToActivityChat(context, chatId, chatType, users, chatName, chatIcon);
							UtilsTracking.sendGAEvent(context, "ui_action_ChatWithFrequentlyUsed", "ClickOnUser", "", 0L);
						}
					});
				}
			});
		}
		
	}
	
	private void hideLayoutStartChat() {
		layoutStartChat.setVisibility(View.GONE);
		imageViewArrowTop.setVisibility(View.GONE);
	}

	/**
	 * Ends with the SMS invite row shown and the ANS row hidden. It then shows one slot per
	 * suggested contact, up to eight, skipping any the user dismissed before.
	 */
	private void showLayoutInviteContacts(final JSONArray responseSuggestedContacts) {
		layoutInviteContacts.setVisibility(View.VISIBLE);
		layoutInviteContactsBySms.setVisibility(View.GONE);
		layoutInviteContactsByAns.setVisibility(View.GONE);
		layoutInviteContactsBySms.setVisibility(View.VISIBLE);

		for (int i = 0; i < arrComponentChatsInviteContactItem.length; i++) {
			final ComponentChatsInviteContactItem componentChatsInviteContactItem = arrComponentChatsInviteContactItem[i];
			componentChatsInviteContactItem.setVisibility(View.GONE);
		}

		for (int i = 0; i < responseSuggestedContacts.length() && i < arrComponentChatsInviteContactItem.length; i++) {
			JSONObject item = responseSuggestedContacts.optJSONObject(i);
			
			// A dismissed contact keeps its own slot hidden rather than shifting later contacts
			// up. The match uses UtilsJSON.JSONArrayIndexOf against responseContactsRemoved.
			if (UtilsJSON.JSONArrayIndexOf(responseContactsRemoved, item) == -1) {
				final ComponentChatsInviteContactItem componentChatsInviteContactItem = arrComponentChatsInviteContactItem[i];
				componentChatsInviteContactItem.setVisibility(View.VISIBLE);
				componentChatsInviteContactItem.setItemData(item);
				componentChatsInviteContactItem.setOnActionListener(new ComponentChatsInviteContactItem.OnActionListener() {
					@Override
					public void onClose(JSONObject itemData) {
						// Recounts visible slots for the send buttons and records the contact, so
						// later panels skip it.
						updateButtonSendInvitations();
						responseContactsRemoved.put(itemData);
						UtilsTracking.sendGAEvent(context, "ui_action_InviteFrequentlyUsed", "RemoveContact", "", 0L);
					}
				});
			}
		}
		updateButtonSendInvitations();
	}
	
	private void hideLayoutInviteContacts() {
		layoutInviteContacts.setVisibility(View.GONE);
		imageViewArrowTop.setVisibility(View.GONE);
	}

	/**
	 * Shows all seven photo slots with empty icons, then fills as many as UtilsPhone returns when
	 * asked for at most seven. Unfilled slots stay visible with an empty icon. Share button
	 * listeners are set each time, replacing the earlier ones.
	 */
	private void showLayoutInvitePhotoContacts() {
		layoutInvitePhotosContacts.setVisibility(View.VISIBLE);
		textViewNewChat.setVisibility(View.VISIBLE);
		
		for (int i = 0; i < arrComponentIconUserPhotoContact.length; i++) {
			final ComponentIconUser componentIconUserPhotoContact = arrComponentIconUserPhotoContact[i];
			componentIconUserPhotoContact.setVisibility(View.VISIBLE);
			componentIconUserPhotoContact.setIconUrl("");
		}

		JSONArray photos = UtilsPhone.getContactsPhotosToInvite(context, arrComponentIconUserPhotoContact.length);
		for (int i = 0; i < photos.length() && i < arrComponentIconUserPhotoContact.length; i++) {
			final ComponentIconUser componentIconUserPhotoContact = arrComponentIconUserPhotoContact[i];
			componentIconUserPhotoContact.setIconUrl(photos.optString(i));
		}
		
		initShareButtons();
	}
	
	private void hideLayoutInvitePhotosContacts() {
		layoutInvitePhotosContacts.setVisibility(View.GONE);
		textViewNewChat.setVisibility(View.GONE);
	}

	/**
	 * Both send buttons are enabled while at least one contact slot is visible, and disabled when
	 * all are hidden.
	 */
	private void updateButtonSendInvitations() {
		boolean isAllItemsHidden = true;
		for (int i = 0; i < arrComponentChatsInviteContactItem.length; i++) {
			final ComponentChatsInviteContactItem componentChatsInviteContactItem = arrComponentChatsInviteContactItem[i];
			if (componentChatsInviteContactItem.getVisibility() == View.VISIBLE) {
				isAllItemsHidden = false;
				break;
			}
		}
		
		textViewSendInvitationsBySms.setEnabled(!isAllItemsHidden);
		textViewSendInvitationsByAns.setEnabled(!isAllItemsHidden);
	}
	
	/**
	 * Collects the first phone number of each visible contact and joins them with ";", so "111"
	 * and "222" give "111;222". The message has %%name%% replaced by the current user's first
	 * name, and the settings flag isShowLayoutInviteContacts is set to 1.
	 */
	private void onClickButtonSendInvitationsBySms() {
		Utils.performAnimationShake(textViewSendInvitationsBySms, null, new Runnable() {
			@Override
			public void run() {
				ArrayList<String> arrayListPhones = new ArrayList<>();

				for (int i = 0; i < arrComponentChatsInviteContactItem.length; i++) {
					final ComponentChatsInviteContactItem componentChatsInviteContactItem = arrComponentChatsInviteContactItem[i];
					if (componentChatsInviteContactItem.getVisibility() == View.VISIBLE) {
						JSONArray phones = componentChatsInviteContactItem.getItemData().optJSONArray("phones");

						// Contacts without phones are skipped, so the tracked count can be lower
						// than the number of visible slots.
						if (phones != null && phones.length() > 0) {
							arrayListPhones.add(phones.optString(0));
						}
					}
				}
				
				String[] phonesArray = arrayListPhones.toArray(new String[0]);
				
				String utmSource = "SMSFrequently";
				String initiatedBy = "SMSChatstab";
				String phoneNumber = TextUtils.join(";", phonesArray);
				String message = context.getString(R.string.search_contacts_sms_message).replace("%%name%%", DataAccessLayerUsers.getDataFromCache(Globals.userId).optString("firstName"));
				UtilsShare.shareUsingSmsWithTracking(context, phoneNumber, message, initiatedBy, utmSource);
				
				UtilsLocalStorage.setLocalStorageInt(context, "settings", "isShowLayoutInviteContacts", 1);
				
				UtilsTracking.sendGAEvent(context, "ui_action_InviteFrequentlyUsed", "InviteFrequentlyUser", "" + phonesArray.length, 0L);
			}
		});
	}
	
	/**
	 * Shares the same invite text through the system share sheet, with no recipients chosen, after
	 * the shake animation.
	 */
	private void onClickButtonSendInvitationsByAns() {
		Utils.performAnimationShake(textViewSendInvitationsByAns, null, new Runnable() {
			@Override
			public void run() {
				String utmSource = "FreqANSShare";
				String initiatedBy = "Chats";
				String message = context.getString(R.string.search_contacts_sms_message).replace("%%name%%", DataAccessLayerUsers.getDataFromCache(Globals.userId).optString("firstName"));
				UtilsShare.shareUsingAns(context, message, initiatedBy, utmSource);
				
				UtilsTracking.sendGAEvent(context, "ui_action_InviteFrequentlyUsed", "InviteFrequentlyUsedByANS", "", 0L);
			}
		});
	}
	
	// ************************************** Android Native Invite *****************************************************

	private void initShareButtons() {
		// Each of the four app buttons logs a share attempt after its shake animation. It then
		// shares through that app when its package is installed, or shows a toast naming the app
		// when not. The generic share button delegates to onClickInvitePhotosContact.
		imageButtonFacebook.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Utils.performAnimationShake(imageButtonFacebook, null, new Runnable() {
					public void run() {
						UtilsTracking.sendGAEvent(context, "ui_action_ChatsTabInviteByANS", "ClickOnShareOption", "Facebook", 0L);
						UtilsTracking.doAllTrackingEvents(context, null, "ShareAttempt_FacebookShare_ChatsTab", "ui_action_Share", "FacebookShareAttempt", "ChatsTab", 0L, "fbShareAttempt", "ChatsTab", true);
						if (UtilsDevice.isExternalApplicationExist(context, "com.facebook.katana")) {
							UtilsShare.androidFBNativeShare(context, "com.facebook.katana", "FacebookShareChatsTab", context.getResources().getString(R.string.menu_share_message_facebook_messenger_title), context.getResources().getString(R.string.menu_share_message_facebook), UtilsShare.getInitiatedPathString("ChatsTab", "FacebookShare"));
						}
						else {
							// The %%appName%% marker in the not-installed message receives the
							// app's display name.
							Toast.makeText(context.getApplicationContext(), context.getString(R.string.social_invite_app_not_installed).replaceAll("%%appName%%", "Facebook"), Toast.LENGTH_SHORT).show();
							
							UtilsTracking.doAllTrackingEvents(context, null, "FacebookNotInstalled", "ui_action_Share", "FacebookNotInstalled", "ChatsTab", 0L, "FacebookNotInstalled", "ChatsTab", true);
						}
					}
				});
			}
		});
		
		imageButtonWhatsApp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Utils.performAnimationShake(imageButtonWhatsApp, null, new Runnable() {
					public void run() {
						UtilsTracking.sendGAEvent(context, "ui_action_ChatsTabInviteByANS", "ClickOnShareOption", "WhatsApp", 0L);
						UtilsTracking.doAllTrackingEvents(context, null, "ShareAttempt_Whatsapp_ChatsTab", "ui_action_Share", "WhatsappAttempt", "ChatsTab", 0L, "WhatsappAttempt", "ChatsTab", true);
						if (UtilsDevice.isExternalApplicationExist(context, "com.whatsapp")) {
							UtilsShare.androidNativeInvite((Activity) context, "com.whatsapp", "WhatsAppShare_ChatsTab", context.getString(R.string.menu_share_message_whatsapp), UtilsShare.getInitiatedPathString("ChatsTab", "WhatsAppShare"));
						}
						else {
							Toast.makeText(context.getApplicationContext(), context.getString(R.string.social_invite_app_not_installed).replaceAll("%%appName%%", "WhatsApp"), Toast.LENGTH_SHORT).show();
							
							UtilsTracking.doAllTrackingEvents(context, null, "WhatsappNotInstalled", "ui_action_Share", "WhatsappNotInstalled", "ChatsTab", 0L, "WhatsappNotInstalled", "ChatsTab", true);
						}
					}
				});
			}
		});
		
		imageButtonFBMessenger.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Utils.performAnimationShake(imageButtonFBMessenger, null, new Runnable() {
					public void run() {
						UtilsTracking.sendGAEvent(context, "ui_action_ChatsTabInviteByANS", "ClickOnShareOption", "FBMessenger", 0L);
						UtilsTracking.doAllTrackingEvents(context, null, "ShareAttempt_FBMessenger_ChatsTab", "ui_action_Share", "FBMessengerAttempt", "ChatsTab", 0L, "fbMessengerAttempt", "ChatsTab", true);
						if (UtilsDevice.isExternalApplicationExist(context, "com.facebook.orca")) {
							UtilsShare.androidFBNativeShare(context, "com.facebook.orca", "FBMessengerShare_ChatsTab", context.getResources().getString(R.string.menu_share_message_facebook_messenger_title), context.getResources().getString(R.string.menu_share_message_facebook_messenger_description), UtilsShare.getInitiatedPathString("ChatsTab", "FBMessengerShare"));
						}
						else {
							Toast.makeText(context.getApplicationContext(), context.getString(R.string.social_invite_app_not_installed).replaceAll("%%appName%%", "Facebook Messenger"), Toast.LENGTH_SHORT).show();
							
							UtilsTracking.doAllTrackingEvents(context, null, "FBMessengerNotInstalled", "ui_action_Share", "FBMessengerNotInstalled", "ChatsTab", 0L, "FBMessengerNotInstalled", "ChatsTab", true);
						}
					}
				});
			}
		});
		
		imageButtonGooglePlus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Utils.performAnimationShake(imageButtonGooglePlus, null, new Runnable() {
					public void run() {
						UtilsTracking.sendGAEvent(context, "ui_action_ChatsTabInviteByANS", "ClickOnShareOption", "GooglePlus", 0L);
						UtilsTracking.doAllTrackingEvents(context, null, "ShareAttempt_GooglePlus_ChatsTab", "ui_action_Share", "GooglePlusAttempt", "ChatsTab", 0L, "GooglePlusAttempt", "ChatsTab", true);
						if (UtilsDevice.isExternalApplicationExist(context, "com.google.android.apps.plus")) {
							UtilsShare.androidNativeInvite((Activity) context, "com.google.android.apps.plus", "gPlusShare_ChatsTab", context.getString(R.string.menu_share_message_gplus), UtilsShare.getInitiatedPathString("ChatsTab", ""));
						}
						else {
							Toast.makeText(context.getApplicationContext(), context.getString(R.string.social_invite_app_not_installed).replaceAll("%%appName%%", "Google+"), Toast.LENGTH_SHORT).show();
							
							UtilsTracking.doAllTrackingEvents(context, null, "GooglePlusNotInstalled", "ui_action_Share", "GooglePlusNotInstalled", "ChatsTab", 0L, "GooglePlusNotInstalled", "ChatsTab", true);
						}
					}
				});
			}
		});
		
		imageButtonAndroidShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickInvitePhotosContact(view, "AndroidNativeShare");
			}
		});
	}

	// ***************************************** Presence ***************************************************

	private void setPresenceListener() {
		// Builds a notifier for typing events only, with one entry per chat in response. Chats
		// that appear in later fetches are not added until a pause clears the notifier and it is
		// rebuilt.
		if (presenceNotifier == null) {
			JSONArray chatsArray = getPresenceChatUsers();
			PresenceNotifier.UserTypingNotify userTypingNotify = new PresenceNotifier.UserTypingNotify() {
				@Override
				public void stateChanged(String userId, String chatId, Boolean isTyping) {
					onTypingEventChanged(userId, chatId, isTyping);
				}
			};
			
			presenceNotifier = new PresenceNotifier(chatsArray, null, userTypingNotify);
		}
	}

	/**
	 * Stores the typing state on the matching chat item and redraws the list.
	 */
	private void onTypingEventChanged(String userId, String chatId, boolean isTyping) {
		updateIsTypingInResponse(chatId, userId, isTyping);
		baseAdapter.notifyDataSetChanged();
	}
	
	private JSONArray getPresenceChatUsers() {
		// One object per chat, carrying its chat id with userId set to null.
		JSONArray result = new JSONArray();
		
		for (int i = 0; i < response.length(); i++) {
			String chatId = response.optJSONObject(i).optString("chatId");
			result.put(UtilsJSON.createJSONObjectFromList(
				"userId", null,
				"chatId", chatId
			));
		}
		
		return result;
	}

	private void updateIsTypingInResponse(String chatId, String userId, boolean isTyping) {
		// Writes isTyping and the typing user's id on the first item with this chat id. The shared
		// object in adapterData carries them to the next redraw. Unknown ids change nothing.
		for (int i = 0; i < response.length(); i++) {
			JSONObject item = response.optJSONObject(i);
			String currentChatId = item.optString("chatId");
			
			if (chatId.equals(currentChatId)) {
				UtilsJSON.JSONObjectPut(item, "isTyping", isTyping);
				UtilsJSON.JSONObjectPut(item, "userIdTyping", userId);
				break;
			}
		}
	}

	// ***************************************** Android Native Invite ***************************************************
	
	private void onClickInvitePhotosContact(View view, final String clickSourceLabel) {
		// After the shake animation, logs the attempt and opens the system share with the invite
		// message carrying the user's first name. It then logs which button started it, using
		// clickSourceLabel.
		Utils.performAnimationShake(view, null, new Runnable() {
			@Override
			public void run() {
				UtilsTracking.doAllTrackingEvents(context, null, "ShareAttempt_ANS_ChatsTab", "ui_action_Share", "ANSAttempt", "ChatsTab", 0L, "ANSAttempt", "ChatsTab", false);
				
				String utmSource = "AndroidNativeShare_ChatsTab";
				String initiatedBy = "ChatsTab";
				String message = context.getString(R.string.search_contacts_sms_message).replace("%%name%%", DataAccessLayerUsers.getDataFromCache(Globals.userId).optString("firstName"));
				UtilsShare.shareUsingAns(context, message, initiatedBy, utmSource);
				
				UtilsTracking.sendGAEvent(context, "ui_action_ChatsTabInviteByANS", "ClickOnShareOption", clickSourceLabel, 0L);
			}
		});
	}
	
}
