package com.evvalio.sdsextensions.translator.multos.command;

import com.evvalio.sds.translator.apdu.Exception.MalformedAPDUException;

/**
 * MULTOS LOAD DATA: the data segment of the application load unit.
 */
public class LoadDataCommand extends MultosCommand
{
	public final static int TYPE = 0x03;

	public LoadDataCommand(byte[] data) throws MalformedAPDUException
	{
		super(TYPE);
		m_commandBody = data;
	}
}
