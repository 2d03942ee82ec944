/*
 * Wraps an application delete certificate as the body of a MULTOS DELETE MEL APPLICATION command,
 * whose header is BE 18 00 00.
 */
package com.evvalio.sdsextensions.translator.multos.command;

import com.evvalio.sds.translator.apdu.Exception.MalformedAPDUException;
import com.evvalio.sdsextensions.translator.multos.data.AppDeleteCert;

/**
 * MULTOS DELETE MEL APPLICATION: the application delete certificate.
 */
public class DeleteCommand extends MultosCommand
{
	public final static int TYPE = 0x09;

	public DeleteCommand(AppDeleteCert appDeleteCert) throws MalformedAPDUException
	{
		super(TYPE);
		// Replaces the base's empty body; P1 P2 stay 00 00, since only the load commands put
		// offsets there.
		m_commandBody = appDeleteCert.getDeleteCert();
	}
}
