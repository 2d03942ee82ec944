package com.evvalio.sds.deliverypackage;

import com.evvalio.standardinfrastructure.datastorage.EncodingDataStore;
import com.evvalio.standardinfrastructure.datastorage.EncodingDataStoreElement;

import java.io.Serializable;

/**
 * The purpose of this class is to encapsulate all information received by the VMAT interface
 * not specific to individual operationResults associated with a particular DeliveryPackage.
 * Each DataStore is made up of one or more DPResultDataStoreElements.
 *
 */
public class DPResultDataStore
	extends EncodingDataStore implements  Serializable {
	/**
	 * Build a new Element of the most derived type
	 */
	protected EncodingDataStoreElement makeNewElement(String name, Object value) {
		return new DPResultDataStoreElement(name, value);
	}
}
