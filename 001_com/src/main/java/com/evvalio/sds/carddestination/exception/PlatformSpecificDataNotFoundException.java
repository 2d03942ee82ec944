/*
 * Checked exception that carries only a message; it keeps no cause.
 */
package com.evvalio.sds.carddestination.exception;

public class PlatformSpecificDataNotFoundException extends Exception {
	public PlatformSpecificDataNotFoundException(String message) {
		super(message);
	}
}
