/*
 * Sends the verification request for the current candidate and remembers whether the server
 * reports an existing backup. Under "data", getData nests isRetry and each params entry as a
 * string. When asked, and when a current PhoneValidator exists, it also adds the validator's type
 * name and id. It then updates the two static backup flags from the reply. A separate in-memory
 * object records, per number, whether restoring a backup was skipped.
 */
package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.PhoneValidation.PhoneValidator;
import com.nordero.chat.PhoneValidation.PhoneValidatorFactory;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsJSON;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerVerify extends DataAccessLayer {

    /**
     * True once any non-null verify reply arrived, telling callers isBackupExists came from the
     * server.
     */
    public static boolean isBackupExistsAlreadyFetched = false;
    public static boolean isBackupExists = false;

    private static JSONObject isRestoreBackupSkipped = new JSONObject();

    public DataAccessLayerVerify() {

    }

    public static JSONObject getData(boolean isNeedSendSms,JSONObject params,boolean isSendVerifyMethod) {
        JSONObject otherData;

        JSONObject data = new JSONObject();
        try {
            data.put("candidateId",Utils.getCandidateId());

            JSONObject parametrsJson = new JSONObject();
            parametrsJson.put("isRetry",isNeedSendSms);

            if(params != null){
                JSONArray paramsArr = UtilsJSON.getKeys(params);
                for(int i=0;i<paramsArr.length();i++){
                    String key = paramsArr.getString(i);
                    // Params are copied after isRetry, so a params key "isRetry" replaces the flag
                    // with its string form.
                    String value = params.optString(key);
                    parametrsJson.put(key,value);
                }
            }

            if(isSendVerifyMethod){
                PhoneValidator validator = PhoneValidatorFactory.currentValidator;
                if(validator != null) {
                    parametrsJson.put("verifyMethod", validator.getTypeName());
                    parametrsJson.put("verifyId", validator.getValidateId());
                }

            }

            data.put("data",parametrsJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpJson http = new HttpJson(false,false);
        String url = "https://apis.chat-backend.example/v4/user/verify";
        otherData = http.getData(url, data);

        if(otherData != null){
            isBackupExistsAlreadyFetched = true;
            // A reply without "isBackupExist" keeps the previous value.
            isBackupExists = otherData.optBoolean("isBackupExist",isBackupExists);
        }

        return otherData;
    }

    /**
     * Numbers never set read as false.
     */
    public static boolean getIsRestoreBackupSkipped(String number){
        return isRestoreBackupSkipped.optBoolean(number,false);
    }

    public static void setIsRestoreBackupSkipped(String number,boolean value){
        UtilsJSON.JSONObjectPut(isRestoreBackupSkipped,number,value);
    }


}
