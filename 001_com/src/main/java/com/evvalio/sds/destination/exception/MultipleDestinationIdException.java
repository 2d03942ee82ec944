package com.evvalio.sds.destination.exception;

/**
 * Exception indicating that multiple instances of a destination exist.
 *
 */
public class MultipleDestinationIdException extends Exception {

	public MultipleDestinationIdException() {
		this("Multiple Instances of This Destination Exist");
	}

	public MultipleDestinationIdException(String message) {
		super(message);
	}
}
