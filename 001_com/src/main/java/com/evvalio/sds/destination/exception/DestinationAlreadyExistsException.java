/*
 * Checked exception for a destination id that is already in use.
 */
package com.evvalio.sds.destination.exception;

public class DestinationAlreadyExistsException extends Exception {
	/**
	 * Chains to the message constructor with a default text.
	 */
	public DestinationAlreadyExistsException() {

		this("The Destination Id is already exists");
	}

	public DestinationAlreadyExistsException(String message) {
		super(message);

	}
}
