/*
 * Checked exception for a platform that is not supported.
 */
package com.evvalio.sds.destination.exception;

public class PlatformNotSupportedException extends Exception {
	/**
	 * Delegates to the message constructor with a fixed default.
	 */
	public PlatformNotSupportedException() {

		this("The specified platform is not supported");
	}

	public PlatformNotSupportedException(String message) {
		super(message);

	}
}
