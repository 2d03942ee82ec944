/*
 * Checked, message-only exception that EncryptionUtils throws for a missing or invalid key or an
 * unwritable IV.
 */
package com.evvalio.standardinfrastructure.utilities.encryption.exception;

public class EncryptionException extends Exception {
	public EncryptionException(String message) {
		super(message);
	}
}
