/*
 * A chat list row for an outgoing video message. It inflates its layout and binds a JSON item:
 * caption, time, delivery status, base64 thumbnail and bubble shape. Taps and long presses go to
 * an optional action listener. While bound, it subscribes to MediaUploadController with an Intent
 * built from the item's chatId and date, and the subscription callback switches the progress
 * overlay between upload, cancel and play states on the UI thread. resetItemData should run before
 * the row is rebound, because unsubscribing rebuilds that Intent from the current itemData and
 * only then clears it.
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
 * Checkable ties the checked flag to the visibility of the cover layout. ComponentListViewDataItem
 * lets the list bind, reset and read back the JSON item behind the row.
 */
public class ComponentChatMeVideo extends RelativeLayout implements Checkable, ComponentListViewDataItem {
    private static final String TAG = "ComponentChatMeVideo";

    /**
     * When no listener is set, clicks, long clicks and retry taps are silently ignored.
     */
    private ComponentListViewDataItem.OnActionListener onActionListener = null;
    /**
     * Null while the row is unbound; subscribeForImage and unSubscribeFromImage return early in
     * that case.
     */
    private JSONObject itemData;
    private boolean isChecked;

    private Context context;

    private RelativeLayout layoutMain;
    private RelativeLayout layoutContent;
    private RelativeLayout layoutRetry;
    private RelativeLayout layoutDate;
    private TextView textViewDate;
    private RelativeLayout layoutCover;
    private ImageView imageViewStatus;
    private CustomImageView customImageViewPicture;
    private ComponentTextView componentTextView;
    private RelativeLayout layoutProgressBarPicture;
    private RelativeLayout layoutProgressBarPictureBg;
    private ComponentProgressBar componentProgressBarPicture;
    private Space bubbleSpace;

    public ComponentChatMeVideo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public ComponentChatMeVideo(Context context) {
        this(context,null);
    }

    public ComponentChatMeVideo(Context context, AttributeSet attrs) {
        this(context, attrs,  0);
    }

