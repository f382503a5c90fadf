/*
 * A recyclable chat-list row for one server-sent message that can carry a title, an HTML message,
 * an image, GIF or YouTube thumbnail, and an action button. The list binds a row with setItemData,
 * which parses the item's "media" string and routes each part to its own setter, and unbinds it
 * with resetItemData. Clicks on the body, the button and the image all end in either a navigation
 * helper or the single OnActionListener. That listener is shared by plain clicks, long clicks,
 * feed subscribe requests and YouTube attach/detach calls, which differ only by the "action" key.
 * Checked state is shown by a cover layout over the row.
 */
package com.nordero.chat.Components.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Activities.ActivityGroupAddFeeds;
import com.nordero.chat.Activities.ActivityGroupAddMembers;
import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.Components.misc.ComponentTextView;
import com.nordero.chat.Components.popups.ComponentPopupFeedPreview;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Misc.CustomImageView;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsScreen;
import com.nordero.chat.Utils.UtilsShare;
import com.nordero.chat.Utils.UtilsTracking;
import com.nordero.chat.Utils.UtilsUser;

import org.json.JSONObject;

/**
 * Implements Checkable so a list in multi-choice mode can mark the row, and
 * ComponentListViewDataItem so an adapter can bind, unbind and listen to it.
 */
public class ComponentChatOtherServerMessagesTextGifAction extends RelativeLayout implements Checkable, ComponentListViewDataItem {

    /**
     * The bound item, or null before the first bind and after reset. Click handlers read it at
     * click time, so they see whatever item is bound when the user taps.
     */
    private JSONObject itemData;
    private boolean isChecked;
    /**
     * URL last given to the image view, or null when it is hidden. onClickImageOpen uses it both
     * as a guard and as the URI it opens.
     */
    private String imageUrl;
    /**
     * Receives message clicks, long clicks, feed (un)subscribe requests and YouTube attach/detach
     * events. Until it is set, all of these are dropped.
     */
    private ComponentListViewDataItem.OnActionListener onActionListener = null;
    /**
     * Kept for launching screens and tracking. onClickImageOpen casts it to Activity, so it must
     * be an Activity context.
     */
    private Context context;

    private RelativeLayout layoutMain;
    private RelativeLayout layoutContent;

    private TextView textViewDate;
    private ComponentTextView componentTextViewUserName;
    private ComponentTextView componentTextViewTitle;
    private ComponentTextView componentTextViewMessage;
    private Button buttonAction;
    private CustomImageView customImageView;
    private ComponentYoutubeButton componentYoutubeButton;
    /**
     * Overlay shown only while the row is checked.
     */
    private RelativeLayout layoutCover;

    public ComponentChatOtherServerMessagesTextGifAction(final Context context) {
        this(context, null);
    }

