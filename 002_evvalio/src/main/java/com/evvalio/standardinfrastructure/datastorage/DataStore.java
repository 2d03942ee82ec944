package com.evvalio.standardinfrastructure.datastorage;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A collection of named elements ({@link DataStoreElement}); a name appears at most once.
 */
public abstract class DataStore implements Serializable
{
	/** OID of the store. */
	protected BigDecimal primaryKey;

	/** The elements of the store (queried by this name). */
	protected List elements = new ArrayList();

	/**
	 * Returns the element with the given name.
	 *
	 * @param name name of the element.
	 * @return the element, or null if the store holds none of that name.
	 */
	public DataStoreElement getElement(String name)
	{
		for (Iterator iter = elements.iterator(); iter.hasNext();) {
			DataStoreElement element = (DataStoreElement) iter.next();
			if (element.getName().equals(name)) {
				return element;
			}
		}
		return null;
	}

	/**
	 * Adds an element; it replaces the element of the same name, if any.
	 *
	 * @param element the element to add.
	 */
	public void addElement(DataStoreElement element)
	{
		DataStoreElement old = getElement(element.getName());
		if (old != null) {
			elements.remove(old);
		}
		elements.add(element);
	}

	/**
	 * @return an Iterator over the elements of the store.
	 */
	public Iterator getElements()
	{
		return elements.iterator();
	}

	/**
	 * @return the number of elements in the store.
	 */
	public int getSize()
	{
		return elements.size();
	}

	/**
	 * Removes all elements from the store.
	 */
	public void clear()
	{
		elements.clear();
	}

	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer("[");
		for (Iterator iter = elements.iterator(); iter.hasNext();) {
			DataStoreElement element = (DataStoreElement) iter.next();
			buf.append(element.getName()).append("=").append(element.getValue());
			if (iter.hasNext()) {
				buf.append(", ");
			}
		}
		return buf.append("]").toString();
	}
}
