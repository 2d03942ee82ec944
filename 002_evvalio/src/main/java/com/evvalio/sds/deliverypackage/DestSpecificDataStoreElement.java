package com.evvalio.sds.deliverypackage;

import com.evvalio.standardinfrastructure.datastorage.EncodingDataStoreElement;

import java.io.Serializable;

/**
 * This class represents an element in a DestSpecificDataStore.
 *
 */

public class DestSpecificDataStoreElement extends EncodingDataStoreElement implements Serializable{
    public DestSpecificDataStoreElement() {
        // Empty constructor
    }
    
    public DestSpecificDataStoreElement(String name, Object value) {
        super(name, value);
    }       
}
