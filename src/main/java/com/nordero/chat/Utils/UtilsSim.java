/*
 * Looks up country records from the countries.json asset and reads the device's SIM and network
 * operator codes. Each lookup reloads and scans the whole asset through getCountries, so an
 * unreadable asset just yields no matches. getOperatorInfo splits the operator strings into mcc
 * and mnc, and getInfoForSupportEmail joins those with the matching country record into support
 * email text.
 */
package com.nordero.chat.Utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.nordero.chat.Misc.Globals;
import com.nordero.chat.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class UtilsSim {

	static private final String TAG = "UtilsSim";
	
	/**
	 * Parses the asset on every call. Any read or parse failure is printed and an empty array is
	 * returned, so callers see zero countries rather than an exception.
	 */
	private static JSONArray getCountries(Context context) {
		JSONArray countries = new JSONArray();
    	try {
			countries = new JSONArray( UtilsJSON.loadJSONFromAsset(context, "countries.json") );
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
    	return countries;
	}
	
	public static JSONObject getCountryInfoByMcc(Context context, String mcc) {
		return getCountryInfoByMccAndMnc(context, mcc, null);
	}
	
	/**
	 * Linear scan that returns the first record whose mcc matches, or null if none does. A null
	 * mnc accepts the first record with that mcc; otherwise both codes must match. An empty mnc is
	 * not null, so it matches only records whose mnc is missing or empty.
	 */
	public static JSONObject getCountryInfoByMccAndMnc(Context context, String mcc, String mnc) {
		
		JSONObject result = null;
		
		JSONArray countries = getCountries(context);
    	for (int i = 0; i < countries.length(); i++) {
    		JSONObject item = countries.optJSONObject(i);

    		String currentMcc = item.optString("mcc");
    		if (currentMcc.equals(mcc)) {
    			if (mnc == null) {
    				result = item;
    				break;
    			}
    			
    			String currentMnc = item.optString("mnc");
    			if (currentMnc.equals(mnc)) {
    				result = item;
    				break;
    			}
    		}
    	}
    	
    	return result;
	}
	
    /**
     * Keys each record by the value of property, and records lacking it go under the empty key. On
     * duplicate keys the first record is kept, so two records with the same country name leave
     * only the earlier one.
     */
    public static JSONObject getCountryMap(Context context, String property) {
		JSONObject countriesMap = new JSONObject();
    	JSONArray countries = getCountries(context);
    	for (int i = 0; i < countries.length(); i++) {
    		JSONObject item = countries.optJSONObject(i);
    		String countryName = item.optString(property, "");
    		if (countriesMap.optJSONObject(countryName) == null) {
        		UtilsJSON.JSONObjectPut(countriesMap, countryName, item);
        	}
    	}
		return countriesMap;
    }
	
    public static JSONArray getCountriesSorted(Context context) {
    	// Deduplicates by country name through getCountryMap, then sorts the remaining records on
    	// the country field.
    	return UtilsJSON.JSONArraySortAsString( UtilsJSON.getValues( getCountryMap(context, "country") ), "country", true);
    }
    
	public static JSONObject getOperatorInfo(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		JSONObject operator = new JSONObject();
		
		if (tm != null) {
			try {
				String networkOperator = tm.getNetworkOperator();
				if ((networkOperator != null) && (networkOperator.length() > 0)) {
					// Example: an operator string "12345" gives netMcc "123" and netMnc "45". A
					// string of three characters or fewer sets only netMcc.
					int netMccLen = Math.min(3, networkOperator.length());
					operator.put("netMcc", networkOperator.substring(0, netMccLen));
					if (networkOperator.length() > 3) {
						operator.put("netMnc", networkOperator.substring(3));
					}
				}
				
				String simOperator = tm.getSimOperator();
				if ((simOperator != null) && (simOperator.length() > 0)) {
					int netMccLen = Math.min(3, simOperator.length());
					operator.put("simMcc", simOperator.substring(0, netMccLen));
					if (simOperator.length() > 3) {				
						operator.put("simMnc", simOperator.substring(3));
					}
				}
				
			} catch (Exception e) {
				// An exception here keeps whatever keys were already put, so the result may hold
				// network codes without SIM codes.
				e.printStackTrace();
			}
		}

		return operator;
	}
	
	public static String getInfoForSupportEmail(Context context) {
		// Add sim info to support email
		JSONObject operatorInfo = getOperatorInfo(context);
		if (operatorInfo == null) {
			operatorInfo = new JSONObject();
		}
		
		// Without SIM codes both values are empty, so the sim placeholder reads "/". The lookup
		// then matches only a record with empty or missing codes; otherwise the operator shows
		// N/A.
		String mcc = operatorInfo.optString("simMcc", "");
		String mnc = operatorInfo.optString("simMnc", "");
		JSONObject countryInfo = UtilsSim.getCountryInfoByMccAndMnc(context, mcc, mnc);
		if (countryInfo == null) {
			countryInfo = new JSONObject();
		}
		
		String network = countryInfo.optString("network", "N/A");
		
		Resources r = context.getResources();
		String extraInfo = r.getString(R.string.phone_verification_sms_support_body_extra_info)
	    				    	 .replace("%%version%%"   , ""  + Utils.getVersionCode())
	    				    	 .replace("%%sdk%%"       , ""  + Build.VERSION.SDK_INT)
	    				    	 .replace("%%deviceName%%", Build.MODEL)
	                             .replace("%%lang%%"      , Globals.deviceSystemLanguage)
	    				    	 .replace("%%sim%%"       , ""  + mcc + "/" + mnc)
	    				    	 .replace("%%operator%%"  , ""  + network);
	    				   
	    return extraInfo;
	}

    /** The sorted countries ("sortedCountries") without the one whose iso is userCountryIso, which comes apart as "userCountry". */
    public static JSONObject getCountriesSortedWithoutUserCountry(Context context, String userCountryIso) {
        JSONArray sortedCountries = new JSONArray();
        JSONObject userCountry = null;
        JSONArray countries = getCountriesSorted(context);
        for (int i = 0; i < countries.length(); i++) {
            JSONObject item = countries.optJSONObject(i);
            // Only the first record matching the iso, ignoring case, is pulled out, and later
            // matches stay in the list. A null iso matches none, which leaves userCountry null.
            if (userCountry == null && item.optString("iso").equalsIgnoreCase(userCountryIso)) userCountry = item;
            else sortedCountries.put(item);
        }
        return UtilsJSON.createJSONObjectFromList("sortedCountries", sortedCountries, "userCountry", userCountry);
    }
}
