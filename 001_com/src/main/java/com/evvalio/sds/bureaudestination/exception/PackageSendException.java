/*
 * Checked exception with an optional message and no cause.
 */
package com.evvalio.sds.bureaudestination.exception;

public class PackageSendException extends Exception {

    public PackageSendException(String message){
        super(message);
    }
    
    public PackageSendException(){
        super();
    }
}