    public ComponentChatOtherServerMessagesTextGifAction(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The two shorter constructors pass null attributes and style 0 down to this one, so init runs
     * exactly once per instance.
     */
    public ComponentChatOtherServerMessagesTextGifAction(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Inflates the layout into this view, looks up the children, then resets state and wires the
     * click handlers. The lookups come first so that setChecked below can reach layoutCover.
     */
    public void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.component_chat_other_server_messages_text_gif_action, this, true);
        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        layoutContent = (RelativeLayout) findViewById(R.id.layoutContent);
        textViewDate = (TextView) findViewById(R.id.textViewDate);
        componentTextViewUserName = (ComponentTextView) findViewById(R.id.componentTextViewUserName);
        componentTextViewTitle = (ComponentTextView) findViewById(R.id.componentTextViewTitle);
        componentTextViewMessage = (ComponentTextView) findViewById(R.id.componentTextViewMessage);
        customImageView = (CustomImageView) findViewById(R.id.customImageView);
        componentYoutubeButton = (ComponentYoutubeButton) findViewById(R.id.componentYoutubeButton);
        layoutCover = (RelativeLayout) findViewById(R.id.layoutCover);
        buttonAction = (Button) findViewById(R.id.buttonAction);
        // The layout editor preview stops here, after the views exist but before listeners and
        // state are set.
        if (isInEditMode()) {
            return;
        }
        itemData = null;
        isChecked = false;
        imageUrl = null;
        // Hides the cover from the start instead of relying on the layout's default visibility.
        setChecked(false);
        componentTextViewUserName.setTextSelectionEnabled(false);
        // Returning true consumes the long press, so a plain click does not also fire after it.
        layoutContent.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onLongClickMessage();
                return true;
            }
        });
        layoutContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMessage();
            }
        });
        // The outer layout gets the same pair of handlers, so a tap anywhere on the row, not only
        // on the content block, reaches the listener.
        layoutMain.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onLongClickMessage();
                return true;
            }
        });
        layoutMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMessage();
            }
        });
    }

    /**
     * Stores the flag and shows or hides the cover. refreshDrawableState lets state-based
     * drawables redraw at once.
     */
    @Override
    public void setChecked(boolean checked) {
        isChecked = checked;
        if(checked) {
            layoutCover.setVisibility(View.VISIBLE);
        } else {
            layoutCover.setVisibility(View.GONE);
        }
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

    /**
     * Binds one item. Plain fields come straight from itemData, while the message parts come from
     * "media", which holds JSON text that is parsed here rather than a nested object. Every text
     * and action setter runs each time, so values from a recycled row are overwritten. Only one
     * image source wins.
     */
    @Override
    public void setItemData(JSONObject itemData) {
        this.itemData = itemData;
        String chatId = itemData.optString("chatId");
        String userId = itemData.optString("userId");
        String text = itemData.optString("text");
        long date = itemData.optLong("date");
        String fileId = itemData.optString("fileId");
        String lineId = itemData.optString("lineId");
        boolean isChecked = itemData.optBoolean("isChecked");
        // Parsed again on each button or image tap, so the campaign name in tracking comes from
        // the item bound at that moment.
        JSONObject media = UtilsJSON.createJSONObject(itemData.optString("media"));
        String urlGif = media.optString("urlGif", "");
        // With no preview URL, the full GIF URL doubles as the preview.
        String previewUrlGif = media.optString("previewUrlGif", urlGif);
        String url = media.optString("url", "");
        double width = media.optDouble("width", 0);
        double height = media.optDouble("height", 0);
        String title = media.optString("title", "");
        String message = media.optString("message", "");
        String buttonText = media.optString("buttonText", "");
        JSONObject buttonAction = UtilsJSON.createJSONObject(media.optString("buttonAction"));
        // Defaults to an empty object, so a missing image action still installs a click handler,
        // and that handler falls through to opening the image.
        JSONObject imageAction = UtilsJSON.createJSONObject(media.optString("imageAction", "{}"));
        String urlYoutube = media.optString("urlYoutube", "");
        // Sizes in media are in dp. For example, 100 dp becomes 100 × density px, so 300 px on a
        // density-3 screen.
        float widthPx = UtilsScreen.convertDpToPixel(context, (float) width);
        float heightPx = UtilsScreen.convertDpToPixel(context, (float) height);
        // Chat type comes from the cached chat record. Only the value "pm" hides the sender name.
        String chatType = DataAccessLayerChats.getDataFromCache(chatId).optString("chatType");
        String userName = DataAccessLayerUsers.getUserName(DataAccessLayerUsers.getDataFromCache(userId));
        int userNameColor = Utils.getColorForUserName(userId);
        setDate(date);
        setChecked(isChecked);
        setUserName(userName);
        setUserNameColor(userNameColor);
        setUserNameVisibility(chatType);
        setTitle(title);
        setMessage(message);
        setButtonText(buttonText);
        setButtonAction(buttonAction);
        setImageAction(imageAction);
        // Priority is GIF, then plain image URL, then YouTube thumbnail. With none of them the
        // image view is hidden. An item with both urlGif and urlYoutube shows the GIF and no play
        // button.
        if(!urlGif.equals("")) {
            setUrlGif(urlGif, previewUrlGif, widthPx, heightPx);
        } else if(!url.equals("")) {
            setUrl(url, widthPx, heightPx);
        } else if(!urlYoutube.equals("")) {
            setUrl(Utils.getThumbnailFromYoutubeUrl(urlYoutube), widthPx, heightPx);
            // The play button appears only in this branch. resetItemData hides it again.
            setYoutubeButtonVisible(true);
        } else {
            setUrl(null, 0, 0);
        }
    }

    /**
     * Returns the row to an empty state before it is reused. Both image setters run so imageUrl
     * ends as null whichever kind was shown. The listeners are cleared with null. detachYoutube
     * tells the listener that the image view is being unbound.
     */
    @Override
    public void resetItemData() {
        itemData = null;
        setChecked(false);
        setDate(-1);
        // Hides the image and nulls imageUrl. setUrl below does the same for the non-GIF path.
        setUrlGif(null, null, 0, 0);
        setUrl(null, 0, 0);
        setUserName("");
        setUserNameColor(0);
        setUserNameVisibility("");
        setTitle("");
        setMessage("");
        setButtonText("");
        setButtonAction(null);
        setImageAction(null);
        setYoutubeButtonVisible(false);
        detachYoutube();
    }

    @Override
    public JSONObject getItemData() {
        return itemData;
    }

    /**
     * The time text comes from Utils.formatMillisToTime. Reset passes -1.
     */
    public void setDate(long date) {
        String dateString = Utils.formatMillisToTime(date);
        textViewDate.setText(dateString);
    }

    public void setUserName(String userName) {
        componentTextViewUserName.setText(userName);
    }

    public void setUserNameColor(int color){
        componentTextViewUserName.setTextColor(color);
    }

    /**
     * Any chat type other than "pm", including the empty string used on reset, shows the name.
     */
    public void setUserNameVisibility(String chatType) {
        if(chatType.equals("pm")){
            componentTextViewUserName.setVisibility(View.GONE);
        } else {
            componentTextViewUserName.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empty or null hides the view, which collapses its space. Otherwise the text is rendered as
     * HTML markup.
     */
    public void setTitle(String title) {
        if(title == null || title.length() == 0) {
            componentTextViewTitle.setVisibility(View.GONE);
        } else {
            componentTextViewTitle.setVisibility(View.VISIBLE);
            componentTextViewTitle.setText(Html.fromHtml(title));
        }
    }

    public void setMessage(String message) {
        if(message == null || message.length() == 0) {
            componentTextViewMessage.setVisibility(View.GONE);
        } else {
            componentTextViewMessage.setVisibility(View.VISIBLE);
            componentTextViewMessage.setText(Html.fromHtml(message));
        }
    }

    /**
     * Visibility follows the label only. The click handler is installed separately by
     * setButtonAction.
     */
    public void setButtonText(String buttonText) {
        if(buttonText == null || buttonText.length() == 0) {
            buttonAction.setVisibility(View.GONE);
        } else {
            buttonAction.setVisibility(View.VISIBLE);
            buttonAction.setText(buttonText);
        }
    }

    /**
     * Loads an animated image with a preview URL and no fixed pixel size or finish callback. An
     * empty or null URL hides the view but still records it in imageUrl.
     */
    public void setUrlGif(String url, String previewUrl, float w, float h) {
        this.imageUrl = url;
        if(url == null || url.length() == 0) {
            customImageView.setVisibility(View.GONE);
        } else {
            customImageView.setVisibility(View.VISIBLE);
            // Width keeps the source aspect ratio at the view's height. For example, w=200, h=100
            // and a height of 300 px give 200 × 3 = 600. If either size is 0, the fixed value -4
            // is passed instead and no division by zero happens.
            customImageView.setWidth(w == 0 || h == 0 ? -4 : w * (customImageView.getHeightSize() / h));
            customImageView.setUrl(url, previewUrl, 0, 0, true, null);
        }
    }

    /**
     * Same width rule as setUrlGif, written as (height/h)·w. It passes the truncated pixel sizes
     * to the loader and sets the drawable itself once loading finishes.
     */
    public void setUrl(String url, float w, float h) {
        this.imageUrl = url;
        if(url == null || url.length() == 0) {
            customImageView.setVisibility(View.GONE);
        } else {
            customImageView.setVisibility(View.VISIBLE);
            customImageView.setWidth(w == 0 || h == 0 ? -4 : (customImageView.getHeightSize() / h) * w);
            customImageView.setUrl(url, null, (int) w, (int) h, true, new CustomImageView.OnActionListener() {
                @Override
                public void onLoadingFinished(Drawable drawable) {
                    customImageView.setImageDrawable(drawable);
                }
            });
        }
    }

    /**
     * A null action clears the handler. Otherwise the handler sends tracking first and then
     * dispatches on "action", falling back to "ActivityName". An unknown or empty action sends the
     * tracking events and does nothing else.
     */
    public void setButtonAction(final JSONObject itemButtonAction) {
        if(itemButtonAction == null) {
            buttonAction.setOnClickListener(null);
        } else {
            buttonAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Inform tracking
                    JSONObject media = UtilsJSON.createJSONObject(itemData.optString("media"));
                    // An empty campaign name is still sent, as "".
                    String campaignName = media.optString("campaignName", "");
                    UtilsTracking.sendGAEvent(context, "UI_Action_ChatScreenSystemMsgCompo", "ButtonCTA", campaignName, 0);
                    UtilsTracking.sendDBEvent("ChatScreenSystemMsgCompo:ButtonCTA", campaignName, null);
                    // onClick action
                    String action =  itemButtonAction.optString("action", itemButtonAction.optString("ActivityName", ""));
                    // Unlike the image handler, this chain accepts ActivityChannelCreate,
                    // ActivityChatToken and PreviewFeed but has no open-image fallback.
                    if (action.equals("ActivityHome")) {
                        onClickButtonActionActivityHome(itemButtonAction);
                    } else if (action.equals("UpdateSila")) {
                        onClickButtonActionUpdateSila(itemButtonAction);
                    } else if (action.equals("ActivityMessages")) {
                        onClickButtonActionActivityMessages(itemButtonAction);
                    } else if (action.equals("ActivityGroupAddFeeds")) {
                        onClickButtonActionActivityGroupAddFeeds(itemButtonAction);
                    } else if (action.equals("ActivityGroupAddMembers")) {
                        onClickButtonActionActivityGroupAddMembers(itemButtonAction);
                    } else if (action.equals("NativeShare")) {
                        onClickButtonActionNativeShare(itemButtonAction);
                    } else if (action.equals("WebView")) {
                        onClickButtonActionWebView(itemButtonAction);
                    } else if (action.equals("Browser")) {
                        onClickButtonActionBrowser(itemButtonAction);
                    } else if (action.equals("ActivityChannelCreate")) {
                        onClickButtonActionActivityChannelCreate(itemButtonAction);
                    } else if (action.equals("ActivityChatToken")) {
                        onClickButtonActionActivityChatToken(itemButtonAction);
                    } else if (action.equals("PreviewFeed")) {
                        onClickButtonActionFeedPreview(itemButtonAction);
                    }
                }
            });
        }
    }

    /**
     * Opens the home screen on the given tab, which defaults to 0.
     */
    private void onClickButtonActionActivityHome(JSONObject itemButtonAction) {
        // The tab index arrives as a string. A value that is not a decimal integer makes
        // Integer.parseInt throw NumberFormatException.
        int tabIndex = Integer.parseInt(itemButtonAction.optString("tabIndex", "0"));
        UtilsGoToActivity.goToActivityHome(context, tabIndex, false);
    }

    /**
     * Opens this app's own store page. Nothing is read from the action object.
     */
    private void onClickButtonActionUpdateSila(JSONObject itemButtonAction) {
        UtilsGoToActivity.goToGooglePlay(context, "com.nordero.chat");
    }

    /**
     * Goes to the new-chat screen. Nothing is read from the action object.
     */
    private void onClickButtonActionActivityMessages(JSONObject itemButtonAction) {
        UtilsGoToActivity.goToActivityChatCreate(context);
    }

    /**
     * Opens feed selection in subscribe mode with empty data and filters. Nothing is read from the
     * action object.
     */
    private void onClickButtonActionActivityGroupAddFeeds(JSONObject itemButtonAction) {
        JSONObject feedFilters = new JSONObject();
        JSONObject dataObj = new JSONObject();
        ActivityGroupAddFeeds.Initiator initiator = ActivityGroupAddFeeds.Initiator.SUBSCRIBE;
        UtilsGoToActivity.goToActivityGroupAddFeeds(context, null, dataObj, feedFilters, false, initiator);
    }

    /**
     * Starts group creation. The group is public only when "isPublicGroup" is the string "true" in
     * any letter case, because Boolean.parseBoolean returns false for anything else, including a
     * missing key.
     */
    private void onClickButtonActionActivityGroupAddMembers(JSONObject itemButtonAction) {
        boolean isPublic = Boolean.parseBoolean(itemButtonAction.optString("isPublicGroup", "false"));
        JSONObject obj = new JSONObject();
        UtilsGoToActivity.goToActivityGroupAddMembers(context, null, obj, isPublic ? ActivityGroupAddMembers.Initiator.CREATE_PUBLIC_GROUP : ActivityGroupAddMembers.Initiator.CREATE_PRIVATE_GROUP);
    }

    /**
     * Builds a share link, then opens the system share sheet. Missing keys become empty strings
     * through optString.
     */
    private void onClickButtonActionNativeShare(JSONObject itemButtonAction) {
        final String title = itemButtonAction.optString("title");
        final String icon = itemButtonAction.optString("icon");
        final String deepLink = itemButtonAction.optString("deepLink");
        final String utmSource = itemButtonAction.optString("utmSource");
        // The current user's id is sent as the UTM medium.
        final String utmMedium = UtilsUser.getUserId();
        // The promise runs its steps in order once fulfill is called at the end. The second step
        // gets the first step's return value in args[0].
        new Promise().then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] args) throws Exception {
                return UtilsShare.getShareLink(utmSource, utmMedium, deepLink, title, icon);
            }
        }).then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] args) throws Exception {
                // The link returned by UtilsShare.getShareLink.
                String shareUrl = (String) args[0];
                String shareSubject = getResources().getString(R.string.activity_webview_share_chooser_subject);
                String shareBody = getResources().getString(R.string.activity_webview_share_chooser_body);
                String source = utmSource;
                // Puts the link in the localized body by replacing every "%%shareUrl%%" marker.
                shareBody = shareBody.replaceAll("%%shareUrl%%", shareUrl);
                UtilsShare.showAndroidNativeShareChooser(context, shareSubject, shareBody, source, null);
                return null;
            }
        }).fulfill(null);
    }

    /**
     * Opens the in-app web view with the action's URL and title. The sender's userId is passed as
     * the feed id along with the source label "ServerMessagesLink".
     */
    private void onClickButtonActionWebView(JSONObject itemButtonAction) {
        String feedId = itemData.optString("userId");
        String url = itemButtonAction.optString("url");
        String title = itemButtonAction.optString("title");
        UtilsGoToActivity.goToActivityWebView(context, title, url, "ServerMessagesLink", feedId, true);
    }

    /**
     * Hands the URL to the outside browser through the navigation helper.
     */
    private void onClickButtonActionBrowser(JSONObject itemButtonAction) {
        String url = itemButtonAction.optString("url");
        UtilsGoToActivity.goToBrowser(context, url);
    }

    /**
     * Same feed-selection screen as the subscribe action, started in create-public-channel mode.
     */
    private void onClickButtonActionActivityChannelCreate(JSONObject itemButtonAction) {
        JSONObject dataObj = new JSONObject();
        JSONObject feedFilters = new JSONObject();
        UtilsGoToActivity.goToActivityGroupAddFeeds(context, null, dataObj, feedFilters, false, ActivityGroupAddFeeds.Initiator.CREATE_PUBLIC_CHANNEL);
    }

    /**
     * Opens the chat for the given token. A missing token is passed on as "".
     */
    private void onClickButtonActionActivityChatToken(JSONObject itemButtonAction) {
        String chatToken = itemButtonAction.optString("chatToken", "");
        UtilsGoToActivity.goToActivityChat(context, chatToken);
    }
    /**
     * Shows a preview popup for one feed, with its button labelled subscribe or unsubscribe.
     */
    public void onClickButtonActionFeedPreview(JSONObject itemButtonAction) {
        final String feedId = itemButtonAction.optString("feedId");
        // Membership is checked once, when the popup opens. The popup's button then acts on that
        // snapshot, even if membership changes while the popup is open.
        final boolean isSubscribedToFeed = DataAccessLayerChats.isUserInChat(DataAccessLayerChats.getChatIdStream(), feedId);

        // The button label follows the same snapshot that picks the request sent back.
        String buttonText = getResources().getString(isSubscribedToFeed ?
                com.nordero.chat.R.string.home_feeds_popup_preview_button_unsubscribe :
                com.nordero.chat.R.string.home_feeds_popup_preview_button_subscribe);

        ComponentPopupFeedPreview componentPopupFeedPreview = new ComponentPopupFeedPreview(context);
        componentPopupFeedPreview.set(feedId, buttonText, true);
        componentPopupFeedPreview.setOnActionListener(new ComponentPopupFeedPreview.OnActionListener() {
            @Override
            public void onClickSelectAction(JSONObject dataObj) {

                // The popup's data gets an "action" of subscribeFeed or unSubscribeFeed and goes
                // to the row's listener. With no listener, nothing is sent and nothing is tracked.
                if(!isSubscribedToFeed &&  onActionListener != null) {
                    UtilsJSON.JSONObjectPut(dataObj, "action", "subscribeFeed");
                    onActionListener.onClick(dataObj);
                    UtilsTracking.sendGAEvent(context,"ui_action_FeedPreviewPopup","AddFeed","",0);
                    UtilsTracking.sendDBEvent("FeedPreviewPopup_AddFeed","",UtilsJSON.createJSONObjectFromList("feedId",feedId));

                } else if(isSubscribedToFeed && onActionListener != null) {
                    UtilsJSON.JSONObjectPut(dataObj, "action", "unSubscribeFeed");
                    onActionListener.onClick(dataObj);
                    UtilsTracking.sendGAEvent(context,"ui_action_FeedPreviewPopup","RemoveFeed","",0);

                }
            }

            @Override
            public void onClickClose() {
                UtilsTracking.sendGAEvent(context,"ui_action_FeedPreviewPopup","Close","",0);
            }
        });
        // The popup is configured fully, including its listener, before it is shown.
        componentPopupFeedPreview.show();
    }

    /**
     * Replaces any earlier listener. Every callback path in this class reads this field at event
     * time.
     */
    @Override
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    /**
     * Passes the bound item, which may be null if the row is not bound.
     */
    private void onClickMessage() {
        if(onActionListener != null) {
            onActionListener.onClick(itemData);
        }
    }

    /**
     * Same as onClickMessage, but for a long press.
     */
    private void onLongClickMessage() {
        if(onActionListener != null) {
            onActionListener.onLongClick(itemData);
        }
    }

    /**
     * A null action clears the handler. Otherwise a tap dispatches on "action" or "ActivityName"
     * and then sends image tracking. Tracking here comes after the action, whereas the button
     * handler sends it first.
     */
    private void setImageAction(final JSONObject itemImageAction) {
        if(itemImageAction == null) {
            customImageView.setOnClickListener(null);
        } else {
            customImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This chain lacks ActivityChannelCreate, ActivityChatToken and PreviewFeed,
                    // so those values fall to the open-image branch below.
                    String action = itemImageAction.optString("action", itemImageAction.optString("ActivityName", ""));
                    if (action.equals("ActivityHome")) {
                        onClickButtonActionActivityHome(itemImageAction);
                    } else if (action.equals("UpdateSila")) {
                        onClickButtonActionUpdateSila(itemImageAction);
                    } else if (action.equals("ActivityMessages")) {
                        onClickButtonActionActivityMessages(itemImageAction);
                    } else if (action.equals("ActivityGroupAddFeeds")) {
                        onClickButtonActionActivityGroupAddFeeds(itemImageAction);
                    } else if (action.equals("ActivityGroupAddMembers")) {
                        onClickButtonActionActivityGroupAddMembers(itemImageAction);
                    } else if (action.equals("NativeShare")) {
                        onClickButtonActionNativeShare(itemImageAction);
                    } else if (action.equals("WebView")) {
                        onClickButtonActionWebView(itemImageAction);
                    } else if (action.equals("Browser")) {
                        onClickButtonActionBrowser(itemImageAction);
                    } else if (action.equals("Open")) {
                        // "Open" is named explicitly, but it behaves the same as the fallback.
                        onClickImageOpen();
                    } else {
                        // Any unlisted or empty action opens the image, so an image action of {}
                        // makes a tap open the image.
                        onClickImageOpen();
                    }
                    // Inform tracking
                    JSONObject media = UtilsJSON.createJSONObject(itemData.optString("media"));
                    // The campaign name is read from the item bound at tap time. An empty name is
                    // sent as "".
                    String campaignName = media.optString("campaignName", "");
                    UtilsTracking.sendGAEvent(context, "UI_Action_ChatScreenSystemMsgCompo", "ImageCTA", campaignName, 0);
                    UtilsTracking.sendDBEvent("ChatScreenSystemMsgCompo:ImageCTA", campaignName, null);
                }
            });
        }
    }

    /**
     * Opens whatever the image view shows. The YouTube path is taken when the bound media has a
     * YouTube URL, and otherwise the image URL is opened with the system viewer.
     */
    private void onClickImageOpen() {
        // A hidden image, with imageUrl null, makes the tap do nothing.
        if(imageUrl == null) {
            return;
        }
        JSONObject media = UtilsJSON.createJSONObject(itemData.optString("media"));
        // A missing key gives null. Any non-empty value takes the YouTube path, and that path wins
        // over a GIF.
        final String urlYoutube = media.optString("urlYoutube", null);
        // In the YouTube case this holds the thumbnail URL, which is used only by the else branch.
        final String urlGif = imageUrl;
        // The YouTube path first hands the image view to the listener and then sends four tracking
        // events, all keyed by the id extracted from the YouTube URL.
        if(urlYoutube != null && !urlYoutube.equals("")) {
            attachYoutube();
            // Inform tracking
            String feedId = itemData.optString("userId");
            String sourcePage = UtilsShare.getWebViewOriginName(itemData.optString("chatId"));
            String videoId = Utils.getYoutubeVideoId(urlYoutube);
            String title = media.optString("title", "");
            UtilsTracking.sendGAEvent(context, "ui_action_YouTubeComponent", videoId, feedId, 0);
            UtilsTracking.sendGAEvent(context, "ui_action_YouTubeLink", sourcePage, videoId, 0);
            UtilsTracking.sendDBEvent("YouTubeLinkClickSource", sourcePage,
                    UtilsJSON.createJSONObjectFromList("feedId",feedId,"articleName",title));
            UtilsTracking.sendDBEvent("PlayYouTubeLInk", videoId, UtilsJSON.createJSONObjectFromList("feedId",feedId));
        } else {
            // Requires the row's context to be an Activity. Any other context type makes this cast
            // throw ClassCastException.
            final Activity context = (Activity) this.context;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The MIME type is always image/gif, even when the URL came from setUrl. If no
            // installed app handles the intent, startActivity throws ActivityNotFoundException.
            intent.setDataAndType(Uri.parse(urlGif), "image/gif");
            context.startActivity(intent);
        }
    }

    /**
     * Shows or hides the play overlay. Only the YouTube branch of setItemData and resetItemData
     * call it.
     */
    private void setYoutubeButtonVisible(boolean isVisibile) {
        componentYoutubeButton.setVisibility(isVisibile ? View.VISIBLE : View.GONE);
    }

    private void attachYoutube() {
        if(onActionListener != null) {
            // These keys are written into the stored item only for this call and removed after.
            // The listener tells this apart from a plain click only by "action".
            UtilsJSON.JSONObjectPut(itemData, "action", "attachYoutube");
            UtilsJSON.JSONObjectPut(itemData, "imageView", customImageView);
            onActionListener.onClick(itemData);
            itemData.remove("action");
            itemData.remove("imageView");
        }
    }

    /**
     * Builds a new object, so the stored item stays untouched. It is called on reset, so the
     * listener learns that this image view is leaving its item. With no listener, nothing happens.
     */
    private void detachYoutube() {
        if(onActionListener != null) {
            JSONObject data = UtilsJSON.createJSONObjectFromList("action", "detachYoutube", "imageView", customImageView);
            onActionListener.onClick(data);
        }
    }
}
