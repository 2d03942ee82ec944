package com.evvalio.sdsextensions.translator.multos.command;

import com.evvalio.sds.translator.apdu.Exception.MalformedAPDUException;
import com.evvalio.sdsextensions.translator.multos.data.FileControlInformation;

/**
 * MULTOS LOAD FCI RECORD: the application's file control information record.
 */
public class LoadFciCommand extends MultosCommand
{
	public final static int TYPE = 0x05;

	public LoadFciCommand(FileControlInformation fci) throws MalformedAPDUException
	{
		super(TYPE);
		m_commandBody = fci.getBytes();
	}
}
