package com.evvalio.securecrypto;

/**
 * The functions of the crypto engine whose capability can be asked for.
 */
public enum Function {
	BUILD_HASH
}
