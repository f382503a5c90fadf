package com.nordero.chat;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.nordero.chat.Activities.ActivityChat;
import com.nordero.chat.Activities.ActivityGalleryFolders;
import com.nordero.chat.Activities.ActivityGalleryPreviewImage;
import com.nordero.chat.Activities.ActivityImageEditor;
import com.nordero.chat.Activities.ActivityPhoneValidation;
import com.nordero.chat.Activities.ActivityPreviewImage;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.Components.popups.ComponentPopupGeneral;
import com.nordero.chat.Components.tabs.ComponentTabs;
import com.nordero.chat.DataAccessLayer.DataAccessLayerSettings;
import com.nordero.chat.DataBase.DataBaseChat;
import com.nordero.chat.Misc.Globals;
import com.nordero.chat.Services.RegistrationIntentService;
import com.nordero.chat.Services.ServiceDownloader;
import com.nordero.chat.Services.ServiceUploader;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsMedia;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import standin.ChatClient;
import standin.ChatServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Media in a chat between this install's user and another user of the stand-in server: the
 * iconboard's stickers, gif/sticker SDK results, Giphy and image search (21), and a gallery
 * picture sent through the upload service, with the server's error 135 (22), masks (23), and a
 * received picture's download, preview, share and delete (24).
 */
