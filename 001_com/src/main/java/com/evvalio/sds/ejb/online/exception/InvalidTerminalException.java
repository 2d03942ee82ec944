/*
 * Checked exception that can only be created with a message.
 */
package com.evvalio.sds.ejb.online.exception;

public class InvalidTerminalException extends Exception {

    /**
     * @param message
     */
    public InvalidTerminalException(String message) {
        super(message);
    }
}
