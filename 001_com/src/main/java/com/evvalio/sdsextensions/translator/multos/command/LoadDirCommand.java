package com.evvalio.sdsextensions.translator.multos.command;

import com.evvalio.sds.translator.apdu.Exception.MalformedAPDUException;
import com.evvalio.sdsextensions.translator.multos.data.DirectoryEntry;

/**
 * MULTOS LOAD DIR FILE RECORD: the application's directory file record.
 */
public class LoadDirCommand extends MultosCommand
{
	public final static int TYPE = 0x04;

	public LoadDirCommand(DirectoryEntry directoryEntry) throws MalformedAPDUException
	{
		super(TYPE);
		m_commandBody = directoryEntry.getTLVBytes();
	}
}
