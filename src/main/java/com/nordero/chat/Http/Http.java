/*
 * Turns an HttpURLConnection into a JSONObject with four keys: the body text under "response",
 * plus "responseHeaders", "responseCode" and "responseMessage". getJSONResponse reads the status
 * code, headers and message first, then the body through readHTTPResponse, which closes the
 * streams and disconnects. An interrupted read yields a canned body whose status.error is -1, with
 * code 200. Other failures yield an empty body with code 0. getResponseStatusError reads the error
 * field back from a parsed body.
 */
package com.nordero.chat.Http;

import com.nordero.chat.Utils.UtilsJSON;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class Http {
	
	final private static String TAG = "Http";
	
	/**
	 * Its status.error of -1 matches the default returned by getResponseStatusError.
	 */
	private static final String INTERRUPTED_RESPONSE = "{\"status\":{\"error\":-1,\"message\":\"client interrupted - thread canceled while connecting to server\"}}";
	
	/**
	 * Reads the body as UTF-8 in 5 KB chunks until end of stream. An InterruptedIOException
	 * returns the canned body, and any other exception ends in an empty string. The finally block
	 * closes and disconnects on every path, so the connection cannot be read again.
	 */
	public static String readHTTPResponse(HttpURLConnection connection) throws Exception {
		InputStream is = null;
		InputStreamReader reader = null;
		try {
			try {
				is = connection.getInputStream();
				reader = new InputStreamReader(is, "UTF-8");
				StringBuilder sb = new StringBuilder();
				final int BUF_SIZE = 5*1024;
				char[] buffer = new char[BUF_SIZE];
				while (true) {
					int nchars = reader.read(buffer, 0, buffer.length);
					if (nchars < 0) break;
					sb.append(buffer, 0, nchars);
				}
				return sb.toString();
			} catch (InterruptedIOException ieio) {
				return INTERRUPTED_RESPONSE;
			} catch (Exception ex) {}
		} finally {
			if (is != null) is.close();
			if (reader != null) reader.close();
			if (connection != null) connection.disconnect();
		}
		return "";
  	}
	
	/**
	 * Code 200 plus the canned body means a caller checking only responseCode sees success and
	 * must look at status.error to find the interruption.
	 */
	public static JSONObject getInterruptedResponse(Exception ex) {
		return UtilsJSON.createJSONObjectFromList(
				"response", INTERRUPTED_RESPONSE, 
				"responseHeaders", new JSONObject(), 
				"responseCode", 200, 
				"responseMessage", String.valueOf(ex));
  	}
	
	/** The "status"."error" of a server answer; -1 when the answer or its status is missing. */
	public static int getResponseStatusError(JSONObject response) {
		JSONObject status = response != null ? response.optJSONObject("status") : null;
		return status != null ? status.optInt("error", -1) : -1;
	}

	/**
	 * Same shape as the other results, with an empty body and code 0.
	 */
	public static JSONObject getErrorResponse() {
		return UtilsJSON.createJSONObjectFromList(
				"response", "", 
				"responseHeaders", new JSONObject(), 
				"responseCode", 0, 
				"responseMessage", "General error");
  	}
	
  	public static JSONObject getJSONResponse(HttpURLConnection connection) {
		try {
			if (connection != null) {
				// Read these before readHTTPResponse, which disconnects the connection.
				int code = connection.getResponseCode();
				Object headers = UtilsJSON.mapToJSONObject(connection.getHeaderFields());
				String message = connection.getResponseMessage();
				return UtilsJSON.createJSONObjectFromList(
						"response", readHTTPResponse(connection), 
						"responseHeaders", headers, 
						"responseCode", code, 
						"responseMessage", message);
			}
			else {
				return UtilsJSON.createJSONObjectFromList(
						"response", "", 
						"responseHeaders", new JSONObject(), 
						"responseCode", 0, 
						"responseMessage", "Connection is null");
			}
		} catch (InterruptedIOException ieio) {
			// An interruption while reading the status or headers gives the same canned body as an
			// interruption while reading the body.
			return UtilsJSON.createJSONObjectFromList(
					"response", INTERRUPTED_RESPONSE, 
					"responseHeaders", new JSONObject(), 
					"responseCode", 200, 
					"responseMessage", ieio.getStackTrace().toString());
		}catch (Exception ex) {
			// Any other failure, including one from reading the status, gives an empty body with
			// code 0.
			ex.printStackTrace();
			return UtilsJSON.createJSONObjectFromList(
					"response", "", 
					"responseHeaders", new JSONObject(), 
					"responseCode", 0, 
					"responseMessage", ex.getStackTrace().toString());
		}
 	}
	
}
