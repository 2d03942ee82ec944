package com.evvalio.securecrypto.generickeyvalue;

/**
 * A MAC the crypto engine builds: (0, 2, 8) is the retail MAC, (0, 1, 8) the
 * full 3DES MAC.
 */
public class SCIHashAlgorithm {

	/** MAC type of the full 3DES CBC-MAC. */
	public static final int FULL_MAC = 1;

	/** MAC type of the retail MAC (ISO 9797-1 algorithm 3). */
	public static final int RETAIL_MAC = 2;

	private int m_padding;
	private int m_macType;
	private int m_length;

	/**
	 * @param padding	the padding the engine adds (0: none, the caller pads)
	 * @param macType	{@link #FULL_MAC} or {@link #RETAIL_MAC}
	 * @param length	the length of the MAC in bytes
	 */
	public SCIHashAlgorithm(int padding, int macType, int length) {
		m_padding = padding;
		m_macType = macType;
		m_length = length;
	}

	public int getPadding() {
		return m_padding;
	}

	public int getMacType() {
		return m_macType;
	}

	public int getLength() {
		return m_length;
	}
}
