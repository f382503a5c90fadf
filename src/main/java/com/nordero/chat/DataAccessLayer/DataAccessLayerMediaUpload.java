/*
 * Uploads a media file with an optional thumbnail for a chat. It requests upload and media URLs
 * from the server, PUTs the thumbnail bitmap, then streams the file from the ParcelFileDescriptor.
 * One HttpPut serves both PUTs, and its cancel flag is checked after each network step. Callers
 * cancel through the runnable passed in each progress callback. Progress runs 0, then 0.10 with
 * the final media URLs, then 0.3 to 1.0 while the file streams, then 1.0. Status.error is 0 on
 * success, -1 on failure and 2 on cancel.
 */
package com.nordero.chat.DataAccessLayer;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Http.HttpPut;
import com.nordero.chat.Misc.RunnableArgs;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsJSON;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerMediaUpload extends DataAccessLayer {
    private static final String TAG = "DataAccessLayerMediaUpload";

    static public JSONObject getData(HashMap<String, Object> args, RunnableArgs callbackProgress) {
        return getData(args, callbackProgress, 0);
    }

    static public JSONObject getData(HashMap<String, Object> args, RunnableArgs callbackProgress, int times) {
        // Expected keys: "chatId" and "fileType" as strings, an optional "bitmapThumbnail" Bitmap
        // and a "parcelFileDescriptor". Values of another type throw ClassCastException.
        String chatId   = (String) args.get("chatId");
        String fileType = (String) args.get("fileType");
        Bitmap bitmapThumbnail = (Bitmap) args.get("bitmapThumbnail");
        ParcelFileDescriptor parcelFileDescriptor = (ParcelFileDescriptor) args.get("parcelFileDescriptor");

        final HttpPut httpPut = new HttpPut();

        // Handed to every progress callback, so the caller can stop the shared HttpPut at any
        // stage.
        final Runnable cancelRun = new Runnable() {
            @Override
            public void run() {
                // stop current upload
                httpPut.cancel();
            }
        };

        if (callbackProgress != null) {
            // The first callback gives the caller the cancel handle before any traffic; a cancel
            // made inside it is caught by the check just below.
            callbackProgress.run(0f, false, null, null, cancelRun);
        }

        // if canceled then stop
        if (httpPut.isCanceled()) {
            JSONObject response = getCancelResponse();

            return response;
        }

        JSONObject response = null;
        JSONObject argsGetImageUrl = new JSONObject();

        try {
            argsGetImageUrl.put("userId", Utils.getUserId());
            argsGetImageUrl.put("method", "getUrl");
            argsGetImageUrl.put("chatId", chatId);
            argsGetImageUrl.put("fileType", fileType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpJson httpJson = new HttpJson(false, false);

        JSONObject responseGetImageUrl = httpJson.getData("https://apis.chatservice.example/v4/upload/media", argsGetImageUrl);

        // if canceled then stop
        if (httpPut.isCanceled()) {
            response = getCancelResponse();

            return response;
        }

        if ((responseGetImageUrl == null) || (responseGetImageUrl.optJSONObject("status").optInt("error") != 0)) {
            response = UtilsJSON.createJSONObject("{\"status\":{\"error\":-1,\"message\":\"error getting image url\"}}");

            return response;
        }

        String uploadPictureUrl   = responseGetImageUrl.optString("uploadUrl");

        String uploadThumbnailUrl = responseGetImageUrl.optString("uploadThumbUrl");

        String mediaPictureUrl    = responseGetImageUrl.optString("mediaUrl");
        String mediaThumbnailUrl  = responseGetImageUrl.optString("mediaThumbUrl");

        if (callbackProgress != null) {
            // The final media URLs reach the caller before any bytes are uploaded.
            callbackProgress.run(0.10f, false, mediaPictureUrl, mediaThumbnailUrl, cancelRun);
        }

        // put thumbnail to its url, before the picture
        if (bitmapThumbnail != null) {
            JSONObject responsePutThumbnail = httpPut.getData(uploadThumbnailUrl, bitmapThumbnail, null);

            // if canceled then stop
            if (httpPut.isCanceled()) {
                response = getCancelResponse();

                return response;
            }

            if ((responsePutThumbnail == null) || (responsePutThumbnail.optJSONObject("status").optInt("error") != 0)) {
                response = UtilsJSON.createJSONObject("{\"status\":{\"error\":-1,\"message\":\"error putting image thumbnail\"}}");

                return response;
            }
        }

        // put file to constructed url
        final float[] oldProgressPicture = {-1};

        JSONObject responsePutPicture = httpPut.getData(uploadPictureUrl, parcelFileDescriptor, new RunnableArgs() {
            public void run(Object ...args) {
                float fProgress   = (Float) args[0];
                Boolean.valueOf((Boolean)  args[1]);

                if (callbackProgress != null) {
                    // round progress down to tenths so the callback fires only on visible changes
                    fProgress = (float) ((int) (fProgress * 10f)) / 10f;

                    // Example: raw 0.57 and 0.59 both truncate to 0.5, so only the first triggers
                    // a report, of 0.7*0.5+0.3 = 0.65.
                    if (oldProgressPicture[0] != fProgress) {
                        oldProgressPicture[0] = fProgress;

                        // map upload progress onto the range 0.3 - 1.0
                        fProgress = 0.7f * fProgress + 0.3f;

                        callbackProgress.run(fProgress, false, null, null, cancelRun);
                    }
                }
            }
        });

        // if canceled then stop
        if (httpPut.isCanceled()) {
            // The cancel check comes before the status check, so a canceled upload reports error
            // 2, not -1.
            response = getCancelResponse();

            return response;
        }

        if ((responsePutPicture  == null) || (responsePutPicture.optJSONObject("status").optInt("error") != 0)) {
            response = UtilsJSON.createJSONObject("{\"status\":{\"error\":-1,\"message\":\"error putting image picture\"}}");

            return response;
        }

        if (callbackProgress != null) {
            callbackProgress.run(1.0f, false, null, null, cancelRun);
        }

        response = UtilsJSON.createJSONObject("{\"status\":{\"error\":0,\"message\":\"Ok\"}}");

        return response;
    }

    /**
     * Error code 2 lets callers tell a user cancel apart from the -1 failures.
     */
    private static JSONObject getCancelResponse() {
        JSONObject response = UtilsJSON.createJSONObject("{\"status\":{\"error\":2,\"message\":\"upload canceled\"}}");

        return response;
    }
}
