/*
 * Keeps one JSON object for the current user in "groupsActions.txt" under that user's messages
 * directory. readFromDisk parses the whole file and returns an empty object when the file is empty
 * or does not parse. saveToDisk replaces the content with the given object, and clearDisk writes
 * an empty object. Every method is static synchronized on the class, so reads and writes do not
 * interleave.
 */
package com.nordero.chat.DataBase;

import android.content.Context;

import com.nordero.chat.Activities.ChatMahal;
import com.nordero.chat.Utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONObject;

public class DataBaseGroupsActions {

    private static String TAG = "DataBaseGroupsActions";

    /**
     * Called at the start of every read and write. It creates the directory and the empty file
     * when they are missing, so readers always get a file to open.
     */
    private static synchronized File getFile() {
        Context context = ChatMahal.getInstance().getApplicationContext();
        String myUserId = Utils.getUserId();
        String filename = "groupsActions.txt";
        String directory = context.getFilesDir() + "/" + DataBaseFile.DB_VERSION + "/messages/" + myUserId;
        File dir = new File(directory);
        if(!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(directory, filename);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    public static synchronized JSONObject readFromDisk() {
        BufferedReader buf = null;
        JSONObject result = null;
        try {
            File file = getFile();
            buf = new BufferedReader(new FileReader(file));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            // Lines are joined without separators, which keeps JSON from toString, written on one
            // line, unchanged.
            while ((line = buf.readLine()) != null) {
                stringBuilder.append(line);
            }
            if(stringBuilder.length() == 0) {
                stringBuilder.append("{}");
            }
            result = new JSONObject(stringBuilder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (buf != null) {
                try {
                    buf.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        // Covers parse and IO failures, so callers never receive null.
        if(result == null) {
            result = new JSONObject();
        }
        return result;
    }

    public static synchronized void saveToDisk(JSONObject newObject) {
        // Null is stored as an empty object, and readFromDisk then returns an empty object too.
        if(newObject == null) {
            newObject = new JSONObject();
        }
        BufferedWriter buf = null;
        try {
            File file = getFile();
            // "false" right here is for saying no append, just rewrite
            buf = new BufferedWriter(new FileWriter(file, false));
            buf.write(newObject.toString());
            buf.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (buf != null) {
                try {
                    buf.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    public static synchronized void clearDisk() {
        saveToDisk(new JSONObject());
    }
}
