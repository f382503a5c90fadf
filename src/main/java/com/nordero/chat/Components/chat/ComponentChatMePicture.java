/*
 * Shows one outgoing picture message as a chat list row and keeps it in step with the upload of
 * that picture. setItemData reads the item JSON and its nested "media" JSON string, then fills the
 * caption, time, check cover, status icon and base64 thumbnail. It then subscribes to
 * MediaUploadController with an Intent built from chatId and date, and the returned runnable
 * redraws the progress overlay on the UI thread for each event. Taps and long presses on any
 * sub-view go to the OnActionListener with the current item data. Taps on the picture and on the
 * progress overlay instead open a preview or cancel or restart the upload, unless ActivityChat is
 * in check mode. resetItemData unsubscribes with the same Intent key and clears the row for reuse,
 * so it must run before itemData changes.
 */
package com.nordero.chat.Components.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.nordero.chat.Activities.ActivityChat;
import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.Components.misc.ComponentTextView;
import com.nordero.chat.Components.progressBar.ComponentProgressBar;
import com.nordero.chat.Controllers.MediaUploadController;
import com.nordero.chat.DataBase.DataBaseChat;
import com.nordero.chat.Misc.CustomImageView;
import com.nordero.chat.PubSub.PubSubRunnable;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsDevice;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsImage;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONObject;

/**
 * Implements Checkable so list selection can be shown through the layoutCover overlay, and
 * ComponentListViewDataItem so a list can bind JSON items and an action listener to the row.
 */
