package com.evvalio.sdsextensions.translator.multos.data;

import java.io.Serializable;

/**
 * Data length
 */
public class DataSize extends Length implements Serializable
{
	/**
	 * Constructor
	 * 
	 * @param dataBytes  Two byte array containing the length information
	 */
	public DataSize(byte[] dataBytes)
	{
		super(dataBytes);
	}
	
	/**
	 * Constructor
	 * 
	 * @param dataLength  The data length.
	 */
	public DataSize(int dataLength) 
	{
		super(dataLength);
	}

}
