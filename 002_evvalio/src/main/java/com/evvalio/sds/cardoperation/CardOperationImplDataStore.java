package com.evvalio.sds.cardoperation;

import com.evvalio.standardinfrastructure.datastorage.EncodingDataStore;
import com.evvalio.standardinfrastructure.datastorage.EncodingDataStoreElement;

import java.io.Serializable;

/**
 * Encoding data store holding the platform specific data of a card operation.
 */
public class CardOperationImplDataStore extends EncodingDataStore implements Serializable {
    /**
     * @param name Name that should be unique for this class.
     * @param value The value of the element
     * @return DataStoreElement encapsulation of CardOperationImpl
     */
    protected EncodingDataStoreElement makeNewElement(String name, Object value) {
        return new CardOperationImplDataStoreElement(name, value);
    }

}
