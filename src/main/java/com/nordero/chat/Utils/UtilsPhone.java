package com.nordero.chat.Utils;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Reads the device call log and address book, normalizes phone numbers and ends calls. Reading
 * without the permission gives empty results instead of an exception.
 */
public class UtilsPhone
{
	static String TAG = "UtilsPhone";

	/** Data row WhatsApp adds to a contact it knows; data1 holds the jid ("972501234567@s.whatsapp.net"). */
	private static final String MIMETYPE_WHATSAPP_PROFILE = "vnd.android.cursor.item/vnd.com.whatsapp.profile";

	/**
	 * Every call in the log, newest first, as {"phoneNumber": "050-1234567", "name": "Ann"}. The
	 * number is as the log stored it (not normalized). "name" is there only when the log cached a
	 * contact name, so Utils.getTopCallLog counts only calls with known contacts. Empty without
	 * READ_CALL_LOG.
	 */
	public static JSONArray getCallLog(Context context)
	{
		JSONArray result = new JSONArray();
		Cursor cursor = null;

		try
		{
			cursor = context.getContentResolver().query(
					CallLog.Calls.CONTENT_URI,
					new String[] { CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME },
					null,
					null,
					CallLog.Calls.DATE + " DESC");

			if (cursor != null)
			{
				while (cursor.moveToNext())
				{
					String phoneNumber = cursor.getString(0);
					String name = cursor.getString(1);

					if (phoneNumber == null || phoneNumber.length() == 0) continue;

					JSONObject call = new JSONObject();
					call.put("phoneNumber", phoneNumber);
					if (name != null && name.length() > 0)
					{
						call.put("name", name);
					}
					result.put(call);
				}
			}
		}
		catch (Exception e)
		{
			// Mostly a SecurityException when READ_CALL_LOG is not granted.
			UtilsDebug.logD(TAG, "getCallLog - can't read call log: " + e.toString());
		}
		finally
		{
			if (cursor != null) cursor.close();
		}

		return result;
	}

	/**
	 * The E.164 form ("+972501234567") of a number read with countryCodeAlpha2 ("IL") as its home
	 * country; a number that already starts with '+' keeps its own country. A number that can't
	 * be parsed is returned as it was given.
	 */
	public static String getNormalizedPhoneNumber(String phoneNumber, String countryCodeAlpha2)
	{
		String region = countryCodeAlpha2 == null ? "" : countryCodeAlpha2.toUpperCase(Locale.ENGLISH);

		try
		{
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			Phonenumber.PhoneNumber number = phoneUtil.parse(phoneNumber, region);

			return phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
		}
		catch (Exception e)
		{
			UtilsDebug.logD(TAG, "getNormalizedPhoneNumber - can't parse: " + phoneNumber);
		}

		return phoneNumber;
	}

	/**
	 * The address book entry with this contact id (ContactsContract.Contacts._ID):
	 * {"contactId": "12", "name": "Ann", "photoUri": "content://...", "social": {"whatsapp":
	 * "972501234567@s.whatsapp.net"}}. "photoUri" is "" without a photo, and "social" holds
	 * "whatsapp" only when WhatsApp has linked the contact. Returns null for an unknown id or
	 * without READ_CONTACTS.
	 */
	public static JSONObject getContact(Context context, String contactId)
	{
		if (contactId == null || contactId.length() == 0) return null;

		JSONObject contact = null;
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = null;

		try
		{
			cursor = contentResolver.query(
					ContactsContract.Contacts.CONTENT_URI,
					new String[] { ContactsContract.Contacts.DISPLAY_NAME_PRIMARY, ContactsContract.Contacts.PHOTO_URI },
					ContactsContract.Contacts._ID + " = ?",
					new String[] { contactId },
					null);

			if (cursor != null && cursor.moveToFirst())
			{
				String name = cursor.getString(0);
				String photoUri = cursor.getString(1);

				contact = new JSONObject();
				contact.put("contactId", contactId);
				contact.put("name", name != null ? name : "");
				contact.put("photoUri", photoUri != null ? photoUri : "");

				JSONObject social = new JSONObject();
				String whatsApp = getWhatsAppJid(contentResolver, contactId);
				if (whatsApp != null)
				{
					social.put("whatsapp", whatsApp);
				}
				contact.put("social", social);
			}
		}
		catch (Exception e)
		{
			// Mostly a SecurityException when READ_CONTACTS is not granted.
			UtilsDebug.logD(TAG, "getContact - can't read contact " + contactId + ": " + e.toString());
			contact = null;
		}
		finally
		{
			if (cursor != null) cursor.close();
		}

		return contact;
	}

	/**
	 * The WhatsApp jid of the contact, or null when WhatsApp has no entry for it.
	 */
	private static String getWhatsAppJid(ContentResolver contentResolver, String contactId)
	{
		String jid = null;
		Cursor cursor = contentResolver.query(
				ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.Data.DATA1 },
				ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
				new String[] { contactId, MIMETYPE_WHATSAPP_PROFILE },
				null);

		if (cursor != null)
		{
			try
			{
				while (jid == null && cursor.moveToNext())
				{
					String value = cursor.getString(0);
					if (value != null && value.length() > 0)
					{
						jid = value;
					}
				}
			}
			finally
			{
				cursor.close();
			}
		}

		return jid;
	}

	/**
	 * Photo uris (content://...) of up to maxAmount address book contacts that have both a photo
	 * and a phone number, starred contacts first and then the most contacted. Empty without
	 * READ_CONTACTS.
	 */
	public static JSONArray getContactsPhotosToInvite(Context context, int maxAmount)
	{
		JSONArray result = new JSONArray();
		Cursor cursor = null;

		try
		{
			cursor = context.getContentResolver().query(
					ContactsContract.Contacts.CONTENT_URI,
					new String[] { ContactsContract.Contacts.PHOTO_URI },
					ContactsContract.Contacts.PHOTO_URI + " IS NOT NULL AND " + ContactsContract.Contacts.HAS_PHONE_NUMBER + " = ?",
					new String[] { "1" },
					ContactsContract.Contacts.STARRED + " DESC, " + ContactsContract.Contacts.TIMES_CONTACTED + " DESC");

			if (cursor != null)
			{
				while (result.length() < maxAmount && cursor.moveToNext())
				{
					String photoUri = cursor.getString(0);
					if (photoUri != null && photoUri.length() > 0)
					{
						result.put(photoUri);
					}
				}
			}
		}
		catch (Exception e)
		{
			UtilsDebug.logD(TAG, "getContactsPhotosToInvite - can't read contacts: " + e.toString());
		}
		finally
		{
			if (cursor != null) cursor.close();
		}

		return result;
	}

	/**
	 * Ends the current call, used to drop the verification missed call once its number has been
	 * read. Only from Android 9 (TelecomManager.endCall) and only with ANSWER_PHONE_CALLS granted;
	 * otherwise, or when the system refuses, nothing happens and the call keeps ringing.
	 */
	public static void HangupCall(Context context)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;

		if (context.checkCallingOrSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED)
		{
			UtilsDebug.logD(TAG, "HangupCall - ANSWER_PHONE_CALLS not granted");
			return;
		}

		try
		{
			TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
			if (telecomManager != null)
			{
				boolean isEnded = telecomManager.endCall();
				UtilsDebug.logD(TAG, "HangupCall - ended: " + isEnded);
			}
		}
		catch (Exception e)
		{
			UtilsDebug.logE(TAG, "HangupCall - error: " + e.toString());
		}
	}
}
