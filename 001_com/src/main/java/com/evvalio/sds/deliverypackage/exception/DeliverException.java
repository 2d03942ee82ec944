package com.evvalio.sds.deliverypackage.exception;

/**
 * Generic exception to indicate that a problem was encountered trying to deliver a package to a card.
 *
 * The exception contains a (short) message describing the problem.
 *
 */


public class DeliverException extends Exception {

    /**
     * Constructs a DeliverException with a generic message.
     *
     */

    public DeliverException() {
        this("Delivery failure.");
    }

    /**
     * Constructs a DeliverException specifying the message to store.
     *
     * @param message the message to store.
     */

    public DeliverException(String message) {
        super(message);

    } // end constructor - DeliverException(String)

} // end class - DeliverException
