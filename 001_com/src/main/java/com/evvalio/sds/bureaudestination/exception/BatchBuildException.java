/*
 * Checked exception with an optional message; neither constructor accepts a cause.
 */
package com.evvalio.sds.bureaudestination.exception;

public class BatchBuildException extends Exception {

    public BatchBuildException(String message){
        super(message);
    }

    public BatchBuildException(){

    }
}
