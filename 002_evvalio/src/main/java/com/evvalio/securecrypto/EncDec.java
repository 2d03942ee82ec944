package com.evvalio.securecrypto;

/**
 * The direction of a cipher operation.
 */
public enum EncDec {
	encrypt,
	decrypt
}