    /**
     * The views are looked up right after inflation, so every field is non-null afterwards as long
     * as the layout contains each id. Listeners are set on many nested views because a clickable
     * child consumes its own touches; each child therefore forwards to the same handlers as the
     * outer layouts.
     */
    public void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_chat_me_video, this, true);

        layoutMain = (RelativeLayout)findViewById(R.id.layoutMain);
        layoutContent = (RelativeLayout)findViewById(R.id.layoutContent);
        layoutRetry = (RelativeLayout)findViewById(R.id.layoutRetry);
        layoutDate = (RelativeLayout)findViewById(R.id.layoutDate);
        textViewDate = (TextView)findViewById(R.id.textViewDate);
        layoutCover = (RelativeLayout)findViewById(R.id.layoutCover);
        imageViewStatus = (ImageView)findViewById(R.id.imageViewStatus);
        customImageViewPicture = (CustomImageView)findViewById(R.id.customImageViewPicture);
        componentTextView = (ComponentTextView)findViewById(R.id.componentTextView);
        layoutProgressBarPicture = (RelativeLayout)findViewById(R.id.layoutProgressBarPicture);
        layoutProgressBarPictureBg = (RelativeLayout)findViewById(R.id.layoutProgressBarPictureBg);
        componentProgressBarPicture = (ComponentProgressBar)findViewById(R.id.componentChatProgressBarPicture);
        bubbleSpace =  (Space)findViewById(R.id.spaceBubbleTop);

        // In the layout editor the views are inflated but no state or listeners are set up.
        if (isInEditMode()) {
            return;
        }

        itemData = null;
        isChecked = false;
        // Called through setChecked so the cover starts hidden and the drawable state matches the
        // unchecked flag.
        setChecked(isChecked);
        componentTextView.setKeyListener(null);

        layoutContent.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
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
            public boolean onLongClick(View view) {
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
        layoutCover.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMessage();
            }
        });
        // The picture opens the video preview on tap rather than acting as a plain message click;
        // see onClickPicture.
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
            public void onClick(View v) {
                onClickMessage();
            }
        });
        // The progress overlay has its own click handler, which cancels or restarts the upload
        // depending on the progress bar's state.
        layoutProgressBarPicture.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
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
        layoutRetry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRetry();
            }
        });
        layoutRetry.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                onLongClickMessage();
                return true;
            }
        });
    }

    /**
     * resetItemData passes -1 here; the text shown is whatever Utils.formatMillisToTime produces
     * for that value.
     */
    public void setDate(long timeStamp) {
        String timeText = Utils.formatMillisToTime(timeStamp);
        textViewDate.setText(timeText);
    }

    /**
     * An empty caption hides the text view entirely, so a video with no caption shows only the
     * picture. The message must not be null, since equals is called on it.
     */
    public void setMessage(String message) {
        componentTextView.setText(message);
        if (message.equals("")) {
            componentTextView.setVisibility(GONE);
        } else {
            componentTextView.setVisibility(VISIBLE);
        }
    }

    /**
     * Shows the inline thumbnail carried in the item's media JSON. A bitmap delivered later by the
     * upload subscription replaces it.
     */
    private void setThumbnail(String thumbnailBase64) {
        Bitmap bitmapPicture = UtilsImage.convertBase64StringToBitmap(thumbnailBase64);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(customImageViewPicture.getResources(), bitmapPicture);
        customImageViewPicture.setImageDrawable(bitmapDrawable);
    }

    /**
     * Only an empty URL is acted on, clearing the image view through setUrl; resetItemData calls
     * it that way.
     */
    public void setPictureUrl(String pictureUrl) {
        if (pictureUrl.equals("")) {
            customImageViewPicture.setUrl("",0,0,null);
        }
    }

    /**
     * The Intent identifies this item to the controller, and the runnable receives progress and
     * result intents for it.
     */
    private void subscribeForImage() {
        if (itemData == null) return;
        MediaUploadController controller = MediaUploadController.getInstance();
        Intent intent = getPictureIntent();
        controller.subscribeForImage(intent, getPicturePubSubRunnable());
    }

    private void unSubscribeFromImage() {
        if (itemData == null) return;
        MediaUploadController controller = MediaUploadController.getInstance();
        Intent intent = getPictureIntent();
        controller.unsubscribe(intent);
    }

    /**
     * Binding order matters: the thumbnail is set before subscribing, so any bitmap the controller
     * pushes afterwards overwrites it rather than being overwritten.
     */
    @Override
    public void setItemData(JSONObject itemData) {
        this.itemData = itemData;

        String chatId = itemData.optString("chatId");
        String userId = itemData.optString("userId");
        long date = itemData.optLong("date");
        String text = itemData.optString("text");
        String fileId = itemData.optString("fileId");
        String lineId = itemData.optString("lineId");
        boolean isChecked = itemData.optBoolean("isChecked");
        // A missing status becomes -1, which setStatus treats as its default case and hides both
        // the date and the retry views.
        int status = itemData.optInt("status",-1);
        // Media is stored as a JSON string inside the item and is parsed again here;
        // getPictureIntent parses it the same way.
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

        subscribeForImage();
        setBubbleImage(isDescendant);
    }

    /**
     * Padding is read first and restored after the background changes, because setting a
     * background resource can replace the view's padding with the drawable's own padding.
     * isDescendant true gives the round background with no top space. False gives the arrow
     * background and shows the top space.
     */
    private void setBubbleImage(boolean isDescendant) {
        int paddingLeft = layoutContent.getPaddingLeft();
        int paddingRight = layoutContent.getPaddingRight();
        int paddingTop = layoutContent.getPaddingTop();
        int paddingBottom = layoutContent.getPaddingBottom();

        if (isDescendant) {
            layoutContent.setBackgroundResource(R.drawable.button_background_messages_chat_round_me);
            bubbleSpace.setVisibility(GONE);
        } else {
            layoutContent.setBackgroundResource(R.drawable.button_background_messages_chat_arrow_me);
            bubbleSpace.setVisibility(VISIBLE);
        }

        layoutContent.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Unsubscribing comes first, while itemData still holds the key fields, and itemData is nulled
     * last. The progress overlay is returned to hidden, clickable, INCREMENT style, IDLE state,
     * zero progress.
     */
    @Override
    public void resetItemData() {
        unSubscribeFromImage();
        setPictureUrl("");
        setMessage("");
        setDate(-1);
        setStatus(-1);
        setBubbleImage(false);
        layoutProgressBarPicture.setClickable(true);
        layoutProgressBarPicture.setVisibility(GONE);
        layoutProgressBarPictureBg.setVisibility(GONE);
        componentProgressBarPicture.setStyle(ComponentProgressBar.Style.INCREMENT);
        componentProgressBarPicture.setState(ComponentProgressBar.State.IDLE);
        componentProgressBarPicture.setProgress(0);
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
     * Forwards the bound item, which is null if the row is tapped while unbound.
     */
    private void onClickMessage() {
        if (onActionListener == null) {
            return;
        }

        onActionListener.onClick(itemData);
    }

    private void onLongClickMessage() {
        if (onActionListener == null) {
            return;
        }

        onActionListener.onLongClick(itemData);
    }

    private void onClickRetry() {
        if (onActionListener == null) {
            return;
        }

        onActionListener.onClickRetry(itemData);
    }

    /**
     * refreshDrawableState lets state-list drawables pick up the new checked state. The cover
     * layout is the visible selection marker.
     */
    @Override
    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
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

    /**
     * CREATED, SENT, READ and DELIVERED each set their icon and show the date. UNSENT hides the
     * date and shows the retry view, leaving the previous icon in place. Any other value,
     * including the -1 used on reset, hides both.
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
                layoutDate.setVisibility(GONE);
                layoutRetry.setVisibility(GONE);
                break;
        }
    }

    /**
     * While the chat is in check mode, tapping the picture toggles selection through the normal
     * click path instead of opening the preview.
     */
    private void onClickPicture() {
        if (ActivityChat.instance.isCheckModeEnabled()) {
            onClickMessage();
        } else {
            UtilsGoToActivity.goToActivityPreviewVideo(context, itemData);
        }
    }

    /**
     * Only the CANCEL and UPLOAD states do anything outside check mode. In CANCEL, the controller
     * cancels the upload identified by the rebuilt Intent. In UPLOAD, a stored callback is run and
     * the row resubscribes. PLAY or IDLE taps fall through with no action.
     */
    private void onClickProgressBarPicture() {
        if (ActivityChat.instance.isCheckModeEnabled()) {
            onClickMessage();
        } else {
            MediaUploadController controller = MediaUploadController.getInstance();
            Intent intent = getPictureIntent();

            if (componentProgressBarPicture.getState() == ComponentProgressBar.State.CANCEL) {
                // Cancel upload
                controller.cancelUpload(intent);
                UtilsTracking.sendGAEvent(context, "ui_action_UserChatUpload", "Cancel", "video", 0);
            } else if (componentProgressBarPicture.getState() == ComponentProgressBar.State.UPLOAD) {
                // The callback is looked up by the item's own "hashKey" field. If none is
                // registered, no upload is started, but the row still resubscribes and the event
                // is still tracked.
                Runnable rr = ActivityChat.serviceUploadCallbacks.get(itemData.opt("hashKey"));
                if (rr != null) {
                    rr.run();
                }

                // Subscribe for image
                subscribeForImage();

                // Tracking
                UtilsTracking.sendGAEvent(context, "ui_action_UserChatUpload", "Upload", "video", 0);
            }
        }
    }

    /**
     * Builds the key Intent from itemData, which must be non-null. With chatId "c7" and date 1000,
     * hash is "c71000" and hashKey is UtilsDevice.getHash("c71000"). It is rebuilt for subscribe,
     * unsubscribe and cancel, so all three carry the same extras for the same item.
     */
    private Intent getPictureIntent() {
        String chatId = itemData.optString("chatId");
        long date = itemData.optLong("date");
        String text = itemData.optString("text");

        JSONObject media = UtilsJSON.createJSONObject(itemData.optString("media"));
        String mediaUri = media.optString("uri");
        String hash = chatId + "" + date;

        String hashKey = UtilsDevice.getHash(chatId + "" +  date);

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
     * The outer run reads the extras on whatever thread the controller uses, then posts all view
     * changes to the UI thread. progress is a fraction scaled to a percentage, so 0.37 becomes 37.
     */
    private PubSubRunnable getPicturePubSubRunnable() {
        PubSubRunnable pubSubRunnable = new PubSubRunnable() {
            @Override
            public void run(Object data) {
                Intent intent = (Intent) data;
                float progress = intent.getFloatExtra("progress", 0);
                boolean isFinished = intent.getBooleanExtra("isFinished", false);
                boolean isFailed = intent.getBooleanExtra("isFailed",false);
                final Bitmap bitmapPicture = intent.getParcelableExtra("bitmapPicture");
                Bitmap bitmapThumbnail = intent.getParcelableExtra("bitmapThumbnail");
                boolean isCanceled = intent.getBooleanExtra("isCanceled", false);
                String hash = intent.getStringExtra("hash");
                String hashKey = intent.getStringExtra("hashKey");
                String uploadStatus = intent.getStringExtra("uploadStatus");
                
                // Status is read from the currently bound item when the update arrives, not from
                // the Intent.
                final int status = itemData.optInt("status", -1);

                Utils.runOnUiThread(context, new Runnable() {
                    @Override
                    public void run() {
                        // A delivered full picture replaces the base64 thumbnail set during
                        // binding.
                        if (bitmapPicture != null) {
                            BitmapDrawable bitmapDrawable = new BitmapDrawable(customImageViewPicture.getResources(), bitmapPicture);
                            customImageViewPicture.setImageDrawable(bitmapDrawable);
                        }

                        if (isFailed) {
                            Toast.makeText(context, context.getResources().getString(R.string.user_pictures_upload_video_failed), Toast.LENGTH_LONG).show();
                        }

                        // Cancel or failure wins over isFinished. The overlay shows the UPLOAD
                        // state at the last progress, so a tap restarts the upload through
                        // onClickProgressBarPicture.
                        if (isCanceled || isFailed) {
                            layoutProgressBarPicture.setClickable(true);
                            layoutProgressBarPicture.setVisibility(VISIBLE);
                            layoutProgressBarPictureBg.setVisibility(VISIBLE);
                            componentProgressBarPicture.setStyle(ComponentProgressBar.Style.INCREMENT);
                            componentProgressBarPicture.setState(ComponentProgressBar.State.UPLOAD);
                            componentProgressBarPicture.setProgress(Math.round(progress * 100));
                        } else if (isFinished) {
                            layoutProgressBarPicture.setClickable(false);
                            layoutProgressBarPicture.setVisibility(VISIBLE);
                            layoutProgressBarPictureBg.setVisibility(GONE);
                            componentProgressBarPicture.setStyle(ComponentProgressBar.Style.IDLE);
                            componentProgressBarPicture.setState(ComponentProgressBar.State.PLAY);
                            componentProgressBarPicture.setProgress(0);
                        } else {
                            layoutProgressBarPicture.setClickable(true);
                            layoutProgressBarPicture.setVisibility(VISIBLE);
                            layoutProgressBarPictureBg.setVisibility(VISIBLE);
                            if (progress == 0) {
                                componentProgressBarPicture.setStyle(ComponentProgressBar.Style.INFINITE);
                            } else {
                                componentProgressBarPicture.setStyle(ComponentProgressBar.Style.INCREMENT);
                            }
                            componentProgressBarPicture.setState(ComponentProgressBar.State.CANCEL);
                            componentProgressBarPicture.setProgress(Math.round(progress * 100));
                        }


                        // Runs after the branches above and overrides the PLAY state. If the
                        // upload finished but the message status is still UNKNOWN or CREATED, the
                        // UPLOAD state is shown again.
                        if (isFinished && (status == DataBaseChat.CHAT_STATUS_UNKNOWN || status == DataBaseChat.CHAT_STATUS_CREATED)) {
                            layoutProgressBarPicture.setClickable(true);
                            layoutProgressBarPicture.setVisibility(VISIBLE);
                            layoutProgressBarPictureBg.setVisibility(VISIBLE);
                            componentProgressBarPicture.setStyle(ComponentProgressBar.Style.INCREMENT);
                            componentProgressBarPicture.setState(ComponentProgressBar.State.UPLOAD);
                            componentProgressBarPicture.setProgress(Math.round(progress * 100));
                        }
                    }
                });
            }
        };

        return pubSubRunnable;
    }
}
