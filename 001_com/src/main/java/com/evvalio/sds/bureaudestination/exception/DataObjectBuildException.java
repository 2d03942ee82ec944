/*
 * Checked exception with an optional message and no cause.
 */
package com.evvalio.sds.bureaudestination.exception;

public class DataObjectBuildException extends Exception {

    public DataObjectBuildException( String message ){
        super( message );
    }

    public DataObjectBuildException(){
        super();
    }
}
