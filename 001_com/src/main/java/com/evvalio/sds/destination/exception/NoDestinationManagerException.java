/*
 * Checked exception for when no destination manager has been assigned.
 */
package com.evvalio.sds.destination.exception;

public class NoDestinationManagerException extends Exception {
	/**
	 * Chains to the message constructor with a default.
	 */
	public NoDestinationManagerException() {

		this("No Destination Manager has been assigned.");
	}

	public NoDestinationManagerException(String message) {
		super(message);

	}
}
