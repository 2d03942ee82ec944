/*
 * Checked exception for an operation attempted in an invalid state.
 */
package com.evvalio.sds.exception;

public class InvalidStateException extends Exception {
	public InvalidStateException() {
		this("Invalid State.");
	}

	public InvalidStateException(String details) {
		super(details);
	}
}