public class ComponentChatMePicture extends RelativeLayout implements
        Checkable, ComponentListViewDataItem {

    private static final String TAG = ComponentChatMePicture.class.getSimpleName();

    private Context context;

    /**
     * Null until setItemData and again after resetItemData; the subscribe and unsubscribe helpers
     * skip their work while it is null, but picture and progress-overlay taps read it directly.
     */
    private JSONObject itemData = null;
    /**
     * May stay null, so each forwarding method checks it before calling.
     */
    private OnActionListener onActionListener = null;
    private boolean isChecked;

    private RelativeLayout layoutMain;
    private RelativeLayout layoutCover;
    private RelativeLayout layoutContent;
    private RelativeLayout layoutDate;
    private RelativeLayout layoutRetry;
    private TextView textViewDate;
    private ImageView imageViewStatus;
    /**
     * Shows the decoded thumbnail first; upload events that carry a full bitmap replace it.
     */
    private CustomImageView customImageViewPicture;
    private ComponentTextView componentTextView;
    /**
     * Overlay that holds the progress bar; its state decides whether a tap cancels or restarts the
     * upload.
     */
    private RelativeLayout layoutProgressBarPicture;
    private RelativeLayout layoutProgressBarPictureBg;
    private ComponentProgressBar componentProgressBarPicture;
    /**
     * Top spacer shown only with the arrow-shaped bubble.
     */
    private Space bubbleSpace;


    /**
     * Both shorter constructors chain to the three-argument one, so init runs exactly once per
     * instance.
     */
    public ComponentChatMePicture(Context context) {
        this(context, null);
    }

    public ComponentChatMePicture(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentChatMePicture(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Inflates with attachToRoot true, so the layout's views become children of this
     * RelativeLayout and findViewById on this finds them.
     */
    public void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;

        LayoutInflater mLayoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mLayoutInflater.inflate(
                R.layout.component_chat_me_picture, this, true);


        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        layoutContent = (RelativeLayout) findViewById(R.id.layoutContent);
        layoutRetry = (RelativeLayout) findViewById(R.id.layoutRetry);
        layoutDate = (RelativeLayout) findViewById(R.id.layoutDate);
        textViewDate = (TextView) findViewById(R.id.textViewDate);
        layoutCover = (RelativeLayout) findViewById(R.id.layoutCover);
        imageViewStatus = (ImageView) findViewById(R.id.imageViewStatus);
        customImageViewPicture = (CustomImageView) findViewById(R.id.customImageViewPicture);
        componentTextView = (ComponentTextView) findViewById(R.id.componentTextView);
        layoutProgressBarPicture = (RelativeLayout) findViewById(R.id.layoutProgressBarPicture);
        layoutProgressBarPictureBg = (RelativeLayout) findViewById(R.id.layoutProgressBarPictureBg);
        componentProgressBarPicture = (ComponentProgressBar) findViewById(R.id.componentChatProgressBarPicture);
        bubbleSpace = (Space) findViewById(R.id.spaceBubbleTop);

        // In the layout editor only the views are built; listeners and state setup are skipped.
        if (!isInEditMode()) {
            itemData = null;
            isChecked = false;
            setChecked(isChecked);

            // Drops any key listener, so keyboard input cannot edit the caption while the view
            // still takes clicks.
            componentTextView.setKeyListener(null);

            // Each sub-view that can take touches gets its own listeners, because a clickable
            // child consumes the event and the parent's listener would not fire. Every long-press
            // handler returns true, so a long press does not also fire a click.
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

            // The cover is visible only while the row is checked, and its taps go to the same
            // click path as the rest of the row.
            layoutCover.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickMessage();
                }
            });

            // Picture taps take their own path, so they can open a preview instead of the generic
            // click.
            customImageViewPicture.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickPicture();
                }
            });

            customImageViewPicture.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onLongClickMessage();
                    return true;
                }
            });

            componentTextView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onLongClickMessage();
                    return true;
                }
            });

            componentTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickMessage();
                }
            });

            // Overlay taps are routed by the progress bar state, while long presses still reach
            // the generic handler.
            layoutProgressBarPicture.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickProgressBarPicture();
                }
            });

            layoutProgressBarPicture.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onLongClickMessage();
                    return true;
                }
            });

            // The retry button is visible only for unsent messages, as set in setStatus.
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

        }

    }

    /**
     * resetItemData passes -1 here; the result is still formatted and set, but setStatus(-1) hides
     * the date layout at the same time.
     */
    public void setDate(long date) {
        String dateTime = Utils.formatMillisToTime(date);
        textViewDate.setText(dateTime);
    }

    /**
     * message must not be null. An empty string, which optString returns for a missing caption,
     * hides the caption view entirely.
     */
    public void setMessage(String message) {
        componentTextView.setText(message);
        if (message.equals("")) {
            componentTextView.setVisibility(View.GONE);
        } else {
            componentTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Decodes the thumbnail carried inside the media JSON, so a picture shows before any upload
     * event delivers the full bitmap.
     */
    private void setThumbnail(String thumbnailBase64) {
        Bitmap bitmapPicture  = UtilsImage.convertBase64StringToBitmap(thumbnailBase64);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(customImageViewPicture.getResources(), bitmapPicture);
        customImageViewPicture.setImageDrawable(bitmapDrawable);
    }

    /**
     * resetItemData calls this with "" to hand the picture view an empty URL when the row is
     * recycled.
     */
    public void setPictureUrl(String pictureUrl) {
        if (pictureUrl.equals("")) {
            customImageViewPicture.setUrl("", 0, 0, null);

        }

    }

    /**
     * Builds the Intent from the current itemData and registers a fresh runnable. setItemData
     * calls this, and so does a restarted upload.
     */
    private void subscribeForImage() {

        if (itemData != null) {

            MediaUploadController mediaUploadController = MediaUploadController.getInstance();

            Intent intent = getPictureIntent();
            mediaUploadController.subscribeForImage(intent, getPicturePubSubRunnable());
        }
    }

    /**
     * The Intent is rebuilt from the same itemData fields as the subscription. This is why it must
     * run while itemData still holds the item that was subscribed, and why resetItemData calls it
     * first.
     */
    private void unSubscribeFromImage() {

        if (itemData != null) {

            MediaUploadController mediaUploadController = MediaUploadController.getInstance();

            Intent intent = getPictureIntent();
            mediaUploadController.unsubscribe(intent);
        }
    }

    /**
     * data must be non-null. Missing keys fall back to "" or false, and status falls back to -1,
     * which setStatus treats as unknown and hides both date and retry. The media entry is stored
     * as a JSON string and parsed here.
     */
    public void setItemData(JSONObject data) {
        itemData = data;
        String chatId = itemData.optString("chatId");
        String userId = itemData.optString("userId");
        long date = itemData.optLong("date");
        String text = itemData.optString("text");
        String fileId = itemData.optString("fileId");
        String lineId = itemData.optString("lineId");
        boolean isChecked = itemData.optBoolean("isChecked");
        int status = itemData.optInt("status", -1);
        JSONObject media = UtilsJSON.createJSONObject(itemData.optString("media"));

        boolean isDescendant = itemData.optBoolean("isDescendant");

        String mediaType = media.optString("type");
        String mediaPictureUrl = media.optString("mediaPictureUrl");
        String mediaThumbnailUrl = media.optString("mediaThumbnailUrl");
        String mediaCaption = media.optString("caption");
        String mediaThumbnailBase64 = media.optString("thumbnailBase64");
        setMessage(mediaCaption);
        setDate(date);
        setChecked(isChecked);
        setStatus(status);
        setThumbnail(mediaThumbnailBase64);

        // The subscription reads itemData, so it must follow the assignment at the top of this
        // method.
        subscribeForImage();

        setBubbleImage(isDescendant);
    }

    /**
     * A descendant message, which follows another, gets the rounded bubble with no top space. Any
     * other message gets the arrow bubble with the spacer shown. The padding is read before the
     * background change so it can be put back afterwards.
     */
    private void setBubbleImage(boolean isDescendant) {
        int left = layoutContent.getPaddingLeft();
        int right = layoutContent.getPaddingRight();
        int top = layoutContent.getPaddingTop();
        int bottom = layoutContent.getPaddingBottom();
        if (isDescendant) {
            layoutContent.setBackgroundResource(R.drawable.button_background_messages_chat_round_me);
            bubbleSpace.setVisibility(View.GONE);
        } else {
            layoutContent.setBackgroundResource(R.drawable.button_background_messages_chat_arrow_me);
            bubbleSpace.setVisibility(View.VISIBLE);
        }
        // Changing the background resets the padding, so restore it
        layoutContent.setPadding(left, top, right, bottom);
    }

    /**
     * Order matters: unsubscribing needs the old itemData, so it comes first, and itemData is
     * cleared only at the end. The progress overlay goes back to hidden, idle and 0 so the
     * recycled row shows no stale upload.
     */
    public void resetItemData() {
        unSubscribeFromImage();
        setPictureUrl("");
        setMessage("");
        setDate(-1);
        setStatus(-1);
        setBubbleImage(false);
        layoutProgressBarPicture.setClickable(true);
        layoutProgressBarPicture.setVisibility(View.GONE);
        layoutProgressBarPictureBg.setVisibility(View.GONE);
        componentProgressBarPicture.setStyle(ComponentProgressBar.Style.INCREMENT);
        componentProgressBarPicture.setState(ComponentProgressBar.State.IDLE);
        componentProgressBarPicture.setProgress(0);
        itemData = null;
    }

    public JSONObject getItemData() {
        return itemData;
    }

    @Override
    public void setOnActionListener(OnActionListener listener) {
        onActionListener = listener;
    }

    /**
     * These three forward the current itemData, which is null if the row was reset and not
     * rebound.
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

    private void onClickRetry() {
        if (onActionListener != null) {
            onActionListener.onClickRetry(itemData);
        }
    }

    /**
     * Shows the cover only while checked. It then asks the view to recompute its drawable state,
     * so state-dependent backgrounds follow the change.
     */
    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
        if (isChecked) {
            layoutCover.setVisibility(View.VISIBLE);
        } else {
            layoutCover.setVisibility(View.GONE);
        }
        refreshDrawableState();
    }

    public boolean isChecked() {
        return isChecked;
    }

    /**
     * Toggles through setChecked, so the cover and the drawable state stay in sync.
     */
    public void toggle() {
        setChecked(!isChecked());
    }

    // 0 sending, 1 sent, 2 read, 3 retry, 4 delivered
    public void setStatus(int status) {
        // Each known status except UNSENT shows the date layout with its matching icon and hides
        // retry. UNSENT hides the date and shows the retry button. Any other value, such as -1
        // from reset or a missing status, hides both.
        switch (status) {
            case DataBaseChat.CHAT_STATUS_SENT:
                imageViewStatus.setImageResource(R.drawable.chatstatus_sent);
                layoutDate.setVisibility(View.VISIBLE);
                layoutRetry.setVisibility(View.GONE);
                break;
            case DataBaseChat.CHAT_STATUS_READ:
                imageViewStatus.setImageResource(R.drawable.chatstatus_read);
                layoutDate.setVisibility(View.VISIBLE);
                layoutRetry.setVisibility(View.GONE);
                break;
            case DataBaseChat.CHAT_STATUS_UNSENT:
                layoutDate.setVisibility(View.GONE);
                layoutRetry.setVisibility(View.VISIBLE);
                break;
            case DataBaseChat.CHAT_STATUS_DELIVERED:
                imageViewStatus.setImageResource(R.drawable.chatstatus_delivered);
                layoutDate.setVisibility(View.VISIBLE);
                layoutRetry.setVisibility(View.GONE);
                break;
            case DataBaseChat.CHAT_STATUS_CREATED:
                imageViewStatus.setImageResource(R.drawable.chatstatus_sending);
                layoutDate.setVisibility(View.VISIBLE);
                layoutRetry.setVisibility(View.GONE);
                break;
            default:
                layoutDate.setVisibility(View.GONE);
                layoutRetry.setVisibility(View.GONE);

        }

    }

    /**
     * In check mode a picture tap selects the row like any other tap; otherwise it opens the
     * preview with the full item JSON. ActivityChat.instance must be set.
     */
    private void onClickPicture() {
        if (ActivityChat.instance.isCheckModeEnabled()) {
            onClickMessage();
        } else {
            UtilsGoToActivity.goToActivityPreviewImage(context, itemData);
        }
    }

    /**
     * The CANCEL state is set by the progress callback while an upload runs, so a tap cancels it.
     * The UPLOAD state is set after a cancel or failure, or after a finish while the status is
     * still unknown or created, so a tap restarts the upload. In any other state, such as IDLE, a
     * tap outside check mode does nothing.
     */
    private void onClickProgressBarPicture() {

        if (ActivityChat.instance.isCheckModeEnabled()) {

            onClickMessage();

        } else {

            MediaUploadController mediaUploadController = MediaUploadController.getInstance();

            Intent intent = getPictureIntent();

            if (componentProgressBarPicture.getState() == ComponentProgressBar.State.CANCEL) {

                mediaUploadController.cancelUpload(intent);
                // Sends a tracking event with action "Cancel", label "picture" and value 0.
                UtilsTracking.sendGAEvent(context,
                        "ui_action_UserChatUpload",
                        "Cancel",
                        "picture", 0L);

            } else if (componentProgressBarPicture.getState() == ComponentProgressBar.State.UPLOAD) {

                // The key comes from the item JSON, not from the Intent built above. If no
                // callback is stored under it, nothing is restarted, but the row still
                // resubscribes and sends the event.
                Object hashKey = itemData.opt("hashKey");
                Runnable runnable = ActivityChat.serviceUploadCallbacks.get(hashKey);
                if(runnable != null) {
                    runnable.run();
                }

                // Registers a new runnable so progress from the restarted upload reaches this row.
                subscribeForImage();

                UtilsTracking.sendGAEvent(context,
                        "ui_action_UserChatUpload",
                        "Upload",
                        "picture", 0L);

            }
        }

    }

    /**
     * Every extra comes from itemData, so each call for the same item yields the same extras;
     * subscribe, unsubscribe and cancel all build their Intent here.
     */
    private Intent getPictureIntent() {
        String chatId = itemData.optString("chatId");
        long date = itemData.optLong("date");
        String text = itemData.optString("text");
        JSONObject media = UtilsJSON.createJSONObject(itemData.optString("media"));
        String mediaUri = media.optString("uri");
        // String concatenation of chatId and the long date: chatId "c1" with date 42 gives hash
        // "c142", and hashKey is UtilsDevice.getHash applied to that same string.
        String hash = chatId + date;
        String hashKey = UtilsDevice.getHash(chatId+date);

        Intent intent = new Intent();
        intent.putExtra("hash", hash);
        intent.putExtra("chatId", chatId);
        intent.putExtra("chatTimeStamp", date);
        intent.putExtra("url", mediaUri);
        intent.putExtra("isSent", true);
        intent.putExtra("message", text);
        intent.putExtra("caller", getClass().getName());
        intent.putExtra("hashKey", hashKey);
        intent.putExtra("media", media.toString());
        return intent;
    }


    /**
     * The controller calls run with an Intent. Values are read on the calling thread, and the view
     * changes are posted to the UI thread through Utils.runOnUiThread.
     */
    private PubSubRunnable getPicturePubSubRunnable() {
        PubSubRunnable pubSubRunnable = new PubSubRunnable() {
            @Override
            public void run(Object arg) {

                Intent intent = (Intent) arg;
                final float progress = intent.getFloatExtra("progress", 0.0f);
                final boolean isFinished = intent.getBooleanExtra("isFinished", false);
                final boolean isFailed = intent.getBooleanExtra("isFailed", false);
                final Bitmap bitmapPicture = intent.getParcelableExtra("bitmapPicture");
                final Bitmap bitmapThumbnail = intent.getParcelableExtra("bitmapThumbnail");
                final boolean isCanceled = intent.getBooleanExtra("isCanceled", false);
                final String hash = intent.getStringExtra("hash");
                final String hashKey =  intent.getStringExtra("hashKey");
                final String uploadStatus =  intent.getStringExtra("uploadStatus");
                // Reads the status from itemData when each event arrives, so the row must still be
                // bound at that moment.
                final int status = itemData.optInt("status", -1);

                Utils.runOnUiThread(context, new Runnable() {

                    @Override
                    public void run() {

                        // Replaces the thumbnail only when the event carries a full bitmap.
                        if (bitmapPicture != null) {
                            BitmapDrawable bitmapDrawable = new BitmapDrawable(customImageViewPicture.getResources(), bitmapPicture);
                            customImageViewPicture.setImageDrawable(bitmapDrawable);
                        }

                        // A failure shows a long toast and then falls into the cancel-or-fail
                        // branch below.
                        if(isFailed) {
                            Toast.makeText(context,
                                    context.getResources().getString(R.string.user_pictures_upload_image_failed),
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                        // Three mutually exclusive cases. Canceled or failed shows the upload
                        // button at the last progress. Finished hides the overlay. Any other event
                        // means the upload is running and shows the cancel button.
                        if (isCanceled || isFailed) {

                            layoutProgressBarPicture.setClickable(true);
                            layoutProgressBarPicture.setVisibility(View.VISIBLE);
                            layoutProgressBarPictureBg.setVisibility(View.VISIBLE);
                            componentProgressBarPicture.setStyle(ComponentProgressBar.Style.INCREMENT);
                            componentProgressBarPicture.setState(ComponentProgressBar.State.UPLOAD);
                            // Progress is scaled by 100 and rounded: 0.374 becomes 37, and 0.376
                            // becomes 38.
                            componentProgressBarPicture.setProgress(Math.round(progress * 100.0f));

                        } else if (isFinished) {

                            layoutProgressBarPicture.setClickable(false);
                            layoutProgressBarPicture.setVisibility(View.GONE);
                            layoutProgressBarPictureBg.setVisibility(View.GONE);
                            componentProgressBarPicture.setStyle(ComponentProgressBar.Style.INCREMENT);
                            componentProgressBarPicture.setState(ComponentProgressBar.State.IDLE);
                            componentProgressBarPicture.setProgress(Math.round(progress * 100.0f));

                        } else {

                            layoutProgressBarPicture.setClickable(true);
                            layoutProgressBarPicture.setVisibility(View.VISIBLE);
                            layoutProgressBarPictureBg.setVisibility(View.VISIBLE);

                            // Exactly zero progress uses the infinite style, since there is no
                            // amount yet to show; any other value switches to the incremental bar.
                            if(progress == 0.0f) {
                                componentProgressBarPicture.setStyle(ComponentProgressBar.Style.INFINITE);
                            } else {
                                componentProgressBarPicture.setStyle(ComponentProgressBar.Style.INCREMENT);
                            }

                            componentProgressBarPicture.setState(ComponentProgressBar.State.CANCEL);
                            componentProgressBarPicture.setProgress(Math.round(progress * 100.0f));

                        }

                        // Runs after the branches above and overrides the finished case. While the
                        // message status is still unknown or created, the overlay comes back with
                        // the upload button, so a tap in onClickProgressBarPicture can restart the
                        // upload.
                        if(isFinished && (status == DataBaseChat.CHAT_STATUS_UNKNOWN || status == DataBaseChat.CHAT_STATUS_CREATED)) {

                            layoutProgressBarPicture.setClickable(true);
                            layoutProgressBarPicture.setVisibility(View.VISIBLE);
                            layoutProgressBarPictureBg.setVisibility(View.VISIBLE);
                            componentProgressBarPicture.setStyle(ComponentProgressBar.Style.INCREMENT);
                            componentProgressBarPicture.setState(ComponentProgressBar.State.UPLOAD);
                            componentProgressBarPicture.setProgress(Math.round(progress * 100.0f));

                        }

                    }

                });

            }
        };
        return pubSubRunnable;
    }
}
