/*
 * Checked exception that carries only a message; it keeps no cause.
 */
package com.evvalio.sds.carddestination.exception;

public class DPVisitorFactoryException extends Exception {
	public DPVisitorFactoryException(String message) {
		super(message);
	}
}
