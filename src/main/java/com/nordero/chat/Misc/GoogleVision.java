/*
 * Sends a bitmap to the Google Cloud Vision API for safe-search detection and reduces the answer
 * to a JSON object of likelihood strings, which isPictureSafe then judges. getSafeResults returns
 * a Promise at once; the network call runs inside a then step that starts when the promise is
 * fulfilled with null, and a null bitmap fulfils it with null directly. A failure is reported and
 * leaves a local flag, which sendDBErrorReport later turns into a database event and clears. That
 * call must therefore come after a failure for the event to be sent.
 */
package com.nordero.chat.Misc;

import android.content.Context;
import android.graphics.Bitmap;

import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Utils.UtilsDebug;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsTracking;
import com.nordero.chat.Utils.UtilsUser;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.vision.v1.Vision;
import com.google.api.services.vision.v1.VisionRequest;
import com.google.api.services.vision.v1.VisionRequestInitializer;
import com.google.api.services.vision.v1.model.AnnotateImageRequest;
import com.google.api.services.vision.v1.model.AnnotateImageResponse;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesRequest;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesResponse;
import com.google.api.services.vision.v1.model.Feature;
import com.google.api.services.vision.v1.model.Image;
import com.google.api.services.vision.v1.model.SafeSearchAnnotation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class GoogleVision {

    /**
     * Ordered from least to most likely. The names are compared as text against the likelihood
     * values stored by getJsonSafeResults.
     */
    public enum SafeResultType {
        VERY_UNLIKELY, UNLIKELY, POSSIBLE, LIKELY, VERY_LIKELY
    }

    /**
     * These headers carry the app's package name and signing signature on each Vision request; the
     * request initializer below sets them.
     */
    private static final String ANDROID_CERT_HEADER = "X-Android-Cert";
    private static final String ANDROID_PACKAGE_HEADER = "X-Android-Package";

    public static Promise getSafeResults(final Context context, final Bitmap bitmap) {
        final Promise callback = new Promise();
        if (bitmap != null) {
            // The step returns the JSON result, or null after any failure or empty response.
            // Exceptions are caught and reported here rather than rethrown.
            callback.then(new PromiseRunnableThen() {
                @Override
                public Object run(Object[] data) throws Exception {
                    try {
                        HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
                        GsonFactory jsonFactory = GsonFactory.getDefaultInstance();
                        VisionRequestInitializer requestInitializer =
                                new VisionRequestInitializer(context.getResources().getString(R.string.google_api_key)) {
                                    @Override
                                    protected void initializeVisionRequest(VisionRequest<?> visionRequest)
                                            throws IOException {
                                        super.initializeVisionRequest(visionRequest);
                                        String packageName = context.getPackageName();
                                        visionRequest.getRequestHeaders().set(ANDROID_PACKAGE_HEADER, packageName);
                                        String sig = PackageManagerUtils.getSignature(
                                                context.getPackageManager(), packageName);
                                        visionRequest.getRequestHeaders().set(ANDROID_CERT_HEADER, sig);
                                    }
                                };
                        Vision.Builder builder = new Vision.Builder(httpTransport, jsonFactory, null);
                        builder.setVisionRequestInitializer(requestInitializer);
                        Vision vision = builder.build();
                        final BatchAnnotateImagesRequest batchAnnotateImagesRequest =
                                new BatchAnnotateImagesRequest().setRequests(new ArrayList<AnnotateImageRequest>() {{
                                    AnnotateImageRequest annotateImageRequest = new AnnotateImageRequest();
                                    Image base64EncodedImage = new Image();
                                    // Convert the bitmap to a JPEG
                                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                    // The bitmap is compressed to JPEG at quality 90 and
                                    // base64-encoded into the image. The anonymous lists build one
                                    // request holding one SAFE_SEARCH_DETECTION feature.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
                                    byte[] imageBytes = byteArrayOutputStream.toByteArray();
                                    base64EncodedImage.encodeContent(imageBytes);
                                    annotateImageRequest.setImage(base64EncodedImage);
                                    annotateImageRequest.setFeatures(new ArrayList<Feature>() {{
                                        Feature labelDetection = new Feature().setType("SAFE_SEARCH_DETECTION");
                                        add(labelDetection);
                                    }});
                                    add(annotateImageRequest);
                                }});
                        Vision.Images.Annotate annotateRequest = vision.images().annotate(batchAnnotateImagesRequest);
                        // GZip content is disabled, so the request is sent uncompressed.
                        annotateRequest.setDisableGZipContent(true);
                        BatchAnnotateImagesResponse response = annotateRequest.execute();
                        if (response != null) {
                            // Only the first response is read, matching the single image sent. A
                            // response without a safe-search annotation yields null.
                            return getJsonSafeResults(response.getResponses().get(0).getSafeSearchAnnotation());
                        }
                    } catch (GoogleJsonResponseException e) {
                        // A JSON error response reports its parsed content; any other failure
                        // reports the exception message, which may be null.
                        sendErrorReport(context, e.getContent());
                    } catch (Exception e) {
                        sendErrorReport(context, e.getMessage());
                    }
                    return null;
                }
            }).fulfill(null);
        } else {
            callback.fulfill(null);
        }
        return callback;
    }

    private static JSONObject getJsonSafeResults(SafeSearchAnnotation safeSearchAnnotation) {
        JSONObject jsonResult = null;
        if (safeSearchAnnotation != null) {
            jsonResult = new JSONObject();
            UtilsJSON.JSONObjectPut(jsonResult, "adult", safeSearchAnnotation.getAdult());
            UtilsJSON.JSONObjectPut(jsonResult, "violence", safeSearchAnnotation.getViolence());
            UtilsJSON.JSONObjectPut(jsonResult, "medical", safeSearchAnnotation.getMedical());
            UtilsJSON.JSONObjectPut(jsonResult, "spoof", safeSearchAnnotation.getSpoof());
        }
        return jsonResult;
    }

    /**
     * Null input counts as safe. Otherwise adult must be below LIKELY and violence below
     * VERY_LIKELY. For example, adult POSSIBLE with violence LIKELY is safe, while adult LIKELY is
     * not. A missing key reads as empty text and matches no value, so it passes as well.
     */
    public static boolean isPictureSafe(JSONObject jsonSafeResult) {
        boolean isPictureSafe = false;
        if (jsonSafeResult != null) {
            String adult = jsonSafeResult.optString("adult", "");
            UtilsDebug.logD("zzz", "adult: " + adult);
            isPictureSafe = !SafeResultType.LIKELY.toString().equals(adult) &&
                    !SafeResultType.VERY_LIKELY.toString().equals(adult);
            String violence = jsonSafeResult.optString("violence", "");
            UtilsDebug.logD("zzz", "violence: " + violence);
            isPictureSafe = isPictureSafe &&
                            !SafeResultType.VERY_LIKELY.toString().equals(violence);
        } else {isPictureSafe = true;}
        return isPictureSafe;
    }

    private static void sendErrorReport(final Context context, final String errorText) {
        // The stored flag lets sendDBErrorReport raise a database event later. The analytics event
        // and the silent report are sent immediately.
        UtilsLocalStorage.setLocalStorageBoolean(context, "error", "googleVisionSafe", true);
        UtilsTracking.sendGAEvent(context, "ui_action_ValidationPictureFailed", "", "", 0L);
        JSONObject jsonError = new JSONObject();
        UtilsJSON.JSONObjectPut(jsonError, "message", "googleVisionAPI error");
        UtilsJSON.JSONObjectPut(jsonError, "phoneNumber", UtilsUser.getPhoneNumber());
        UtilsJSON.JSONObjectPut(jsonError, "userId", UtilsUser.getUserId());
        UtilsJSON.JSONObjectPut(jsonError, "error", errorText);
        UtilsDebug.silentReport(jsonError);
    }

    public static void sendDBErrorReport(Context context, String userId) {
        // The event is sent only when the failure flag is set, and the flag is then removed.
        // Because the flag is a single boolean, several failures before this call produce one
        // event.
        if (UtilsLocalStorage.getLocalStorageBoolean(context, "error", "googleVisionSafe", false)) {
            UtilsTracking.sendDBEvent("ValidationPictureFailed", userId, null);
            UtilsLocalStorage.removeLocalStorage(context, "error", "googleVisionSafe");
        }
    }

}
