/*
 * Checked exception for a failed visit; constructors take no message, a message, or a message plus
 * the causing exception.
 */
package com.evvalio.sds.deliverypackage.exception;

public class VisitFailedException extends java.lang.Exception {

	private static final long serialVersionUID = 8485362297057664521L;

	public VisitFailedException() {
		this("Failure occurred during visit");
	}

	public VisitFailedException(String details) {
		super(details);
	}

	public VisitFailedException(String details, Exception e) {
		super(details, e);
	}
}
