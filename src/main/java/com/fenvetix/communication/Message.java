package com.fenvetix.communication;

import java.nio.charset.StandardCharsets;

/**
 * A message between the programs of one site on this machine: a type and a content.
 */
public class Message {

	private int messageType;

	private byte[] content;

	public Message(final int messageType) {
		this(messageType, new byte[0]);
	}

	public Message(final int messageType, final String content) {
		this(messageType, content.getBytes(StandardCharsets.UTF_8));
	}

	Message(final int messageType, final byte[] content) {
		this.messageType = messageType;
		this.content = content;
	}

	public int getMessageType() {
		return this.messageType;
	}

	/**
	 * @return the length of the content in bytes.
	 */
	public int getLength() {
		return this.content.length;
	}

	byte[] getContent() {
		return this.content;
	}

	public String getContentAsString() {
		return new String(this.content, StandardCharsets.UTF_8);
	}
}
