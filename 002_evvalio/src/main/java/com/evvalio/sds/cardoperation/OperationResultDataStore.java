package com.evvalio.sds.cardoperation;

import com.evvalio.standardinfrastructure.datastorage.EncodingDataStore;
import com.evvalio.standardinfrastructure.datastorage.EncodingDataStoreElement;

import java.io.Serializable;

/**
 * Data store holding the extended result data of an {@link OperationResult}.
 */
public class OperationResultDataStore extends EncodingDataStore implements Serializable {

    /**
     * This method creates an {@link OperationResultDataStoreElement}.
     *
     * @param name The name of the new element.
     * @param value The value of the new element.
     *
     * @return The new {@link OperationResultDataStoreElement}.
     */
    protected EncodingDataStoreElement makeNewElement(String name, Object value) {
        return new OperationResultDataStoreElement(name, value);
    }
}
