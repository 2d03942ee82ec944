/*
 * Checked exception for an invalid card id, with a default or given message.
 */
package com.evvalio.sds.destination.exception;

public class InvalidCardIdException extends Exception {
	public InvalidCardIdException() {
		this("CardId is invalid.");
	}

	public InvalidCardIdException(String message) {
		super(message);
	}
}
