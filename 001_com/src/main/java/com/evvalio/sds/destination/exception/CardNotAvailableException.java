/*
 * Checked exception for a card that is not available; callers must catch or declare it.
 */
package com.evvalio.sds.destination.exception;

public class CardNotAvailableException extends Exception {
	public CardNotAvailableException() {
		this("The card is not available.");
	}

	public CardNotAvailableException(String message) {
		super(message);
	}
}
