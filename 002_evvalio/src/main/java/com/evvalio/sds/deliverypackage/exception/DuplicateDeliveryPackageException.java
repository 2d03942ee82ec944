/*
 * Checked exception for a delivery package whose identity already exists, with a default message
 * when none is given.
 */
package com.evvalio.sds.deliverypackage.exception;

public class DuplicateDeliveryPackageException extends java.lang.Exception {
	public DuplicateDeliveryPackageException() {
		this("A DeliveryPackage with this identity already exists");
	}

	public DuplicateDeliveryPackageException(String details) {
		super(details);
	}
}
