// Stands in for the EaseMob (环信) chat SDK 2.x com.easemob.chat.EMMessage: one chat message with its
// type, direction, receiver, time and body.
package com.easemob.chat;

public class EMMessage {

	public enum Type {
		TXT, IMAGE, VOICE, FILE
	}

	public enum Direct {
		SEND, RECEIVE
	}

	public Direct direct;
	private final Type type;
	private String to;
	private long msgTime = System.currentTimeMillis();
	private MessageBody body;
	private boolean unread;

	private EMMessage(Type type, Direct direct) {
		this.type = type;
		this.direct = direct;
	}

	/** A message the current user is about to send; set its body and receiver, then sendMessage. */
	public static EMMessage createSendMessage(Type type) {
		return new EMMessage(type, Direct.SEND);
	}

	/** The receiver's copy of a sent message, unread until its conversation is reset. */
	EMMessage copyReceived() {
		EMMessage copy = new EMMessage(type, Direct.RECEIVE);
		copy.to = to;
		copy.msgTime = msgTime;
		copy.body = body;
		copy.unread = true;
		return copy;
	}

	public Type getType() {
		return type;
	}

	public String getTo() {
		return to;
	}

	public void setReceipt(String username) {
		to = username;
	}

	public long getMsgTime() {
		return msgTime;
	}

	public void addBody(MessageBody body) {
		this.body = body;
	}

	public MessageBody getBody() {
		return body;
	}

	public boolean isUnread() {
		return unread;
	}

	void setUnread(boolean unread) {
		this.unread = unread;
	}

	/** No sender here sets attributes, so every one has its default. */
	public boolean getBooleanAttribute(String name, boolean defaultValue) {
		return defaultValue;
	}
}
