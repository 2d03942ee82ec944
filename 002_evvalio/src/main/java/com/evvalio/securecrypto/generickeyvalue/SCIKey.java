package com.evvalio.securecrypto.generickeyvalue;

/**
 * A key held for the crypto engine.
 */
public interface SCIKey {

	/**
	 * @return the key size in bits (128 for a double-length DES key).
	 */
	int getKeySize();
}
