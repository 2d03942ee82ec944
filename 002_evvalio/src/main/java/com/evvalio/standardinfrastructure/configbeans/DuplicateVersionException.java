/*
 * Checked exception with a message only; it wraps no cause.
 */
package com.evvalio.standardinfrastructure.configbeans;

public class DuplicateVersionException extends Exception {
	public DuplicateVersionException(String message) {
		super(message);
	}
}
