package com.evvalio.sds.destination.exception;

/**
 * Exception indicating that delivery is in progress.
 *
 */
public class DeliveryInProgressException extends java.lang.Exception {
	public DeliveryInProgressException() {
		this("Delivery is already in progress.");
	}

	public DeliveryInProgressException(String message) {
		super(message);
	}
}
