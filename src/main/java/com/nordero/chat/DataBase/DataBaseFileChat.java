/*
 * Stores one conversation between two user ids as numbered text files of JSON lines under the
 * app's files directory, each file meant to hold about MAX_LINES_INSIDE_FILE lines. Appends go
 * through appendLines, which picks or creates the highest-numbered file and stamps each new line
 * with a fileId and a lineId. Reads, status updates and deletes sort the files in natural order
 * and find lines by those ids or by hashKey. Rewrites of existing lines go through updateFile,
 * which replaces one whole file. Reads and writes of the chat files run while holding the lock on
 * DataBaseFileChat.class, which all instances share across every chat.
 */
package com.nordero.chat.DataBase;

import android.content.Context;

import com.nordero.chat.Activities.ChatMahal;
import com.nordero.chat.Misc.NaturalOrderComparator;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsMedia;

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

public class DataBaseFileChat {
    private static String TAG = "DataBaseFileChat";
    private File chatDirectory;
    /**
     * Line cap per chat file: appendLines starts the next-numbered file once the last one holds
     * this many lines, and it also writes incoming lines in batches of this size.
     */
    private static int MAX_LINES_INSIDE_FILE = 100;

    /**
     * Status codes stored in each line's status field; isUpdateStatusAllowed checks changes
     * between them against CHAT_STATUS_MAP.
     */
    public static final int CHAT_STATUS_UNKNOWN = -1;

    public static final int CHAT_STATUS_CREATED = 0;
    public static final int CHAT_STATUS_SENT = 1;
    public static final int CHAT_STATUS_READ = 2;
    public static final int CHAT_STATUS_UNSENT = 3;
    public static final int CHAT_STATUS_DELIVERED = 4;

    /**
     * Allowed status changes keyed by the old status. As isUpdateStatusAllowed reads it, a
     * delivered line may move only to read, a read line may move to no other status, and a status
     * with no entry here may change to anything.
     */
    public static final JSONObject CHAT_STATUS_MAP = UtilsJSON.createJSONObjectFromList(
                                                                                          CHAT_STATUS_DELIVERED,              UtilsJSON.createJSONObjectSetFromList(
                                                                                                                                                              CHAT_STATUS_READ
                                                                                                                                                            ),
                                                                                          CHAT_STATUS_READ,              UtilsJSON.createJSONObjectSetFromList(
                                                                                                                                                          )
                                                                                        );


    /**
     * Chooses whether readLines pages toward lines written after the anchor line or before it.
     */
    public enum Direction {
        NEWER, OLDER;
    }

    public DataBaseFileChat(
                               String yourId,
                               String theirId
                           ) {
        // The path is built from the application context held by ChatMahal, so that instance must
        // exist before any chat is opened.
        Context context = ChatMahal.getInstance().getApplicationContext();
        String pathStr =
                context.getFilesDir() + "/dbf_ver_1/chats/" +
                    yourId + "/" +
                    theirId;
        // Only the path is built here; the directory and files are created on the first write.
        chatDirectory = new File(pathStr);
    }

