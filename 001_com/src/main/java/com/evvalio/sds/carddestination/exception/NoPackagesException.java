/*
 * Checked exception that carries only a message; it keeps no cause.
 */
package com.evvalio.sds.carddestination.exception;

public class NoPackagesException extends Exception {
	public NoPackagesException(String message) {
		super(message);
	}
}
