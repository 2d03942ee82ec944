/*
 * Checked exception whose constructors only pass an optional message to Exception, so no cause is
 * ever recorded.
 */
package com.evvalio.sds.bureaudestination.exception;

/**
 * BatchReturnRetrieverDispatcherFactory specific exception type.
 */
public class BatchRetrieverDispatcherFactoryException extends Exception{

    public BatchRetrieverDispatcherFactoryException(){
        super();
    }
    
    public BatchRetrieverDispatcherFactoryException( String s ){
        super( s );
    }
}