    /**
     * Creates the chat directory and the named file if either is missing, and returns the File
     * either way; a failed create is only printed, so the returned File may not exist.
     */
    private File createChatFile(String fileName) {
        synchronized (DataBaseFileChat.class) {
            if (!chatDirectory.exists()) {
                chatDirectory.mkdirs();
            }

            File file = new File(
                                    chatDirectory,
                                    fileName
                                );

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
     * Deletes depth-first, children before their directory, since File.delete does not remove a
     * directory that still has entries.
     */
    private void deleteDirectory(File directory) {
        synchronized (DataBaseFileChat.class) {
            if (!directory.exists()) {
                return;
            }

            if (directory.isDirectory()) {
                File[] children = directory.listFiles();
                for (int i = 0; i < children.length; i++) {
                    deleteDirectory(children[i]);
                }
            }

            directory.delete();
        }
    }

    /**
     * Removes this chat's directory, then also removes the yourId directory above it once no other
     * chat is left inside.
     */
    public void deleteChat() {
        synchronized (DataBaseFileChat.class) {
            deleteDirectory(chatDirectory);
            File yourIdDirectory = chatDirectory.getParentFile();
            // listFiles gives null when the parent is missing or unreadable, so the emptiness
            // check runs only when an array comes back.
            if (yourIdDirectory.listFiles() != null) {
                if (yourIdDirectory.listFiles().length == 0) {
                    yourIdDirectory.delete();
                }
            }
        }
    }

    /**
     * Wraps one message as a JSON object and appends it through appendLines, which gives it a
     * fileId and lineId; the date is stored exactly as passed.
     */
    public void appendLine(
                              String userId,
                              String text,
                              String date,
                              String hashKey,
                              String media,
                              int status
                          ) {
        synchronized (DataBaseFileChat.class) {
            JSONObject yourData = UtilsJSON.createJSONObjectFromList(
                                                                        "userId", userId,
                                                                        "text", text,
                                                                        "date", date,
                                                                        "hashKey", hashKey,
                                                                        "media", media,
                                                                        "status", status
                                                                    );

            JSONArray yourChats = new JSONArray();
            yourChats.put(yourData);

            appendLines(yourChats);
        }
    }

    public void appendLines(JSONArray yourChats) {
        synchronized (DataBaseFileChat.class) {
            int start = 0;
            appendLines(yourChats, start);
        }
    }


    // Writes the lines in chunks of MAX_LINES_INSIDE_FILE, starting a new file when the last one is full
    private void appendLines(
                                JSONArray yourChats,
                                int start
                            ) {
        synchronized (DataBaseFileChat.class) {
            // Ends the recursion once start passes the input; each call writes at most one batch
            // of MAX_LINES_INSIDE_FILE items.
            if (start >= yourChats.length()) {
                return;
            }

            File[] files = getChatFiles();

            // With no files yet, file "0" is created, so file numbering starts at zero.
            if (files.length == 0) {
                createChatFile("0");
                files = getChatFiles();
            }

            // After this sort the last element is taken as the newest file, and its name is parsed
            // as an integer to number the next one.
            Arrays.sort(files, new NaturalOrderComparator());

            File file = null;

            if (files.length > 0) {
                file = files[files.length - 1];
            }

            // Only a full file triggers a new one, so a file holding 40 lines still receives a
            // whole batch of 100 and can end above the limit. Example at the limit: last file "3"
            // holds 100 lines, so "4" is created and items 0 to 99 go there; the recursive call
            // with start 100 finds "4" full and opens "5".
            JSONArray lastFileLines = readLines(file);
            if (lastFileLines.length() >= MAX_LINES_INSIDE_FILE) {
                // File names are integers, so the next file is the last name plus one.
                int newName = Integer.parseInt(file.getName()) + 1;
                file = createChatFile("" + newName);
            }

            appendLine(
                          file,
                          yourChats,
                          start,
                          start + MAX_LINES_INSIDE_FILE
                      );

            appendLines(
                           yourChats,
                           start + MAX_LINES_INSIDE_FILE
                       );
        }
    }

    /**
     * Writes items start..end-1 to the end of the file. Each item without a lineId is stamped with
     * this file's name as fileId and the next free lineId. Items that already carry a lineId keep
     * their ids, which is how rewrites after a delete or update preserve them. Returns false when
     * writing failed.
     */
    private boolean appendLine(
                               File file,
                               JSONArray yourChats,
                               int start,
                               int end
                           ) {
        synchronized (DataBaseFileChat.class) {
            // An empty input or an empty range writes nothing and counts as success.
            if (yourChats.length() == 0 || end <= start) {
                return true;
            }

            BufferedWriter bufferWriter = null;

            try {
                // When called from updateFile the file has just been renamed away, so this read
                // gives an empty array and the ids come only from the items themselves.
                JSONArray lines = readLines(file);
                String fileId = file.getName();
                // The counter starts at the line count and is raised past the last stored lineId
                // and past the last incoming item's lineId, so new ids don't repeat ones already
                // in the file or the batch. Example: 3 lines whose last lineId is 7 give max(3, 8)
                // = 8.
                int lineId = lines.length();

                if (lines.length() > 0) {
                    JSONObject lastLine;
                    String lastStoredLineId;

                    lastLine = lines.optJSONObject(lines.length() - 1);
                    lastStoredLineId = lastLine.optString("lineId", null);

                    if (lastStoredLineId != null) {
                        lineId = Math.max(
                                             lineId,
                                             Integer.parseInt(lastStoredLineId) + 1
                                         );
                    }
                }

                if (yourChats.length() > 0) {
                    JSONObject lastLine;
                    String lastStoredLineId;

                    lastLine = yourChats.optJSONObject(yourChats.length() - 1);
                    lastStoredLineId = lastLine.optString("lineId", null);

                    if (lastStoredLineId != null) {
                        lineId = Math.max(
                                             lineId,
                                             Integer.parseInt(lastStoredLineId) + 1
                                         );
                    }
                }

                // FileWriter in append mode adds after any existing text, and creates the file
                // when updateFile has just moved it aside.
                bufferWriter = new BufferedWriter(new FileWriter(file, true));

                for ( ; start < end && start < yourChats.length(); start++) {
                    JSONObject yourChat = yourChats.optJSONObject(start);
                    // Only items without a lineId are stamped, with this file's name as fileId and
                    // the running counter as lineId.
                    if (yourChat.optString("lineId", null) == null) {
                        UtilsJSON.JSONObjectPut(
                                                   yourChat,
                                                   "fileId", fileId
                                               );
                        UtilsJSON.JSONObjectPut(
                                                   yourChat,
                                                   "lineId",
                                                   lineId
                                               );
                    }
                    else {
                        // An item carrying its own lineId raises the counter to at least that id,
                        // so later unstamped items in the same batch get higher ids. Example:
                        // items with lineIds 5 and 6 followed by a new item give the new item 7.
                        lineId = Math.max(
                                             lineId,
                                             Integer.parseInt(yourChat.optString("lineId"))
                                         );
                    }

                    bufferWriter.write(yourChat.toString());
                    bufferWriter.newLine();
                    lineId++;
                }

                bufferWriter.flush();
            }
            catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            finally {
                if (bufferWriter != null) {
                    try {
                        bufferWriter.close();
                    }
                    catch (IOException e) {}
                }
            }
            return true;
        }
    }

    /**
     * Parses one JSON object per text line; lines that fail to parse are skipped, and a missing or
     * unreadable file gives an empty array.
     */
    private JSONArray readLines(File file) {
        synchronized (DataBaseFileChat.class) {
            JSONArray ret = new JSONArray();

            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;
                while ((line = br.readLine()) != null) {
                    try {
                        JSONObject yourChat = new JSONObject(line);
                        ret.put(yourChat);
                    } catch (Exception ignored) {
                    }
                }
                br.close();
            } catch (Exception e) {

            }

            return ret;
        }
    }

    /**
     * Returns one page of lines next to the anchor line, or from the newest file when the anchor
     * is null; a page never spans more than one file.
     */
    public JSONArray readLines(
                                  JSONObject lastLineOfYourChats,
                                  Direction direction
                              ) {

        synchronized (DataBaseFileChat.class) {
            if (direction == Direction.OLDER) {
                return readLinesOlder(lastLineOfYourChats);
            }
            else {
                return readLinesNewer(lastLineOfYourChats);
            }
        }
    }

    /**
     * Finds the file named by the anchor's fileId (the newest file for a null anchor) and scans it
     * from its end backward, collecting lines until the anchor's lineId. If that file gives
     * nothing, the next file is read with no anchor and all of its lines are taken. The scan stops
     * at the first file that gives any lines.
     */
    private JSONArray readLinesNewer(JSONObject lastLineOfYourChats) {
        synchronized (DataBaseFileChat.class) {
            JSONArray ret = new JSONArray();
            File[] files = getChatFiles();

            if (files.length == 0) {
                return ret;
            }

            Arrays.sort(files, new NaturalOrderComparator());
            int index = 0;

            String fileId = (lastLineOfYourChats == null) ? null : lastLineOfYourChats.optString("fileId");
            String lineId = (lastLineOfYourChats == null) ? null : lastLineOfYourChats.optString("lineId");

            for (int j = files.length - 1; j >= 0; j--) {
                File file = files[j];
                String fileName = file.getName();

                // When no file matches the anchor's fileId, index stays 0 and the scan starts at
                // the oldest file.
                if (fileId == null || fileName.equals(fileId)) {
                    index = j;
                    break;
                }
            }

            for (int i = index; i < files.length; i++) {
                File file = files[i];
                JSONArray lines = readLines(file);

                for (int j = lines.length() - 1; j >= 0; j--) {
                    JSONObject yourChat = lines.optJSONObject(j);
                    if (yourChat.optString("lineId").equals(lineId)) {
                        break;
                    }
                    else {
                        ret.put(yourChat);
                    }
                }

                if (ret.length() > 0) {
                    break;
                }
                else {
                    lineId = null;
                }
            }

            // Lines were gathered newest-first, so reversing puts them back in file order.
            ret = UtilsJSON.JSONArrayReverse(ret);

            return ret;
        }
    }

    /**
     * Starts at the anchor's file (the newest file for a null anchor) and collects lines from its
     * start up to, but not including, the anchor's lineId, in file order. If nothing comes before
     * the anchor, it drops to the previous file and takes all of it; a null anchor returns the
     * whole newest file.
     */
    private JSONArray readLinesOlder(JSONObject  lastLineOfYourChats) {
        synchronized (DataBaseFileChat.class) {
            JSONArray ret = new JSONArray();
            File[] files = getChatFiles();

            if (files.length == 0) {
                return ret;
            }

            Arrays.sort(files, new NaturalOrderComparator());
            int index = 0;

            String fileId = (lastLineOfYourChats == null) ? null : lastLineOfYourChats.optString("fileId");
            String lineId = (lastLineOfYourChats == null) ? null : lastLineOfYourChats.optString("lineId");

            for (int i = files.length - 1; i >= 0; i--) {
                File file = files[i];
                String fileName = file.getName();

                if (fileId == null || fileName.equals(fileId)) {
                    index = i;
                    break;
                }
            }

            // Walks from the anchor's file toward the oldest file, stopping at the first one that
            // gives lines.
            for (int i = index; i >= 0; i--) {
                File file = files[i];
                JSONArray lines = readLines(file);

                for (int j = 0; j < lines.length(); j++) {
                    JSONObject yourChat = lines.optJSONObject(j);
                    if (yourChat.optString("lineId").equals(lineId)) {
                        break;
                    }
                    else {
                        ret.put(yourChat);
                    }
                }

                if (ret.length() > 0) {
                    break;
                }
                else {
                    lineId = null;
                }
            }

            return ret;
        }
    }

    /**
     * Lists entries in the chat directory whose names have no dot, which leaves out the ".old"
     * copies made by updateFile; a missing directory gives an empty array, not null.
     */
    private File[] getChatFiles() {
        FilenameFilter fileNameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                if (name.indexOf(".") == -1) {
                    return true;
                }
                return false;
            }
        };

