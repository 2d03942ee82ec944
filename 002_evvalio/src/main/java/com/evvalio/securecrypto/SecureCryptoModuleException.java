/*
 * Checked exception holding only a message string; no cause is kept.
 */
package com.evvalio.securecrypto;

public class SecureCryptoModuleException extends Exception {
	public SecureCryptoModuleException(String message) {
		super(message);
	}
}
