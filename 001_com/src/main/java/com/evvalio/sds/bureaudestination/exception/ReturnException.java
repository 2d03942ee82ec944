/*
 * Checked exception with an optional message and no cause.
 */
package com.evvalio.sds.bureaudestination.exception;

public class ReturnException extends Exception {

    public ReturnException(String message){
        super(message);
    }

    public ReturnException(){
        super();        
    }
}
