/*
 * Checked exception for failures caused outside this code, defaulting to a generic message.
 */
package com.evvalio.sds.deliverypackage.exception;

public class ExternalProblemException extends java.lang.Exception {
	public ExternalProblemException() {
		this("Failure occurred due to external problem");
	}

	public ExternalProblemException(String details) {
		super(details);
	}
}
