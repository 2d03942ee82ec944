/*
 * Checked exception for a package listener reference that is not valid.
 */
package com.evvalio.sds.destination.exception;

public class InvalidPackageListenerException extends Exception {
	/**
	 * Without arguments, a fixed default message is used instead.
	 */
	public InvalidPackageListenerException() {

		this("The Package Listener reference provided is not Valid");
	}

	public InvalidPackageListenerException(String message) {
		super(message);

	}
}
