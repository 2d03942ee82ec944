/*
 * Checked exception for a destination that is not supported.
 */
package com.evvalio.sds.destination.exception;

public class DestinationNotSupportedException extends Exception {
	/**
	 * Without arguments, a fixed default message is passed to the message constructor.
	 */
	public DestinationNotSupportedException() {

		this("The Destination specified is not supported");
	}

	public DestinationNotSupportedException(String message) {
		super(message);

	}
}
