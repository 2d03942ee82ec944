package com.evvalio.sds.deliverypackage;

import com.evvalio.standardinfrastructure.datastorage.EncodingDataStoreElement;

import java.io.Serializable;

/**
 * This class represents an element in the DPResultData item associated with a DeliveryPackageResult object.
 * The primary goal is to be able to retrieve information returned in an execution of a particular DeliveryPackage by the
 * VMAT interface that is not specific to a Operation within that DeliveryPackage.
 *
 */
public class DPResultDataStoreElement extends EncodingDataStoreElement implements Serializable {
    public DPResultDataStoreElement() {
        // Empty constructor
    }
    
    public DPResultDataStoreElement(String name, Object value) {
        super(name, value);
    }       
}
