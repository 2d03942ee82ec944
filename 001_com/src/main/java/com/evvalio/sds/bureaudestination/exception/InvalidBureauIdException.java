package com.evvalio.sds.bureaudestination.exception;

/**
 * Exception raised when an Invalid/Unknown Bureau Id is Found.
 */
public class InvalidBureauIdException extends Exception{

    public InvalidBureauIdException(){
        this( "The Bureau Id specified is Unknown or Invalid" );
    }

    public InvalidBureauIdException( String message ){
        super( message );
    }
}
