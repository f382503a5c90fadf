/*
 * Keeps one JSON object per signed-in user in a groupsActions.txt file under
 * files/dbf_ver_1/messages/<userId>, creating the directory and file on demand through getFile.
 * readFromFile and writeToFile each handle the whole object and lock on the class, so a change
 * must be read, edited and written back in full.
 */
package com.nordero.chat.DataBase;

import android.content.Context;

import com.nordero.chat.Activities.ChatMahal;
import com.nordero.chat.Utils.UtilsFile;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsUser;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class DataBaseFileGroupsActions {
    private static String TAG = "DataBaseFileGroupsActions";

    private static synchronized File getFile() {
        Context context = ChatMahal.getInstance().getApplicationContext();
        String yourId = UtilsUser.getUserId();

        String path = context.getFilesDir().toString() +
                      "/dbf_ver_1/messages/" + yourId;

        File dir = new File(path);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(
                                path,
                                "groupsActions.txt"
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

    public static synchronized JSONObject readFromFile() {
        File file = getFile();

        String str = UtilsFile.readFromFile(file);

        // Text shorter than two characters, such as a freshly created empty file, is read as an
        // empty object.
        str = (str == null || str.length() < 2) ? "{}" : str;

        JSONObject ret = UtilsJSON.createJSONObject(str);

        // A parse result of null also becomes an empty object, so callers never get null.
        if (ret == null) {
            ret = new JSONObject();
        }

        return ret;
    }

    public static synchronized void writeToFile(JSONObject yourListsActions) {
        // A null argument is stored as an empty object.
        if (yourListsActions == null) {
            yourListsActions = new JSONObject();
        }
        UtilsFile.writeToFile(
                                 getFile(),
                                 yourListsActions.toString(),
                                 false
                             );
    }

    /**
     * Holds no lock itself; writeToFile takes the class lock.
     */
    public static void clearFile() {
        writeToFile(new JSONObject());
    }
}
