package com.evvalio.sds.bureaudestination.exception;

//Exception class for failures in the Batch Helper Factory
public class BatchHelperFactoryException extends Exception {
    public BatchHelperFactoryException(){
        super();
    }

    public BatchHelperFactoryException( String s ){
        super( s );
    }
}
