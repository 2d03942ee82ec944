/*
 * Checked exception whose only constructor requires a message string.
 */
package com.evvalio.sds.ejb.online.exception;

public class NoDeliveryRequiredException extends Exception {

    /**
     * @param message
     */
    public NoDeliveryRequiredException(String message) {
        super(message);
    }

}
