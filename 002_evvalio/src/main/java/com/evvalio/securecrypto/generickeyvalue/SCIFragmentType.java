package com.evvalio.securecrypto.generickeyvalue;

/**
 * The part of a key (or the kind of data) a fragment of an image holds.
 * The values are those of com.evvalio.sds.cardoperation.KeyFragment.
 */
public enum SCIFragmentType {
	WHOLE(0),
	KEY1(1),
	KEY2(2),
	KEY3(3),
	N(4),
	D(5),
	E(6),
	P(7),
	Q(8),
	DP(9),
	DQ(10),
	U(11),
	DATA(12),
	PIN(13);

	private final int m_value;

	private SCIFragmentType(int value) {
		m_value = value;
	}

	public int getValue() {
		return m_value;
	}

	/**
	 * @return the fragment type of the given value.
	 * @throws SCIKeyException if no fragment type has that value.
	 */
	public static SCIFragmentType getFragmentType(int value) throws SCIKeyException {
		for (SCIFragmentType type : values()) {
			if (type.m_value == value) {
				return type;
			}
		}
		throw new SCIKeyException("Unknown key fragment type " + value);
	}
}
