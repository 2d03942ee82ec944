/*
 * Checked exception for a destination listener reference that is not valid.
 */
package com.evvalio.sds.destination.exception;

public class InvalidDestinationListenerException extends Exception {
	/**
	 * Without arguments, a fixed default message is passed up the constructor chain.
	 */
	public InvalidDestinationListenerException() {

		this("The Destination Listener reference provided is not Valid");
	}

	public InvalidDestinationListenerException(String message) {
		super(message);

	}
}
