/*
 * Resolves user profiles by id through the shared CacheUsers cache, going to the server only for
 * ids that are missing, expired or queued for reset. getData(JSONArray, boolean) gathers those ids
 * into one deduplicated batch and posts it with the current user's id. It upserts each returned
 * user under its "_id", then rebuilds the answer from the cache in request order. The static
 * markToReset queue is shared across threads: markers append under the class lock, and getData
 * swaps it for an empty array under that same lock.
 */
package com.nordero.chat.DataAccessLayer;

import com.nordero.chat.Cache.Cache;
import com.nordero.chat.Cache.CacheUsers;
import com.nordero.chat.Http.HttpJson;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsJSON;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataAccessLayerUsers extends DataAccessLayer {

    private static final String TAG = "DataAccessLayerUsers";

    /**
     * Ids to refetch on the next getData call; volatile so the swapped-in array is visible across
     * threads, and every write holds the class lock.
     */
    private static volatile JSONArray markToReset = new JSONArray();

    public DataAccessLayerUsers() {
    }

    public static JSONObject getData(JSONArray usersData,boolean isSaveToDisk) {

        Cache cacheUsers = CacheUsers.getInstance();

        // Expired entries are queued rather than requested here, so they join the queue swap below
        // and travel in the same batch as the cache misses.
        JSONArray oldItems = cacheUsers.getOldItems(cacheUsers.getTimeToLive());

        //Проверяем на старость
        for (int i = 0; i < oldItems.length(); i++) {
            JSONObject o = oldItems.optJSONObject(i);
            String key = o.optString("key");
            markToReset(key);
        }

        JSONArray requestData = new JSONArray();
        JSONObject otherData;

        //Проверяем на наличие в кеше
        for (int i = 0; i < usersData.length(); i++) {
            String key = usersData.optJSONObject(i).optString("userId");
            JSONObject item = cacheUsers.get(key);

            if(item == null){
                JSONObject d = createObjectUserFromUserId(key);
                requestData.put(d);
            }
        }

        //Добавляем пользователей помеченных для сброса
        // The queue is emptied here, before the server answers.
        JSONArray toReset;
        // Swapping under the class lock means an id marked concurrently lands either in toReset or
        // in the fresh array, never lost; this batch also carries the ids the expiry pass queued.
        synchronized (DataAccessLayerUsers.class) {
            toReset = markToReset;
            markToReset = new JSONArray();
        }
        if (toReset.length() > 0) {
            for (int i = 0; i < toReset.length(); i++) {
                String key = toReset.optString(i);
                JSONObject d = createObjectUserFromUserId(key);
                requestData.put(d);
            }
        }


        //Если есть кого запрашивать на сервере - запрашиваем у сервера
        if (requestData.length() > 0) {
            // An id can appear twice, for example when it is both a cache miss and queued for
            // reset, hence the duplicate removal before sending.
            requestData = UtilsJSON.JSONArrayRemoveDuplicates(requestData);

            JSONObject data = new JSONObject();
            UtilsJSON.JSONObjectPut(data, "userId", Utils.getUserId());
            UtilsJSON.JSONObjectPut(data, "data",requestData);

            HttpJson http = new HttpJson();
            String url = "https://apis.chat-backend.example/v4/user/info";
            JSONObject resultData = http.getData(url, data);

            // A status of -1 ends the call with {"users": []} without reading the cache, so even
            // cached users are not returned, and the reset ids taken from the queue are not queued
            // again.
            if (resultData.optInt("status") != -1) {

                //Записываем в кеш
                JSONArray ia = resultData.optJSONArray("users");
                for (int i = 0; i < ia.length(); i++) {
                    JSONObject ca = ia.optJSONObject(i);
                    String key = ca.optString("_id");
                    // The server keys users by "_id"; copying it to "userId" gives cached entries
                    // the same field the input uses, and a JSON null icon is stored as "" instead.
                    UtilsJSON.JSONObjectPut(ca, "userId", key);
                    if(ca.isNull("icon")){
                        UtilsJSON.JSONObjectPut(ca,"icon","");
                    }


                    cacheUsers.upsert(key, ca, isSaveToDisk);
                }

            } else {
                otherData = UtilsJSON.createJSONObjectFromList("users",new JSONArray());
                return otherData;
            }
        }


        //Выбираем пользователей из кеша
        otherData = new JSONObject();
        try {
            JSONArray ja = new JSONArray();
            // The answer comes from the cache, not the reply, ordered as usersData; ids still
            // uncached are skipped, so the array can be shorter than the input.
            for (int i = 0; i < usersData.length(); i++) {
                String key = usersData.optJSONObject(i).optString("userId");
                JSONObject item = cacheUsers.get(key);
                if(item != null) {
                    ja.put(item);
                }
            }
            otherData.put("users", ja);

            // A short result is reported silently with both lists, and the caller still receives
            // the partial array.
            if(ja.length() != usersData.length()){
                JSONObject jo = new JSONObject();
                UtilsJSON.JSONObjectPut(jo,"usersRequested",usersData.toString());
                UtilsJSON.JSONObjectPut(jo,"usersReceived",ja.toString());
                ACRA.getErrorReporter().handleSilentException(new Exception(jo.toString()));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return otherData;



    }

    public static JSONObject getData(String userId,boolean isSaveToDisk) {
        JSONArray usersId = createUsersObjectFromUsersIds(userId);
        JSONObject o = getData(usersId, isSaveToDisk);
        return  o;
    }

    /**
     * Static synchronized, so it shares the class lock with the swap in getData. Repeated ids are
     * allowed; the batch is deduplicated before sending.
     */
    public static synchronized void markToReset(String key) {
        markToReset.put(key);
    }

    public static void markToReset(JSONArray usersId) {
        for (int i = 0; i < usersId.length(); i++) {
            String id = usersId.optString(i);
            markToReset(id);
        }
    }

    public static synchronized void unmarkToReset(String userId) {
        markToReset = UtilsJSON.JSONArrayRemoveItems(markToReset, userId);
    }



    public static JSONObject createObjectUserFromUserId(String userId) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("userId",userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * Turns ["a","b"] into [{"userId":"a"},{"userId":"b"}], the shape getData(JSONArray, boolean)
     * reads.
     */
    public static JSONArray createUsersObjectFromUsersIds (JSONArray usersId){
        JSONArray usersObj = new JSONArray();

        for(int i=0;i<usersId.length();i++){
            String userId = usersId.optString(i);
            JSONObject obj = createObjectUserFromUserId(userId);
            usersObj.put(obj);
        }

        return usersObj;

    }

    public static JSONArray createUsersObjectFromUsersIds (String... usersId){
        JSONArray usersObj = new JSONArray();

        for(String userId:usersId){
            JSONObject obj = createObjectUserFromUserId(userId);
            usersObj.put(obj);
        }

        return usersObj;

    }


    public static JSONArray createUsersFromUsersIds (String... usersId){
        JSONArray usersObj = new JSONArray();

        for(String userId:usersId){
            usersObj.put(userId);
        }

        return usersObj;

    }

    public static JSONObject getDataFromCache(String userId){
        Cache cacheUsers = CacheUsers.getInstance();
        JSONObject o = cacheUsers.get(userId);
        return o;
    }

    /**
     * Cache-only lookup with no network call or expiry check; uncached ids are dropped, so the
     * result can be shorter than the input.
     */
    public static JSONArray getDataFromCache(JSONArray usersId){
        JSONArray ja = new JSONArray();
        for(int i=0;i<usersId.length();i++){
            String userId = usersId.optString(i);
            JSONObject user = getDataFromCache(userId);
            if(user != null) {
                ja.put(user);
            }
        }

        return ja;
    }

    public static void setDataToCache(String userId,JSONObject item,boolean isSaveToDisk){
        Cache cache = CacheUsers.getInstance();
        cache.upsert(userId,item,isSaveToDisk);
    }

    /**
     * Returns the first entry of the cached user's "feature" array whose "name" matches, or null
     * when the user is uncached, has no such array or no entry matches.
     */
    public static JSONObject getFeature(String userId,String featureName){
        JSONObject user = getDataFromCache(userId);
        if(user == null){
            return null;
        }

        JSONArray features = user.optJSONArray("feature");
        if(features == null){
            return null;
        }

        for(int i=0;i<features.length();i++){
            JSONObject feature = features.optJSONObject(i);
            String featureName2 = feature.optString("name");
            if(featureName2.equals(featureName)){
                return feature;
            }
        }

        return null;
    }

    /** The name a user shows under: "firstName" ("" when unknown). */
    public static String getUserName(JSONObject user) {
        return user != null ? user.optString("firstName", "") : "";
    }

    /** ["a","b"] becomes {"a":{"userId":"a"},"b":{"userId":"b"}}, the selected-users shape. */
    public static JSONObject createUsersObjectFromUserIds(JSONArray usersId) {
        JSONObject users = new JSONObject();
        for (int i = 0; i < usersId.length(); i++) {
            try {
                users.put(usersId.optString(i), createObjectUserFromUserId(usersId.optString(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return users;
    }

    private static boolean isUserType(String userId, String type) {
        JSONObject user = getDataFromCache(userId);
        // A missing "type" counts as "user", so such users and uncached ids match none of the
        // three checks below.
        return user != null && user.optString("type", "user").equals(type);
    }

    public static boolean isUserFeed(String userId) { return isUserType(userId, "feed"); }

    public static boolean isUserCustomFeed(String userId) { return isUserType(userId, "customFeed"); }

    public static boolean isUserAgent(String userId) { return isUserType(userId, "agent"); }

}
