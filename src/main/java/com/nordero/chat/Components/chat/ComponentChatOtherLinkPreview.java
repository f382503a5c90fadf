/*
 * Renders one incoming chat line that carries a link, as a reusable list row. setItemData reads
 * the line's JSON and shows one of four bodies: a YouTube thumbnail, a shared-feed card with a
 * subscribe button, a stored link preview, or a preview it fetches and then stores. resetItemData
 * clears the row so it can be bound again. Taps and long presses on the subviews go to one
 * OnActionListener; several handlers first send it an "isCheckModeEnabled" query and fall back to
 * a plain message click when check mode is on. The itemData field is shared by every handler,
 * which read chatId, userId and media from it and sometimes write "action" keys into it before
 * passing it on.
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
import com.nordero.chat.Components.misc.ComponentTextView;
import com.nordero.chat.Components.popups.ComponentPopupFeedPreview;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.DataBase.DataBaseFileChat;
import com.nordero.chat.Misc.CustomImageView;
import com.nordero.chat.Misc.CustomLink;
import com.nordero.chat.Misc.LinkPreview;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsShare;
import com.nordero.chat.Utils.UtilsTracking;
import com.nordero.chat.Utils.UtilsUser;

import org.json.JSONObject;

/**
 * Implements Checkable so a list can mark the row as selected, which shows layoutCover. It
 * implements ComponentListViewDataItem so the list can bind, read and clear the JSON line through
 * setItemData, getItemData and resetItemData.
 */
public class ComponentChatOtherLinkPreview extends RelativeLayout implements Checkable, ComponentListViewDataItem {
    // Static pre-built TAG 
    private final static String TAG = new Object() {}.getClass().getEnclosingClass().getSimpleName();

    // Context 
    private Context context;

    // Checkable support 
    private boolean isChecked;

    // Components 
    private RelativeLayout layoutMain;
    private RelativeLayout layoutContent;
    /**
     * Overlay that is visible only while the row is checked; setChecked is the only place that
     * changes its visibility.
     */
    private RelativeLayout layoutCover;

    private TextView textViewDate;
    private ComponentTextView componentTextViewUserName;
    private ComponentTextView componentTextViewMessage;
    /**
     * Quoted message shown above this one; setReplyTo hides it and removes its callback when the
     * line has no replyTo.
     */
    private ComponentChatReply componentChatReply;

    private RelativeLayout layoutLinkPreview;
    /**
     * Space above the bubble, shown only for the first line of a run (isDescendant false) so the
     * arrow bubble has room.
     */
    private Space spaceBubbleTop;
    private CustomImageView imageViewLinkPreview;
    private TextView textViewTitleLinkPreview;
    private TextView textViewUrlLinkPreview;
    private TextView textViewDescription;

    /**
     * Container for the YouTube thumbnail; it takes the place of layoutLinkPreview when the typed
     * URL is a YouTube link.
     */
    private RelativeLayout layoutYoutube;
    private CustomImageView customImageViewYoutubeThumbnail;
    private ComponentYoutubeButton componentYoutubeButton;

    /**
     * Its visibility also decides what a tap on the message does: when the feed card is shown,
     * taps open the feed preview popup instead of sending a plain message click.
     */
    private RelativeLayout layoutFeedShareInfo;
    private RelativeLayout layoutFeedShareButton;
    private TextView textViewFeedShareTitle;
    private TextView textViewFeedSubTitle;
    private CustomImageView componentIconUserFeedShare;
    /**
     * setFeedShareButton makes exactly one of these two buttons visible, based on whether the user
     * already follows the shared feed.
     */
    private Button buttonFeedShareAdd;
    private Button buttonFeedShareAdded;

    // Data 
    private JSONObject itemData;

    // Listeners 
    private OnActionListener onActionListener = null;

