/*
 * Stores a single token JSON object in a file under the given files directory, reading it whole
 * and writing it whole. Because the path has no user id in it, one token is shared by all users.
 */
package com.nordero.chat.DataBase;

import com.nordero.chat.Utils.UtilsFile;
import com.nordero.chat.Utils.UtilsJSON;

import org.json.JSONObject;

public class DataBaseUserToken {
    private static String TAG = "DataBaseUserToken";

    public static String getFileName() {
        return "usertoken.txt";
    }

    public static String getFilePath(String filesDir) {
        return filesDir + "/dbf_ver_1/messages";
    }

    /**
     * A missing file is read as "{}". Whether the result can be null depends on
     * UtilsJSON.createJSONObject.
     */
    public synchronized static JSONObject read(String filesDir) {
        String filePath = getFilePath(filesDir);
        String fileName = getFileName();
        String strFileUserToken = UtilsFile.readFromFile(filePath, fileName);
        if (strFileUserToken == null) {
            strFileUserToken = "{}";
        }
        JSONObject token = UtilsJSON.createJSONObject(strFileUserToken);
        return token;
    }

    public synchronized static void write(String filesDir, JSONObject token) {
        String filePath = getFilePath(filesDir);
        String fileName = getFileName();
        // Overwrites the whole file with the token's current JSON text.
        UtilsFile.writeToFile(filePath, fileName, token.toString(), false);
    }

    public synchronized static void delete(String filesDir) {
        String filePath = getFilePath(filesDir);
        String fileName = getFileName();
        UtilsFile.deleteFile(filePath, fileName);
    }

}
