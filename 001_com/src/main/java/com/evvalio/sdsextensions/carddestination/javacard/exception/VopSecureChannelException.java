package com.evvalio.sdsextensions.carddestination.javacard.exception;

public class VopSecureChannelException extends Exception
{
    /**
     * Creates an instance with the default message
     *
     */
    public VopSecureChannelException() {
        this("VOP Secure Channel failure.");
    }

    /**
     * Creates an instance with the given message
     *
     * @param reason the exceptions message
     */
    public VopSecureChannelException(String reason) {
        super(reason);
    }
}
