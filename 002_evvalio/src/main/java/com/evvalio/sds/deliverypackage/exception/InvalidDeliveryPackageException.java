/*
 * Checked exception for an invalid delivery package, with a default message when none is supplied.
 */
package com.evvalio.sds.deliverypackage.exception;

public class InvalidDeliveryPackageException extends java.lang.Exception {
	public InvalidDeliveryPackageException() {
		this("Delivery Package is invalid.");
	}

	public InvalidDeliveryPackageException(String details) {
		super(details);
	}
}
