/*
 * Runs one chat conversation. Messages are read from the local chat database into the array
 * response and shown through a list adapter that picks a row component by sender and media type.
 * New messages are sent by appending a CREATED line locally and then posting it to the server on a
 * background Promise, both keyed by one hashKey. Pushed messages, read acknowledgements and upload
 * errors arrive through pub-sub subscriptions held from onResume to onPause, and they update
 * statuses in the database and in response. A bottom panel switches between the soft keyboard, an
 * emoji and sticker pager, a search pager and media buttons. refreshData starts no new load while
 * the promise field is set.
 */
package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.v4.app.RemoteInput;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lannorex.guggysdk.bll.Lannorex;
import com.lannorex.guggysdk.interfaces.ICallback;
import com.nordero.chat.Components.chat.ComponentChatLoadMore;
import com.nordero.chat.Components.chat.ComponentChatMeGiphyGif;
import com.nordero.chat.Components.chat.ComponentChatMeImage;
import com.nordero.chat.Components.chat.ComponentChatMeLannorexGif;
import com.nordero.chat.Components.chat.ComponentChatMePicture;
import com.nordero.chat.Components.chat.ComponentChatMeSticker;
import com.nordero.chat.Components.chat.ComponentChatMeText;
import com.nordero.chat.Components.chat.ComponentChatMeVideo;
import com.nordero.chat.Components.chat.ComponentChatOtherGiphyGif;
import com.nordero.chat.Components.chat.ComponentChatOtherImage;
import com.nordero.chat.Components.chat.ComponentChatOtherLannorexGif;
import com.nordero.chat.Components.chat.ComponentChatOtherNews;
import com.nordero.chat.Components.chat.ComponentChatOtherPicture;
import com.nordero.chat.Components.chat.ComponentChatOtherSticker;
import com.nordero.chat.Components.chat.ComponentChatOtherText;
import com.nordero.chat.Components.chat.ComponentChatOtherVideo;
import com.nordero.chat.Components.chat.ComponentChatStrangerChoice;
import com.nordero.chat.Components.chat.ComponentChatSystemDate;
import com.nordero.chat.Components.chat.ComponentChatSystemMessage;
import com.nordero.chat.Components.chat.ComponentIconboard;
import com.nordero.chat.Components.chat.ComponentIconboardEmojis;
import com.nordero.chat.Components.chat.ComponentIconboardGiphy;
import com.nordero.chat.Components.chat.ComponentIconboardLannorexGifs;
import com.nordero.chat.Components.chat.ComponentIconboardStickers;
import com.nordero.chat.Components.chat.ComponentMediaButtonItem;
import com.nordero.chat.Components.chat.ComponentMentionUsers;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.listView.ComponentListViewBlank;
import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.Components.listView.ComponentListViewLoading;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.misc.ComponentEditText;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.popups.ComponentPopupCheckboxOptions;
import com.nordero.chat.Components.popups.ComponentPopupGeneral;
import com.nordero.chat.Components.tabs.ComponentTabs;
import com.nordero.chat.Controllers.MediaUploadController;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatAcknowledge;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatAdd;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatCreate;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatRemove;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerSettings;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUpdate;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.DataBase.DataBaseChat;
import com.nordero.chat.DataBase.DataBaseReceivedMessages;
import com.nordero.chat.Firebase.Presence;
import com.nordero.chat.Firebase.PresenceNotifier;
import com.nordero.chat.Http.HttpRequest;
import com.nordero.chat.Misc.CustomImageView;
import com.nordero.chat.Misc.CustomLink;
import com.nordero.chat.Misc.CustomViewPager;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Misc.LocalNotification;
import com.nordero.chat.Misc.Pushwoosh;
import com.nordero.chat.Misc.RequestCodes;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.PubSub.PubSubRunnable;
import com.nordero.chat.R;
import com.nordero.chat.Services.ServicePush;
import com.nordero.chat.Services.ServiceUploader;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsDebug;
import com.nordero.chat.Utils.UtilsDevice;
import com.nordero.chat.Utils.UtilsEmoji;
import com.nordero.chat.Utils.UtilsFile;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsMedia;
import com.nordero.chat.Utils.UtilsNewFeaturePopup;
import com.nordero.chat.Utils.UtilsScreen;
import com.nordero.chat.Utils.UtilsTracking;
import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.widget.AbsListView.OnScrollListener.SCROLL_STATE_FLING;
import static android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
import static android.widget.AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;

/**
 * Implements View.OnClickListener only for the stranger-choice row. prepareStrangerPopup registers
 * this activity as that row's click listener, and onClick at the end of the class acts on the
 * block and allow button ids.
 */
public class ActivityChat extends Activity implements View.OnClickListener {
	
	private static final String TAG 				= "ActivityChat";
	/**
	 * Points at the resumed chat screen: set in onResume and cleared in onPause.
	 * updateSendMessageToLocal compares against it, so an upload result is not written into this
	 * screen's list when it arrives after pausing or while another chat screen is resumed.
	 */
	public 	static ActivityChat instance;
	
	private static final String GIPHY_API_KEY	= "YOUR_GIPHY_API_KEY";
	/**
	 * Key under which autoReplyMessage reads the quick-reply text from the RemoteInput results. It
	 * must equal the key of the notification's reply action, or the text is not found.
	 */
	private static final String KEY_TEXT_REPLY	= "key_text_reply";
	/**
	 * Request code for the speech recognizer started by onClickImageViewVoice. parseActivityResult
	 * matches it in its last branch, and only for RESULT_OK.
	 */
	private static final int ACTIVITY_REQUEST_CODE_VOICE_RECOGNITION = 500;

	/**
	 * Always this activity, set first in init. Kept as a field so anonymous listeners can pass it
	 * to helpers.
	 */
	private Context context;
	
	private RelativeLayout layoutMain;
	private RelativeLayout layoutContainer;
	private CustomImageView customImageViewBg;
	private ComponentMenuBar componentMenuBar;
	private ComponentListView componentListView;
	private ComponentListViewLoading progressBarFooter;
	private ComponentChatLoadMore componentChatLoadMore;
	private RelativeLayout layoutChat;

	private RelativeLayout layoutAddChat;
	private ComponentEditText componentEditText;
	private ImageView imageViewSend;
	private ImageView imageViewSearch;
	private RelativeLayout layoutMentionLists;
	private ComponentMentionUsers componentMentionUsers;
	private ImageView imageViewEmoji;
	private ImageView imageViewKeyboard;
	private ImageView imageViewPaperClip;
	private ImageView imageViewAudio;
	private ImageView imageViewVoice;
	private RelativeLayout layoutCopiedMessages;
	private TextView textViewCopiedMessages;
	private RelativeLayout layoutBlock;
	private TextView textViewBlock;
	private ComponentIconboard componentIconboard;
	/**
	 * The emoji panel, the search panel and the media button panel are taken out of the layout by
	 * prepareKeyboard and hosted inside componentIconboard.
	 */
	private RelativeLayout layoutIconboardEmoji;
	private ComponentTabs componentTabsIconboardEmoji;
	private CustomViewPager customViewPagerIconboardEmoji;
	private RelativeLayout layoutIconboardSearch;
	private ComponentTabs componentTabsIconboardSearch;
	private CustomViewPager customViewPagerIconboardSearch;
	private RelativeLayout layoutMediaButtons;
	private ComponentMediaButtonItem buttonMediaCamera;
	private ComponentMediaButtonItem buttonMediaGallery;
	private ComponentMediaButtonItem buttonMediaVideo;
	private ComponentMediaButtonItem buttonMediaMusic;
	private ComponentMediaButtonItem buttonMediaFile;
	private ComponentMediaButtonItem buttonMediaTags;
	private ComponentMediaButtonItem buttonMediaLocation;
	private ComponentMediaButtonItem buttonMediaPoll;
	private RelativeLayout layoutDateBubbleContainer;
	private RelativeLayout layoutDateBubble;
	private TextView textViewDateBubble;
	
	/**
	 * Maps a message hashKey to a Runnable that starts that message's media upload. The map is
	 * static and public, but init recreates it empty. refreshData checks it with containsKey, so
	 * an unsent own picture or video line gets a Runnable registered once. parseActivityResult
	 * registers one before it starts the upload itself.
	 */
	public	static HashMap<String, Runnable> serviceUploadCallbacks;
	/**
	 * Emoji pager tab to preselect. Parsed from the optional string extra emojiTabIndex and 0 when
	 * the extra is absent; the extra must be a decimal number for Integer.parseInt in init.
	 */
	private int emojiTabIndex;
	private DataAccessLayerChatCreate.ChatType chatType;
	private JSONArray chatUsers;
	private String chatName;
	private String chatIcon;
	/**
	 * Panel state requested through the keyboardStatus extra, given as a KeyboardStatus string
	 * value. It is applied once on the next window focus and then set to null.
	 */
	private String strKeyboardStatus;
	/**
	 * Null when the screen opens for a chat that does not exist yet. The first refreshData step
	 * creates the chat and stores the id. sendMessageToLocal and sendMessageToRemote poll every 50
	 * ms in the background until it is set.
	 */
	private String chatId;
	/**
	 * True while messages are being multi-selected. The menu bar then shows a selection count with
	 * copy and delete buttons instead of the chat title.
	 */
	private boolean checkModeEnabled;
	/**
	 * Last text that was sent or searched. onLongClickButtonSend searches it again when the input
	 * is empty.
	 */
	private String previousSentMessage;
	/**
	 * Menu bar subtitle and its visibility as last set by chat info or presence.
	 * onTypingEventChanged restores both when the typing indicator ends.
	 */
	private String previousSubTitle;
	private boolean previousSubTitleVisibility;
	/**
	 * hashKeys whose server result arrived while a refresh was running (promise not null). They
	 * wait here instead of touching response. updateLoadMoreButtonVisibility flushes them to the
	 * database and the list after the refresh finishes.
	 */
	private JSONArray sentStatusHashKeys;
	private JSONArray unSentStatusHashKeys;
	/**
	 * Trailing button currently shown. It stays null until init's first setActionButtonType call,
	 * so that first call always passes the change check and animates.
	 */
	private ActionButtonType actionButtonType;
	/**
	 * Panel state last applied by setKeyboardStatus. Read by back handling, by the paper-clip
	 * toggle and by the layout listener in prepareKeyboard.
	 */
	private KeyboardStatus keyboardStatus;
	/**
	 * Handler for the delayed hide of the date bubble. showDateBubble clears its queue on every
	 * scroll callback, so only the last scheduled hide can run.
	 */
	private Handler handlerDateBubble;
	/**
	 * Position of the date bubble, including animations in progress. showDateBubble uses it to
	 * avoid restarting an animation toward where the bubble already is or is already going.
	 */
	private DateBubbleState dateBubbleState;
	/**
	 * Online state of the other user in a private chat. Presence callbacks set it, and the title
	 * drawing reads it.
	 */
	private boolean isOtherUserOnline;
	
	/**
	 * Lines shown in the chat list, oldest first: database lines plus synthetic systemDate
	 * separators, and a trailing strangerPopup line when the strangers view applies. The adapter
	 * reads this array directly, and lines also carry the UI flags isChecked and isDescendant.
	 * refreshData, delete and updateSendMessageToLocal replace the whole array, so never keep a
	 * reference to an old one.
	 */
	private JSONArray response;
	/**
	 * Emoji pager entries: one emoji tab followed by the sticker groups. Each is tagged with an
	 * IconboardTabType under type and holds its live page under view.
	 */
	private JSONArray responseEmoji;
	/**
	 * Search pager entries, built once in init. Searches rewrite their images and status in place,
	 * and view holds the live page while it exists.
	 */
	private JSONArray responseSearch;
	/**
	 * Non-null while a refreshData chain runs. refreshData does nothing while it is set, and the
	 * chain's last UI step clears it. Callers that need fresh data cancel it and set it to null
	 * first.
	 */
	private Promise promise;
	private BaseAdapter baseAdapter;
	private PagerAdapter pagerAdapterEmoji;
	private PagerAdapter pagerAdapterSearch;
	/**
	 * Subscribers created once in init. They are subscribed only between onResume and onPause, so
	 * a paused screen gets no pushes, acknowledgements or upload errors.
	 */
	private PubSubRunnable pubSubServerUploaderError;
	private PubSubRunnable pubSubRunnableChat;
	private PubSubRunnable pubSubRunnableChatAcknowledgement;
	/**
	 * Player for the incoming-message sound. The previous player is released before each new
	 * sound.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Presence listener for the other chat members. setPresenceListener creates it on resume, and
	 * onPause removes its listeners and sets it to null.
	 */
	private PresenceNotifier presenceNotifier;
	private MentionListType mentionListType;
	/**
	 * Whether the last text change came from typing (true) or from the tags media button inserting
	 * '@' (false). Used only as a tracking label.
	 */
	private boolean isTextChangedByUserTyping;
	/**
	 * Campaign name from the launch intent. trackCampaignSentItem reports the first sent item
	 * against it and then sets it to null, so only one send is reported.
	 */
	private String campaignOpened;
	
	/**
	 * Trailing buttons beside the input. SEND shows both send and search, PAPER_CLIP and AUDIO
	 * show one button each, and NONE hides all of them after sending is blocked.
	 */
	private enum ActionButtonType {
		NONE,
		SEND,
		PAPER_CLIP,
		AUDIO
	}
	
	/**
	 * Bottom panel states. The string values are what the keyboardStatus intent extra carries.
	 */
	private enum KeyboardStatus {
		NONE			("none"),
		KEYBOARD		("keyboard"),
		ICONBOARD_EMOJI	("emoji"),
		ICONBOARD_SEARCH("search"),
		ICONBOARD_MEDIA	("media");
	
	    private final String stringValue;
	    
	    private KeyboardStatus(String stringValue){
	        this.stringValue = stringValue;
	    }
	    
		public String getStringValue() {
	        return stringValue;
	    }
		
	    /**
	     * Returns null for an unknown string or for null. onWindowFocusChanged treats null as no
	     * request.
	     */
	    public static KeyboardStatus getEnum(String value) {
	        for (KeyboardStatus status : KeyboardStatus.values()) {
	            if(status.getStringValue().equals(value)) {
	                return status;
	            }
	        }
	        return null;
	    }
	}
	
	private enum MentionListType {
		NONE,
		USERS
	}
	
	/**
	 * How refreshData positions the list after it merges new lines.
	 */
	private enum RefreshScrollType {
		NO_SCROLL,
		FAST_SCROLL_TO_ITEM,
		SMOOTH_SCROLL_TO_ITEM
	}

	/**
	 * Also selects the load direction. PROGRESS_BAR_TOP reads lines older than the top item and
	 * prepends them; the other two read lines newer than the bottom item and append them.
	 */
	private enum RefreshProgressBarType {
		NO_PROGRESS_BAR,
		PROGRESS_BAR_TOP,
		PROGRESS_BAR_BOTTOM
	}
	
	/**
	 * UP means hidden above the container and DOWN means shown. The MOVING_ states cover the 300
	 * ms slide. IDLE holds only until the first layout pass places the bubble UP.
	 */
	private enum DateBubbleState {
		UP,
		MOVING_UP,
		DOWN,
		MOVING_DOWN,
		IDLE
	}


    /**
     * List view types. getItemViewType returns values among 0 to 19, which must stay below
     * getViewTypeCount, the count of all 21 constants. BLANK's 99 is only the initial value in
     * getItemViewType, and every branch there overwrites it, so 99 is never returned.
     */
    private enum ChatItemType {

        ME_TEXT(0),
        OTHER_TEXT(1),
        ME_STICKER(2),
        OTHER_STICKER(3),
        ME_PICTURE(4),
        OTHER_PICTURE(5),
        ME_LANNOREX_GIF(6),
        OTHER_LANNOREX_GIF(7),
        ME_LANNOREX_STICKER(8),
        OTHER_LANNOREX_STICKER(9),
		ME_GIPHY_GIF(10),
		OTHER_GIPHY_GIF(11),
		ME_VIDEO(12),
		OTHER_VIDEO(13),
        ME_IMAGE(14),
        OTHER_IMAGE(15),
        SYSTEM_DATE(16),
        SYSTEM_MESSAGE(17),
		OTHER_NEWS(18),
        STRANGER_POPUP(19),

		BLANK(99);

        private final int value;

        ChatItemType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Counts all 21 constants, BLANK included, and gives getViewTypeCount.
         */
        public static int getNumberOfItems() {
            return ChatItemType.values().length;
        }

        /**
         * Linear search by numeric value; returns null when no constant has that value.
         */
        public static ChatItemType getEnum(int value) {
            for (ChatItemType v : values())
                if (v.getValue() == value) return v;
            return null;
        }
    }

    /**
     * Kind of content on an iconboard page. The enum object itself is stored under type in each
     * pager entry and cast back in instantiateItem.
     */
    private enum IconboardTabType {
        EMOJI,
        STICKER,
        IMAGE,
        LANNOREX_GIF,
        LANNOREX_STICKER,
        GIPHY
    }
	
	/**
	 * Length of the date bubble's slide, and the idle time before the bubble slides back up.
	 */
	private final static long DATE_BUBBLE_ANIMATION_DURATION	= 300;//ms
	private final static long DATE_BUBBLE_WAIT_DURATION			= 1000;//ms

	/**
	 * FEATURE_ACTION_MODE_OVERLAY must be requested before any content view is set, so the request
	 * comes before init, which calls setContentView.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);   
		requestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
		init();
	}
	
	/**
	 * Makes this the visible chat: it registers as instance, resets the panel, clears local
	 * notifications, subscribes to the push, acknowledgement and upload-error channels, redraws
	 * the title, reloads lines and attaches presence.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		instance = this;
		
		setKeyboardStatus(KeyboardStatus.NONE);
		LocalNotification.cancelLocalNotification(context);

		ServicePush.pubSubChat.subscribe(pubSubRunnableChat);
		ServicePush.pubSubChatAcknowledgment.subscribe(pubSubRunnableChatAcknowledgement);
		ServiceUploader.pubSubServiceUploaderError.subscribe(pubSubServerUploaderError);
		displayMenuBarTitle();
		
		// init sets isFullRefreshNeeded to true. The first resume after creation therefore
		// discards response and loads from scratch, with the bottom spinner and a jump to the last
		// line. Later resumes only append lines newer than the bottom item, with no spinner or
		// scroll.
		if (UtilsLocalStorage.getLocalStorageBoolean(context, "chat", "isFullRefreshNeeded", false)) {
			response = new JSONArray();
			refreshData(RefreshScrollType.FAST_SCROLL_TO_ITEM, RefreshProgressBarType.PROGRESS_BAR_BOTTOM);
			UtilsLocalStorage.setLocalStorageBoolean(context, "chat", "isFullRefreshNeeded", false);
		}
		else {
			refreshData(RefreshScrollType.NO_SCROLL, RefreshProgressBarType.NO_PROGRESS_BAR);
		}
		
		UtilsNewFeaturePopup.handleNewFeaturePopup(context);
		
		// Does nothing when a notifier already exists. onPause sets it to null, so each resume
		// attaches one.
		setPresenceListener();
	}

    /**
     * Undoes onResume's registrations so that no callbacks reach a paused screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        ServicePush.pubSubChat.unsubscribe(pubSubRunnableChat);
        ServicePush.pubSubChatAcknowledgment.unsubscribe(pubSubRunnableChatAcknowledgement);
        ServiceUploader.pubSubServiceUploaderError.unsubscribe(pubSubServerUploaderError);
        instance = null;
        if (this.presenceNotifier != null) {
            this.presenceNotifier.removeListeners();
            this.presenceNotifier = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * componentIconboard is created in prepareKeyboard during init and released here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        componentIconboard.destroy();
    }

    /**
     * Delegates to parseActivityResult, which handles picture, camera, video, preview-send and
     * voice results.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        parseActivityResult(context, requestCode, resultCode, data);
    }

    /**
     * Back closes the first open layer in this order: popup, selection mode, mention list, bottom
     * panel. When none is open it goes to the home screen.
     */
    @Override
    public void onBackPressed() {
        // A checkbox-options popup that is open when back is pressed is tracked as a cancelled
        // stranger popup.
        if (ComponentPopup.getInstance() instanceof ComponentPopupCheckboxOptions && ComponentPopup.isVisible()) {
            UtilsTracking.sendDBEvent("ui_action_InChatStrangerPopup", "Cancel", null);
        }
        if (ComponentPopup.isVisible()) {
            ComponentPopup componentPopup = ComponentPopup.getInstance();
            if (componentPopup instanceof ComponentPopupGeneral) {
                String currentTitle = ((ComponentPopupGeneral) componentPopup).getPopupTitle();
                // A general popup with an empty title is tracked as the delete-message popup. One
                // titled with the delayed phone-validation title gets its own Back events.
                if (currentTitle.equals("")) {
                    UtilsTracking.sendGAEvent(context, "ui_action_DeleteMsgPopup", "Cancel", "", 0L);
                } else if (currentTitle.equals(context.getResources().getString(R.string.phone_validation_delayed_popup_title))) {
                    UtilsTracking.sendGAEvent(context, "UI_Action_LateValidationPopup", "Back", "", 0L);
                    UtilsTracking.sendFBEvent(context, "LateValidationPopup_Back");
                    UtilsTracking.sendDBEvent("LateValidationPopup", "Back", null);
                }
            }
            ComponentPopup.hide();
        } else if (checkModeEnabled) {
            // Leaving selection mode also clears every isChecked flag and redraws the rows.
            setCheckModeEnabled(false);
            cancelAllCheckedItems();
            baseAdapter.notifyDataSetChanged();
        } else if (mentionListType != MentionListType.NONE) {
            setMentionListVisible(MentionListType.NONE);
        } else if (keyboardStatus != KeyboardStatus.NONE) {
            setKeyboardStatus(KeyboardStatus.NONE);
        } else {
            UtilsGoToActivity.goToActivityHome(context, 0, false);
        }
    }

