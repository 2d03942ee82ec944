package com.evvalio.sds.bureaudestination.exception;

/**
 * Exception to say that the Bureau Code or ID specified
 * is an Internal Bureau and no external processing
 * need be performed.
 */
public class NoExternalBureauException extends Exception{

    public NoExternalBureauException( String message ){
        super( message );
    }

    public NoExternalBureauException(){
        super();
    }
}
