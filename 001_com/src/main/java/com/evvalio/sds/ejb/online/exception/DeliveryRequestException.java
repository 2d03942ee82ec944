/*
 * Checked exception with an optional message; the no-argument constructor leaves it null.
 */
package com.evvalio.sds.ejb.online.exception;

public class DeliveryRequestException extends Exception {
    public DeliveryRequestException() {
        super();
    }

    /**
     * @param message
     */
    public DeliveryRequestException(String message) {
        super(message);
    }
}
