package com.evvalio.standardinfrastructure.datastorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A persistent {@link DataStoreElement}. A String value is kept as it is (and can be
 * queried as "stringValue"); any other value must be Serializable and is kept serialized.
 */
public class EncodingDataStoreElement implements DataStoreElement, Serializable
{
	/** OID of the element. */
	protected BigDecimal primaryKey;

	/** Name of the element. */
	protected String name;

	/** The value, when it is a String. */
	protected String stringValue;

	/** The serialized value, when it is not a String. */
	protected byte[] encodedValue;

	public EncodingDataStoreElement()
	{
	}

	/**
	 * @param name name of the element.
	 * @param value a String or a Serializable value (may be null).
	 * @throws IllegalArgumentException if the value cannot be serialized.
	 */
	public EncodingDataStoreElement(String name, Object value)
	{
		this.name = name;
		if (value instanceof String) {
			stringValue = (String) value;
		} else if (value != null) {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bytes);
				out.writeObject(value);
				out.close();
				encodedValue = bytes.toByteArray();
			} catch (IOException e) {
				throw new IllegalArgumentException("Value of data store element " + name + " cannot be encoded: " + e);
			}
		}
	}

	public String getName()
	{
		return name;
	}

	/**
	 * @return the value, decoded; null if there is none.
	 */
	public Object getValue()
	{
		if (encodedValue == null) {
			return stringValue;
		}
		try {
			return new ObjectInputStream(new ByteArrayInputStream(encodedValue)).readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("Value of data store element " + name + " cannot be decoded: " + e);
		}
	}
}
