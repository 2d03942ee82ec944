/*
 * Checked exception with an optional message and no cause.
 */
package com.evvalio.sds.bureaudestination.exception;

public class TransportException extends Exception {

    public TransportException( String message ){
        super(message);
    }

    public TransportException( ){
        super();
    }
}
