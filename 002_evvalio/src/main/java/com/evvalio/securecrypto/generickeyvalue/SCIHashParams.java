package com.evvalio.securecrypto.generickeyvalue;

/**
 * A MAC algorithm and the key to build it with.
 */
public class SCIHashParams {

	private SCIHashAlgorithm m_algorithm;
	private SCIKey m_key;

	public SCIHashParams(SCIHashAlgorithm algorithm, SCIKey key) {
		m_algorithm = algorithm;
		m_key = key;
	}

	public SCIHashAlgorithm getAlgorithm() {
		return m_algorithm;
	}

	public SCIKey getKey() {
		return m_key;
	}
}
