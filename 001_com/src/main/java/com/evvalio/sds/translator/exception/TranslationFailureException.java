/*
 * Checked exception that carries an optional detail message; the no-argument form leaves
 * getMessage returning null.
 */
package com.evvalio.sds.translator.exception;

public class TranslationFailureException extends Exception {
    public TranslationFailureException(String message) {
        super(message);
    }

    public TranslationFailureException() {
        super();
    }
}
