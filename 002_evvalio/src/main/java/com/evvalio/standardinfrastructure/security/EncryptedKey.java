package com.evvalio.standardinfrastructure.security;

import com.evvalio.securecrypto.generickeyvalue.SCIKey;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A key as the crypto engine holds it. The software engine (AffinaSCI)
 * keeps the key value here; it is persisted through the EclipseLink
 * descriptors.
 */
public class EncryptedKey implements SCIKey, Serializable {

	/**
	 *  The database primary key.
	 */
	protected BigDecimal m_primaryKey;

	/**
	 * The name of the key.
	 */
	protected String m_name;

	/**
	 * The key value (8, 16 or 24 bytes of DES key).
	 */
	protected byte[] m_keyValue;

	/**
	 * The key size in bits.
	 */
	protected int m_keySize;

	/**
	 * A no-args constructor for EclipseLink.
	 */
	public EncryptedKey() {}

	/**
	 * @param keyValue	the DES key value; the key size is its length in bits.
	 */
	public EncryptedKey(byte[] keyValue) {
		m_keyValue = keyValue;
		m_keySize = keyValue.length * 8;
	}

	public int getKeySize() {
		return m_keySize;
	}

	/**
	 * @return the key value, for the software crypto engine.
	 */
	byte[] getKeyValue() {
		return m_keyValue;
	}
}
