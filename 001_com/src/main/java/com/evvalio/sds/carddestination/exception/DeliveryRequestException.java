/*
 * Checked exception that carries only a message; it keeps no cause.
 */
package com.evvalio.sds.carddestination.exception;

public class DeliveryRequestException extends Exception {
	public DeliveryRequestException(String message) {
		super(message);
	}
}
