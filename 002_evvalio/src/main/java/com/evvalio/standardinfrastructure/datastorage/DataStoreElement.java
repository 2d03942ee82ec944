package com.evvalio.standardinfrastructure.datastorage;

/**
 * A named value held in a {@link DataStore}.
 */
public interface DataStoreElement
{
	/**
	 * @return the name of the element.
	 */
	String getName();

	/**
	 * @return the value of the element.
	 */
	Object getValue();
}
