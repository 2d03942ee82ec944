/*
 * Checked exception for a destination id that is not valid.
 */
package com.evvalio.sds.destination.exception;

public class InvalidDestinationIdException extends Exception {
	/**
	 * Delegates to the message constructor with a default.
	 */
	public InvalidDestinationIdException() {

		this("The Destination Id is not Valid");
	}

	public InvalidDestinationIdException(String message) {
		super(message);

	}
}
