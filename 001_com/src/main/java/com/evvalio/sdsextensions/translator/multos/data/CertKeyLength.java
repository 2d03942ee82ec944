package com.evvalio.sdsextensions.translator.multos.data;

import java.io.Serializable;

/**
 * Certificate key length.
 */
public class CertKeyLength extends Length implements Serializable
{
	/**
	 * Constructor
	 * 
	 * @param dataBytes  Two byte array containing the length information
	 */
	public CertKeyLength(byte[] dataBytes)
	{
		super(dataBytes);
	}

	/**
	 * Constructor
	 * 
	 * @param dataLength  The data length.
	 */
	public CertKeyLength(int dataLength) 
	{
		super(dataLength);
	}
}
