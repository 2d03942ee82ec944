/*
 * Gives card operations their own subtype of the encoding data store element, adding no state and
 * passing both constructors straight to the superclass.
 */
package com.evvalio.sds.cardoperation;

import com.evvalio.standardinfrastructure.datastorage.EncodingDataStoreElement;

import java.io.Serializable;

/**
 * CardOperationImpl specific encoding data store element.
 */
public class CardOperationImplDataStoreElement extends EncodingDataStoreElement implements Serializable {

    public CardOperationImplDataStoreElement() {
        super();
    }

    /**
     * Name and value are handed to the superclass unchanged, with no checks made here.
     */
    public CardOperationImplDataStoreElement(String name, Object value) {
        super(name, value);
    }
}
