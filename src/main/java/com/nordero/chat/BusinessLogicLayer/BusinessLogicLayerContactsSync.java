/*
 * Runs the contacts sync as a promise chain and starts it at once by fulfilling it with null. The
 * contacts social network fills a shared JSONObject, and the "updateContacts" part of it is sent
 * through the data layer. The chain then flags the contacts component for refresh and finally
 * starts the geo update chain.
 */
package com.nordero.chat.BusinessLogicLayer;

import android.content.Context;

import com.nordero.chat.Components.contacts.ComponentContacts;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUserContactsSync;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.SocialNetworks.SocialNetwork;
import com.nordero.chat.SocialNetworks.SocialNetworkFactory;
import com.nordero.chat.Utils.UtilsDebug;

import org.json.JSONObject;

public class BusinessLogicLayerContactsSync {
    public static Promise getData(final Context context) {

        return new Promise().then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
                // The JSONObject is created empty and filled by the social network. It is handed
                // on only when the listener fires, so the next step reads the filled object as
                // arg[0].
                final SocialNetwork socialNetwork = SocialNetworkFactory.get(context, SocialNetworkFactory.SocialNetworkType.CONTACTS);
                final JSONObject data = new JSONObject();
                final Promise contactsPromise = new Promise();
                socialNetwork.getData(data, new SocialNetwork.OnDataReadyListener() {
                    @Override
                    public void onDataReady() {
                        UtilsDebug.logD("contacts", "Data is ready");
                        // Returning contactsPromise and fulfilling it here holds the chain until
                        // the data is ready.
                        contactsPromise.fulfill(data);
                    }
                });
                return contactsPromise;
            }
        }).then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
                final JSONObject dataObject = (JSONObject) arg[0];
                JSONObject response = null;
                if (dataObject != null) {
                    // If the object has no "updateContacts" entry, optJSONObject gives null, and
                    // that null is what the data layer receives.
                    JSONObject contacts = dataObject.optJSONObject("updateContacts");
                    response = DataAccessLayerUserContactsSync.getData(contacts);
                    // The refresh flag is set only when data arrived, even if the server response
                    // is null.
                    ComponentContacts.setRefreshContacts(true);
                }
                return response;
            }
        }).then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
                // The geo chain does nothing until it is fulfilled, so it is started here. If a
                // geo chain is already running, getData returns an empty promise and the fulfill
                // has no effect on location.
                final Promise promise = BusinessLogicLayerGeo.getData(context);
                promise.fulfill(null);
                return null;
            }
        }).fulfill(null);
    }
}
