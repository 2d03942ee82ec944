/*
 * Checked exception with an optional message; the no-argument constructor leaves it null.
 */
package com.evvalio.sds.ejb.online.exception;

public class PullDeliveryException extends Exception {
    public PullDeliveryException() {
        super();
    }

    /**
     * @param message
     */
    public PullDeliveryException(String message) {
        super(message);
    }

}
