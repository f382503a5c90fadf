/*
 * Keeps the current user's presence in Firebase Realtime Database up to date. The private
 * constructor, run once through getInstance, watches the client's ".info/connected" flag. Each
 * time the flag reads true, it sets users/<id>/online to true and arms server-side disconnect
 * actions: one removes that flag, the other stamps users/<id>/lastOnline with server time.
 * setTyping, setChatId and removeChatId write the user's chat list under users/<id>/chats and a
 * per-chat typing flag under chats/<chatId>/typing/<id>.
 */
package com.nordero.chat.Firebase;

import com.nordero.chat.Utils.Utils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

public class Presence {

	private static Presence instance = null;
	/**
	 * Read once, when the single instance is built, so every path this class writes uses the user
	 * id current at that moment.
	 */
	private String myUserId = Utils.getUserId();

	private Presence() {
		final DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        final DatabaseReference userLastOnlineRef = FirebaseDatabase.getInstance().getReference("users/" + myUserId + "/lastOnline");
    	DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("users/" + myUserId + "/online");
    	connectedRef.addValueEventListener(new ValueEventListener() {
    		@Override
    		public void onDataChange(DataSnapshot snapshot) {
    			boolean connected = snapshot.getValue(Boolean.class);
    			if (connected) {
    				mDatabase.setValue(true);
    				// The two disconnect actions are registered again on every connect, so each
    				// session that ends clears the online flag and records when the user was last
    				// seen.
    				mDatabase.onDisconnect().removeValue();
    				userLastOnlineRef.onDisconnect().setValue(ServerValue.TIMESTAMP);
    			}
    		}
    		@Override
    		public void onCancelled(DatabaseError error) {
    			System.err.println("Listener was cancelled at .info/connected");
    		}
    	});
    	// Arms the lastOnline stamp right away, before the first connected event arrives.
    	userLastOnlineRef.onDisconnect().setValue(ServerValue.TIMESTAMP);
	}

	public static Presence getInstance() {
		// The first call creates the instance and starts the connection listener; later calls
		// return the same object.
		if (instance == null) instance = new Presence();
		return instance;
	}

	/**
	 * When isTyping is true, this also records the chat in the user's chat list and arranges
	 * server-side removal of the typing flag, so the flag is cleared if the connection drops
	 * mid-typing. When false, it only removes the flag.
	 */
	public void setTyping(String chatId, Boolean isTyping) {
		if (isTyping) {
			DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("users/" + myUserId + "/chats");
		    mDatabase.child(chatId).setValue(true);

	        DatabaseReference chatDb = FirebaseDatabase.getInstance().getReference("chats/" + chatId + "/typing/" + myUserId);
	        chatDb.setValue(true);
	        chatDb.onDisconnect().removeValue();
		}else{
			DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("chats/" + chatId + "/typing/" + myUserId);
	        mDatabase.removeValue();
		}
	}

	public void setChatId(String chatId) {
		// A null or empty chat id returns without writing anything.
		if(chatId == null || chatId.length() <= 0) return;
		DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("users/" + myUserId + "/chats");
	    mDatabase.child(chatId).setValue(true);
	}

	/**
	 * Deletes the entry that setChatId writes, using the same null and empty guard.
	 */
	public void removeChatId(String chatId) {
		if(chatId == null || chatId.length() <= 0) return;
		DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("users/" + myUserId + "/chats/" + chatId);
        mDatabase.removeValue();
	}

}
