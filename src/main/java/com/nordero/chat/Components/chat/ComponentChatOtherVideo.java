/*
 * Shows a video message from another user as a list row: a thumbnail, a caption, the time, the
 * sender's name, a bubble background and a download/play overlay. setItemData reads the message
 * JSON and hands each value to a setter, and it subscribes the row to MediaDownloadController for
 * the picture. Tapping the overlay starts or stops a ServiceDownloader job keyed by chatId plus
 * date. Both paths report status through the callback built in getRunnableDownload, which redraws
 * the overlay on the UI thread only while the row still holds the same itemData. Whether a tap
 * selects the row or opens or downloads the video depends on ActivityChat's check mode.
 */
package com.nordero.chat.Components.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.nordero.chat.Activities.ActivityChat;
import com.nordero.chat.Cache.CacheDrawables;
import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.Components.misc.ComponentTextView;
import com.nordero.chat.Components.progressBar.ComponentProgressBar;
import com.nordero.chat.Controllers.MediaDownloadController;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatCreate;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Misc.CustomImageView;
import com.nordero.chat.Misc.RunnableArgs;
import com.nordero.chat.R;
import com.nordero.chat.Services.ServiceDownloader;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsImage;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsTracking;

import java.util.HashMap;

import org.json.JSONObject;

public class ComponentChatOtherVideo extends RelativeLayout implements Checkable, ComponentListViewDataItem {
    private static final String TAG = "ComponentChatOtherVideo";
    /**
     * Kept for opening the preview screen, posting work to the UI thread and sending tracking
     * events.
     */
    private Context context;

    private RelativeLayout layoutMain;
    private RelativeLayout layoutContent;
    private TextView textViewDate;
    private RelativeLayout layoutCover;
    private ComponentTextView componentTextViewUserName;
    private CustomImageView customImageViewPicture;
    private ComponentTextView componentTextView;
    private RelativeLayout layoutProgressBarPicture;
    private RelativeLayout layoutProgressBarPictureBg;
    private ComponentProgressBar componentProgressBarPicture;
    private Space bubbleSpace;

    /**
     * The message JSON currently bound to this row. It is null before binding and after
     * resetItemData. Download callbacks compare it by identity to detect a row that has been
     * rebound.
     */
    private JSONObject itemData;
    /**
     * Receives the row's clicks and long clicks; while it is null, both are ignored.
     */
    private ComponentListViewDataItem.OnActionListener onActionListener = null;

    /**
     * Selection state; setChecked keeps layoutCover's visibility in step with it.
     */
    private boolean isChecked;

    public ComponentChatOtherVideo(Context context) {
        this(context, null, 0);
    }

    public ComponentChatOtherVideo(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public ComponentChatOtherVideo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Inflates the layout into this view with attachToRoot true, so its contents become children
     * of this RelativeLayout, and then looks up each child view.
     */
    public void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_chat_other_video, this, true);

        this.layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        this.layoutContent = (RelativeLayout) findViewById(R.id.layoutContent);
        this.textViewDate = (TextView) findViewById(R.id.textViewDate);
        this.layoutCover = (RelativeLayout) findViewById(R.id.layoutCover);
        this.componentTextViewUserName = (ComponentTextView) findViewById(R.id.componentTextViewUserName);
        this.customImageViewPicture = (CustomImageView) findViewById(R.id.customImageViewPicture);
        this.componentTextView = (ComponentTextView) findViewById(R.id.componentTextView);
        this.layoutProgressBarPicture = (RelativeLayout) findViewById(R.id.layoutProgressBarPicture);
        this.layoutProgressBarPictureBg = (RelativeLayout) findViewById(R.id.layoutProgressBarPictureBg);
        this.componentProgressBarPicture = (ComponentProgressBar) findViewById(R.id.componentChatProgressBarPicture);
        this.bubbleSpace = (Space) findViewById(R.id.spaceBubbleTop);

