package com.evvalio.sds.bureaudestination.exception;

/**
 * Should be Thrown when a batch number cannot be generated.
 */
public class BatchIdUnavailableException extends Exception{

    public BatchIdUnavailableException( String message ){
        super( message );
    }

    public BatchIdUnavailableException(){
        super();
    }

}
