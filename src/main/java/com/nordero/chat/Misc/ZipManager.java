package com.nordero.chat.Misc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Packs a folder into a zip file and unpacks it again. Entry names are relative to the folder, so
 * a zip made from one folder can be unpacked into another.
 */
public class ZipManager {

    private static final int BUFFER_SIZE = 8192;

    /**
     * Writes every file and subfolder of sourceDirectoryPath into zipFilePath, replacing an
     * existing zip. The folder itself is not an entry: "dir/chats/a" is stored as "chats/a".
     */
    public static void zip(String sourceDirectoryPath, String zipFilePath) throws IOException {
        File sourceDirectory = new File(sourceDirectoryPath);

        ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFilePath)));
        try {
            addDirectory(zipOutputStream, sourceDirectory, "");
        } finally {
            zipOutputStream.close();
        }
    }

    /**
     * Extracts every entry of zipFilePath under targetDirectoryPath, creating folders as needed.
     * Files already there with the same names are overwritten; other files are left alone.
     */
    public static void unzip(String zipFilePath, String targetDirectoryPath) throws IOException {
        File targetDirectory = new File(targetDirectoryPath);
        if (!targetDirectory.isDirectory() && !targetDirectory.mkdirs()) {
            throw new IOException("Cannot create " + targetDirectoryPath);
        }

        ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFilePath)));
        try {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                File file = new File(targetDirectory, entry.getName());
                String targetCanonicalPath = targetDirectory.getCanonicalPath();
                String fileCanonicalPath = file.getCanonicalPath();
                if (!fileCanonicalPath.equals(targetCanonicalPath)
                        && !fileCanonicalPath.startsWith(targetCanonicalPath + File.separator)) {
                    throw new IOException("Entry is outside " + targetDirectoryPath + ": " + entry.getName());
                }

                if (entry.isDirectory()) {
                    if (!file.isDirectory() && !file.mkdirs()) {
                        throw new IOException("Cannot create " + file.getPath());
                    }
                } else {
                    File parent = file.getParentFile();
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("Cannot create " + parent.getPath());
                    }

                    OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
                    try {
                        copy(zipInputStream, outputStream);
                    } finally {
                        outputStream.close();
                    }
                }

                zipInputStream.closeEntry();
            }
        } finally {
            zipInputStream.close();
        }
    }

    private static void addDirectory(ZipOutputStream zipOutputStream, File directory, String entryPrefix) throws IOException {
        File[] children = directory.listFiles();
        if (children == null) {
            throw new IOException("Cannot list " + directory.getPath());
        }

        for (File child : children) {
            String entryName = entryPrefix + child.getName();

            if (child.isDirectory()) {
                // Folder entries keep empty folders; zip marks them with a trailing slash.
                zipOutputStream.putNextEntry(new ZipEntry(entryName + "/"));
                zipOutputStream.closeEntry();
                addDirectory(zipOutputStream, child, entryName + "/");
            } else {
                zipOutputStream.putNextEntry(new ZipEntry(entryName));
                InputStream inputStream = new BufferedInputStream(new FileInputStream(child));
                try {
                    copy(inputStream, zipOutputStream);
                } finally {
                    inputStream.close();
                }
                zipOutputStream.closeEntry();
            }
        }
    }

    private static void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, count);
        }
    }
}
