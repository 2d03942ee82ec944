/*
 * Checked exception whose no-argument form supplies a fixed default message instead of null.
 */
package com.evvalio.sds.exception;

public class DBObjectAlreadyExistsException extends Exception {
	public DBObjectAlreadyExistsException() {
		this("Object Already Exists in the Database.");
	}

	public DBObjectAlreadyExistsException(String message) {
		super(message);
	}
}
