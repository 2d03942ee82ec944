package com.evvalio.sdsextensions.translator.multos.command;

import com.evvalio.sds.translator.apdu.Exception.MalformedAPDUException;

/**
 * MULTOS LOAD APPLICATION SIGNATURE: the signature of the application load unit.
 */
public class LoadSigCommand extends MultosCommand
{
	public final static int TYPE = 0x06;

	public LoadSigCommand(byte[] signature) throws MalformedAPDUException
	{
		super(TYPE);
		m_commandBody = signature;
	}
}