// The stand-in's TLS server runs in this JVM: with Robolectric's Conscrypt provider first, the
// JDK's own TLS fails to start (its EC groups need a provider that handles every curve field).
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MediaTest extends AppTest {

    private static int phones = 0;

    private String me;
    private ChatClient other;

    @Before
    public void users() throws Exception {
        phones++;
        Globals.smsCode = "";
        Globals.userId = "";
        me = signIn("+1555040" + (1000 + phones), "Me");
        other = new ChatClient(ChatServer.url(), "+1555050" + (1000 + phones)).register("Other");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context().getPackageName() + "/" + R.raw.inside_chat),
                new ShadowMediaPlayer.MediaInfo());
        DataAccessLayerSettings.getData();
        Robolectric.buildIntentService(RegistrationIntentService.class, new Intent()).create().handleIntent();
        waitFor("push token sent", () -> UtilsLocalStorage.getLocalStorageString(context(), "identity", "fcmToken", "").length() > 0);
    }

    @After
    public void waitForBackground() throws Exception {
        GroupsTest.backgroundDone();
    }

    /** The media of the lines the other user gets from the server for chatId. */
    private JSONArray serverMedia(String chatId) {
        try {
            JSONArray history = other.call("/v4/msg/gethistory", new JSONObject().put("chatId", chatId)).getJSONArray("chats");
            JSONArray media = new JSONArray();
            for (int i = 0; i < history.length(); i++) {
                String packetMedia = history.getJSONObject(i).getJSONObject("packet").optString("media");
                if (packetMedia.length() > 0) {
                    media.put(new JSONObject(packetMedia));
                }
            }
            return media;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private JSONObject serverMediaOfType(String chatId, String type) {
        JSONArray media = serverMedia(chatId);
        for (int i = 0; i < media.length(); i++) {
            if (media.optJSONObject(i).optString("type").equals(type)) {
                return media.optJSONObject(i);
            }
        }
        return null;
    }

    /** The board page at position of the chat's list "emoji" or "search", or null while the pager has not built it. */
    private static View page(ActivityChat chat, String board, int position) {
        JSONArray pages = ReflectionHelpers.getField(chat, board.equals("emoji") ? "responseEmoji" : "responseSearch");
        return (View) pages.optJSONObject(position).opt("view");
    }

    /** True once the page at position is built and shows pictures. */
    private static boolean filled(ActivityChat chat, String board, int position) {
        return page(chat, board, position) != null && count(page(chat, board, position)) > 0;
    }

    /** The iconboard's window content: the chat moves its boards into a popup over the keyboard. */
    private static View board(ActivityChat chat) {
        return ((android.widget.PopupWindow) ReflectionHelpers.getField(chat, "componentIconboard")).getContentView();
    }

    /** Taps the first picture of a board page's grid, as the user does. */
    private static void tapFirst(View page, int itemId) {
        ComponentListView list = page.findViewById(R.id.componentListView);
        list.getAdapter().getView(0, null, list.getListView()).findViewById(itemId).performClick();
    }

    private static int count(View page) {
        return ((ComponentListView) page.findViewById(R.id.componentListView)).getAdapter().getCount();
    }

    /** Job 21: a sticker from the settings is sent from the emoji board. */
    @Test
    public void aStickerFromTheSettingsIsSent() throws Exception {
        ActivityChat chat = openPrivateChat(other);
        chat.findViewById(R.id.imageViewEmoji).performClick();
        ((ComponentTabs) board(chat).findViewById(R.id.componentTabsIconboardEmoji)).getTab(1).performClick();
        settle("sticker page", () -> filled(chat, "emoji", 1));
        tapFirst(page(chat, "emoji", 1), R.id.customImageViewSticker);
        settle("sticker on the server", () -> serverMediaOfType(chat.getChatId(), "sticker") != null);
        assertEquals(ChatServer.url() + "/files/sticker1.png", serverMediaOfType(chat.getChatId(), "sticker").optString("url"));
    }

    /**
     * Job 21: the search board fills its tabs from the gif/sticker SDK, Giphy and the image
     * searches for the typed text; a Giphy GIF and a found picture are sent.
     */
    @Test
    public void theSearchBoardFindsTheTypedText() throws Exception {
        ActivityChat chat = openPrivateChat(other);
        ((EditText) chat.findViewById(R.id.componentEditText)).setText("cat");
        chat.findViewById(R.id.imageViewSearch).performClick();
        ComponentTabs tabs = board(chat).findViewById(R.id.componentTabsIconboardSearch);
        settle("SDK gifs and stickers", () -> filled(chat, "search", 0) && filled(chat, "search", 1));

        tabs.getTab(2).performClick();
        settle("Giphy gifs", () -> filled(chat, "search", 2));
        tapFirst(page(chat, "search", 2), R.id.customImageViewGif);
        settle("gif on the server", () -> serverMediaOfType(chat.getChatId(), "giphyGif") != null);
        String gif = serverMediaOfType(chat.getChatId(), "giphyGif").getJSONObject("images").getJSONObject("fixed_height").getString("url");
        assertTrue(gif, gif.contains("/media/cat-"));

        tabs.getTab(3).performClick();
        settle("found pictures", () -> filled(chat, "search", 3));
        tapFirst(page(chat, "search", 3), R.id.customImageViewSticker);
        settle("picture on the server", () -> serverMediaOfType(chat.getChatId(), "image") != null);
        assertTrue(serverMediaOfType(chat.getChatId(), "image").getString("url").contains("/media/cat-pic0-"));
    }

    /** Job 21: the image search is asked for the whole typed text, an "&" in it too. */
    @Test
    public void theImageSearchGetsTheWholeTypedText() throws Exception {
        ActivityChat chat = openPrivateChat(other);
        ((EditText) chat.findViewById(R.id.componentEditText)).setText("cat & dog");
        chat.findViewById(R.id.imageViewSearch).performClick();
        ((ComponentTabs) board(chat).findViewById(R.id.componentTabsIconboardSearch)).getTab(3).performClick();
        settle("found pictures", () -> filled(chat, "search", 3));
        JSONArray pages = ReflectionHelpers.getField(chat, "responseSearch");
        String images = pages.optJSONObject(3).optJSONArray("images").toString();
        assertTrue(images, images.contains("cat-pic") && images.contains("dog-pic"));
    }

    /** A picture in the phone's storage, as the camera or a download leaves one. */
    private static String pictureFile(String name) throws Exception {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(300, 200, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(android.graphics.Color.rgb(255, 160, 0));
        java.io.File file = new java.io.File(context().getExternalFilesDir(null), name);
        try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return "file://" + file.getAbsolutePath();
    }

    /** The upload service as Android creates it for the app's bind and start. */
    static ServiceUploader uploaderService() {
        ServiceUploader service = Robolectric.buildService(ServiceUploader.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context(), ServiceUploader.class), service.onBind(new Intent(context(), ServiceUploader.class)));
        return service;
    }

    /** The next service the app started of kind, as Android would start it. */
    static Intent nextStartedService(Class<?> kind) {
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (started != null && !started.getComponent().getClassName().equals(kind.getName()));
        assertNotNull(kind.getSimpleName() + " started", started);
        return started;
    }

    static byte[] download(String url) throws Exception {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Sends a picture with caption as the user does: the chat's gallery button, the preview the
     * gallery opens with the picked picture, its caption and send; the upload service then runs
     * as Android starts it.
     */
    private void sendGalleryPicture(ActivityChat chat, String caption) throws Exception {
        sendGalleryPicture(chat, caption, false);
    }

    /** As above; with masked, the preview's edit first lays the first mask over the picture in the editor. */
    private void sendGalleryPicture(ActivityChat chat, String caption, boolean masked) throws Exception {
        ServiceUploader service = uploaderService();
        chat.findViewById(R.id.imageViewPaperClip).performClick();
        board(chat).findViewById(R.id.buttonMediaGallery).findViewById(R.id.imageView).performClick();
        Intent gallery = nextStarted();
        assertEquals(ActivityGalleryFolders.class.getName(), gallery.getComponent().getClassName());

        // The gallery's files screen opens the preview with the picked pictures.
        Intent intent = new Intent(context(), ActivityGalleryPreviewImage.class)
                .putExtra("chatId", chat.getChatId())
                .putExtra("uris", new JSONArray().put(new JSONObject().put("uri", pictureFile("beach.png"))).toString())
                .putExtra("title", "Send to Other");
        ActivityGalleryPreviewImage preview = launch(ActivityGalleryPreviewImage.class, intent);
        settle("preview page", () -> preview.findViewById(R.id.editTextCaption) != null);
        if (masked) {
            maskThePicture(preview);
        }
        ((EditText) preview.findViewById(R.id.editTextCaption)).setText(caption);
        preview.findViewById(R.id.buttonSendMedia).performClick();
        settle("preview closed", preview::isFinishing);
        shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        service.onStartCommand(nextStartedService(ServiceUploader.class), 0, 1);
    }

    /**
     * Job 22: a gallery picture with its caption goes from the preview through the upload
     * service's PUTs of the picture and its thumbnail to the server, and the other user gets the
     * media line.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aGalleryPictureIsUploadedAndSent() throws Exception {
        ActivityChat chat = openPrivateChat(other);
        sendGalleryPicture(chat, "at the beach");

        settle("picture on the server", () -> serverMediaOfType(chat.getChatId(), "picture") != null);
        JSONObject media = serverMediaOfType(chat.getChatId(), "picture");
        assertEquals("at the beach", media.optString("caption"));
        assertTrue(download(media.getString("mediaPictureUrl")).length > 0);
        assertTrue(download(media.getString("mediaThumbnailUrl")).length > 0);
    }

    /**
     * Job 22: when the server refuses the uploaded picture's line with error 135, the chat asks
     * to validate the phone again, and its OK opens phone validation.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void error135AfterAnUploadAsksToValidateThePhoneAgain() throws Exception {
        ActivityChat chat = openPrivateChat(other);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::refuseLinesWith135);
        server.start();
        System.setProperty(ChatServer.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            sendGalleryPicture(chat, "refused");
            settle("validation popup", () -> ComponentPopup.getInstance() instanceof ComponentPopupGeneral);
        } finally {
            System.setProperty(ChatServer.SERVER_PROPERTY, ChatServer.url());
            server.stop(0);
        }
        ComponentPopup.getInstance().findViewById(R.id.button0).performClick();
        assertEquals(ActivityPhoneValidation.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(UtilsLocalStorage.getLocalStorageBoolean(context(), "identity", "isPhoneValidationCompleted", true));
    }

    /** A server that answers a new chat line with error 135 and passes every other request to the stand-in. */
    private void refuseLinesWith135(HttpExchange exchange) throws java.io.IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] reply;
        int code = 200;
        if (exchange.getRequestURI().getPath().startsWith("/v4/msg/add/")) {
            reply = ("{\"status\":{\"error\":135,\"message\":\"" + me + "\"}}").getBytes(StandardCharsets.UTF_8);
        } else {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(ChatServer.url() + exchange.getRequestURI()).openConnection();
            connection.setRequestMethod(exchange.getRequestMethod());
            connection.setDoOutput(true);
            connection.getOutputStream().write(body);
            code = connection.getResponseCode();
            try (java.io.InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                reply = in.readAllBytes();
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    /**
     * Job 23: the preview's edit opens the editor, which offers the masks from the settings; a
     * tapped mask is laid over the picture, and Done hands the merged picture back to the preview
     * (and to the media scanner).
     */
    private void maskThePicture(ActivityGalleryPreviewImage preview) throws Exception {
        GroupsTest.tapMenu(preview, "edit");
        Intent edit = nextStarted();
        // Android hands the editor its own copy of the intent (Done sets the result on it).
        ActivityImageEditor editor = launch(ActivityImageEditor.class, new Intent(edit));
        ComponentMenuBar menu = editor.findViewById(R.id.componentMenuBar);
        menu.getButton("mask").layoutButton.performClick();
        settle("mask list", () -> maskIcon(editor) != null);
        maskIcon(editor).performClick();
        ViewGroup layers = editor.findViewById(R.id.layoutLayers);
        settle("mask laid over the picture", () -> layers.getChildCount() == 2
                && ((ImageView) layers.getChildAt(1)).getDrawable() != null && layers.getChildAt(1).getWidth() > 0);

        menu.getButton("done").layoutButton.performClick();
        settle("editor closed", editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(intent ->
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())));
        shadowOf(preview).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
    }

    /** Job 23: the picture with the mask merged in is sent in the chat, and the other user gets it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aMaskIsMergedIntoThePicture() throws Exception {
        ActivityChat chat = openPrivateChat(other);
        sendGalleryPicture(chat, "with a mask", true);

        settle("picture on the server", () -> serverMediaOfType(chat.getChatId(), "picture") != null);
        byte[] sent = download(serverMediaOfType(chat.getChatId(), "picture").getString("mediaPictureUrl"));
        android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(sent, 0, sent.length);
        assertNotNull("the picture the other user gets", bitmap);
        // The mask (magenta) covers the middle, the picture (orange) still shows at the edge.
        int middle = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        int edge = bitmap.getPixel(2, 2);
        assertTrue(Integer.toHexString(middle), Color.red(middle) > 240 && Color.green(middle) < 16 && Color.blue(middle) > 240);
        assertTrue(Integer.toHexString(edge), Color.red(edge) > 240 && Color.green(edge) > 140 && Color.blue(edge) < 16);
    }

    /** The first mask icon of the editor's mask list, built as the list shows it, or null. */
    private static View maskIcon(ActivityImageEditor editor) {
        ViewGroup pager = editor.findViewById(R.id.customViewPager);
        if (pager == null || pager.getChildCount() == 0) {
            return null;
        }
        ComponentListView list = (ComponentListView) pager.getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View icon = list.getAdapter().getView(i, null, list.getListView()).findViewById(R.id.customImageViewSticker);
            if (icon != null) {
                return icon;
            }
        }
        return null;
    }

    /** The other user uploads a JPEG to the server's upload slot and sends it to chatId as a picture line. */
    private void otherSendsPicture(String chatId, String caption) throws Exception {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(300, 200, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(0, 120, 255));
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
        JSONObject slot = other.call("/v4/upload/media", new JSONObject().put("method", "getUrl").put("chatId", chatId).put("fileType", "jpg"));
        javax.net.ssl.HttpsURLConnection put = (javax.net.ssl.HttpsURLConnection) new java.net.URL(slot.getString("uploadUrl")).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(jpeg.toByteArray());
        assertEquals(200, put.getResponseCode());
        other.call("/v4/msg/add", new JSONObject().put("chatId", chatId).put("message", "").put("hashKey", "picture1")
                .put("media", new JSONObject().put("type", "picture").put("caption", caption)
                        .put("mediaPictureUrl", slot.getString("mediaUrl")).put("mediaThumbnailUrl", slot.getString("mediaThumbUrl"))
                        .put("thumbnailBase64", android.util.Base64.encodeToString(jpeg.toByteArray(), android.util.Base64.NO_WRAP))));
    }

    /** The chat's row for the line hashKey, built as the list shows it, or null. */
    private static View row(ActivityChat chat, String hashKey) {
        ComponentListView list = chat.findViewById(R.id.componentListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((JSONObject) list.getAdapter().getItem(i)).optString("hashKey").equals(hashKey)) {
                return list.getAdapter().getView(i, null, list.getListView());
            }
        }
        return null;
    }

    /**
     * Job 24: a picture from the other user arrives by push in the open chat; a tap on its
     * download overlay has the downloader enqueue the picture's URL to the row's file; a tap on
     * the picture opens the preview, whose share starts a chooser and whose delete removes the
     * line and the file.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aReceivedPictureIsDownloadedViewedSharedAndDeleted() throws Exception {
        ActivityChat chat = openPrivateChat(other);
        otherSendsPicture(chat.getChatId(), "sunset");
        settle("picture line shown", () -> row(chat, "picture1") != null);
        View row = row(chat, "picture1");
        View overlay = row.findViewById(R.id.layoutProgressBarPicture);
        settle("download overlay", () -> overlay.getVisibility() == View.VISIBLE);
        JSONObject item = ((com.nordero.chat.Components.listView.ComponentListViewDataItem) row).getItemData();
        java.io.File file = UtilsMedia.getFile(chat.getChatId(), item.optLong("date"), false, UtilsMedia.MEDIA_TYPE_PICTURE, false);

        overlay.performClick();
        android.app.DownloadManager manager = context().getSystemService(android.app.DownloadManager.class);
        // The system's download manager answers the app's polls only after this block.
        synchronized (ShadowDownloadManager.class) {
            Robolectric.buildIntentService(ServiceDownloader.class, nextStartedService(ServiceDownloader.class)).create().handleIntent();
            assertEquals(1, shadowOf(manager).getRequestCount());
            long id = 0;
            while (shadowOf(manager).getRequest(id) == null) {
                id++;
            }
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
            String url = new JSONObject(item.optString("media")).optString("mediaPictureUrl");
            assertEquals(url, request.getUri().toString());
            assertEquals(file.getAbsolutePath(), request.getDestination().getPath());
            // As the system: the fetched bytes go to the destination.
            java.nio.file.Files.write(file.toPath(), download(url));
            // Robolectric's download cursor answers getInt only for the status, so the app's poll
            // never sees the sizes and its success: the download is stopped here.
            ServiceDownloader.stop(item.optString("chatId") + item.optString("date"));
        }

        row.findViewById(R.id.customImageViewPicture).performClick();
        Intent previewIntent = nextStarted();
        assertEquals(ActivityPreviewImage.class.getName(), previewIntent.getComponent().getClassName());
        ActivityPreviewImage preview = launch(ActivityPreviewImage.class, previewIntent);

        previewMenu(preview, R.id.popup_menu_item_share);
        settle("share chooser", () -> {
            Intent started = nextStarted();
            return started != null && Intent.ACTION_CHOOSER.equals(started.getAction());
        });

        previewMenu(preview, R.id.popup_menu_item_delete);
        ComponentPopup popup = ComponentPopup.getInstance();
        ((ViewGroup) popup.findViewById(R.id.layoutOptions)).getChildAt(0).findViewById(R.id.layoutMain).performClick();
        popup.findViewById(R.id.buttonOk).performClick();
        assertTrue(preview.isFinishing());
        assertEquals(0, new DataBaseChat(me, chat.getChatId()).readAllLines().length());
        assertFalse(file.exists());
    }

    /** Taps the preview's menu button, then the item of its popup menu, as the user does. */
    private static void previewMenu(ActivityPreviewImage preview, int itemId) throws Exception {
        GroupsTest.tapMenu(preview, "menu");
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
    }
}
