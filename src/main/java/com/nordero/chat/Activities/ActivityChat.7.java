package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Toast;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.misc.ComponentEditText;
import com.nordero.chat.Controllers.MediaUploadController;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChatCreate;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Misc.RequestCodes;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.PubSub.PubSubRunnable;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsDebug;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsMedia;
import com.nordero.chat.Utils.UtilsTracking;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityChat extends Activity implements View.OnClickListener {


    public static ActivityChat instance;
    public static HashMap<String, Runnable> serviceUploadCallbacks;

    private String chatId;
    private JSONArray response;
    private BaseAdapter baseAdapter;
    private Context context;
    private ComponentMenuBar componentMenuBar;
    private ComponentListView componentListView;
    private ComponentEditText componentEditText;
    private MentionListType mentionListType;
    private MediaPlayer mediaPlayer;
    private Promise promise;
    private KeyboardStatus keyboardStatus;

    private enum KeyboardStatus {

        NONE("none"), KEYBOARD("keyboard"), ICONBOARD_EMOJI("emoji"), ICONBOARD_SEARCH(
                "search"), ICONBOARD_MEDIA("media");
        private final String stringValue;

        KeyboardStatus(String stringValue) {
            this.stringValue = stringValue;
        }

        public String getStringValue() {
            return stringValue;
        }

        public static KeyboardStatus getEnum(String stringValue) {
            for (KeyboardStatus e : KeyboardStatus.values()) {
                if (e.getStringValue().equals(stringValue)) {
                    return e;
                }
            }
            return null;
        }
    }


    private enum RefreshProgressBarType {
        NO_PROGRESS_BAR,
        PROGRESS_BAR_TOP,
        PROGRESS_BAR_BOTTOM
    }


    private enum RefreshScrollType {
        NO_SCROLL,
        FAST_SCROLL_TO_ITEM,
        SMOOTH_SCROLL_TO_ITEM
    }


    private enum MentionListType {
        NONE,
        USERS
    }


    /**
     * Maps an add-chat reply to either the reply itself or an error object with responseCode and
     * errorMessage. Codes 990 and 991 mean a null reply or one without "status". A status error of
     * 135 passes the server's own message through. Any other nonzero error gives 992 with the code
     * in front, so error 7 yields "7 server error in response". A missing error field reads as -1
     * and so also gives 992. Only error 0 returns the reply unchanged.
     */
    public static JSONObject processChatAddResponse(JSONObject response) {
        // on success the response itself is returned
        JSONObject result = response;
        if (response == null) {
            result = UtilsJSON.createJSONObjectFromList("responseCode", 990, "errorMessage", "null response");
        } else {
            JSONObject status = response.optJSONObject("status");
            if (status == null) {
                result = UtilsJSON.createJSONObjectFromList("responseCode", 991, "errorMessage", "http error in response");
            } else {
                int error = status.optInt("error", -1);
                if (error == 135) {
                    String errorMessage = status.optString("message", "");
                    result = UtilsJSON.createJSONObjectFromList("responseCode", 135, "errorMessage", errorMessage);
                } else if (error != 0)
                    result = UtilsJSON.createJSONObjectFromList("responseCode", 992, "errorMessage", "" + error + " server error in response");
            }
        }
        return result;
    }


    /**
     * Swaps the local placeholder message that has this hashKey for the server's line. The work is
     * done on a copy made through toString, so the array bound to the adapter changes only in the
     * single assignment on the UI thread.
     */
    private void updateSendMessageToLocal(final String hashKey, final JSONObject newLine) {

        new Promise().then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
                JSONArray responseTemp = UtilsJSON.createJSONArray(response.toString());
                // Scans from the end and replaces only the last match. If nothing matches, the
                // copy is still assigned, with no change.
                for (int i = responseTemp.length() - 1; i >= 0; i--) {
                    String itemHashKey = responseTemp.optJSONObject(i).optString("hashKey");
                    if (itemHashKey.equals(hashKey)) {
                        responseTemp = UtilsJSON.JSONArraySplice(responseTemp, i, 1, newLine);
                        break;
                    }
                }
                final JSONArray finalResponseTemp = responseTemp;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Goes through the static instance rather than this, so the update is
                        // dropped once instance is null.
                        if (instance != null) {
                            instance.response = finalResponseTemp;
                            instance.baseAdapter.notifyDataSetChanged();
                        }
                    }
                });
                return null;
            }
        }).fulfill(null);
    }

   // region listeners

    private void onPubSubRunnableChat(Object arg) {
        if (arg != null) {
            if (arg instanceof Bundle) {
                Bundle bundle = (Bundle) arg;
                String receivedChatId = bundle.getString("chatId", "");
                String message = bundle.getString("message", "");
                // Pushes for other chats are ignored here.
                if (receivedChatId.equals(chatId)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The pending promise is cancelled before refreshing so it cannot act
                            // after this refresh.
                            if (promise != null) {
                                promise.cancel();
                                promise = null;
                            }
                            // Auto-scrolls only when the list is already at the bottom (offset
                            // reaches range). Otherwise the reader's position is kept.
                            if (componentListView.getListView().getScrollOffsetBottom() >= componentListView.getListView().getScrollRange()) {
                                refreshData(RefreshScrollType.SMOOTH_SCROLL_TO_ITEM, RefreshProgressBarType.NO_PROGRESS_BAR);
                            } else {
                                refreshData(RefreshScrollType.NO_SCROLL, RefreshProgressBarType.NO_PROGRESS_BAR);
                            }
                            // A new player is created for every matching push.
                            mediaPlayer = MediaPlayer.create(context, R.raw.inside_chat);
                            mediaPlayer.start(); // no need to call prepare(); create() does that for you
                        }
                    });
                }
            }
        }
    }

    private void onPubSubRunnableChatAcknowledgement(final Object arg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (arg != null && arg instanceof JSONObject) {
                    JSONObject result = (JSONObject) arg;
                    if (result != null) {
                        JSONArray hashKeys = result.optJSONArray("hashKeys");
                        // A missing state is read as 2.
                        int state = result.optInt("state", 2);
                        updateResponseChatStatus(hashKeys, state);
                    }
                }
            }
        });
    }



    private void onPubSubRunnableUploadError(final Object arg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (arg != null && arg instanceof JSONObject) {
                    JSONObject result = (JSONObject) arg;
                    onServiceUploaderError(result);
                }
            }
        });
    }

    // endregion

    // region shares From external App

    private void checkSharesFromExternalApp() {
        // The shared text is cut to the edit text's max length, so 300 characters with a limit of
        // 200 keeps the first 200. Both globals are cleared so a share is used once.
        if (Globals.sharedTextFromExternalApp.length() > 0) {
            componentEditText.setText(Globals.sharedTextFromExternalApp.substring(0, Math.min(getResources().getInteger(R.integer.message_edit_text_max_length), Globals.sharedTextFromExternalApp.length())));
            Globals.sharedTextFromExternalApp = "";
        }
        if (Globals.sharedMediaFromExternalApp != null) {
            String type = Globals.sharedMediaFromExternalApp.optString("type");
            String uri = Globals.sharedMediaFromExternalApp.optString("uri");
            JSONObject uriObject = UtilsJSON.createJSONObjectFromList("uri", uri);
            // Only video entries carry "type". Image entries hold just the uri.
            if (type.equals("video")) {
                uriObject = UtilsJSON.createJSONObjectFromList("uri", uri, "type", type);
            }
            JSONArray uris = UtilsJSON.createJSONArrayFromList(uriObject);
            String title = getGalleryTitle();
            // Media of any other type is dropped but still cleared below.
            if (type.equals("image"))
                UtilsGoToActivity.goToActivityGalleryPreviewImage(context, chatId, uris, title);
            else if (type.equals("video"))
                UtilsGoToActivity.goToActivityGalleryPreviewVideo(context, chatId, uris, title);
            Globals.sharedMediaFromExternalApp = null;
        }
    }

    // endregion

    // region main listeners

    private void onClickMenuBarIcon() {
        JSONObject chatData = DataAccessLayerChats.getDataFromCache(chatId);
        String chatType = chatData.optString("chatType");
        DataAccessLayerChatCreate.ChatType type = DataAccessLayerChatCreate.ChatType.getEnum(chatType);
        // Only private-message chats open the user icon. Any other value opens group info after
        // the icon animation.
        if (type == DataAccessLayerChatCreate.ChatType.PRIVATE_MESSAGE) {
            componentMenuBar.getIcon().onClickUserIcon();
        } else {
            componentMenuBar.getIcon().performAnimationClick(null, new Runnable() {
                @Override
                public void run() {
                    UtilsGoToActivity.goToActivityGroupInfo(context, chatId);
                }
            });
        }
        UtilsTracking.sendGAEvent(context, "ui_action_Chat", "Avatar", "", 0L);
    }

    private void onClickImageViewPaperClip() {
        // Toggles the media board. From ICONBOARD_SEARCH a click changes nothing, but the event is
        // still tracked.
        if (keyboardStatus == KeyboardStatus.NONE || keyboardStatus == KeyboardStatus.KEYBOARD || keyboardStatus == KeyboardStatus.ICONBOARD_EMOJI) {
            setKeyboardStatus(KeyboardStatus.ICONBOARD_MEDIA);
        } else if (keyboardStatus == KeyboardStatus.ICONBOARD_MEDIA) {
            setKeyboardStatus(KeyboardStatus.NONE);
        }
        UtilsTracking.sendGAEvent(context, "ui_action_UserChat", "AttacheIcon", "", 0L);
    }

    private void onClickImageViewAddAudio() {

    }

    // endregion

    // region media listeners

    private void onClickMediaButton(String type) {
        // "music", "file", "location" and unknown types do nothing, yet are still tracked below.
        switch (type) {
            case "camera":
                onClickMediaCamera();
                break;
            case "gallery":
                onClickMediaGallery();
                break;
            case "video":
                onClickMediaVideo();
                break;
            case "music":
                break;
            case "file":
                break;
            case "tags":
                onClickMediaTags();
                break;
            case "poll":
                onClickMediaPoll();
                break;
            case "location":
                break;
        }
        UtilsTracking.sendGAEvent(context, "ui_action_ShareMedia", type, "", 0L);
    }

    private void onClickMediaCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                try {
                    // The target path is saved before launching so the REQUEST_CODE_TAKE_PICTURE
                    // result can find the file. The file is made world-writable so the camera app
                    // can write to it.
                    File outFile = UtilsMedia.getFile(chatId, System.currentTimeMillis(), true, 0, false);
                    String savedPath = "file://" + outFile.getAbsolutePath();
                    UtilsLocalStorage.setLocalStorageString(context, "camera", "CapturedImagePath", savedPath);
                    outFile.setWritable(true, false);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(outFile));
                    startActivityForResult(cameraIntent, RequestCodes.REQUEST_CODE_TAKE_PICTURE);
                } catch (Exception e) {
                    UtilsDebug.logD("ActivityChat", "Error creating camera image temp file");
                    Toast.makeText(context, context.getResources().getString(R.string.user_pictures_upload_image_failed), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.your_friend_invite_failure), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.your_friend_invite_failure), Toast.LENGTH_LONG).show();
        }
    }

    private void onClickMediaGallery() {
        String title = getGalleryTitle();
        UtilsGoToActivity.goToActivityGalleryFolders(context, chatId, title, 0, RequestCodes.REQUEST_CODE_SEND_MEDIA_FROM_PREVIEW, EnumSet.of(ActivityGalleryFolders.Folders.PHOTOS, ActivityGalleryFolders.Folders.VIDEOS),false);
    }

    private String getGalleryTitle() {
        String userName = componentMenuBar.getTitle().getText().toString();
        String text = context.getResources().getString(R.string.activity_gallery_folders_send_to);
        // Puts the menu bar title in place of the %%userName%% placeholder.
        text = text.replaceAll("%%userName%%", userName);
        return text;
    }

    private void onClickMediaVideo() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                try {
                    // Same flow as the camera capture, saved under "CapturedVideoPath" and
                    // answered by REQUEST_CODE_TAKE_VIDEO.
                    File outFile = UtilsMedia.getFile(chatId,System.currentTimeMillis(),true,1,false);
                    String savedPath = "file:" + outFile.getAbsolutePath();
                    UtilsLocalStorage.setLocalStorageString(context, "camera", "CapturedVideoPath", savedPath);
                    outFile.setWritable(true, false);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outFile));
                    startActivityForResult(cameraIntent, RequestCodes.REQUEST_CODE_TAKE_VIDEO);
                } catch (Exception e) {
                    UtilsDebug.logD("ActivityChat", "Error creating camera image temp file");
                    Toast.makeText(context, context.getResources().getString(R.string.user_pictures_upload_image_failed),Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.your_friend_invite_failure), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.your_friend_invite_failure), Toast.LENGTH_LONG).show();
        }
    }

    private void onClickMediaTags() {
        // With a mention list open, this click only closes it.
        if (mentionListType != MentionListType.NONE) {
            setMentionListVisible(MentionListType.NONE);
        } else {
            int cursorPosition = componentEditText.getSelectionStart();
            String strToAdd = "@";
            // Inserts "@" at the cursor without replacing text and puts the cursor after it. The
            // text-change handler then runs so the "@" is seen as typed input.
            componentEditText.insertText(strToAdd,cursorPosition,cursorPosition);
            componentEditText.setSelection(cursorPosition + strToAdd.length());
            afterTextChangedEditText(false);
            setKeyboardStatus(KeyboardStatus.KEYBOARD);
        }
    }

    private void onClickMediaPoll() {
        JSONObject poll = new JSONObject();
        UtilsGoToActivity.goToActivityPollCreate(context, poll);
    }

    // endregion

    public void parseActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        Activity activity = (Activity) context;
        if (requestCode == RequestCodes.REQUEST_CODE_SELECT_PICTURE) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    JSONArray uris = new JSONArray();
                    boolean isVideo = false;
                    Uri uri = data.getData();
                    // A single pick arrives in getData(). Multiple picks arrive in ClipData.
                    if (uri != null) {
                        uris.put(UtilsJSON.createJSONObjectFromList("uri",uri.toString()));
                        if (getContentResolver().getType(uri).startsWith("video"))
                            isVideo = true;
                    } else {
                        ClipData mClipData = data.getClipData();
                        if (mClipData != null) {
                            int size = mClipData.getItemCount();
                            Uri uri1;
                            for (int i = 0; i < size; i++) {
                                ClipData.Item item = mClipData.getItemAt(i);
                                uri1 = item.getUri();
                                // A video is kept only if it is the sole item, or the first item
                                // collected; collection then stops. Images are always added. So
                                // [image, video, image] gives two images, and [video, image] gives
                                // just the video, sent as video.
                                if (getContentResolver().getType(uri1).startsWith("video")) {
                                    if (size == 1) {
                                        isVideo = true;
                                        uris.put(UtilsJSON.createJSONObjectFromList("uri",uri1.toString()));
                                    } else if (uris.length() == 0) {
                                        uris.put(UtilsJSON.createJSONObjectFromList("uri",uri1.toString()));
                                        isVideo = true;
                                        break;
                                    }
                                } else
                                    uris.put(UtilsJSON.createJSONObjectFromList("uri",uri1.toString()));
                            }
                        }
                    }


                    // An empty selection opens no preview.
                    if (uris.length() > 0){
                        setKeyboardStatus(KeyboardStatus.NONE);
                        String title = getGalleryTitle();
                        if (isVideo)
                            UtilsGoToActivity.goToActivityGalleryPreviewVideo(context, chatId, uris, title);
                        else
                            UtilsGoToActivity.goToActivityGalleryPreviewImage(context, chatId, uris, title);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, context.getResources().getString(R.string.user_pictures_upload_image_failed), Toast.LENGTH_SHORT).show();
                }
            }

        } else if (requestCode == RequestCodes.REQUEST_CODE_TAKE_PICTURE) {
            if (resultCode == Activity.RESULT_OK) {
                String path = UtilsLocalStorage.getLocalStorageString(context, "camera", "CapturedImagePath",null);
                if (path != null) {
                    Uri uri = Uri.parse(path);
                    if (uri != null) {
                        // The media scanner broadcast lets the gallery see the new file. The
                        // stored path is removed once used.
                        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri));
                        JSONArray uris = new JSONArray();
                        uris.put(UtilsJSON.createJSONObjectFromList("uri",uri.toString()));
                        setKeyboardStatus(KeyboardStatus.NONE);
                        UtilsLocalStorage.removeLocalStorage(context, "camera", "CapturedImagePath");
                        String title = getGalleryTitle();
                        UtilsGoToActivity.goToActivityGalleryPreviewImage(context, chatId, uris, title);
                    }
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.user_pictures_upload_image_failed), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == RequestCodes.REQUEST_CODE_TAKE_VIDEO) {

            if (resultCode == Activity.RESULT_OK) {
                // Same as the picture branch, except a non-OK result is only logged.
                String path = UtilsLocalStorage.getLocalStorageString(context, "camera", "CapturedVideoPath",null);
                if (path != null) {
                    Uri uri = Uri.parse(path);
                    JSONArray uris = new JSONArray();
                    uris.put(UtilsJSON.createJSONObjectFromList("uri",uri.toString()));
                    if(uri != null) {
                        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri));
                        setKeyboardStatus(KeyboardStatus.NONE);
                        UtilsLocalStorage.removeLocalStorage(context, "camera", "CapturedVideoPath");
                        String title = getGalleryTitle();
                        UtilsGoToActivity.goToActivityGalleryPreviewVideo(context, chatId, uris, title);
                    }
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.user_pictures_upload_image_failed), Toast.LENGTH_SHORT).show();
                }
            } else {
                UtilsDebug.logD("ActivityChat", "activity result error for REQUEST_CODE_TAKE_VIDEO");
            }
        } else if (requestCode == RequestCodes.REQUEST_CODE_SEND_MEDIA_FROM_PREVIEW) {
            if (resultCode == Activity.RESULT_OK) {
                String dataString  = data.getStringExtra("result");
                JSONArray items = UtilsJSON.createJSONArray(dataString);
                if (items != null && items.length() != 0) {
                    for (int i = 0; i < items.length(); i ++) {

                        JSONObject item = items.optJSONObject(i);

                        Uri uri = Uri.parse(item.optString("uri"));
                        String caption = item.optString("caption","");
                        // The item's type, default "picture", is overridden by a known file
                        // extension. The extension is the lowercased text after the last dot, so
                        // ".../IMG.JPG" becomes "jpg" and is sent as a picture. An unknown
                        // extension keeps the item's type.
                        String type = item.optString("type","picture");

                        String gaEventAction = "SendPicture";
                        if (type.equals("video"))
                            gaEventAction = "SendVideo";
                        String uriStr = uri.toString();
                        String ext = uriStr.substring(uriStr.lastIndexOf(".") + 1).toLowerCase();
                        switch (ext) {
                            case "jpeg":
                            case "jpg":
                            case "png":
                            case "bmp":
                            case "gif":
                                type = "picture";
                                gaEventAction = "SendPicture";
                                break;
                            case "mp4":
                            case "ts":
                            case "3gp":
                                type = "video";
                                gaEventAction = "SendVideo";
                                break;
                        }


                        String url = uri.toString();
                        String text = caption.length() > 0?caption:Utils.getMessageByMediaType(context,type,"");
                        // Adding the index gives each item in one batch its own timestamp and
                        // hashKey, even inside the same millisecond.
                        String currentDate = "" + (System.currentTimeMillis() + i);

                        final Intent pictureIntent = getPictureIntent(url,currentDate,text,caption,type);

                        String hashKey = getHashKey(chatId,currentDate);
                        pictureIntent.putExtra("hashKey",hashKey);
                        String mediaString = pictureIntent.getStringExtra("media");
                        JSONObject media = UtilsJSON.createJSONObject(mediaString);
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                startUploadMediaController(pictureIntent);
                            }
                        };
                        // The upload runnable is stored under its hashKey before it runs, so it
                        // can be found and run again by key.
                        serviceUploadCallbacks.put(hashKey, runnable);
                        // The local placeholder is added before the upload starts, so the upload's
                        // reply finds this hashKey to replace.
                        sendMessageToLocal(hashKey, text, media, currentDate);
                        runnable.run();
                        UtilsTracking.sendGAEvent(context, "ui_action_Send", gaEventAction, media.optString("type"), 0L);
                        UtilsTracking.sendFBEvent(context, gaEventAction);
                        UtilsTracking.sendDBEvent(gaEventAction, "", null);
                        trackCampaignSentItem(media.optString("type"));
                    }
                }
            }else {
                UtilsDebug.logD("ActivityChat", "activity result error for REQUEST_CODE_SEND_MEDIA_FROM_PREVIEW");
            }
        }else if (requestCode == 500 && resultCode == Activity.RESULT_OK) {
            // The first recognition result fills the edit text.
            ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            componentEditText.setText(thingsYouSaid.get(0));
        }
    }

    /**
     * Starts the upload. Only a reply carrying "newLine" updates the list: the line replaces the
     * placeholder with that hashKey, and its status sets that message's delivery state.
     */
    private void startUploadMediaController(Intent pictureIntent) {
        MediaUploadController mediaUploadController = MediaUploadController.getInstance();
        mediaUploadController.startSendService(pictureIntent, new PubSubRunnable() {
            @Override
            public void run(Object arg) {
                Intent intent = (Intent) arg;
                String hashKey = intent.getStringExtra("hashKey");
                String newLineStr = intent.getStringExtra("newLine");
                if (newLineStr != null) {
                    JSONObject newLine = UtilsJSON.createJSONObject(newLineStr);
                    // The extra is removed after use so this line is not applied again.
                    intent.removeExtra("newLine");
                    updateSendMessageToLocal(hashKey, newLine);
                    JSONArray hashKeys = new JSONArray();
                    hashKeys.put(hashKey);
                    int status = newLine.optInt("status");
                    updateResponseChatStatus(hashKeys,status);
                }
            }
        });

    }


}
