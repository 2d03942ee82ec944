/*
 * Message-only failure of reading, merging or storing config beans; causes survive only as text.
 */
package com.evvalio.standardinfrastructure.configbeans;

public class IllegalConstructionException extends Exception {
	public IllegalConstructionException(String message) {
		super(message);
	}
}
