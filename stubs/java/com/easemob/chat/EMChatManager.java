// Stands in for the EaseMob (环信) chat SDK 2.x com.easemob.chat.EMChatManager: no chat server; sign-in
// always succeeds, and conversations live in memory in this process. A sent message is stored in
// the sender's conversation with the receiver and, unread, in the receiver's conversation with the
// sender, which the receiver sees after signing in as that user.
package com.easemob.chat;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import com.easemob.EMCallBack;

public class EMChatManager {

	private static EMChatManager instance;

	/** owner user name -> (other user name -> conversation) */
	private final Map<String, Hashtable<String, EMConversation>> store =
			new HashMap<String, Hashtable<String, EMConversation>>();
	private String currentUser;

	public static synchronized EMChatManager getInstance() {
		if (instance == null) {
			instance = new EMChatManager();
		}
		return instance;
	}

	/** Accepts any user name and password; the callback runs at once on the calling thread. */
	public void login(String userName, String password, EMCallBack callback) {
		synchronized (this) {
			currentUser = userName;
		}
		if (callback != null) {
			callback.onSuccess();
		}
	}

	public synchronized void logout() {
		currentUser = null;
	}

	/** The signed-in user name, or null. */
	public synchronized String getCurrentUser() {
		return currentUser;
	}

	/** False when nobody is signed in. */
	public synchronized boolean updateCurrentUserNick(String nick) {
		// The nick is neither kept nor sent here, whereas the SDK updates the user's nickname on
		// its server for push notifications.
		return currentUser != null;
	}

	/** The current user's conversation with userName, created empty when there is none. */
	public synchronized EMConversation getConversation(String userName) {
		return conversation(currentUser, userName);
	}

	/** The current user's conversations by the other user's name (empty when signed out). */
	public synchronized Hashtable<String, EMConversation> getAllConversations() {
		Hashtable<String, EMConversation> all = store.get(currentUser);
		return all == null ? new Hashtable<String, EMConversation>()
				: new Hashtable<String, EMConversation>(all);
	}

	/** Unread messages over all of the current user's conversations. */
	public synchronized int getUnreadMsgsCount() {
		int count = 0;
		for (EMConversation conversation : getAllConversations().values()) {
			count += conversation.getUnreadMsgCount();
		}
		return count;
	}

	/**
	 * Stores the message (from the current user to its receipt) in both users' conversations, then
	 * calls callback.onSuccess() (callback may be null). Without a signed-in user or a receipt it
	 * calls onError instead.
	 */
	public void sendMessage(EMMessage message, EMCallBack callback) {
		boolean sent;
		synchronized (this) {
			sent = currentUser != null && message.getTo() != null;
			if (sent) {
				conversation(currentUser, message.getTo()).addMessage(message);
				conversation(message.getTo(), currentUser).addMessage(message.copyReceived());
			}
		}
		if (callback != null) {
			if (sent) {
				callback.onSuccess();
			} else {
				callback.onError(-1, "not logged in or no receipt");
			}
		}
	}

	private EMConversation conversation(String owner, String other) {
		Hashtable<String, EMConversation> all = store.get(owner);
		if (all == null) {
			all = new Hashtable<String, EMConversation>();
			store.put(owner, all);
		}
		EMConversation conversation = all.get(other);
		if (conversation == null) {
			conversation = new EMConversation(other);
			all.put(other, conversation);
		}
		return conversation;
	}
}