        // The layout editor preview skips state setup and listeners.
        if (!isInEditMode()) {
            itemData = null;
            isChecked = false;
            // Setting the field alone would not hide layoutCover; setChecked(false) hides it and
            // refreshes the drawable state.
            setChecked(false);

            componentTextView.setKeyListener(null);

            // Every area of the row sends long presses to onLongClickMessage. Returning true
            // consumes the event, so the click handler does not also fire after a long press.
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
                    onClickMessage();
                }
            });

            layoutCover.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickMessage();
                }
            });

            // A tap on the picture goes through onClickPicture, which opens the preview unless
            // selection mode is on.
            customImageViewPicture.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickPicture();
                }
            });

            customImageViewPicture.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    onLongClickMessage();

                    return true;
                }
            });

            componentTextView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    onLongClickMessage();

                    return true;
                }
            });

            componentTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickMessage();
                }
            });

            // A tap on the overlay goes through onClickProgressBarPicture, which starts or cancels
            // the download.
            layoutProgressBarPicture.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickProgressBarPicture();
                }
            });

            layoutProgressBarPicture.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    onLongClickMessage();

                    return true;
                }
            });
        }

    }

    /**
     * Formats epoch milliseconds as a time of day; resetItemData passes -1 here.
     */
    public void setDate(long createdAt) {
        String date = Utils.formatMillisToTime(createdAt);
        textViewDate.setText(date);
    }

    public void setUserName(String userName) {
        componentTextViewUserName.setText(userName);
    }

    public void setUserNameColor(int color) {
        componentTextViewUserName.setTextColor(color);
    }

    /**
     * The name is hidden only when the chat type maps to PRIVATE_MESSAGE. Any other value,
     * including the empty string that resetItemData passes, leaves it visible.
     */
    public void setUserNameVisibility(String chatType) {
        DataAccessLayerChatCreate.ChatType chatTypeEnum = DataAccessLayerChatCreate.ChatType.getEnum(chatType);

        if (chatTypeEnum == DataAccessLayerChatCreate.ChatType.PRIVATE_MESSAGE) {
            componentTextViewUserName.setVisibility(View.GONE);
        } else {
            componentTextViewUserName.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An empty caption hides the text view entirely. setItemData gets the caption from optString,
     * so a missing caption arrives as "" and is hidden.
     */
    public void setMessage(String text) {
        componentTextView.setText(text);

        if (text.equals("")) {
            componentTextView.setVisibility(View.GONE);
        } else {
            componentTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Decodes the inline base64 preview and shows it. The SUCCESSFUL branch of the download
     * callback later replaces it with the cached full image.
     */
    private void setThumbnail(String thumbnailBase64) {
        Bitmap bitmapPicture = UtilsImage.convertBase64StringToBitmap(thumbnailBase64);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(customImageViewPicture.getResources(), bitmapPicture);

        customImageViewPicture.setImageDrawable(bitmapDrawable);
    }

    /**
     * An empty URI clears the image. Otherwise chatId and date are read from itemData, so itemData
     * must already be set; setItemData assigns it first. The subscription passes "video" as the
     * media kind and a callback bound to the current itemData.
     */
    public void setPictureUrl(String uri) {
        if (uri.equals("")) {
            customImageViewPicture.setUrl("", 0, 0, null);
        } else {
            String chatId = itemData.optString("chatId");
            String date = itemData.optString("date");
            MediaDownloadController mediaDownloadController = MediaDownloadController.getInstance();
            mediaDownloadController.subscribeForImage(uri, chatId, date, "video", getRunnableDownload());
        }
    }

    /**
     * Stores the JSON first, because setPictureUrl and the download callback depend on it. It then
     * reads each field with opt* defaults: "" for strings, false for booleans, 0 for the date and
     * -1 for status.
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
        int status = itemData.optInt("status", -1);
        // The media details arrive as a JSON string nested in the item and are parsed into their
        // own object.
        JSONObject media = UtilsJSON.createJSONObject(itemData.optString("media"));
        boolean isDescendant = itemData.optBoolean("isDescendant");

        String mediaType = media.optString("type");
        String mediaUri = media.optString("uri");
        String mediaPictureUrl = media.optString("mediaPictureUrl");
        String mediaThumbnailUrl = media.optString("mediaThumbnailUrl");
        String mediaCaption = media.optString("caption");
        String mediaThumbnailBase64 = media.optString("thumbnailBase64");

        // The chat type and the sender's first name come from the data-layer caches. The name
        // colour is derived from the userId alone, so a given user keeps the same colour.
        JSONObject chat = DataAccessLayerChats.getDataFromCache(chatId);
        String chatType = chat.optString("chatType");

        JSONObject user = DataAccessLayerUsers.getDataFromCache(userId);
        String userName = user.optString("firstName");
        int userNameColor = Utils.getColorForUserName(userId);

        // The thumbnail is set before setPictureUrl, so the base64 preview is in place before the
        // download subscription can replace it with the full image.
        setMessage(mediaCaption);
        setDate(date);
        setChecked(isChecked);
        setThumbnail(mediaThumbnailBase64);
        setPictureUrl(mediaUri);
        setUserName(userName);
        setUserNameColor(userNameColor);
        setUserNameVisibility(chatType);
        setBubbleImage(isDescendant);
    }

    /**
     * Continuation messages get a rounded bubble with no top spacer. The first message of a run
     * gets the arrow bubble and the spacer.
     */
    private void setBubbleImage(boolean isDescendant) {
        // The padding is saved and restored because setBackgroundResource can replace a view's
        // padding with the new drawable's padding.
        int paddingLeft = layoutContent.getPaddingLeft();
        int paddingRight = layoutContent.getPaddingRight();
        int paddingTop = layoutContent.getPaddingTop();
        int paddingBottom = layoutContent.getPaddingBottom();

        if (isDescendant) {
            layoutContent.setBackgroundResource(R.drawable.button_background_messages_chat_round_other);
            bubbleSpace.setVisibility(View.GONE);
        } else {
            layoutContent.setBackgroundResource(R.drawable.button_background_messages_chat_arrow_other);
            bubbleSpace.setVisibility(View.VISIBLE);
        }

        layoutContent.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Returns the row to an empty state: no image, caption, date or name, an arrow bubble and a
     * hidden idle overlay. Selection is not changed here; setItemData sets it.
     */
    @Override
    public void resetItemData() {
        setPictureUrl("");
        setMessage("");
        setDate(-1);
        setUserName("");
        setUserNameColor(0);
        setUserNameVisibility("");
        setBubbleImage(false);


        // Idle overlay: hidden, clickable, in INCREMENT style, with zero progress, ready for the
        // next download callback.
        layoutProgressBarPicture.setClickable(true);
        layoutProgressBarPicture.setVisibility(View.GONE);
        layoutProgressBarPictureBg.setVisibility(View.GONE);
        componentProgressBarPicture.setStyle(ComponentProgressBar.Style.INCREMENT);
        componentProgressBarPicture.setState(ComponentProgressBar.State.IDLE);
        componentProgressBarPicture.setProgress(0);

        // Cleared last. Any download callback still bound to the old itemData then fails the
        // identity check and leaves this row alone.
        itemData = null;
    }

    @Override
    public JSONObject getItemData() {
        return itemData;
    }

    @Override
    public void setOnActionListener(ComponentListViewDataItem.OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    /**
     * Hands the bound JSON to the listener; it is null if the row has been reset.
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
     * A checked row shows layoutCover over its content. refreshDrawableState lets state-dependent
     * drawables pick up the change.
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
        return isChecked;
    }

    /**
     * Flips the selection by reading the current state through isChecked.
     */
    @Override
    public void toggle() {
        setChecked(!isChecked());
    }

    /**
     * In selection mode a tap on the picture only toggles selection through the listener.
     * Otherwise it opens the video preview with the bound JSON. It reads the static
     * ActivityChat.instance, so that activity must exist.
     */
    private void onClickPicture() {
        if (ActivityChat.instance.isCheckModeEnabled()) {
            onClickMessage();
        } else {
            UtilsGoToActivity.goToActivityPreviewVideo(context, itemData);
        }
    }

    /**
     * In selection mode a tap on the overlay selects the row, as elsewhere. Otherwise a job under
     * this row's hash that is RUNNING is stopped and logged as Cancel. In every other case a new
     * download starts and is logged as Download.
     */
    private void onClickProgressBarPicture() {
        if (ActivityChat.instance.isCheckModeEnabled()) {
            onClickMessage();
        } else {
            String hash = getHash();
            HashMap<String, Object> listener = ServiceDownloader.getListener(hash);

            // With no job, or a job that is not RUNNING (such as PAUSED or FAILED), control falls
            // through and starts a fresh download.
            if (listener != null) {
                ServiceDownloader.Status status = (ServiceDownloader.Status) listener.get("status");

                if (status == ServiceDownloader.Status.RUNNING) {
                    ServiceDownloader.stop(hash);

                    UtilsTracking.sendGAEvent(context, "ui_action_UserChatDownload", "Cancel", "video", 0L);

                    return;
                }
            }

            JSONObject media = UtilsJSON.createJSONObject(itemData.optString("media"));
            String mediaType = media.optString("type");
            String mediaUri = media.optString("uri");
            String mediaPictureUrl = media.optString("mediaPictureUrl");
            String mediaThumbnailUrl = media.optString("mediaThumbnailUrl");
            String mediaCaption = media.optString("caption");
            String mediaThumbnailBase64 = media.optString("thumbnailBase64");

            // The download title is the last path segment of the picture URL; for example,
            // "/media/v/clip.mp4" gives "clip.mp4".
            String title = Uri.parse(mediaPictureUrl).getLastPathSegment();
            String description = "";

            // The same kind of row-bound callback as in setPictureUrl, so the service's progress
            // updates drive this overlay.
            RunnableArgs runnableArgs = getRunnableDownload();
            ServiceDownloader.start(context, hash, mediaType, mediaUri, mediaPictureUrl, title, description, runnableArgs);

            UtilsTracking.sendGAEvent(context, "ui_action_UserChatDownload", "Download", "video", 0L);
        }
    }

    /**
     * Joins chatId and the date string without a separator; for example, chatId "c1" and date
     * "1700" give "c11700". This key identifies the job in ServiceDownloader.
     */
    private String getHash() {
        String chatId = itemData.optString("chatId");
        String date = itemData.optString("date");
        String hash = chatId + date;

        return hash;
    }

    /**
     * Captures itemData as it is now. The callback expects a HashMap at arg[0] holding status,
     * bytesTotal, bytesDownloaded, bytesProgress and mediaUri, cast as Status, Integer, Integer,
     * Float and String.
     */
    private RunnableArgs getRunnableDownload() {
        final JSONObject boundItemData = itemData;
        final RunnableArgs runnableArgs = new RunnableArgs() {
            @Override
            public void run(Object... arg) {
                HashMap<String, Object> listener = (HashMap<String, Object>) arg[0];

                final ServiceDownloader.Status status = (ServiceDownloader.Status) listener.get("status");
                final int bytesTotal = (Integer) listener.get("bytesTotal");
                final int bytesDownloaded = (Integer) listener.get("bytesDownloaded");
                final float bytesProgress = (Float) listener.get("bytesProgress");
                final String mediaUri = (String) listener.get("mediaUri");

                // The view changes are posted through Utils.runOnUiThread rather than made
                // directly inside the callback.
                Utils.runOnUiThread(context, new Runnable() {
                    @Override
                    public void run() {
                        // If the row has been reset or bound to another message since the callback
                        // was created, the update belongs to a different message and is dropped.
                        if (itemData != boundItemData) {
                            return;
                        }

                        switch (status) {
                            // Preparing shows an indeterminate spinner in the CANCEL state. The
                            // fraction becomes a percent; for example, 0.456 becomes 46.
                            case PREPARING:
                                layoutProgressBarPicture.setClickable(true);
                                layoutProgressBarPicture.setVisibility(View.VISIBLE);
                                layoutProgressBarPictureBg.setVisibility(View.VISIBLE);
                                componentProgressBarPicture.setStyle(ComponentProgressBar.Style.INFINITE);
                                componentProgressBarPicture.setState(ComponentProgressBar.State.CANCEL);
                                componentProgressBarPicture.setProgress(Math.round(bytesProgress * 100));
                                break;

                            // PENDING, PAUSED and FAILED all show the DOWNLOAD state with the
                            // current percent, so a tap starts the download again.
                            case PENDING:
                                layoutProgressBarPicture.setClickable(true);
                                layoutProgressBarPicture.setVisibility(View.VISIBLE);
                                layoutProgressBarPictureBg.setVisibility(View.VISIBLE);
                                componentProgressBarPicture.setStyle(ComponentProgressBar.Style.INCREMENT);
                                componentProgressBarPicture.setState(ComponentProgressBar.State.DOWNLOAD);
                                componentProgressBarPicture.setProgress(Math.round(bytesProgress * 100));
                                break;

                            // While RUNNING the overlay shows CANCEL, which matches the stop
                            // branch in onClickProgressBarPicture.
                            case RUNNING:
                                layoutProgressBarPicture.setClickable(true);
                                layoutProgressBarPicture.setVisibility(View.VISIBLE);
                                layoutProgressBarPictureBg.setVisibility(View.VISIBLE);
                                componentProgressBarPicture.setStyle(ComponentProgressBar.Style.INCREMENT);
                                componentProgressBarPicture.setState(ComponentProgressBar.State.CANCEL);
                                componentProgressBarPicture.setProgress(Math.round(bytesProgress * 100));
                                break;

                            case PAUSED:
                                layoutProgressBarPicture.setClickable(true);
                                layoutProgressBarPicture.setVisibility(View.VISIBLE);
                                layoutProgressBarPictureBg.setVisibility(View.VISIBLE);
                                componentProgressBarPicture.setStyle(ComponentProgressBar.Style.INCREMENT);
                                componentProgressBarPicture.setState(ComponentProgressBar.State.DOWNLOAD);
                                componentProgressBarPicture.setProgress(Math.round(bytesProgress * 100));
                                break;

                            // On success the full image is taken from CacheDrawables by mediaUri.
                            // The overlay switches to PLAY with no dim background and stops taking
                            // clicks.
                            case SUCCESSFUL:
                                CacheDrawables cacheDrawables = CacheDrawables.getInstance();
                                BitmapDrawable bitmapDrawable = (BitmapDrawable) cacheDrawables.getValue(mediaUri);

                                customImageViewPicture.setImageDrawable(bitmapDrawable);

                                layoutProgressBarPicture.setClickable(false);
                                layoutProgressBarPicture.setVisibility(View.VISIBLE);
                                layoutProgressBarPictureBg.setVisibility(View.GONE);
                                componentProgressBarPicture.setStyle(ComponentProgressBar.Style.INCREMENT);
                                componentProgressBarPicture.setState(ComponentProgressBar.State.PLAY);
                                componentProgressBarPicture.setProgress(0);
                                break;

                            case FAILED:
                                layoutProgressBarPicture.setClickable(true);
                                layoutProgressBarPicture.setVisibility(View.VISIBLE);
                                layoutProgressBarPictureBg.setVisibility(View.VISIBLE);
                                componentProgressBarPicture.setStyle(ComponentProgressBar.Style.INCREMENT);
                                componentProgressBarPicture.setState(ComponentProgressBar.State.DOWNLOAD);
                                componentProgressBarPicture.setProgress(Math.round(bytesProgress * 100));
                                break;

                            default:
                                break;
                        }

                        // Forces a redraw after the overlay changes.
                        invalidate();
                    }
                });
            }
        };

        return runnableArgs;
    }
}
