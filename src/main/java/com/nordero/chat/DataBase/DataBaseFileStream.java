/*
 * Keeps, for the current user, one JSON file holding an array of stream lines under "lines" (each
 * with userId, date, media, lineId and status) and a stored "chatId". Every operation reads the
 * whole file through readFromFile, changes the parsed object in memory and writes it all back
 * through writeToFile. The class-level synchronized methods serialize these read-modify-write
 * cycles. The file path depends on the user id at call time, so a different user reads a different
 * file. Status 0 marks an unread line and 1 a read one.
 */
package com.nordero.chat.DataBase;

import android.content.Context;

import com.nordero.chat.Activities.ChatMahal;
import com.nordero.chat.Utils.UtilsFile;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsUser;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataBaseFileStream {
    private static String TAG = "DataBaseFileStream";
    /**
     * Upper bound on stored lines; appendLine drops the oldest line once the array grows past it.
     */
    public static int MAX_LINES_INSIDE_FILE = 100;

    public static final int STREAM_ITEM_STATUS_CREATED = 0;
    public static final int STREAM_ITEM_STATUS_READ = 1;

    /**
     * Builds the path from the current user id, creating the directories and an empty file when
     * absent; if creation fails the stack trace is printed and the File is still returned.
     */
    private static synchronized File getFile(){
        Context context = ChatMahal.getInstance().getApplicationContext();
        String userId = UtilsUser.getUserId();

        String dataBasePath = context.getFilesDir().toString() + "/dbf_ver_1/messages/" + userId;

        File path = new File(dataBasePath);
        if (!path.exists()) {
            path.mkdirs();
        }

        File file = new File(dataBasePath, "stream.txt");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return file;
    }

    /**
     * Gives callers a non-null object: text shorter than two characters, the size of "{}", is
     * treated as empty, and a failed parse becomes a new empty object.
     */
    private static synchronized JSONObject readFromFile(){
        File file = getFile();
        String data = UtilsFile.readFromFile(file);

        if(data == null || data.length() < 2){
            data = "{}";
        }

        JSONObject jsonData = UtilsJSON.createJSONObject(data);

        if(jsonData == null){
            jsonData = new JSONObject();
        }
        return jsonData;
    }

    // lines is an array of objects of {"userId": "", "date": "", "media": "", "lineId": 0, "status": 0}
    public static synchronized void appendLine(String userId, String date, String media, int status){
        JSONObject jsonData = readFromFile();
        JSONArray jsonArray = (JSONArray) UtilsJSON.JSONObjectOptObject(jsonData, new JSONArray(), "lines");

        // find the last line id in the array, and use (last line id + 1) as the current line id
        int lineId = jsonArray.length(); // in case any data corruption exists, lets make this as the last line id
        if(jsonArray.length() > 0){
            JSONObject lastLineJsonObject = jsonArray.optJSONObject(jsonArray.length() - 1);
            // optString turns the stored int into text, so parseInt reads it back.
            String lastLineId = lastLineJsonObject.optString("lineId", null);
            if(lastLineId != null){
                lineId = Math.max(lineId, Integer.parseInt(lastLineId) + 1);
            }
        }

        JSONObject newLineJsonObject = UtilsJSON.createJSONObjectFromList("userId", userId, "date", date, "media", media, "lineId", lineId, "status", status);
        jsonArray.put(newLineJsonObject);

        // max 100 lines
        if(jsonArray.length() > MAX_LINES_INSIDE_FILE)
            jsonArray = UtilsJSON.JSONArrayRemove(jsonArray, 0);

        UtilsJSON.JSONObjectPut(jsonData, "lines", jsonArray);
        writeToFile(jsonData);
    }

    /**
     * Removes every line whose lineId text equals that of jsonObj; both sides read through
     * optString, so a missing id becomes "" on either side.
     */
    public static synchronized void deleteLine(JSONObject jsonObj){
        String lineId = jsonObj.optString("lineId");

        JSONObject jsonData = readFromFile();
        JSONArray jsonArray = (JSONArray) UtilsJSON.JSONObjectOptObject(jsonData, new JSONArray(), "lines");
        JSONArray newJsonArray = new JSONArray();

        for(int i = 0; i < jsonArray.length(); i++){
            JSONObject line = jsonArray.optJSONObject(i);
            if(!line.optString("lineId").equals(lineId)){
                newJsonArray.put(line);
            }
        }

        UtilsJSON.JSONObjectPut(jsonData, "lines", newJsonArray);
        writeToFile(jsonData);
    }

    public static synchronized JSONArray getAllLines(){
        JSONObject jsonData = readFromFile();
        return (JSONArray) UtilsJSON.JSONObjectOptObject(jsonData, new JSONArray(), "lines");
    }

    private static synchronized void writeToFile(JSONObject jsonObject){
        if(jsonObject == null)
            jsonObject = new JSONObject();

        UtilsFile.writeToFile(getFile(), jsonObject.toString(), false);
    }

    /**
     * Writes an empty object, dropping the chatId as well as the lines, whereas deleteAllLines
     * keeps chatId.
     */
    public static synchronized void clearFile(){
        writeToFile(null);
    }

    public static synchronized void deleteAllLines(){
        JSONObject jsonData = readFromFile();
        UtilsJSON.JSONObjectPut(jsonData, "lines", new JSONArray());
        writeToFile(jsonData);
    }

    public static synchronized void setChatIdStream(String chatId){
        JSONObject jsonData = readFromFile();
        UtilsJSON.JSONObjectPut(jsonData, "chatId", chatId);
        writeToFile(jsonData);
    }

    public static synchronized String getChatIdStream(){
        JSONObject jsonData = readFromFile();
        return jsonData.optString("chatId", null);
    }

    /**
     * Each line object is changed in place inside the array, and the array is then put back and
     * the whole file saved.
     */
    public static synchronized void updateStatusAllLines(int updateStatus){
        JSONObject jsonData = readFromFile();
        JSONArray jsonLinesArray = (JSONArray) UtilsJSON.JSONObjectOptObject(jsonData, new JSONArray(), "lines");

        for(int i = 0; i < jsonLinesArray.length(); i++){
            JSONObject currentLine = jsonLinesArray.optJSONObject(i);
            UtilsJSON.JSONObjectPut(currentLine, "status", updateStatus);
        }

        UtilsJSON.JSONObjectPut(jsonData, "lines", jsonLinesArray);
        writeToFile(jsonData);
    }

    /**
     * Lines with no status read as -1 and do not count as unread; the loop stops at the first line
     * with status 0.
     */
    public static boolean isUnreadItemsExist(){
        boolean hasUnreadItems = false;

        JSONArray jsonLinesArray = getAllLines();

        for(int i = 0; i < jsonLinesArray.length(); i++){
            JSONObject currentLine = jsonLinesArray.optJSONObject(i);
            int status = currentLine.optInt("status", -1);
            if(status == STREAM_ITEM_STATUS_CREATED){
                hasUnreadItems = true;
                break;
            }
        }

        return hasUnreadItems;
    }

    public static void setAllItemsRead() {
        updateStatusAllLines(STREAM_ITEM_STATUS_READ);
    }

    // Response
    // {
    //  'unReadItems': [item1, item2,...],
    //  'readItems': [item1, item2, ...]
    // }
    public static JSONObject getStreamItemsByStatus() {
        JSONObject response = new JSONObject();
        JSONArray unReadItems = new JSONArray();
        JSONArray readItems = new JSONArray();

        UtilsJSON.JSONObjectPut(response, "unReadItems", unReadItems);
        UtilsJSON.JSONObjectPut(response, "readItems", readItems);

        JSONArray jsonLinesArray = getAllLines();

        for(int i = 0; i < jsonLinesArray.length(); i++){
            JSONObject currentLine = jsonLinesArray.optJSONObject(i);
            int status = currentLine.optInt("status", -1);
            // Any status other than 0, including a missing one read as -1, lands in readItems.
            if(status == STREAM_ITEM_STATUS_CREATED){
                unReadItems.put(currentLine);
            } else {
                // Status read
                readItems.put(currentLine);
            }
        }

        return response;
    }

}
