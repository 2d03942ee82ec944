package com.evvalio.sds.translator.apdu;

abstract public class StatusCodeErrorTranslator {

	protected byte[] errorByte = new byte[2];

	public StatusCodeErrorTranslator() {
	}

	public StatusCodeErrorTranslator(byte[] errCode) {
		setErrorCodes(errCode);
	}

	public void setErrorCodes(byte[] errCode) {
		this.errorByte[0] = errCode[0];
		this.errorByte[1] = errCode[1];
	}

	// need to implement this method to return a valid status code extracted
	// from errorByte or null if no relevant error information exists
	abstract public String toString();
}
