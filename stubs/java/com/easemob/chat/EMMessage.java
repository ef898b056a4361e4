// Stands in for the EaseMob (环信) chat SDK 2.x com.easemob.chat.EMMessage: one chat message with its
// type, direction, sender, receiver, time, body and attributes.
package com.easemob.chat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class EMMessage {

	public enum Type {
		TXT, IMAGE, VOICE, FILE
	}

	public enum Direct {
		SEND, RECEIVE
	}

	public Direct direct;
	private final Type type;
	private String msgId = UUID.randomUUID().toString();
	private String from;
	private String to;
	private long msgTime = System.currentTimeMillis();
	private MessageBody body;
	private boolean unread;
	private final Map<String, Boolean> attributes = new HashMap<String, Boolean>();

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
		copy.msgId = msgId;
		copy.from = from;
		copy.to = to;
		copy.msgTime = msgTime;
		copy.body = body;
		copy.unread = true;
		copy.attributes.putAll(attributes);
		return copy;
	}

	public Type getType() {
		return type;
	}

	public String getMsgId() {
		return msgId;
	}

	public String getFrom() {
		return from;
	}

	void setFrom(String from) {
		this.from = from;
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

	public void setAttribute(String name, boolean value) {
		attributes.put(name, value);
	}

	public boolean getBooleanAttribute(String name, boolean defaultValue) {
		Boolean value = attributes.get(name);
		return value == null ? defaultValue : value;
	}
}
