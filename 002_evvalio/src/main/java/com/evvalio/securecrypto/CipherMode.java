package com.evvalio.securecrypto;

/**
 * The block cipher modes of the crypto engine.
 */
public enum CipherMode {
	ECB,
	CBC
}
