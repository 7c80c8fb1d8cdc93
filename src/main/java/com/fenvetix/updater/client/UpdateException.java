package com.fenvetix.updater.client;

/**
 * A failure of one of the update steps. The message is what the user is shown.
 */
public class UpdateException extends Exception {

	public UpdateException(final String message) {
		super(message);
	}

	/**
	 * Keeps the cause's own message, so a re-wrapped error still shows the original text.
	 */
	public UpdateException(final Throwable cause) {
		super(cause.getMessage(), cause);
	}

	public UpdateException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
