/*
 * Stores and finds chat media files under one fixed root folder on external storage. Each media
 * kind (picture, video, audio, contact) maps by index to a config entry holding a subfolder and an
 * extension. getFile turns a chat id, a timestamp and a sent/received flag into a file path from
 * that entry. The save methods write a bitmap or copy a stream to that path, and the get methods
 * rebuild the same path and return the bitmap or absolute path only if the file exists. Each path
 * built by getFile or getDirectory is checked against the canonical root, and null is returned
 * when it falls outside.
 */
package com.nordero.chat.Utils;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.nordero.chat.Activities.ChatMahal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class takes care of saving and loading media files from mobile storage
 */

public final class UtilsMedia
{
    /**
     * These values double as indexes into mediaTypeConfig, so the order of entries built there
     * must match them.
     */
    public static final int MEDIA_TYPE_PICTURE = 0;
    public static final int MEDIA_TYPE_VIDEO = 1;
    public static final int MEDIA_TYPE_AUDIO = 2;
    public static final int MEDIA_TYPE_CONTACT = 3;


    /**
     * Name-to-type lookup for getMediaType(String), filled once at class load.
     */
    private static JSONObject mediaType;
    /**
     * Per-type folder and extension entries, indexed by the MEDIA_TYPE_ constants.
     */
    private static JSONArray mediaTypeConfig;
    private static final String MEDIA_PATH_ROOT = "/sdcard/Sila/media";



    /**
     * Chunk size in bytes used when copying an incoming stream to a file.
     */
    public static final int FILE_BUFFER_SIZE = 8192;

    /**
     * Runs once at class load, so both lookup tables exist before any path is built.
     */
    static
    {
        mediaType = getMediaType();
        mediaTypeConfig = getMediaTypeConfig();
    }

    private static final String TAG = "UtilsMedia";


    /**
     * Entry 0 is pictures, 1 videos, 2 audio and 3 contacts, matching the constant values; a new
     * type must be appended here at the same position as its new constant.
     */
    private static JSONArray getMediaTypeConfig()
    {
        JSONArray result = new JSONArray();
        result.put(UtilsJSON.createJSONObjectFromList("Path", "Sila Images", "Extension", ".jpg"));
        result.put(UtilsJSON.createJSONObjectFromList("Path", "Sila Videos", "Extension", ".mp4"));
        result.put(UtilsJSON.createJSONObjectFromList("Path", "Sila Audios", "Extension", ".mp3"));
        result.put(UtilsJSON.createJSONObjectFromList("Path", "Sila Contacts", "Extension", ".vcf"));
        return result;
    }


    private static JSONObject getMediaType()
    {
        JSONObject result;
        result = UtilsJSON.createJSONObjectFromList("picture", MEDIA_TYPE_PICTURE, "video", MEDIA_TYPE_VIDEO, "audio", MEDIA_TYPE_AUDIO, "contact", MEDIA_TYPE_CONTACT);
        return result;
    }


