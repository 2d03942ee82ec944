package com.evvalio.sdsextensions.carddestination.javacard.exception;

public class UnexpectedCardIdException extends Exception
{
    /**
     * Creates an instance with the default message
     *
     */
    public UnexpectedCardIdException() {
        this("Unexpected Card Id failure.");
    }

    /**
     * Creates an instance with the given message
     *
     * @param reason the exceptions message
     */
    public UnexpectedCardIdException(String reason) {
        super(reason);
    }
}
