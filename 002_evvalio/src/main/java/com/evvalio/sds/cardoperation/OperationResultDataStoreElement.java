package com.evvalio.sds.cardoperation;

import com.evvalio.standardinfrastructure.datastorage.EncodingDataStoreElement;

import java.io.Serializable;

/**
 * By extending {@link EncodingDataStoreElement}, this class inherits the ability to encode and decode data.
 * This {@link com.evvalio.sds.cardoperation.OperationResultDataStoreElement} can be embedded in an {@link OperationResultDataStore} as a
 * result for a {@link com.evvalio.sds.cardoperation.CardOperation} execution.
 */
public class OperationResultDataStoreElement extends EncodingDataStoreElement implements Serializable {

    public OperationResultDataStoreElement() {
    }

    /**
     * Basic Constructor
     *
     * @param name Sets the element's name.
     * @param value Sets the value of the object. This should be the decoded value of the object to be stored.
     */
    public OperationResultDataStoreElement(String name, Object value) {
        super(name, value);
    }

}
