/*
 * A chat list row that shows a server-sent message: a date, a sender name, an optional HTML title
 * and body, a GIF, image or YouTube thumbnail, and an optional call-to-action button. setItemData
 * parses the bound JSON and its nested "media" string, looks up the chat and user in their caches,
 * and passes the values to the individual setters. resetItemData clears every value so a recycled
 * row starts empty. Taps and long taps on the row go to the OnActionListener with the bound JSON.
 * Taps on the button and the image are dispatched by an "action" string to navigation and share
 * helpers and are tracked. The checked state shows or hides a cover overlay, and YouTube playback
 * is handed to the listener by passing it the image view.
 */
package com.nordero.chat.Components.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.nordero.chat.Utils.UtilsDevice;

import org.json.JSONObject;

/**
 * Implements Checkable so a list can mark the row as selected through setChecked, and
 * ComponentListViewDataItem so the list can bind, reset and read the JSON item.
 */
public class ComponentChatMeServerMessagesTextGifAction extends RelativeLayout implements Checkable, ComponentListViewDataItem {

    /**
     * Kept for dp conversion, resources, tracking and navigation after init. onClickImageOpen
     * casts it to Activity, so the GIF-opening path needs the row to be inflated with an Activity
     * context.
     */
    private Context context;
    private RelativeLayout layoutMain;
    private RelativeLayout layoutContent;
    private TextView textViewDate;
    private ComponentTextView componentTextViewUserName;
    private ComponentTextView componentTextViewTitle;
    private ComponentTextView componentTextViewMessage;
    private RelativeLayout layoutCover;
    /**
     * Mirrors the visibility of layoutCover and changes only through setChecked.
     */
    private boolean isChecked;

    /**
     * The URL last passed to setUrlGif or setUrl. It is null or empty when the image is hidden,
     * and onClickImageOpen stops early when it is null.
     */
    private String imageUrl;
    private CustomImageView customImageView;
    private ComponentYoutubeButton componentYoutubeButton;
    private Button buttonAction;

    /**
     * The JSON bound by setItemData, or null after resetItemData. Click handlers read "media",
     * "userId" and "chatId" from it when the click happens, not at bind time.
     */
    private JSONObject itemData;
    /**
     * May be null; every use in this class checks for null first.
     */
    private OnActionListener onActionListener;

    public ComponentChatMeServerMessagesTextGifAction(Context context) {
        this(context, null);
    }

