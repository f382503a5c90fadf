/*
 * Stores one chat's messages as JSON lines in numbered files inside a directory for each user and
 * chat under the app's files directory. New lines go to the newest file, and a new file with the
 * next number starts once that file holds MAX_LINES_INSIDE_FILE lines. Each stored line carries a
 * fileId and lineId that later reads, updates and deletes use to find it. Reads page forward or
 * backward from such a location, one file at a time. Edits read a whole file, change it in memory
 * and rewrite it through updateFile, which keeps a ".old" copy until the rewrite succeeds. The
 * methods that touch the files lock on DataBaseChat.class, so all instances share one lock.
 */
package com.nordero.chat.DataBase;

import android.content.Context;

import com.nordero.chat.Activities.ChatMahal;
import com.nordero.chat.Misc.NaturalOrderComparator;
import com.nordero.chat.Utils.UtilsJSON;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataBaseChat {

    /**
     * Values stored in each line's "status" field; isUpdateStatusAllowed decides which changes
     * between them updateStatus may make.
     */
    public static final int CHAT_STATUS_UNKNOWN = -1;
    public static final int CHAT_STATUS_CREATED = 0;
    public static final int CHAT_STATUS_SENT = 1;
    public static final int CHAT_STATUS_READ = 2;
    public static final int CHAT_STATUS_UNSENT = 3;
    public static final int CHAT_STATUS_DELIVERED = 4;

    /**
     * Maps a current status to the set of statuses it may change to, keyed as built by UtilsJSON.
     * A status with no entry here may change to anything.
     */
    public static final JSONObject CHAT_STATUS_MAP = UtilsJSON.createJSONObjectFromList(
    CHAT_STATUS_DELIVERED, UtilsJSON.createJSONObjectSetFromList(CHAT_STATUS_READ),
    CHAT_STATUS_READ, UtilsJSON.createJSONObjectSetFromList()
    );

    private static String TAG = "DataBaseChat";
    /**
     * Holds one file per block of lines, named by an integer, plus a transient "<name>.old" while
     * a file is rewritten.
     */
    private File chatDirectory;
    private String chatId;
    private String myUserId;
    public enum Direction {
        NEWER,
        OLDER
    }
    /**
     * Rollover threshold for the newest file, checked before each append pass.
     */
    private static int MAX_LINES_INSIDE_FILE = 100;

    //region constructor

    public DataBaseChat(String myUserId, String chatId) {
        this.myUserId = myUserId;
        this.chatId = chatId;
        Context context = ChatMahal.getInstance().getApplicationContext();
        // Each user has a directory holding one subdirectory per chat; deleteChat removes the user
        // directory once it is empty.
        String chatDirectoryName = context.getFilesDir() + "/" + DataBaseFile.DB_VERSION + "/chats/" + myUserId + "/" + chatId;
        chatDirectory = new File(chatDirectoryName);
    }

    //endregion

    //region private

    private File createChatFile(String filename) {
        // The lock is the class object, so one instance's work blocks every other instance. Nested
        // calls from already locked methods re-enter the same monitor.
        synchronized (DataBaseChat.class) {
            // create directory
            if(!chatDirectory.exists()) {
                chatDirectory.mkdirs();
            }

            // create file
            File file = new File(chatDirectory, filename);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return file;
        }
    }

    /**
     * Depth-first: children are removed before their parent, because a directory must be empty to
     * be deleted.
     */
    private void deleteDirectory(File directory) {
        synchronized (DataBaseChat.class) {
            if (directory.exists()) {
                if (directory.isDirectory()) {
                    for (File child : directory.listFiles()) {
                        deleteDirectory(child);
                    }
                }
                directory.delete();
            }
        }
    }

    //endregion

    //region public

    public void deleteChat() {
        synchronized (DataBaseChat.class) {
            deleteDirectory(chatDirectory);
            // remove the parent directory too when no chats are left in it
            File chatListParentDirectory = chatDirectory.getParentFile();
            // The parent is the user's directory. It is removed only when no other chat directory
            // is left in it.
            if (chatListParentDirectory.listFiles() != null &&
                    chatListParentDirectory.listFiles().length == 0) {
                chatListParentDirectory.delete();
            }
        }
    }

    /**
     * Wraps one message in a single-element batch. appendLine(File, ...) gives it a fileId and
     * lineId because it has none.
     */
    public void appendLine(String userId, String text, String formattedDate, String hashKey, String media, int status) {
        synchronized (DataBaseChat.class) {
            JSONObject line = UtilsJSON.createJSONObjectFromList(
                    "userId", userId,
                    "text", text,
                    "date", formattedDate,
                    "hashKey", hashKey,
                    "media", media,
                    "status", status
            );
            JSONArray lines = new JSONArray();
            lines.put(line);
            appendLines(lines);
        }
    }

    public void appendLines(JSONArray lines) {
        synchronized (DataBaseChat.class) {
            appendLines(lines, 0);
        }
    }

    /**
     * Recursive: each pass writes lines[start, start + MAX_LINES_INSIDE_FILE) into the newest file
     * and then recurses from that limit. A batch of 250 lines takes passes at 0, 100 and 200, and
     * the pass at 300 returns at once.
     */
    private void appendLines(JSONArray lines, int start) {
        synchronized (DataBaseChat.class) {
            if(start >= lines.length())
                return;

            // create or read the last file
            File[] files = getChatFiles();
            if(files.length == 0) {
                createChatFile("0");
                files = getChatFiles();
            }
            // The code treats the last file after this sort as the newest one.
            Arrays.sort(files, new NaturalOrderComparator());
            File mainFile = null;
            if(files.length > 0) {
                mainFile = files[files.length - 1];
            }

            // read the last file and see if it have a room for new updates
            JSONArray fileLines = readLines(mainFile);
            // Rollover needs a numeric file name: a full file "3" leads to a new, empty file "4".
            if(fileLines.length() >= MAX_LINES_INSIDE_FILE) {
                String fileIdString = mainFile.getName();
                int fileId = Integer.parseInt(fileIdString);
                fileId++;
                String newFileIdString = "" + fileId;
                mainFile = createChatFile(newFileIdString);
            }

            // append lines
            int limit = start + MAX_LINES_INSIDE_FILE;
            appendLine(mainFile, lines, start, limit);

            // more calls ?
            appendLines(lines, limit);
        }
    }

    /**
     * Appends lines[start, end). Each line without a lineId gets this file's name as fileId and
     * the next lineId. Lines are changed in place, so callers see the new ids. Returns false when
     * writing failed.
     */
    private boolean appendLine(File file, JSONArray lines, int start, int end) {
        synchronized (DataBaseChat.class) {
            if (lines.length() == 0) {
                return true;
            }

            // check limits
            if (end <= start) {
                return true;
            }

            // start the new append
            // "true" up here is for saying append=true and not rewrite
            BufferedWriter buf = null;
            try {
                // get the last line
                JSONArray fileLines = readLines(file);
                String fileName = file.getName();
                // The next lineId is the largest of three values: the file's line count, the
                // file's last lineId + 1, and the batch's last lineId + 1. A file with 3 lines
                // ending at lineId "2", given two lines without ids, numbers them 3 and 4.
                int lastLineId = fileLines.length();
                if (fileLines.length() > 0) {
                    JSONObject lastLine = fileLines.optJSONObject(fileLines.length() - 1);
                    String lastIdString = lastLine.optString("lineId", null);
                    if (lastIdString != null) {
                        int currentId = Integer.parseInt(lastIdString);
                        lastLineId = Math.max(lastLineId, currentId + 1);
                    }
                }
                // maybe in the new lines there is an bigger lineId
                if (lines.length() > 0) {
                    JSONObject lastLine = lines.optJSONObject(lines.length() - 1);
                    String lastIdString = lastLine.optString("lineId", null);
                    if (lastIdString != null) {
                        int currentId = Integer.parseInt(lastIdString);
                        lastLineId = Math.max(lastLineId, currentId + 1);
                    }
                }


                buf = new BufferedWriter(new FileWriter(file, true));
                for (int i = start; i < end && i < lines.length(); i++) {
                    JSONObject line = lines.optJSONObject(i);
                    String lineIdString = line.optString("lineId", null);
                    // Lines that already have a lineId keep both their ids. The lineId is only
                    // written when it is absent.
                    if (lineIdString == null) {
                        UtilsJSON.JSONObjectPut(line, "fileId", fileName);
                        UtilsJSON.JSONObjectPut(line, "lineId", lastLineId);
                    }
                    buf.write(line.toString());
                    buf.newLine();
                    // The counter advances for every written line, including lines that kept their
                    // ids.
                    lastLineId++;
                }
                buf.flush();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                if (buf != null) {
                    try {
                        buf.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
            return true;
        }
    }

    /**
     * Parses one JSON object per text line and skips lines that do not parse. A missing or
     * unreadable file gives an empty array, or whatever was parsed before the failure.
     */
    private JSONArray readLines(File file) {
        synchronized (DataBaseChat.class) {
            // read all the file
            JSONArray lines = new JSONArray();
            try {
                BufferedReader buf = new BufferedReader(new FileReader(file));
                String line;
                while ((line = buf.readLine()) != null) {
                    try {
                        JSONObject lineObject = new JSONObject(line);
                        lines.put(lineObject);
                    } catch (Exception e) {
                        // corrupted line
                    }
                }
                buf.close();
            } catch (Exception e) {

            }
            return lines;
        }
    }

    /**
     * A null location starts from the newest file. OLDER pages backward and any other value pages
     * forward.
     */
    public JSONArray readLines(JSONObject location, Direction direction) {
        synchronized (DataBaseChat.class) {
            JSONArray result;
            if (direction == Direction.OLDER) {
                result = readLinesOlder(location);
            } else {
                result = readLinesNewer(location);
            }
            return result;
        }
    }

    /**
     * Returns, in ascending order, the lines after the location in the first file that has any.
     * When the location is the last line of its file, it returns all of the next file's lines.
     */
    private JSONArray readLinesNewer(JSONObject location) {
        synchronized (DataBaseChat.class) {
            JSONArray result = new JSONArray();
            File[] files = getChatFiles();
            if (files.length == 0) {
                return result;
            }
            Arrays.sort(files, new NaturalOrderComparator());

            String fromFileId = (location == null)?null:location.optString("fileId");
            String fromLineId = (location == null)?null:location.optString("lineId");
            // search for the starting line
            int startingFileIndex = 0;
            // The search runs from the newest file. When no file name matches fromFileId, the
            // index stays 0, the oldest file.
            for (int fileIndex = files.length - 1; fileIndex >= 0; fileIndex--) {
                File file = files[fileIndex];
                String fileId = file.getName();
                if ((fromFileId == null) || (fileId.equals(fromFileId))) {
                    startingFileIndex = fileIndex;
                    break;
                }
            }

            for (int fileIndex = startingFileIndex; fileIndex < files.length; fileIndex++) {
                File file = files[fileIndex];
                // read the appropriate lines at each file
                JSONArray fileLines = readLines(file);
                // pick the lines that in the direction of streaming
                for (int line = fileLines.length() - 1; line >= 0; line--) {
                    JSONObject lineObject = fileLines.optJSONObject(line);
                    String lineId = lineObject.optString("lineId");
                    if (lineId.equals(fromLineId)) {
                        break;
                    }
                    result.put(lineObject);
                }
                // Later files are read in full, because the location applies only to the starting
                // file.
                fromLineId = null;
                if(result.length() > 0) {
                    break;
                }
            }
            // The result stops at the first file that produced lines, so one call returns lines
            // from one file at most.
            result = UtilsJSON.JSONArrayReverse(result);
            return result;
        }
    }

    /**
     * Mirror of readLinesNewer: returns the lines before the location in its file, in ascending
     * order. When the location is the file's first line, it moves to the previous file and returns
     * all of that file's lines.
     */
    private JSONArray readLinesOlder(JSONObject location) {
        synchronized (DataBaseChat.class) {
            JSONArray result = new JSONArray();
            File[] files = getChatFiles();
            if (files.length == 0) {
                return result;
            }
            Arrays.sort(files, new NaturalOrderComparator());

            String fromFileId = (location == null)?null:location.optString("fileId");
            String fromLineId = (location == null)?null:location.optString("lineId");
            // search for the starting line
            int startingFileIndex = 0;
            for (int fileIndex = files.length - 1; fileIndex >= 0; fileIndex--) {
                File file = files[fileIndex];
                String fileId = file.getName();
                if ((fromFileId == null) || (fileId.equals(fromFileId))) {
                    startingFileIndex = fileIndex;
                    break;
                }
            }

            // Steps toward older files until one yields lines or the oldest file has been read.
            for (int fileIndex = startingFileIndex; fileIndex >= 0; fileIndex--) {
                File file = files[fileIndex];
                // read the appropriate lines at each file
                JSONArray fileLines = readLines(file);
                // pick the lines that in the direction of streaming
                for (int line = 0; line < fileLines.length(); line++) {
                    JSONObject lineObject = fileLines.optJSONObject(line);
                    String lineId = lineObject.optString("lineId");
                    if (lineId.equals(fromLineId)) {
                        break;
                    }
                    result.put(lineObject);
                }
                fromLineId = null;
                if(result.length() > 0) {
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Concatenates every file in sorted order, oldest first as the code orders them.
     */
    public JSONArray readAllLines() {
        synchronized (DataBaseChat.class) {
            File[] files = getChatFiles();
            JSONArray lines = new JSONArray();
            if (files.length == 0) {
                return lines;
            }
            Arrays.sort(files, new NaturalOrderComparator());
            for (int i = 0; i < files.length; i++) {
                // read the appropriate lines at each file
                File file = files[i];
                JSONArray fileLines = readLines(file);
                lines = UtilsJSON.JSONArrayConcatenate(lines, fileLines);
            }
            return lines;
        }
    }

    /**
     * Rewrites the line's file without it. Lines whose media "type" is systemDate or systemMessage
     * are dropped from that file too. A fileId that names no file does nothing.
     */
    public void deleteLine(JSONObject line) {
        synchronized (DataBaseChat.class) {
            // delete by fileId, lineId
            String fileId = line.optString("fileId");
            String lineId = line.optString("lineId");
            File file = new File(chatDirectory, fileId);
            // check if the file exists
            if (file.exists()) {
                // read all lines
                JSONArray lines = readLines(file);
                // remove the needed
                JSONArray newLines = new JSONArray();
                for (int i = 0; i < lines.length(); i++) {
                    JSONObject currentLine = lines.optJSONObject(i);
                    String currentLineId = currentLine.optString("lineId");
                    if (!currentLineId.equals(lineId)) {
                        // check if not a system message
                        JSONObject media = UtilsJSON.createJSONObject(currentLine.optString("media", "{}"));
                        String messageType = media.optString("type", "");
                        if(messageType.equals("systemDate") || messageType.equals("systemMessage")) {

                        }
                        else {
                            newLines.put(currentLine);
                        }
                    }
                }
                // rewrite the file with the new lines
                updateFile(fileId, newLines);
            }
        }
    }

    /**
     * Writes lines as the whole new content of the file. If the append fails, the ".old" copy is
     * renamed back.
     */
    private void updateFile(String fileId, JSONArray lines) {
        synchronized (DataBaseChat.class) {
            // locate by fileId
            File file = new File(chatDirectory, fileId);
            // check if the file exists
            if (file.exists()) {
                // set the old file aside until the new lines are written
                File oldFile = new File(chatDirectory, fileId + ".old");
                // The ".old" name contains a dot, so getChatFiles skips it during the rewrite.
                // appendLine then finds no existing lines and numbers only from the batch.
                file.renameTo(oldFile);
                // write new lines to the file, or put the old file back
                if (appendLine(file, lines, 0, lines.length())) {
                    oldFile.delete();
                } else {
                    oldFile.renameTo(file);
                }
            }
        }
    }

    /**
     * Worked case: current 4 (DELIVERED) may only become a status in its set, which holds 2
     * (READ). The set for current 2 is empty, so a READ line never changes. A current status of 0,
     * 1 or 3 has no entry and may change to anything.
     */
    public static boolean isUpdateStatusAllowed(int currentStatus, int newStatus) {
        JSONObject currentMap = CHAT_STATUS_MAP.optJSONObject(String.valueOf(currentStatus));
        if(currentMap == null) {
            return true;
        }
        if(currentMap.opt(String.valueOf(newStatus)) != null) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Walks files and lines newest first, so for a repeated hashKey only the newest line with an
     * allowed change is updated. The newest line is updated once its hashKey is removed from the
     * pending list.
     */
    public void updateStatus(JSONArray hashKeys, int status) {
        synchronized (DataBaseChat.class) {
            File[] files = getChatFiles();
            if (files.length == 0 || hashKeys == null || hashKeys.length() == 0) {
                return;
            }
            Arrays.sort(files, new NaturalOrderComparator());
            for (int fileId = files.length - 1; fileId >= 0; fileId--) {
                if(hashKeys.length() <= 0) {
                    // all changes are done. No need for more
                    break;
                }
                File currentFile = files[fileId];
                String currentFileName = currentFile.getName();
                // get all lines of the file
                JSONArray currentLines = readLines(currentFile);
                // iterate over all lines
                boolean isFileNeedUpdate = false;
                for (int lineId = currentLines.length() - 1; lineId >= 0; lineId--) {
                    if(hashKeys.length() <= 0) {
                        // all changes are done. No need for more
                        break;
                    }

                    JSONObject currentLine = currentLines.optJSONObject(lineId);
                    String hashKey = currentLine.optString("hashKey");
                    int indexOfHashKey = UtilsJSON.JSONArrayIndexOf(hashKeys, hashKey);
                    // A line whose hashKey was already handled no longer matches, because handled
                    // keys are removed below.
                    if (indexOfHashKey >= 0) {
                        // update the status of the line
                        int currentStatus = currentLine.optInt("status");
                        // A refused change leaves the hashKey pending, so an older line with the
                        // same key can still be updated.
                        if(!isUpdateStatusAllowed(currentStatus, status)) {
                            // status change is not allowed
                            continue;
                        }
                        isFileNeedUpdate = true;
                        UtilsJSON.JSONObjectPut(currentLine, "status", status);
                        // remove from hashKey array
                        hashKeys = UtilsJSON.JSONArrayRemove(hashKeys, indexOfHashKey);
                    }
                }
                // check if need to update
                if (isFileNeedUpdate) {
                    // Each changed file is rewritten once, after all its lines have been checked.
                    updateFile(currentFileName, currentLines);
                }
            }
        }
    }

    /**
     * Files are searched newest first, but lines within a file from the top. Returns the first
     * match found that way, or null.
     */
    public JSONObject getLine(String hashKey) {
        synchronized (DataBaseChat.class) {
            // simply iterate
            File[] files = getChatFiles();
            if (files.length == 0) {
                return null;
            }
            Arrays.sort(files, new NaturalOrderComparator());
            for (int fileId = files.length - 1; fileId >= 0; fileId--) {
                File currentFile = files[fileId];
                // get all lines of the file
                JSONArray currentLines = readLines(currentFile);
                // iterate over all lines
                for (int lineId = 0; lineId < currentLines.length(); lineId++) {
                    JSONObject currentLine = currentLines.optJSONObject(lineId);
                    String hashKeyCurrent = currentLine.optString("hashKey");
                    if (hashKeyCurrent.equals(hashKey)) {
                        // we found what we have looked for
                        return currentLine;
                    }
                }
            }
            return null;
        }
    }

    /**
     * If no line has the lineId, the file is rewritten unchanged. The file is set aside before
     * appendLine reads it, so a newLine without a lineId is numbered from the last line's lineId +
     * 1, or from 0.
     */
    public void updateLine(JSONObject oldLineLocation, JSONObject newLine) {
        synchronized (DataBaseChat.class) {
            // locate by fileId, lineId
            String fileId = oldLineLocation.optString("fileId");
            String lineId = oldLineLocation.optString("lineId");
            File file = new File(chatDirectory, fileId);
            // check if the file exists
            if (file.exists()) {
                // read all lines
                JSONArray lines = readLines(file);
                for (int i = 0; i < lines.length(); i++) {
                    JSONObject currentLine = lines.optJSONObject(i);
                    String currentLineId = currentLine.optString("lineId");
                    if (currentLineId.equals(lineId)) {
                        // replace the old line with the new one
                        lines = UtilsJSON.JSONArraySplice(lines, i, 1, newLine);
                        break;
                    }
                }

                // rewrite the file with the new lines
                updateFile(fileId, lines);
            }
        }
    }

    //endregion

    //region file utils

    private File[] getChatFiles() {
        // Accepts only names without a dot, so the numbered line files are listed and the ".old"
        // copies are not.
        FilenameFilter fileNameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                int i = name.indexOf(".");
                if (i == -1)
                    return true;
                else
                    return false;
            }
        };
        File[] result = chatDirectory.listFiles(fileNameFilter);
        // listFiles gives null when the directory does not exist yet; an empty array lets callers
        // test the length alone.
        if(result == null) {
            result = new File[0];
        }
        return result;
    }

    //endregion
}
