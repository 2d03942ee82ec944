package com.evvalio.sdsextensions.translator.multos.tag;

/**
 * A class to represent the value bytes in a BER-TLV primative element.
 * 
 * 
 */
class Value {
	
	/**
	 * A byte array representation of the primative value.
	 */
	byte[] m_valueBytes;

	/**
	 * Default constructor for a value object.
	 *
	 */
	public Value() {
		m_valueBytes = new byte[0];
	}
	
	/**
	 * Constructor that takes a byte array and extracts a portion of it 
	 * as a value. 
	 * 
	 * @param data the byte array to look in.
	 * @param length the length of the array to extract as byte values.
	 */
	public Value(byte[] data, int length) {
		if (length < 0 || length > data.length) {
			String message = "The length exceeds the available value data";
			throw new IllegalArgumentException(message);
		}
		m_valueBytes = new byte[length];
		System.arraycopy(data, 0, m_valueBytes, 0, length);
	}

	/**
	 * Method to retrieve the number of value bytes.
	 * 
	 * @return the number of value bytes.
	 */
	public int getByteLength() {
		return m_valueBytes.length;
	}

	/**
	 * Method to retrieve the value bytes.
	 * 
	 * @return the value bytes.
	 */
	public byte[] getValueBytes() {
		byte[] copy = new byte[m_valueBytes.length];
		System.arraycopy(m_valueBytes, 0, copy, 0, m_valueBytes.length);
		return copy;
	}
	
	/**
	 * Method to set the value bytes. The supplied byte array is used as the primitive value type.
	 * @param newValue the value input as a byte array.
	 */
	public void setValueBytes(byte[] newValue) {
		m_valueBytes = new byte[newValue.length];
		System.arraycopy(newValue, 0, m_valueBytes, 0, newValue.length);
	}
	
}
