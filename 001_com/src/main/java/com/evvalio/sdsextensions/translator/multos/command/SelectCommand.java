package com.evvalio.sdsextensions.translator.multos.command;

import com.evvalio.sds.translator.apdu.Exception.MalformedAPDUException;

/**
 * SELECT (ISO 7816-4) of an application by its AID.
 */
public class SelectCommand extends MultosCommand
{
	public final static int TYPE = 0x0a;

	public SelectCommand(byte[] aid) throws MalformedAPDUException
	{
		super(TYPE);
		m_commandBody = aid;
	}
}
