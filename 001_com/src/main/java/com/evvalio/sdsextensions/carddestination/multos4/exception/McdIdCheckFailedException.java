package com.evvalio.sdsextensions.carddestination.multos4.exception;

public class McdIdCheckFailedException extends Exception
{
    /**
     * Creates an instance with the default message
     *
     */
    public McdIdCheckFailedException() {
        this("MCDId Check Failed.");
    }

    /**
     * Creates an instance with the given message
     *
     * @param reason the exceptions message
     */
    public McdIdCheckFailedException(String reason) {
        super(reason);
    }
}
