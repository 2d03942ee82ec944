/*
 * Checked exception signalling that a delivery package could not be cancelled, with a default
 * message.
 */
package com.evvalio.sds.deliverypackage.exception;

public class CancelPackageException extends java.lang.Exception {
	public CancelPackageException() {
		this("Could not cancel the delivery package.");
	}

	public CancelPackageException(String details) {
		super(details);
	}
}
