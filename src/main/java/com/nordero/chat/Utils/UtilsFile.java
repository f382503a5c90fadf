/*
 * Static file helpers over java.io. Text is written with a BufferedWriter that first creates
 * missing folders and files, and read back line by line into one string. Other methods delete
 * files or whole folder trees, report a size, test existence or copy a file. Reads and writes
 * catch their own exceptions, so a failed read shows only as null and a failed write not at all;
 * copyFile alone passes IOException on to the caller.
 */
package com.nordero.chat.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.FileChannel;

public class UtilsFile {

    static String TAG = "UtilsFile";

    public static void writeToFile(String pathName, String fileName, String data, boolean isAppend) {
        // Adds a line break after data by default.
        writeToFile(pathName, fileName, data, isAppend, true);
    }

    public static void writeToFile(File file, String data, boolean isAppend) {
        // Splits the File into its parent folder and name, and keeps the default trailing line
        // break.
        writeToFile(file.getParent(), file.getName(), data, isAppend);
    }

    // Write to file
    public static void writeToFile(String pathName, String fileName, String data, boolean isAppend, boolean isNewLineNeeded) {
        BufferedWriter bw = null;

        File file = new File(pathName, fileName);
        // Any exception, including one from mkdirs or createNewFile, is dropped, so the caller
        // cannot tell that a write failed.
        try {
            // Creates the parent folders first, because createNewFile fails when the folder is
            // missing.
            if (!file.exists()) {
                File dir = new File(pathName);
                dir.mkdirs();

                file.createNewFile();
                UtilsDebug.logD(TAG, "created file " + fileName);
            }

            // With isAppend false, the file is truncated before writing.
            bw = new BufferedWriter(new FileWriter(file, isAppend));
            bw.write(data);

            if (isNewLineNeeded) {
                bw.newLine();
            }

            bw.flush();
        } catch (Exception w) {

        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }

    }

    public static String readFromFile(String pathName, String fileName) {
        File file = new File(pathName, fileName);
        return readFromFile(file);
    }

    // Read from file
    public static String readFromFile(File file) {
        // Stays null when the file cannot be opened or read, so null means failure and "" means an
        // empty file.
        String result = null;

        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(file));
            StringBuilder stringBuilder = new StringBuilder();

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // readLine strips line terminators and none are added back, so a file holding "a",
                // a newline and "b" reads as "ab".
                stringBuilder.append(line);
            }

            result = stringBuilder.toString();

        } catch (Exception e) {
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }

        return result;
    }


    public static boolean deleteFile(String pathName, String fileName) {
        File file = new File(pathName, fileName);
        // Returns false both for a missing file and for a failed delete.
        if (file != null && file.exists()) {
            return file.delete();
        }

        return false;
    }

    /**
     * Recursive delete of directory
     */
    public static void deleteDirectory(File path) {
        // Deletes depth first, children before their folder, because File.delete removes only
        // empty directories.
        if (path.exists()) {
            if (path.isDirectory()) {
                for (File file : path.listFiles()) {
                    deleteDirectory(file);
                }
            }

            path.delete();
        }
    }


    public static String getFileSize(String pathName, String fileName) {
        String fileSize = "";

        File file = new File(pathName, fileName);

        if (file != null) {
            // Whole kilobytes, rounded down by integer division: 1500 bytes gives "1", and a
            // missing file gives "0" because length() returns 0.
            fileSize = "" + file.length() / 1024;
        }

        return fileSize;
    }


    public static String getFileName(URL url) {
        String pathName = url.getPath();

        // file name ends before any '#' or '?'
        int end;
        // Stops at the first '#' or '?', or at the end of the path.
        for (end = 0; end < pathName.length() && pathName.charAt(end) != '#' && pathName.charAt(end) != '?'; end++) {
        }

        // and starts after the last '/' before that
        int start;
        // Walks back to the last '/' before end, and start++ then skips past it. Example:
        // "/a/b/c.txt" gives end 10; start stops at 4 and becomes 5, so the result is "c.txt".
        for (start = end - 1; start > 0 && pathName.charAt(start) != '/'; start--) {
        }
        start++;

        return pathName.substring(start, end);
    }

    public static boolean isFileExist(String filePath, String fileName) {
        File file = new File(filePath, fileName);

        if (file != null) {
            return file.exists();
        } else {
            return false;
        }
    }

    public static void copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = null;
        // The finally block closes both channels, and it closes the input channel even when
        // opening dst fails.
        try {
            outChannel = new FileOutputStream(dst).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }

}
