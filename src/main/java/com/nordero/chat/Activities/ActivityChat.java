package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.RemoteInput;
import android.support.v4.view.PagerAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.chat.ComponentChatLoadMore;
import com.nordero.chat.Components.chat.ComponentIconboard;
import com.nordero.chat.Components.chat.ComponentMediaButtonItem;
import com.nordero.chat.Components.chat.ComponentMentionUsers;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.listView.ComponentListViewLoading;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.misc.ComponentEditText;
import com.nordero.chat.Components.tabs.ComponentTabs;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatCreate;
import com.nordero.chat.Firebase.Presence;
import com.nordero.chat.Firebase.PresenceNotifier;
import com.nordero.chat.Misc.CustomImageView;
import com.nordero.chat.Misc.CustomViewPager;
import com.nordero.chat.Misc.LocalNotification;
import com.nordero.chat.Misc.Pushwoosh;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.PubSub.PubSubRunnable;
import com.nordero.chat.R;
import com.nordero.chat.Services.ServicePush;
import com.nordero.chat.Services.ServiceUploader;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsNewFeaturePopup;
import com.nordero.chat.Utils.UtilsTracking;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat screen: message list, input bar, emoji, search and media panels, typing and presence
 * events, and the date bubble.
 */
public class ActivityChat extends Activity implements View.OnClickListener {
	
	private static final String TAG 				= "ActivityChat";
	/**
	 * Assigned on every resume, so it points to the chat activity that resumed most recently.
	 */
	public 	static ActivityChat instance;
	
	private static final String GIPHY_API_KEY	= "YOUR_GIPHY_API_KEY";
	private static final String KEY_TEXT_REPLY	= "key_text_reply";
	private static final int ACTIVITY_REQUEST_CODE_VOICE_RECOGNITION = 500;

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
	
	public	static HashMap<String, Runnable> serviceUploadCallbacks;
	private int emojiTabIndex;
	private DataAccessLayerChatCreate.ChatType chatType;
	private JSONArray chatUsers;
	private String chatName;
	private String chatIcon;
	private String strKeyboardStatus;
	private String chatId;
	private boolean checkModeEnabled;
	private String previousSentMessage;
	private String previousSubTitle;
	private boolean previousSubTitleVisibility;
	private JSONArray sentStatusHashKeys;
	private JSONArray unSentStatusHashKeys;
	private ActionButtonType actionButtonType;
	private KeyboardStatus keyboardStatus;
	private Handler handlerDateBubble;
	private DateBubbleState dateBubbleState;
	private boolean isOtherUserOnline;
	
	private JSONArray response;
	private JSONArray responseEmoji;
	private JSONArray responseSearch;
	private Promise promise;
	private BaseAdapter baseAdapter;
	private PagerAdapter pagerAdapterEmoji;
	private PagerAdapter pagerAdapterSearch;
	private PubSubRunnable pubSubServerUploaderError;
	private PubSubRunnable pubSubRunnableChat;
	private PubSubRunnable pubSubRunnableChatAcknowledgement;
	private MediaPlayer mediaPlayer;
	private PresenceNotifier presenceNotifier;
	private MentionListType mentionListType;
	private boolean isTextChangedByUserTyping;
	private String campaignOpened;
	
	private enum ActionButtonType {
		NONE,
		SEND,
		PAPER_CLIP,
		AUDIO
	}
	
