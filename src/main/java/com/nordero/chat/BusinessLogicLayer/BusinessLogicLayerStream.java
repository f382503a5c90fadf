/*
 * Builds the home stream feed. It first runs the received-messages setup, which can create the
 * stream chat and fill the stream file. It then loads the stream chat, reads every line of the
 * stream file in reverse order, tags each line with a view type and the stream chat id, preloads
 * the users those lines name, and resolves to an object holding the tagged lines under "streams".
 */
package com.nordero.chat.BusinessLogicLayer;

import android.content.Context;

import com.nordero.chat.Components.homeStream.ComponentHomeStreamNewsItem;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.DataBase.DataBaseFileStream;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.Utils.UtilsJSON;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessLogicLayerStream {

    private static final String TAG = new Object() { }.getClass().getEnclosingClass().getSimpleName();

    public static Promise getData(Context context) {
        return new Promise()
                .then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] args) throws Exception {
                        // The setup promise is fulfilled here and returned, so the next step
                        // follows after it.
                        Promise promise = BusinessLogicLayerReceivedMessages.getData(context);
                        promise.fulfill(null);
                        return promise;
                    }
                })
                .then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] args) throws Exception {
                        // Read after the setup step, because that step may create the stream chat
                        // or change its id.
                        final String streamChatId = DataAccessLayerChats.getChatIdStream();
                        DataAccessLayerChats.getData(streamChatId, true);

                        JSONArray array = new JSONArray();
                        JSONArray lines = DataBaseFileStream.getAllLines();
                        JSONArray fetchUserIds = new JSONArray();
                        // Walks the lines from last to first, so the result lists them in the
                        // reverse of file order.
                        for (int i = lines.length() - 1; i >= 0; i--) {
                            JSONObject item = lines.optJSONObject(i);
                            // The value stored is the Class object itself, not its name.
                            UtilsJSON.JSONObjectPut(item, "dataType", ComponentHomeStreamNewsItem.class);
                            UtilsJSON.JSONObjectPut(item, "chatId", streamChatId);
                            array.put(item);
                            // Every line adds its "userId", including repeats and empty strings
                            // for lines that have none.
                            fetchUserIds.put(item.optString("userId"));
                        }
                        // The users are loaded before the data is returned; true is passed as the
                        // second argument.
                        DataAccessLayerUsers.getData(DataAccessLayerUsers.createUsersObjectFromUsersIds(fetchUserIds), true);
                        JSONObject data = new JSONObject();
                        data.put("streams", array);
                        return data;
                    }
                });
    }

}