    public ComponentChatMeServerMessagesTextGifAction(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The one- and two-argument constructors both end here, so the listener is cleared and init
     * runs once for every way the view is created.
     */
    public ComponentChatMeServerMessagesTextGifAction(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        onActionListener = null;

        init(context, attrs, defStyle);
    }

    public void init(final Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        // Inflates with attachToRoot true, so the layout's views become children of this view and
        // findViewById on this can find them.
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.component_chat_me_server_messages_text_gif_action, this, true);

        layoutMain = (RelativeLayout) this.findViewById(R.id.layoutMain);
        layoutContent = (RelativeLayout) this.findViewById(R.id.layoutContent);
        textViewDate = (TextView) this.findViewById(R.id.textViewDate);

        componentTextViewUserName = (ComponentTextView) this.findViewById(R.id.componentTextViewUserName);

        componentTextViewTitle = (ComponentTextView) this.findViewById(R.id.componentTextViewTitle);

        componentTextViewMessage = (ComponentTextView) this.findViewById(R.id.componentTextViewMessage);

        customImageView = (CustomImageView) this.findViewById(R.id.customImageView);
        componentYoutubeButton = (ComponentYoutubeButton) this.findViewById(R.id.componentYoutubeButton);
        layoutCover = (RelativeLayout) this.findViewById(R.id.layoutCover);
        buttonAction = (Button) this.findViewById(R.id.buttonAction);

        // In the layout editor preview, stops after the views are looked up, so no state is reset
        // and no listeners are set.
        if (this.isInEditMode()) {
            return;
        }

        itemData = null;
        isChecked = false;
        imageUrl = null;

        // Hides the cover overlay until a bound item says the row is checked.
        setChecked(false);

        componentTextViewUserName.setTextSelectionEnabled(false);

        // layoutContent and layoutMain get the same handlers, so a tap on either reaches the
        // listener. Returning true consumes the long press, so no click follows it.
        layoutContent.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onLongClickMessage();
                return true;
            }
        });

        layoutContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMessage();
            }
        });

        layoutMain.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onLongClickMessage();
                return true;
            }
        });

        layoutMain.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMessage();
            }
        });
    }

    @Override
    public void setChecked(boolean checked) {
        isChecked = checked;
        if (isChecked) {
            layoutCover.setVisibility(VISIBLE);
        } else {
            layoutCover.setVisibility(GONE);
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

    @Override
    public void setItemData(final JSONObject dataItem) {
        this.itemData = dataItem;

        String chatId = dataItem.optString("chatId");
        String userId = dataItem.optString("userId");
        String text = dataItem.optString("text");
        long date = dataItem.optLong("date");
        String fileId = dataItem.optString("fileId");
        String msgId = dataItem.optString("lineId");
        boolean isCheckedPram = dataItem.optBoolean("isChecked");

        // "media" holds JSON as text and is parsed here. Inside it, "buttonAction" and
        // "imageAction" are also JSON text and are parsed a second time.
        JSONObject media = UtilsJSON.createJSONObject(dataItem.optString("media"));
        String urlGif = media.optString("urlGif", "");
        // When no separate preview is given, the GIF URL itself is used as its preview.
        String previewUrlGif = media.optString("previewUrlGif", urlGif);
        String url = media.optString("url", "");
        double mediaWidth = media.optDouble("width", 0);
        double mediaHeight = media.optDouble("height", 0);
        final String title = media.optString("title", "");
        final String message = media.optString("message", "");
        final String buttonText = media.optString("buttonText", "");
        final JSONObject buttonAction = UtilsJSON.createJSONObject(media.optString("buttonAction"));
        final JSONObject imageAction = UtilsJSON.createJSONObject(media.optString("imageAction", "{}"));
        String urlYoutube = media.optString("urlYoutube", "");

        // Sizes come in dp and are turned into pixels before setUrlGif or setUrl scale them to the
        // view's height.
        float mediaWidthPx = UtilsScreen.convertDpToPixel(context, (float) mediaWidth);
        float mediaHeightPx = UtilsScreen.convertDpToPixel(context, (float) mediaHeight);

        JSONObject chat = DataAccessLayerChats.getDataFromCache(chatId);
        String chatType = chat.optString("chatType");

        JSONObject user = DataAccessLayerUsers.getDataFromCache(userId);
        String userName = DataAccessLayerUsers.getUserName(user);
        int userNameColor = Utils.getColorForUserName(userId);


        setDate(date);
        setChecked(isCheckedPram);
        setUserName(userName);
        setUserNameColor(userNameColor);
        // The sender name is hidden when the cached chat's "chatType" is "pm" and shown for any
        // other type.
        setUserNameVisibility(chatType);
        setTitle(title);
        setMessage(message);
        setButtonText(buttonText);
        setButtonAction(buttonAction);
        setImageAction(imageAction);

        // Precedence is urlGif, then url, then urlYoutube. For example, with urlGif and url empty
        // and urlYoutube set, the thumbnail URL from Utils.getThumbnailFromYoutubeUrl is shown
        // through setUrl and the play button is made visible. Only this branch shows the play
        // button; resetItemData hides it again.
        if (!urlGif.equals("")) {
            setUrlGif(urlGif, previewUrlGif, mediaWidthPx, mediaHeightPx);
        } else if (!url.equals("")) {
            setUrl(url, mediaWidthPx, mediaHeightPx);
        } else if (!urlYoutube.equals("")) {
            url = Utils.getThumbnailFromYoutubeUrl(urlYoutube);
            setUrl(url, mediaWidthPx, mediaHeightPx);
            setYoutubeButtonVisible(true);
        } else {
            setUrl(null, 0, 0);
        }
    }

    @Override
    public void resetItemData() {
        this.itemData = null;

        setChecked(false);
        setDate(-1);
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

    public void setDate(long date) {
        // The date is taken as milliseconds and formatted by Utils.formatMillisToTime.
        String dateStr = Utils.formatMillisToTime(date);
        textViewDate.setText(dateStr);
    }

    public void setUserName(String name) {
        componentTextViewUserName.setText(name);
    }

    public void setUserNameColor(int color) {
        componentTextViewUserName.setTextColor(color);
    }

    public void setUserNameVisibility(String chatType) {
        if (chatType.equals("pm")) {
            componentTextViewUserName.setVisibility(GONE);
        } else {
            componentTextViewUserName.setVisibility(VISIBLE);
        }
    }

    public void setTitle(String title) {
        // A null or empty title hides its view. Otherwise the text is parsed with Html.fromHtml,
        // so markup in the server text is rendered, not shown raw.
        if (title == null || title.length() == 0) {
            componentTextViewTitle.setVisibility(GONE);
            return;
        }

        componentTextViewTitle.setVisibility(VISIBLE);
        componentTextViewTitle.setText(Html.fromHtml(title));
    }

    public void setMessage(String message) {
        // Same rule as setTitle: hidden when null or empty, otherwise rendered from HTML.
        if (message == null || message.length() == 0) {
            componentTextViewMessage.setVisibility(GONE);
            return;
        }

        componentTextViewMessage.setVisibility(VISIBLE);
        componentTextViewMessage.setText(Html.fromHtml(message));
    }

    public void setButtonText(String text) {
        // Only the text controls whether the button is visible; what a tap does is set separately
        // by setButtonAction.
        if (text == null || text.length() == 0) {
            buttonAction.setVisibility(GONE);
            return;
        }

        buttonAction.setVisibility(VISIBLE);
        buttonAction.setText(text);
    }

    /**
     * Scales the width so the GIF keeps its aspect ratio at the view's height from getHeightSize.
     * For example, 200 by 100 px media in a view 300 px high gives width 200 × (300 / 100) = 600.
     * A zero width passes the fixed value -4.0F instead.
     */
    public void setUrlGif(String url, String previewUrl, float width, float height) {
        imageUrl = url;
        if (url == null || url.length() == 0) {
            customImageView.setVisibility(GONE);
            return;
        }
        customImageView.setVisibility(VISIBLE);
        if (width == 0) {
            width = -4.0F;
        } else {
            width = width * (customImageView.getHeightSize() / height);
        }
        customImageView.setWidth(width);
        // Passes the preview URL with zero dimensions and no loading listener.
        customImageView.setUrl(url, previewUrl, 0, 0, true, null);
    }

    /**
     * Uses the same height-based width scaling as setUrlGif. Unlike it, this method passes the
     * media size to CustomImageView as whole pixels and sets the loaded drawable on the view
     * itself when loading ends.
     */
    public void setUrl(String url, float width, float height) {
        imageUrl = url;
        if (url == null || url.length() == 0) {
            customImageView.setVisibility(GONE);
            return;
        }
        customImageView.setVisibility(VISIBLE);
        float viewWidth;
        if (width == 0) {
            viewWidth = -4.0F;
        } else {
            viewWidth = (customImageView.getHeightSize() / height) * width;
        }
        customImageView.setWidth(viewWidth);
        customImageView.setUrl(url, null, (int) width, (int) height, true, new CustomImageView.OnActionListener() {
            @Override
            public void onLoadingFinished(Drawable drawable) {
                customImageView.setImageDrawable(drawable);
            }
        });
    }

    public void setButtonAction(final JSONObject buttonAction) {
        // A null action removes any listener left from an earlier bind.
        if (buttonAction == null) {
            this.buttonAction.setOnClickListener(null);
            return;
        }

        this.buttonAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The campaign name is read from the bound item when the tap happens, and both
                // tracking events are sent before the action runs.
                JSONObject media = UtilsJSON.createJSONObject(itemData.optString("media"));
                String campaignName = media.optString("campaignName", "");


                //GA
                UtilsTracking.sendGAEvent(context, "UI_Action_ChatScreenSystemMsgCompo", "ButtonCTA", campaignName, 0);

                //DB
                UtilsTracking.sendDBEvent("ChatScreenSystemMsgCompo:ButtonCTA", campaignName, null);


                // "action" is tried first, then "ActivityName", then the empty string. For
                // example, {"ActivityName":"Browser","url":"…"} with no "action" key resolves to
                // "Browser". An unknown or empty action only sends the tracking events.
                String action = buttonAction.optString("action", buttonAction.optString("ActivityName", ""));
                if (action.equals("ActivityHome")) {
                    onClickButtonActionActivityHome(buttonAction);
                } else if (action.equals("UpdateSila")) {
                    onClickButtonActionUpdateSila(buttonAction);
                } else if (action.equals("ActivityMessages")) {
                    onClickButtonActionActivityMessages(buttonAction);
                } else if (action.equals("ActivityGroupAddFeeds")) {
                    onClickButtonActionActivityGroupAddFeeds(buttonAction);
                } else if (action.equals("ActivityGroupAddMembers")) {
                    onClickButtonActionActivityGroupAddMembers(buttonAction);
                } else if (action.equals("NativeShare")) {
                    onClickButtonActionNativeShare(buttonAction);
                } else if (action.equals("WebView")) {
                    onClickButtonActionWebView(buttonAction);
                } else if (action.equals("Browser")) {
                    onClickButtonActionBrowser(buttonAction);
                }
            }
        });
    }

    private void onClickButtonActionActivityHome(JSONObject buttonAction) {
        // The tab index is stored as a string and parsed, with "0" as the default when the key is
        // absent.
        int tabIndex = Integer.parseInt(buttonAction.optString("tabIndex", "0"));
        UtilsGoToActivity.goToActivityHome(context, tabIndex, false);
    }

    private void onClickButtonActionUpdateSila(JSONObject buttonAction) {
        // Opens the store page for the package "com.nordero.chat"; the JSON is not read.
        UtilsGoToActivity.goToGooglePlay(context, "com.nordero.chat");
    }

    private void onClickButtonActionActivityMessages(JSONObject buttonAction) {
        UtilsGoToActivity.goToActivityChatCreate(context);
    }

    private void onClickButtonActionActivityGroupAddFeeds(JSONObject buttonAction) {
        // Starts with empty group and member objects and the SUBSCRIBE initiator; the JSON is not
        // read.
        JSONObject groupData = new JSONObject();
        JSONObject membersData = new JSONObject();
        UtilsGoToActivity.goToActivityGroupAddFeeds(context, null, groupData, membersData, false, ActivityGroupAddFeeds.Initiator.SUBSCRIBE);
    }

    private void onClickButtonActionActivityGroupAddMembers(JSONObject buttonAction) {
        // The flag is stored as a string. Only "true", in any letter case, picks the public-group
        // initiator; any other value, or a missing key, picks the private one.
        boolean isPublic = Boolean.parseBoolean(buttonAction.optString("isPublicGroup", "false"));
        JSONObject membersData = new JSONObject();
        UtilsGoToActivity.goToActivityGroupAddMembers(context, null, membersData, isPublic ? ActivityGroupAddMembers.Initiator.CREATE_PUBLIC_GROUP : ActivityGroupAddMembers.Initiator.CREATE_PRIVATE_GROUP);
    }

    private void onClickButtonActionNativeShare(JSONObject buttonAction) {

        final String title = buttonAction.optString("title");
        final String icon = buttonAction.optString("icon");
        final String deepLink = buttonAction.optString("deepLink");
        final String utmSource = buttonAction.optString("utmSource");
        // The current user's id becomes the utm medium of the share link.
        final String utmMedium = UtilsUser.getUserId();
        // Runs in two steps: the first builds the share link, and the second puts that link into
        // the "%%shareUrl%%" placeholder of the share body and opens the system share chooser with
        // the utm source as its source name.
        new Promise().then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] args) throws Exception {
                return UtilsShare.getShareLink(utmSource, utmMedium, deepLink, title, icon);
            }
        }).then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] args) throws Exception {
                String url = (String) args[0];//callback from previous step
                String msgTitle = getResources().getString(R.string.activity_webview_share_chooser_subject);
                String msgBody = getResources().getString(R.string.activity_webview_share_chooser_body);
                String shareSourceName = utmSource;
                msgBody = msgBody.replaceAll("%%shareUrl%%", url);
                UtilsShare.showAndroidNativeShareChooser(context, msgTitle, msgBody, shareSourceName, null);
                return null;
            }
        }).fulfill(null);
    }

    private void onClickButtonActionWebView(JSONObject buttonAction) {
        // Unlike NativeShare, the utm medium here is the message's "userId", and the utm source is
        // always "ServerMessagesLink".
        String utmMedium = itemData.optString("userId");
        String url = buttonAction.optString("url");
        String title = buttonAction.optString("title");
        String utmSource = "ServerMessagesLink";
        UtilsGoToActivity.goToActivityWebView(context, title, url, utmSource, utmMedium, true);
    }

    private void onClickButtonActionBrowser(JSONObject buttonAction) {
        // Opens the "url" value in an external browser through UtilsGoToActivity.
        String url = buttonAction.optString("url");
        UtilsGoToActivity.goToBrowser(context, url);
    }

    @Override
    public void setOnActionListener(OnActionListener listener) {
        this.onActionListener = listener;
    }

    private void onClickMessage() {
        // Passes the bound item, which is null while the row is reset.
        if (onActionListener != null) {
            onActionListener.onClick(itemData);
        }
    }

    private void onLongClickMessage() {
        if (onActionListener != null) {
            onActionListener.onLongClick(itemData);
        }
    }

    private void setImageAction(final JSONObject imageAction) {
        // A null action removes the image's click listener. Note that setItemData parses
        // imageAction with "{}" as the default.
        if (imageAction == null) {
            this.customImageView.setOnClickListener(null);
            return;
        }

        this.customImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Uses the same lookup and dispatch as the button, with one difference: "Open", an
                // unknown action or an empty one all call onClickImageOpen. For example, an
                // imageAction of {} resolves to "" and opens the image. Tracking is sent after the
                // action with the label "ImageCTA".
                String action = imageAction.optString("action", imageAction.optString("ActivityName", ""));
                if (action.equals("ActivityHome")) {
                    onClickButtonActionActivityHome(imageAction);
                } else if (action.equals("UpdateSila")) {
                    onClickButtonActionUpdateSila(imageAction);
                } else if (action.equals("ActivityMessages")) {
                    onClickButtonActionActivityMessages(imageAction);
                } else if (action.equals("ActivityGroupAddFeeds")) {
                    onClickButtonActionActivityGroupAddFeeds(imageAction);
                } else if (action.equals("ActivityGroupAddMembers")) {
                    onClickButtonActionActivityGroupAddMembers(imageAction);
                } else if (action.equals("NativeShare")) {
                    onClickButtonActionNativeShare(imageAction);
                } else if (action.equals("WebView")) {
                    onClickButtonActionWebView(imageAction);
                } else if (action.equals("Browser")) {
                    onClickButtonActionBrowser(imageAction);
                } else if (action.equals("Open")) {
                    onClickImageOpen();
                } else {
                    onClickImageOpen();
                }

                JSONObject media = UtilsJSON.createJSONObject(itemData.optString("media"));
                String campaignName = media.optString("campaignName", "");
                String buttonCTA = "ImageCTA";

                //GA
                UtilsTracking.sendGAEvent(context, "UI_Action_ChatScreenSystemMsgCompo", buttonCTA, campaignName, 0);

                //DB
                UtilsTracking.sendDBEvent( "ChatScreenSystemMsgCompo:"+buttonCTA, campaignName, null);

            }
        });
    }

    /**
     * Does nothing when no image is bound. When the media has a YouTube link, playback is handed
     * to the listener and tracked. Otherwise imageUrl is opened with ACTION_VIEW.
     */
    private void onClickImageOpen() {
        if (imageUrl == null) {
            return;
        }

        JSONObject media = UtilsJSON.createJSONObject(itemData.optString("media"));
        // A missing or empty "urlYoutube" key is treated as absent, so the image is opened
        // instead.
        String urlYoutube = media.optString("urlYoutube", null);

        //Youtube
        if (urlYoutube != null && urlYoutube.length() > 0) {
            attachYoutube();

            // The message's "userId" is sent as the feed id in all four tracking events. The
            // source name comes from the chat id.
            String feedId = itemData.optString("userId");
            String source = UtilsShare.getWebViewOriginName(itemData.optString("chatId"));
            String youtubeId = Utils.getYoutubeVideoId(urlYoutube);

            //Tracking
            UtilsTracking.sendGAEvent(context, "ui_action_YouTubeComponent", youtubeId, feedId, 0);

            UtilsTracking.sendGAEvent(context, "ui_action_YouTubeLink", source, youtubeId, 0);

            UtilsTracking.sendDBEvent("YouTubeLinkClickSource", source, UtilsJSON.createJSONObjectFromList("feedId", feedId));

            UtilsTracking.sendDBEvent("PlayYouTubeLInk", youtubeId, UtilsJSON.createJSONObjectFromList("feedId", feedId));

            return;
        }

        //Gif
        Activity activity = (Activity) context;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data = Uri.parse(imageUrl);

        // The type is always "image/gif", even when imageUrl came from the plain "url" branch of
        // setItemData.
        String mimeType = "image/gif";
        intent.setDataAndType(data, mimeType);

        UtilsDevice.startActivityWithCheck(activity, intent, false);

    }

    private void setYoutubeButtonVisible(boolean isVisible) {
        // GONE rather than INVISIBLE, so a hidden button takes no space.
        componentYoutubeButton.setVisibility(isVisible ? VISIBLE : GONE);
    }

    /**
     * Tells the listener to attach a player, through its onClick with an "action" marker. Does
     * nothing when no listener is set.
     */
    private void attachYoutube() {
        if (onActionListener != null) {
            // This writes into the bound itemData itself. The same object returned by getItemData
            // then carries the "imageView" key; "action" is removed once the listener has run.
            UtilsJSON.JSONObjectPut(itemData, "action", "attachYoutube");
            UtilsJSON.JSONObjectPut(itemData, "imageView", customImageView);
            onActionListener.onClick(itemData);
            itemData.remove("action");
        }
    }

    private void detachYoutube() {
        // Builds a new object instead of using itemData, so it still works from resetItemData
        // after itemData is set to null.
        if (onActionListener != null) {
            JSONObject data = UtilsJSON.createJSONObjectFromList(
                    "action", "detachYoutube",
                    "imageView", customImageView
            );
            onActionListener.onClick(data);
        }
    }
}
