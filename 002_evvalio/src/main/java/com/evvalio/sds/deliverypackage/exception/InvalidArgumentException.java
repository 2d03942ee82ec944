/*
 * Checked exception for a rejected argument in delivery package operations, with a default
 * message.
 */
package com.evvalio.sds.deliverypackage.exception;

public class InvalidArgumentException extends java.lang.Exception {
	public InvalidArgumentException() {
		this("Invalid argument");
	}

	public InvalidArgumentException(String details) {
		super(details);
	}
}
