/*
 * Checked exception with an optional message; the no-argument form leaves the message null.
 */
package com.evvalio.sds.ejb.online.exception;

public class DeliveryInProgressException extends Exception {
    public DeliveryInProgressException() {
        super();
    }

    /**
     * @param message
     */
    public DeliveryInProgressException(String message) {
        super(message);
    }

}
