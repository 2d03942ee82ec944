/*
 * Concrete DeleteOperation, created only through its no-argument constructor.
 */
package com.evvalio.sds.cardoperation;

public class SimpleDeleteOperation extends DeleteOperation {
    
    /**
     * No-args ctor.
     */
    public SimpleDeleteOperation() {
        super();
    }
}
