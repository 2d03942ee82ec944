/*
 * Thrown by SCIFragmentType.getFragmentType when no fragment type has the value asked for.
 */
package com.evvalio.securecrypto.generickeyvalue;

public class SCIKeyException extends Exception {
	public SCIKeyException(String message) {
		super(message);
	}
}
