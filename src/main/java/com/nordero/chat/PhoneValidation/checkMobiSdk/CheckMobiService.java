package com.nordero.chat.PhoneValidation.checkMobiSdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the CheckMobi phone validation REST API. Each call runs on its own thread and reports
 * to its AsyncResponse on that thread, with the HTTP status and the JSON body as a map (JSON
 * objects become maps, arrays lists, numbers and booleans their boxed types). A network failure
 * reports status 0, a null map and the error message.
 * The API address is the system property "checkmobi.url" when it is set, otherwise the public
 * API. Every request sends the secret key in the Authorization header.
 */
public class CheckMobiService
{
	private static final String DEFAULT_BASE_URL = "https://api.checkmobi.com/v1";
	private static final String BASE_URL_PROPERTY = "checkmobi.url";

	private static final String PLATFORM = "android";

	private static final int TIMEOUT = 15 * 1000;

	private static CheckMobiService instance = null;

	private String secretKey = null;
	private String notificationUrl = null;
	private boolean useServerHangup = false;

	private CheckMobiService()
	{
	}

	public static synchronized CheckMobiService getInstance()
	{
		if (instance == null)
		{
			instance = new CheckMobiService();
		}
		return instance;
	}

	public void SetSecretKey(String secretKey)
	{
		this.secretKey = secretKey;
	}

	/**
	 * Address the API calls back with validation events. Null sends none.
	 */
	public void SetNotificationUrl(String notificationUrl)
	{
		this.notificationUrl = notificationUrl;
	}

	/**
	 * For missed-call validation: true asks the API to hang up the call once the pin is verified.
	 */
	public void SetUseServerHangup(boolean useServerHangup)
	{
		this.useServerHangup = useServerHangup;
	}

	/**
	 * Starts a validation of an E.164 number. On success the map holds "id" (the request id that
	 * VerifyPin and HangupCall take) and "type"; a missed-call validation also holds "pin_hash".
	 */
	public void RequestValidation(ValidationType type, String e164Number, AsyncResponse response)
	{
		Map<String, Object> body = new HashMap<>();
		body.put("type", type.getValue());
		body.put("number", e164Number);
		body.put("platform", PLATFORM);
		if (notificationUrl != null)
		{
			body.put("notification_callback", notificationUrl);
		}

		performRequest("POST", "/validation/request", body, response);
	}

	/**
	 * Checks the pin of a validation request. On success the map holds "validated" (Boolean).
	 */
	public void VerifyPin(ValidationType type, String requestId, String pin, AsyncResponse response)
	{
		Map<String, Object> body = new HashMap<>();
		body.put("id", requestId);
		body.put("pin", pin);
		if (type == ValidationType.REVERSE_CLI)
		{
			body.put("use_server_hangup", useServerHangup);
		}

		performRequest("POST", "/validation/verify", body, response);
	}

	/**
	 * Ends the call of a missed-call validation. Success is status 204 with no body.
	 */
	public void HangupCall(String requestId, AsyncResponse response)
	{
		String id;
		try
		{
			id = URLEncoder.encode(String.valueOf(requestId), "UTF-8");
		}
		catch (IOException e)
		{
			id = String.valueOf(requestId);
		}

		performRequest("DELETE", "/call/" + id, null, response);
	}

	private static String getBaseUrl()
	{
		String baseUrl = System.getProperty(BASE_URL_PROPERTY);
		if (baseUrl == null || baseUrl.length() == 0)
		{
			baseUrl = DEFAULT_BASE_URL;
		}
		// A trailing slash would double the one that starts every path.
		while (baseUrl.endsWith("/"))
		{
			baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
		}
		return baseUrl;
	}

	private void performRequest(final String method, final String path, final Map<String, Object> body, final AsyncResponse response)
	{
		final String key = secretKey;

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				int status = 0;
				Map<String, Object> result = null;
				String error = null;

				HttpURLConnection connection = null;
				try
				{
					connection = (HttpURLConnection) new URL(getBaseUrl() + path).openConnection();
					connection.setRequestMethod(method);
					connection.setConnectTimeout(TIMEOUT);
					connection.setReadTimeout(TIMEOUT);
					connection.setRequestProperty("Accept", "application/json");
					if (key != null)
					{
						connection.setRequestProperty("Authorization", key);
					}

					if (body != null)
					{
						byte[] bytes = new JSONObject(body).toString().getBytes("UTF-8");
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/json");
						connection.setFixedLengthStreamingMode(bytes.length);
						OutputStream outputStream = connection.getOutputStream();
						try
						{
							outputStream.write(bytes);
						}
						finally
						{
							outputStream.close();
						}
					}

					status = connection.getResponseCode();

					InputStream inputStream = (status >= 400) ? connection.getErrorStream() : connection.getInputStream();
					String text = (inputStream != null) ? readAll(inputStream) : "";

					if (text.trim().length() > 0)
					{
						try
						{
							result = toMap(new JSONObject(text));
						}
						catch (Exception e)
						{
							// Not a JSON object: the status alone is reported, with the text as
							// the error.
							error = text;
						}
					}
				}
				catch (IOException e)
				{
					status = 0;
					result = null;
					error = e.getMessage();
				}
				finally
				{
					if (connection != null)
					{
						connection.disconnect();
					}
				}

				if (response != null)
				{
					response.OnRequestCompleted(status, result, error);
				}
			}
		}).start();
	}

	private static String readAll(InputStream inputStream) throws IOException
	{
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try
		{
			byte[] buffer = new byte[4096];
			int count;
			while ((count = inputStream.read(buffer)) != -1)
			{
				outputStream.write(buffer, 0, count);
			}
		}
		finally
		{
			inputStream.close();
		}
		return outputStream.toString("UTF-8");
	}

	private static Map<String, Object> toMap(JSONObject jsonObject)
	{
		Map<String, Object> map = new HashMap<>();
		Iterator<String> keys = jsonObject.keys();
		while (keys.hasNext())
		{
			String key = keys.next();
			map.put(key, toJavaValue(jsonObject.opt(key)));
		}
		return map;
	}

	private static Object toJavaValue(Object value)
	{
		if (value instanceof JSONObject)
		{
			return toMap((JSONObject) value);
		}
		if (value instanceof JSONArray)
		{
			JSONArray jsonArray = (JSONArray) value;
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < jsonArray.length(); i++)
			{
				list.add(toJavaValue(jsonArray.opt(i)));
			}
			return list;
		}
		if (value == JSONObject.NULL)
		{
			return null;
		}
		return value;
	}
}
