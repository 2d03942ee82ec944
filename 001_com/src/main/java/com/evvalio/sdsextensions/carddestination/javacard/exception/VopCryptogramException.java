package com.evvalio.sdsextensions.carddestination.javacard.exception;

public class VopCryptogramException extends Exception
{
    /**
     * Creates an instance with the default message
     *
     */
    public VopCryptogramException() {
        this("VOP cryptogram failure.");
    }

    /**
     * Creates an instance with the given message
     *
     * @param reason the exceptions message
     */
    public VopCryptogramException(String reason) {
        super(reason);
    }
}
