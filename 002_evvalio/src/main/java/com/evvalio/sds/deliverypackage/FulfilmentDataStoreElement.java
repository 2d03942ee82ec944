package com.evvalio.sds.deliverypackage;

import com.evvalio.standardinfrastructure.datastorage.EncodingDataStoreElement;

import java.io.Serializable;

/**
 * This class represents an element in the fulfilment Data item associated with a DeliveryPackage.
 *
 */
public class FulfilmentDataStoreElement extends EncodingDataStoreElement implements Serializable {
    public FulfilmentDataStoreElement() {
        // Empty constructor
    }
    
    public FulfilmentDataStoreElement(String name, Object value) {
        super(name, value);
    }       
}
