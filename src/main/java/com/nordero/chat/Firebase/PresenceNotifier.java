/*
 * Watches other users' presence for a set of chats and forwards changes to caller-supplied
 * callbacks. The constructor turns each {userId, chatId} entry of a JSON array into an inner user
 * object. That object attaches a value listener on users/<userId>/online and a child listener on
 * chats/<chatId>/typing. Typing events whose key is the current user's own id are dropped.
 * removeListeners detaches every listener and discards the list, after which the instance reports
 * nothing more. A null callback skips attaching that kind of listener.
 */
package com.nordero.chat.Firebase;

import com.nordero.chat.Utils.Utils;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class PresenceNotifier {

	/**
	 * Set to null by removeListeners, so it also marks whether listeners are still attached.
	 */
	private Vector<user> vectorUsers = new Vector<user>();

	public PresenceNotifier(JSONArray chatUsers, UserOnlineNotify userOnlineNotify, UserTypingNotify userTypingNotify) {
		// Makes one watcher per array entry, in array order. Both callbacks are shared by all
		// watchers.
		for (int i = 0; i < chatUsers.length(); i++) {
			JSONObject item = chatUsers.optJSONObject(i);
			String userId = item.optString("userId");
			String chatId = item.optString("chatId");
			vectorUsers.add(new user(userId, chatId, userOnlineNotify, userTypingNotify));
		}
	}

	public void removeListeners() {
		// The null check makes a second call a no-op.
		if(vectorUsers != null){
			for(user user : vectorUsers) { 
				user.removeListener();
			}
			vectorUsers = null;
		}
	}

	/**
	 * Keeps each reference together with the listener attached to it, so removeListener can detach
	 * exactly what the constructor added.
	 */
	protected class user {

		private String myUserId;
		private String myChatId;

		private DatabaseReference online;
		private ValueEventListener onlineNotifyValueEventListener;

		private DatabaseReference typing;
		private ChildEventListener typingNotifyChildEventListener;

		public user(String userId, final String chatId, final UserOnlineNotify userOnlineNotify, final UserTypingNotify userTypingNotify) {
			myChatId = chatId;
			myUserId = userId;

			FirebaseDatabase database = FirebaseDatabase.getInstance();

			// The online listener needs both the callback and a user id. The typing listener below
			// needs only its callback.
			if(userOnlineNotify != null && userId != null) {
				online = database.getReference("users/" + userId + "/online");
	            onlineNotifyValueEventListener = online.addValueEventListener(new ValueEventListener() {
            		@Override
                	public void onDataChange(DataSnapshot dataSnapshot) {
                		boolean isOnline = false;
                		// A missing online node is reported as offline. Presence removes that node
                		// when a user disconnects.
                		if(dataSnapshot.exists()) isOnline = dataSnapshot.getValue(Boolean.class);
                		userOnlineNotify.stateChanged(userId, chatId, isOnline);
                	}
                	@Override
                	public void onCancelled(DatabaseError databaseError) {}
            	});
            }

            if(userTypingNotify != null) {
	        	// Attached once per entry, so two entries with the same chatId attach two
	        	// listeners, and each typing change is reported twice.
	        	typing = database.getReference("chats/" + chatId + "/typing");
	        	typingNotifyChildEventListener = typing.addChildEventListener(new ChildEventListener() {
	        		@Override
	        		public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
	        			// only typing states of other users are reported
	                    boolean isTyping = dataSnapshot.getValue(Boolean.class);
	                    // Each child key is a user id and its value that user's typing flag, as
	                    // Presence.setTyping writes them.
	                    String userId = dataSnapshot.getKey();
	                    if(!userId.equals(Utils.getUserId())) 
	                    	userTypingNotify.stateChanged(userId, chatId, isTyping);
	                }
	                @Override
	                public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
	                	// only typing states of other users are reported
	        			boolean isTyping = dataSnapshot.getValue(Boolean.class);
	                    String userId = dataSnapshot.getKey();
	                    if(!userId.equals(Utils.getUserId())) 
	                    	userTypingNotify.stateChanged(userId, chatId, isTyping);
	                }
	                @Override
	                public void onChildRemoved(DataSnapshot dataSnapshot) {
	                	String userId = dataSnapshot.getKey();
	                	if(!userId.equals(Utils.getUserId())) {
		                	// Reports that the removed user stopped typing, then does a one-time
		                	// read of the remaining typing flags.
		                	userTypingNotify.stateChanged(userId, chatId, false);
		                	// other users may still be typing; report the first one found
		                	Query otherTyping = database.getReference("chats/" + chatId + "/typing").orderByKey();
		                	otherTyping.addListenerForSingleValueEvent(new ValueEventListener() {
		      					@Override
		      					public void onDataChange(DataSnapshot dataSnapshot) {
		      						boolean hasChildren = dataSnapshot.getChildren().iterator().hasNext();
		      						// An empty typing node reports nothing beyond the earlier
		      						// false.
		      						if(hasChildren) {
		      							for (DataSnapshot ds : dataSnapshot.getChildren()) {
		      								String userId = ds.getKey();
		      								boolean isTyping = ds.getValue(Boolean.class);
		      								if(!userId.equals(Utils.getUserId())) {
		      									userTypingNotify.stateChanged(userId, chatId, isTyping);
		      									break;
		      								}
		      							}
		      						}
		      					}
		      					@Override
		              			public void onCancelled(DatabaseError databaseError) {}
		              		});
		                }
	                }
	                @Override
	                public void onChildMoved(DataSnapshot dataSnapshot, String s) {}
	                @Override
	                public void onCancelled(DatabaseError databaseError) {}
            	});
	        }

		}

		/**
		 * Each listener is detached at most once. The fields are nulled, so a repeated call skips
		 * both blocks.
		 */
		public void removeListener() {
	     	if(onlineNotifyValueEventListener != null && online != null) {
	     		online.removeEventListener(onlineNotifyValueEventListener);
	     		onlineNotifyValueEventListener = null;
	     		online = null;
	     	}
	     	if(typingNotifyChildEventListener != null && typing != null) {
		     	typing.removeEventListener(typingNotifyChildEventListener);
		     	typingNotifyChildEventListener = null;
		     	typing = null;
		    }
		}

	}

	/**
	 * Receives the watched user's id, the chat id from that user's entry and whether the user is
	 * online.
	 */
	public interface UserOnlineNotify {
    	public void stateChanged(String user, String chatId, Boolean isOnline);
	}

	/**
	 * Receives the typing user's id, the watched chat id and the new typing state. The current
	 * user is never reported.
	 */
	public interface UserTypingNotify {
    	public void stateChanged(String user, String chatId, Boolean isTyping);
	}

}
