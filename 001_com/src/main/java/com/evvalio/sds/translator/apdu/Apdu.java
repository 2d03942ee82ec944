package com.evvalio.sds.translator.apdu;

import com.evvalio.sds.translator.apdu.Exception.MalformedAPDUException;

/**
 * 
 * This class is used to hold an Apdu in byte[] form.
 * 
 */
public class Apdu {

	private byte[] apduHeader;
	private byte[] apduData;

	public Apdu(byte[] apduHeaderIn, byte[] apduDataIn)
			throws MalformedAPDUException {
		// ensure the header is the correct length
		if (apduHeaderIn.length != 4) {
			throw new MalformedAPDUException(
					"APDU header must be 4 bytes long");
		}

		// setup extended apdu
		apduHeader = new byte[4];
		System.arraycopy(apduHeaderIn, 0, apduHeader, 0, apduHeaderIn.length);
		if (apduDataIn.length > 0) { // includes the length
			apduData = new byte[apduDataIn.length];
			System.arraycopy(apduDataIn, 0, apduData, 0, apduDataIn.length);
		} else {
			apduData = null;
		}
	}

	public Apdu(byte[] apduDataIn) {
		apduHeader = null;
		if (apduDataIn.length > 0) { // includes the length
			apduData = new byte[apduDataIn.length];
			System.arraycopy(apduDataIn, 0, apduData, 0, apduDataIn.length);
		} else {
			apduData = null;
		}

	}

	public byte[] getHeader() {
		return apduHeader;
	}

	public byte[] getData() {
		return apduData;
	}

}