        File[] ret = chatDirectory.listFiles(fileNameFilter);
        if (ret == null) {
            ret = new File[0];
        }

        return ret;
    }

    /**
     * Concatenates every chat file in sorted order into one array, lowest-numbered file first.
     */
    public JSONArray readAllLines() {
        synchronized (DataBaseFileChat.class) {
            File[] files = getChatFiles();
            JSONArray ret = new JSONArray();

            if (files.length == 0) {
                return ret;
            }

            Arrays.sort(files, new NaturalOrderComparator());

            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                JSONArray jsonArray = readLines(file);
                ret = UtilsJSON.JSONArrayConcatenate(
                                                        ret,
                                                        jsonArray
                                                    );
            }

            return ret;
        }
    }

    /**
     * Rewrites the line's file without the line whose lineId matches. Lines whose media type is
     * systemDate or systemMessage are also dropped from that file. The remaining lines keep their
     * fileId and lineId, because appendLine stamps only lines without one.
     */
    public void deleteLine(JSONObject line) {
        synchronized (DataBaseFileChat.class) {
            String fileId = line.optString("fileId");
            String lineId = line.optString("lineId");

            File file = new File(
                                    chatDirectory,
                                    fileId
                                );

            if (!file.exists()) {
                return;
            }

            JSONArray lines = readLines(file);
            JSONArray newLines = new JSONArray();

            for (int i = 0; i < lines.length(); i++) {
                JSONObject yourChat = lines.optJSONObject(i);
                if (yourChat.optString("lineId").equals(lineId) == false) {
                    // Media is stored as a JSON string, and a missing value defaults to "{}",
                    // which gives an empty type.
                    JSONObject media = UtilsJSON.createJSONObject(
                                                                     yourChat.optString("media", "{}")
                                                                 );

                    String mediaType = media.optString("type", "");

                    if (mediaType.equals("systemDate") || mediaType.equals("systemMessage")) {
                        continue;
                    }

                    newLines.put(yourChat);
                }
            }

            updateFile(fileId, newLines);
        }
    }

    /**
     * Replaces a chat file's contents with newLines by writing a fresh file of the same name
     * through appendLine; nothing happens if the file is absent. Callers pass lines read from that
     * file, so existing lineIds are kept, and while the copy is named with ".old" getChatFiles
     * does not list it.
     */
    private void updateFile(
                               String fileId,
                               JSONArray newLines
                           ) {
        synchronized (DataBaseFileChat.class) {
            File file = new File(
                                    chatDirectory,
                                    fileId
                                );

            if (!file.exists()) {
                return;
            }

            // The old file is set aside until the new lines are written, and put back if they
            // are not.
            File oldFile = new File(chatDirectory, fileId + ".old");
            file.renameTo(oldFile);
            if (appendLine(file, newLines, 0, newLines.length())) {
                oldFile.delete();
            } else {
                oldFile.renameTo(file);
            }
        }
    }

    /**
     * Walks files newest-first and each file last line first, setting newStatus on every line
     * whose hashKey is in ids and whose current status permits the change. A matched id is removed
     * so the walk ends once all are found, and only files with a change are rewritten.
     */
    public void updateStatus(JSONArray ids, int newStatus) {
        synchronized (DataBaseFileChat.class) {
            File[] files = getChatFiles();

            if (files.length == 0) {
                return;
            }


            // Both empty cases return before any file is read or rewritten.
            if (ids == null || ids.length() == 0) {
                return;
            }

            Arrays.sort(files, new NaturalOrderComparator());

            for (int i = files.length - 1; i >= 0; i--) {
                if (ids.length() <= 0) {
                    break;
                }

                File file = files[i];
                String fileId = file.getName();
                JSONArray lines = readLines(file);
                boolean update = false;

                for (int j = lines.length() - 1; j >= 0; j--) {
                    if (ids.length() <= 0) {
                        break;
                    }

                    JSONObject line = lines.optJSONObject(j);
                    int idIndex = UtilsJSON.JSONArrayIndexOf(
                                                                ids,
                                                                line.optString("hashKey")
                                                            );
                    if (idIndex >= 0) {
                        int status = line.optInt("status");
                        // An id whose line refuses the change stays in ids, so older files are
                        // still searched for it. Example: a delivered line (4) asked to become
                        // sent (1) is left alone, while read (2) is accepted.
                        if (isUpdateStatusAllowed(status, newStatus)) {
                            UtilsJSON.JSONObjectPut(
                                                       line,
                                                       "status",
                                                       newStatus
                                                   );
                            ids = UtilsJSON.JSONArrayRemove(
                                                               ids,
                                                               idIndex
                                                           );
                            update = true;
                        }
                    }
                }

                // Rewrites the file only when at least one line in it changed.
                if (update == true) {
                    updateFile(fileId, lines);
                }
            }
        }
    }

    /**
     * Searches files newest-first but each file from its first line, and returns the first line
     * whose hashKey equals the argument, or null if none does.
     */
    public JSONObject getLine(String hashKey) {
        synchronized (DataBaseFileChat.class) {
            File[] files = getChatFiles();

            if (files.length == 0) {
                return null;
            }

            Arrays.sort(files, new NaturalOrderComparator());

            for (int i = files.length - 1; i >= 0; i--) {
                File file = files[i];
                JSONArray lines = readLines(file);

                for (int j = 0; j < lines.length(); j++) {
                    JSONObject line = lines.optJSONObject(j);
                    if (line.optString("hashKey").equals(hashKey)) {
                        return line;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Puts newLine in place of the line whose lineId matches, in the file named by line's fileId,
     * then rewrites that file. If no line matches, the file is rewritten unchanged. A newLine
     * without a lineId is stamped with a fresh id during the rewrite.
     */
    public void updateLine(
                              JSONObject line,
                              JSONObject newLine
                          ) {
        synchronized (DataBaseFileChat.class) {
            String fileId = line.optString("fileId");
            String lineId = line.optString("lineId");

            File file = new File(
                                    chatDirectory,
                                    fileId
                                );

            if (!file.exists()) {
                return;
            }

            JSONArray lines = readLines(file);

            for (int j = 0; j < lines.length(); j++) {
                JSONObject l = lines.optJSONObject(j);
                if (l.optString("lineId").equals(lineId)) {
                    lines = UtilsJSON.JSONArraySplice(
                                                         lines,
                                                         j,
                                                         1,
                                                         newLine
                                                     );
                    break;
                }
            }

            updateFile(fileId, lines);
        }
    }

    /**
     * Looks up the statuses allowed after oldStatus; no entry accepts any newStatus, otherwise
     * newStatus must be a key of that entry. Example: old 2 (read) has an empty entry, so every
     * change is refused; old 0 has no entry, so 0 to 1 is accepted.
     */
    public static boolean isUpdateStatusAllowed(int oldStatus, int newStatus) {
        JSONObject allowedStatusMap = CHAT_STATUS_MAP.optJSONObject("" + oldStatus);

        if (allowedStatusMap == null) {
            return true;
        }
        else {
            if (allowedStatusMap.opt("" + newStatus) != null) {
                return true;
            }

            return false;
        }
    }

    /**
     * Replaces the whole stored chat with a history object. Each entry of "chats" becomes a line
     * built from its packet, with status read and media given a local file path. Each entry of
     * "posts" becomes a news line under feedId with no hashKey. All lines are sorted on date as a
     * number before the chat is deleted and written again.
     */
    public void appendChatHistory(JSONObject chatHistory) {
        JSONArray lines = new JSONArray();

        JSONArray yourChats = (JSONArray) UtilsJSON.JSONObjectOptObject(chatHistory, new JSONArray(), "chats");
        for (int i = 0; i < yourChats.length(); i++) {
            JSONObject yourChat = yourChats.optJSONObject(i);
            JSONObject packet   = (JSONObject) UtilsJSON.JSONObjectOptObject(yourChat, new JSONObject(), "packet");

            String msg          = packet.optString("message");
            String senderId     = packet.optString("userId");
            String hashKey      = packet.optString("hashKey");
            // A packet without createdAt gets the current time in milliseconds, which also picks
            // its media file path.
            String createdAt    = packet.optString("createdAt", "" + System.currentTimeMillis());
            String chatId       = packet.optString("chatId");
            int status          = CHAT_STATUS_READ;

            lines.put(
                       UtilsJSON.createJSONObjectFromList(
                                                             "userId",       senderId,
                                                             "text",         msg,
                                                             "date",         createdAt,
                                                             "hashKey",      hashKey,
                                                             "media",        handleMedia(packet.optString("media"), chatId, createdAt),
                                                             "status",       status
                                                         )
                   );
        }

        JSONArray posts = (JSONArray) UtilsJSON.JSONObjectOptObject(chatHistory, new JSONArray(), "posts");
        for (int i = 0; i < posts.length(); i++) {
            JSONObject post = posts.optJSONObject(i);
            // The isNull checks turn JSON null fields into Java null, not the text that optString
            // returns for them.
            String feedId           = post.isNull("feedId") ? null : post.optString("feedId", null);
            String url              = post.isNull("url") ? null : post.optString("url", null);
            String title            = post.isNull("title") ? null : post.optString("title", null);
            String content          = post.isNull("description") ? null : post.optString("description", null);
            String imageUrl         = post.isNull("imageLink") ? null : post.optString("imageLink", null);
            String createdAt        = post.isNull("createdAt") ? null : post.optString("createdAt", null);
            JSONObject mediaObject  = UtilsJSON.createJSONObjectFromList(
                                                                            "type", "news",
                                                                            "title", title,
                                                                            "imageUrl", imageUrl,
                                                                            "content", content,
                                                                            "newsUrl", url
                                                                        );
            int status              = CHAT_STATUS_READ;

            lines.put(
                       UtilsJSON.createJSONObjectFromList(
                                                             "userId",       feedId,
                                                             "text",         url,
                                                             "date",         createdAt,
                                                             "hashKey",      null,
                                                             "media",        mediaObject,
                                                             "status",       status
                                                         )
                   );
        }

        // Sorting before the write makes the lineIds that appendLines assigns follow date order.
        lines = UtilsJSON.JSONArraySortAsLong(
                                               lines,
                                               "date",
                                               true
                                           );

        // Delete and rewrite happen under one lock hold, so no other locked access finds the chat
        // half-replaced.
        synchronized (DataBaseFileChat.class) {
            deleteChat();
            appendLines(lines);
        }
    }

    /**
     * Parses the media JSON string; when it has a type that UtilsMedia maps to a media type and
     * chatId is not empty, it adds a "uri" field with the path UtilsMedia.getFile gives for that
     * chat and timestamp. Otherwise the object is returned as text unchanged.
     */
    private String handleMedia(String stringedObject, String chatId, String createdAt) {
        JSONObject object = UtilsJSON.createJSONObject(stringedObject);

        if (object == null) {
            object = new JSONObject();
        }

        String type = object.optString("type", "");

        if (type.equals("") || chatId.length() <= 0) {
            return object.toString();
        }

        int mediaType = UtilsMedia.getMediaType(type);

        if (mediaType <= -1) {
            return object.toString();
        }

        // createdAt must be a decimal number; Long.parseLong throws otherwise.
        File file = UtilsMedia.getFile(
                                          chatId,
                                          Long.parseLong(createdAt),
                                          true,
                                          mediaType,
                                          false
                                      );

        UtilsJSON.JSONObjectPut(
                                   object,
                                   "uri",
                                   file.getAbsolutePath()
                               );

        return object.toString();
    }
}
