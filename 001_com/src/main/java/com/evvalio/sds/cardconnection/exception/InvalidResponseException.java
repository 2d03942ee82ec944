/*
 * Checked exception with an optional detail message and no added state.
 */
package com.evvalio.sds.cardconnection.exception;

public class InvalidResponseException extends Exception {

    public InvalidResponseException() {
        super();
    }

    public InvalidResponseException(String msg) {
        super(msg);
    }
}
