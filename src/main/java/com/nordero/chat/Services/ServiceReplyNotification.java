/*
 * Handles a reply typed into a notification's inline reply field: the text is written to the local
 * chat and sent to the server under one generated message ID, the reply is tracked, and the
 * notification is cancelled.
 */
package com.nordero.chat.Services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;

import com.nordero.chat.Misc.LocalNotification;
import com.nordero.chat.Misc.Message;
import com.nordero.chat.Utils.UtilsDevice;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsPushwoosh;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONObject;

public class ServiceReplyNotification extends IntentService
{
    /**
     * The reply text is read from the RemoteInput results under this key, so it must match the key
     * the notification's RemoteInput was built with.
     */
    private static final String KEY_TEXT_REPLY = "key_text_reply";

    /**
     * Overwritten from each incoming intent; it holds the chat the reply belongs to.
     */
    private String chatId;

    public ServiceReplyNotification()
    {
        super(ServiceReplyNotification.class.getName());
    }

    @Override
    public void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            chatId = intent.getStringExtra("chatId");

            Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
            if (remoteInput != null)
            {
                String inputString = remoteInput.getCharSequence(ServiceReplyNotification.KEY_TEXT_REPLY).toString();

                JSONObject jmetaData = new JSONObject();
                UtilsJSON.JSONObjectPut(jmetaData, "type", "text");

                final String timestamp = String.valueOf(System.currentTimeMillis());
                // Using one ID for both the local and the remote copy lets them refer to the same
                // message.
                final String messageId = UtilsDevice.getHashKey();

                Message.sendMessageToLocal(chatId, messageId, inputString, jmetaData, timestamp);
                Message.sendMessageToRemote(chatId, messageId, inputString, jmetaData);

                UtilsTracking.sendGAEvent(getApplicationContext(), "ui_action_Send", "QuickReply", "", 0);

                UtilsTracking.updateFirebaseFirstMessageTag(getApplicationContext());
                UtilsPushwoosh.updatePushwooshFirstMessageTag(getApplicationContext());
            }
        }

        // Runs even when there is no intent or no reply text, so the cancel happens on every call.
        LocalNotification.cancelLocalNotification(getApplicationContext());
    }
}
