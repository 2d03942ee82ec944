/*
 * Checked exception holding an optional message; no constructor accepts a cause.
 */
package com.evvalio.sds.bureaudestination.exception;

public class ReturnProcessingFailedException extends Exception{

    public ReturnProcessingFailedException( String message ){
        super( message );
    }

    public ReturnProcessingFailedException( ){
        super();        
    }
}
