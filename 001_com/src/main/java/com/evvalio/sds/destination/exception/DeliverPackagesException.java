package com.evvalio.sds.destination.exception;

/**
 * Exception thrown when delivery packages fail to be delivered to the destination.
 *
 */
public class DeliverPackagesException extends Exception {
	public DeliverPackagesException() {

		this("An error occurred while delivering packages.");
	}

	public DeliverPackagesException(String message) {
		super(message);

	}
}
