package com.evvalio.sds.bureaudestination.exception;

/**
 * Exception Raised by translation(s) Should be Thrown when a Translate call
 * fails.
 */
public class TranslationException extends Exception {

	public TranslationException() {
		super();
	}

	public TranslationException( String msg ) {
		super( msg );
	}
}
