/*
 * Checked exception for a failure to create a card operation.
 */
package com.evvalio.sds.destination.exception;

public class CreateOperationException extends Exception {
	/**
	 * Falls back to a fixed default message.
	 */
	public CreateOperationException() {

		this("Error creating a Card Operation");
	}

	public CreateOperationException(String message) {
		super(message);

	}
}
