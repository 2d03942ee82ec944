package com.evvalio.securecrypto.generickeyvalue;

/**
 * A PIN fragment; placed like a {@link SCIFragOffsetData}.
 */
public class SCIFragOffsetPin extends SCIFragOffsetData {

	public SCIFragOffsetPin(int offset, byte[] data, byte[] clearData, int start, int length) {
		super(offset, SCIFragmentType.PIN, data, clearData, start, length);
	}
}
