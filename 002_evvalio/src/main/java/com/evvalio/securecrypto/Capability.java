package com.evvalio.securecrypto;

import com.evvalio.securecrypto.generickeyvalue.SCIHashAlgorithm;

/**
 * What the crypto engine supports for one {@link Function}.
 */
public class Capability {

	private Function m_function;

	public Capability(Function function) {
		m_function = function;
	}

	/**
	 * @return true if the engine builds the given hash: the retail MAC and the
	 * 		full 3DES MAC, 8 bytes, no padding.
	 */
	public boolean isSupported(SCIHashAlgorithm algorithm) {
		return m_function == Function.BUILD_HASH
			&& algorithm.getPadding() == 0
			&& (algorithm.getMacType() == SCIHashAlgorithm.FULL_MAC || algorithm.getMacType() == SCIHashAlgorithm.RETAIL_MAC)
			&& algorithm.getLength() == 8;
	}
}
