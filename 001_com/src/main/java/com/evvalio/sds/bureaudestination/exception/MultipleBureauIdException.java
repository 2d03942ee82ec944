package com.evvalio.sds.bureaudestination.exception;

/**
 * Exception raised when more that one BureauDestination is found
 * with the same bureau Id.
 */
public class MultipleBureauIdException extends Exception{

    public MultipleBureauIdException(){
        this( "Multiple Bureau Destinations Found with Same Bureau Id" );
    }

    public MultipleBureauIdException( String message ){
        super( message );
    }
}
