/*
 * Checked exception for an invalid date, defaulting to a short message.
 */
package com.evvalio.sds.deliverypackage.exception;

public class InvalidDateException extends java.lang.Exception {
	public InvalidDateException() {
		this("Date is invalid.");
	}

	public InvalidDateException(String details) {
		super(details);
	}
}
