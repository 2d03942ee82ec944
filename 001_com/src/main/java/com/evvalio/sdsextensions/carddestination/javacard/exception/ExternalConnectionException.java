package com.evvalio.sdsextensions.carddestination.javacard.exception;

public class ExternalConnectionException extends Exception
{
    /**
     * Creates an instance with the default message
     *
     */
    public ExternalConnectionException() {
        this("External Connection failure.");
    }

    /**
     * Creates an instance with the given message
     *
     * @param reason the exceptions message
     */
    public ExternalConnectionException(String reason) {
        super(reason);
    }
}
