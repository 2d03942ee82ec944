/*
 * Checked exception for a destination type that is not valid.
 */
package com.evvalio.sds.destination.exception;

public class InvalidDestinationTypeException extends Exception {
	/**
	 * Delegates to the message constructor with a default.
	 */
	public InvalidDestinationTypeException() {

		this("The Destination Type is not Valid");
	}

	public InvalidDestinationTypeException(String message) {
		super(message);

	}
}
