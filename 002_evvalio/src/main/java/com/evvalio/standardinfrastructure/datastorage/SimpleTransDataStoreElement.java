package com.evvalio.standardinfrastructure.datastorage;

import java.io.Serializable;

/**
 * A transient {@link DataStoreElement} that holds its value as it is.
 */
public class SimpleTransDataStoreElement implements DataStoreElement, Serializable
{
	private String m_name;
	private Object m_value;
	/** Type of the value ("Integer", "String", "byte", "Boolean", "Key"). */
	private String m_typeName;

	/**
	 * @param name name of the element.
	 * @param value value of the element.
	 * @param typeName type of the value.
	 */
	public SimpleTransDataStoreElement(String name, Object value, String typeName)
	{
		m_name = name;
		m_value = value;
		m_typeName = typeName;
	}

	public String getName()
	{
		return m_name;
	}

	public Object getValue()
	{
		return m_value;
	}
}
