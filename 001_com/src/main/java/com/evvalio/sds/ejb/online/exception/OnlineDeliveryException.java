/*
 * Checked exception with an optional message; the no-argument form leaves it null.
 */
package com.evvalio.sds.ejb.online.exception;

public class OnlineDeliveryException extends Exception {
    public OnlineDeliveryException() {
        super();
    }

    /**
     * @param message
     */
    public OnlineDeliveryException(String message) {
        super(message);
    }

}
