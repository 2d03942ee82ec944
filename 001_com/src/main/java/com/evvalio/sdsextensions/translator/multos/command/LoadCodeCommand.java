package com.evvalio.sdsextensions.translator.multos.command;

import com.evvalio.sds.translator.apdu.Exception.MalformedAPDUException;

/**
 * MULTOS LOAD CODE: the code segment of the application load unit.
 */
public class LoadCodeCommand extends MultosCommand
{
	public final static int TYPE = 0x02;

	public LoadCodeCommand(byte[] code) throws MalformedAPDUException
	{
		super(TYPE);
		m_commandBody = code;
	}
}
