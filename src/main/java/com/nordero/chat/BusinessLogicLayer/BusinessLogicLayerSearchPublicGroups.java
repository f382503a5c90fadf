/*
 * Builds a promise that searches public chats of one type for a query within a start and limit
 * window, preloads the chats it finds, and resolves to the raw search response.
 */
package com.nordero.chat.BusinessLogicLayer;

import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerSearchGroups;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;

import org.json.JSONObject;

public class BusinessLogicLayerSearchPublicGroups {

    public static Promise getNextChunk(String _chatType, String _query, int _start, int _limit){
        return new Promise()
                .then(new PromiseRunnableThen() {
                    String query=_query;
                    int start=_start;
                    int limit=_limit;
                    String chatType=_chatType;
                    @Override
                    public Object run(Object[] args) throws Exception {
                        // The parameters are read from fields of the anonymous step, which were
                        // copied from the method arguments.
                        JSONObject data = DataAccessLayerSearchGroups.getData(chatType,query, start, limit);
                        // Loads the data of every chat whose id the response lists under "chatIds"
                        // before the response is handed on.
                        DataAccessLayerChats.getData(data.optJSONArray("chatIds"), false);
                        return data;
                    }
                });

    }

}
