/*
 * Checked exception that carries only a message; it keeps no cause.
 */
package com.evvalio.sds.carddestination.exception;

public class DuplicateCardDestinationException extends Exception {
	public DuplicateCardDestinationException(String message) {
		super(message);
	}
}
