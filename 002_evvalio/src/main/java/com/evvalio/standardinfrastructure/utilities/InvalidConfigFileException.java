/*
 * Checked exception that carries only a message, with no cause.
 */
package com.evvalio.standardinfrastructure.utilities;

public class InvalidConfigFileException extends Exception {
	public InvalidConfigFileException(String message) {
		super(message);
	}
}
