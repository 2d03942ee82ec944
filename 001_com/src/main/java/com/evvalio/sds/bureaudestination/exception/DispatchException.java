/*
 * Checked exception carrying an optional message, without a cause.
 */
package com.evvalio.sds.bureaudestination.exception;

public class DispatchException extends Exception {

    public DispatchException( String message ){
        super( message );
    }

    public DispatchException(){
        super();
    }
}
