/*
 * Shows one news message from a chat list as a bubble with an image, title, content, date and
 * optional feed subscribe buttons, and passes taps on it to a listener. The list binds a row with
 * setItemData. That method parses the row's "media" JSON string and reads cached chat, user and
 * feed data to fill the views; resetItemData clears them so the view can be reused. A cover layout
 * marks the checked state. Taps on the content and the subscribe buttons first ask the listener
 * whether check mode is on. Several actions put an "action" key into the row object itself, call
 * the listener, then remove the key.
 */
package com.nordero.chat.Components.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.Components.misc.ComponentTextView;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Misc.CustomImageView;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsPushwoosh;
import com.nordero.chat.Utils.UtilsScreen;
import com.nordero.chat.Utils.UtilsShare;
import com.nordero.chat.Utils.UtilsTracking;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * Holds both the checked state from Checkable and the bound row from ComponentListViewDataItem, so
 * setItemData can also change the checked state from the row's isChecked flag.
 */
public class ComponentChatMeNews extends RelativeLayout implements Checkable, ComponentListViewDataItem {

	/*
	 * Definitions.
	 */

	private static final String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();



	/*
	 * Fields.
	 */

    private Context context;
	/**
	 * The bound row; null until setItemData and again after resetItemData, and changed in place by
	 * setItemData and by the subscribe and YouTube actions.
	 */
	private JSONObject itemData;
	private boolean isChecked;
    /**
     * Receives both user events and the "isCheckModeEnabled" query; stays null until
     * setOnActionListener is called.
     */
    private OnActionListener onActionListener = null;



	/*
	 * UI Fields.
	 */

    private RelativeLayout layoutMain;
    private RelativeLayout layoutContent;
    private TextView textViewDate;
    private RelativeLayout layoutCover;
    private CustomImageView customImageViewImage;
    private ComponentYoutubeButton componentYoutubeButton;
    private ComponentTextView componentTextViewTitle;
    private ComponentTextView componentTextViewContent;
    private Space spaceBubbleTop;
    private RelativeLayout layoutFeedShareButton;
    private Button buttonFeedShareAdd;
    private Button buttonFeedShareAdded;



	/*
	 * Constructors.
	 */

    public ComponentChatMeNews(Context context) {
        this(context, null);
    }

    public ComponentChatMeNews(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other two constructors end here, so init runs exactly once per instance whichever one is
     * used.
     */
    public ComponentChatMeNews(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs, defStyle);
    }



	/*
	 * Init.
	 */

