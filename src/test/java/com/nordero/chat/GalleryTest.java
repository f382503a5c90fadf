package com.nordero.chat;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.nordero.chat.Activities.ActivityChat;
import com.nordero.chat.Activities.ActivityGalleryFiles;
import com.nordero.chat.Activities.ActivityGalleryFolders;
import com.nordero.chat.Activities.ActivityGalleryPreviewImage;
import com.nordero.chat.Activities.ActivityGalleryPreviewVideo;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.tabs.ComponentTabs;
import com.nordero.chat.DataAccessLayer.DataAccessLayerSettings;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Services.RegistrationIntentService;
import com.nordero.chat.Services.ServiceUploader;
import com.nordero.chat.Utils.UtilsLocalStorage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.ChatClient;
import standin.ChatServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The gallery of the phone's pictures and videos, read from the media store, in a chat between
 * this install's user and another user of the stand-in server (22): folders, files, the picture
 * preview's limit of five, and a video through the transcoder and the upload service.
 */
// The stand-in's TLS server runs in this JVM: with Robolectric's Conscrypt provider first, the
// JDK's own TLS fails to start.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GalleryTest extends AppTest {

    private static int phones = 0;

    /** The rows of the phone's media store: {path, date modified} of pictures and of videos. */
    private static final List<Object[]> pictures = new ArrayList<>();
    private static final List<Object[]> videos = new ArrayList<>();

    private ChatClient other;

    /** The phone's media store as the gallery queries it, holding the rows above. */
    public static class MediaStoreRows extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            List<Object[]> rows = uri.getPath().contains("/video/") ? videos : pictures;
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < rows.size(); i++) {
                MatrixCursor.RowBuilder row = cursor.newRow();
                for (String column : projection) {
                    switch (column) {
                        case MediaStore.MediaColumns.DATA: row.add(rows.get(i)[0]); break;
                        case MediaStore.MediaColumns.DATE_MODIFIED: row.add(rows.get(i)[1]); break;
                        case MediaStore.MediaColumns._ID: row.add(i + 1); break;
                        default: row.add(0);
                    }
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void users() throws Exception {
        phones++;
        Globals.smsCode = "";
        Globals.userId = "";
        signIn("+1555060" + (1000 + phones), "Me");
        other = new ChatClient(ChatServer.url(), "+1555070" + (1000 + phones)).register("Other");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context().getPackageName() + "/" + R.raw.inside_chat),
                new ShadowMediaPlayer.MediaInfo());
        DataAccessLayerSettings.getData();
        Robolectric.buildIntentService(RegistrationIntentService.class, new Intent()).create().handleIntent();
        waitFor("push token sent", () -> UtilsLocalStorage.getLocalStorageString(context(), "identity", "fcmToken", "").length() > 0);
        pictures.clear();
        videos.clear();
        Robolectric.setupContentProvider(MediaStoreRows.class, "media");
    }

    @After
    public void waitForBackground() throws Exception {
        GroupsTest.backgroundDone();
    }

    /** A file in the phone's storage, in folder, with the given bytes; its path. */
    private static String phoneFile(String folder, String name, byte[] bytes) throws Exception {
        File file = new File(context().getExternalFilesDir(null), folder + "/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file.getAbsolutePath();
    }

    /** A small PNG picture. */
    private static byte[] picture() {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(60, 40, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(android.graphics.Color.rgb(0, 120, 255));
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The chat's gallery button, as the user taps it: the folders screen it starts, and its intent. */
    private static ActivityGalleryFolders openGallery(ActivityChat chat, Intent[] started) {
        chat.findViewById(R.id.imageViewPaperClip).performClick();
        ReflectionHelpers.<android.widget.PopupWindow>getField(chat, "componentIconboard").getContentView()
                .findViewById(R.id.buttonMediaGallery).findViewById(R.id.imageView).performClick();
        started[0] = nextStarted();
        assertEquals(ActivityGalleryFolders.class.getName(), started[0].getComponent().getClassName());
        return launch(ActivityGalleryFolders.class, started[0]);
    }

    /** Taps the folder at index of a folders list, as the user does; the files screen it starts. */
    private static Intent tapFolder(ActivityGalleryFolders folders, int listId) {
        ComponentListView list = folders.findViewById(listId);
        settle("folders listed", () -> list.getAdapter().getCount() > 0);
        list.getAdapter().getView(0, null, list.getListView()).findViewById(R.id.componentGalleryItem0)
                .findViewById(R.id.layoutClick).performClick();
        Intent intent = nextStarted();
        assertEquals(ActivityGalleryFiles.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Taps the file at index of the files grid, as the user does. */
    private static void tapFile(ActivityGalleryFiles files, int index) {
        ComponentListView list = files.findViewById(R.id.componentListView);
        int columns = com.nordero.chat.Components.gallery.ComponentGalleryFilesRow.getNumberOfColumns(files);
        android.view.ViewGroup row = (android.view.ViewGroup) list.getAdapter().getView(index / columns, null, list.getListView());
        List<android.view.View> items = new ArrayList<>();
        collectItems(row, items);
        items.get(index % columns).findViewById(R.id.layoutClick).performClick();
    }

    private static void collectItems(android.view.View view, List<android.view.View> items) {
        if (view instanceof com.nordero.chat.Components.gallery.ComponentGalleryFilesItem) {
            items.add(view);
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collectItems(((android.view.ViewGroup) view).getChildAt(i), items);
            }
        }
    }

    /**
     * Job 22: the gallery lists the media store's picture folders; in a folder the user selects
     * pictures, the sixth is refused, and the preview opens with the five picked.
     */
    @Test
    public void fivePicturesOfAFolderOpenThePreview() throws Exception {
        for (int i = 0; i < 6; i++) {
            pictures.add(new Object[]{phoneFile("Beach", "p" + i + ".png", picture()), 1000L - i});
        }
        pictures.add(new Object[]{phoneFile("Screenshots", "s.png", picture()), 900L});
        ActivityChat chat = openPrivateChat(other);
        ActivityGalleryFolders folders = openGallery(chat, new Intent[1]);
        Intent filesIntent = tapFolder(folders, R.id.componentListViewImages);
        assertEquals("Beach", filesIntent.getStringExtra("folderName"));
        // The store's pictures are grouped by folder, newest first.
        JSONArray listed = ReflectionHelpers.getField(folders, "responseImages");
        assertEquals(2, listed.length());
        assertEquals("Screenshots", listed.getJSONObject(1).getString("folderName"));
        assertEquals(6, ActivityGalleryFiles.folderFiles.length());

        ActivityGalleryFiles files = launch(ActivityGalleryFiles.class, filesIntent);
        ComponentMenuBar menu = files.findViewById(R.id.componentMenuBar);
        menu.getButton("select").layoutButton.performClick();
        settle("select mode", () -> ReflectionHelpers.<Boolean>getField(files, "isSelectMode"));
        for (int i = 0; i < 6; i++) {
            tapFile(files, i);
        }
        menu.getButton("ok").layoutButton.performClick();
        settle("preview started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

        Intent previewIntent = nextStarted();
        assertEquals(ActivityGalleryPreviewImage.class.getName(), previewIntent.getComponent().getClassName());
        JSONArray uris = new JSONArray(previewIntent.getStringExtra("uris"));
        assertEquals(5, uris.length());
        for (int i = 0; i < 5; i++) {
            assertEquals("file://" + pictures.get(i)[0], uris.getJSONObject(i).getString("uri"));
        }
        ActivityGalleryPreviewImage preview = launch(ActivityGalleryPreviewImage.class, previewIntent);
        android.support.v4.view.PagerAdapter pages = ReflectionHelpers.getField(preview, "pagerAdapter");
        assertEquals(5, pages.getCount());
    }

    /**
     * Job 22: a video picked in the gallery's Videos tab goes from its preview, with a caption,
     * back through the gallery screens to the chat; the upload service transcodes it, PUTs it and
     * adds the line, and the other user gets the video.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aGalleryVideoIsTranscodedUploadedAndSent() throws Exception {
        byte[] clip = new byte[200 * 1024];
        new java.util.Random(22).nextBytes(clip);
        videos.add(new Object[]{phoneFile("Movies", "clip.mp4", clip), 1000L});
        // The phone's video has a first frame, which the app takes for the thumbnail.
        DataSource.setFileDescriptorTransform((fd, offset) -> "the picked video");
        android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(320, 240, android.graphics.Bitmap.Config.ARGB_8888);
        frame.eraseColor(android.graphics.Color.GREEN);
        ShadowMediaMetadataRetriever.addFrame("the picked video", 1000, frame);

        ActivityChat chat = openPrivateChat(other);
        ServiceUploader service = MediaTest.uploaderService();
        Intent[] galleryIntent = new Intent[1];
        ActivityGalleryFolders folders = openGallery(chat, galleryIntent);
        ((ComponentTabs) folders.findViewById(R.id.componentTabs)).getTab(1).performClick();
        Intent filesIntent = tapFolder(folders, R.id.componentListViewVideos);
        ActivityGalleryFiles files = launch(ActivityGalleryFiles.class, filesIntent);
        tapFile(files, 0);
        Intent previewIntent = nextStarted();
        assertEquals(ActivityGalleryPreviewVideo.class.getName(), previewIntent.getComponent().getClassName());

        ActivityGalleryPreviewVideo preview = launch(ActivityGalleryPreviewVideo.class, previewIntent);
        ((EditText) preview.findViewById(R.id.editTextCaption)).setText("the waves");
        preview.findViewById(R.id.buttonSendMedia).performClick();
        settle("preview closed", preview::isFinishing);
        shadowOf(files).receiveResult(previewIntent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        shadowOf(folders).receiveResult(filesIntent, Activity.RESULT_OK, shadowOf(files).getResultIntent());
        shadowOf(chat).receiveResult(galleryIntent[0], Activity.RESULT_OK, shadowOf(folders).getResultIntent());
        service.onStartCommand(MediaTest.nextStartedService(ServiceUploader.class), 0, 1);

        settle("video on the server", () -> serverVideo(chat.getChatId()) != null);
        JSONObject media = serverVideo(chat.getChatId());
        assertEquals("the waves", media.optString("caption"));
        assertArrayEquals(clip, MediaTest.download(media.getString("mediaPictureUrl")));
    }

    /** The media of the other user's first video line from the server for chatId, or null. */
    private JSONObject serverVideo(String chatId) {
        try {
            JSONArray history = other.call("/v4/msg/gethistory", new JSONObject().put("chatId", chatId)).getJSONArray("chats");
            for (int i = 0; i < history.length(); i++) {
                String packetMedia = history.getJSONObject(i).getJSONObject("packet").optString("media");
                if (packetMedia.length() > 0 && new JSONObject(packetMedia).optString("type").equals("video")) {
                    return new JSONObject(packetMedia);
                }
            }
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
