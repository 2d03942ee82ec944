/*
 * Builds a MULTOS command of type 0x0b whose body is a fixed two-byte file identifier, handing the
 * type code to MultosCommand both at construction and when the header is requested.
 */
package com.evvalio.sdsextensions.translator.multos.command;

import com.evvalio.sds.translator.apdu.Exception.MalformedAPDUException;

public class SelectMasterfileCommand extends MultosCommand
{
	public final static int TYPE = 0x0b;
	private static final int BODY_LENGTH = 2;

	/**
	 * Constructor
	 * @throws MalformedAPDUException 
	 */
	public SelectMasterfileCommand() throws MalformedAPDUException
    {
		super(TYPE);
    }

    public byte[] getApduHeader()
    {
		return super.getApduHeader(TYPE);
    }
    
    /**
     * The body is the master file identifier 3F00.
     */
    @Override
    public byte[] getCommandBody()
    {
    	return new byte[] {0x3F, 0x00};
    }
    
    public int getCommandBodyLength()
    {
    	// Must stay equal to the size of the array from getCommandBody, which is two bytes.
    	return BODY_LENGTH;
    }
}
