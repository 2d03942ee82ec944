/*
 * Checked exception holding an optional message; no constructor records a cause.
 */
package com.evvalio.sds.bureaudestination.exception;

public class BureauNotificationFailedException extends Exception {
    public BureauNotificationFailedException(String message){
        super(message);
    }

    public BureauNotificationFailedException(){
        super();        
    }
}
