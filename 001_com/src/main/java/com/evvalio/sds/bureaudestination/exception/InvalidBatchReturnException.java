/*
 * Checked exception with an optional message; no constructor here takes a cause.
 */
package com.evvalio.sds.bureaudestination.exception;

public class InvalidBatchReturnException extends Exception {

    public InvalidBatchReturnException(String message){
        super(message);
    }

    public InvalidBatchReturnException(){
        super();        
    }
}
