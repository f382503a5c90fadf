/*
 * Uploads binary data with an HTTP PUT and returns the outcome in the same
 * {"status":{"error","message"}} shape that HttpJson reads. The Bitmap overload writes the image
 * as a full-quality JPEG to a temp file, opens it as a ParcelFileDescriptor and passes it to the
 * descriptor overload, closing and deleting both afterwards. The descriptor overload streams the
 * file in 2048-byte chunks over a fixed-length connection. After each chunk it calls the progress
 * callback and checks the volatile isCanceled flag that cancel() may set while the upload runs.
 */
package com.nordero.chat.Http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.nordero.chat.Activities.ChatMahal;
import com.nordero.chat.Misc.RunnableArgs;
import com.nordero.chat.Utils.UtilsDebug;
import com.nordero.chat.Utils.UtilsJSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.acra.ACRA;
import org.json.JSONObject;

public class HttpPut {

	private static final String TAG = "HttpPut";
	/**
	 * Volatile, so a cancel() made on another thread is seen by the running upload loop. Each
	 * upload resets it to false when it starts.
	 */
	private volatile boolean isCanceled = false;
	
	public JSONObject getData(String url, Bitmap bitmap, RunnableArgs callbackProgress) {
		File file = null;
		ParcelFileDescriptor pfd = null;
		long currentTimestamp = System.currentTimeMillis();
		FileOutputStream fos = null;

		try {
			file = File.createTempFile("sile_" + currentTimestamp, ".tmp");
			// The file is removed after the upload below.
			file.deleteOnExit();
			fos = new FileOutputStream(file);
			bitmap.compress(CompressFormat.JPEG, 100, fos);

			String tempFilename = file.getAbsolutePath();

			if(tempFilename.indexOf("file://") == -1 && tempFilename.indexOf("content://") == -1){
				tempFilename = "file://" + tempFilename;
			}
			Context ctx = ChatMahal.getInstance().getApplicationContext();
			pfd = ctx.getContentResolver().openFileDescriptor(Uri.parse(tempFilename), "r");

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// If creating or opening the temp file failed, pfd is null and the upload below ends in
		// the error-1 result.
		JSONObject result = getData(url, pfd, callbackProgress, 0);
		if (pfd != null) {
			try {
				pfd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (file != null) {
			file.delete();
		}
		return result;
	}

	public JSONObject getData(String url, ParcelFileDescriptor pfd, RunnableArgs callbackProgress) {

		return getData(url, pfd, callbackProgress, 0);
	}

	/**
	 * Result codes: 0 for HTTP 200 and the HTTP code itself for other successful replies. Any
	 * exception gives 1, including a non-HTTPS URL, a null descriptor or an error status. A cancel
	 * gives 2.
	 */
	public JSONObject getData(String url, ParcelFileDescriptor pfd, RunnableArgs callbackProgress, int retries) {

		HttpsURLConnection conn = null;
		int BUFFER_SIZE = 2048;
		JSONObject jsonResult = null;

		UtilsDebug.logD(TAG, "request - URL: " + url);
		long start_time = System.currentTimeMillis();
		isCanceled = false;

		try {

			FileInputStream fis = new FileInputStream(pfd.getFileDescriptor());
			UtilsDebug.logD(TAG, " Uploadsize is Long : " + pfd.getStatSize());
			// Truncated to int because setFixedLengthStreamingMode takes an int here. The body
			// written must then be exactly this many bytes.
			int Uploadsize = (int) pfd.getStatSize();
			UtilsDebug.logD(TAG, " Uploadsize is Int : " + Uploadsize);
			conn = (HttpsURLConnection) new URL(url).openConnection();

			if (null == conn) {

				return jsonResult;
			}
			conn.setDoOutput(true);
			conn.setRequestMethod("PUT");
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			System.setProperty("http.keepAlive", "false");
			conn.setFixedLengthStreamingMode(Uploadsize);
			conn.setRequestProperty("Content-Length", "" + Uploadsize);
			conn.setConnectTimeout(10000);
			conn.setUseCaches(false);

			OutputStream os = conn.getOutputStream();
			int totalWritten = 0;
			// Reserve about 5% of the progress for the server response
			int totalSize = (int) (Uploadsize + Uploadsize * 0.05) + 1;
			byte[] buffer = new byte[BUFFER_SIZE];
			int bytesRead;

			System.gc();
			while ((bytesRead = fis.read(buffer)) > 0) {
				os.write(buffer, 0, bytesRead);
				totalWritten += bytesRead;
				if (null != callbackProgress) {

					// Example: a 1000-byte file gives a totalSize of 1051, so the last chunk
					// reports about 0.95, and 1.0 is sent only after the server answers.
					float entryProgress = (float) totalWritten / totalSize;
					callbackProgress.run(entryProgress, false);

				}
				// Checked after each chunk is written, so a cancel takes effect within one buffer.
				// The finally block still disconnects.
				if (isCanceled) {
					String result = "{\"status\":{\"error\":2,\"message\":\"upload canceled\"}}";
					jsonResult = new JSONObject(result);
					return jsonResult;
				}

			}

			os.flush();
			os.close();
			fis.close();

			// Opening the input stream waits for the server's reply and throws for error status
			// codes, which lands in the catch as error 1.
			conn.getInputStream();

			int responseCode = conn.getResponseCode();
			int responseError = responseCode == HttpURLConnection.HTTP_OK ? 0 : responseCode;
			String responseMessage = responseCode == HttpURLConnection.HTTP_OK ? "Ok" : "response code";
			String result = "{\"status\":{\"error\":" + responseError + ",\"message\":\"" + responseMessage + "\"}}";

			jsonResult = new JSONObject(result);
			long end_time = System.currentTimeMillis();
			UtilsDebug.logD(TAG, "request ok - time: " + (end_time - start_time) + ", URL: " + url + ", response: " + result);
			if (null != callbackProgress) {

				callbackProgress.run(1.0f, true);
			}

		} catch (Exception e) {
			UtilsDebug.logE(TAG, "error - URL: " + url + ", error: " + e.toString());

			String result = "{\"status\":{\"error\":1,\"message\":\"upload error\"}}";
			ACRA.getErrorReporter().handleSilentException(e);
			jsonResult = UtilsJSON.createJSONObject(result);

		} finally {
			if (conn != null) {
				conn.disconnect();
			}

		}
		return jsonResult;

	}

	/**
	 * Sets the flag the upload loop polls. It only has effect while getData is running, because
	 * each call clears the flag at its start.
	 */
	public void cancel() {
		isCanceled = true;
	}

	public boolean isCanceled() {

		return isCanceled;
	}

	public class TrustAllHostNameVerifier implements HostnameVerifier {

		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}

	}

}
