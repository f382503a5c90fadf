/*
 * Shows one chat video full screen from its local media file and offers share and delete actions
 * for that message. init loads the layout, parses the message JSON from the "itemData" extra, then
 * prepareMenuBar wires the bar and prepareData fills the title, builds the file URI and starts the
 * VideoView with a controller that never hides. The menu button opens a popup menu. Share sends
 * the same file as a content URI. Delete asks through a checkbox popup whether to also remove the
 * files, deletes the message row, sets a refresh flag and then goes through onBackPressed, which
 * hides a visible ComponentPopup before it finishes.
 */
package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.MediaController;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;

import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.popups.ComponentPopupCheckboxOptions;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.DataBase.DataBaseChat;
import com.nordero.chat.Misc.CustomVideoView;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsMedia;
import com.nordero.chat.Utils.UtilsShare;
import com.nordero.chat.Utils.UtilsTracking;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityPreviewVideo extends Activity {

    private static final String TAG = "ActivityEmpty";

    private Context context;

    private RelativeLayout layoutMain;
    private ComponentMenuBar componentMenuBar;
    private CustomVideoView videoView;
    private MediaController mediaController;

    /**
     * Message record parsed in init; chatId, userId, date, media and isChecked are read from it by
     * prepareData, share and delete.
     */
    private JSONObject itemData;
    private String videoUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, which is why it runs ahead of
        // init.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        init();
    }

    // Events
    // ---------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Also reached from the media controller's back key and at the end of a delete, so it must
     * work with or without a popup showing.
     */
    public void onBackPressed() {
        if (ComponentPopup.isVisible()) {
            ComponentPopup.hide();
        } else {
            finish();
            UtilsGoToActivity.setActivityTransition(context);
        }
    }

    // Click Listeners
    // ---------------------------------------------------------------------------------------------------------------------------------------------------------

    private void onClickMenuBarButton(String itemId) {
        // Ids other than these two are ignored; "forward" is hidden in prepareMenuBar, so that
        // branch only runs if the button is made visible again.
        if (itemId.equals("menu")) {
            onClickMenuBarButtonMenu();
        } else if (itemId.equals("forward")) {
            onClickMenuBarButtonForward();
        }
    }

    // Methods
    // ---------------------------------------------------------------------------------------------------------------------------------------------------------

    // Init
    public void init() {
        context = this;

        setContentView(R.layout.activity_preview_video);

        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        componentMenuBar = (ComponentMenuBar) findViewById(R.id.componentMenuBar);
        videoView = (CustomVideoView) findViewById(R.id.videoView);

        Utils.fixStatusBarHeight(context, layoutMain);

        // Assumes the launching intent carries extras holding an "itemData" JSON string; getExtras
        // returning null would throw here.
        Bundle extras = getIntent().getExtras();
        String itemDataString = extras.getString("itemData");
        itemData = UtilsJSON.createJSONObject(itemDataString);

        prepareMenuBar();
        prepareData();
    }

    private void prepareMenuBar() {
        componentMenuBar.setSubTitleVisible(true);
        componentMenuBar.setOnActionListenerButtons(new ComponentMenuBar.OnActionListenerButtons() {
            public void onClickButton(String itemId) {
                onClickMenuBarButton(itemId);
            }
        });
        componentMenuBar.setButtonVisible("forward", false);
    }

    private void prepareData() {
        String chatId = itemData.optString("chatId");
        String userId = itemData.optString("userId");
        long date = itemData.optLong("date");

        // Sender's cached profile; only firstName is used, for the bar title.
        JSONObject userInfo = DataAccessLayerUsers.getDataFromCache(userId);

        String userName = userInfo.optString("firstName");
        String dateToDisplay = Utils.formatMillisToCanonicalDate(date);

        componentMenuBar.setTitle(userName);
        componentMenuBar.setSubTitle(dateToDisplay);

        // Own and received messages are looked up separately by UtilsMedia.getFile; delete
        // computes this flag the same way so it resolves the same file.
        boolean isOwnMessage = Globals.userId.equals(userId);

        File file = UtilsMedia.getFile(chatId, date, false, UtilsMedia.MEDIA_TYPE_VIDEO, isOwnMessage);
        Uri uri = Uri.parse("file://" + file.getAbsolutePath());
        // Kept as a string so the share action can attach the same file.
        videoUrl = uri.toString();

        componentMenuBar.setTitle(userName);
        componentMenuBar.setSubTitle(dateToDisplay);

        // The empty hide() keeps the controls on screen. While shown, the controller receives key
        // events, so back is caught here, passed to onBackPressed on release, and still handed to
        // super.
        mediaController = new MediaController(ActivityPreviewVideo.this) {
            @Override
            public void hide() {
                // Keep the controller always visible
            }

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Checking ACTION_UP as well means one press calls onBackPressed once, not on both
                // key down and key up.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    onBackPressed();
                }

                return super.dispatchKeyEvent(event);
            }
        };

        // The anchor is set before setMediaController so the controls are placed over the video
        // view.
        mediaController.setAnchorView(videoView);
        videoView.setVideoURI(uri);
        videoView.setMediaController(mediaController);
        videoView.requestFocus();
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            // Show the controls and move to the first frames of the video
            public void onPrepared(MediaPlayer mp) {
                mediaController.show();
                videoView.seekTo(700);
            }

        });

        videoView.setOnActionListener(new CustomVideoView.OnActionListener() {

            @Override
            public void onStart() {
                // The view's background is removed once CustomVideoView reports that playback
                // started, so it no longer draws behind the video.
                videoView.setBackground(null);
            }

            @Override
            public void onPause() {

            }
        });

    }

    private void onClickMenuBarButtonMenu() {
        UtilsTracking.sendGAEvent(context, "ui_action_VideoViewer", "Menu", "", 0);
        View viewMore = componentMenuBar.getButton("menu").layoutButton;
        // The popup is anchored to the menu button's layout so it opens next to that button.
        final PopupMenu popupMenu = new PopupMenu(context, viewMore);
        popupMenu.inflate(R.menu.popup_menu_preview_video);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only share and delete count as handled; any other item id returns false.
                boolean actionDone = true;
                switch (item.getItemId()) {
                    case R.id.popup_menu_item_share:
                        onClickPopupMenuShare();
                        break;
                    case R.id.popup_menu_item_delete:
                        onClickPopupMenuDelete();
                        break;
                    default:
                        actionDone = false;
                        break;
                }
                return actionDone;
            }
        });
        popupMenu.show();
    }

    private void onClickPopupMenuShare() {
        UtilsTracking.sendGAEvent(context, "ui_action_VideoViewerMenu", "Share", "", 0);

        String chooserTitle = getResources().getString(R.string.native_share_chooser_title);
        String subjectText = getResources().getString(R.string.activity_preview_video_share_title);
        String message = "";
        String userId = itemData.optString("userId");
        JSONObject userInfo = DataAccessLayerUsers.getDataFromCache(userId);

        String userName = userInfo.optString("firstName", "");
        // Both strings carry a "%%userName%%" token; the "" default makes a missing first name
        // replace it with nothing rather than leave the token.
        chooserTitle = chooserTitle.replace("%%userName%%", userName);
        subjectText = subjectText.replace("%%userName%%", userName);

        // The shown file goes out as a content URI; a file URI makes the share throw from
        // Android 7.
        ArrayList<Uri> images = new ArrayList<Uri>();
        // The authority is the package name plus ".fileprovider"; FileProvider.getUriForFile
        // throws IllegalArgumentException unless a provider with that authority covers the file's
        // folder.
        images.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(Uri.parse(videoUrl).getPath())));

        UtilsShare.androidNativeShareTextAndImage(context, chooserTitle, subjectText, message, images, "AndroidNativeShare_PreviewVideo");
    }

    private void onClickPopupMenuDelete() {
        UtilsTracking.sendGAEvent(context, "ui_action_VideoViewerMenu", "Delete", "", 0);

        String chatId = itemData.optString("chatId");
        String userId = itemData.optString("userId");

        JSONObject userInfo = DataAccessLayerUsers.getDataFromCache(userId);

        String userName = userInfo.optString("firstName");
        String title = getResources().getString(R.string.chat_delete_one_message);
        title = title.replace("%%userName%%", "" + userName);

        JSONArray options = new JSONArray();
        // A single option, unchecked by default; onClickButtonOk reads it back at index 0.
        options.put(UtilsJSON.createJSONObjectFromList("text", getResources().getString(R.string.messages_popup_delete_chat_media_option), "isChecked", false));

        ComponentPopupCheckboxOptions componentPopupCheckBoxOptions = new ComponentPopupCheckboxOptions(context);
        componentPopupCheckBoxOptions.set(title, options);
        componentPopupCheckBoxOptions.setOnActionListener(new ComponentPopupCheckboxOptions.OnActionListener() {
            public void onClickButtonOk(JSONArray options) {
                boolean isDeleteMediaFromPhoneChecked = false;
                // The length check keeps an empty options array from failing; the flag then stays
                // false.
                if (options.length() > 0) {
                    isDeleteMediaFromPhoneChecked = options.optJSONObject(0).optBoolean("isChecked", false);
                }

                String deleteMediaFromPhoneStatus = isDeleteMediaFromPhoneChecked ? "ON" : "OFF";
                UtilsTracking.sendGAEvent(context, "ui_action_DeleteMsgPopup", "Delete", deleteMediaFromPhoneStatus, 0);

                DataBaseChat dataBaseChat = new DataBaseChat(Globals.userId, chatId);

                boolean isChecked = itemData.optBoolean("isChecked");
                JSONObject mediaData = UtilsJSON.createJSONObject(itemData.optString("media", "{}"));
                String mediaType = mediaData.optString("type");
                boolean isOwnMessage = Globals.userId.equals(userId);
                long date = itemData.optLong("date");

                // The message row is deleted whether or not the checkbox was ticked; only the file
                // removal below depends on it.
                dataBaseChat.deleteLine(itemData);

                if (isDeleteMediaFromPhoneChecked) {

                    // Both the picture and the video stored for this chat, date and ownership are
                    // removed, using the same getFile arguments as prepareData.
                    File filePicture = UtilsMedia.getFile(chatId, date, false, UtilsMedia.MEDIA_TYPE_PICTURE, isOwnMessage);
                    filePicture.delete();

                    File fileVideo = UtilsMedia.getFile(chatId, date, false, UtilsMedia.MEDIA_TYPE_VIDEO, isOwnMessage);
                    fileVideo.delete();

                    // Each removed file is announced to the system media scanner with
                    // ACTION_MEDIA_SCANNER_SCAN_FILE so it can update its index for that path.
                    String filePicturePath = filePicture.getAbsolutePath().replace("/sdcard", "file:///storage/emulated/0/");
                    Uri uriPicture = Uri.parse(filePicturePath);
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uriPicture));

                    String fileVideoPath = fileVideo.getAbsolutePath().replace("/sdcard", "file:///storage/emulated/0/");
                    Uri uriVideo = Uri.parse(fileVideoPath);
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uriVideo));
                }
                // The stored "chat" flag "isFullRefreshNeeded" is set before leaving, so it is
                // already saved when the previous screen resumes.
                UtilsLocalStorage.setLocalStorageBoolean(context, "chat", "isFullRefreshNeeded", true);
                // onBackPressed finishes the activity unless a ComponentPopup is still visible, in
                // which case it only hides that popup.
                onBackPressed();
            }

            public void onClickButtonCancel() {
                UtilsTracking.sendGAEvent(context, "ui_action_DeleteMsgPopup", "Cancel", "", 0);
            }
        });
        componentPopupCheckBoxOptions.show();
    }

    private void onClickMenuBarButtonForward() {
        // This handler only sends the tracking event.
        UtilsTracking.sendGAEvent(context, "ui_action_VideoViewer", "Forward", "", 0);
    }

}
