package com.evvalio.sdsextensions.translator.multos.command;

import com.evvalio.sds.translator.apdu.Exception.MalformedAPDUException;

/**
 * MULTOS LOAD KTU CIPHERTEXT: the key transformation unit of a confidential application load unit.
 */
public class LoadKtuCommand extends MultosCommand
{
	public final static int TYPE = 0x07;

	public LoadKtuCommand(byte[] ktu) throws MalformedAPDUException
	{
		super(TYPE);
		m_commandBody = ktu;
	}
}
