/*
 * Checked exception that carries a BureauError object instead of a message, so its message stays
 * null.
 */
package com.evvalio.sds.bureaudestination.exception;

import com.evvalio.sds.bureaudestination.BureauError;

public class NestedErrorException extends Exception {
    private BureauError error;
    
    /**
     * Private, so outside code must build it through the BureauError constructor.
     */
    private NestedErrorException() {}
    
    public NestedErrorException(BureauError error) {
        this.error=error;
    }
    
    public BureauError getError() {
        return error;
    }
     
}
