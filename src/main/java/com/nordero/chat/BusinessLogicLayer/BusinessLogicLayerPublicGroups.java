/*
 * Builds a promise that fetches the public group or channel listings for one chat type and cuts
 * each listing's chat ids down to its display count. Ids are chosen in two passes. The first pass
 * takes ids missing from the chat cache, plus cached ones the user has not joined or followed. The
 * second pass fills any free slots in list order. Every id that will need loading is gathered
 * across all listings and loaded with one chat-data call before the trimmed listings are returned.
 */
package com.nordero.chat.BusinessLogicLayer;

import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerPublicGroups;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsUser;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessLogicLayerPublicGroups {

    /**
     * The type is copied into a field of the anonymous step so that run can read it. The promise
     * resolves to null when the response has no "data" array; otherwise it resolves to an array of
     * objects holding name, title and chatIds.
     */
    public static Promise getData(DataAccessLayerPublicGroups.ChatType _chatType){
        return new Promise()
                .then(new PromiseRunnableThen() {
                    DataAccessLayerPublicGroups.ChatType chatType=_chatType;

                    @Override
                    public Object run(Object[] args) throws Exception {
                        JSONObject result = DataAccessLayerPublicGroups.getData(chatType);
                        JSONArray chunk = result.optJSONArray("data");
                        if (chunk == null) {
                            return null;
                        }
                        JSONArray newData = new JSONArray();
                        JSONArray chatIds = new JSONArray();
                        for (int i = 0; i < chunk.length(); i++) {
                            JSONObject group = chunk.optJSONObject(i);
                            String name = group.optString("name");
                            JSONObject title = group.optJSONObject("title");
                            // A listing without "displayCount" gets Integer.MAX_VALUE, so all of
                            // its ids can be selected.
                            int displayCount = group.optInt("displayCount", Integer.MAX_VALUE);
                            JSONArray allChatIds = group.optJSONArray("chatIds");
                            // First pass: an id missing from the cache is always taken and queued
                            // for loading. A cached group is taken only if the current user is not
                            // in it, and a cached channel only if its memberStatus is not
                            // "follower". For any other type a cached id is skipped in this pass.
                            JSONArray selectedChatIds = new JSONArray();
                            //test existence in cache:
                            for (int j = 0; j < allChatIds.length() && selectedChatIds.length() < displayCount; j++) {
                                String chatId = allChatIds.optString(j);
                                JSONObject chatData = DataAccessLayerChats.getDataFromCache(chatId);
                                if (chatData == null) {
                                    selectedChatIds.put(chatId);
                                    chatIds.put(chatId);
                                } else if (chatType == DataAccessLayerPublicGroups.ChatType.GROUP) {
                                    //if already member, skip existing
                                    if (!DataAccessLayerChats.isUserInChat(chatId, UtilsUser.getUserId())) {
                                        selectedChatIds.put(chatId);
                                    }
                                } else if (chatType == DataAccessLayerPublicGroups.ChatType.CHANNEL) {
                                    String memberStatus = chatData.optString("memberStatus");
                                    if (!memberStatus.equals("follower")) {
                                        selectedChatIds.put(chatId);
                                    }
                                }
                            }
                            // Second pass, worked example: displayCount 3, ids [a,b,c,d], a and c
                            // cached and joined, b and d uncached. The first pass yields [b,d].
                            // Here s is 2, a is not among [b,d] so it is added, and the selection
                            // [b,d,a] is full.
                            if (selectedChatIds.length() < displayCount) {
                                int s = selectedChatIds.length();
                                for (int j = 0; j < allChatIds.length() && selectedChatIds.length() < displayCount; j++) {
                                    String chatId = allChatIds.optString(j);
                                    // Compared by element against the selection as it stood
                                    // before this pass, so ids added in this pass are not compared.
                                    if (!containsString(selectedChatIds, s, chatId)) {
                                        selectedChatIds.put(chatId);
                                        // Ids added in the top-up are queued for loading even when
                                        // they are already cached.
                                        chatIds.put(chatId);
                                    }
                                }

                            }
                            JSONObject newGroupData = new JSONObject();
                            UtilsJSON.JSONObjectPut(newGroupData, "name", name);
                            UtilsJSON.JSONObjectPut(newGroupData, "title", title);
                            UtilsJSON.JSONObjectPut(newGroupData, "chatIds", selectedChatIds);
                            newData.put(newGroupData);
                        }
                        // One load for the ids gathered from every listing. An id shared by two
                        // listings can appear twice in the queue. The call's return value is not
                        // used; the trimmed listings are the result.
                        DataAccessLayerChats.getData(chatIds, false);
                        return newData;
                    }
                });
    }

    /**
     * Linear scan of only the first count elements. optString turns each element into a string
     * before equals, so a non-string element is compared by its string form.
     */
    private static boolean containsString(JSONArray array, int count, String value) {
        for (int k = 0; k < count; k++) {
            if (value.equals(array.optString(k))) {
                return true;
            }
        }
        return false;
    }
}
