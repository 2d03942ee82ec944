/*
 * Checked exception that carries only a message; no cause is chained.
 */
package com.evvalio.securecrypto;

public class SecureCryptoException extends Exception {
	public SecureCryptoException(String message) {
		super(message);
	}
}
