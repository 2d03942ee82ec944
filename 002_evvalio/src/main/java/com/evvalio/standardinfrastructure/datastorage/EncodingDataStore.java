package com.evvalio.standardinfrastructure.datastorage;

import java.util.Iterator;

/**
 * A persistent {@link DataStore}: every element added is stored as an element of the
 * most derived type, built by {@link #makeNewElement(String, Object)}, which encodes its value.
 */
public abstract class EncodingDataStore extends DataStore
{
	/**
	 * Build a new Element of the most derived type.
	 *
	 * @param name name of the element.
	 * @param value value of the element.
	 * @return the new element.
	 */
	protected abstract EncodingDataStoreElement makeNewElement(String name, Object value);

	/**
	 * Adds a copy of the element, of this store's element type; it replaces the element
	 * of the same name, if any.
	 *
	 * @param element the element to add.
	 */
	@Override
	public void addElement(DataStoreElement element)
	{
		super.addElement(makeNewElement(element.getName(), element.getValue()));
	}

	/**
	 * Adds a copy of every element of another store.
	 *
	 * @param store the store to copy from.
	 */
	public void copyFrom(DataStore store)
	{
		for (Iterator iter = store.getElements(); iter.hasNext();) {
			addElement((DataStoreElement) iter.next());
		}
	}
}
