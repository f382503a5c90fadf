// Part of the Google Drive stand-in (no counterpart in Play services): keeps the Drive app folder
// in a local directory, because the real Drive files live on Google's servers, which aren't
// reachable here.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Each Drive item is a real file or directory inside its folder's directory, named after its title
 * (a taken name gets " (2)", " (3)" ... before the extension). Its title, MIME type and creation time
 * sit beside it in a hidden ".name.meta" properties file. Entries whose name starts with "." are
 * not Drive items. A file put into the directory by hand is an item too: its title is its name and
 * its creation time its modification time. A DriveId is the item's path relative to the app
 * folder, with "/" between names; the app folder itself is "".
 */
final class DriveStore {

    static final String PROPERTY_DIR = "stub.drive.dir";
    static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

    private static final String DEFAULT_DIR_NAME = "drive-appfolder";
    private static final String CONTENTS_DIR_NAME = ".contents";
    private static final String KEY_TITLE = "title";
    private static final String KEY_MIME_TYPE = "mimeType";
    private static final String KEY_CREATED_DATE = "createdDate";

    private DriveStore() {
    }

    /**
     * The app folder directory, created when missing.
     */
    static File root(GoogleApiClient client) {
        File root;
        String dir = System.getProperty(PROPERTY_DIR);
        if (dir != null && dir.length() > 0) {
            root = new File(dir);
        } else {
            Context context = client.getContext();
            File base = context != null ? context.getFilesDir() : null;
            if (base == null) {
                base = new File(System.getProperty("java.io.tmpdir"));
            }
            root = new File(base, DEFAULT_DIR_NAME);
        }
        root.mkdirs();
        return root;
    }

    static File fileOf(GoogleApiClient client, DriveId driveId) {
        File root = root(client);
        String resourceId = driveId.getResourceId();
        return resourceId.length() == 0 ? root : new File(root, resourceId);
    }

    static DriveId idOf(File root, File item) {
        String rootPath = root.getAbsolutePath();
        String itemPath = item.getAbsolutePath();
        if (itemPath.equals(rootPath)) {
            return new DriveId("");
        }
        return new DriveId(itemPath.substring(rootPath.length() + 1).replace(File.separatorChar, '/'));
    }

    /**
     * A new empty file for contents that have not been placed in a folder yet.
     */
    static File newContentsFile(File root) throws IOException {
        File contentsDir = new File(root, CONTENTS_DIR_NAME);
        contentsDir.mkdirs();
        return File.createTempFile("contents", ".tmp", contentsDir);
    }

    static Metadata read(File root, File item) {
        Properties properties = new Properties();
        File metaFile = metaFileOf(item);
        if (metaFile.isFile()) {
            try (InputStream in = new FileInputStream(metaFile)) {
                properties.load(in);
            } catch (IOException e) {
                properties.clear();
            }
        }

        String title = properties.getProperty(KEY_TITLE, item.getName());
        long createdDate = Long.parseLong(properties.getProperty(KEY_CREATED_DATE, Long.toString(item.lastModified())));
        long fileSize = item.isFile() ? item.length() : 0;

        return new Metadata(idOf(root, item), title, new Date(createdDate), fileSize);
    }

    /**
     * The items of a folder, in name order.
     */
    static List<Metadata> children(File root, File folder) {
        List<Metadata> children = new ArrayList<>();
        File[] entries = folder.listFiles();
        if (entries == null) {
            return children;
        }
        Arrays.sort(entries);
        for (File entry : entries) {
            if (!entry.getName().startsWith(".")) {
                children.add(read(root, entry));
            }
        }
        return children;
    }

    /**
     * Moves committed contents into the folder as a new file item.
     */
    static synchronized File createFile(File folder, String title, String mimeType, File contentsFile) throws IOException {
        File target = freeName(folder, title);
        if (!contentsFile.renameTo(target)) {
            copy(contentsFile, target);
            contentsFile.delete();
        }
        writeMeta(target, title, mimeType);
        return target;
    }

    static synchronized File createFolder(File folder, String title) throws IOException {
        File target = freeName(folder, title);
        if (!target.mkdir()) {
            throw new IOException("Cannot create folder " + target);
        }
        writeMeta(target, title, FOLDER_MIME_TYPE);
        return target;
    }

    static synchronized boolean deleteFile(File item) {
        if (!item.isFile()) {
            return false;
        }
        metaFileOf(item).delete();
        return item.delete();
    }

    private static File metaFileOf(File item) {
        return new File(item.getParentFile(), "." + item.getName() + ".meta");
    }

    private static void writeMeta(File item, String title, String mimeType) throws IOException {
        Properties properties = new Properties();
        properties.setProperty(KEY_TITLE, title);
        if (mimeType != null) {
            properties.setProperty(KEY_MIME_TYPE, mimeType);
        }
        properties.setProperty(KEY_CREATED_DATE, Long.toString(System.currentTimeMillis()));
        try (OutputStream out = new FileOutputStream(metaFileOf(item))) {
            properties.store(out, null);
        }
    }

    /**
     * A name for the title that no item in the folder uses. For example "a.zip" becomes
     * "a (2).zip" when "a.zip" is taken.
     */
    private static File freeName(File folder, String title) {
        String name = title.replace('/', '_').replace(File.separatorChar, '_');
        if (name.length() == 0) {
            name = "_";
        } else if (name.startsWith(".")) {
            name = "_" + name;
        }

        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";

        File candidate = new File(folder, name);
        for (int i = 2; candidate.exists() || metaFileOf(candidate).exists(); i++) {
            candidate = new File(folder, base + " (" + i + ")" + extension);
        }
        return candidate;
    }

    private static void copy(File source, File target) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
    }
}
