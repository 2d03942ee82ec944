package com.evvalio.sds.deliverypackage;

import com.evvalio.standardinfrastructure.datastorage.EncodingDataStore;
import com.evvalio.standardinfrastructure.datastorage.EncodingDataStoreElement;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Data store holding destination specific data.
 * Each DataStore is made up of one or more DestSpecificDataStoreElements.
 *
 */

public class DestSpecificDataStore extends EncodingDataStore implements  Serializable {
	
	/**
	 * Build a new Element of the most derived type
	 */
	protected EncodingDataStoreElement makeNewElement(String name, Object value){
		return new DestSpecificDataStoreElement(name, value);
	}
	public BigDecimal getPrimaryKey() {
		return primaryKey;
	}
}
