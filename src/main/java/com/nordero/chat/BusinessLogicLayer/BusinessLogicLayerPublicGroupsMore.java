/*
 * Builds a promise that fetches one page of public chat ids for the given type, category filter
 * and starting point, preloads the data of those chats, and resolves to the id array.
 */
package com.nordero.chat.BusinessLogicLayer;

import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerPublicGroupsMore;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessLogicLayerPublicGroupsMore {

    public static Promise getData(String _chatType, String _categoryFilter, String _fromChatId, String _fromName, int _start){
        return new Promise()
                .then(new PromiseRunnableThen() {
                    String chatType=_chatType;
                    String categoryFilter=_categoryFilter;
                    String fromChatId=_fromChatId;
                    String fromName=_fromName;
                    int start=_start;
                    @Override
                    public Object run(Object[] args) throws Exception {
                        // The parameters are copied into fields of the anonymous step. A fixed 16
                        // is passed as the last argument alongside the starting values.
                        JSONObject result = DataAccessLayerPublicGroupsMore.getData(chatType,categoryFilter,fromChatId,fromName,start, 16);
                        JSONArray chunk = result.optJSONArray("chatIds");
                        // The promise resolves to null when the response has no "chatIds" array,
                        // and nothing is preloaded.
                        if(chunk==null){
                            return null;
                        }
                        // Loads the chats of this page before the ids are handed on, so the caller
                        // receives ids whose data has already been requested.
                        DataAccessLayerChats.getData(chunk, false);
                        return chunk;
                    }
                });
    }

}
