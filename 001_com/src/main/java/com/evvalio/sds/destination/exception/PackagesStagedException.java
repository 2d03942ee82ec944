/*
 * Checked exception for a destination that still has packages staged.
 */
package com.evvalio.sds.destination.exception;

public class PackagesStagedException extends Exception {
	/**
	 * The default message says deletion must be forced.
	 */
	public PackagesStagedException() {

		this("The destination has packages staged, must force deletion.");
	}

	public PackagesStagedException(String message) {
		super(message);

	}
}
