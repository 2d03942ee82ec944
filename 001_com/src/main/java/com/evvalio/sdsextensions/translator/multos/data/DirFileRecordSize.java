package com.evvalio.sdsextensions.translator.multos.data;

import java.io.Serializable;

public class DirFileRecordSize extends Length implements Serializable
{
	/**
	 * Constructor
	 * 
	 * @param dataBytes  Two byte array containing the length information
	 */
	public DirFileRecordSize(byte[] dataBytes)
	{
		super(dataBytes);
	}

	/**
	 * Constructor
	 * 
	 * @param dataLength  The data length.
	 */
	public DirFileRecordSize(int dataLength) 
	{
		super(dataLength);
	}
}
