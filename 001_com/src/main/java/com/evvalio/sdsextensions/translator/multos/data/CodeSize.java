package com.evvalio.sdsextensions.translator.multos.data;

import java.io.Serializable;

/**
 * Code length 
 */
public class CodeSize extends Length implements Serializable
{
	/**
	 * Constructor
	 * 
	 * @param dataBytes  Two byte array containing the length information
	 */
	public CodeSize(byte[] dataBytes)
	{
		super(dataBytes);
	}

	/**
	 * Constructor
	 * 
	 * @param dataLength  The data length.
	 */
	public CodeSize(int dataLength) 
	{
		super(dataLength);
	}

}
