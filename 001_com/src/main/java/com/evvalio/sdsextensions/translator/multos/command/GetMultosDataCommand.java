package com.evvalio.sdsextensions.translator.multos.command;

import com.evvalio.sds.translator.apdu.Exception.MalformedAPDUException;

/**
 * MULTOS GET MULTOS DATA: no body, the card answers with 0x7F bytes of MULTOS
 * data (among them the MCD issuer id and the MCD number).
 */
public class GetMultosDataCommand extends MultosCommand
{
	public final static int TYPE = 0x0c;

	public GetMultosDataCommand() throws MalformedAPDUException
	{
		super(TYPE);
	}
}
