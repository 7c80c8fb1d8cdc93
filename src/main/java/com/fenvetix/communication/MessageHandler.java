package com.fenvetix.communication;

public interface MessageHandler {

	/**
	 * @return the reply to send back, or null for none.
	 */
	Message handleMessage(Message message);
}
