/*
 * Stores a single JSON object in usertoken.txt inside the messages directory, which is shared
 * rather than per user. readFromFile and writeToFile each replace the full content, so callers
 * read, modify and write the whole object.
 */
package com.nordero.chat.DataBase;

import com.nordero.chat.Activities.ChatMahal;
import com.nordero.chat.Utils.UtilsFile;
import com.nordero.chat.Utils.UtilsJSON;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class DataBaseFileUserToken {
    private static String TAG = "DataBaseFileUserToken";

    /**
     * Creates the directory and an empty file on first use; an IOException is only printed.
     */
    private static synchronized File getFile(){
        String dataBasePath = ChatMahal.getInstance().getApplicationContext().getFilesDir().toString() + "/dbf_ver_1/messages";

        File path = new File(dataBasePath);
        if (!path.exists()) {
            path.mkdirs();
        }

        File file = new File(dataBasePath, "usertoken.txt");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return file;
    }

    public static synchronized JSONObject readFromFile(){
        String data = UtilsFile.readFromFile(getFile());

        // Content shorter than two characters is treated as "{}", so an empty file parses as an
        // empty object.
        if(data == null || data.length() < 2) data = "{}";

        JSONObject jsonData = UtilsJSON.createJSONObject(data);

        return jsonData;
    }

    /**
     * A null argument is written as an empty object.
     */
    public static synchronized void writeToFile(JSONObject jsonObject){
        if(jsonObject == null)
            jsonObject = new JSONObject();

        UtilsFile.writeToFile(getFile(), jsonObject.toString(), false);
    }
}
