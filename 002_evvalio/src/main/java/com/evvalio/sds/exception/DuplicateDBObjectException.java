/*
 * Checked exception for an object that already exists in the database, with a default message.
 */
package com.evvalio.sds.exception;

public class DuplicateDBObjectException extends Exception {
	public DuplicateDBObjectException() {
		this("Duplicate Object Located on Database");
	}

	public DuplicateDBObjectException(String details) {
		super(details);
	}
}
