/*
 * Checked exception that carries only a message; it keeps no cause.
 */
package com.evvalio.sds.carddestination.exception;

public class DeliveryFailureException extends Exception {
	public DeliveryFailureException(String message) {
		super(message);
	}
}
