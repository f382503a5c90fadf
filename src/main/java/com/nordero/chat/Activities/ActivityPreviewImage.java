/*
 * Full-screen viewer for one chat picture, opened with the message's JSON passed as the "itemData"
 * extra. init reads that JSON, wires the touch listener and menu bar, then prepareData finds the
 * picture file on disk and fits it inside the image area once the view has been laid out.
 * onTouchImage turns one-finger drags into panning and two-finger spreads into aspect-preserving
 * resizing, using a baseline captured each time a finger goes down or up. The menu offers sharing
 * the file through a content URI or deleting the message, with an option to also remove the
 * picture from the phone.
 */
package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;

import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.popups.ComponentPopupCheckboxOptions;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.DataBase.DataBaseChat;
import com.nordero.chat.Misc.CustomImageView;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsMedia;
import com.nordero.chat.Utils.UtilsScreen;
import com.nordero.chat.Utils.UtilsShare;
import com.nordero.chat.Utils.UtilsTracking;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityPreviewImage extends Activity
{
    private static final String TAG = "ActivityEmpty";

    private Context context;
    private RelativeLayout layoutMain;
    private ComponentMenuBar componentMenuBar;
    private RelativeLayout layoutImage;
    private CustomImageView customImageView;
    private JSONObject itemData;
    private String imageUrl;

    /**
     * Two-slot finger positions: slot 0 is the first pointer and slot 1 the second, or a copy of
     * the first while only one finger is down.
     */
    private int[] pressedX;
    private int[] pressedY;
    private int[] movingX;
    private int[] movingY;
    private int[] releasedX;
    private int[] releasedY;
    /**
     * Image state captured when a gesture starts or the finger count changes; every move is
     * computed from these values rather than step by step, so rounding does not build up over a
     * drag.
     */
    private float pressedImageX;
    private float pressedImageY;
    private float pressedImageW;
    private float pressedImageH;
    private float pressedImageR;
    private float pressedImageScale;
    private float pressedImageRotation;
    /**
     * Width divided by height at the last baseline, used to rebuild the width from a new height so
     * pinching never distorts the picture.
     */
    private float pressedImageRatio;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        init();
    }


    /**
     * Order matters: the views must be found and the point arrays allocated before any touch
     * arrives, and itemData must be parsed before prepareData reads chatId, userId and date from
     * it.
     */
    public void init()
    {
        this.context = this;

        setContentView(R.layout.activity_preview_image);
        this.layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        this.componentMenuBar = (ComponentMenuBar) findViewById(R.id.componentMenuBar);
        this.layoutImage = (RelativeLayout) findViewById(R.id.layoutImage);
        this.customImageView = (CustomImageView) findViewById(R.id.imageView);

        Utils.fixStatusBarHeight(this.context, this.layoutMain);

        this.pressedX = new int[2];
        this.pressedY = new int[2];
        this.movingX = new int[2];
        this.movingY = new int[2];
        this.releasedX = new int[2];
        this.releasedY = new int[2];

        // The activity needs the "itemData" extra; an intent without extras would fail here before
        // anything is shown.
        this.itemData = UtilsJSON.createJSONObject(getIntent().getExtras().getString("itemData"));

        this.layoutImage.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                return onTouchImage(view, motionEvent);
            }
        });

        prepareMenuBar();
        prepareData();
    }


    @Override
    public void onStart()
    {
        super.onStart();
    }


    @Override
    public void onStop()
    {
        super.onStop();
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }


    @Override
    protected void onPause()
    {
        super.onPause();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * A visible popup takes the back press first, so back closes the delete dialog before it
     * closes the viewer.
     */
    @Override
    public void onBackPressed()
    {
        if (ComponentPopup.isVisible())
        {
            ComponentPopup.hide();
        } else
        {
            finish();
            UtilsGoToActivity.setActivityTransition(this.context);
        }
    }

    /**
     * Always returns true so the layout keeps receiving the rest of the gesture after ACTION_DOWN.
     */
    private boolean onTouchImage(View view, MotionEvent motionEvent)
    {
        int actionCode = MotionEventCompat.getActionMasked(motionEvent);

        // With one finger both slots hold pointer 0, so the two-finger maths below gives zero
        // spread rather than reading a pointer that does not exist.
        int[] currentX = new int[]{((int) motionEvent.getX(0)), ((motionEvent.getPointerCount() == 1) ? (int) motionEvent.getX(0) : (int) motionEvent.getX(1))};
        int[] currentY = new int[]{((int) motionEvent.getY(0)), ((motionEvent.getPointerCount() == 1) ? (int) motionEvent.getY(0) : (int) motionEvent.getY(1))};
        int pressedPointsCount = motionEvent.getPointerCount();

        switch (actionCode)
        {
            case MotionEvent.ACTION_MOVE:
                movingX = currentX;
                movingY = currentY;
                // Both entries subtract the first finger's pressed point; because the same offset
                // is taken from both, the distance between the two delta points equals the current
                // spread between the fingers.
                int[] deltaX = new int[]{movingX[0] - pressedX[0], movingX[1] - pressedX[0]};
                int[] deltaY = new int[]{movingY[0] - pressedY[0], movingY[1] - pressedY[0]};

                // Pinch zoom: resize keeping the aspect ratio, never below the minimum size
                if (pressedPointsCount > 1)
                {
                    // The resize is additive: size = height at baseline + (current spread - spread
                    // at baseline). For example a 600 px tall image pinched from 200 px to 300 px
                    // apart becomes 700 px tall, and width follows as ratio times 700.
                    float distance = getDistanceBetweenTwoPoints(deltaX[0], deltaY[0], deltaX[1], deltaY[1]);
                    float size = pressedImageH + distance - pressedImageScale;
                    float minSize = UtilsScreen.convertDpToPixel(context, 100.0f);
                    size = Math.max(size, minSize);
                    customImageView.setHeight(size);
                    customImageView.setWidth(pressedImageRatio * size);
                }

                // Panning follows only the first finger's movement since the baseline, added to
                // the translation recorded at that moment.
                float translationX = pressedImageX + deltaX[0];
                float translationY = pressedImageY + deltaY[0];

                // Translation that would centre the image in the layout at its current size, used
                // on any axis where the image fits entirely.
                float originalCenterX = layoutImage.getWidth() / 2.0f - customImageView.getWidthSize() / 2.0f;
                float originalCenterY = layoutImage.getHeight() / 2.0f - customImageView.getHeightSize() / 2.0f;

                // When wider than the layout, the image is clamped so no gap shows at either side.
                // With a 1000 px layout, a 1500 px image and left 0, a translation of 200 is cut
                // to 0, and -700 (right edge at 800) becomes -500 so the right edge meets 1000.
                if (customImageView.getWidthSize() > layoutImage.getWidth())
                {
                    float newLeft = customImageView.getLeft() + translationX;
                    if (newLeft > 0.0f) translationX = 0 - ( + customImageView.getLeft());
                    if (customImageView.getLeft() + translationX + customImageView.getWidthSize() < layoutImage.getWidth()) translationX = -customImageView.getLeft() - customImageView.getWidthSize() + layoutImage.getWidth();
                } else
                {
                    // A picture narrower than the layout cannot be dragged sideways; it snaps back
                    // to the horizontal centre.
                    translationX = originalCenterX;
                }

                // Same clamping and centring as the horizontal axis, using top and height.
                if (customImageView.getHeightSize() > layoutImage.getHeight())
                {
                    if (customImageView.getTop() + translationY > 0.0f) translationY = 0 - ( + customImageView.getTop());
                    if (customImageView.getTop() + translationY + customImageView.getHeightSize() < layoutImage.getHeight()) translationY = -customImageView.getTop() - customImageView.getHeightSize() + layoutImage.getHeight();
                } else
                {
                    translationY = originalCenterY;
                }


                customImageView.setTranslationX(translationX);
                customImageView.setTranslationY(translationY);
                break;
            // On the first finger moving equals pressed, so the deltas are zero and the
            // translation is reapplied unchanged; the case only records the baseline.
            case MotionEvent.ACTION_DOWN:
                pressedX = currentX;
                pressedY = currentY;
                movingX = currentX;
                movingY = currentY;
                deltaX = new int[]{movingX[0] - pressedX[0], movingX[1] - pressedX[0]};
                deltaY = new int[]{movingY[0] - pressedY[0], movingY[1] - pressedY[0]};

                pressedImageX = customImageView.getTranslationX();
                pressedImageY = customImageView.getTranslationY();
                pressedImageW = customImageView.getWidth();
                pressedImageH = customImageView.getHeight();
                pressedImageR = customImageView.getRotation();

                customImageView.setTranslationX(pressedImageX + deltaX[0]);
                customImageView.setTranslationY(pressedImageY + deltaY[0]);

                break;
            case MotionEvent.ACTION_UP:
                releasedX = currentX;
                releasedY = currentY;
                break;

            // A second finger resets the baseline, including the starting spread and angle, so the
            // image does not jump when switching from panning to pinching.
            case MotionEvent.ACTION_POINTER_DOWN:
                pressedX = currentX;
                pressedY = currentY;
                movingX = currentX;
                movingY = currentY;
                deltaX = new int[]{movingX[0] - pressedX[0], movingX[1] - pressedX[0]};
                deltaY = new int[]{movingY[0] - pressedY[0], movingY[1] - pressedY[0]};

                pressedImageX = customImageView.getTranslationX();
                pressedImageY = customImageView.getTranslationY();
                pressedImageW = customImageView.getWidth();
                pressedImageH = customImageView.getHeight();
                pressedImageR = customImageView.getRotation();

                // pressedImageScale holds the finger spread in pixels, not a scale factor; the
                // move case subtracts it from the current spread.
                pressedImageScale = getDistanceBetweenTwoPoints(deltaX[0], deltaY[0], deltaX[1], deltaY[1]);
                pressedImageRotation = getAngleBetweenTwoPoints(deltaX[0], deltaY[0], deltaX[1], deltaY[1]);
                pressedImageRatio = (float) (customImageView.getWidth()) / (float) (customImageView.getHeight());

                customImageView.setTranslationX(pressedImageX + deltaX[0]);
                customImageView.setTranslationY(pressedImageY + deltaY[0]);
                break;
            // Lifting one of two fingers also resets the baseline so the remaining finger
            // continues the pan from where the image now is.
            case MotionEvent.ACTION_POINTER_UP:
                pressedX = currentX;
                pressedY = currentY;
                movingX = currentX;
                movingY = currentY;

                // If the first pointer was lifted, the second finger's position is copied into
                // slot 0 so the finger still down drives panning; pressedX and movingX share one
                // array here, so the copy updates both.
                if (motionEvent.getActionIndex() == 0)
                {
                    pressedX[0] = pressedX[1];
                    pressedY[0] = pressedY[1];
                }

                deltaX = new int[]{movingX[0] - pressedX[0], movingX[1] - pressedX[0]};
                deltaY = new int[]{movingY[0] - pressedY[0], movingY[1] - pressedY[0]};

                pressedImageX = customImageView.getTranslationX();
                pressedImageY = customImageView.getTranslationY();
                pressedImageW = customImageView.getWidth();
                pressedImageH = customImageView.getHeight();
                pressedImageR = customImageView.getRotation();

                pressedImageScale = getDistanceBetweenTwoPoints(deltaX[0], deltaY[0], deltaX[1], deltaY[1]);
                pressedImageRotation = getAngleBetweenTwoPoints(deltaX[0], deltaY[0], deltaX[1], deltaY[1]);
                pressedImageRatio = (float) (customImageView.getWidth()) / (float) (customImageView.getHeight());

                customImageView.setTranslationX(pressedImageX + deltaX[0]);
                customImageView.setTranslationY(pressedImageY + deltaY[0]);
                break;
            default:
                break;
        }

        Log.d("zzz", "" + customImageView.getTranslationX() + "," + customImageView.getTranslationY() + "  " + customImageView.getLeft() + "," + customImageView.getTop() + "," + customImageView.getWidth() + "," + customImageView.getHeight() + " ");

        // Invalidating the root layout makes the new size and translation show on the next frame.
        refreshScreen();

        return true;
    }

    private void refreshScreen()
    {
        layoutMain.invalidate();
    }

    /**
     * Straight-line distance; for example (0,0) and (3,4) gives 5.
     */
    private float getDistanceBetweenTwoPoints(float x1, float y1, float x2, float y2)
    {
        return (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    /**
     * Returns degrees in the range 0 to 360 rather than atan2's -180 to 180; a point straight
     * above the first in screen coordinates, (0,0) to (0,-1), gives -90, which becomes 270.
     */
    private float getAngleBetweenTwoPoints(float x1, float y1, float x2, float y2)
    {
        float rotation = (float) Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
        if (rotation < 0) rotation = rotation + 360;

        return rotation;
    }


    /**
     * Ids other than "menu" and "forward" are ignored.
     */
    private void onClickMenuBarButton(String buttonId)
    {
        if (buttonId.equals("menu"))
        {
            onClickMenuBarButtonMenu();
        } else if (buttonId.equals("forward"))
        {
            onClickMenuBarButtonForward();
        }
    }


    private void prepareMenuBar()
    {
        this.componentMenuBar.setSubTitleVisible(true);
        this.componentMenuBar.setOnActionListenerButtons(new ComponentMenuBar.OnActionListenerButtons()
        {
            @Override
            public void onClickButton(String itemId)
            {
                onClickMenuBarButton(itemId);
            }
        });
        // The forward button is hidden, so its handler is reached only if something makes the
        // button visible again.
        this.componentMenuBar.setButtonVisible("forward", false);
    }


    /**
     * Title and subtitle come from the sender's cached first name and the message time; the
     * picture is located from chat id, message time and whether the current user sent it.
     */
    private void prepareData()
    {
        String chatId = this.itemData.optString("chatId");
        String userId = this.itemData.optString("userId");
        long date = this.itemData.optLong("date");
        String userName = DataAccessLayerUsers.getDataFromCache(userId).optString("firstName");
        String dateToDisplay = Utils.formatMillisToCanonicalDate(date);

        this.componentMenuBar.setTitle(userName);
        this.componentMenuBar.setSubTitle(dateToDisplay);

        File file = UtilsMedia.getFile(chatId, date, false, UtilsMedia.MEDIA_TYPE_PICTURE, Globals.userId.equals(userId));
        Uri uri = Uri.parse("file://" + file.getAbsolutePath());
        // imageUrl is stored for the share action, which turns it back into a file path; sharing
        // therefore relies on this method having run first.
        this.imageUrl = uri.toString();
        customImageView.setUri(uri.toString(), 0, 0, null);

        // Sizes are only known after layout, so the fitting waits until the view is ready.
        Utils.runOnUiThreadWhenViewReady(this.context, customImageView, new Runnable()
        {
            @Override
            public void run()
            {

                // Fits the picture inside the layout at its aspect ratio. A 400x300 view (ratio
                // 0.75) in a 1080x1600 area gives h = min(810, 1600) = 810, w = 1080, x = 0, y =
                // 395, so it fills the width and is centred vertically.
                float ratio = (float) (customImageView.getHeight()) / (float) (customImageView.getWidth());
                float h = Math.min(layoutImage.getWidth() * ratio, layoutImage.getHeight());
                float w = h / ratio;
                float x = layoutImage.getWidth() / 2.0f - w / 2.0f;
                float y = layoutImage.getHeight() / 2.0f - h / 2.0f;

                customImageView.setWidth(w);
                customImageView.setHeight(h);
                customImageView.setTranslationX(x);
                customImageView.setTranslationY(y);

                refreshScreen();
            }
        });
    }

    /**
     * Builds the popup menu anchored on the menu button each time it is tapped; item ids other
     * than share and delete are reported as not handled.
     */
    private void onClickMenuBarButtonMenu()
    {
        UtilsTracking.sendGAEvent(this.context, "ui_action_PictureViewer", "Menu", "", 0L);

        View anchor = this.componentMenuBar.getButton("menu").layoutButton;
        PopupMenu popupMenu = new PopupMenu(this.context, anchor);
        popupMenu.inflate(R.menu.popup_menu_preview_image);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                boolean handled = true;

                switch (item.getItemId())
                {
                    case R.id.popup_menu_item_share:
                        onClickPopupMenuShare();
                        break;
                    case R.id.popup_menu_item_delete:
                        onClickPopupMenuDelete();
                        break;

                    default:
                        handled = false;
                        break;
                }

                return handled;
            }
        });
        popupMenu.show();
    }


    private void onClickPopupMenuShare()
    {
        UtilsTracking.sendGAEvent(this.context, "ui_action_PictureViewerMenu", "Share", "", 0L);

        String title = getResources().getString(R.string.native_share_chooser_title);
        String subject = getResources().getString(R.string.activity_preview_image_share_title);
        String body = "";

        // An unknown sender's name defaults to an empty string, so the placeholder is removed
        // rather than left in the text.
        String userId = this.itemData.optString("userId");
        JSONObject userData = DataAccessLayerUsers.getDataFromCache(userId);
        String userName = userData.optString("firstName", "");

        title = title.replace("%%userName%%", userName);
        subject = subject.replace("%%userName%%", userName);

        // The shown file goes out as a content URI; a file URI makes the share throw from
        // Android 7.
        ArrayList<Uri> images = new ArrayList<>();
        images.add(FileProvider.getUriForFile(this.context, this.context.getPackageName() + ".fileprovider", new File(Uri.parse(this.imageUrl).getPath())));

        UtilsShare.androidNativeShareTextAndImage(this.context, title, subject, body, images, "AndroidNativeShare_PreviewImage");
    }


    /**
     * Asks for confirmation in a popup with one checkbox choosing whether the picture file is also
     * removed from the phone; nothing is deleted on cancel.
     */
    private void onClickPopupMenuDelete()
    {
        UtilsTracking.sendGAEvent(this.context, "ui_action_PictureViewerMenu", "Delete", "", 0L);

        final String chatId = this.itemData.optString("chatId");
        final String userId = this.itemData.optString("userId");
        String userName = DataAccessLayerUsers.getDataFromCache(userId).optString("firstName");

        String message = getResources().getString(R.string.chat_delete_one_message);
        message = message.replace("%%userName%%", "" + userName);

        JSONArray deleteMediaPopupOptions = new JSONArray();
        deleteMediaPopupOptions.put(UtilsJSON.createJSONObjectFromList(
                "text", getResources().getString(R.string.messages_popup_delete_chat_media_option),
                "isChecked", false
        ));

        ComponentPopupCheckboxOptions componentPopupCheckBoxOptions = new ComponentPopupCheckboxOptions(this.context);
        componentPopupCheckBoxOptions.set(message, deleteMediaPopupOptions);
        componentPopupCheckBoxOptions.setOnActionListener(new ComponentPopupCheckboxOptions.OnActionListener()
        {
            @Override
            public void onClickButtonOk(JSONArray options)
            {
                // The dialog returns its options in the order they were added, so index 0 is the
                // delete-from-phone checkbox; an empty array counts as unchecked.
                boolean isDeleteMediaFromPhoneChecked = options.length() > 0 && options.optJSONObject(0).optBoolean("isChecked", false);

                UtilsTracking.sendGAEvent(context, "ui_action_DeleteMsgPopup", "Delete", isDeleteMediaFromPhoneChecked ? "ON" : "OFF", 0L);

                DataBaseChat dataBaseFileChat = new DataBaseChat(Globals.userId, chatId);

                boolean isChecked = itemData.optBoolean("isChecked");
                JSONObject media = UtilsJSON.createJSONObject(itemData.optString("media", "{}"));
                String mediaType = media.optString("type");
                boolean isOwnMessage = Globals.userId.equals(userId);
                long date = itemData.optLong("date");

                // The message row is removed from the chat database whether or not the file is
                // deleted.
                dataBaseFileChat.deleteLine(itemData);

                if (isDeleteMediaFromPhoneChecked)
                {
                    // The file is found with the same arguments prepareData used, so the deleted
                    // file is the one being shown.
                    File filePicture = UtilsMedia.getFile(chatId, date, false, UtilsMedia.MEDIA_TYPE_PICTURE, isOwnMessage);
                    filePicture.delete();

                    // After deleting, the media scanner is told about the path so galleries drop
                    // the picture from their index.
                    String filePicturePath = filePicture.getAbsolutePath().replace("/sdcard", "file:///storage/emulated/0/");
                    Uri uriPicture = Uri.parse(filePicturePath);
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uriPicture));
                }

                // Sets a stored flag that a full chat refresh is needed, then leaves through
                // onBackPressed, which hides the popup if it is still visible or else finishes the
                // viewer.
                UtilsLocalStorage.setLocalStorageBoolean(context, "chat", "isFullRefreshNeeded", true);
                onBackPressed();
            }

            @Override
            public void onClickButtonCancel()
            {
                UtilsTracking.sendGAEvent(context, "ui_action_DeleteMsgPopup", "Cancel", "", 0L);
            }
        });
        componentPopupCheckBoxOptions.show();
    }


    /**
     * Only records the tap for tracking; no forwarding happens here.
     */
    private void onClickMenuBarButtonForward()
    {
        UtilsTracking.sendGAEvent(this.context, "ui_action_PictureViewer", "Forward", "", 0L);
    }

}