    /**
     * optJSONObject yields null for an index outside 0 to 3, which getFile treats as an unknown
     * type.
     */
    private static JSONObject getMediaTypeConfig(int mediaType)
    {
        JSONObject result = null;
        try
        {
            result = mediaTypeConfig.optJSONObject(mediaType);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Returns -1 for a name not in the table, e.g. "document".
     */
    public static int getMediaType(String name)
    {
        return UtilsMedia.mediaType.optInt(name, -1);
    }


    /**
     * Returns 0 on success and -1 if the file cannot be resolved, opened or written; a null from
     * getFile makes the stream constructor throw. Returns -2 if closing fails, which overrides an
     * earlier -1.
     */
    public static int savePicture(Bitmap pic, String id, long timeUnique, boolean isSent)
    {
        int returnCode = 0;
        FileOutputStream fos = null;

        try
        {
            File pictureFile = getFile(id, timeUnique, true, MEDIA_TYPE_PICTURE, isSent);
            fos = new FileOutputStream(pictureFile);
            // Quality 100 is the highest JPEG setting.
            pic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        }
        catch (Exception e)
        {
            returnCode = -1;
            e.printStackTrace();
        }
        finally
        {
            // Closing in finally releases the file even when compression throws.
            if (fos != null)
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    returnCode = -2;
                }
        }

        return returnCode;
    }


    /**
     * Creates the Temp folder under the root if it is missing and returns a File whose name is the
     * given string; the file itself is not created.
     */
    public static File getTemporaryFile(String extension)
    {
        File file = new File(MEDIA_PATH_ROOT + "/" + "Temp");
        file.mkdirs();
        file = new File(MEDIA_PATH_ROOT + "/" + "Temp", extension);
        return file;
    }


    /**
     * Rebuilds the same path that savePicture used, so id, timestamp and isSent must match the
     * values given on save. Returns null if the type lookup, the root check or the existence check
     * fails.
     */
    public static Bitmap getPicture(String id, long uniqueId, boolean isSent)
    {
        Bitmap bitmap = null;

        File pictureFile = getFile(id, uniqueId, false, MEDIA_TYPE_PICTURE, isSent);
        if (pictureFile != null && pictureFile.exists())
        {
            bitmap = UtilsImage.loadBitmap(ChatMahal.getInstance().getApplicationContext(), pictureFile.getAbsolutePath());
        }

        return bitmap;
    }


    /**
     * Shared by saveVideo and saveAudio, with the same return codes as savePicture. The input
     * stream is read to its end and left open for the caller to close.
     */
    private static int saveStreamedMedia(int mediaType, InputStream inputStream, String id, long timeUnique, boolean isSent)
    {
        int returnCode = 0;
        FileOutputStream fos = null;

        try
        {
            File outFile = getFile(id, timeUnique, true, mediaType, isSent);
            fos = new FileOutputStream(outFile);

            byte data[] = new byte[FILE_BUFFER_SIZE];
            int count;
            // read returns -1 at end of stream; only the count actually read is written, so a
            // short final chunk adds no padding.
            while ((count = inputStream.read(data)) != -1)
            {
                // writing data to file
                fos.write(data, 0, count);
            }
            fos.close();
        }
        catch (Exception e)
        {
            returnCode = -1;
            e.printStackTrace();
        }
        finally
        {
            if (fos != null)
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    returnCode = -2;
                }
        }

        return returnCode;
    }


    /**
     * Returns null when the file was never saved, the type is unknown or the path is rejected.
     */
    private static String getStreamedMedia(int mediaType, String id, long time, boolean isSent)
    {
        String filePath = null;

        File mediaFile = getFile(id, time, false, mediaType, isSent);
        if (mediaFile != null && mediaFile.exists())
        {
            filePath = mediaFile.getAbsolutePath();
        }

        return filePath;
    }


    /**
     * Save video media stream to storage
     *
     * @param videoStream Media stream
     * @param id          Media id (from incoming message, e.g.: user phone number or group id)
     * @return 0: Function executed OK    -1: Function found an error    -2: Closing the file failed
     */
    public static int saveVideo(InputStream videoStream, String id, long timeUnique, boolean isSent)
    {
        return saveStreamedMedia(MEDIA_TYPE_VIDEO, videoStream, id, timeUnique, isSent);
    }


    /**
     * Get file path of saved video, if exists, or null otherwise
     *
     * @param id Media id (from incoming message, e.g.: user phone number or group id)
     * @return Full file path of saved video, or null if it does not exist
     */
    public static String getVideo(String id, long timeUnique, boolean isSent)
    {
        return getStreamedMedia(MEDIA_TYPE_VIDEO, id, timeUnique, isSent);
    }


    /**
     * Save audio media stream to storage
     *
     * @param audioStream Media stream
     * @param id          Media id (from incoming message, e.g.: user phone number or group id)
     * @return 0: Function executed OK    -1: Function found an error    -2: Closing the file failed
     */
    public static int saveAudio(InputStream audioStream, String id, long timeUnique, boolean isSent)
    {
        return saveStreamedMedia(MEDIA_TYPE_AUDIO, audioStream, id, timeUnique, isSent);
    }


    /**
     * Get file path of saved audio, if exists, or null otherwise
     *
     * @param id Media id (from incoming message, e.g.: user phone number or group id)
     * @return Full file path of saved audio, or null if it does not exist
     */
    public static String getAudio(String id, long timeUnique, boolean isSent)
    {
        return getStreamedMedia(MEDIA_TYPE_AUDIO, id, timeUnique, isSent);
    }