    public void init(Context context, AttributeSet attrs, int defStyle) {
		this.context = context;

        // Inflate layout.
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this layout makes the inflated views its children, which the findViewById
        // lookups below rely on.
        layoutInflater.inflate(R.layout.component_chat_me_news, this, true);
		
		// Keep references.
        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        layoutContent = (RelativeLayout) findViewById(R.id.layoutContent);
        textViewDate = (TextView) findViewById(R.id.textViewDate);
        layoutCover = (RelativeLayout) findViewById(R.id.layoutCover);
        customImageViewImage = (CustomImageView) findViewById(R.id.customImageViewImage);
        componentYoutubeButton = (ComponentYoutubeButton) findViewById(R.id.componentYoutubeButton);
		componentTextViewTitle = (ComponentTextView) findViewById(R.id.componentTextViewTitle);
		componentTextViewContent = (ComponentTextView) findViewById(R.id.componentTextViewContent);
        spaceBubbleTop = (Space) findViewById(R.id.spaceBubbleTop);
        layoutFeedShareButton = (RelativeLayout) findViewById(R.id.layoutFeedShareButton);
        buttonFeedShareAdd = (Button) findViewById(R.id.buttonFeedShareAdd);
        buttonFeedShareAdded = (Button) findViewById(R.id.buttonFeedShareAdded);


        // For Viewer.
        if (isInEditMode()) return;
        
        // Init.
		itemData = null;
        isChecked = false;
        // Hides the cover through setChecked, so it must run after layoutCover has been looked up.
        setChecked(false);
		componentTextViewTitle.setTextSelectionEnabled(false);
		componentTextViewContent.setTextSelectionEnabled(false);

		// Set content click listener.
		layoutContent.setOnClickListener(new OnClickListener() {
            @Override
			public void onClick(View v) {
                // Taps on the bubble go through onClickContent, which either selects the row or
                // opens the link, depending on check mode.
                onClickContent();
            }
        });

		// Set content long click listener.
        layoutContent.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                onLongClickMessage();
                // Returning true consumes the long press, so no click is also delivered when the
                // finger lifts.
                return true;
            }
        });

        // Set cover click listener.
        layoutCover.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cover is visible only while the row is checked, so taps on a checked row go
                // straight to the listener as selection clicks.
                onClickMessage();
            }
        });

        // Set image click listener.
        customImageViewImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickImage();
            }
        });

        // Set image long click listener.
        customImageViewImage.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                onLongClickMessage();
                // Returning true consumes the long press, like the content long press, so the
                // image's click handler does not also run when the finger lifts.
                return true;
            }
        });

        // Set button listeners.
        buttonFeedShareAdd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickSubscribe();
            }
        });
        buttonFeedShareAdded.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickUnSubscribe();
            }
        });
    }
    


    /*
	 * Checkable
	 */

	@Override
	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
		// The cover overlay is the only visual checked indicator in this view.
		if (isChecked)	layoutCover.setVisibility(VISIBLE);
		else			layoutCover.setVisibility(GONE);
		// Makes drawables that depend on view state be evaluated again after the checked value
		// changes.
		refreshDrawableState();
	}

	@Override
	public boolean isChecked() {
		return isChecked;
	}

	@Override
	public void toggle() {
		setChecked(!isChecked());
	}



	/*
	 * ComponentListViewDataItem.
	 */

	@Override
	public void setItemData(JSONObject data) {
		// Set item data.
		this.itemData = data;

        // Parse data.
		String chatId = itemData.optString("chatId");
		String userId = itemData.optString("userId");
		long date = itemData.optLong("date");
		boolean isChecked = itemData.optBoolean("isChecked");
		boolean isDescendant = itemData.optBoolean("isDescendant");
        // The row stores media as a JSON string, so it is parsed here and again in each click
        // handler.
        JSONObject dataMedia = UtilsJSON.createJSONObject(itemData.optString("media"));
        String imageUrl = UtilsJSON.JSONObjectOptString(dataMedia, null, "imageUrl");
        // Unlike the other media fields, url is read directly with a null default.
        String url = dataMedia.optString("url", null);
        String title = UtilsJSON.JSONObjectOptString(dataMedia, null, "title");
        String content = UtilsJSON.JSONObjectOptString(dataMedia, null, "content");
        boolean isFirstFeed = UtilsJSON.JSONObjectOptBoolean(dataMedia, false, "isFirstFeed");
        String feedId = UtilsJSON.JSONObjectOptString(dataMedia, "", "feedId");
        
		// Extract more data.
        JSONObject chatData = DataAccessLayerChats.getDataFromCache(chatId);
        String chatType = chatData.optString("chatType");
        JSONObject userData = DataAccessLayerUsers.getDataFromCache(userId);
        // The feed is looked up in the user cache by the feedId stored in the media, not by the
        // row's userId.
        JSONObject feedData = DataAccessLayerUsers.getDataFromCache(feedId);
		String name = DataAccessLayerUsers.getUserName(userData);
        int nameColor = Utils.getColorForUserName(userId);
        String icon = null;
        String iconFallback = null;
        
        // Check for Youtube link.
        boolean isYoutubeLink = Utils.isYoutubeUrl(url);
        // Copies the YouTube URL into media as "urlYoutube" and writes the media string back into
        // the caller's row, which is how onClickImage later knows to attach a player.
        if (isYoutubeLink) {
        	UtilsJSON.JSONObjectPut(dataMedia, "urlYoutube", url);
            UtilsJSON.JSONObjectPut(itemData, "media", dataMedia.toString());
        }
        
        // Check for existing Feed data.
        if (feedData != null) {
        	// The feed's icon is used only if the media image fails to load.
        	iconFallback = feedData.optString("icon", null);
        }
        
        // Set icon and fallback.
        icon = imageUrl;
        
        // Without a title, fall back to the decoded message or URL.
		boolean isDefaultTitle = true;
		// With no title, the row's message (or the url if there is no message) is URL-decoded and
		// shown instead; for example "Hello%20world" becomes "Hello world". If decoding throws,
		// the error is printed and the title keeps its earlier value.
		if (title == null || title.length() == 0) {
			try {
				title = URLDecoder.decode(itemData.optString("message", url), "UTF-8");
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
			// A fallback title is marked non-default even when decoding succeeds, so setTitle
			// shows it disabled.
			isDefaultTitle = false;
		}
		
		// Set UI data.
        setImage(icon, iconFallback);
        setTitle(title, isDefaultTitle);
        setContent(content);
        setDate(date);
        // The row's own isChecked flag overrides whatever checked state the recycled view had.
        setChecked(isChecked);
        setIsDescendant(isDescendant);
        setYoutubeButtonVisible(isYoutubeLink);

        // Show share button for user feeds.
        if (DataAccessLayerUsers.isUserFeed(feedId) || DataAccessLayerUsers.isUserCustomFeed(feedId)) {
            setFeedShareButton(feedId);
            setFeedShareVisible(true);
        }
	}

	@Override
    public void resetItemData() {
        // Returns every view to its empty state so a recycled view shows nothing from its previous
        // row.
        itemData = null;
        setChecked(false);
		setImage("", null);
		setTitle(null, true);
		setContent(null);
		// A date of -1 is passed to the same formatter that setItemData uses.
		setDate(-1);
        setIsDescendant(false);
        setYoutubeButtonVisible(false);
		setFeedShareVisible(false);
	}
	
	@Override
	public JSONObject getItemData() {
		return itemData;
	}



	/*
	 * Getters / Setters.
	 */

	public void setDate(long date) {
		// The whole date text comes from Utils.formatMillisToTime; this method adds no formatting
		// of its own.
		String time = Utils.formatMillisToTime(date);
		textViewDate.setText(time);
	}

	public void setTitle(String title, boolean isDefault) {
		if (title == null) {
			componentTextViewTitle.setVisibility(GONE);
		} else {
			// A fallback title is set disabled, so any state-based styling on the title view can
			// tell it apart from a media title.
			componentTextViewTitle.setEnabled(isDefault);
			// Titles are parsed as HTML, so markup in the feed text is rendered rather than shown
			// literally.
			componentTextViewTitle.setText(Html.fromHtml(title));
			componentTextViewTitle.setVisibility(VISIBLE);
		}
	}

	public void setContent(String content) {
		if (content == null) {
			componentTextViewContent.setVisibility(GONE);
		} else {
			componentTextViewContent.setText(Html.fromHtml(content));
			componentTextViewContent.setVisibility(VISIBLE);
		}
	}

	public void setImage(String icon, final String iconFallback) {
        // The image is requested at 100 dp converted to pixels for the current screen.
        final int size = (int) UtilsScreen.convertDpToPixel(context, 100);
		customImageViewImage.setUrl(icon, "", 0, size, true, new CustomImageView.OnActionListener() {
			@Override
			public void onLoadingFinished(Drawable drawable) {
				// Retries once with the feed icon only when the first load produced no drawable;
				// the retry passes no listener, so it never falls back again.
				if (drawable == null && iconFallback != null) {
					customImageViewImage.setUrl(iconFallback, "", 0, size, true, null);
				}
			}
		});
	}

    public void setYoutubeButtonVisible(boolean isVisible) {
        componentYoutubeButton.setVisibility( isVisible ? VISIBLE : GONE );
    }

	/**
	 * Changing the background resource can replace the view's padding with the drawable's padding,
	 * so the current padding is saved first and restored afterwards.
	 */
	private void setIsDescendant(boolean isDescendant) {
		int paddingLeft = layoutContent.getPaddingLeft();
		int paddingRight = layoutContent.getPaddingRight();
		int paddingTop = layoutContent.getPaddingTop();
		int paddingBottom = layoutContent.getPaddingBottom();
		// A descendant row gets the round bubble and no top spacer; any other row gets the arrow
		// bubble with the spacer shown.
		if (isDescendant) {
            layoutContent.setBackgroundResource(R.drawable.button_background_messages_chat_round_me);
            spaceBubbleTop.setVisibility(GONE);
		} else {
            layoutContent.setBackgroundResource(R.drawable.button_background_messages_chat_arrow_me);
            spaceBubbleTop.setVisibility(VISIBLE);
		}
		layoutContent.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}



	/*
	 * Events.
	 */

	@Override
	public void setOnActionListener(OnActionListener onActionListener) {
		this.onActionListener = onActionListener;
	}

	private void onClickMessage() {
		// Passes the whole bound row, so the listener can tell which item was tapped.
		if (onActionListener != null) onActionListener.onClick(itemData);
	}

	private void onLongClickMessage() {
		if (onActionListener != null) onActionListener.onLongClick(itemData);
	}

    private void onClickImage() {
        // The "urlYoutube" key exists only if setItemData found a YouTube link in the media url.
        JSONObject mediaData = UtilsJSON.createJSONObject(itemData.optString("media"));
        String urlYoutube = mediaData.optString("urlYoutube", null);
        if (urlYoutube != null) {
            // Attach Youtube video player.
            attachYoutube();

            // Track Youtube click.
            String feedId = itemData.optString("userId");
            String source = UtilsShare.getWebViewOriginName(itemData.optString("chatId"));
            String videoId = Utils.getYoutubeVideoId(urlYoutube);
            String articleName = mediaData.optString("title", "");
            // Sends two GA events and two DB events for the same tap, keyed by video id and by
            // link source.
            UtilsTracking.sendGAEvent(context, "ui_action_YouTubeComponent", videoId, feedId, 0);
            UtilsTracking.sendGAEvent(context, "ui_action_YouTubeLink", source, videoId, 0);
            UtilsTracking.sendDBEvent("YouTubeLinkClickSource", source, UtilsJSON.createJSONObjectFromList(
                    "feedId", feedId, "articleName", articleName));
            UtilsTracking.sendDBEvent("PlayYouTubeLInk", videoId, UtilsJSON.createJSONObjectFromList("feedId", feedId));
        } else {
            // Without a YouTube link, an image tap behaves like a tap on the content.
            onClickContent();
        }
    }

    private void onClickContent() {
        // Ask whether check mode is enabled.
        JSONObject checkData = UtilsJSON.createJSONObjectFromList("action", "isCheckModeEnabled");
        // The listener's response to this query object carries the flag; if the flag is missing,
        // check mode counts as off.
        JSONObject response = onActionListener.onClick(checkData);
        boolean isCheckModeEnabled = response.optBoolean("isCheckModeEnabled", false);
        
        // Check if part of a selection.
        if (isCheckModeEnabled) {
            onClickMessage();
        } else {
            JSONObject dataMedia = UtilsJSON.createJSONObject(itemData.optString("media"));
            String url = UtilsJSON.JSONObjectOptString(dataMedia, null, "url");
            // The link opened is newsUrl when present, otherwise the plain url.
            String newsUrl = UtilsJSON.JSONObjectOptString(dataMedia, url, "newsUrl");
            String imageUrl = UtilsJSON.JSONObjectOptString(dataMedia, null, "imageUrl");
            String title = UtilsJSON.JSONObjectOptString(dataMedia, null, "title");
            String content = UtilsJSON.JSONObjectOptString(dataMedia, null, "content");
            String feedId = UtilsJSON.JSONObjectOptString(dataMedia, "", "feedId");
            // Opens the article in the in-app web view with "FeedLink" as its origin label.
            UtilsGoToActivity.goToActivityWebView(context, title, newsUrl, "FeedLink", feedId, true);
            String source = UtilsShare.getWebViewOriginName(itemData.optString("chatId"));
            UtilsTracking.sendGAEvent(context, "ui_action_ChatLinkComponent", source, feedId, 0);
            UtilsTracking.sendDBEvent("WebLinkClickSource", source, UtilsJSON.createJSONObjectFromList(
                    "feedId", feedId, "articleName", title));
            
            // Update user's Pushwoosh tags:
            UtilsPushwoosh.updatePushwooshClickFeedTag(context);
        }
    }

    private void onClickGroupInfo() {
        String chatId = itemData.optString("chatId");
        UtilsGoToActivity.goToActivityGroupInfo(context, chatId);

        // Determine event.
        String type = UtilsJSON.JSONObjectOptString(UtilsJSON.createJSONObject(itemData.optString("media")), "", "firstFeedMediaType");
        String menuEvent = "ui_action_ManualCreatedFeed";
        if (type.equals("systemMessageChatCreateFeedsServer")) {
            menuEvent = "ui_action_AutoCreatedFeed";
        }

        // Send tracking.
        UtilsTracking.sendGAEvent(context, menuEvent, "TipToGroupInfo", "", 0);
    }

    private void attachYoutube() {
        if (onActionListener != null) {
            // The request rides on the row object itself, so the listener gets the full row plus
            // the image view to attach the player to.
            UtilsJSON.JSONObjectPut(itemData, "action", "attachYoutube");
            UtilsJSON.JSONObjectPut(itemData, "imageView", customImageViewImage);
            onActionListener.onClick(itemData);
            // Removes the action key so later clicks that pass the row are not read as another
            // attach request.
            itemData.remove("action");
        }
    }

    @SuppressWarnings("unused")
    private void detachYoutube() {
        if (onActionListener != null) {
            // Unlike attach, the detach request is sent in a new object, so the row is not
            // modified.
            JSONObject data = new JSONObject();
            UtilsJSON.JSONObjectPut(data, "action", "detachYoutube");
            UtilsJSON.JSONObjectPut(data, "imageView", customImageViewImage);
            onActionListener.onClick(data);
        }
    }

    private void setFeedShareVisible(boolean isVisible) {
        layoutFeedShareButton.setVisibility( isVisible ? VISIBLE : GONE );
    }

    private void setFeedShareButton(String feedId) {
        // The button state shows whether the feed is already a member of the stream chat: if it
        // is, "added" is shown, otherwise "add".
        String chatId = DataAccessLayerChats.getChatIdStream();
        boolean isUserInStream = DataAccessLayerChats.isUserInChat(chatId, feedId);
        if (isUserInStream) {
            buttonFeedShareAdded.setVisibility(VISIBLE);
            buttonFeedShareAdd.setVisibility(GONE);
        } else {
            buttonFeedShareAdd.setVisibility(VISIBLE);
            buttonFeedShareAdded.setVisibility(GONE);
        }
    }

    private void onClickSubscribe() {
        // Parse data.
        JSONObject checkData = UtilsJSON.createJSONObjectFromList("action", "isCheckModeEnabled");
        JSONObject response = onActionListener.onClick(checkData);
        boolean isCheckModeEnabled = response.optBoolean("isCheckModeEnabled", false);
        // Defaults to "{}" so a row without media still parses to an empty object.
        JSONObject mediaData = UtilsJSON.createJSONObject(itemData.optString("media", "{}"));
        String feedId = mediaData.optString("feedId");
        
        // Check if part of a selection.
        if (isCheckModeEnabled) {
            onClickMessage();
        } else {
            if (onActionListener != null) {
                // The subscribe request is sent as the row with a temporary "subscribeFeed"
                // action, which is removed once the listener returns.
                UtilsJSON.JSONObjectPut(itemData, "action", "subscribeFeed");
                onActionListener.onClick(itemData);
                itemData.remove("action");
            }
            // Tracking.
            UtilsTracking.sendGAEvent(context, "ui_action_ShareFeedComponent", "AddToStream", feedId, 0);			
        }
    }

    private void onClickUnSubscribe() {
        // Ask whether check mode is enabled.
        JSONObject checkData = UtilsJSON.createJSONObjectFromList("action", "isCheckModeEnabled");
        JSONObject response = onActionListener.onClick(checkData);
        boolean isCheckModeEnabled = response.optBoolean("isCheckModeEnabled", false);
        
        // Check if part of a selection.
        if (isCheckModeEnabled) {
            // While selecting rows, the unsubscribe button acts as a selection tap instead of
            // unsubscribing.
            onClickMessage();
        } else {
            if (onActionListener != null) {
                // Sent the same way as subscribe, with the temporary action "unSubscribeFeed"; no
                // tracking event follows.
                UtilsJSON.JSONObjectPut(itemData, "action", "unSubscribeFeed");
                onActionListener.onClick(itemData);
                itemData.remove("action");
            }
        }
    }
}