    /**
     * Constructs the component
     *
     * @param context component context
     * @param attrs attributes
     * @param defStyle default style
     */
    public ComponentChatOtherLinkPreview(Context context, AttributeSet attrs, int defStyle) {
        // All constructors end here, so init runs exactly once for each instance however it is
        // inflated.
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Constructs the component
     *
     * @param context component context
     * @param attrs attributes
     */
    public ComponentChatOtherLinkPreview(Context context, AttributeSet attrs) {
        // Chains to the three-argument constructor with a default style of 0.
        this(context, attrs, 0);
    }

    /**
     * Constructs the component
     *
     * @param context component context
     */
    public ComponentChatOtherLinkPreview(Context context) {
        // Chains with no attributes so the same init path runs when the view is built in code.
        this(context, null, 0);
    }

    /**
     * Initialize the component
     *
     * @param context component context
     * @param attrs attributes
     * @param defStyle default style
     */
    public void init(Context context, AttributeSet attrs, int defStyle) {
        // Kept so the listeners, resource lookups and the UI-thread post in getLinkPreviewData can
        // use it after construction.
        this.context = context;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated views become children of this RelativeLayout;
        // every findViewById below depends on this step coming first.
        inflater.inflate(R.layout.component_chat_other_link_preview, this, true);

        // Layouts 
        layoutMain = (RelativeLayout)findViewById(R.id.layoutMain);
        layoutContent = (RelativeLayout)findViewById(R.id.layoutContent);

        // Labels 
        textViewDate = (TextView)findViewById(R.id.textViewDate);
        componentTextViewUserName = (ComponentTextView)findViewById(R.id.componentTextViewUserName);
        componentTextViewMessage = (ComponentTextView)findViewById(R.id.componentTextViewMessage);
        componentChatReply = (ComponentChatReply)findViewById(R.id.componentChatMessageReply);

        // Misc 
        layoutCover = (RelativeLayout)findViewById(R.id.layoutCover);
        spaceBubbleTop = (Space)findViewById(R.id.spaceBubbleTop);

        // Link preview 
        layoutLinkPreview = (RelativeLayout)findViewById(R.id.layoutLinkPreview);
        imageViewLinkPreview = (CustomImageView)findViewById(R.id.imageLinkPreview);
        textViewTitleLinkPreview = (TextView)findViewById(R.id.titleLinkPreview);
        textViewUrlLinkPreview = (TextView)findViewById(R.id.urlLinkPreview);
        textViewDescription = (TextView)findViewById(R.id.descriptionLinkPreview);

        // Youtube button
        layoutYoutube = (RelativeLayout) findViewById(R.id.layoutYoutube);
        customImageViewYoutubeThumbnail = (CustomImageView) findViewById(R.id.customImageViewYoutubeThumbnail);
        componentYoutubeButton = (ComponentYoutubeButton) findViewById(R.id.componentYoutubeButton);

        // Feed share button 
        layoutFeedShareInfo = (RelativeLayout) findViewById(R.id.layoutFeedShareInfo);
        layoutFeedShareButton = (RelativeLayout) findViewById(R.id.layoutFeedShareButton);

        textViewFeedShareTitle = (TextView) findViewById(R.id.textViewFeedShareTitle);
        textViewFeedSubTitle = (TextView) findViewById(R.id.textViewFeedShareSubTitle);
        componentIconUserFeedShare = (CustomImageView) findViewById(R.id.componentIconUserFeedShare);

        buttonFeedShareAdd = (Button) findViewById(R.id.buttonFeedShareAdd);
        buttonFeedShareAdded = (Button) findViewById(R.id.buttonFeedShareAdded);

        // In edit mode do nothing 
        if (isInEditMode()) {
            // Stops before the listeners and the data and tracking calls run, so the layout editor
            // only shows the inflated views.
            return;
        }

        // Default values 
        itemData = null;

        isChecked = false;
        // Sets the cover's visibility to GONE and refreshes the drawable state, whatever the
        // layout XML declares for the cover.
        setChecked(false);

        componentTextViewUserName.setTextSelectionEnabled(false);
        componentTextViewMessage.setTextSelectionEnabled(false);

        componentTextViewMessage.setOnActionListener(new ComponentTextView.OnActionListener() {
            @Override
            public void onClickLink(String url, String protocol, int startIndex, int endIndex, String tag) {
                // chatId and userId become null when the row is unbound, so a link tap after
                // resetItemData passes nulls on to CustomLink.onClickLink.
                String chatId = (itemData != null) ? itemData.optString("chatId") : null;
                String userId = (itemData != null) ? itemData.optString("userId") : null;
                CustomLink.onClickLink(context, url, protocol, startIndex, endIndex, tag, "ui_action_UserChatScreen", chatId, userId);
            }
        });

        componentTextViewMessage.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                onLongClickMessage();
                // Returning true consumes the long press, so the message's click listener does not
                // also fire.
                return true;
            }
        });

        componentTextViewMessage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same routing as the layoutContent click: a visible feed card means the tap opens
                // the feed preview, otherwise the listener gets a plain click with itemData.
                if (layoutFeedShareInfo.getVisibility() == View.VISIBLE)
                    onClickShowFeedPreview();
                else
                    onClickMessage();
            }
        });

        layoutContent.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                onLongClickMessage();
                return true;
            }
        });

        layoutContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps on the bubble outside the message text follow the same feed-card or
                // plain-click rule as the text view.
                if (layoutFeedShareInfo.getVisibility() == View.VISIBLE)
                    onClickShowFeedPreview();
                else
                    onClickMessage();
            }
        });

        layoutMain.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                onLongClickMessage();
                return true;
            }
        });

        layoutMain.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike layoutContent, taps on the outer row always send a plain message click,
                // even when the feed card is visible.
                onClickMessage();
            }
        });

        layoutCover.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cover sits over the row while it is checked, so its taps are forwarded as
                // plain message clicks to the listener.
                onClickMessage();
            }
        });

        layoutLinkPreview.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the link is decided in onClickLinkPreview, which first asks the listener
                // whether check mode is on.
                onClickLinkPreview();
            }
        });

        layoutLinkPreview.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                onLongClickMessage();
                return true;
            }
        });

        componentTextViewUserName.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickUserName();
            }
        });

        layoutYoutube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps on the thumbnail go to onClickYoutube, which acts only when the stored
                // typedUrl is a YouTube URL.
                onClickYoutube();
            }
        });

        layoutYoutube.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                onLongClickMessage();

                // Returning true consumes the long press, so the click listener does not fire as
                // well.
                return true;
            }
        });

        buttonFeedShareAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Subscribe and unsubscribe both ask the listener about check mode before acting.
                onClickSubscribe();
            }
        });

        buttonFeedShareAdded.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickUnSubscribe();
            }
        });
    }

    /**
     * Set checked state.
     *
     * @param checked the checked state
     */
    @Override
    public void setChecked(boolean checked) {
        // The field is set before the cover and the drawable state are updated, so isChecked()
        // already returns the new value when the state-based drawables are queried.
        isChecked = checked;

        if (isChecked) {
            layoutCover.setVisibility(View.VISIBLE);
        }
        else {
            layoutCover.setVisibility(View.GONE);
        }

        // Makes state-list drawables in this view read the new checked state.
        refreshDrawableState();
    }

    /**
     * Get checked state.
     *
     * @return isChecked
     */
    @Override
    public boolean isChecked() {
        return isChecked;
    }

    /**
     * Toggle checked state and update layout accordingly
     */
    @Override
    public void toggle() {
        // Negates the current state through setChecked so the cover and the drawable state stay in
        // step with the flag.
        setChecked(!isChecked());
    }

    /**
     * Set the component data
     *
     * @param itemData the item data
     */
    @Override
    public void setItemData(JSONObject itemData) {
        // Stored first because listeners and click handlers read this same object, and
        // getLinkPreviewData captures it to detect a rebind.
        this.itemData = itemData;

        // optString returns "" for missing keys, so chatId, userId, fileId and lineId are never
        // null here.
        String chatId = itemData.optString("chatId");
        String userId = itemData.optString("userId");
        String message = itemData.optString("text");
        long date = itemData.optLong("date");
        String fileId = itemData.optString("fileId");
        String lineId = itemData.optString("lineId");
        // The checked state comes from the line's own data, so a rebound row shows the selection
        // saved on that line, not the previous line's.
        boolean isChecked = itemData.optBoolean("isChecked");
        boolean isDescendant = itemData.optBoolean("isDescendant");

        // The media details are stored as a JSON string inside the line and are parsed into their
        // own object here.
        JSONObject media = UtilsJSON.createJSONObject(itemData.optString("media"));
        String type = media.optString("type");
        // The default is null rather than "", so isYoutubeUrl receives null when the media has no
        // typedUrl.
        String typedUrl = media.optString("typedUrl", null);
        String feedId = media.optString("feedId");
        JSONObject replyTo = media.optJSONObject("replyTo");

        JSONObject chat = DataAccessLayerChats.getDataFromCache(chatId);
        // chat.optString is called directly on the cached object that getDataFromCache returns for
        // this chatId.
        String chatType = chat.optString("chatType");

        JSONObject userData = DataAccessLayerUsers.getDataFromCache(userId);
        String userName = DataAccessLayerUsers.getUserName(userData);

        // For an admin the name is built from the chat_user_name string by replacing
        // "%%username%%" with the plain name.
        boolean userIsAdmin = DataAccessLayerChats.isUserAdmin(chatId, userId);
        if (userIsAdmin)
            userName = context.getResources().getString(R.string.chat_user_name).replace("%%username%%", userName);

        // The name color is derived from the userId, so each sender keeps the same color across
        // lines.
        int userNameColor = Utils.getColorForUserName(userId);

        boolean isYoutube = Utils.isYoutubeUrl(typedUrl);
        String previewTitle = media.optString("title");
        String previewImage = media.optString("image");
        String previewDescription = media.optString("description");
        String previewCannonicalUrl = media.optString("cannonicalUrl");

        // The common parts are set before the media branch; setUserNameVisibility and
        // setIsDescendant both use isDescendant.
        setDate(date);
        setMessage(message);
        setChecked(isChecked);
        setUserName(userName);
        setUserNameColor(userNameColor);
        setUserNameVisibility(chatType, isDescendant);
        setIsDescendant(isDescendant);
        setReplyTo(replyTo);

        // Branch order matters: a YouTube URL wins over a feedId, and a feedId wins over a stored
        // canonical URL. For example, media with a feedId and a non-YouTube typedUrl takes the
        // feed branch and never fetches a preview. The YouTube and last two branches do not hide
        // the feed card, and only the feed branch hides the YouTube layout, so they rely on
        // resetItemData having hidden them.
        if (isYoutube) {
            // The typed URL is copied into media under "urlYoutube", and media is serialized back
            // into itemData so the listener sees the key on later actions.
            UtilsJSON.JSONObjectPut(media, "urlYoutube", typedUrl);
            UtilsJSON.JSONObjectPut(itemData, "media", media.toString());

            setYoutubeThumbnail(typedUrl);
            setYoutubeButtonVisible(true);
            setLinkPreviewVisible(false);
        }
        else if (!feedId.isEmpty()) {
            // The feed card reuses the preview fields: image as the icon, title as the title,
            // description as the subtitle.
            setFeedShareData(previewImage, previewTitle, previewDescription);
            setFeedShareButton(feedId);
            setFeedShareVisible(true);
            setLinkPreviewVisible(false);
            setYoutubeButtonVisible(false);
        }
        else if (!previewCannonicalUrl.equals("")) {
            // A non-empty cannonicalUrl means an earlier fetch stored its result in the line, so
            // the saved values are shown with no new request.
            setLinkPreviewUrl(previewCannonicalUrl);
            setLinkPreviewTitle(previewTitle);
            setLinkPreviewDescription(previewDescription);
            setLinkPreviewImage(previewImage);
            setLinkPreviewVisible(true);
        }
        else {
            // No stored preview yet: a fetch starts and the preview box is shown right away. It
            // still holds whatever text it had, and the fetch callback fills it in or hides it.
            getLinkPreviewData(media);
            setLinkPreviewVisible(true);
        }
    }

    /**
     * Remove the component data
     */
    @Override
    public void resetItemData() {
        // Cleared first so a pending fetch callback sees null and drops its result instead of
        // writing into the next line's row.
        itemData = null;

        setChecked(false);
        setIsDescendant(false);
        // -1 is passed through Utils.formatMillisToTime like any other date.
        setDate(-1);
        setMessage("");
        setUserName("");
        setUserNameColor(0);
        // Passing true for isDescendant hides the user name whatever the chat type.
        setUserNameVisibility("", true);
        setLinkPreviewUrl("");
        setLinkPreviewTitle("");
        setLinkPreviewDescription("");
        setLinkPreviewImage("");
        setLinkPreviewVisible(false);
        setReplyTo(null);
        setYoutubeButtonVisible(false);
        // Runs after itemData is cleared; detachYoutube builds its own event object instead of
        // using itemData.
        detachYoutube();
        setFeedShareVisible(false);
    }

    /**
     * Get the component data
     *
     * @return the item data
     */
    @Override
    public JSONObject getItemData() {
        return itemData;
    }

    /**
     * Set date
     *
     * @param date the date
     */
    public void setDate(final long date) {
        // The millisecond timestamp is formatted by Utils.formatMillisToTime and shown as text.
        String dateStr = Utils.formatMillisToTime(date);

        textViewDate.setText(dateStr);
    }

    /**
     * Set user name
     *
     * @param userName the user name
     */
    public void setUserName(String userName) {
        componentTextViewUserName.setText(userName);
    }

    /**
     * Set user name color
     *
     * @param color the user name color
     */
    public void setUserNameColor(int color) {
        componentTextViewUserName.setTextColor(color);
    }

    /**
     * Set user name visibility
     *
     * @param chatType chat type
     * @param isDescendant is descendant
     */
    public void setUserNameVisibility(String chatType, boolean isDescendant) {
        // Names are hidden in chats of type "pm" and on follow-up lines. For example, chatType
        // "group" with isDescendant false shows the name; chatType "pm" hides it whatever
        // isDescendant is.
        if (chatType.equals("pm") || isDescendant)
            componentTextViewUserName.setVisibility(GONE);
        else
            componentTextViewUserName.setVisibility(VISIBLE);
    }

    /**
     * Set message
     *
     * @param message the message
     */
    public void setMessage(String message) {
        componentTextViewMessage.setText(message);
    }

    /**
     * Set link preview title
     *
     * @param title the title
     */
    public void setLinkPreviewTitle(String title) {
        textViewTitleLinkPreview.setText(title);
    }

    /**
     * Set link preview url
     *
     * @param url the url
     */
    public void setLinkPreviewUrl(String url) {
        textViewUrlLinkPreview.setText(url);
    }

    /**
     * Set link preview image
     *
     * @param image the image
     */
    public void setLinkPreviewImage(String image) {
        // Null and "" are both treated as no image.
        if (image != null && !image.equals("")) {
            imageViewLinkPreview.setVisibility(View.VISIBLE);
            imageViewLinkPreview.setUrl(image, null, 0, 0, true, null);
        }
        else {
            imageViewLinkPreview.setVisibility(View.GONE);
            // Also clears the URL, not just the visibility, so a reused row drops the image from
            // its previous binding.
            imageViewLinkPreview.setUrl("", null, 0, 0, false, null);
        }
    }

    /**
     * Set link preview visible
     *
     * @param visible visible
     */
    private void setLinkPreviewVisible(boolean visible) {
        // Visibility only; the text and image fields keep their values until set again.
        layoutLinkPreview.setVisibility((visible) ? View.VISIBLE : View.GONE);
    }

    /**
     * Set link preview description
     *
     * @param description the description
     */
    public void setLinkPreviewDescription(String description) {
        textViewDescription.setText(description);
    }

    /**
     * Get link preview data
     *
     * @param media the media object
     */
    public void getLinkPreviewData(final JSONObject media) {
        // Captures the line bound when the fetch starts; the UI callback compares identity (not
        // content) against the current itemData to tell whether the row was reset or rebound
        // meanwhile.
        final JSONObject boundItemData = itemData;
        // fulfill(null) at the end starts the chain. The first step's return value arrives as
        // params[0] in the second step.
        new Promise().
                then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] params) throws Exception {
                        // Uses the media passed in by setItemData, so the fetch is for the
                        // typedUrl of the line bound at call time.
                        return LinkPreview.getLinkPreview(media.optString("typedUrl"));
                    }
                }).then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] params) throws Exception {
                // May be null; the null case is handled on the UI thread, where it hides the
                // preview.
                final JSONObject linkPreviewData = (JSONObject)params[0];

                // Views are changed only inside this Runnable, which Utils.runOnUiThread runs with
                // this component's context.
                Utils.runOnUiThread(context, new Runnable() {
                    @Override
                    public void run() {
                        // The result is dropped when the row was reset or bound to another line.
                        if (itemData == null || itemData != boundItemData)
                            return;

                        // A result counts only if it has a non-empty cannonicalUrl; anything else
                        // hides the preview box.
                        if (linkPreviewData != null && !linkPreviewData.optString("cannonicalUrl").equals("")) {
                            // Media is parsed again from the current itemData so keys written
                            // after the fetch started are kept.
                            JSONObject media = UtilsJSON.createJSONObject(itemData.optString("media"));
                            String title = linkPreviewData.optString("title");
                            String image = linkPreviewData.optString("image");
                            String description = linkPreviewData.optString("description");
                            String cannonicalUrl = linkPreviewData.optString("cannonicalUrl");

                            UtilsJSON.JSONObjectPut(media, "title", title);
                            UtilsJSON.JSONObjectPut(media, "description", description);
                            UtilsJSON.JSONObjectPut(media, "cannonicalUrl", cannonicalUrl);
                            UtilsJSON.JSONObjectPut(media, "image", image);

                            JSONObject oldLine = itemData;
                            // After this write the line holds the canonical URL, so the next
                            // setItemData of this line takes the stored-preview branch.
                            UtilsJSON.JSONObjectPut(itemData, "media", media.toString());

                            // The updated line is saved in the chat file for the current user and
                            // this chat, so the fetch does not repeat when the line is shown
                            // again.
                            DataBaseFileChat dataBaseFileChat = new DataBaseFileChat(UtilsUser.getUserId(), itemData.optString("chatId"));
                            dataBaseFileChat.updateLine(oldLine, itemData);

                            setLinkPreviewUrl(cannonicalUrl);
                            setLinkPreviewTitle(title);
                            setLinkPreviewDescription(description);
                            setLinkPreviewImage(image);
                            setLinkPreviewVisible(true);
                        }
                        else {
                            // An empty or null result hides the preview box rather than leaving an
                            // empty box.
                            setLinkPreviewVisible(false);
                        }
                    }
                });

                // The second step returns nothing; the UI work is done in the posted Runnable.
                return null;
            }
        }).fulfill(null);
    }

    /**
     * Set is descendant
     *
     * @param isDescendant is descendant
     */
    private void setIsDescendant(boolean isDescendant) {
        // Store padding 
        int paddingLeft = layoutContent.getPaddingLeft();
        // The paddings are read before changing the background because setBackgroundResource can
        // replace the padding with the drawable's own; they are applied again below.
        int paddingRight = layoutContent.getPaddingRight();
        int paddingTop = layoutContent.getPaddingTop();
        int paddingBottom = layoutContent.getPaddingBottom();

        // Set round corners on other bubble
        if (isDescendant) {
            // Follow-up lines use the round bubble with no top gap; the first line of a run uses
            // the arrow bubble with the gap shown.
            layoutContent.setBackgroundResource(R.drawable.button_background_messages_chat_round_other);
            spaceBubbleTop.setVisibility(GONE);
        }
        else {
            layoutContent.setBackgroundResource(R.drawable.button_background_messages_chat_arrow_other);
            spaceBubbleTop.setVisibility(VISIBLE);
        }

        // Apply padding 
        layoutContent.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Set youtube button visible
     *
     * @param visible visible 
     */
    private void setYoutubeButtonVisible(boolean visible) {
        // Shows or hides only the container; the thumbnail URL is left as set.
        layoutYoutube.setVisibility((visible) ? VISIBLE : GONE);
    }

    /**
     * Set youtube thumbnail
     *
     * @param url the youtube url
     */
    private void setYoutubeThumbnail(String url) {
        // The thumbnail image URL is derived from the video URL by Utils.
        String thumbnailUrl = Utils.getThumbnailFromYoutubeUrl(url);
        customImageViewYoutubeThumbnail.setUrl(thumbnailUrl, null, 0, 0, true, null);
    }

    /**
     * Set reply to
     *
     * @param replyTo reply to
     */
    private void setReplyTo(JSONObject replyTo) {
        // Removing the callback as well as hiding the view keeps a reused row from acting on a
        // reply that is no longer shown.
        if (replyTo == null) {
            componentChatReply.setVisibility(GONE);
            componentChatReply.setOnActionPerform(null);
        }
        else {
            componentChatReply.setVisibility(VISIBLE);
            componentChatReply.setItemData(replyTo);
            componentChatReply.setOnActionPerform(new ComponentChatReply.OnActionPerform() {
                @Override
                public void onItemClick(JSONObject item) {
                    // Queries the listener with {"action":"isCheckModeEnabled"} and reads the flag
                    // from the object it returns; a missing flag counts as false.
                    JSONObject eventData = UtilsJSON.createJSONObjectFromList("action", "isCheckModeEnabled");
                    eventData = onActionListener.onClick(eventData);
                    boolean isCheckModeEnabled = eventData.optBoolean("isCheckModeEnabled", false);
                    if (isCheckModeEnabled) {
                        onClickMessage();
                    }
                    else {
                        // Outside check mode the reply view opens its own link preview; in check
                        // mode the tap selects this line instead.
                        componentChatReply.onClickLinkPreview();
                    }
                }

                // Closing is not handled here; the reply quote in a received line has no close
                // action.
                @Override
                public void onCloseClicked() { }
            });
        }
    }

    /**
     * Set on action listener
     *
     * @param onActionListener on action listener
     */
    @Override
    public void setOnActionListener(OnActionListener onActionListener) {
        // A null listener makes the plain-click and long-click handlers do nothing.
        this.onActionListener = onActionListener;
    }

    /**
     * Called when the user click on the component
     */
    private void onClickMessage() {
        if (onActionListener != null) {
            // Passes the row's itemData, which is null when the row has been reset.
            onActionListener.onClick(itemData);
        }
    }

    /**
     * Called when the user long click on the component
     */
    private void onLongClickMessage() {
        if (onActionListener != null) {
            // Long presses from the message, the bubble, the row, the preview and the YouTube
            // thumbnail all end here.
            onActionListener.onLongClick(itemData);
        }
    }

    /**
     * Called when the user click on the link preview
     */
    private void onClickLinkPreview() {
        // Same check-mode query used by the reply, subscribe and feed-preview handlers.
        JSONObject eventData = UtilsJSON.createJSONObjectFromList("action", "isCheckModeEnabled");
        eventData = onActionListener.onClick(eventData);
        boolean isCheckModeEnabled = eventData.optBoolean("isCheckModeEnabled", false);
        if (isCheckModeEnabled) {
            onClickMessage();
        }
        else {
            // The link that opens is the typedUrl from media, not the canonical URL shown in the
            // preview.
            JSONObject media = UtilsJSON.createJSONObject(itemData.optString("media"));
            String typedUrl = media.optString("typedUrl");

            // The origin name is derived from the chatId and sent with the userId as params to
            // Utils.openLink.
            String origin = UtilsShare.getWebViewOriginName(itemData.optString("chatId"));
            String userId = itemData.optString("userId", "");
            JSONObject params = UtilsJSON.createJSONObjectFromList("origin", origin, "userId", userId);
            Utils.openLink(context, typedUrl, typedUrl, params);
        }
    }

    /**
     * Called when the user click on the user name
     */
    private void onClickUserName() {
        if (onActionListener != null) {
            // The action and the view are written into itemData itself, so these keys stay on the
            // line's object after the call.
            UtilsJSON.JSONObjectPut(itemData, "action", "clickUsername");
            UtilsJSON.JSONObjectPut(itemData, "usernameView", componentTextViewUserName);
            onActionListener.onClick(itemData);
        }
    }

    /**
     * Called when the user click on the youtube thumbnail
     */
    private void onClickYoutube() {
        // typedUrl defaults to null so the YouTube check below fails when the media has none.
        JSONObject media = UtilsJSON.createJSONObject(itemData.optString("media"));
        String typedUrl = media.optString("typedUrl", null);
        String articleName = media.optString("title", "");

        // Only a YouTube URL attaches the player and sends the events; any other URL makes the tap
        // do nothing.
        if (Utils.isYoutubeUrl(typedUrl)) {
            attachYoutube();

            // The line's userId is sent as the feedId in the tracking events.
            String feedId = itemData.optString("userId");
            String origin = UtilsShare.getWebViewOriginName(itemData.optString("chatId"));
            String youtubeVideoId = Utils.getYoutubeVideoId(typedUrl);

            // Two analytics events and two database events are sent for each play, all keyed by
            // the video id derived from typedUrl.
            UtilsTracking.sendGAEvent(context, "ui_action_YouTubeComponent", youtubeVideoId, feedId, 0);
            UtilsTracking.sendGAEvent(context, "ui_action_YouTubeLink", origin, youtubeVideoId, 0);
            UtilsTracking.sendDBEvent("YouTubeLinkClickSource", origin, UtilsJSON.createJSONObjectFromList("feedId", feedId, "articleName", articleName));
            UtilsTracking.sendDBEvent("PlayYouTubeLInk", youtubeVideoId, UtilsJSON.createJSONObjectFromList("feedId", feedId));
        }
    }

    /**
     * Attach youtube to this chat line
     * */
    private void attachYoutube() {
        if (onActionListener != null) {
            // The thumbnail view goes to the listener inside itemData together with the action, so
            // the listener knows which view to attach the player to.
            UtilsJSON.JSONObjectPut(itemData, "action", "attachYoutube");
            UtilsJSON.JSONObjectPut(itemData, "imageView", customImageViewYoutubeThumbnail);
            onActionListener.onClick(itemData);
        }
    }

    /**
     * Detach youtube from this chat line
     * */
    private void detachYoutube() {
        if (onActionListener != null) {
            // A new object is used because this runs from resetItemData after itemData is null; it
            // carries the same thumbnail view as attachYoutube.
            JSONObject eventData = new JSONObject();
            UtilsJSON.JSONObjectPut(eventData, "action", "detachYoutube");
            UtilsJSON.JSONObjectPut(eventData, "imageView", customImageViewYoutubeThumbnail);
            onActionListener.onClick(eventData);
        }
    }

    /**
     * Set feed share data
     *
     * @param image image url
     * @param title title
     * @param subTitle subTitle
     * */
    private void setFeedShareData(String image, String title, String subTitle) {
        // The image goes on the feed icon; the title and subtitle come from the media's title and
        // description.
        componentIconUserFeedShare.setUrl(image, "", 0, 0, false, null);
        textViewFeedShareTitle.setText(title);
        textViewFeedSubTitle.setText(subTitle);
    }

    /**
     * Set feed share button visible
     *
     * @param visible is visible
     * */
    private void setFeedShareVisible(boolean visible) {
        // The button row and the info card always change visibility together.
        layoutFeedShareButton.setVisibility((visible) ? VISIBLE : GONE);
        layoutFeedShareInfo.setVisibility((visible) ? VISIBLE : GONE);
    }

    /**
     * Set feed share button
     *
     * @param feedId the feed id
     * */
    private void setFeedShareButton(String feedId) {
        // The user counts as subscribed when the feedId is a member of the stream chat.
        boolean isSubscribedToFeed = DataAccessLayerChats.isUserInChat(DataAccessLayerChats.getChatIdStream(), feedId);

        if(isSubscribedToFeed) {
            buttonFeedShareAdded.setVisibility(VISIBLE);
            buttonFeedShareAdd.setVisibility(GONE);
        } else {
            buttonFeedShareAdd.setVisibility(VISIBLE);
            buttonFeedShareAdded.setVisibility(GONE);
        }
    }

    /**
     * Called when the user click on the `subscribe` button
     */
    private void onClickSubscribe() {
        JSONObject eventData = UtilsJSON.createJSONObjectFromList("action", "isCheckModeEnabled");
        eventData = onActionListener.onClick(eventData);
        boolean isCheckModeEnabled = eventData.optBoolean("isCheckModeEnabled", false);
        // Media defaults to "{}" so the feedId read below is "" rather than failing when the line
        // has no media.
        JSONObject media = UtilsJSON.createJSONObject(itemData.optString("media", "{}"));
        String feedId = media.optString("feedId");

        // In check mode the tap only selects the line; no subscribe action or tracking event is
        // sent.
        if (isCheckModeEnabled) {
            onClickMessage();
        } else {
            if (onActionListener != null) {
                // The listener gets the whole line with action "subscribeFeed"; it reads the feed
                // from the line's media.
                UtilsJSON.JSONObjectPut(itemData, "action", "subscribeFeed");
                onActionListener.onClick(itemData);
            }
            // Sent only outside check mode, after the subscribe action is handed to the listener.
            UtilsTracking.sendGAEvent(context, "ui_action_ShareFeedComponent", "AddToStream", feedId, 0);
        }
    }

    /**
     * Called when the user click on the `unsubscribe` button
     */
    private void onClickUnSubscribe() {
        JSONObject eventData = UtilsJSON.createJSONObjectFromList("action", "isCheckModeEnabled");
        eventData = onActionListener.onClick(eventData);
        boolean isCheckModeEnabled = eventData.optBoolean("isCheckModeEnabled", false);

        // Mirrors onClickSubscribe but sends "unSubscribeFeed" and no tracking event.
        if (isCheckModeEnabled) {
            onClickMessage();
        } else {
            if (onActionListener != null) {
                UtilsJSON.JSONObjectPut(itemData, "action", "unSubscribeFeed");
                onActionListener.onClick(itemData);
            }
        }
    }

    /**
     * Shows the feed preview popup for the shared feed
     */
    private void onClickShowFeedPreview() {
        JSONObject eventData = UtilsJSON.createJSONObjectFromList("action", "isCheckModeEnabled");
        eventData = onActionListener.onClick(eventData);
        boolean isCheckModeEnabled = eventData.optBoolean("isCheckModeEnabled", false);

        // In check mode the tap selects the line and the popup is not opened.
        if (isCheckModeEnabled) {
            onClickMessage();
            return;
        }

        ComponentPopupFeedPreview componentPopupFeedPreview = new ComponentPopupFeedPreview(context);
        JSONObject media = UtilsJSON.createJSONObject(itemData.optString("media", "{}"));
        final String feedId = media.optString("feedId", "");
        // The subscription state is read once when the popup opens and kept in a final field. The
        // button label and the popup's action both use it, even if the state changes while the
        // popup is open.
        final boolean isSubscribedToFeed = DataAccessLayerChats.isUserInChat(DataAccessLayerChats.getChatIdStream(), feedId);
        String btnName = (isSubscribedToFeed) ? getResources().getString(R.string.home_feeds_popup_preview_button_unsubscribe) : getResources().getString(R.string.home_feeds_popup_preview_button_subscribe);

        // The popup is given the feedId and the button label chosen from the subscription state.
        componentPopupFeedPreview.set(feedId, btnName, true);

        componentPopupFeedPreview.setOnActionListener(new ComponentPopupFeedPreview.OnActionListener() {
            @Override
            public void onClickSelectAction(JSONObject item) {
                // A subscribed user gets "unSubscribeFeed" and anyone else gets "subscribeFeed";
                // the action is written into the item the popup returns, not into itemData.
                if (!isSubscribedToFeed && onActionListener != null) {
                    UtilsJSON.JSONObjectPut(item, "action", "subscribeFeed");
                    onActionListener.onClick(item);

                    UtilsTracking.sendGAEvent(context, "ui_action_FeedPreviewPopup", "AddFeed", "", 0);
                    // Only adding a feed also writes a database event; removing one sends just the
                    // analytics event.
                    UtilsTracking.sendDBEvent("FeedPreviewPopup_AddFeed", "", UtilsJSON.createJSONObjectFromList("feedId", feedId));
                } else if (isSubscribedToFeed && onActionListener != null) {
                    UtilsJSON.JSONObjectPut(item, "action", "unSubscribeFeed");
                    onActionListener.onClick(item);

                    UtilsTracking.sendGAEvent(context, "ui_action_FeedPreviewPopup", "RemoveFeed", "", 0);
                }
            }

            @Override
            public void onClickClose() {
                UtilsTracking.sendGAEvent(context, "ui_action_FeedPreviewPopup", "Close", "", 0);
            }
        });

        // The keyboard is hidden before the popup is shown, using the feed card view.
        Utils.setKeyboardVisible(context, layoutFeedShareInfo, false);
        componentPopupFeedPreview.show();
    }
}
