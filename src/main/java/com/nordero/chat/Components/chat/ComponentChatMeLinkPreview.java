/*
 * Shows one outgoing chat message that carries a link as a list row: the text bubble with its time
 * and delivery status, an optional reply quote, and an attachment area that can show a generic
 * link preview card, a YouTube thumbnail, or a feed-share card with subscribe buttons. The list
 * code binds a JSON object through setItemData, which parses the nested "media" JSON string and
 * switches these areas on and off. resetItemData returns the row to a blank state so it can be
 * reused. User actions go back through the single OnActionListener as JSON objects whose "action"
 * key names the request. Several handlers first ask that listener whether check mode is on and, if
 * it is, treat the tap as a plain message selection.
 */
package com.nordero.chat.Components.chat;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.Components.misc.ComponentTextView;
import com.nordero.chat.Components.popups.ComponentPopupFeedPreview;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataBase.DataBaseChat;
import com.nordero.chat.Misc.CustomImageView;
import com.nordero.chat.Misc.CustomLink;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsShare;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONObject;

public class ComponentChatMeLinkPreview extends RelativeLayout implements Checkable, ComponentListViewDataItem {

    /**
     * Gets the simple name of the enclosing class through an anonymous Object subclass, so the
     * value is "ComponentChatMeLinkPreview" without the name being typed.
     */
    private static final String TAG = new Object() { }.getClass().getEnclosingClass().getSimpleName();

    private Context context;

    /**
     * The message JSON bound by setItemData, or null after resetItemData. Retry and YouTube clicks
     * add keys such as "action" to this same object before handing it to the listener.
     */
    private JSONObject itemData;

    private RelativeLayout layoutMain,
            layoutContent,
            layoutCover,
            layoutRetry,
            layoutDate,
            layoutLinkPreview,
            layoutYoutube,
            layoutFeedShareInfo,
            layoutFeedShareButton;

    private TextView  textViewDate,
            textViewTitleLinkPreview,
            textViewUrlLinkPreview,
            textViewDescription,
            textViewFeedShareTitle,
            textViewFeedSubTitle;

    private ComponentTextView componentTextView;

    private Button buttonFeedShareAdd,
            buttonFeedShareAdded;

    private CustomImageView componentIconUserFeedShare;

    private ImageView imageViewStatus;

    private Space spaceBubbleTop;

    private ComponentChatReply componentChatReply;

    /**
     * Stays null until setOnActionListener is called. onClickMessage, onLongClickMessage,
     * onClickRetry and the YouTube attach and detach helpers check it for null before using it.
     */
    private ComponentListViewDataItem.OnActionListener onActionListener = null;

    /**
     * Mirrors the visibility of layoutCover: true while the selection overlay is shown.
     */
    private boolean isChecked;

    private CustomImageView imageViewLinkPreview, customImageViewYoutubeThumbnail;

    private ComponentYoutubeButton componentYoutubeButton;

    /**
     * The other two constructors pass null attributes and a zero style into this one, so init runs
     * once whichever constructor is used.
     */
    public ComponentChatMeLinkPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public ComponentChatMeLinkPreview(Context context) {
        this(context, null, 0);
    }