	/**
	 * The string values let the "keyboardStatus" intent extra be mapped back to a constant through
	 * getEnum.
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
	     * Returns null when no constant matches, including for a null value, so callers must
	     * handle null.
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
	
	private enum DateBubbleState {
		UP,
		MOVING_UP,
		DOWN,
		MOVING_DOWN,
		IDLE
	}
	
	/**
	 * Length of one date bubble slide animation in milliseconds.
	 */
	private final static long DATE_BUBBLE_ANIMATION_DURATION	= 300;//ms
	/**
	 * Time in milliseconds the date bubble waits before moving again.
	 */
	private final static long DATE_BUBBLE_WAIT_DURATION			= 1000;//ms

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);   
		// requestWindowFeature must be called before setContentView, which init calls, so it has
		// to stay ahead of init.
		requestWindowFeature(10);
		init();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		instance = this;
		
		// Every resume starts with every keyboard and iconboard closed.
		setKeyboardStatus(KeyboardStatus.NONE);
		LocalNotification.cancelLocalNotification(context);

		// The same runnable objects built in init are subscribed on each resume.
		ServicePush.pubSubChat.subscribe(pubSubRunnableChat);
		ServicePush.pubSubChatAcknowledgment.subscribe(pubSubRunnableChatAcknowledgement);
		ServiceUploader.pubSubServiceUploaderError.subscribe(pubSubServerUploaderError);
		displayMenuBarTitle();
		
		// init sets this flag to true, so the first resume after creation clears the list and
		// reloads it with a scroll and a bottom progress bar. The flag is then reset, so later
		// resumes refresh quietly.
		if (UtilsLocalStorage.getLocalStorageBoolean(context, "chat", "isFullRefreshNeeded", false)) {
			response = new JSONArray();
			refreshData(RefreshScrollType.FAST_SCROLL_TO_ITEM, RefreshProgressBarType.PROGRESS_BAR_BOTTOM);
			UtilsLocalStorage.setLocalStorageBoolean(context, "chat", "isFullRefreshNeeded", false);
		}
		else {
			refreshData(RefreshScrollType.NO_SCROLL, RefreshProgressBarType.NO_PROGRESS_BAR);
		}
		
		UtilsNewFeaturePopup.handleNewFeaturePopup(context);
		
		setPresenceListener();
	}
	

	/**
	 * Builds the views and state from the intent extras. It must finish before onResume, which
	 * relies on the runnables and flag set here.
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

		Utils.makeBottomLayoutFloatOverSoftKeyboard(context, layoutMain);
		Utils.fixStatusBarHeight(context, layoutMain);
		
		// The chat id is handed to Presence before any refresh or presence listener uses it.
		chatId = getIntent().getStringExtra("chatId");
		Presence.getInstance().setChatId(chatId);
    	
		String strUsers = getIntent().getStringExtra("users");
		chatUsers = UtilsJSON.createJSONArray(strUsers);
		
		String strChatType = getIntent().getStringExtra("chatType");
    	chatType = DataAccessLayerChatCreate.ChatType.getEnum(strChatType);
		
		chatName = getIntent().getStringExtra("chatName");
		chatIcon = getIntent().getStringExtra("chatIcon");
		strKeyboardStatus = getIntent().getStringExtra("keyboardStatus");

		String strEmojiTabIndex = getIntent().getStringExtra("emojiTabIndex");
		// A missing extra gives tab 0. A present extra must be a decimal integer string, because
		// Integer.parseInt throws on anything else.
		emojiTabIndex = strEmojiTabIndex != null ? Integer.parseInt(strEmojiTabIndex) : 0;

		campaignOpened = getIntent().getStringExtra("campaignOpened");
		// Campaign tracking goes to four trackers and runs only when the chat was opened with a
		// campaign extra, once per creation.
		if (campaignOpened != null)
		{
			UtilsTracking.sendGAEvent(this, campaignOpened, "Opened", "", 1L);
			UtilsTracking.sendFCMEvent(this, campaignOpened, "Opened", "");
			UtilsTracking.sendFBEvent(context, campaignOpened + "_Opened");
			UtilsTracking.sendDBEvent(campaignOpened, "Opened", null);
		}
		
		// These static fields are replaced on every init, so callbacks registered through an
		// earlier instance are no longer reachable from here.
		serviceUploadCallbacks = new HashMap<String, Runnable>();
		sentStatusHashKeys = new JSONArray();
		unSentStatusHashKeys = new JSONArray();
		// Empty starting values, so the first comparison against a real message or subtitle
		// differs.
		previousSentMessage = "";
		previousSubTitle = "";
		previousSubTitleVisibility = false;

		isOtherUserOnline = false;
	    
	    // Every media button forwards its media string to one shared handler.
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
	    
	    // These three buttons keep the listener attached above but are disabled and labelled as
	    // coming soon.
	    ComponentMediaButtonItem[] disabledMediaButtons = {buttonMediaFile, buttonMediaMusic, buttonMediaLocation};
	    for (int i = 0; i < disabledMediaButtons.length; i++)
	    {
	    	disabledMediaButtons[i].setDisabled();
	    	disabledMediaButtons[i].setText(getResources().getString(R.string.chat_media_button_soon));
	    }

	    setCheckModeEnabled(false);
	    setMentionListVisible(MentionListType.NONE);
	    // The copied-messages banner stays in the layout but starts fully transparent.
	    layoutCopiedMessages.setAlpha(0.0f);
	    layoutBlock.setVisibility(View.GONE);
	    
	    handlerDateBubble = new Handler();
	    dateBubbleState = DateBubbleState.IDLE;
		// The container height is only known after layout. Until then the bubble stays IDLE, and
		// afterwards it is moved up by the container's full height and marked UP.
		Utils.runOnUiThreadWhenViewReady(context, layoutDateBubble, new Runnable()
		{
			@Override
			public void run()
			{
				dateBubbleState = DateBubbleState.UP;
				layoutDateBubble.setTranslationY(-layoutDateBubbleContainer.getHeight());
			}
		});
	    
	    // The keyboard is prepared before its status is set, and both happen before any listener
	    // can change it.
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
		
		imageViewSend.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v) {
				onLongClickButtonSend();
				return true;
			}
		});
		
		// The search icon runs the same handler as a long press on the send button.
		imageViewSearch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				onLongClickButtonSend();
			}
		});
		
		componentEditText.addTextChangedListener(new TextWatcher()
		{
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
		  
		  private void handleIsTypingEvent(Editable s) {
			  // Clearing the field ends typing at once and sends a stop event every time the text
			  // becomes empty, even when isTyping was already false.
			  if (s.toString().length() == 0)
			  {
				   isTyping = false;
					sendTypingEvent(isTyping);

			  } else
			  {
				  // The started event is sent only on the change from not typing to typing, not on
				  // every keystroke.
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

				// IME_NULL also covers the Enter key on a hardware keyboard. Returning true
				// consumes the action so the field does not insert a newline.
				if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_NULL))
				{
					onClickButtonSend();
					status = true;
				}
				
				return status;
			}
		});
		
		componentEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the text field while an iconboard or the media panel is open switches
				// to the keyboard. Returning false lets the field still take focus and place the
				// cursor.
				if ((layoutIconboardEmoji.getVisibility() == View.VISIBLE) ||
					(layoutIconboardSearch.getVisibility() == View.VISIBLE) ||
					(layoutMediaButtons.getVisibility() == View.VISIBLE)) {
					setKeyboardStatus(KeyboardStatus.KEYBOARD);
				}
				return false;
			}
		});
		
		componentEditText.setOnActionListener(new ComponentEditText.OnActionListener() {
			@Override
			public boolean onBackClicked() {
				// Back first closes an open mention list. Otherwise it returns false and normal
				// back handling continues.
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
		
		prepareMenuBar();
		prepareChatBgImage();
		checkSharesFromExternalApp();

		prepareAdapterIconboardEmojiData();
		prepareAdapterIconboardSearchData();
		prepareAdapterIconboardEmoji();
		prepareAdapterIconboardSearch();
		prepareAdapterChats();

		// This must stay after the adapters are prepared, so the onResume that follows creation
		// does the full refresh.
		UtilsLocalStorage.setLocalStorageBoolean(context, "chat", "isFullRefreshNeeded", true);

		// Runs last, after the adapters and pub/sub runnables exist, because it sends a message
		// through the local and remote paths.
		autoReplyMessage();
	}

	// Sends a quick reply typed into the notification's remote input, if any
	public void autoReplyMessage()
	{
		Intent intent = getIntent();
		Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);

		// There are results only when the activity was started from a notification's remote input.
		// A normal launch sends nothing.
		if (remoteInput != null)
		{
			String replyString = remoteInput.getCharSequence(KEY_TEXT_REPLY).toString();
			
			JSONObject media = new JSONObject();
			UtilsJSON.JSONObjectPut(media, "type", "text");
			
			// One timestamp string seeds the hash key and serves as the message date, so the local
			// copy and the remote send refer to the same message. The local copy is written first.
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
	
}
