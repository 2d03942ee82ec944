package com.evvalio.sds.translator.exception;

/**
 * Indicates that no Translator exists for the requested platform, or that the
 * Translator for the specified platform has failed in a serious way.
 */
public class NoTranslatorAvailableException extends Exception {
    public NoTranslatorAvailableException(String message) {
        super(message);
    }

    public NoTranslatorAvailableException() {
        super();
    }
}