    public ComponentChatMeLinkPreview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the layout with attachToRoot set to true, so its views become children of this
     * RelativeLayout, then caches every child view before wiring the listeners.
     */
    public void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.component_chat_me_link_preview, this, true);

        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        layoutContent = (RelativeLayout) findViewById(R.id.layoutContent);
        layoutRetry = (RelativeLayout) findViewById(R.id.layoutRetry);
        layoutDate = (RelativeLayout) findViewById(R.id.layoutDate);
        textViewDate = (TextView) findViewById(R.id.textViewDate);
        componentTextView = (ComponentTextView) findViewById(R.id.componentTextView);
        componentChatReply = (ComponentChatReply) findViewById(R.id.componentChatMessageReply);
        layoutCover = (RelativeLayout) findViewById(R.id.layoutCover);
        imageViewStatus = (ImageView) findViewById(R.id.imageViewStatus);
        spaceBubbleTop = (Space) findViewById(R.id.spaceBubbleTop);
        layoutLinkPreview = (RelativeLayout) findViewById(R.id.layoutLinkPreview);
        imageViewLinkPreview = (CustomImageView) findViewById(R.id.imageLinkPreview);
        textViewTitleLinkPreview = (TextView) findViewById(R.id.titleLinkPreview);
        textViewUrlLinkPreview = (TextView) findViewById(R.id.urlLinkPreview);
        textViewDescription = (TextView) findViewById(R.id.descriptionLinkPreview);
        layoutYoutube = (RelativeLayout) findViewById(R.id.layoutYoutube);
        customImageViewYoutubeThumbnail = (CustomImageView) findViewById(R.id.customImageViewYoutubeThumbnail);
        componentYoutubeButton = (ComponentYoutubeButton) findViewById(R.id.componentYoutubeButton);
        layoutFeedShareInfo = (RelativeLayout) findViewById(R.id.layoutFeedShareInfo);
        layoutFeedShareButton = (RelativeLayout) findViewById(R.id.layoutFeedShareButton);
        textViewFeedShareTitle = (TextView) findViewById(R.id.textViewFeedShareTitle);
        textViewFeedSubTitle = (TextView) findViewById(R.id.textViewFeedShareSubTitle);
        componentIconUserFeedShare = (CustomImageView) findViewById(R.id.componentIconUserFeedShare);
        buttonFeedShareAdd = (Button) findViewById(R.id.buttonFeedShareAdd);
        buttonFeedShareAdded = (Button) findViewById(R.id.buttonFeedShareAdded);

        // In a layout editor preview, the views are found but state reset and listener wiring are
        // skipped.
        if (isInEditMode()) {
            return;
        }

        itemData = null;
        isChecked = false;

        // Hides the cover overlay so a newly built row starts unselected.
        setChecked(false);

        componentTextView.setTextSelectionEnabled(false);

        // Link taps inside the message text carry the chat and user ids of the bound message. Both
        // stay null when no data is bound, and optString gives "" when a key is missing.
        componentTextView.setOnActionListener(new ComponentTextView.OnActionListener() {
            @Override
            public void onClickLink(String link, String text, int startPosition, int endPosition, String linkType) {
                String chatId = null, userId = null;
                if (itemData != null) {
                    chatId = itemData.optString("chatId");
                    userId = itemData.optString("userId");
                }
                CustomLink.onClickLink(context, link, text, startPosition, endPosition, linkType, "ui_action_UserChatScreen", chatId, userId);
            }
        });

        componentTextView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                onLongClickMessage();
                return true;
            }
        });
        // While the feed-share card is visible, a tap on the text opens the feed preview popup
        // instead of selecting the message.
        componentTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (layoutFeedShareInfo.getVisibility()==View.VISIBLE) {
                    onClickShowFeedPreview();
                } else {
                    onClickMessage();
                }
            }
        });

        layoutContent.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                onLongClickMessage();
                return true;
            }
        });
        // Same routing as the text view, so a tap on any part of the bubble behaves the same way.
        layoutContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (layoutFeedShareInfo.getVisibility()==View.VISIBLE) {
                    onClickShowFeedPreview();
                } else {
                    onClickMessage();
                }
            }
        });

        layoutMain.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                onLongClickMessage();
                return true;
            }
        });
        // The outer layout always reports a plain message tap, even when the feed-share card is
        // shown.
        layoutMain.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickMessage();
            }
        });

        // The cover is visible only while the row is checked, so a tap on it goes to the listener,
        // which can handle deselection.
        layoutCover.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickMessage();
            }
        });

        layoutRetry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRetry();
            }
        });

        layoutRetry.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onLongClickMessage();
                return true;
            }
        });
        // The link preview card has its own click path: it opens the link or, in check mode,
        // selects the message.
        layoutLinkPreview.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickLinkPreview();
            }
        });

        layoutLinkPreview.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onLongClickMessage();
                return true;
            }
        });
        layoutYoutube.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickYoutube();
            }
        });
        layoutYoutube.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onLongClickMessage();
                // Returns true, like the other long-click handlers, so this long press is
                // reported as consumed.
                return true;
            }
        });
        // The Add and Added buttons are shown one at a time by setFeedShareButton, so only one of
        // these two handlers can be reached.
        buttonFeedShareAdd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSubscribe();
            }
        });
        buttonFeedShareAdded.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickUnSubscribe();
            }
        });
    }

    /**
     * refreshDrawableState lets drawables that depend on the checked state redraw after the flag
     * changes.
     */
    @Override
    public void setChecked(boolean checked) {
        isChecked = checked;

        if (isChecked) {
            layoutCover.setVisibility(View.VISIBLE);
        } else {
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
        setChecked(!isChecked());
    }

    /**
     * Binds a message in a fixed order. Text, date, check state, status, bubble shape, link
     * preview and reply quote are set first. A YouTube URL then replaces the link preview, and a
     * non-empty feed id then replaces both.
     */
    @Override
    public void setItemData(final JSONObject jsonObject) {
        this.itemData = jsonObject;

        // Receive variables
        String userId = jsonObject.optString("userId");
        String message = jsonObject.optString("text");
        long date = jsonObject.optLong("date");
        String fileId = jsonObject.optString("fileId");
        String lineId = jsonObject.optString("lineId");
        boolean isChecked = jsonObject.optBoolean("isChecked");
        boolean isDescendant = jsonObject.optBoolean("isDescendant");
        // -1 is the value when "status" is missing. setStatus sends it to its default branch,
        // which hides both the date and the retry area.
        int status = jsonObject.optInt("status", -1);
        // "media" is stored as a JSON string, not a nested object, so it is parsed here. Every
        // attachment field below is read from this parsed copy.
        JSONObject media = UtilsJSON.createJSONObject(jsonObject.optString("media"));
        String typeMedia = media.optString("type");
        String feedId = media.optString("feedId");
        // The fallback is null rather than "" here, so Utils.isYoutubeUrl receives null when the
        // message has no typed URL.
        String typedUrl = media.optString("typedUrl", null);
        String cannonicalUrl = media.optString("cannonicalUrl");
        String title = media.optString("title");
        String image = media.optString("image");
        String description = media.optString("description");
        JSONObject replyTo = media.optJSONObject("replyTo");

        boolean isYoutubeUrl = Utils.isYoutubeUrl(typedUrl);

        // Set the UI
        setDate(date);
        setMessage(message);
        setChecked(isChecked);
        setStatus(status);
        setIsDescendant(isDescendant);
        // Shows the card only when the canonical URL is non-empty. Otherwise the card keeps
        // whatever visibility it already had; resetItemData is what hides it.
        setLinkPreviewData(cannonicalUrl, title, description, image);
        setReplyTo(replyTo);

        // The typed URL is copied into media as "urlYoutube", and the serialized media is written
        // back into the bound object, so later readers of itemData see the new key.
        if (isYoutubeUrl) {
            UtilsJSON.JSONObjectPut(media, "urlYoutube", typedUrl);
            UtilsJSON.JSONObjectPut(jsonObject, "media", media.toString());
            setYoutubeThumbnail(typedUrl);
            setYoutubeButtonVisible(true);
            setLinkPreviewVisible(false);
        }

        // A non-empty feedId wins over both other attachments. For example, a message whose
        // typedUrl is a YouTube link and whose feedId is set ends with the feed card visible and
        // the link preview and YouTube areas hidden. The preview image is used as the feed avatar
        // and the description as its subtitle.
        if (!feedId.isEmpty()) {
            setFeedShareData(image, title, description);
            setFeedShareButton(feedId);
            setFeedShareVisible(true);
            setLinkPreviewVisible(false);
            setYoutubeButtonVisible(false);
        }
    }

    /**
     * Clears every visible field for row reuse. setItemData never hides the feed-share card or the
     * YouTube area when a message lacks them, so this reset is what keeps a reused row from
     * showing the previous message's attachment.
     */
    @Override
    public void resetItemData() {
        this.itemData = null;
        setChecked(false);
        setIsDescendant(false);
        setDate(-1);
        setMessage("");
        setStatus(-1);
        setLinkPreviewUrl("");
        setLinkPreviewTitle("");
        setLinkPreviewDescription("");
        setLinkPreviewImage("");
        setLinkPreviewVisible(false);
        setReplyTo(null);
        setYoutubeButtonVisible(false);
        // Runs after itemData has been set to null; detachYoutube builds its own parameter object,
        // so it does not depend on the bound data.
        detachYoutube();
        setFeedShareVisible(false);
    }

    @Override
    public JSONObject getItemData() {
        return this.itemData;
    }

    public void setDate(long timestamp) {
        String timestampString = Utils.formatMillisToTime(timestamp);
        textViewDate.setText(timestampString);
    }

    public void setMessage(String message) {
        componentTextView.setText(message);
    }

    public void setLinkPreviewTitle(String title) {
        textViewTitleLinkPreview.setText(title);
    }

    public void setLinkPreviewUrl(String url) {
        textViewUrlLinkPreview.setText(url);
    }

    /**
     * A null or empty URL hides the image view and calls setUrl with an empty string and false as
     * its fifth argument. Any other value shows the view and loads that URL.
     */
    public void setLinkPreviewImage(String url) {
        if(url != null && !url.equals("")) {
            imageViewLinkPreview.setVisibility(View.VISIBLE);
            imageViewLinkPreview.setUrl(url, null, 0, 0, true, null);
        } else {
            imageViewLinkPreview.setVisibility(View.GONE);
            imageViewLinkPreview.setUrl("", null, 0, 0, false, null);
        }
    }

    public void setLinkPreviewDescription(String description) {
        textViewDescription.setText(description);
    }

    /**
     * Does nothing when the canonical URL is null or empty. In that case the title, description
     * and image from an earlier binding are not cleared here.
     */
    public void setLinkPreviewData(String cannonicalUrl, String title, String description, String image) {
        if(cannonicalUrl != null && !cannonicalUrl.equals("")) {
            setLinkPreviewVisible(true);
            setLinkPreviewUrl(cannonicalUrl);
            setLinkPreviewTitle(title);
            setLinkPreviewDescription(description);
            setLinkPreviewImage(image);
        }
    }

    private void setLinkPreviewVisible(boolean isVisible) {
        layoutLinkPreview.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Saves the padding because setting a background resource can replace the view's padding with
     * the drawable's own. The saved values are restored afterwards.
     */
    private void setIsDescendant(boolean isDescendant) {
        int left = layoutContent.getPaddingLeft(),
                right = layoutContent.getPaddingRight(),
                top = layoutContent.getPaddingTop(),
                bottom = layoutContent.getPaddingBottom();

        // Descendant messages get the rounded bubble and no top spacer. Other messages get the
        // arrow bubble with the spacer shown.
        if (isDescendant) {
            layoutContent.setBackgroundResource(R.drawable.button_background_messages_chat_round_me);
            spaceBubbleTop.setVisibility(View.GONE);
        } else {
            layoutContent.setBackgroundResource(R.drawable.button_background_messages_chat_arrow_me);
            spaceBubbleTop.setVisibility(View.VISIBLE);
        }

        layoutContent.setPadding(left, top, right, bottom);
    }

    private void setYoutubeButtonVisible(boolean isVisible) {
        layoutYoutube.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Loads the thumbnail image URL that Utils derives from the video link. No playback starts
     * until the user taps and attachYoutube runs.
     */
    private void setYoutubeThumbnail(String youtubeUrl) {
        String imageUrl = Utils.getThumbnailFromYoutubeUrl(youtubeUrl);
        customImageViewYoutubeThumbnail.setUrl(imageUrl, null, 0, 0, true, null);
    }

    /**
     * A null reply hides the quote and clears its callback, so a reused row does not keep reacting
     * to the previous message's reply.
     */
    private void setReplyTo(final JSONObject replyTo) {
        if (replyTo == null) {
            componentChatReply.setVisibility(View.GONE);
            componentChatReply.setOnActionPerform(null);
        } else {
            componentChatReply.setVisibility(View.VISIBLE);
            componentChatReply.setItemData(replyTo);
            componentChatReply.setOnActionPerform(new ComponentChatReply.OnActionPerform() {
                @Override
                public void onItemClick(JSONObject data) {
                    // The user has clicked the data
                    JSONObject isCheckModeEnabledJSONData = UtilsJSON.createJSONObjectFromList("action", "isCheckModeEnabled");
                    JSONObject isCheckModeEnabledJSONResult = onActionListener.onClick(isCheckModeEnabledJSONData);
                    boolean isCheckModeEnabled = isCheckModeEnabledJSONResult.optBoolean("isCheckModeEnabled", false);
                    if (isCheckModeEnabled) {
                        onClickMessage();
                    } else {
                        componentChatReply.onClickLinkPreview();
                    }
                }

                @Override
                public void onCloseClicked() {

                }
            });
        }
    }

    @Override
    public void setOnActionListener(ComponentListViewDataItem.OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    /**
     * Passes the whole bound message; the listener decides what a plain tap or selection means.
     */
    private void onClickMessage() {
        if (onActionListener != null) {
            onActionListener.onClick(itemData);
        }
    }

    private void onLongClickMessage() {
        if (onActionListener != null) {
            onActionListener.onLongClick(itemData);
        }
    }

    /**
     * Tags the bound message with "action": "retry" only for the duration of the callback. The key
     * is removed afterwards so later plain clicks do not carry it.
     */
    private void onClickRetry() {
        if (onActionListener != null) {
            UtilsJSON.JSONObjectPut(itemData, "action", "retry");
            onActionListener.onClick(itemData);
            itemData.remove("action");
        }
    }

    /**
     * Each known sent state sets its status icon, shows the date and hides retry.
     * CHAT_STATUS_UNSENT hides the date, shows the retry area and leaves the icon unchanged. Any
     * other value, including the -1 used by resetItemData, hides both the date and the retry area.
     */
    public void setStatus(int status) {
        switch (status) {
            case DataBaseChat.CHAT_STATUS_CREATED:
                imageViewStatus.setImageResource(R.drawable.chatstatus_sending);
                layoutDate.setVisibility(VISIBLE);
                layoutRetry.setVisibility(GONE);
                break;
            case DataBaseChat.CHAT_STATUS_SENT:
                imageViewStatus.setImageResource(R.drawable.chatstatus_sent);
                layoutDate.setVisibility(VISIBLE);
                layoutRetry.setVisibility(GONE);
                break;
            case DataBaseChat.CHAT_STATUS_READ:
                imageViewStatus.setImageResource(R.drawable.chatstatus_read);
                layoutDate.setVisibility(VISIBLE);
                layoutRetry.setVisibility(GONE);
                break;
            case DataBaseChat.CHAT_STATUS_UNSENT:
                layoutDate.setVisibility(GONE);
                layoutRetry.setVisibility(VISIBLE);
                break;
            case DataBaseChat.CHAT_STATUS_DELIVERED:
                imageViewStatus.setImageResource(R.drawable.chatstatus_delivered);
                layoutDate.setVisibility(VISIBLE);
                layoutRetry.setVisibility(GONE);
                break;
            default:
                layoutDate.setVisibility(View.GONE);
                layoutRetry.setVisibility(GONE);
                break;
        }
    }

    /**
     * Asks about check mode by sending {"action":"isCheckModeEnabled"} and reading the boolean
     * from the listener's reply, defaulting to false. Outside check mode it opens typedUrl, not
     * the canonical URL shown on the card, and passes the origin name derived from the chat id
     * along with the user id ("" if missing).
     */
    private void onClickLinkPreview() {
        JSONObject isCheckModeEnabledJSONData = UtilsJSON.createJSONObjectFromList("action", "isCheckModeEnabled");
        JSONObject isCheckModeEnabledJSONResult = onActionListener.onClick(isCheckModeEnabledJSONData);
        boolean isCheckModeEnabled = isCheckModeEnabledJSONResult.optBoolean("isCheckModeEnabled", false);
        if (isCheckModeEnabled) {
            onClickMessage();
        } else {
            JSONObject media = UtilsJSON.createJSONObject(itemData.optString("media"));
            String url = media.optString("typedUrl");
            String fromWhere = UtilsShare.getWebViewOriginName(itemData.optString("chatId"));
            String userId = itemData.optString("userId", "");
            Utils.openLink(context, url, url, UtilsJSON.createJSONObjectFromList("origin", fromWhere, "userId", userId));
        }
    }

    /**
     * Re-reads typedUrl from the bound media and acts only if it is still a YouTube link. It asks
     * the listener to attach playback, then sends two GA events and two DB events. In these events
     * the value labelled feedId is taken from the message's "userId".
     */
    private void onClickYoutube() {
        JSONObject media = UtilsJSON.createJSONObject(itemData.optString("media"));
        String urlYoutube = media.optString("typedUrl", null);
        String title = media.optString("title", "");
        if (Utils.isYoutubeUrl(urlYoutube)) {
            attachYoutube();
            String feedId = itemData.optString("userId");
            String fromWhere = UtilsShare.getWebViewOriginName(itemData.optString("chatId"));
            String videoId = Utils.getYoutubeVideoId(urlYoutube);
            UtilsTracking.sendGAEvent(context, "ui_action_YouTubeComponent", videoId, feedId, 0);
            UtilsTracking.sendGAEvent(context, "ui_action_YouTubeLink", fromWhere, videoId, 0);
            UtilsTracking.sendDBEvent("YouTubeLinkClickSource", fromWhere, UtilsJSON.createJSONObjectFromList("feedId", feedId, "articleName", title));
            UtilsTracking.sendDBEvent("PlayYouTubeLInk", videoId, UtilsJSON.createJSONObjectFromList("feedId", feedId));
        }
    }

    /**
     * Hands the listener the thumbnail view under "imageView" inside the bound message, with
     * "action": "attachYoutube". Only the "action" key is removed after the call.
     */
    private void attachYoutube() {
        if (onActionListener != null) {
            UtilsJSON.JSONObjectPut(itemData, "action", "attachYoutube");
            UtilsJSON.JSONObjectPut(itemData, "imageView", customImageViewYoutubeThumbnail);
            onActionListener.onClick(itemData);
            itemData.remove("action");
        }
    }

    /**
     * Builds a fresh parameter object instead of using itemData, because resetItemData calls this
     * after itemData has already been set to null.
     */
    private void detachYoutube() {
        if (onActionListener != null) {
            JSONObject param = new JSONObject();
            UtilsJSON.JSONObjectPut(param, "action", "detachYoutube");
            UtilsJSON.JSONObjectPut(param, "imageView", customImageViewYoutubeThumbnail);
            onActionListener.onClick(param);
        }
    }

    private void setFeedShareData(String avator, String title, String subTitle) {
        componentIconUserFeedShare.setUrl(avator, "", 0, 0, false, null);
        textViewFeedShareTitle.setText(title);
        textViewFeedSubTitle.setText(subTitle);
    }

    /**
     * The button row and the info row are always shown or hidden together.
     */
    private void setFeedShareVisible(boolean isVisible) {
        layoutFeedShareButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        layoutFeedShareInfo.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * The feed counts as added when feedId is a member of the stream chat returned by
     * getChatIdStream. Exactly one of the Add and Added buttons is left visible.
     */
    private void setFeedShareButton(String feedId) {
        if (DataAccessLayerChats.isUserInChat(DataAccessLayerChats.getChatIdStream(), feedId)) {
            buttonFeedShareAdded.setVisibility(View.VISIBLE);
            buttonFeedShareAdd.setVisibility(View.GONE);
        } else {
            buttonFeedShareAdd.setVisibility(View.VISIBLE);
            buttonFeedShareAdded.setVisibility(View.GONE);
        }
    }

    /**
     * Outside check mode, shows a preview popup for the message's feed. "{}" is the fallback for a
     * missing media string, so the feedId then becomes "". Subscription state is read once when
     * the popup opens; both the button label and the action sent on select follow that snapshot.
     */
    private void onClickShowFeedPreview() {
        JSONObject isCheckModeEnabledJSONData = UtilsJSON.createJSONObjectFromList("action", "isCheckModeEnabled");
        JSONObject isCheckModeEnabledJSONResult = onActionListener.onClick(isCheckModeEnabledJSONData);
        boolean isCheckModeEnabled = isCheckModeEnabledJSONResult.optBoolean("isCheckModeEnabled", false);
        if (isCheckModeEnabled) {
            onClickMessage();
            return;
        }

        ComponentPopupFeedPreview componentPopupFeedPreview = new ComponentPopupFeedPreview(context);
        final JSONObject mediaObject = UtilsJSON.createJSONObject(itemData.optString("media", "{}"));
        final String feedId = mediaObject.optString("feedId", "");
        final boolean isSubscribedToFeed = DataAccessLayerChats.isUserInChat(DataAccessLayerChats.getChatIdStream(), feedId);
        String buttonText = isSubscribedToFeed ? getResources().getString(R.string.home_feeds_popup_preview_button_unsubscribe) : getResources().getString(R.string.home_feeds_popup_preview_button_subscribe);
        componentPopupFeedPreview.set(feedId, buttonText, true);
        componentPopupFeedPreview.setOnActionListener(new ComponentPopupFeedPreview.OnActionListener() {
            @Override
            public void onClickSelectAction(JSONObject feedPreviewData) {
                // param is the popup's own data object, not a copy, so the "action" key is written
                // into feedPreviewData before it goes to the listener. Only the add path also
                // sends a DB event.
                if (!isSubscribedToFeed && onActionListener != null) {
                    JSONObject param = feedPreviewData;
                    UtilsJSON.JSONObjectPut(param, "action", "subscribeFeed");
                    onActionListener.onClick(param);
                    UtilsTracking.sendGAEvent(context, "ui_action_FeedPreviewPopup", "AddFeed", "", 0);
                    UtilsTracking.sendDBEvent("FeedPreviewPopup_AddFeed", "", UtilsJSON.createJSONObjectFromList("feedId", feedId));
                } else if (isSubscribedToFeed && onActionListener != null) {
                    JSONObject param = feedPreviewData;
                    UtilsJSON.JSONObjectPut(param, "action", "unSubscribeFeed");
                    onActionListener.onClick(param);
                    UtilsTracking.sendGAEvent(context, "ui_action_FeedPreviewPopup", "RemoveFeed", "", 0);
                }
            }

            @Override
            public void onClickClose() {
                UtilsTracking.sendGAEvent(context, "ui_action_FeedPreviewPopup", "Close", "", 0);
            }
        });
        // Hides the soft keyboard before the popup appears.
        Utils.setKeyboardVisible(context, layoutFeedShareInfo, false);
        componentPopupFeedPreview.show();
    }

    /**
     * The feedId is read before the check-mode test, but it is used only by the tracking event at
     * the end. The GA event is sent even when no listener is set.
     */
    private void onClickSubscribe() {
        JSONObject isCheckModeEnabledJSONData = UtilsJSON.createJSONObjectFromList("action", "isCheckModeEnabled");
        JSONObject isCheckModeEnabledJSONResult = onActionListener.onClick(isCheckModeEnabledJSONData);
        boolean isCheckModeEnabled = isCheckModeEnabledJSONResult.optBoolean("isCheckModeEnabled", false);
        JSONObject mediaObject = UtilsJSON.createJSONObject(itemData.optString("media", "{}"));
        String feedId = mediaObject.optString("feedId");
        if (isCheckModeEnabled) {
            onClickMessage();
            return;
        }
        if (onActionListener != null) {
            JSONObject param = itemData;
            UtilsJSON.JSONObjectPut(param, "action", "subscribeFeed");
            onActionListener.onClick(param);
        }
        UtilsTracking.sendGAEvent(context, "ui_action_ShareFeedComponent", "AddToStream", feedId, 0);
    }

    /**
     * Mirrors onClickSubscribe with "unSubscribeFeed" but sends no tracking event.
     */
    private void onClickUnSubscribe() {
        JSONObject isCheckModeEnabledJSONData = UtilsJSON.createJSONObjectFromList("action", "isCheckModeEnabled");
        JSONObject isCheckModeEnabledJSONResult = onActionListener.onClick(isCheckModeEnabledJSONData);
        boolean isCheckModeEnabled = isCheckModeEnabledJSONResult.optBoolean("isCheckModeEnabled", false);
        if (isCheckModeEnabled) {
            onClickMessage();
            return;
        }
        if (onActionListener != null) {
            JSONObject param = itemData;
            UtilsJSON.JSONObjectPut(param, "action", "unSubscribeFeed");
            onActionListener.onClick(param);
        }
    }
}