    /**
     * Applies the panel state requested by the launch intent on the first focus gain after init,
     * then forgets it.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (strKeyboardStatus != null) {
            KeyboardStatus keyboardStatus = KeyboardStatus.getEnum(strKeyboardStatus);
            if (keyboardStatus != null) {
                setKeyboardStatus(keyboardStatus);
            }
            strKeyboardStatus = null;
        }
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);
    }
	

	/**
	 * Builds the screen once from onCreate. It binds views, reads the launch extras, wires
	 * listeners, prepares the panels and adapters, and marks a full refresh for the first
	 * onResume.
	 */
	public void init()
	{  
		this.context = this;
		setContentView(R.layout.activity_chat);

		layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
		layoutContainer = (RelativeLayout) findViewById(R.id.layoutContainer);
		customImageViewBg = (CustomImageView) findViewById(R.id.customImageViewBg);
		componentMenuBar = (ComponentMenuBar) findViewById(R.id.componentMenuBar);
		componentListView = (ComponentListView) findViewById(R.id.componentListView);
		layoutChat = (RelativeLayout) findViewById(R.id.layoutChat);
		layoutAddChat = (RelativeLayout) findViewById(R.id.layoutAddChat);
		componentEditText = (ComponentEditText) findViewById(R.id.componentEditText);
		imageViewSend = (ImageView) findViewById(R.id.imageViewSend);
		imageViewSearch = (ImageView) findViewById(R.id.imageViewSearch);
		layoutMentionLists = (RelativeLayout) findViewById(R.id.layoutMentionLists);
		componentMentionUsers = (ComponentMentionUsers) findViewById(R.id.componentMentionUsers);
		imageViewEmoji = (ImageView) findViewById(R.id.imageViewEmoji);
		imageViewKeyboard = (ImageView) findViewById(R.id.imageViewKeyboard);
		imageViewPaperClip = (ImageView) findViewById(R.id.imageViewPaperClip);
		imageViewAudio = (ImageView) findViewById(R.id.imageViewAudio);
		imageViewVoice = (ImageView) findViewById(R.id.imageViewVoice);
		layoutCopiedMessages = (RelativeLayout) findViewById(R.id.layoutCopiedMessages);
		textViewCopiedMessages = (TextView) findViewById(R.id.textViewCopiedMessages);
		layoutBlock = (RelativeLayout) findViewById(R.id.layoutBlock);
		textViewBlock = (TextView) findViewById(R.id.textViewBlock);
		layoutMediaButtons = (RelativeLayout) findViewById(R.id.layoutMediaButtons);
		layoutIconboardEmoji = (RelativeLayout) findViewById(R.id.layoutIconboardEmoji);
		componentTabsIconboardEmoji = (ComponentTabs) findViewById(R.id.componentTabsIconboardEmoji);
		customViewPagerIconboardEmoji = (CustomViewPager) findViewById(R.id.customViewPagerIconboardEmoji);
		layoutIconboardSearch = (RelativeLayout) findViewById(R.id.layoutIconboardSearch);
		componentTabsIconboardSearch = (ComponentTabs) findViewById(R.id.componentTabsIconboardSearch);
		customViewPagerIconboardSearch = (CustomViewPager) findViewById(R.id.customViewPagerIconboardSearch);
	    buttonMediaCamera = (ComponentMediaButtonItem) findViewById(R.id.buttonMediaCamera);
	    buttonMediaGallery = (ComponentMediaButtonItem) findViewById(R.id.buttonMediaGallery);
	    buttonMediaVideo = (ComponentMediaButtonItem) findViewById(R.id.buttonMediaVideo);
	    buttonMediaMusic = (ComponentMediaButtonItem) findViewById(R.id.buttonMediaMusic);
	    buttonMediaFile = (ComponentMediaButtonItem) findViewById(R.id.buttonMediaFile);
	    buttonMediaTags = (ComponentMediaButtonItem) findViewById(R.id.buttonMediaTags);
	    buttonMediaLocation = (ComponentMediaButtonItem) findViewById(R.id.buttonMediaLocation);
	    buttonMediaPoll = (ComponentMediaButtonItem) findViewById(R.id.buttonMediaPoll);
	    layoutDateBubbleContainer = (RelativeLayout) findViewById(R.id.layoutDateBubbleContainer);
	    layoutDateBubble = (RelativeLayout) findViewById(R.id.layoutDateBubble);
		textViewDateBubble = (TextView) findViewById(R.id.textViewDateBubble);

		// Layout helpers that keep the bottom input above the soft keyboard and account for the
		// status bar height.
		Utils.makeBottomLayoutFloatOverSoftKeyboard(context, layoutMain);
		Utils.fixStatusBarHeight(context, layoutMain);
		
		// The extra is absent for a chat that is still to be created. Presence is given the id
		// anyway, even when it is null.
		chatId = getIntent().getStringExtra("chatId");
		Presence.getInstance().setChatId(chatId);
    	
		// Users, chat type, name and icon are used only by refreshData, to create the chat when
		// chatId is missing.
		String strUsers = getIntent().getStringExtra("users");
		chatUsers = UtilsJSON.createJSONArray(strUsers);
		
		String strChatType = getIntent().getStringExtra("chatType");
    	chatType = DataAccessLayerChatCreate.ChatType.getEnum(strChatType);
		
		chatName = getIntent().getStringExtra("chatName");
		chatIcon = getIntent().getStringExtra("chatIcon");
		strKeyboardStatus = getIntent().getStringExtra("keyboardStatus");

		String strEmojiTabIndex = getIntent().getStringExtra("emojiTabIndex");
		emojiTabIndex = strEmojiTabIndex != null ? Integer.parseInt(strEmojiTabIndex) : 0;

		// A campaign extra is reported once to each tracker here. The first item sent later is
		// reported through trackCampaignSentItem.
		campaignOpened = getIntent().getStringExtra("campaignOpened");
		if (campaignOpened != null)
		{
			UtilsTracking.sendGAEvent(this, campaignOpened, "Opened", "", 1L);
			UtilsTracking.sendFCMEvent(this, campaignOpened, "Opened", "");
			UtilsTracking.sendFBEvent(context, campaignOpened + "_Opened");
			UtilsTracking.sendDBEvent(campaignOpened, "Opened", null);
		}
		
		// Per-instance state is reset here. serviceUploadCallbacks is static, so entries left by a
		// previous chat screen are dropped.
		serviceUploadCallbacks = new HashMap<String, Runnable>();
		sentStatusHashKeys = new JSONArray();
		unSentStatusHashKeys = new JSONArray();
		previousSentMessage = "";
		previousSubTitle = "";
		previousSubTitleVisibility = false;

		isOtherUserOnline = false;
	    
	    // All eight media buttons pass their media string to onClickMediaButton.
	    ComponentMediaButtonItem[] mediaButtons = {buttonMediaCamera, buttonMediaGallery, buttonMediaVideo, buttonMediaTags, buttonMediaFile, buttonMediaMusic, buttonMediaLocation, buttonMediaPoll};
	    for (int i = 0; i < mediaButtons.length; i++)
	    {
	    	mediaButtons[i].setOnActionListener(new ComponentMediaButtonItem.OnActionListener()
	    	{
				@Override
				public void onClick(String media) {
					onClickMediaButton(media);
				}
			});
	    }
	    
	    // File, music and location are shown disabled with a "soon" label. Their strings still
	    // reach onClickMediaButton, which only tracks them.
	    ComponentMediaButtonItem[] disabledMediaButtons = {buttonMediaFile, buttonMediaMusic, buttonMediaLocation};
	    for (int i = 0; i < disabledMediaButtons.length; i++)
	    {
	    	disabledMediaButtons[i].setDisabled();
	    	disabledMediaButtons[i].setText(getResources().getString(R.string.chat_media_button_soon));
	    }

	    // Starts outside selection mode, with no mention list, the copied-messages toast fully
	    // transparent and the block banner hidden.
	    setCheckModeEnabled(false);
	    setMentionListVisible(MentionListType.NONE);
	    layoutCopiedMessages.setAlpha(0.0f);
	    layoutBlock.setVisibility(View.GONE);
	    
	    // The bubble is parked above its container only after the views are measured, because the
	    // container height is unknown before then.
	    handlerDateBubble = new Handler();
	    dateBubbleState = DateBubbleState.IDLE;
		Utils.runOnUiThreadWhenViewReady(context, layoutDateBubble, new Runnable()
		{
			@Override
			public void run()
			{
				dateBubbleState = DateBubbleState.UP;
				layoutDateBubble.setTranslationY(-layoutDateBubbleContainer.getHeight());
			}
		});
	    
	    // prepareKeyboard creates componentIconboard, which setKeyboardStatus hides and shows, so
	    // it must run first. The initial paper clip matches what afterTextChangedEditText picks
	    // for an empty input.
	    prepareKeyboard();
		setKeyboardStatus(KeyboardStatus.NONE);
		setActionButtonType(ActionButtonType.PAPER_CLIP);
		
		imageViewSend.setOnClickListener(new View.OnClickListener()
		{  
			@Override 
			public void onClick(View v) { 
				onClickButtonSend();
			}
		});
		
		// A long press on send, like a tap on the search icon, opens the search panel with the
		// current or previous text instead of sending.
		imageViewSend.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v) {
				onLongClickButtonSend();
				return true;
			}
		});
		
		imageViewSearch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				onLongClickButtonSend();
			}
		});
		
		// Each edit updates the action button and the mention list, then the typing state sent
		// through Presence.
		componentEditText.addTextChangedListener(new TextWatcher()
		{
		  // isTyping is shared by the UI thread and by the Timer thread that resets it.
		  boolean isTyping = false;
		  private Timer typingTimer = new Timer();

		  @Override
		  public void beforeTextChanged(CharSequence s, int start, int count, int after)
		  {
			  // not needed for now
		  }

		  @Override
		  public void onTextChanged(CharSequence s, int start, int before, int count)
		  {
			  // not needed for now
		  }

		  @Override
		  public void afterTextChanged(Editable s) {
			  afterTextChangedEditText(true);
			  handleIsTypingEvent(s);
			  
		  }
		  
		  // Sends typing true only when changing from idle, so a burst of keystrokes sends one
		  // event, and clearing the input sends false at once. Any other edit restarts a 5000 ms
		  // timer whose expiry sends false from the Timer's own thread. A cancelled
		  // java.util.Timer cannot schedule again, so a new instance is made each time.
		  private void handleIsTypingEvent(Editable s) {
			  if (s.toString().length() == 0)
			  {
				   isTyping = false;
					sendTypingEvent(isTyping);

			  } else
			  {
				  if (!isTyping)
				  {
					  isTyping = true;
						sendTypingEvent(isTyping);
				  }

				   // typing stops after 5s without further input
				   typingTimer.cancel();
				   typingTimer = new Timer();
				   typingTimer.schedule(new TimerTask()
					{
						@Override
						public void run() {
							isTyping = false;
							sendTypingEvent(isTyping);
						}
					}, 5000);
			  }
		  }
		});
		

		componentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean status = false;

				// IME_NULL covers the Enter key. Both it and Done send the message, and returning
				// true consumes the action.
				if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_NULL))
				{
					onClickButtonSend();
					status = true;
				}
				
				return status;
			}
		});
		
		// Touching the input while any iconboard panel is open switches to the soft keyboard.
		// Returning false lets the input handle the touch normally.
		componentEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if ((layoutIconboardEmoji.getVisibility() == View.VISIBLE) ||
					(layoutIconboardSearch.getVisibility() == View.VISIBLE) ||
					(layoutMediaButtons.getVisibility() == View.VISIBLE)) {
					setKeyboardStatus(KeyboardStatus.KEYBOARD);
				}
				return false;
			}
		});
		
		// Back pressed inside the input first closes an open mention list. Returning false lets
		// the normal back handling run.
		componentEditText.setOnActionListener(new ComponentEditText.OnActionListener() {
			@Override
			public boolean onBackClicked() {
				boolean isHandled = false;
				if (mentionListType != MentionListType.NONE) {
					setMentionListVisible(MentionListType.NONE);
					isHandled = true;
				}
				return isHandled;
			}
			
			@Override
			public void onClickLink(String matchString, String replaceString, int replaceStart, int replaceEnd, String regex) {
			}
		});

		imageViewEmoji.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setKeyboardStatus(KeyboardStatus.ICONBOARD_EMOJI);
				UtilsTracking.sendGAEvent(context, "ui_action_UserChat", "StickerAndEmojiesIcon", "", 0);
			}

		});
		imageViewKeyboard.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				onClickImageViewKeyboard();
				UtilsTracking.sendGAEvent(context, "ui_action_UserChat", "keyboardIcon", "", 0);
			}
		});
	
		imageViewPaperClip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickImageViewPaperClip();
			}

		});

		imageViewAudio.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickImageViewAddAudio();
			}

		});
		
		imageViewVoice.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				onClickImageViewVoice();
			}
		});
		
		componentMentionUsers.setOnActionListener(new ComponentMentionUsers.OnActionListener() {
			@Override
			public void onClickUser(String userId) {
				onClickUserFromList(userId);
			}
		});
		
		// Pub-sub callbacks forward to the handlers further down. They are kept in fields so
		// onPause can unsubscribe the same instances.
		pubSubRunnableChat = new PubSubRunnable()
		{
			@Override
			public void run(Object arg)
			{
				onPubSubRunnableChat(arg);
			}
		};
		
		pubSubRunnableChatAcknowledgement = new PubSubRunnable()
		{
			@Override
			public void run(Object arg)
			{
				onPubSubRunnableChatAcknowledgement(arg);
			}
		};
		
		pubSubServerUploaderError = new PubSubRunnable()
		{
			@Override
			public void run(Object arg)
			{
				onPubSubRunnableUploadError(arg);
			}
		};
		
		// The emoji and search entry arrays are built before the pager adapters that read them.
		prepareMenuBar();
		prepareChatBgImage();
		checkSharesFromExternalApp();

		prepareAdapterIconboardEmojiData();
		prepareAdapterIconboardSearchData();
		prepareAdapterIconboardEmoji();
		prepareAdapterIconboardSearch();
		prepareAdapterChats();

		// Makes the first onResume rebuild response from scratch.
		UtilsLocalStorage.setLocalStorageBoolean(context, "chat", "isFullRefreshNeeded", true);

		// Sends a notification quick reply, if any, after all the views and state above exist.
		autoReplyMessage();
	}

	// Sends a quick reply typed into the notification's remote input, if any
	public void autoReplyMessage()
	{
		// RemoteInput results are null when the activity was not started from the reply action,
		// and then nothing is sent. The reply takes the same local-then-remote path as a typed
		// text message, keyed by a hash of chatId and the current milliseconds.
		Intent intent = getIntent();
		Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);

		if (remoteInput != null)
		{
			String replyString = remoteInput.getCharSequence(KEY_TEXT_REPLY).toString();
			
			JSONObject media = new JSONObject();
			UtilsJSON.JSONObjectPut(media, "type", "text");
			
			String currentDate = String.valueOf(System.currentTimeMillis());
			String hashKey = getHashKey(chatId, currentDate);
			
			sendMessageToLocal(hashKey, replyString, media, currentDate);
			sendMessageToRemote(hashKey, replyString, media, currentDate);
			
			String gaEvent = "ui_action_Send";
			String uiAction = "QuickReply";
			UtilsTracking.sendGAEvent(context, gaEvent, uiAction, "", 0);
			
			Pushwoosh.updatePushwooshFirstMessageTag(context);
		}

	}

    /**
     * Menu bar buttons are dispatched by id: menu opens the group popup, and copy and delete serve
     * selection mode. Tapping the avatar and tapping the title area both run onClickMenuBarIcon.
     */
    private void prepareMenuBar() {
        componentMenuBar.setOnActionListenerButtons(new ComponentMenuBar.OnActionListenerButtons() {
            @Override
            public void onClickButton(String id) {
                if (id.equals("menu")) {
                    onClickMenuBarButtonMenu();
                } else if (id.equals("copy")) {
                    onClickMenuBarButtonCopy();
                } else if (id.equals("delete")) {
                    onClickMenuBarButtonDelete();
                }
            }
        });
        componentMenuBar.getIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickMenuBarIcon();
            }
        });
        componentMenuBar.getTitleContainer().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMenuBarIcon();
            }
        });
    }

    /**
     * Reads the wallpaper setting, defaulting to Ramadan when it is unset. Default clears the
     * image and the other two known names set a drawable. Any other value leaves the layout's
     * image unchanged.
     */
    private void prepareChatBgImage() {
        String wallpaperName = UtilsLocalStorage.getLocalStorageString(context, "settings", "wallpaperName", "Ramadan");
        if (wallpaperName.equals("Default")) {
            customImageViewBg.setImageDrawable(null);
        } else if (wallpaperName.equals("Ramadan")) {
            customImageViewBg.setImageResource(R.drawable.sila_wall_ramadan);
        } else if (wallpaperName.equals("Sila pattern")) {
            customImageViewBg.setImageResource(R.drawable.sila_wall_silapattern);
        }
    }

    /**
     * Moves the emoji, search and media panels out of the layout into the floating iconboard
     * container. It then watches the list's layout to track the soft keyboard: a list bottom below
     * the largest bottom seen means the keyboard opened, and a return to that largest bottom means
     * it closed.
     */
    private void prepareKeyboard() {
        componentIconboard = new ComponentIconboard(context);
        componentIconboard.set(layoutMain, 0, 0, 0, 0);
        ((ViewGroup) layoutIconboardEmoji.getParent()).removeView(layoutIconboardEmoji);
        ((ViewGroup) layoutIconboardSearch.getParent()).removeView(layoutIconboardSearch);
        ((ViewGroup) layoutMediaButtons.getParent()).removeView(layoutMediaButtons);
        componentIconboard.getLayoutMain().addView(layoutIconboardEmoji);
        componentIconboard.getLayoutMain().addView(layoutIconboardSearch);
        componentIconboard.getLayoutMain().addView(layoutMediaButtons);
        componentListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The tag keeps the largest bottom seen, i.e. the bottom with no keyboard shown
                if (componentListView.getTag() == null) {
                    componentListView.setTag(0);
                }
                componentListView.setTag(Math.max(bottom, (int) componentListView.getTag()));
                int screenBottom = (int) componentListView.getTag();
                // Only real changes of the bottom matter. Back at the full bottom means the
                // keyboard closed, so the state becomes NONE; a smaller bottom means it opened.
                if (bottom != oldBottom) {
                    if (bottom == screenBottom) {
                        setKeyboardStatus(KeyboardStatus.NONE);
                    } else if (bottom < screenBottom) {
                        // Posted so that layoutChat's visible rect reflects the new layout. The
                        // iconboard starts right below layoutChat and takes the remaining screen
                        // height. For a rect at top 900 with height 120 on a 1920-pixel screen, it
                        // starts at 1020 and is 900 tall.
                        layoutMain.post(new Runnable() {
                            @Override
                            public void run() {
                                Rect rect = new Rect();
                                layoutChat.getGlobalVisibleRect(rect);
                                int marginTop = rect.top + rect.height();
                                int height = UtilsScreen.getScreenSize(context).heightPixels - rect.top - rect.height();
                                componentIconboard.set(layoutMain, 0, marginTop, ViewGroup.LayoutParams.MATCH_PARENT, height);
                            }
                        });
                        // Opening the keyboard from NONE is recorded as KEYBOARD, unless the input
                        // is hidden because sending was blocked.
                        if (keyboardStatus == KeyboardStatus.NONE && componentEditText.getVisibility() == View.VISIBLE) {
                            setKeyboardStatus(KeyboardStatus.KEYBOARD);
                        }
                        // If the list was scrolled to its end before it shrank, it jumps to the
                        // last row so the newest message stays visible above the keyboard.
                        if (componentListView.getListView().getScrollOffsetBottom() + bottom >= componentListView.getListView().getScrollRange()) {
                            componentListView.getListView().setSelection(componentListView.getListView().getCount() - 1);
                        }
                    }

                }
            }
        });
    }

    /**
     * Sets up the chat list: a spinner footer for bottom loads, a load-more header that triggers a
     * refresh of older lines, and the adapter over response. Scroll callbacks only drive the date
     * bubble.
     */
    private void prepareAdapterChats() {
        progressBarFooter = new ComponentListViewLoading(context);
        componentListView.addViewFooter(progressBarFooter);
        componentChatLoadMore = new ComponentChatLoadMore(context);
        componentListView.addViewHeader(componentChatLoadMore);
        // Pull-to-refresh at the top is off. Older lines load only through the header button,
        // which stays hidden until updateLoadMoreButtonVisibility finds older lines.
        componentListView.setRefreshingTopEnabled(false);
        componentChatLoadMore.setVisible(false);
        componentChatLoadMore.setOnActionListener(new ComponentChatLoadMore.OnActionListener() {
            @Override
            public void onClick() {
                refreshData(RefreshScrollType.NO_SCROLL, RefreshProgressBarType.PROGRESS_BAR_TOP);
            }

            @Override
            public void onLongClick() {
            }
        });
        promise = null;
        response = new JSONArray();
        baseAdapter = new BaseAdapter() {
            @Override
            public int getViewTypeCount() {
                return ChatItemType.getNumberOfItems();
            }

            // Picks the row type from media.type and the sender. System dates, system messages and
            // the stranger line are checked first; other lines are split into own and other by
            // comparing userId with Globals.userId. news exists only for other users, and an
            // unknown type falls back to the text row of that side.
            @Override
            public int getItemViewType(int position) {
                int viewType = ChatItemType.BLANK.getValue();
                JSONObject itemData = response.optJSONObject(position);
                String userId = itemData.optString("userId");
                // media may be stored as a JSON string or as an object. optString yields its text
                // either way, which is parsed here, with {} when media is missing.
                JSONObject media = UtilsJSON.createJSONObject(itemData.optString("media", "{}"));
                String type = media.optString("type", "");
                if (type.equals("systemDate")) {
                    viewType = ChatItemType.SYSTEM_DATE.getValue();
                } else if (type.equals("systemMessage")) {
                    viewType = ChatItemType.SYSTEM_MESSAGE.getValue();
                } else if (type.equals("strangerPopup")) {
                    viewType = ChatItemType.STRANGER_POPUP.getValue();
                } else if (Globals.userId.equals(userId)) {
                    if (type.equals("picture")) {
                        viewType = ChatItemType.ME_PICTURE.getValue();
                    } else if (type.equals("video")) {
                        viewType = ChatItemType.ME_VIDEO.getValue();
                    } else if (type.equals("lannorexGif")) {
                        viewType = ChatItemType.ME_LANNOREX_GIF.getValue();
                    } else if (type.equals("lannorexSticker")) {
                        viewType = ChatItemType.ME_LANNOREX_STICKER.getValue();
                    } else if (type.equals("giphyGif")) {
                        viewType = ChatItemType.ME_GIPHY_GIF.getValue();
                    } else if (type.equals("image")) {
                        viewType = ChatItemType.ME_IMAGE.getValue();
                    } else if (type.equals("sticker")) {
                        viewType = ChatItemType.ME_STICKER.getValue();
                    } else if (type.equals("text")) {
                        viewType = ChatItemType.ME_TEXT.getValue();
                    } else {
                        viewType = ChatItemType.ME_TEXT.getValue();
                    }
                } else {
                    if (type.equals("news")) {
                        viewType = ChatItemType.OTHER_NEWS.getValue();
                    } else if (type.equals("picture")) {
                        viewType = ChatItemType.OTHER_PICTURE.getValue();
                    } else if (type.equals("video")) {
                        viewType = ChatItemType.OTHER_VIDEO.getValue();
                    } else if (type.equals("lannorexGif")) {
                        viewType = ChatItemType.OTHER_LANNOREX_GIF.getValue();
                    } else if (type.equals("lannorexSticker")) {
                        viewType = ChatItemType.OTHER_LANNOREX_STICKER.getValue();
                    } else if (type.equals("giphyGif")) {
                        viewType = ChatItemType.OTHER_GIPHY_GIF.getValue();
                    } else if (type.equals("image")) {
                        viewType = ChatItemType.OTHER_IMAGE.getValue();
                    } else if (type.equals("sticker")) {
                        viewType = ChatItemType.OTHER_STICKER.getValue();
                    } else if (type.equals("text")) {
                        viewType = ChatItemType.OTHER_TEXT.getValue();
                    } else {
                        viewType = ChatItemType.OTHER_TEXT.getValue();
                    }
                }
                return viewType;
            }

            @Override
            public int getCount() {
                return response.length();
            }

            @Override
            public Object getItem(int i) {
                return response.opt(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            // A component is built only when no recycled view is passed in. ListView hands back
            // only views made for the same view type, so the component class matches. Each new
            // component gets a listener that forwards taps, long presses and retries with the item
            // data it passes.
            @Override
            public View getView(int position, View view, ViewGroup viewGroup) {
                // A recycled loading or blank view is replaced by a new blank row, and no data is
                // bound.
                if (view instanceof ComponentListViewLoading || view instanceof ComponentListViewBlank) {
                    view = new ComponentListViewBlank(viewGroup.getContext());
                } else {
                    if (view == null) {
                        int viewType = getItemViewType(position);
                        ChatItemType chatItemType = ChatItemType.getEnum(viewType);
                        switch (chatItemType) {
                            case ME_TEXT:
                                view = new ComponentChatMeText(viewGroup.getContext());
                                break;
                            case OTHER_TEXT:
                                view = new ComponentChatOtherText(viewGroup.getContext());
                                break;
                            case ME_STICKER:
                                view = new ComponentChatMeSticker(viewGroup.getContext());
                                break;
                            case OTHER_STICKER:
                                view = new ComponentChatOtherSticker(viewGroup.getContext());
                                break;
                            case ME_PICTURE:
                                view = new ComponentChatMePicture(viewGroup.getContext());
                                break;
                            case OTHER_PICTURE:
                                view = new ComponentChatOtherPicture(viewGroup.getContext());
                                break;
                            case ME_LANNOREX_GIF:
                                view = new ComponentChatMeLannorexGif(viewGroup.getContext());
                                break;
                            case OTHER_LANNOREX_GIF:
                                view = new ComponentChatOtherLannorexGif(viewGroup.getContext());
                                break;
                            case ME_LANNOREX_STICKER:
                                // Lannorex stickers reuse the plain sticker components. They have
                                // their own view types but share the sticker layout.
                                view = new ComponentChatMeSticker(viewGroup.getContext());
                                break;
                            case OTHER_LANNOREX_STICKER:
                                view = new ComponentChatOtherSticker(viewGroup.getContext());
                                break;
                            case ME_GIPHY_GIF:
                                view = new ComponentChatMeGiphyGif(viewGroup.getContext());
                                break;
                            case OTHER_GIPHY_GIF:
                                view = new ComponentChatOtherGiphyGif(viewGroup.getContext());
                                break;
                            case ME_VIDEO:
                                view = new ComponentChatMeVideo(viewGroup.getContext());
                                break;
                            case OTHER_VIDEO:
                                view = new ComponentChatOtherVideo(viewGroup.getContext());
                                break;
                            case ME_IMAGE:
                                view = new ComponentChatMeImage(viewGroup.getContext());
                                break;
                            case OTHER_IMAGE:
                                view = new ComponentChatOtherImage(viewGroup.getContext());
                                break;
                            case OTHER_NEWS:
                                view = new ComponentChatOtherNews(viewGroup.getContext());
                                break;
                            case STRANGER_POPUP:
                                view = new ComponentChatStrangerChoice(viewGroup.getContext());
                                // The stranger row gets its message text and this activity as
                                // click listener only when it is created.
                                prepareStrangerPopup(view);
                                break;
                            case SYSTEM_DATE:
                                view = new ComponentChatSystemDate(viewGroup.getContext());
                                break;
                            case SYSTEM_MESSAGE:
                                view = new ComponentChatSystemMessage(viewGroup.getContext());
                                break;
                            case BLANK:
                                view = new ComponentListViewBlank(viewGroup.getContext());
                                break;
                        }
                        ((ComponentListViewDataItem) view).setOnActionListener(new ComponentListViewDataItem.OnActionListener() {
                            @Override
                            public void onClick(JSONObject itemData) {
                                onClickMessage(itemData);
                            }

                            @Override
                            public void onLongClick(JSONObject itemData) {
                                onLongClickMessage(itemData);
                            }

                            @Override
                            public void onClickRetry(JSONObject itemData) {
                                onRetryMessage(itemData);
                            }
                        });
                    }
                    JSONObject dataItem = response.optJSONObject(position);
                    // isDescendant is written into the line before it is bound.
                    setDescendant(response, position);
                    ComponentListViewDataItem componentListViewDataItem = (ComponentListViewDataItem) view;
                    // Reset first, because a recycled component still holds the previous line's
                    // state.
                    componentListViewDataItem.resetItemData();
                    componentListViewDataItem.setItemData(dataItem);
                }
                return view;
            }
        };
        componentListView.setAdapter(baseAdapter);
        componentListView.setOnActionListener(new ComponentListView.OnActionListener() {
            @Override
            public void onScrollStart() {
            }

            @Override
            public void onScrollStop() {
            }

            @Override
            public void onScrollReachedTop() {
            }

            @Override
            public void onScrollReachedBottom() {
            }

            @Override
            public void onRefreshTop() {
            }

            // Both scroll movement and scroll-state changes re-evaluate the date bubble.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int scrollOffsetTop, int scrollExtent, int scrollRange, int scrollOffsetBottom, int scrollDirection) {
                showDateBubble();
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                showDateBubble();
            }
        });
    }


    /**
     * Fills the stranger row with the other private-chat user's first name in the localized
     * message. It reads that user from the cache and relies on the chat being cached with at least
     * two users.
     */
    private void prepareStrangerPopup(View view) {
        String userUserId = getPrivateMessageOtherUserId();
        JSONObject userData = DataAccessLayerUsers.getDataFromCache(userUserId);
        String userFirstName = userData.optString("firstName");

        view.setOnClickListener(this);
        TextView message = (TextView) view.findViewById(R.id.textView_message);
        String messageText = getResources().getString(R.string.chat_stranger_user_chat_option_message);
        message.setText(String.format(messageText, userFirstName));
    }

    /**
     * Builds responseEmoji from the single emoji tab of getEmojis, then one tab per sticker group
     * from the settings, each tagged with its tab type. Tab 0 is therefore the emojis and tab 1
     * the first sticker group, which prepareAdapterIconboardEmoji badges.
     */
    private void prepareAdapterIconboardEmojiData() {
        JSONArray emojisArray = this.getEmojis();
        for (int i = 0; i < emojisArray.length(); i++) {
            JSONObject item = emojisArray.optJSONObject(i);
            UtilsJSON.JSONObjectPut(item, "type", IconboardTabType.EMOJI);
        }
        JSONArray stickerArray = DataAccessLayerSettings.getStickers();
        for (int i = 0; i < stickerArray.length(); i++) {
            JSONObject item = stickerArray.optJSONObject(i);
            UtilsJSON.JSONObjectPut(item, "type", IconboardTabType.STICKER);
        }
        this.responseEmoji = UtilsJSON.JSONArrayConcatenate(emojisArray, stickerArray);
    }

    /**
     * Entries are added in the order lannorexGifs (0), lannorexStickers (1), giphy (2), then one
     * image search per provider of the settings, which fixes both tab order and pager positions.
     * "view" starts as null and is set only while the page exists.
     * "status" starts empty, which shows neither the loading indicator nor the no-results message.
     */
    private void prepareAdapterIconboardSearchData() {
        this.responseSearch = new JSONArray();

        this.responseSearch.put(UtilsJSON.createJSONObjectFromList(
            "name", "lannorexGifs",
            "type", IconboardTabType.LANNOREX_GIF,
            "title", this.getResources().getString(R.string.chat_tabs_lannorex_gif),
            "images", new JSONArray(),
            "view", null,
            "status", ""
        ));
        this.responseSearch.put(UtilsJSON.createJSONObjectFromList(
            "name", "lannorexStickers",
            "type", IconboardTabType.LANNOREX_STICKER,
            "title", this.getResources().getString(R.string.chat_tabs_lannorex_sticker),
            "images", new JSONArray(),
            "view", null,
            "status", ""
        ));
        this.responseSearch.put(UtilsJSON.createJSONObjectFromList(
            "name", "giphy",
            "type", IconboardTabType.GIPHY,
            "title", this.getResources().getString(R.string.chat_tabs_giphy),
            "images", new JSONArray(),
            "view", null,
            "status", ""
        ));
        JSONArray searchImages = DataAccessLayerSettings.getSearchImages();
        for (int i = 0; i < searchImages.length(); i++) {
            this.responseSearch.put(UtilsJSON.createJSONObjectFromList(
                "name", searchImages.optJSONObject(i).optString("name"),
                "type", IconboardTabType.IMAGE,
                "title", searchImages.optJSONObject(i).optString("title"),
                "images", new JSONArray(),
                "view", null,
                "status", ""
            ));
        }
    }

    /**
     * Rebuilds the emoji tabs from responseEmoji while no listener is attached, then makes tabs
     * and pager follow each other. Pages are created on demand: instantiateItem stores a page in
     * its entry under view, and destroyItem clears it.
     */
    private void prepareAdapterIconboardEmoji() {
        this.componentTabsIconboardEmoji.removeAllTabs();
        this.componentTabsIconboardEmoji.setOnActionListener(null);
        for (int i = 0; i < this.responseEmoji.length(); i++) {
            String title = this.responseEmoji.optJSONObject(i).optString("title");
            this.componentTabsIconboardEmoji.addTab(title);
        }
        // Badges tab 1, the first sticker group after the emoji tab.
        this.componentTabsIconboardEmoji.setBadgeVisible(1, true);

        this.componentTabsIconboardEmoji.setOnActionListener(new ComponentTabs.OnActionListener() {
            @Override
            public void onSelectionChanged(int position) {
                // A tab selection scrolls the pager, and the entry's name is tracked.
                ActivityChat.this.customViewPagerIconboardEmoji.setCurrentItem(position, true);

                String type = ActivityChat.this.responseEmoji.optJSONObject(position).optString("name");
                UtilsTracking.sendGAEvent(ActivityChat.this.context, "ui_action_UserChat_Emojis", "ClickOnTabs", type, 0L);
                UtilsTracking.sendFBEvent(ActivityChat.this.context, "StickerTab_" + type);
                UtilsTracking.sendDBEvent("StickerTab", type, null);
            }
        });

        this.pagerAdapterEmoji = new PagerAdapter() {
            @Override
            public int getCount() {
                return ActivityChat.this.responseEmoji.length();
            }
            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Pages are the views themselves, so the key object is compared by identity.
                return view == (View) object;
            }
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Clearing the view reference marks the page as gone, so later updates skip a
                // detached view.
                UtilsJSON.JSONObjectPut(ActivityChat.this.responseEmoji.optJSONObject(position), "view", null);
                container.removeView((View) object);
            }
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = null;
                JSONObject itemData = ActivityChat.this.responseEmoji.optJSONObject(position);
                JSONArray images = itemData.optJSONArray("images");
                String title = itemData.optString("title");
                final IconboardTabType type = (IconboardTabType) itemData.opt("type");
                String status = itemData.optString("status");

                // Only EMOJI and STICKER entries exist in this pager; any other type leaves view
                // null.
                switch (type) {
                    case EMOJI: {
                        ComponentIconboardEmojis componentTabEmojis = new ComponentIconboardEmojis(ActivityChat.this.context);
                        componentTabEmojis.resetItemData();
                        componentTabEmojis.setItemData(itemData);
                        componentTabEmojis.isShowLoading(false);
                        componentTabEmojis.setOnActionListener(new ComponentListViewDataItem.OnActionListener() {
                            @Override
                            public void onClick(JSONObject itemData) {
                                // The emoji grid also holds a backspace cell, which deletes a
                                // character instead of inserting one.
                                if (UtilsJSON.JSONObjectOptString(itemData, "", "action").equals("backspace")) {
                                    ActivityChat.this.onClickBackspace();
                                } else {
                                    ActivityChat.this.onClickEmojiItem(itemData);

                                    String category = itemData.optString("category", "");
                                    String unicode = itemData.optString("unicode", "");
                                    UtilsTracking.sendGAEvent(ActivityChat.this.context, "ui_action_UserChat_Emojis", "AddEmoji", category + "_" + unicode, 0L);
                                    UtilsTracking.sendFBEvent(ActivityChat.this.context, "AddEmoji_" + category + "_" + unicode);
                                    UtilsTracking.sendDBEvent("AddEmoji", category + "_" + unicode, null);
                                    trackCampaignSentItem("Emoji");
                                }
                            }
                            @Override
                            public void onLongClick(JSONObject itemData) {
                            }
                            @Override
                            public void onClickRetry(JSONObject itemData) {
                            }
                        });
                        view = componentTabEmojis;
                        break;
                    }
                    case STICKER: {
                        ComponentIconboardStickers componentTabStickers = new ComponentIconboardStickers(ActivityChat.this.context);
                        componentTabStickers.resetItemData();
                        componentTabStickers.setItemData(itemData);
                        componentTabStickers.isShowLoading(false);
                        componentTabStickers.isShowNoResultsFoundMessage(false);
                        componentTabStickers.setOnActionListener(new ComponentListViewDataItem.OnActionListener() {
                            @Override
                            public void onClick(JSONObject itemData) {
                                // Picking a sticker clears the input, returns to the keyboard and
                                // sends the sticker as its own message.
                                ActivityChat.this.componentEditText.setText("");
                                ActivityChat.this.setKeyboardStatus(KeyboardStatus.KEYBOARD);
                                ActivityChat.this.onClickStickerItem(itemData);

                                String urlDigits = itemData.optString("url", "");
                                // type is always STICKER in this pager, so the action is
                                // SendSticker and the campaign label is Sticker.
                                String action = (type == IconboardTabType.STICKER ? "SendSticker" : "SendLannorexSticker");
                                UtilsTracking.sendGAEvent(ActivityChat.this.context, "ui_action_Send", action, urlDigits, 0L);
                                UtilsTracking.sendFBEvent(ActivityChat.this.context, action);
                                UtilsTracking.sendDBEvent(action, "", null);
                                trackCampaignSentItem((type == IconboardTabType.STICKER ? "Sticker" : "LannorexSticker"));
                            }
                            @Override
                            public void onLongClick(JSONObject itemData) {
                            }
                            @Override
                            public void onClickRetry(JSONObject itemData) {
                            }
                        });
                        view = componentTabStickers;
                        break;
                    }
                    default:
                        break;
                }
                // The entry keeps the live page so data updates can reach it. It is added at index
                // 0 because ViewPager positions its pages itself.
                UtilsJSON.JSONObjectPut(ActivityChat.this.responseEmoji.optJSONObject(position), "view", view);
                container.addView(view, 0);
                return view;
            }
        };
        this.customViewPagerIconboardEmoji.setAdapter(this.pagerAdapterEmoji);
        // Up to three pages on each side of the current one stay alive.
        this.customViewPagerIconboardEmoji.setOffscreenPageLimit(3);
        this.customViewPagerIconboardEmoji.clearOnPageChangeListeners();
        this.customViewPagerIconboardEmoji.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            @Override
            public void onPageSelected(int position) {
                // Swiping the pager keeps the tab strip in step.
                ActivityChat.this.componentTabsIconboardEmoji.setSelectedTab(position, true);
            }
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    int currentPosition = ActivityChat.this.customViewPagerIconboardEmoji.getCurrentItem();
                }
            }
        });
        // Opens on the tab requested by the launch extra, without animation.
        this.componentTabsIconboardEmoji.setSelectedTab(this.emojiTabIndex, false);
    }

    /**
     * Rebuilds the search tabs and pager over responseSearch. It runs when the search panel opens
     * and when switching back to the keyboard, so pages are recreated from each entry's current
     * images and status. Each page shows its spinner for status loading and its no-results message
     * for noResults.
     */
    private void prepareAdapterIconboardSearch() {
        this.componentTabsIconboardSearch.removeAllTabs();
        this.componentTabsIconboardSearch.setOnActionListener(null);
        for (int i = 0; i < this.responseSearch.length(); i++) {
            String title = this.responseSearch.optJSONObject(i).optString("title");
            this.componentTabsIconboardSearch.addTab(title);
        }
        this.componentTabsIconboardSearch.setOnActionListener(new ComponentTabs.OnActionListener() {
            @Override
            public void onSelectionChanged(int position) {
                ActivityChat.this.customViewPagerIconboardSearch.setCurrentItem(position, true);

                String type = ActivityChat.this.responseSearch.optJSONObject(position).optString("name");
                UtilsTracking.sendGAEvent(ActivityChat.this.context, "ui_action_UserChatLannorex", "ClickOnTabs", type, 0L);
            }
        });
        // Tab 0 is selected before the new adapter is set, matching the pager's first page.
        this.componentTabsIconboardSearch.setSelectedTab(0, false);

        this.pagerAdapterSearch = new PagerAdapter() {
            @Override
            public int getCount() {
                return ActivityChat.this.responseSearch.length();
            }
            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == (View) object;
            }
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                UtilsJSON.JSONObjectPut(ActivityChat.this.responseSearch.optJSONObject(position), "view", null);
                container.removeView((View) object);
            }
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = null;
                JSONObject itemData = ActivityChat.this.responseSearch.optJSONObject(position);
                JSONArray images = itemData.optJSONArray("images");
                String title = itemData.optString("title");
                final IconboardTabType type = (IconboardTabType) itemData.opt("type");
                String status = itemData.optString("status");

                switch (type) {
                    case LANNOREX_GIF: {
                        ComponentIconboardLannorexGifs componentTabGifs = new ComponentIconboardLannorexGifs(ActivityChat.this.context);
                        componentTabGifs.resetItemData();
                        componentTabGifs.setItemData(itemData);
                        // An empty status shows the entry's images, or nothing when there are
                        // none.
                        componentTabGifs.isShowLoading(status.equals("loading"));
                        componentTabGifs.isShowNoResultsFoundMessage(status.equals("noResults"));
                        componentTabGifs.setOnActionListener(new ComponentListViewDataItem.OnActionListener() {
                            @Override
                            public void onClick(JSONObject itemData) {
                                // Picking a GIF clears the input and sends the GIF as its own
                                // message; the search text travels in the item's text.
                                ActivityChat.this.componentEditText.setText("");
                                ActivityChat.this.setKeyboardStatus(KeyboardStatus.KEYBOARD);
                                ActivityChat.this.onClickLannorexGifItem(itemData);

                                String urlDigits = itemData.optString("url", "");
                                UtilsTracking.sendGAEvent(ActivityChat.this.context, "ui_action_Send", "SendLannorexGif", urlDigits, 0L);
                                UtilsTracking.sendFBEvent(ActivityChat.this.context, "SendLannorexGif");
                                UtilsTracking.sendDBEvent("SendLannorexGif", "", null);
                                trackCampaignSentItem("LannorexGif");
                            }
                            @Override
                            public void onLongClick(JSONObject itemData) {
                            }
                            @Override
                            public void onClickRetry(JSONObject itemData) {
                            }
                        });
                        view = componentTabGifs;
                        break;
                    }
                    case LANNOREX_STICKER: {
                        ComponentIconboardStickers componentTabStickers = new ComponentIconboardStickers(ActivityChat.this.context);
                        componentTabStickers.resetItemData();
                        componentTabStickers.setItemData(itemData);
                        componentTabStickers.isShowLoading(status.equals("loading"));
                        componentTabStickers.isShowNoResultsFoundMessage(status.equals("noResults"));
                        componentTabStickers.setOnActionListener(new ComponentListViewDataItem.OnActionListener() {
                            @Override
                            public void onClickRetry(JSONObject itemData) {
                            }
                            @Override
                            public void onClick(JSONObject itemData) {
                                ActivityChat.this.componentEditText.setText("");
                                ActivityChat.this.setKeyboardStatus(KeyboardStatus.KEYBOARD);
                                ActivityChat.this.onClickLannorexStickerItem(itemData);

                                String urlDigits = itemData.optString("url", "");
                                // In this case type is LANNOREX_STICKER, so the action is always
                                // "SendLannorexSticker" and the campaign label is "LannorexSticker".
                                String action = (type == IconboardTabType.STICKER ? "SendSticker" : "SendLannorexSticker");
                                UtilsTracking.sendGAEvent(ActivityChat.this.context, "ui_action_Send", action, urlDigits, 0L);
                                UtilsTracking.sendFBEvent(ActivityChat.this.context, action);
                                UtilsTracking.sendDBEvent(action, "", null);
                                trackCampaignSentItem((type == IconboardTabType.STICKER ? "Sticker" : "LannorexSticker"));
                            }
                            @Override
                            public void onLongClick(JSONObject itemData){
                            }
                        });
                        view = componentTabStickers;
                        break;
                    }
                    case GIPHY: {
                        ComponentIconboardGiphy componentTabGiphy = new ComponentIconboardGiphy(ActivityChat.this.context);
                        componentTabGiphy.resetItemData();
                        componentTabGiphy.setItemData(itemData);
                        componentTabGiphy.isShowLoading(status.equals("loading"));
                        componentTabGiphy.isShowNoResultsFoundMessage(status.equals("noResults"));
                        componentTabGiphy.setOnActionListener(new ComponentListViewDataItem.OnActionListener() {
                            @Override
                            public void onClick(JSONObject itemData) {
                                // For Giphy, the typed text is attached to the item first and
                                // becomes the message text; the input is cleared afterwards.
                                UtilsJSON.JSONObjectPut(itemData, "text", ActivityChat.this.componentEditText.getText().toString());
                                ActivityChat.this.componentEditText.setText("");
                                ActivityChat.this.setKeyboardStatus(KeyboardStatus.KEYBOARD);
                                ActivityChat.this.onClickGiphyGifItem(itemData);

                                // The tracked label is the URL of the fixed_height rendition.
                                String urlDigits = itemData.optJSONObject("fixed_height").optString("url", "");
                                UtilsTracking.sendGAEvent(ActivityChat.this.context, "ui_action_Send", "SendGiphyGif", urlDigits, 0L);
                                UtilsTracking.sendFBEvent(ActivityChat.this.context, "SendGiphy");
                                UtilsTracking.sendDBEvent("SendGiphy", "", null);
                                trackCampaignSentItem("Giphy");
                            }
                            @Override
                            public void onLongClick(JSONObject itemData) {
                            }
                            @Override
                            public void onClickRetry(JSONObject itemData) {
                            }
                        });
                        view = componentTabGiphy;
                        break;
                    }
                    // Image search results reuse the sticker grid component.
                    case IMAGE: {
                        ComponentIconboardStickers componentTabStickers = new ComponentIconboardStickers(ActivityChat.this.context);
                        componentTabStickers.resetItemData();
                        componentTabStickers.setItemData(itemData);
                        componentTabStickers.isShowLoading(status.equals("loading"));
                        componentTabStickers.isShowNoResultsFoundMessage(status.equals("noResults"));
                        componentTabStickers.setOnActionListener(new ComponentListViewDataItem.OnActionListener() {

                            @Override
                            public void onClick(JSONObject itemData) {
                                ActivityChat.this.componentEditText.setText("");
                                ActivityChat.this.setKeyboardStatus(KeyboardStatus.KEYBOARD);
                                ActivityChat.this.onClickImageItem(itemData);

                                String urlDigits = itemData.optString("url", "");
                                UtilsTracking.sendGAEvent(ActivityChat.this.context, "ui_action_Send", "SendGooglePicture", urlDigits, 0L);
                            }
                            @Override
                            public void onLongClick(JSONObject itemData) {
                            }
                            @Override
                            public void onClickRetry(JSONObject itemData) {
                            }
                        });
                        view = componentTabStickers;
                        break;
                    }
                    default:
                        break;
                }
                UtilsJSON.JSONObjectPut(ActivityChat.this.responseSearch.optJSONObject(position), "view", view);
                container.addView(view, 0);
                return view;
            }
        };
        this.customViewPagerIconboardSearch.setAdapter(this.pagerAdapterSearch);
        // Only neighbouring search pages stay alive. Pages further away are destroyed and rebuilt
        // from their entry when revisited.
        this.customViewPagerIconboardSearch.setOffscreenPageLimit(1);
        this.customViewPagerIconboardSearch.clearOnPageChangeListeners();
        this.customViewPagerIconboardSearch.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            @Override
            public void onPageSelected(int position) {
                ActivityChat.this.componentTabsIconboardSearch.setSelectedTab(position, true);
            }
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    int currentPosition = ActivityChat.this.customViewPagerIconboardSearch.getCurrentItem();
                }
            }
        });
    }

		
	
	//onClick listeners
		
	/*
	 * onClick imageViewKeyboard
	 */
	private void onClickImageViewKeyboard() {

		// Switching back to the keyboard also rebuilds the search tabs and pages from
		// responseSearch.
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
		
		// Applies one of five panel states. NONE hides every panel and the soft keyboard, KEYBOARD
		// shows only the soft keyboard, and each ICONBOARD state shows the floating iconboard with
		// exactly one panel. The soft keyboard is requested in the iconboard states too, and
		// prepareKeyboard's layout listener places the iconboard over the space below layoutChat.
		// The emoji and keyboard icons swap, so one of the two toggles is visible.
		this.keyboardStatus = keyboardStatus;
		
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

    /**
     * Swaps the trailing buttons only when the type changes, so typing each character does not
     * restart the animations. All four buttons are hidden and play a hide animation, then the
     * chosen one or two are shown and animated in. NONE leaves all four hidden.
     */
    private void setActionButtonType(ActionButtonType actionButtonType)
    {
        if(this.actionButtonType != actionButtonType) {
            this.actionButtonType = actionButtonType;
            imageViewSend.setVisibility(View.GONE);
            imageViewSearch.setVisibility(View.GONE);
            imageViewPaperClip.setVisibility(View.GONE);
            imageViewAudio.setVisibility(View.GONE);
            Utils.performAnimation(R.anim.send_arrow_hide, imageViewSend, null, new Runnable() {
                @Override
                public void run() {
                    imageViewSend.clearAnimation();
                }
            });
            Utils.performAnimation(R.anim.send_star_hide, imageViewSearch, null, new Runnable() {
                @Override
                public void run() {
                    imageViewSearch.clearAnimation();
                }
            });
            Utils.performAnimation(R.anim.send_arrow_hide, imageViewPaperClip, null, new Runnable() {
                @Override
                public void run() {
                    imageViewPaperClip.clearAnimation();
                }
            });
            Utils.performAnimation(R.anim.send_arrow_hide, imageViewAudio, null, new Runnable() {
                @Override
                public void run() {
                    imageViewAudio.clearAnimation();
                }
            });
            switch (actionButtonType) {
                case SEND:
                    imageViewSend.setVisibility(View.VISIBLE);
                    imageViewSearch.setVisibility(View.VISIBLE);
                    Utils.performAnimation(R.anim.send_arrow_show, imageViewSend, null, null);
                    Utils.performAnimation(R.anim.send_star_show, imageViewSearch, null, null);
                    break;
                case PAPER_CLIP:
                    imageViewPaperClip.setVisibility(View.VISIBLE);
                    Utils.performAnimation(R.anim.send_arrow_show, imageViewPaperClip, null, null);
                    break;
                case AUDIO:
                    imageViewAudio.setVisibility(View.VISIBLE);
                    Utils.performAnimation(R.anim.send_arrow_show, imageViewAudio, null, null);
                    break;
            }
        }
    }

    /**
     * Sends the typed text, ignoring input that is empty or only spaces. The input is cleared and
     * the mention list closed first. The local line is appended before the server call, and both
     * use one hashKey built from chatId and the current milliseconds, so the server result can
     * later update that line's status.
     */
    private void onClickButtonSend()
    {
        String tempText = componentEditText.getTextBeforeSpan();
        if(tempText.length() == 0 || componentEditText.getTextBeforeSpan().replace(" ", "").length() == 0)
            return;
        String textBeforeSpan = componentEditText.getTextBeforeSpan();
        String textAfterSpan = componentEditText.getTextAfterSpan();
        // Keeps what getTextAfterSpan returns for a later search with an empty input.
        previousSentMessage = textAfterSpan;
        componentEditText.setText("");
        setMentionListVisible(MentionListType.NONE);
        JSONObject media = new JSONObject();
        UtilsJSON.JSONObjectPut(media, "type", "text");
        String currentDate = "" + System.currentTimeMillis();
        String hashKey = getHashKey(chatId, currentDate);
        sendMessageToLocal(hashKey, textBeforeSpan, media, currentDate);
        sendMessageToRemote(hashKey, textBeforeSpan, media, currentDate);
        UtilsTracking.sendGAEvent(context, "ui_action_Send", "SendMessage", media.optString("type"), 0);
        UtilsTracking.sendFBEvent(context, "SendMessage");
        UtilsTracking.sendDBEvent("SendMessage", "", UtilsJSON.createJSONObjectFromList("type", media.optString("type")));
        trackCampaignSentItem("text");
        Pushwoosh.updatePushwooshFirstMessageTag(context);
    }

    private void onClickUserFromList(String userId)
    {
        // add link
        String text = componentEditText.getText().toString();
        int end = componentEditText.getSelectionStart();
        int start = end;
        for(int i = end - 1; i >= 0; i--)
        {
            start = i;
            if(text.charAt(i) == '@')
                break;
        }
        String userName = DataAccessLayerUsers.getDataFromCache(userId).optString("firstName");
        String link = CustomLink.getLinkUser(userId, userName);
        link += " ";
        componentEditText.insertText(link, start, end);
        componentEditText.setSelection(start + userName.length() + 1);
        setMentionListVisible(MentionListType.NONE);
        UtilsTracking.sendGAEvent(context, "Chat", "MentionUserAttempt", isTextChangedByUserTyping ? "Autocomplete" : "DirectType", 0);
    }

    private void afterTextChangedEditText(boolean isTextChangedByUserTyping)
    {
        this.isTextChangedByUserTyping = isTextChangedByUserTyping;
        if(componentEditText.getTextBeforeSpan().replace(" ", "").length() > 0) {
            setActionButtonType(ActionButtonType.SEND);
        }
        else {
            setActionButtonType(ActionButtonType.PAPER_CLIP);
        }
        String lastWord = "";
        String text = componentEditText.getText().toString();
        int cursorPosition = componentEditText.getSelectionStart();
        for (int i = cursorPosition - 1; i >= 0; i--) {
            char c = text.charAt(i);
            lastWord = c + lastWord;
            if (c == '\n' || c == ' ' || c == '@' || c == '#') {
                break;
            }
        }
        setMentionListVisible(MentionListType.NONE);
        if (lastWord.indexOf("@") == 0) {
            String textToSearch = lastWord.substring(1);
            setMentionListVisible(MentionListType.USERS);
            componentMentionUsers.performSearch(textToSearch);
            // A bare '@' is tracked once, labelled by whether it was typed or inserted by the tags
            // button.
            if(lastWord.length() == 1)
                UtilsTracking.sendGAEvent(context, "ui_action_UserChatScreen", "MentionUser", isTextChangedByUserTyping ? "DirectType" : "Shortcut", 0);
        }
        else
        {
            if (lastWord.indexOf("https://play.google.com/store/apps/") == 0) {

            }
            else if (lastWord.indexOf("http://") == 0) {

            }
        }
    }

    /**
     * Shows the mention container, with the users list, only for USERS; NONE hides the container.
     */
    public void setMentionListVisible(MentionListType mentionListType)
    {
        this.mentionListType = mentionListType;
        layoutMentionLists.setVisibility(View.VISIBLE);
        componentMentionUsers.setVisibility(View.GONE);
        switch (mentionListType)
        {
            case NONE:
                layoutMentionLists.setVisibility(View.GONE);
                break;
            case USERS:
                componentMentionUsers.setVisibility(View.VISIBLE);
                break;
        }
    }


    /**
     * Loads lines from the local database in a background Promise chain and merges them into
     * response on the UI thread. It is ignored while another refresh runs. The steps are: create
     * the chat if needed and load its metadata; read lines and mark the chat read; collect users,
     * send read acknowledgements, register pending uploads and insert date separators; then merge,
     * scroll and update the load-more button.
     */
    private void refreshData(final RefreshScrollType refreshScrollType, final RefreshProgressBarType refreshProgressBarType)
    {
        if(promise == null)
        {
            switch (refreshProgressBarType)
            {
                case PROGRESS_BAR_TOP:
                    componentListView.setRefreshingTop(true);
                    break;
                case PROGRESS_BAR_BOTTOM:
                    progressBarFooter.setVisible(true);
                    break;
            }
            promise = new Promise().then(new PromiseRunnableThen() {
                @Override
                public Object run(Object[] arg) throws Exception {
                    // A new chat is created on the server first. Its id is passed to Presence, and
                    // for group chats the creation response is fed into the push handling as a
                    // local push.
                    if(chatId == null) {
                        JSONObject response = DataAccessLayerChatCreate.getData(chatType, chatUsers, chatName, chatIcon);
                        chatId = response.optString("chatId");
                        Presence.getInstance().setChatId(chatId);
                        if(chatType == DataAccessLayerChatCreate.ChatType.CLOSED_GROUP || chatType == DataAccessLayerChatCreate.ChatType.PUBLIC_GROUP)
                            sendPushToMyself(response);
                    }
                    // Chat metadata is fetched before the title is redrawn on the UI thread.
                    DataAccessLayerChats.getData(chatId, true);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            displayMenuBarTitle();
                        }
                    });
                    return null;
                }
            }).then(new PromiseRunnableThen() {
                @Override
                public Object run(Object[] arg) throws Exception {
                    DataBaseChat dataBaseFileChat = new DataBaseChat(Globals.userId, chatId);
                    // With no loaded lines, both directions read from null. Otherwise older loads
                    // start at the top non-date line, and newer loads at the bottom line that is
                    // neither a date nor the stranger line.
                    JSONObject fromItem = null;
                    if(response.length() > 0)
                    {
                        if(refreshProgressBarType == RefreshProgressBarType.PROGRESS_BAR_TOP)
                            fromItem = getTopItem();
                        else
                            fromItem = getBottomItem();
                    }
                    JSONArray lines = dataBaseFileChat.readLines(fromItem, refreshProgressBarType == RefreshProgressBarType.PROGRESS_BAR_TOP ? DataBaseChat.Direction.OLDER : DataBaseChat.Direction.NEWER);
                    // For an empty list, a read of newer lines from null that returns nothing
                    // falls back to a read of older lines from null.
                    if(refreshProgressBarType != RefreshProgressBarType.PROGRESS_BAR_TOP && lines.length() == 0 && response.length() == 0)
                        lines = dataBaseFileChat.readLines(fromItem, DataBaseChat.Direction.OLDER);
                    return lines;
                }
            }, new PromiseRunnableThen() {

                // Passed in the same then call as the read above. The next step takes the lines
                // from arg[0], and this runnable marks the chat read in the received-messages
                // store.
                @Override
                public Object run(Object[] arg) throws Exception {
                    DataBaseReceivedMessages.setIsRead(Globals.userId, chatId, true);
                    return null;
                }
            }).then(new PromiseRunnableThen() {
                @Override
                public Object run(Object[] arg) throws Exception {
                    JSONArray lines = (JSONArray)arg[0];
                    JSONArray usersToRequest = new JSONArray();
                    JSONArray totalHashKeysToAcknowledgeServerAsRead = new JSONArray();
                    JSONObject usersHashKeysHashMap = new JSONObject();
                    // Walks the lines newest first. Each sender is queued for a user lookup, and
                    // so is every user listed in a system message's group info.
                    for (int i = lines.length() - 1; i >= 0; i--) {
                        JSONObject line = lines.optJSONObject(i);
                        String userId = line.optString("userId");
                        String hashKey = line.optString("hashKey", "");
                        int status = line.optInt("status", DataBaseChat.CHAT_STATUS_READ);
                        JSONObject media = UtilsJSON.createJSONObject(line.optString("media", "{}"));
                        String mediaType = media.optString("type", "");
                        line.put("chatId", chatId);
                        usersToRequest.put(userId);
                        if(mediaType.equals("systemMessage"))
                        {
                            String text = line.optString("text");
                            JSONObject groupInfo = UtilsJSON.createJSONObject(text);
                            JSONArray groupInfoUsers = groupInfo.optJSONArray("users");
                            for (int j = 0; j < groupInfoUsers.length(); j++) {
                                JSONObject groupInfoUser = groupInfoUsers.optJSONObject(j);
                                String groupInfoUserId = groupInfoUser.optString("userId");
                                usersToRequest.put(groupInfoUserId);
                            }
                        }
                        // Incoming lines that are not yet read are marked read in memory. Those
                        // with a hashKey are also grouped per sender, e.g. {A: [h1, h2], B: [h3]},
                        // for one acknowledgement call per sender and one database status update.
                        if(!Globals.userId.equals(userId) && status != DataBaseChat.CHAT_STATUS_READ)
                        {
                            if(hashKey.length() > 0)
                            {
                                totalHashKeysToAcknowledgeServerAsRead.put(hashKey);
                                JSONArray hashKeysPerUser = usersHashKeysHashMap.optJSONArray(userId);
                                if(hashKeysPerUser == null)
                                    hashKeysPerUser = new JSONArray();
                                hashKeysPerUser.put(hashKey);
                                UtilsJSON.JSONObjectPut(usersHashKeysHashMap, userId, hashKeysPerUser);
                            }
                            UtilsJSON.JSONObjectPut(line, "status", DataBaseChat.CHAT_STATUS_READ);
                        }
                        // An own picture or video line that is still CREATED or UNKNOWN and has no
                        // registered upload gets a Runnable that starts its upload, stored under
                        // its hashKey. The Runnable is only registered here, not run.
                        if(Globals.userId.equals(userId) && !serviceUploadCallbacks.containsKey(hashKey) && (status == DataBaseChat.CHAT_STATUS_CREATED || status == DataBaseChat.CHAT_STATUS_UNKNOWN))
                        {
                            String date = line.optString("date");
                            String url = media.optString("uri");
                            String message = line.optString("message");
                            String caption = media.optString("caption");
                            String type = media.optString("type");



                            if (type.equals("picture") || type.equals("video")
                                    )
                            {
                                Intent pictureIntent = getPictureIntent(url, date, message, caption, type);
                                pictureIntent.putExtra("hashKey", hashKey);
                                pictureIntent.putExtra("media", media.toString());
                                final Intent tempPictureIntent = pictureIntent;
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        startUploadMediaController(tempPictureIntent);
                                    }
                                };
                                serviceUploadCallbacks.put(hashKey, runnable);
                            }
                        }
                    }
                    if(totalHashKeysToAcknowledgeServerAsRead.length() > 0)
                    {
                        sendAcknowledgmentsToServer(usersHashKeysHashMap);
                        DataBaseChat dataBaseFileChat = new DataBaseChat(Globals.userId, chatId);
                        dataBaseFileChat.updateStatus(totalHashKeysToAcknowledgeServerAsRead, DataBaseChat.CHAT_STATUS_READ);
                    }
                    // Fetches every user id collected above.
                    usersToRequest = DataAccessLayerUsers.createUsersObjectFromUsersIds(usersToRequest);
                    DataAccessLayerUsers.getData(usersToRequest, true);
                    // Date separators are inserted between days. oldDate starts at the date of the
                    // last loaded item, or 0 when nothing is loaded or older lines are prepended,
                    // so the first line then always gets a separator. Lines dated day1, day1, day2
                    // become: separator, line, line, separator, line.
                    long oldDate = 0;
                    if(response.length() > 0 && refreshProgressBarType != RefreshProgressBarType.PROGRESS_BAR_TOP) {
                        oldDate = response.optJSONObject(response.length() - 1).optLong("date");
                    }
                    JSONArray linesToAdd = new JSONArray();
                    for (int i = 0; i < lines.length(); i++) {
                        JSONObject item = lines.optJSONObject(i);
                        long date = item.optLong("date");
                        if(Utils.getTimeDifferenceInDays(oldDate, date) > 0) {
                            JSONObject itemDate = new JSONObject();
                            UtilsJSON.JSONObjectPut(itemDate, "date", date);
                            UtilsJSON.JSONObjectPut(itemDate, "media", "{\"type\": \"systemDate\"}");
                            linesToAdd.put(itemDate);
                        }
                        linesToAdd.put(item);
                        oldDate = date;
                    }
                    return linesToAdd;
                }
            }).then(new PromiseRunnableThen() {
                @Override
                public Object run(final Object[] arg) throws Exception {
                    // The merge runs on the UI thread, where the adapter reads response.
                    final JSONArray lines = (JSONArray)arg[0];
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject chatParams = getChatParameters();
                            try {
                                // A trailing stranger line is removed before merging so it can be
                                // added again after the new lines. Only that synthetic line stores
                                // media as an object, which is what optJSONObject reads. Any
                                // exception is caught and leaves response as it was.
                                if (response.length() > 0 && response.optJSONObject(response.length() - 1).optJSONObject("media").optString("type").equals("strangerPopup")) {
                                    JSONArray list = new JSONArray();
                                    for (int i = 0; i < response.length() - 1; i++) {
                                        list.put(response.getJSONObject(i));
                                    }
                                    response = list;
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            if(refreshProgressBarType == RefreshProgressBarType.PROGRESS_BAR_TOP)
                            {
                                // Older lines are prepended, so the scroll state is saved,
                                // skipping the load-more header, and restored after the notify,
                                // which keeps the visible rows in place.
                                componentListView.saveScrollStateSkippingClass(ComponentChatLoadMore.class);
                                response = UtilsJSON.JSONArrayConcatenate(lines, response);
                            }
                            else {
                                response = UtilsJSON.JSONArrayConcatenate(response, lines);
                            }
                            // The stranger line is appended when this chat's parameters ask for
                            // the strangers view and no line in response carries the current
                            // user's id. It is a CREATED line from the current user with lineId -1
                            // and an empty hashKey.
                            if(chatParams != null && chatParams.optBoolean("isShowStrangersView", false) && !hasActiveChat(response))
                            {
                                try {
                                    JSONObject mediaObj = new JSONObject();
                                    mediaObj.put("type", "strangerPopup");
                                    JSONObject popupObject = new JSONObject();
                                    popupObject.put("userId", Globals.userId);
                                    popupObject.put("text", "");
                                    popupObject.put("date", Calendar.getInstance().getTimeInMillis());
                                    popupObject.put("hashKey", "");
                                    popupObject.put("media", mediaObj);
                                    popupObject.put("status", DataBaseChat.CHAT_STATUS_CREATED);
                                    popupObject.put("fileId", "0");
                                    popupObject.put("lineId", -1);
                                    popupObject.put("chatId", chatId);

                                    response.put(popupObject);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                            }
                            baseAdapter.notifyDataSetChanged();
                            componentListView.restoreScrollState(null);
                            componentListView.setRefreshingTop(false);
                            progressBarFooter.setVisible(false);
                            // Fast scroll selects the larger of the last visible position and the
                            // last index, which is the last row: with 40 lines it selects 39.
                            switch (refreshScrollType) {
                                case NO_SCROLL:
                                    break;
                                case SMOOTH_SCROLL_TO_ITEM:
                                    smoothScrollToBottom();
                                    break;
                                case FAST_SCROLL_TO_ITEM:
                                    componentListView.getListView().setSelection(Math.max(componentListView.getListView().getLastVisiblePosition(), response.length() - 1));
                                    break;
                            }
                            // Also flushes the statuses that were queued while this refresh ran.
                            updateLoadMoreButtonVisibility();
                            layoutMain.invalidate();
                            layoutMain.requestLayout();
                            // Cleared last; refresh requests made before this point were ignored.
                            promise = null;
                        }
                    });
                    return null;
                }
            }).fulfill(null);
        }
    }

    /**
     * Checks in the background whether the database holds lines older than the top loaded line,
     * and shows or hides the load-more header. Then, on the UI thread, it flushes the sent and
     * unsent statuses that arrived while a refresh was running.
     */
    private void updateLoadMoreButtonVisibility() {
        new Promise().then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
                // A one-element array serves as a mutable holder that the anonymous Runnable can
                // read.
                final boolean[] isCanLoadMore = {false};
                if(response.length() > 0) {
                    JSONObject topItem = getTopItem();
                    DataBaseChat dataBaseFileChat = new DataBaseChat(Globals.userId, chatId);
                    JSONArray lines = dataBaseFileChat.readLines(topItem, DataBaseChat.Direction.OLDER);
                    if(lines.length() > 0)
                        isCanLoadMore[0] = true;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(isCanLoadMore[0])
                            componentChatLoadMore.setVisible(true);
                        else
                            componentChatLoadMore.setVisible(false);
                        if(sentStatusHashKeys.length() > 0) {
                            updateResponseChatStatusToSent();
                        }
                        if(unSentStatusHashKeys.length() > 0) {
                            updateResponseChatStatusToUnSent();
                        }
                    }
                });
                return null;
            }
        }).fulfill(null);
    }

    /**
     * Oldest loaded line that is not a date separator. Returns null for an empty list or a list of
     * separators only. Used as the anchor for reading older lines.
     */
    private JSONObject getTopItem() {
        JSONObject topItem = null;
        for (int i = 0; i < response.length(); i++) {
            JSONObject item = response.optJSONObject(i);
            if(!UtilsJSON.createJSONObject(item.optString("media", "{}")).optString("type").equals("systemDate"))
            {
                topItem = item;
                break;
            }
        }
        return topItem;
    }
    /**
     * Newest loaded line that is neither a date separator nor the stranger line; null if there is
     * none. Used as the anchor for reading newer lines.
     */
    private JSONObject getBottomItem() {
        JSONObject topItem = null;
        for (int i = response.length() - 1; i >= 0; i--) {
            JSONObject item = response.optJSONObject(i);
            String mediaType = UtilsJSON.createJSONObject(item.optString("media", "{}")).optString("type");
            if(!mediaType.equals("systemDate") && !mediaType.equals("strangerPopup"))
            {
                topItem = item;
                break;
            }
        }
        return topItem;
    }

	//////////////////////////////////////////////////////////////////////////////////////////////////////

	private void displayMenuBarTitle()
	{
		// Clears the menu bar, then redraws it from the cached chat; with no cached chat the bar
		// stays blank. When any member or the creator is missing from the user cache, they are
		// fetched in the background before drawing. A private chat shows the other user with an
		// online subtitle, and a group shows its name, icon, menu button and member names. The
		// subtitle drawn is saved so it can be restored after typing.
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
			
			// Member ids, plus the creator when the creator is not a member. Comparing the number
			// of cache hits to this count decides whether drawing can happen at once.
			final JSONArray usersToRequest = UtilsJSON.JSONArrayToJSONArray(chatUsers, "userId");

			if ((chatCreatedBy.length() > 0) && (UtilsJSON.JSONArrayIndexOf(usersToRequest, chatCreatedBy) == -1))
			{
				usersToRequest.put(chatCreatedBy);
			}			
			
			final JSONArray usersInCache = DataAccessLayerUsers.getDataFromCache(usersToRequest);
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
						JSONArray usersObject = DataAccessLayerUsers.createUsersObjectFromUsersIds(usersToRequest);
						
						DataAccessLayerUsers.getData(usersObject, true);
						return null;
					}
				}).then(new PromiseRunnableThen() {
					@Override
					public Object run(Object[] arg) throws Exception {
						runOnUiThread(runnableDisplayChatInfo);
						return null;
					}
				}).fulfill(null);
			}
		}
	}
	
	/**
	 * Joins the members' cached first names with ", ", so three members give "A, B, C".
	 */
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
			
			if (i < chatUsers.length() - 1)
			{
				names += ", ";
			}
		}
		
		return names;
	}
	
	/**
	 * Presence targets: every member except the current user, each as {userId, chatId}.
	 */
	private JSONArray getPresenceChatUsers(JSONArray chatUsers)
	{
		JSONArray jsonArrayChatUsers = new JSONArray();
		
		for (int i = 0; i < chatUsers.length(); i++)
		{
			String userId = chatUsers.optJSONObject(i).optString("userId");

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
	
	/**
	 * Reads the first two members of the cached chat and returns the first that is not the current
	 * user, otherwise the second. [me, X] and [X, me] both give X. Requires a cached chat with at
	 * least two users.
	 */
	private String getPrivateMessageOtherUserId()
	{
		String myUserId = Utils.getUserId();
		
		JSONObject chat = DataAccessLayerChats.getDataFromCache(chatId);
		JSONArray chatUsers = chat.optJSONArray("users");
		
		String userId1 = chatUsers.optJSONObject(0).optString("userId");
		String userId2 = chatUsers.optJSONObject(1).optString("userId");
		
		return !userId1.equals(myUserId) ? userId1 : userId2;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public String getChatId() {
		return chatId;
	}

	/**
	 * Updates the chat-list summary in the background. It uses the last line returned by a read of
	 * newer lines from null, or an empty text message dated now when the chat has no lines.
	 */
	private void updateReceivedMessages()
	{
		new Promise().then(new PromiseRunnableThen() {
			@Override
			public Object run(Object[] arg) throws Exception {
				
				DataBaseChat dataBaseFileChat = new DataBaseChat(Globals.userId, chatId);

				JSONArray lines = dataBaseFileChat.readLines(null, DataBaseChat.Direction.NEWER);
				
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
	
	private void updateResponseChatStatus(JSONArray hashKeys, int status)
	{
		// Applies a status to the lines in response that match the given hashKeys, walking newest
		// first. Only transitions that DataBaseChat.isUpdateStatusAllowed permits are applied.
		// Each applied key is removed from the local key list, so the walk stops once every key
		// has been applied. The adapter is notified once, and only if something changed; an empty
		// list or empty keys do nothing.
		boolean isNeedUpdate;
		JSONObject line;
		String currentHashKey;
		int index;
		int oldStatus;
		
		if ((response != null) && (response.length() != 0) && (hashKeys.length() != 0))
		{
			isNeedUpdate = false;
			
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
			
			if (isNeedUpdate)
			{
				baseAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Writes the queued sent statuses to the database, then to response, then empties the queue.
	 */
	private void updateResponseChatStatusToSent()
	{
		DataBaseChat dataBaseFileChat = new DataBaseChat(Globals.userId, chatId);
		dataBaseFileChat.updateStatus(sentStatusHashKeys, DataBaseChat.CHAT_STATUS_SENT);

		updateResponseChatStatus(sentStatusHashKeys, DataBaseChat.CHAT_STATUS_SENT);
		sentStatusHashKeys = new JSONArray();
	}

	/**
	 * Writes the queued unsent statuses to the database, then to response, then empties the queue.
	 */
	private void updateResponseChatStatusToUnSent()
	{
		DataBaseChat dataBaseFileChat = new DataBaseChat(Globals.userId, chatId);
		dataBaseFileChat.updateStatus(unSentStatusHashKeys, DataBaseChat.CHAT_STATUS_UNSENT);

		updateResponseChatStatus(unSentStatusHashKeys, DataBaseChat.CHAT_STATUS_UNSENT);
		unSentStatusHashKeys = new JSONArray();
	}
	
	//////////////////////////////////////////////////////////////////////
	
	private String getHashKey(String chatId, String currentDate)
	{
		// A device hash of chatId followed by the millisecond timestamp string, so two sends in
		// one chat within the same millisecond get the same key. parseActivityResult adds the item
		// index to each timestamp, which keeps keys within a batch distinct.
		String hashKey = UtilsDevice.getHash(chatId + currentDate);
		
		return hashKey;
	}

	/**
	 * Appends the message to the local chat database as CREATED and refreshes the chat-list
	 * summary. On the UI thread it then cancels any running refresh and reloads newer lines with a
	 * smooth scroll, so the new line appears. With a known chatId this runs on the calling thread;
	 * otherwise a background Promise polls every 50 ms until the chat is created.
	 */
	private void sendMessageToLocal(final String hashKey, final String message, final JSONObject media, final String currentDate)
	{
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				
				DataBaseChat dataBaseFileChat = new DataBaseChat(Globals.userId, chatId);
				dataBaseFileChat.appendLine(Globals.userId, message, currentDate, hashKey, media.toString(), DataBaseChat.CHAT_STATUS_CREATED);
				updateReceivedMessages();
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setMentionListVisible(MentionListType.NONE);
						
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

	/**
	 * Posts the message once chatId exists. Without a connection it produces code 999 and makes no
	 * request; otherwise processChatAddResponse normalizes the reply. On the UI thread, 0 marks
	 * the line sent; 135 shows the phone-validation popup and marks it unsent; 990 to 992 and 999
	 * mark it unsent; 100 and any other code block the input. Statuses apply at once only when no
	 * refresh runs, otherwise they wait for updateLoadMoreButtonVisibility.
	 */
	private void sendMessageToRemote(final String hashKey, final String message, final JSONObject media, final String currentDate)
	{
		new Promise().then(new PromiseRunnableThen() {
			@Override
			public Object run(Object[] arg) throws Exception {
				
				while (chatId == null)
				{
					SystemClock.sleep(50);
				}

				JSONObject response;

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

						if (responseCode == 0)
						{
							sentStatusHashKeys.put(hashKey);
							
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

	/**
	 * Replaces the input row with a banner holding the given text, closes every panel and hides
	 * all trailing buttons.
	 */
	private void blockSendingMessages(String text)
	{
		textViewBlock.setText(text);
		layoutBlock.setVisibility(View.VISIBLE);
		layoutAddChat.setVisibility(View.GONE);
		componentEditText.setVisibility(View.INVISIBLE);
		
		setKeyboardStatus(KeyboardStatus.NONE);
		setActionButtonType(ActionButtonType.NONE);
	}
	



    /**
     * Turns a chat-add reply into a responseCode. A null reply gives 990, a reply without status
     * gives 991, and status.error 135 gives 135 with the server message. Any other non-zero error,
     * including a missing one read as -1, gives 992. With error 0 the reply is returned as is, and
     * its absent responseCode reads as 0 for callers. For example, status {error: 7} gives 992
     * with "7 server error in response".
     */
    public static JSONObject processChatAddResponse(JSONObject response) {
        // on success the response itself is returned
        JSONObject result = response;
        if (response == null) {
            result = UtilsJSON.createJSONObjectFromList("responseCode", 990, "errorMessage", "null response");
        } else {
            JSONObject status = response.optJSONObject("status");
            if (status == null) {
                result = UtilsJSON.createJSONObjectFromList("responseCode", 991, "errorMessage", "http error in response");
            } else {
                int error = status.optInt("error", -1);
                if (error == 135) {
                    String errorMessage = status.optString("message", "");
                    result = UtilsJSON.createJSONObjectFromList("responseCode", 135, "errorMessage", errorMessage);
                } else if (error != 0)
                    result = UtilsJSON.createJSONObjectFromList("responseCode", 992, "errorMessage", "" + error + " server error in response");
            }
        }
        return result;
    }


    /**
     * Replaces the line with the given hashKey by an upload's final line. It works in the
     * background on a copy of response parsed from its string form, replaces the newest match, and
     * swaps the copy in on the UI thread.
     */
    private void updateSendMessageToLocal(final String hashKey, final JSONObject newLine) {

        new Promise().then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
                JSONArray responseTemp = UtilsJSON.createJSONArray(response.toString());
                for (int i = responseTemp.length() - 1; i >= 0; i--) {
                    String itemHashKey = responseTemp.optJSONObject(i).optString("hashKey");
                    if (itemHashKey.equals(hashKey)) {
                        responseTemp = UtilsJSON.JSONArraySplice(responseTemp, i, 1, newLine);
                        break;
                    }
                }
                final JSONArray finalResponseTemp = responseTemp;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Applied only while this activity is the static instance, so the update
                        // is dropped once it is paused or another chat is in front.
                        if (instance == ActivityChat.this) {
                            instance.response = finalResponseTemp;
                            instance.baseAdapter.notifyDataSetChanged();
                        }
                    }
                });
                return null;
            }
        }).fulfill(null);
    }

   // region listeners

    private void onPubSubRunnableChat(Object arg) {
        // Receives pushes for any chat and acts only when the chatId matches this screen. It
        // cancels a running refresh and loads newer lines, scrolling to the end only when the list
        // was already there. It then releases the previous MediaPlayer and plays the incoming
        // sound with a new one.
        if (arg != null) {
            if (arg instanceof Bundle) {
                Bundle bundle = (Bundle) arg;
                String receivedChatId = bundle.getString("chatId", "");
                String message = bundle.getString("message", "");
                if (receivedChatId.equals(chatId)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (promise != null) {
                                promise.cancel();
                                promise = null;
                            }
                            if (componentListView.getListView().getScrollOffsetBottom() >= componentListView.getListView().getScrollRange()) {
                                refreshData(RefreshScrollType.SMOOTH_SCROLL_TO_ITEM, RefreshProgressBarType.NO_PROGRESS_BAR);
                            } else {
                                refreshData(RefreshScrollType.NO_SCROLL, RefreshProgressBarType.NO_PROGRESS_BAR);
                            }
                            if (mediaPlayer != null) {
                                mediaPlayer.release();
                            }
                            mediaPlayer = MediaPlayer.create(context, R.raw.inside_chat);
                            mediaPlayer.start(); // no need to call prepare(); create() does that for you
                        }
                    });
                }
            }
        }
    }

    /**
     * Acknowledgement pushes carry hashKeys and a state, READ when the state is absent, and are
     * applied to response on the UI thread.
     */
    private void onPubSubRunnableChatAcknowledgement(final Object arg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (arg != null && arg instanceof JSONObject) {
                    JSONObject result = (JSONObject) arg;
                    if (result != null) {
                        JSONArray hashKeys = result.optJSONArray("hashKeys");
                        int state = result.optInt("state", DataBaseChat.CHAT_STATUS_READ);
                        updateResponseChatStatus(hashKeys, state);
                    }
                }
            }
        });
    }



    /**
     * Upload-error pushes that carry a JSON object go to onServiceUploaderError on the UI thread.
     */
    private void onPubSubRunnableUploadError(final Object arg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (arg != null && arg instanceof JSONObject) {
                    JSONObject result = (JSONObject) arg;
                    onServiceUploaderError(result);
                }
            }
        });
    }

    // endregion

  // region OnEvents

  private void sendPushToMyself(JSONObject response) {
    // Feeds the chat-creation response into ServicePush as if it were a received push, with from
    // set to local, so a newly created group takes the same handling as pushed chats. The response
    // must contain groupInfo.
    Bundle bundle = new Bundle();
    bundle.putString("from", "local");
    bundle.putString("chatId", response.optString("chatId"));
    bundle.putString("userId", response.optString("userId"));
    bundle.putString("version", response.optInt("version") + "");
    bundle.putString("chatType", response.optString("chatType"));
    bundle.putString("dataType", response.optString("dataType"));
    bundle.putString("groupInfo", response.optJSONObject("groupInfo").toString());

    ServicePush servicePush = new ServicePush();
    servicePush.onMessageReceived("ActivityChat", bundle);
  }

  // endregion

  // region Acknowledgments

  private void sendAcknowledgmentsToServer(JSONObject usersHashMap) {
    // Sends read acknowledgements grouped by sender: one then step per user id key on a single
    // Promise, each calling the acknowledge API with that sender's hashKeys. {A: [h1, h2], B:
    // [h3]} makes two calls, and an empty map makes none.
    JSONArray usersToAcknowledge = UtilsJSON.getKeys(usersHashMap);
    if (usersToAcknowledge == null || usersToAcknowledge.length() == 0) {
      return;
    }

    Promise promise = new Promise();
    for (int i = 0; i < usersToAcknowledge.length(); i++) {
      final String userId = usersToAcknowledge.optString(i);
      final JSONArray hashKeysPerUser = usersHashMap.optJSONArray(userId);

      promise.then(new PromiseRunnableThen() {
        @Override
        public Object run(Object[] arg) throws Exception {
          DataAccessLayerChatAcknowledge.getData(chatId, userId, hashKeysPerUser, DataAccessLayerChatAcknowledge.ACK_TYPE.ACK_TYPE_READ);

          return null;
        }
      });
    }

    promise.fulfill(null);
  }

  // endregion

  // region Typing

  private void sendTypingEvent(boolean isTyping) {
    // Typing state is published only after the chat exists. Called from the UI thread and from the
    // typing timer's thread.
    if (chatId != null) {
      Presence presence = Presence.getInstance();
      presence.setTyping(chatId, isTyping);
    }
  }

  /**
   * Presence typing callback. When a user starts typing, a private chat shows a generic typing
   * subtitle and a group shows the user's first name; nothing is shown when that user is not
   * cached. When typing stops, the saved subtitle and its visibility come back. UI changes are
   * posted to the UI thread.
   */
  private void onTypingEventChanged(String userId, boolean isTyping) {
    if (isTyping) {
      String chatType = DataAccessLayerChats.getDataFromCache(chatId).optString("chatType");
      DataAccessLayerChatCreate.ChatType chatTypeEnum = DataAccessLayerChatCreate.ChatType.getEnum(chatType);
      String subTitle = "";

      if (chatTypeEnum == DataAccessLayerChatCreate.ChatType.PRIVATE_MESSAGE) {
        subTitle = getResources().getString(R.string.chat_typing);
      } else {
        JSONObject user = DataAccessLayerUsers.getDataFromCache(userId);
        if (user != null) {
          String userName = user.optString("firstName");
          subTitle = getResources().getString(R.string.chat_group_typing).replace("%%username%%", userName);
        }
      }

      if (subTitle.length() > 0) {
        final String typingText = subTitle;

        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            componentMenuBar.setSubTitleVisible(true);
            componentMenuBar.setSubTitle(typingText);
          }
        });
      }
    } else {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          componentMenuBar.setSubTitle(previousSubTitle);
          componentMenuBar.setSubTitleVisible(previousSubTitleVisibility);
        }
      });
    }
  }

  // endregion



    public boolean isCheckModeEnabled() {
        return checkModeEnabled;
    }

    /**
     * Presence online callback, used only in private chats. It updates the saved subtitle first,
     * so a typing indicator that ends later restores the online text, then redraws the subtitle on
     * the UI thread.
     */
    private void onOnlineEventChanged(String userId, boolean isOnline) {

        JSONObject chatData = DataAccessLayerChats.getDataFromCache(chatId);
        String strChatType = chatData.optString("chatType");
        DataAccessLayerChatCreate.ChatType chatType = DataAccessLayerChatCreate.ChatType.getEnum(strChatType);

        if (chatType == DataAccessLayerChatCreate.ChatType.PRIVATE_MESSAGE) {
            isOtherUserOnline = isOnline;
	        previousSubTitle = isOnline ? getResources().getString(R.string.chat_online) : "";
	        previousSubTitleVisibility = isOnline;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
		            componentMenuBar.setSubTitle(previousSubTitle);
                    componentMenuBar.setSubTitleVisible(previousSubTitleVisibility);
                }
            });
        }
    }

    /**
     * Attaches presence for the other members once per resume. It is skipped when the chat is not
     * cached and is not tried again until the next resume. Online changes are followed only in
     * private chats; typing changes in every chat.
     */
    private void setPresenceListener() {

        if (presenceNotifier == null) {
            JSONObject chatData = DataAccessLayerChats.getDataFromCache(chatId);
            if (chatData != null) {
                JSONArray users = chatData.optJSONArray("users");
                users = getPresenceChatUsers(users);

                String strChatType = chatData.optString("chatType");
                DataAccessLayerChatCreate.ChatType chatType = DataAccessLayerChatCreate.ChatType.getEnum(strChatType);
                PresenceNotifier.UserOnlineNotify userOnlineChanged = null;
                if (chatType == DataAccessLayerChatCreate.ChatType.PRIVATE_MESSAGE) {
                    userOnlineChanged = new PresenceNotifier.UserOnlineNotify() {

                        @Override
                        public void stateChanged(String userId, String chatId, Boolean isOnline) {
                            onOnlineEventChanged(userId, isOnline);
                        }
                    };
                }

                PresenceNotifier.UserTypingNotify userTypingChanged = new PresenceNotifier.UserTypingNotify() {
                    @Override
                    public void stateChanged(String userId, String chatId, Boolean isTyping) {
                        onTypingEventChanged(userId, isTyping);
                    }
                };
                presenceNotifier = new PresenceNotifier(users, userOnlineChanged, userTypingChanged);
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
		
		// Taps on system messages and date separators are ignored. Lines are identified by fileId
		// and lineId joined with a comma. In selection mode a tap toggles the line and updates the
		// count and buttons. Outside selection mode the count is still taken, and with nothing
		// checked setCheckModeEnabled(false) runs, which redraws the menu bar title.
		if (isItemSystemMessage(item) || isItemSystemDate(item)) {
			return;
		}
		
		String fileId = item.optString("fileId");
		String lineId = item.optString("lineId");
		
		if (fileId == null || lineId == null) {
			
			return;
		}
		
		String messageAttribute = fileId + "," + lineId;
		
		if (checkModeEnabled) {
			
			boolean checkState = getItemCheckState(messageAttribute);
			
			checkState = !checkState;
			
			setItemCheckState(messageAttribute, checkState);
			
			updateNumberOfChecks();
			updateMenuBarButtonsOnCheck();
		}
		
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
		
		// A long press on a regular line starts selection mode with that line checked; during
		// selection mode it does nothing.
		if (isItemSystemMessage(item) || isItemSystemDate(item)) {
			return;
		}
		
		String fileId = item.optString("fileId");
		String lineId = item.optString("lineId");
		
		if (fileId == null || lineId == null) {
			
			return;
		}
		
		String messageAttribute = fileId + "," + lineId;
		
		if (!checkModeEnabled) {
			
			boolean checkState = true;		
			setItemCheckState(messageAttribute, checkState);
			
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
		
		// In selection mode the retry button acts like a tap. Otherwise the line is set back to
		// CREATED in the database and in the list, then sent again with its original hashKey and
		// text and a new timestamp, so the server reply updates the same line.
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
			dataBaseFileChat.updateStatus(hashKeys, DataBaseChat.CHAT_STATUS_CREATED);			
			
			updateResponseChatStatus(hashKeys, DataBaseChat.CHAT_STATUS_CREATED);
			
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
		
		// Sets isChecked on the first line whose fileId,lineId matches.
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

		// Returns the first matching line's isChecked flag, or false when there is no match or no
		// flag.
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
		
		// The menu bar title doubles as the selection counter, for example "3".
		int numberOfChecks = getCountOfCheckedItems();
		
		componentMenuBar.setTitle(numberOfChecks + "");
	}
	
	/*
	 * isItemSystemMessage
	 */
	private boolean isItemSystemMessage(JSONObject item) {
		
		// media is parsed from its string form, and a missing media counts as {}.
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
		
		// Copy starts visible and is hidden at the first checked line that cannot be copied.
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
		
		// Entering selection mode shows copy and delete and an empty title until
		// updateNumberOfChecks fills in the count. Leaving it hides both buttons and redraws the
		// chat title.
		this.checkModeEnabled = checkModeEnabled;
		
		if (checkModeEnabled) {
			
			componentMenuBar.setTitleVisible(true);
			componentMenuBar.setSubTitleVisible(false);
			componentMenuBar.setIconVisible(false);
			
			componentMenuBar.setButtonVisible("copy", true);
			componentMenuBar.setButtonVisible("delete", true);
			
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
		
		// Anchors the popup menu at the menu button; only the group info item is handled.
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
        		
        		return processed;
        	}
        });
        
        popupMenu.show();
	}
	
	/*
	 * onClickMenuBarButtonCopy
	 */
	private void onClickMenuBarButtonCopy() {
		
		// Leaves selection mode first, then copies the text of the checked lines, with tags
		// removed and joined by newlines, skipping stickers, pictures and videos. Every checked
		// line is unchecked, whether copied or not. Checked text "a", a picture and text "b" copy
		// "a\nb" and report 2.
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
				
				if (!mediaType.equals("sticker") && !CustomLink.isMessageSticker(messageWithTags) && !mediaType.equals("picture") && !mediaType.equals("video")) {

					numberOfCopiedMessages++;
					
					if (copiedText.length() == 0) {
						
						copiedText += message;
						
					} else {
					
						copiedText += "\n" + message;
					}					
				}
				
				UtilsJSON.JSONObjectPut(item, "isChecked", false);
			}
		}
		
		//copy the text to the clip board
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	    ClipData clip = ClipData.newPlainText("Text", copiedText);
	    clipboard.setPrimaryClip(clip);
	    
	    String copiedMessages = context.getResources().getString(R.string.chat_number_of_copied_messages);
	    // The count replaces its placeholder in the localized toast text, which fades in and out.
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
		
		// Asks for confirmation before deleting the checked lines. The message uses the singular
		// or plural string, the other private-chat user's name and the count. An option to delete
		// media is offered only when a checked line is a picture or video.
		String userId = getPrivateMessageOtherUserId();
		String otherUserName = DataAccessLayerUsers.getDataFromCache(userId).optString("firstName");
		
		int numberOfCheckedMessages = getCountOfCheckedItems();
		
		String message = getResources().getString(R.string.chat_delete_one_message);
		
		if (numberOfCheckedMessages > 1) {
			
			message = getResources().getString(R.string.chat_delete_many_message);
		}
		
		message = message.replace("%%userName%%", "" + otherUserName);
		message = message.replaceAll("%%numberOfMessages%%", "" + numberOfCheckedMessages);
		
		boolean isMessageWithMediaSelected = isMessageWithMediaSelected();
		
		JSONArray data = new JSONArray();
		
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
				
				// On confirm, it walks response newest first, deleting checked lines from the
				// database and collecting the remaining lines in reverse order.
				DataBaseChat dataBaseFileChat = new DataBaseChat(Globals.userId, chatId);
				
				JSONArray responseTemp = new JSONArray();
				
				boolean isDeleteMediaFromPhoneChecked = false;
				
				if (data.length() > 0) {
					
					isDeleteMediaFromPhoneChecked = data.optJSONObject(0).optBoolean("isChecked", false);
				}
				
				for (int i = response.length() - 1; i >= 0; i--) {

					JSONObject item = response.optJSONObject(i);
					
					boolean itemIsChecked = item.optBoolean("isChecked");
					
					String media = item.optString("media", "{}");
					
					JSONObject mediaJSONObject = UtilsJSON.createJSONObject(media);
					
					String mediaType = mediaJSONObject.optString("type");
					
					boolean noMediaFolder = true;
					
					// Media whose uri contains either known media folder name is looked up with
					// noMediaFolder false.
					if (mediaJSONObject.has("uri")) {
						if (mediaJSONObject.optString("uri").contains("Sila Images") ||
								mediaJSONObject.optString("uri").contains("Sila Videos")) {
							noMediaFolder = false;
						}
					}
					
					long date = item.optLong("date");
					
					if (itemIsChecked) {
						
						dataBaseFileChat.deleteLine(item);
						
						if (mediaType.equals("picture") && isDeleteMediaFromPhoneChecked) {
							
							// When media deletion is chosen, a picture line removes its file and
							// asks the media scanner to rescan its path, with the /sdcard prefix
							// rewritten into a file URI.
							File filePicture = UtilsMedia.getFile(chatId, date, false, UtilsMedia.MEDIA_TYPE_PICTURE, noMediaFolder);
							
							if(filePicture != null) {
							
								if(filePicture.delete()) {
		
									//The file it's deleted
								}
							}
							
							//Remove this picture from the gallery
							String where = filePicture.getAbsolutePath().replace("/sdcard", "file:///storage/emulated/0/");							
							Uri uriPicture = Uri.parse(where);							
							sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uriPicture));
							
						} else if (mediaType.equals("video") && isDeleteMediaFromPhoneChecked) {
							
							// A video line removes both the picture-type file and the video file
							// for the same chat and date, and both paths are rescanned.
							File filePicture = UtilsMedia.getFile(chatId, date, false, UtilsMedia.MEDIA_TYPE_PICTURE, noMediaFolder);
							
							if(filePicture != null) {
							
								if(filePicture.delete()) {
		
									//The file it's deleted
								}
							}
							
							File fileVideo = UtilsMedia.getFile(chatId, date, false, UtilsMedia.MEDIA_TYPE_VIDEO, noMediaFolder);
							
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
				
				// Reversed back to oldest first. Only separators newer than every kept line are
				// dropped; a separator inside the chat stays even if its whole day was deleted.
				response = UtilsJSON.JSONArrayReverse(responseTemp);				
				baseAdapter.notifyDataSetChanged();

				// The chat-list summary is recomputed from the database after the deletion.
				updateReceivedMessages();
				
				setCheckModeEnabled(false);
				
				//In case that all the messages were deleted, we do a refresh data
				if (response.length() == 0) {
					
					// A list left empty by the deletion is reloaded with a read of older lines.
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
				
				// Cancel leaves selection mode and clears every check.
				setCheckModeEnabled(false);
				cancelAllCheckedItems();				
				baseAdapter.notifyDataSetChanged();
				
				UtilsTracking.sendGAEvent(context, "ui_action_DeleteMsgPopup", "Cancel", "", 0);
			}
		});
		
		componentPopupCheckboxOptions.show();
		
		UtilsTracking.sendGAEvent(context, "ui_action_UserChat", "DeleteMessage", numberOfCheckedMessages + "", 0);
	}

	/*
	 * Scrolls the list smoothly to the last item.
	 */
	private void smoothScrollToBottom() {

		// Runs 50 ms after being posted. If the first visible row is more than ten rows from the
		// end, the list first jumps to ten rows before the end, then scrolls smoothly to the last
		// row over 300 ms. With 200 rows and row 20 on top, it jumps to 190 and scrolls to 199.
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

	
	//////////////////////////////////////////////////////////////////////
	private void onClickEmojiItem(JSONObject itemData)
	{
		// Inserts an emoji link for the item's hex unicode at the selection, replacing any
		// selected text, and puts the cursor after it. "263a" parses to 9786. Nothing is sent.
		String url = itemData.optString("url", "");
		String alt = itemData.optString("alt", "");
		int width = itemData.optInt("width", 0);
		int height = itemData.optInt("height", 0);
		int iconUnicode = Integer.parseInt(itemData.optString("unicode", ""), 16);
		
		String link = CustomLink.getLinkEmoji(iconUnicode);
		String text = componentEditText.getText().toString();

		int selectionStart = componentEditText.getSelectionStart();
		int selectionEnd = componentEditText.getSelectionEnd();
		
		componentEditText.insertText(link, selectionStart, selectionEnd);
		componentEditText.setSelection(selectionStart + link.length());
	}

	private void onClickStickerItem(JSONObject itemData)
	{
		// Sends a sticker as its own message: media carries type, url and size, and the message
		// text is the sticker's alt.
		String url = itemData.optString("url", "");
		String alt = itemData.optString("alt", "");
		int width = itemData.optInt("width", 0);
		int height = itemData.optInt("height", 0);

		JSONObject media = new JSONObject();

		UtilsJSON.JSONObjectPut(media, "type", "sticker");
		UtilsJSON.JSONObjectPut(media, "url", url);
		UtilsJSON.JSONObjectPut(media, "width", width);
		UtilsJSON.JSONObjectPut(media, "height", height);
		
		String text = alt;
		String currentDate = System.currentTimeMillis() + "";
		String hashKey = getHashKey(chatId, currentDate);
		
		sendMessageToLocal(hashKey, text, media, currentDate);
		sendMessageToRemote(hashKey, text, media, currentDate);
	}
	
	private void onClickImageItem(JSONObject itemData)
	{
		// Sends an image search result the same way, with media type image.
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
		// Sends a GIF whose message text is the search text stored in the item. media keeps the
		// original, preview and single-frame URLs and the preview's size.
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
		// Sends a search sticker whose message text is a sticker link built from url, alt and
		// size.
		String url = itemData.optString("url", "");
		String alt = itemData.optString("alt", "");
		int width = itemData.optInt("width", 0);
		int height = itemData.optInt("height", 0);

		JSONObject media = new JSONObject();

		UtilsJSON.JSONObjectPut(media, "type", "lannorexSticker");
		UtilsJSON.JSONObjectPut(media, "url", url);
		UtilsJSON.JSONObjectPut(media, "width", width);
		UtilsJSON.JSONObjectPut(media, "height", height);
		
		String text = CustomLink.getLinkSticker(url, alt, width, height);
		String currentDate = System.currentTimeMillis() + "";
		String hashKey = getHashKey(chatId, currentDate);
		
		sendMessageToLocal(hashKey, text, media, currentDate);
		sendMessageToRemote(hashKey, text, media, currentDate);
	}

	private void onClickGiphyGifItem(JSONObject itemData)
	{
		// Sends a Giphy GIF with the typed text. media keeps only the fixed_height and
		// fixed_height_downsampled renditions, and the item must contain both.
		String text = itemData.optString("text", "");
		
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

    // region shares From external App

    private void checkSharesFromExternalApp() {
        // Takes content shared from another app once and clears the globals after use. Text is
        // placed in the input, cut to the maximum message length: with a limit of 1000, shared
        // text of 1500 characters keeps its first 1000. A shared image or video opens the matching
        // preview screen; other media types are dropped.
        if (Globals.sharedTextFromExternalApp.length() > 0) {
            componentEditText.setText(Globals.sharedTextFromExternalApp.substring(0, Math.min(getResources().getInteger(R.integer.message_edit_text_max_length), Globals.sharedTextFromExternalApp.length())));
            Globals.sharedTextFromExternalApp = "";
        }
        if (Globals.sharedMediaFromExternalApp != null) {
            String type = Globals.sharedMediaFromExternalApp.optString("type");
            String uri = Globals.sharedMediaFromExternalApp.optString("uri");
            JSONObject uriObject = UtilsJSON.createJSONObjectFromList("uri", uri);
            if (type.equals("video")) {
                uriObject = UtilsJSON.createJSONObjectFromList("uri", uri, "type", type);
            }
            JSONArray uris = UtilsJSON.createJSONArrayFromList(uriObject);
            String title = getGalleryTitle();
            if (type.equals("image"))
                UtilsGoToActivity.goToActivityGalleryPreviewImage(context, chatId, uris, title);
            else if (type.equals("video"))
                UtilsGoToActivity.goToActivityGalleryPreviewVideo(context, chatId, uris, title);
            Globals.sharedMediaFromExternalApp = null;
        }
    }

    // endregion

    // region main listeners

    private void onClickMenuBarIcon() {
        // In private chats the avatar handles the tap itself. In groups it plays its click
        // animation and then opens group info.
        JSONObject chatData = DataAccessLayerChats.getDataFromCache(chatId);
        String chatType = chatData.optString("chatType");
        DataAccessLayerChatCreate.ChatType type = DataAccessLayerChatCreate.ChatType.getEnum(chatType);
        if (type == DataAccessLayerChatCreate.ChatType.PRIVATE_MESSAGE) {
            componentMenuBar.getIcon().onClickUserIcon();
        } else {
            componentMenuBar.getIcon().performAnimationClick(null, new Runnable() {
                @Override
                public void run() {
                    UtilsGoToActivity.goToActivityGroupInfo(context, chatId);
                }
            });
        }
        UtilsTracking.sendGAEvent(context, "ui_action_Chat", "Avatar", "", 0L);
    }

    /**
     * The paper clip opens the media panel from NONE, KEYBOARD or the emoji panel, and closes the
     * media panel when it is open. With the search panel open it only tracks the tap.
     */
    private void onClickImageViewPaperClip() {
        if (keyboardStatus == KeyboardStatus.NONE || keyboardStatus == KeyboardStatus.KEYBOARD || keyboardStatus == KeyboardStatus.ICONBOARD_EMOJI) {
            setKeyboardStatus(KeyboardStatus.ICONBOARD_MEDIA);
        } else if (keyboardStatus == KeyboardStatus.ICONBOARD_MEDIA) {
            setKeyboardStatus(KeyboardStatus.NONE);
        }
        UtilsTracking.sendGAEvent(context, "ui_action_UserChat", "AttacheIcon", "", 0L);
    }

    private void onClickImageViewAddAudio() {

    }

    // endregion

    // region media listeners

    private void onClickMediaButton(String type) {
        // music, file and location only reach the tracking call below.
        switch (type) {
            case "camera":
                onClickMediaCamera();
                break;
            case "gallery":
                onClickMediaGallery();
                break;
            case "video":
                onClickMediaVideo();
                break;
            case "music":
                break;
            case "file":
                break;
            case "tags":
                onClickMediaTags();
                break;
            case "poll":
                onClickMediaPoll();
                break;
            case "location":
                break;
        }
        UtilsTracking.sendGAEvent(context, "ui_action_ShareMedia", type, "", 0L);
    }

    /**
     * Starts the camera with a new chat picture file as output. It needs an app that handles the
     * capture intent and mounted external storage; otherwise a toast shows. The file URI is saved
     * in local storage because the result handler reads it back from there. The file is made
     * writable by everyone so the camera app can write it.
     */
    private void onClickMediaCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                try {
                    File outFile = UtilsMedia.getFile(chatId, System.currentTimeMillis(), true, UtilsMedia.MEDIA_TYPE_PICTURE, false);
                    String savedPath = "file://" + outFile.getAbsolutePath();
                    UtilsLocalStorage.setLocalStorageString(context, "camera", "CapturedImagePath", savedPath);
                    outFile.setWritable(true, false);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(outFile));
                    startActivityForResult(cameraIntent, RequestCodes.REQUEST_CODE_TAKE_PICTURE);
                } catch (Exception e) {
                    UtilsDebug.logD("ActivityChat", "Error creating camera image temp file");
                    Toast.makeText(context, context.getResources().getString(R.string.user_pictures_upload_image_failed), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.your_friend_invite_failure), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.your_friend_invite_failure), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The gallery picker returns the items to send through REQUEST_CODE_SEND_MEDIA_FROM_PREVIEW.
     */
    private void onClickMediaGallery() {
        String title = getGalleryTitle();
        UtilsGoToActivity.goToActivityGalleryFolders(context, chatId, title, 0, RequestCodes.REQUEST_CODE_SEND_MEDIA_FROM_PREVIEW, EnumSet.of(ActivityGalleryFolders.Folders.PHOTOS, ActivityGalleryFolders.Folders.VIDEOS),false);
    }

    private String getGalleryTitle() {
        // The menu bar's current title serves as the recipient name.
        String userName = componentMenuBar.getTitle().getText().toString();
        String text = context.getResources().getString(R.string.activity_gallery_folders_send_to);
        text = text.replace("%%userName%%", userName);
        return text;
    }

    /**
     * Same flow as the camera, for video capture, with its own storage key and request code.
     */
    private void onClickMediaVideo() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                try {
                    File outFile = UtilsMedia.getFile(chatId,System.currentTimeMillis(),true,UtilsMedia.MEDIA_TYPE_VIDEO,false);
                    String savedPath = "file:" + outFile.getAbsolutePath();
                    UtilsLocalStorage.setLocalStorageString(context, "camera", "CapturedVideoPath", savedPath);
                    outFile.setWritable(true, false);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outFile));
                    startActivityForResult(cameraIntent, RequestCodes.REQUEST_CODE_TAKE_VIDEO);
                } catch (Exception e) {
                    UtilsDebug.logD("ActivityChat", "Error creating camera image temp file");
                    Toast.makeText(context, context.getResources().getString(R.string.user_pictures_upload_image_failed),Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.your_friend_invite_failure), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.your_friend_invite_failure), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Acts as a toggle. With a mention list open it closes the list. Otherwise it inserts '@' at
     * the cursor, runs the edit handler marked as not typed so the user list opens, and shows the
     * keyboard.
     */
    private void onClickMediaTags() {
        if (mentionListType != MentionListType.NONE) {
            setMentionListVisible(MentionListType.NONE);
        } else {
            int cursorPosition = componentEditText.getSelectionStart();
            String strToAdd = "@";
            componentEditText.insertText(strToAdd,cursorPosition,cursorPosition);
            componentEditText.setSelection(cursorPosition + strToAdd.length());
            afterTextChangedEditText(false);
            setKeyboardStatus(KeyboardStatus.KEYBOARD);
        }
    }

    private void onClickMediaPoll() {
        JSONObject poll = new JSONObject();
        UtilsGoToActivity.goToActivityPollCreate(context, poll);
    }

    // endregion

    public void parseActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        // Dispatches on the request code. Picked pictures and camera results open a preview,
        // preview results are sent, and a voice result fills the input. Results other than
        // RESULT_OK are ignored.
        Activity activity = (Activity) context;
        if (requestCode == RequestCodes.REQUEST_CODE_SELECT_PICTURE) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    JSONArray uris = new JSONArray();
                    boolean isVideo = false;
                    // A single pick arrives in getData and multiple picks in the clip data. A lone
                    // video is previewed as video. In a multi-pick a video is taken only as the
                    // first item, which ends the scan, and later videos are skipped: [image,
                    // video, image] previews two images, while [video, image] previews only the
                    // video.
                    Uri uri = data.getData();
                    if (uri != null) {
                        uris.put(UtilsJSON.createJSONObjectFromList("uri",uri.toString()));
                        if (getContentResolver().getType(uri).startsWith("video"))
                            isVideo = true;
                    } else {
                        ClipData mClipData = data.getClipData();
                        if (mClipData != null) {
                            int size = mClipData.getItemCount();
                            Uri uri1;
                            for (int i = 0; i < size; i++) {
                                ClipData.Item item = mClipData.getItemAt(i);
                                uri1 = item.getUri();
                                if (getContentResolver().getType(uri1).startsWith("video")) {
                                    if (size == 1) {
                                        isVideo = true;
                                        uris.put(UtilsJSON.createJSONObjectFromList("uri",uri1.toString()));
                                    } else if (uris.length() == 0) {
                                        uris.put(UtilsJSON.createJSONObjectFromList("uri",uri1.toString()));
                                        isVideo = true;
                                        break;
                                    }
                                } else
                                    uris.put(UtilsJSON.createJSONObjectFromList("uri",uri1.toString()));
                            }
                        }
                    }


                    if (uris.length() > 0){
                        setKeyboardStatus(KeyboardStatus.NONE);
                        String title = getGalleryTitle();
                        if (isVideo)
                            UtilsGoToActivity.goToActivityGalleryPreviewVideo(context, chatId, uris, title);
                        else
                            UtilsGoToActivity.goToActivityGalleryPreviewImage(context, chatId, uris, title);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, context.getResources().getString(R.string.user_pictures_upload_image_failed), Toast.LENGTH_SHORT).show();
                }
            }

        } else if (requestCode == RequestCodes.REQUEST_CODE_TAKE_PICTURE) {
            if (resultCode == Activity.RESULT_OK) {
                // The capture path comes from local storage, where the camera flow saved it. It is
                // rescanned for the gallery, removed from storage and previewed.
                String path = UtilsLocalStorage.getLocalStorageString(context, "camera", "CapturedImagePath",null);
                if (path != null) {
                    Uri uri = Uri.parse(path);
                    if (uri != null) {
                        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri));
                        JSONArray uris = new JSONArray();
                        uris.put(UtilsJSON.createJSONObjectFromList("uri",uri.toString()));
                        setKeyboardStatus(KeyboardStatus.NONE);
                        UtilsLocalStorage.removeLocalStorage(context, "camera", "CapturedImagePath");
                        String title = getGalleryTitle();
                        UtilsGoToActivity.goToActivityGalleryPreviewImage(context, chatId, uris, title);
                    }
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.user_pictures_upload_image_failed), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == RequestCodes.REQUEST_CODE_TAKE_VIDEO) {

            if (resultCode == Activity.RESULT_OK) {
                String path = UtilsLocalStorage.getLocalStorageString(context, "camera", "CapturedVideoPath",null);
                if (path != null) {
                    Uri uri = Uri.parse(path);
                    JSONArray uris = new JSONArray();
                    uris.put(UtilsJSON.createJSONObjectFromList("uri",uri.toString()));
                    if(uri != null) {
                        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri));
                        setKeyboardStatus(KeyboardStatus.NONE);
                        UtilsLocalStorage.removeLocalStorage(context, "camera", "CapturedVideoPath");
                        String title = getGalleryTitle();
                        UtilsGoToActivity.goToActivityGalleryPreviewVideo(context, chatId, uris, title);
                    }
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.user_pictures_upload_image_failed), Toast.LENGTH_SHORT).show();
                }
            } else {
                UtilsDebug.logD("ActivityChat", "activity result error for REQUEST_CODE_TAKE_VIDEO");
            }
        } else if (requestCode == RequestCodes.REQUEST_CODE_SEND_MEDIA_FROM_PREVIEW) {
            if (resultCode == Activity.RESULT_OK) {
                // Each previewed item is sent. Its type defaults to picture, the lowercased file
                // extension overrides it (".MP4" gives video, ".png" picture), and other
                // extensions keep it. The text is the caption, or a default text for the type.
                String dataString  = data.getStringExtra("result");
                JSONArray items = UtilsJSON.createJSONArray(dataString);
                if (items != null && items.length() != 0) {
                    for (int i = 0; i < items.length(); i ++) {

                        JSONObject item = items.optJSONObject(i);

                        Uri uri = Uri.parse(item.optString("uri"));
                        String caption = item.optString("caption","");
                        String type = item.optString("type","picture");

                        String gaEventAction = "SendPicture";
                        if (type.equals("video"))
                            gaEventAction = "SendVideo";
                        String uriStr = uri.toString();
                        String ext = uriStr.substring(uriStr.lastIndexOf(".") + 1).toLowerCase();
                        switch (ext) {
                            case "jpeg":
                            case "jpg":
                            case "png":
                            case "bmp":
                            case "gif":
                                type = "picture";
                                gaEventAction = "SendPicture";
                                break;
                            case "mp4":
                            case "ts":
                            case "3gp":
                                type = "video";
                                gaEventAction = "SendVideo";
                                break;
                        }


                        String url = uri.toString();
                        String text = caption.length() > 0?caption:Utils.getMessageByMediaType(context,type,"");
                        // Adding the index gives each item in a batch its own timestamp and so its
                        // own hashKey: three items at t get t, t+1 and t+2.
                        String currentDate = "" + (System.currentTimeMillis() + i);

                        final Intent pictureIntent = getPictureIntent(url,currentDate,text,caption,type);

                        String hashKey = getHashKey(chatId,currentDate);
                        pictureIntent.putExtra("hashKey",hashKey);
                        String mediaString = pictureIntent.getStringExtra("media");
                        JSONObject media = UtilsJSON.createJSONObject(mediaString);
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                startUploadMediaController(pictureIntent);
                            }
                        };
                        // The upload Runnable is registered before the local line is written, so a
                        // refresh started by that write finds it and registers none of its own.
                        // The upload then starts at once.
                        serviceUploadCallbacks.put(hashKey, runnable);
                        sendMessageToLocal(hashKey, text, media, currentDate);
                        runnable.run();
                        UtilsTracking.sendGAEvent(context, "ui_action_Send", gaEventAction, media.optString("type"), 0L);
                        UtilsTracking.sendFBEvent(context, gaEventAction);
                        UtilsTracking.sendDBEvent(gaEventAction, "", null);
                        trackCampaignSentItem(media.optString("type"));
                    }
                }
            }else {
                UtilsDebug.logD("ActivityChat", "activity result error for REQUEST_CODE_SEND_MEDIA_FROM_PREVIEW");
            }
        }else if (requestCode == ACTIVITY_REQUEST_CODE_VOICE_RECOGNITION && resultCode == Activity.RESULT_OK) {
            ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            // The recognizer's first result, its most likely one, replaces the input text.
            componentEditText.setText(thingsYouSaid.get(0));
        }
    }

    private void startUploadMediaController(Intent pictureIntent) {
        // Hands the upload intent to the shared MediaUploadController. When a callback carries a
        // newLine, the extra is removed so a later callback with the same Intent does nothing; the
        // line is then replaced in response and its status applied.
        MediaUploadController mediaUploadController = MediaUploadController.getInstance();
        mediaUploadController.startSendService(pictureIntent, new PubSubRunnable() {
            @Override
            public void run(Object arg) {
                Intent intent = (Intent) arg;
                String hashKey = intent.getStringExtra("hashKey");
                String newLineStr = intent.getStringExtra("newLine");
                if (newLineStr != null) {
                    JSONObject newLine = UtilsJSON.createJSONObject(newLineStr);
                    intent.removeExtra("newLine");
                    updateSendMessageToLocal(hashKey, newLine);
                    JSONArray hashKeys = new JSONArray();
                    hashKeys.put(hashKey);
                    int status = newLine.optInt("status");
                    updateResponseChatStatus(hashKeys,status);
                }
            }
        });

    }




  // region Intents

  private Intent getPictureIntent(String url, String createdAt, String message, String caption, String type) {
    // Builds the upload intent. hash is the raw chatId plus timestamp, chatTimeStamp the parsed
    // timestamp, and the media JSON holds type, uri and caption. Callers add the hashKey extra
    // separately.
    String hash = chatId + createdAt;

    Intent intent = new Intent();
    intent.putExtra("hash", hash + "");
    intent.putExtra("chatId", chatId);
    intent.putExtra("chatTimeStamp", Long.valueOf(createdAt));
    intent.putExtra("url", url);
    intent.putExtra("isSent", true);
    intent.putExtra("message", message);
    intent.putExtra("caller", this.getClass().getName());

    JSONObject media = new JSONObject();
    UtilsJSON.JSONObjectPut(media, "type", type);
    UtilsJSON.JSONObjectPut(media, "uri", url);
    UtilsJSON.JSONObjectPut(media, "caption", caption);
    if (type.equals("picture")) {
      UtilsJSON.JSONObjectPut(media, "caption", caption);
    } else if (type.equals("video")) {
      UtilsJSON.JSONObjectPut(media, "caption", caption);
    }

    intent.putExtra("media", media.toString());

    return intent;
  }

  // endregion

  // region Click

  private void onLongClickButtonSend() {
    // Opens the search panel for the typed text, or for the previous message when the input is
    // empty, and starts all four searches. previousSentMessage then becomes the current input,
    // even when that is empty. The pager returns to its first tab and is rebuilt before the
    // searches start.
    String textToSearch;

    if (!componentEditText.getText().toString().equals("")) {
      textToSearch = componentEditText.getText().toString();
    } else {
      textToSearch = previousSentMessage;
    }

    previousSentMessage = componentEditText.getText().toString();

    customViewPagerIconboardSearch.setCurrentItem(0, true);

    prepareAdapterIconboardSearch();

    buildLannorexGifsTabs(textToSearch);
    buildLannorexStickersTabs(textToSearch);
    buildGiphyTabs(textToSearch);
    buildImagesTabs(textToSearch);

    setKeyboardStatus(KeyboardStatus.ICONBOARD_SEARCH);

    UtilsTracking.sendGAEvent(context, "ui_action_UserChatLannorex", "RequestLannorexAndGoogle", "", 0L);
  }

  // endregion

  // region JSONArray responseSearch

  private int getResponseSearchIndexByName(String name) {
    // Index of the entry with the given name, or -1.
    int index = -1;
    for (int i = 0; i < responseSearch.length(); i++) {
      String itemName = responseSearch.optJSONObject(i).optString("name");
      if (name.equals(itemName)) {
        index = i;
        break;
      }
    }

    return index;
  }

  // endregion

  // region Search

  private void buildLannorexGifsTabs(final String textToSearch) {
    // Starts a Lannorex GIF search into the lannorexGifs entry. The entry is set to loading with
    // no images and its page refreshed. The callback stores the results, or noResults when there
    // are none, and refreshes again. responseSearch is built only in init, so the captured index
    // stays valid.
    final int indexLannorexGifs = getResponseSearchIndexByName("lannorexGifs");
    if (indexLannorexGifs != -1) {
      UtilsJSON.JSONObjectPut(responseSearch.optJSONObject(indexLannorexGifs), "images", new JSONArray());
      UtilsJSON.JSONObjectPut(responseSearch.optJSONObject(indexLannorexGifs), "status", "loading");

      // Updates the page only while it exists; otherwise instantiateItem reads the entry when the
      // page is created.
      final Runnable runnableUpdateTabWithData = new Runnable() {
        @Override
        public void run() {
          JSONObject responseStickersLannorexGifs = responseSearch.optJSONObject(indexLannorexGifs);
          if (responseStickersLannorexGifs.opt("view") != null) {
            ComponentIconboardLannorexGifs componentTabGifs = (ComponentIconboardLannorexGifs) responseStickersLannorexGifs.opt("view");
            componentTabGifs.setItemData(responseStickersLannorexGifs);
            componentTabGifs.isShowLoading(responseStickersLannorexGifs.optString("status").equals("loading"));
            componentTabGifs.isShowNoResultsFoundMessage(responseStickersLannorexGifs.optString("status").equals("noResults") ? true : false);
          }
        }
      };

      runOnUiThread(runnableUpdateTabWithData);

      Lannorex.createGug(textToSearch, new ICallback<com.lannorex.guggysdk.dataaccess.LannorexResult>() {
        @Override
        public void onComplete(com.lannorex.guggysdk.dataaccess.LannorexResult lannorexResult) {
          JSONArray lannorexGifs = new JSONArray();
          java.util.ArrayList<com.lannorex.guggysdk.dataaccess.AnimatedMediaResult> gifs = lannorexResult.getAnimated();
          if (gifs != null) {
            for (int i = 0; i < gifs.size(); i++) {
              // Each result keeps the original GIF URL for sending, a preview URL, a single-frame
              // URL and the preview's size.
              String url = gifs.get(i).getGif().getOriginal().getUrl();
              String previewUrl = gifs.get(i).getGif().getPreview().getUrl();
              String singleFrameUrl = gifs.get(i).getThumbnail().getOriginal().getUrl();

              int height = gifs.get(i).getGif().getPreview().getDimensions().getHeight();
              int width = gifs.get(i).getGif().getPreview().getDimensions().getWidth();

              lannorexGifs.put(UtilsJSON.createJSONObjectFromList("url", url, "width", width, "height", height, "text", textToSearch, "previewUrl", previewUrl, "singleFrameUrl", singleFrameUrl));
            }
          }

          UtilsJSON.JSONObjectPut(responseSearch.optJSONObject(indexLannorexGifs), "images", lannorexGifs);
          UtilsJSON.JSONObjectPut(responseSearch.optJSONObject(indexLannorexGifs), "status", lannorexGifs.length() > 0 ? "" : "noResults");

          runOnUiThread(runnableUpdateTabWithData);
        }

        // On error the entry keeps the empty list and is marked "noResults", so the spinner
        // stops.
        @Override
        public void onError(Exception e) {
          UtilsJSON.JSONObjectPut(responseSearch.optJSONObject(indexLannorexGifs), "status", "noResults");
          runOnUiThread(runnableUpdateTabWithData);
        }
      });
    }
  }

  /**
   * Same flow for stickers from the same search call, each stored as a 130x130 PNG with the search
   * text as alt.
   */
  private void buildLannorexStickersTabs(final String textToSearch) {
    final int indexLannorexStickers = getResponseSearchIndexByName("lannorexStickers");
    if (indexLannorexStickers != -1) {
      UtilsJSON.JSONObjectPut(responseSearch.optJSONObject(indexLannorexStickers), "images", new JSONArray());
      UtilsJSON.JSONObjectPut(responseSearch.optJSONObject(indexLannorexStickers), "status", "loading");

      final Runnable runnableUpdateTabWithData = new Runnable() {
        @Override
        public void run() {
          JSONObject responseStickersLannorexStickers = responseSearch.optJSONObject(indexLannorexStickers);
          if (responseStickersLannorexStickers.opt("view") != null) {
            ComponentIconboardStickers componentTabStickers = (ComponentIconboardStickers) responseStickersLannorexStickers.opt("view");
            componentTabStickers.setItemData(responseStickersLannorexStickers);
            componentTabStickers.isShowLoading(responseStickersLannorexStickers.optString("status").equals("loading"));
            componentTabStickers.isShowNoResultsFoundMessage(responseStickersLannorexStickers.optString("status").equals("noResults") ? true : false);
          }
        }
      };

      runOnUiThread(runnableUpdateTabWithData);

      Lannorex.createGug(textToSearch, new ICallback<com.lannorex.guggysdk.dataaccess.LannorexResult>() {
        @Override
        public void onComplete(com.lannorex.guggysdk.dataaccess.LannorexResult lannorexResult) {
          JSONArray lannorexStickers = new JSONArray();
          java.util.ArrayList<com.lannorex.guggysdk.dataaccess.StickerMediaResult> stickers = lannorexResult.getSticker();
          if (stickers != null) {
            for (int i = 0; i < stickers.size(); i++) {
              String url = stickers.get(i).getPng().getOriginal().getUrl();

              lannorexStickers.put(UtilsJSON.createJSONObjectFromList("url", url, "width", 130, "height", 130, "alt", textToSearch));
            }
          }

          UtilsJSON.JSONObjectPut(responseSearch.optJSONObject(indexLannorexStickers), "images", lannorexStickers);
          UtilsJSON.JSONObjectPut(responseSearch.optJSONObject(indexLannorexStickers), "status", lannorexStickers.length() > 0 ? "" : "noResults");

          runOnUiThread(runnableUpdateTabWithData);
        }

        @Override
        public void onError(Exception e) {
          UtilsJSON.JSONObjectPut(responseSearch.optJSONObject(indexLannorexStickers), "status", "noResults");
          runOnUiThread(runnableUpdateTabWithData);
        }
      });
    }
  }

  /**
   * Queries the Giphy search API in the background for up to 8 results. The offset comes from
   * Utils.getRandomInt(0, 50), so repeated searches can return different results, and the language
   * is taken from the first character. Each result's images object is stored as is, and the tab
   * reads renditions from it. A null reply or an unparsable body ends as noResults.
   */
  private void buildGiphyTabs(final String textToSearch) {
    final int indexGiphy = getResponseSearchIndexByName("giphy");
    if (indexGiphy != -1) {
      UtilsJSON.JSONObjectPut(responseSearch.optJSONObject(indexGiphy), "images", new JSONArray());
      UtilsJSON.JSONObjectPut(responseSearch.optJSONObject(indexGiphy), "status", "loading");

      final Runnable runnableUpdateTabWithData = new Runnable() {
        @Override
        public void run() {
          JSONObject responseStickersItem = responseSearch.optJSONObject(indexGiphy);
          if (responseStickersItem.opt("view") != null) {
            ComponentIconboardGiphy componentIconboardGiphy = (ComponentIconboardGiphy) responseStickersItem.opt("view");
            componentIconboardGiphy.setItemData(responseStickersItem);
            componentIconboardGiphy.isShowLoading(responseStickersItem.optString("status").equals("loading"));
            componentIconboardGiphy.isShowNoResultsFoundMessage(responseStickersItem.optString("status").equals("noResults") ? true : false);
          }
        }
      };

      runOnUiThread(runnableUpdateTabWithData);

      new Promise()
              .then(new PromiseRunnableThen() {
                @Override
                public Object run(Object[] arg) throws Exception {
                  String apiKey = "YOUR_GIPHY_API_KEY";
                  String lang = getLangFromMessage(textToSearch);
                  String limit = "8";
                  String offset = Utils.getRandomInt(0, 50) + "";

                  String url = "http://api.giphy.com/v1/gifs/search?q=%%textToSearch%%&api_key=%%apiKey%%&lang=%%lang%%&limit=%%limit%%&offset=%%offset%%";
                  url = url.replaceAll("%%apiKey%%", apiKey).replaceAll("%%lang%%", lang).replaceAll("%%limit%%", limit);
                  url = url.replaceAll("%%offset%%", offset);

                  // The search text is URL-encoded before it is inserted, with spaces encoded as
                  // %20.
                  url = url.replace("%%textToSearch%%", URLEncoder.encode(textToSearch, "UTF-8").replace("+", "%20"));

                  JSONObject response = new HttpRequest().getData(url, null, 1, false, false);

                  JSONArray images = new JSONArray();

                  if (response != null) {
                    String str = response.optString("response");
                    JSONObject jsonObject = UtilsJSON.createJSONObject(str);
                    if (jsonObject != null) {
                      JSONArray data = jsonObject.optJSONArray("data");
                      for (int i = 0; i < data.length(); i++) {
                        JSONObject itemImages = data.optJSONObject(i).optJSONObject("images");
                        images.put(itemImages);
                      }
                    }
                  }

                  UtilsJSON.JSONObjectPut(responseSearch.optJSONObject(indexGiphy), "images", images);
                  UtilsJSON.JSONObjectPut(responseSearch.optJSONObject(indexGiphy), "status", images.length() > 0 ? "" : "noResults");

                  runOnUiThread(runnableUpdateTabWithData);

                  return null;
                }
              })
              .fulfill(null);
    }
  }

  /**
   * Runs one search per configured image provider. Each provider gives a URL template with
   * %%textToSearch%%, a regex and a group number. The reply body is scanned with the regex in
   * MULTILINE mode for up to 100 matches; matches without that group are skipped but still
   * counted. Each group value becomes a 130x130 image.
   */
  private void buildImagesTabs(final String textToSearch) {
    JSONArray searchImages = DataAccessLayerSettings.getSearchImages();

    for (int i = 0; i < searchImages.length(); i++) {
      final JSONObject item = searchImages.optJSONObject(i);

      String itemName = item.optString("name");
      final int indexName = getResponseSearchIndexByName(itemName);
      if (indexName != -1) {
        UtilsJSON.JSONObjectPut(responseSearch.optJSONObject(indexName), "images", new JSONArray());
        UtilsJSON.JSONObjectPut(responseSearch.optJSONObject(indexName), "status", "loading");

        final Runnable runnableUpdateTabWithData = new Runnable() {
          @Override
          public void run() {
            JSONObject responseStickersItem = responseSearch.optJSONObject(indexName);
            if (responseStickersItem.opt("view") != null) {
              ComponentIconboardStickers componentTabStickers = (ComponentIconboardStickers) responseStickersItem.opt("view");
              componentTabStickers.setItemData(responseStickersItem);
              componentTabStickers.isShowLoading(responseStickersItem.optString("status").equals("loading"));
              componentTabStickers.isShowNoResultsFoundMessage(responseStickersItem.optString("status").equals("noResults") ? true : false);
            }
          }
        };

        runOnUiThread(runnableUpdateTabWithData);

        new Promise()
                .then(new PromiseRunnableThen() {
                  @Override
                  public Object run(Object[] arg) throws Exception {
                    item.optString("title");
                    String url = item.optString("url");
                    String regex = item.optString("regex");
                    int group = item.optInt("group");

                    url = url.replace("%%textToSearch%%", URLEncoder.encode(textToSearch, "UTF-8").replace("+", "%20"));

                    JSONObject response = new HttpRequest().getData(url, null, 1, false, false);

                    JSONArray images = new JSONArray();

                    if (response != null) {
                      String data = response.optString("response");

                      Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);
                      Matcher matcher = pattern.matcher(data);
                      for (int j = 0; j < 100 && matcher.find(); j++) {
                        if (group > matcher.groupCount()) {
                          continue;
                        }

                        String alt = context.getResources().getString(R.string.messages_users_chat_message_picture);
                        // A literal backslash-u003d escape in the matched URL is turned into '='.
                        String icon = matcher.group(group).replaceAll("\\\\u003d", "=");

                        images.put(UtilsJSON.createJSONObjectFromList("url", icon, "width", 130, "height", 130, "alt", alt));
                      }
                    }

                    UtilsJSON.JSONObjectPut(responseSearch.optJSONObject(indexName), "images", images);
                    UtilsJSON.JSONObjectPut(responseSearch.optJSONObject(indexName), "status", images.length() > 0 ? "" : "noResults");

                    runOnUiThread(runnableUpdateTabWithData);
                    return null;
                  }
                })
                .fulfill(null);
      }
    }
  }

  /**
   * Picks the search language from the first character only: a Hebrew letter gives iw, an Arabic
   * letter ar, and anything else en. A message that starts with a space or a digit is treated as
   * en.
   */
  private String getLangFromMessage(String message) {
    String lang = "en";

    String c = message.charAt(0) + "";
    if (c.matches("[אבגדהוזחטיךכלםמןנסעףפץצקרשת]")) {
      lang = "iw";
    } else if (c.matches("[غظضذخثتشرقصفعسنملكيطحزوهدجبا]")) {
      lang = "ar";
    }

    return lang;
  }

  // endregion

  // region Emojis

  private JSONArray getEmojis() {
    // Wraps all emojis into one tab entry named emojis and returns it as a one-element array.
    JSONObject item = UtilsJSON.createJSONObjectFromList(
            "name", "emojis",
            "title", getResources().getString(R.string.chat_iconboard_tabs_emoji),
            "images", UtilsEmoji.getEmojis());

    JSONArray emojis = new JSONArray();
    emojis.put(item);

    return emojis;
  }

  // endregion

  private void onClickBackspace() {
    // Sends a delete key-down event to the input, which deletes as the soft keyboard would.
    componentEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
  }

  private void onClickImageViewVoice() {
    // Starts free-form speech recognition in the app's language. If no recognizer can be started,
    // a toast shows.
    Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    i.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", new String[0]);
    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "free_form");
    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Globals.language);
    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, Globals.language);
    i.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, Globals.language);

    try {
      startActivityForResult(i, ACTIVITY_REQUEST_CODE_VOICE_RECOGNITION);
    } catch (Exception e) {
      Toast.makeText(this, "Error initializing speech to text engine.", Toast.LENGTH_LONG).show();
    }
  }

  private void onClickPopupMenuGroupInfo() {
    UtilsGoToActivity.goToActivityGroupInfo(context, chatId);
    UtilsTracking.sendGAEvent(context, "ui_action_GroupChatMenu", "GroupInfo", "", 0L);
  }

    private boolean isMessageWithMediaSelected() {

        // True when any checked line is a picture or video; decides whether the delete popup
        // offers deleting media.
        for (int i = response.length() - 1; i >= 0; --i) {

            JSONObject mediaObject = response.optJSONObject(i);
            boolean isChecked = mediaObject.optBoolean("isChecked");
            JSONObject mediaItem = UtilsJSON.createJSONObject(mediaObject.optString("media", "{}"));

            String type = mediaItem.optString("type");
            if (isChecked && (type.equals("picture") || type.equals("video")))
                return true;
        }

        return false;
    }

    /**
     * Called with response. Returns true as soon as any line carries the current user's id, and
     * false otherwise.
     */
    private boolean hasActiveChat(JSONArray users) {

        for (int i = 0; i < users.length(); ++i) {
            try {
                JSONObject  user = users.getJSONObject(i);
                if (Globals.userId.equals(user.optString("userId")))
                    return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Hides the keyboard and shows the delayed phone-validation popup with the user's own number,
     * formatted for the stored country. Both buttons reset the completed flag and open phone
     * validation with this chatId, and the first also asks it to advance automatically.
     * orgPhoneNumber is the server's error message and serves only as a tracking label, with ':'
     * changed to '_' in the event name.
     */
    private void showPhoneValidationPopup(String orgPhoneNumber) {

        Utils.setKeyboardVisible(context, componentEditText, false);

        final ComponentPopupGeneral componentPopupValidation = new ComponentPopupGeneral(context);
        String title = context.getResources().getString(R.string.phone_validation_delayed_popup_title);
        String message = context.getResources().getString(R.string.phone_validation_delayed_popup_message);
        String messageOK = context.getResources().getString(R.string.phone_validation_verification_popup_ok);
        String messageEdit = context.getResources().getString(R.string.phone_validation_verification_popup_edit);

        message = message.replace(  "%%number%%",
                Utils.getFormattedNumber(   Utils.getPhoneNumber(),
                UtilsLocalStorage.getLocalStorageString(context,
                        "identity",
                        "countryIso",
                        "")));

        componentPopupValidation.set(title, message, messageOK, messageEdit, null);

        final Intent intent = new Intent(context, ActivityPhoneValidation.class);
        componentPopupValidation.setOnActionListener(new ComponentPopupGeneral.OnActionListener() {
            @Override
            public void onButtonClicked0(View v) {
                intent.putExtra("isAutoNext", true);
                intent.putExtra("chatId", chatId);
                UtilsLocalStorage.setLocalStorageBoolean(context,
                        "identity",
                        "isPhoneValidationCompleted",
                        false);
                UtilsGoToActivity.goToActivityPhoneValidation(context, intent, false);
                UtilsTracking.sendGAEvent(context, "UI_Action_LateValidationPopup", "Yes", "", 0L);
                UtilsTracking.sendFBEvent(context, "LateValidationPopup_Yes");
                UtilsTracking.sendDBEvent("LateValidationPopup", "Yes", null);
            }

            @Override
            public void onButtonClicked1(View v) {
                intent.putExtra("chatId", chatId);
                UtilsLocalStorage.setLocalStorageBoolean(context,
                        "identity",
                        "isPhoneValidationCompleted",
                        false);
                UtilsGoToActivity.goToActivityPhoneValidation(context, intent, false);
                UtilsTracking.sendGAEvent(context, "UI_Action_LateValidationPopup", "Edit", "", 0L);
                UtilsTracking.sendFBEvent(context, "LateValidationPopup_Edit");
                UtilsTracking.sendDBEvent("LateValidationPopup", "Edit", null);

            }

            @Override
            public void onButtonClicked2(View v) {}
        });

        componentPopupValidation.show();
        UtilsTracking.sendGAEvent(context, "UI_Action_LateValidationPopup", "ShowPopup", orgPhoneNumber, 0L);
        UtilsTracking.sendFBEvent(context, "LateValidationPopup_" + orgPhoneNumber.replace(":", "_"));
        UtilsTracking.sendDBEvent("LateValidationPopupShown", orgPhoneNumber, null);
    }

    /**
     * Reacts to an upload failure. Code 100 blocks the input as not a group member, 135 shows the
     * phone-validation popup, and any other code blocks the input with a general message.
     * errorText is declared in the case 100 branch, and Java's switch scoping lets default assign
     * it and use it.
     */
    private void onServiceUploaderError(JSONObject data) {
        if (data == null)
            return;

        final int error = data.optInt("error");
	    final String errorMessage = data.optString("errorMessage", "");

        Utils.runOnUiThread(context, new Runnable() {
            @Override
            public void run() {
                switch (error) {
                    case 100:
                        String errorText = context.getResources().getString(R.string.chat_error_you_are_not_a_member_if_this_group);
                        blockSendingMessages(errorText);
                        break;

	                case 135:
		                showPhoneValidationPopup(errorMessage);
	                break;

                    default:
                         errorText = context.getResources().getString(R.string.chat_error_general_message);
                        blockSendingMessages(errorText);
                    break;
                }
            }
        });
    }

	/**
	 * Shows the date of the top visible line in the bubble; the list position is shifted by one
	 * for the load-more header and clamped at 0. Each call drops any pending hide. When scrolling
	 * is idle, the bubble slides up after 1000 ms unless it is already up or going up. While the
	 * list is dragged by a moving finger or flinging, it slides down at once unless it is already
	 * down or going down.
	 */
	private void showDateBubble() {

		int touchEvent = componentListView.getListView().getTouchAction();
		int scrollState = componentListView.getListView().getScrollState();
		int index = Math.max(componentListView.getListView().getFirstVisiblePosition() - 1, 0);
		JSONObject item = response.optJSONObject(index);

		String date = getItemDate(item);

		textViewDateBubble.setText(date);
		handlerDateBubble.removeCallbacksAndMessages(null);

		if (scrollState == SCROLL_STATE_IDLE && dateBubbleState != DateBubbleState.MOVING_UP && dateBubbleState != DateBubbleState.UP) {
			handlerDateBubble.postDelayed(new Runnable() {
				@Override
				public void run() {
					dateBubbleState = DateBubbleState.MOVING_UP;
					Utils.performAnimationTranslate(layoutDateBubble, 0L, DATE_BUBBLE_ANIMATION_DURATION, 0.0F, layoutDateBubble.getTranslationY(), 0.0F,
							-layoutDateBubbleContainer.getHeight(), new Runnable() {
								@Override
								public void run() {
									dateBubbleState = DateBubbleState.UP;
								}
							});
				}
			}, DATE_BUBBLE_WAIT_DURATION);
		} else if (touchEvent == MotionEvent.ACTION_MOVE && (scrollState == SCROLL_STATE_TOUCH_SCROLL || scrollState == SCROLL_STATE_FLING) && dateBubbleState != DateBubbleState.MOVING_DOWN && dateBubbleState != DateBubbleState.DOWN) {
			dateBubbleState = DateBubbleState.MOVING_DOWN;
			Utils.performAnimationTranslate(layoutDateBubble, 0L, DATE_BUBBLE_ANIMATION_DURATION, 0.0F, layoutDateBubble.getTranslationY(), 0.0F, 0.0F,
					new Runnable() {
						@Override
						public void run() {
							dateBubbleState = DateBubbleState.DOWN;
						}
					});
		}
	}

    /**
     * Shows today or yesterday by day difference from now, and dd-MM-yyyy otherwise. A null item
     * gives an empty text.
     */
    private String getItemDate(JSONObject item) {

        String itemDate = "";

        if (item == null)
            return itemDate;

        long date = item.optLong("date");
	    long todayDate = System.currentTimeMillis();

        long diffDays = Utils.getTimeDifferenceInDays(date, todayDate);
	    if (diffDays == 0) {
		    itemDate = context.getResources().getString(R.string.chats_date_today);
	    } else if (diffDays == 1) {
		    itemDate = context.getResources().getString(R.string.chats_date_yesterday);
	    } else {
		    itemDate = Utils.formatMillis(date, "dd-MM-yyyy");
	    }

        return itemDate;
    }

    /**
     * Reports only the first item sent after a campaign open.
     */
    private void trackCampaignSentItem(String itemType) {

        if (campaignOpened != null) {
            UtilsTracking.sendGAEvent(this, campaignOpened, "SendMessage", itemType, 0L);
            UtilsTracking.sendDBEvent(campaignOpened, "SendMessage", null);
            campaignOpened = null;
        }
    }

    /**
     * Marks whether a line continues the previous line's sender run. It is true only when the
     * previous line has the same userId and is neither a system message nor a date. Lines from A,
     * A, B get false, true, false.
     */
    private void setDescendant(JSONArray data, int pos) {

        JSONObject currentItem = data.optJSONObject(pos);
        String currentId = currentItem.optString("userId");
        String previousId = "";
	    String itemType = "";
        if (pos > 0) {
            JSONObject previousItem = data.optJSONObject(pos - 1);
	        previousId = previousItem.optString("userId", "");

	        JSONObject mediaItem = UtilsJSON.createJSONObject(data.optJSONObject(pos - 1).optString("media", "{}"));
	        itemType = mediaItem.optString("type", "");

        }

        if (!currentId.equals(previousId)) {
            UtilsJSON.JSONObjectPut(currentItem, "isDescendant", false);
        } else if (itemType.equals("systemMessage") || itemType.equals("systemDate")) {
            UtilsJSON.JSONObjectPut(currentItem, "isDescendant", false);
        } else {
            UtilsJSON.JSONObjectPut(currentItem, "isDescendant", true);
        }
    }

    /**
     * Reads this chat's entry from the received messages file.
     */
    private JSONObject getChatParameters() {
        // Returns an empty object when the file cannot be parsed, and null when the file has no
        // entry for chatId.
        JSONObject jsonChatParams = new JSONObject();

        String filePath = com.nordero.chat.DataBase.DataBaseReceivedMessages.getFilePath(Utils.getUserId());
        String fileName = com.nordero.chat.DataBase.DataBaseReceivedMessages.getFileName();

        String strChatParams = UtilsFile.readFromFile(filePath, fileName);
        JSONObject jsonChatsParams = UtilsJSON.createJSONObject(strChatParams);
        if (jsonChatsParams != null) {
            jsonChatParams = jsonChatsParams.optJSONObject(chatId);
        }
        return jsonChatParams;
    }

    // <editor-fold desc="Clicks">

    @Override
    public void onClick(View v) {
        // Block asks for confirmation through blockStranger. Allow clears the strangers view for
        // this chat in the received-messages store and reloads. The reload removes the trailing
        // stranger line and, since it reads the stored flag, does not add the line back.
        switch (v.getId()) {
            case R.id.button_stranger_block:
                blockStranger();
                UtilsTracking.sendGAEvent(context, "ui_action_InChatStranger", "Block", "", 0L);
                UtilsTracking.sendDBEvent("ui_action_InChatStranger", "Block", null);
                break;
            case R.id.button_stranger_allow:
                JSONObject jsonChatParams = getChatParameters();
                com.nordero.chat.DataBase.DataBaseReceivedMessages.setIsShowStrangersView(Utils.getUserId(), chatId, false);
                UtilsJSON.JSONObjectPut(jsonChatParams, "isShowStrangersView", false);
                refreshData(RefreshScrollType.SMOOTH_SCROLL_TO_ITEM, RefreshProgressBarType.PROGRESS_BAR_TOP);
                UtilsTracking.sendGAEvent(context, "ui_action_InChatStranger", "Allow", "", 0L);
                UtilsTracking.sendDBEvent("ui_action_InChatStranger", "Allow", null);
                break;
        }
    }

    private void blockStranger() {

        // Asks to confirm blocking the other private-chat user, with an option to block all
        // strangers. Confirming blocks strangers when that option is checked, then blocks the
        // user, which deletes the chat, and closes the screen. Cancel only tracks.
        final String otherUserId = getPrivateMessageOtherUserId();
        JSONObject userData = DataAccessLayerUsers.getDataFromCache(otherUserId);
        String username = userData.optString("firstName");
        String popupTitle = getResources().getString(R.string.messages_popup_block_user_title).replace("%%username%%", username);

        ComponentPopupCheckboxOptions componentPopupCheckBoxOptions = new ComponentPopupCheckboxOptions(context);
        JSONArray menuOptions = new JSONArray();
        menuOptions.put(UtilsJSON.createJSONObjectFromList(
                "text",
                getResources().getString(R.string.message_popup_block_message_from_strangers),
                "isChecked",
                false
        ));

        componentPopupCheckBoxOptions.set(popupTitle, menuOptions);

        componentPopupCheckBoxOptions.setOnActionListener(new ComponentPopupCheckboxOptions.OnActionListener() {
            @Override
            public void onClickButtonOk(JSONArray checkBoxOptions) {
                String checkBlockAllStrangers = "UnCheck";
                if (checkBoxOptions.length() > 0) {
                    JSONObject checkBoxOption = checkBoxOptions.optJSONObject(0);
                    boolean isChecked = checkBoxOption.optBoolean("isChecked", false);
                    if (isChecked) {
                        blockMessagesFromStrangers();
                        checkBlockAllStrangers = "Check";
                    }
                }
                blockUser();

                UtilsTracking.sendGAEvent(context, "ui_action_BlockUserWithStrangerPopup", "BlockAllStrangers", checkBlockAllStrangers, 0L);
                UtilsTracking.sendGAEvent(context, "ui_action_BlockUserWithStrangerPopup", "Block", "", 0L);
                UtilsTracking.sendFBEvent(context, "ui_action_InChatStranger_Block");
                UtilsTracking.sendDBEvent("ui_action_InChatStrangerPopup", "Block", null);
                finish();
            }

            @Override
            public void onClickButtonCancel() {
                UtilsTracking.sendGAEvent(context, "ui_action_BlockUserWithStrangerPopup", "Cancel", "", 0L);
                UtilsTracking.sendFBEvent(context, "ui_action_InChatStranger_Cancel");
                UtilsTracking.sendDBEvent("ui_action_InChatStrangerPopup", "Cancel", null);
            }
        });

        componentPopupCheckBoxOptions.show();
    }

    /**
     * Marks the user blocked locally, removes the chat on the server in the background, and
     * deletes all local chat data at once.
     */
    private void blockUser() {
        String userId = getPrivateMessageOtherUserId();
        Utils.updateBlockedUser(userId, true);
        new Promise()
                .then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] objects) throws Exception {
                        DataAccessLayerChatRemove.getData(chatId);
                        return null;
                    }
                })
                .fulfill(null);
        deleteChat();
    }

    /**
     * Turns off messages from non-contacts locally, then in the background updates the server
     * setting and reloads the settings. The try block covers only building the chain, not the
     * background steps.
     */
    private void blockMessagesFromStrangers() {
        Utils.updateReceiveFromContactsOnly(Utils.getUserId(), false);

        // Send data to server and update cache
        try {

            new Promise()
                    .then(new PromiseRunnableThen() {
                        @Override
                        public Object run(Object[] passedParams) throws Exception {
                            JSONObject data = new JSONObject();
	                        UtilsJSON.JSONObjectPut(data, "isChatWithEverybodyAllowed", false);
                            DataAccessLayerUpdate.getData(data);
                            return null;
                        }
                    })
                    .then(new PromiseRunnableThen() {
                        @Override
                        public Object run(Object[] passedParams) throws Exception {
                            DataAccessLayerSettings.setIsChatWithEverybodyAllowed(false);
                            DataAccessLayerSettings.getData();
                            return null;
                        }
                    })
                    .fulfill(null);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String GAStatus = "ON";

        UtilsTracking.sendGAEvent(context, "ui_action_Settings", "BlockStrangers", GAStatus, 0L);

    }

    /**
     * Removes the local traces of the chat: its database, its summary entry, its media directory
     * and its presence registration. Does nothing without a chatId.
     */
    private void deleteChat() {
        if (chatId == null || chatId.length() == 0)
            return;

        DataBaseChat dataBaseFileChat = new DataBaseChat(Utils.getUserId(), chatId);
        dataBaseFileChat.deleteChat();

        DataBaseReceivedMessages.deleteChat(Utils.getUserId(), chatId);

        File userMediaDirectory = UtilsMedia.getDirectory(chatId, false, true);
        UtilsFile.deleteDirectory(userMediaDirectory);

        Presence.getInstance().removeChatId(chatId);

    }
    // </editor-fold>
	
}
