package com.evvalio.sdsextensions.carddestination.javacard.exception;

public class KeyDerivationException extends Exception
{
    /**
     * Creates an instance with the default message
     *
     */
    public KeyDerivationException() {
        this("Derive key failure.");
    }

    /**
     * Creates an instance with the given message
     *
     * @param reason the exceptions message
     */
    public KeyDerivationException(String reason) {
        super(reason);
    }
}
