package com.evvalio.sds.bureaudestination.exception;

/**
 * Exception to be thrown when an Invalid Param is given to a method.
 */
public class InvalidParameterException extends RuntimeException{
    public InvalidParameterException() {
    }

    public InvalidParameterException(String msg) {
        super(msg);
    }
}
