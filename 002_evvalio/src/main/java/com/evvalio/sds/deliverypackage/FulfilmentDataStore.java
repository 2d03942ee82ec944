package com.evvalio.sds.deliverypackage;

import com.evvalio.standardinfrastructure.datastorage.EncodingDataStore;
import com.evvalio.standardinfrastructure.datastorage.EncodingDataStoreElement;

import java.io.Serializable;

/**
 * The purpose of this class is to encapsulate all fulfilemnt data
 * associated with a delivery package.
 * Each fulfilment data is made up of one or more FulfilmentDataStoreElement's.
 *
 */
public class FulfilmentDataStore
	extends EncodingDataStore implements  Serializable {
	/**
	 * Build a new Element of the most derived type
	 */
	protected EncodingDataStoreElement makeNewElement(String name, Object value) {
		return new FulfilmentDataStoreElement(name, value);
	}
}
