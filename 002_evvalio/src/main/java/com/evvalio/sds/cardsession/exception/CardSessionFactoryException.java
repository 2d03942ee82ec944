/*
 * Checked, message-only exception; CardSessionFactory raises it with the card id and the cause's
 * message, not the cause itself.
 */
package com.evvalio.sds.cardsession.exception;

public class CardSessionFactoryException extends Exception {
	public CardSessionFactoryException(String message) {
		super(message);
	}
}
