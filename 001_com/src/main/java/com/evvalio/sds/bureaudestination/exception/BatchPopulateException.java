package com.evvalio.sds.bureaudestination.exception;

/**
 * Exception thrown by the BatchPopulater when populating a batch.
 */
public class BatchPopulateException extends Exception {

    public BatchPopulateException( String message ){
        super( message );
    }

    public BatchPopulateException(){
    }
}
