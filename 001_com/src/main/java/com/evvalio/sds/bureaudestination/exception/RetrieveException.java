/*
 * Checked exception pairing a message with an integer failure code, so callers can tell the listed
 * failure kinds apart.
 */
package com.evvalio.sds.bureaudestination.exception;

public class RetrieveException extends Exception {

	// retrieve failure codes
	public static final int UNSPECIFIED_FAIL = 0;
	public static final int FILE_DOES_NOT_EXIST = 1;
	public static final int DIR_DOES_NOT_EXIST = 2;

	/**
	 * Stays UNSPECIFIED_FAIL unless the two-argument constructor sets it; any int is accepted
	 * there.
	 */
	private int failCode = UNSPECIFIED_FAIL;

	public RetrieveException( String message ) {
		super( message );
	}

	public RetrieveException( String message, int failCode ) {
		super( message );
		this.failCode = failCode;
	}

	public RetrieveException() {
		super();
	}

	public int getFailCode() {
		return failCode;
	}
}
