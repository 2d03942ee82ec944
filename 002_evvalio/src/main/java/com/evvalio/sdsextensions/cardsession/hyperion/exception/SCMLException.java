/*
 * Checked exception that carries only a message, with no cause attached.
 */
package com.evvalio.sdsextensions.cardsession.hyperion.exception;

public class SCMLException extends Exception {
	public SCMLException(String message) {
		super(message);
	}
}
