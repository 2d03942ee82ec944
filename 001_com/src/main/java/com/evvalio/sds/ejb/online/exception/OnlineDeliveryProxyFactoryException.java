/*
 * Checked exception carrying an optional message; constructing it without arguments leaves the
 * message null.
 */
package com.evvalio.sds.ejb.online.exception;

public class OnlineDeliveryProxyFactoryException extends Exception {
    public OnlineDeliveryProxyFactoryException() {
        super();
    }

    /**
     * @param message
     */
    public OnlineDeliveryProxyFactoryException(String message) {
        super(message);
    }

}
