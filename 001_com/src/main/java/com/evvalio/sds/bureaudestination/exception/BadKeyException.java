package com.evvalio.sds.bureaudestination.exception;

/**
 * Exception raised when an invalid key is encountered.
 */
public class BadKeyException extends Exception{
    public BadKeyException( String message ){
        super( message );
    }
}
