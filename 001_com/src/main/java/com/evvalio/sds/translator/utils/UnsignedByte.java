package com.evvalio.sds.translator.utils;

/**
 * A byte read as a number from 0 to 255, with access to its bits.
 */
public class UnsignedByte
{
	private int m_value;

	public UnsignedByte(byte value)
	{
		m_value = value & 0xFF;
	}

	public int intValue()
	{
		return m_value;
	}

	public byte byteValue()
	{
		return (byte) m_value;
	}

	/**
	 * @param bit bit number, 0 the lowest
	 */
	public boolean isBitSet(int bit)
	{
		return (m_value & (1 << bit)) != 0;
	}

	public void setBit(int bit, boolean set)
	{
		m_value = set ? m_value | (1 << bit) : m_value & ~(1 << bit);
	}

	/**
	 * @return the bits selected by the mask
	 */
	public byte getBits(byte mask)
	{
		return (byte) (m_value & mask);
	}

	/**
	 * @return the value in upper case hex without padding ("0" to "FF")
	 */
	public String toHexString()
	{
		return Integer.toHexString(m_value).toUpperCase();
	}

	/**
	 * @return the byte in upper case hex without padding ("0" to "FF")
	 */
	public static String toHexString(byte value)
	{
		return new UnsignedByte(value).toHexString();
	}
}
