/*
 * General checked exception for an invalid argument, separate from the delivery package one.
 */
package com.evvalio.sds.exception;

public class InvalidArgumentException extends Exception {
	public InvalidArgumentException() {
		this("Invalid Argument.");
	}

	public InvalidArgumentException(String details) {
		super(details);
	}
}
