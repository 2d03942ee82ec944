package com.evvalio.sdsextensions.translator.multos.command;

import com.evvalio.sds.translator.apdu.Exception.MalformedAPDUException;

/**
 * A command of the MULTOS 4 command set. The type names the command; it gives
 * the APDU header (CLA INS P1 P2), the command name and the expected response
 * length. The subclasses supply the command body, which the translator cuts
 * into APDUs of at most 249 bytes. The load commands carry the offset of each
 * piece of their component in P1 P2 (P1 high byte).
 */
public abstract class MultosCommand
{
	protected byte[] m_header;
	protected boolean m_offsetInP1P2 = false;
	protected String m_name;
	protected byte m_responseLength = 0x00;
	protected byte[] m_commandBody = new byte[0];

	/**
	 * @param type the command type, one of the TYPE constants of the subclasses
	 * @throws MalformedAPDUException if the type is not a MULTOS command
	 */
	protected MultosCommand(int type) throws MalformedAPDUException
	{
		switch (type)
		{
			case OpenCommand.TYPE:
				setCommand("OPEN MEL APPLICATION", 0xBE, 0x12, 0x00, 0x00);
				break;
			case LoadCodeCommand.TYPE:
				setLoadCommand("LOAD CODE", 0x24);
				break;
			case LoadDataCommand.TYPE:
				setLoadCommand("LOAD DATA", 0x26);
				break;
			case LoadDirCommand.TYPE:
				setLoadCommand("LOAD DIR FILE RECORD", 0x20);
				break;
			case LoadFciCommand.TYPE:
				setLoadCommand("LOAD FCI RECORD", 0x22);
				break;
			case LoadSigCommand.TYPE:
				setLoadCommand("LOAD APPLICATION SIGNATURE", 0x28);
				break;
			case LoadKtuCommand.TYPE:
				setLoadCommand("LOAD KTU CIPHERTEXT", 0x2A);
				break;
			case CreateCommand.TYPE:
				setCommand("CREATE MEL APPLICATION", 0xBE, 0x16, 0x00, 0x00);
				break;
			case DeleteCommand.TYPE:
				setCommand("DELETE MEL APPLICATION", 0xBE, 0x18, 0x00, 0x00);
				break;
			case SelectCommand.TYPE:
				setCommand("SELECT", 0x00, 0xA4, 0x04, 0x00);
				break;
			case SelectMasterfileCommand.TYPE:
				setCommand("SELECT MF", 0x00, 0xA4, 0x00, 0x00);
				break;
			case GetMultosDataCommand.TYPE:
				setCommand("GET MULTOS DATA", 0x80, 0x00, 0x00, 0x00);
				m_responseLength = 0x7F;
				break;
			default:
				throw new MalformedAPDUException("Unknown MULTOS command type " + type);
		}
	}

	private void setCommand(String name, int cla, int ins, int p1, int p2)
	{
		m_name = name;
		m_header = new byte[] {(byte) cla, (byte) ins, (byte) p1, (byte) p2};
	}

	private void setLoadCommand(String name, int ins)
	{
		setCommand(name, 0xBE, ins, 0x00, 0x00);
		m_offsetInP1P2 = true;
	}

	/**
	 * @param offset offset into the command body of the APDU's data
	 * @return CLA INS P1 P2 of the APDU that carries the body from that offset
	 */
	public byte[] getApduHeader(int offset)
	{
		byte[] header = (byte[]) m_header.clone();
		if (m_offsetInP1P2)
		{
			header[2] = (byte) (offset >> 8);
			header[3] = (byte) offset;
		}
		return header;
	}

	public byte[] getCommandBody()
	{
		return m_commandBody;
	}

	public String getCommandName()
	{
		return m_name;
	}

	/**
	 * @return Le, 0 when the command expects no response data
	 */
	public byte getResponseLength()
	{
		return m_responseLength;
	}
}