    /**
     * Formats milliseconds since the epoch as a UTC timestamp down to milliseconds, e.g. 1500
     * becomes "19700101000001500". The default is kept only if formatting throws.
     */
    private static String getTimePath(long time)
    {
        String result = "19700101000000000"; //Default
        try
        {
            // A fixed English locale and UTC keep the digits and value the same on every device,
            // so the path built at save time matches the one built at load time.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", new Locale("EN"));
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            result  =  simpleDateFormat.format(new Date(time));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     */
    private static boolean isInsideMediaRoot(File file)
    {
        try
        {
            String root = new File(MEDIA_PATH_ROOT).getCanonicalPath();
            String target = file.getCanonicalPath();
            // Adding the separator stops a sibling such as the root name plus "2" from passing as
            // inside the root.
            return target.equals(root) || target.startsWith(root + File.separator);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Returns null for an unknown type or a path outside the root. isCreatePath creates only the
     * parent folders, never the file.
     */
    public static File getFile(String id, long timeUnique, boolean isCreatePath, int mediaType, boolean isSent)
    {
        File file;
        JSONObject mediaConfig = getMediaTypeConfig(mediaType);
        if (mediaConfig == null)
        {
            Log.d(TAG, "Can not find media config for type: " + mediaType);
            file = null;
        }
        else
        {
            // Missing keys fall back to empty strings, which gives a file with no extension.
            String extension = mediaConfig.optString("Extension", "");
            String mediaPath = mediaConfig.optString("Path", "");
            String filename = getTimePath(timeUnique) + extension;
            String path = "";

            // Sent media go to Sent/<id>/<timestamp><ext> with no type subfolder, so all types for
            // one id share a folder. Received media go to <type folder>/<id>_<timestamp><ext>.
            if (isSent)
            {
                path = MEDIA_PATH_ROOT  + "/" + path + "/Sent";

                // Keep sent media out of the gallery
                File noMedia = new File(path + "/.nomedia");
                // The marker file is written once in the Sent folder. Failures are only logged,
                // and the path is still returned.
                if (!noMedia.exists())
                {
                    try
                    {
                        File pathFolder = new File(path);
                        pathFolder.mkdirs();
                        noMedia.createNewFile();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // id is appended only after the marker step, so the marker lives in Sent itself
                // rather than in each per-id folder.
                path += "/" + id;
            }
            else
            {
                // Example: a received picture with id "abc" and time 0 gives
                // "abc_19700101000000000.jpg" in the picture folder.
                filename = id + "_" + filename;
                path = MEDIA_PATH_ROOT  + "/" + mediaPath;
            }

            // An id containing "../" can move this path, so the root check runs before any folder
            // is created.
            file = new File(path, filename);
            if (!isInsideMediaRoot(file))
            {
                Log.d(TAG, "Media path outside media folder for id: " + id);
                return null;
            }

            // Folders are created only after the root check passes.
            if (isCreatePath)
            {
                new File(path).mkdirs();
            }
       }

        return file;
    }


    /**
     * Sent returns Sent/<id>; received returns the root itself, and in that case the id is used
     * only in the log message.
     */
    public static File getDirectory(String id, boolean isCreatePath, boolean isSent)
    {
        File directory;
        String path;

        if (isSent)
        {
            path = MEDIA_PATH_ROOT  + "/Sent/" + id;
        }
        else
        {
            path = MEDIA_PATH_ROOT  + "/";
        }

        if (!isInsideMediaRoot(new File(path)))
        {
            Log.d(TAG, "Media path outside media folder for id: " + id);
            return null;
        }

        if (isCreatePath)
        {
            new File(path).mkdirs();
        }

        directory = new File(path);

        return directory;
    }

    /**
     * Opens a read-only descriptor through the content resolver and returns null when opening
     * fails with an IOException.
     */
    public static ParcelFileDescriptor getParcelFileDescriptor(String file)
    {
        try
        {
            if(file.indexOf("file://") == -1 && file.indexOf("content://") == -1)
            {
                file = "file://" + file;
            }
            return ChatMahal.getInstance().getApplicationContext().getContentResolver().openFileDescriptor(Uri.parse(file), "r");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }

}
