package com.evvalio.sdsextensions.translator.multos.command;

import com.evvalio.sds.translator.apdu.Exception.MalformedAPDUException;
import com.evvalio.sdsextensions.translator.multos.data.AppLoadCert;

/**
 * MULTOS CREATE MEL APPLICATION: the application load certificate; it completes the load.
 */
public class CreateCommand extends MultosCommand
{
	public final static int TYPE = 0x08;

	public CreateCommand(AppLoadCert appLoadCert) throws MalformedAPDUException
	{
		super(TYPE);
		m_commandBody = appLoadCert.getLoadCert();
	}
}
