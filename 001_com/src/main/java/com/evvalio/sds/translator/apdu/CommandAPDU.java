package com.evvalio.sds.translator.apdu;

import com.evvalio.sds.translator.apdu.Exception.MalformedAPDUException;
import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;

import java.io.Serializable;

public class CommandAPDU implements Serializable {
	private static final long serialVersionUID = 7478822672358813252L;
	/**
	 * CommandAPDU
	 * 
	 * This class represents a command APDU as specified by the ISO 7816-4
	 * specification. It has the following protected properties:
	 * 
	 * APDUHeader: contains the CLA, INS, P1 and P2 bytes APDUBody: contains the
	 * data bytes, length field(s) and (when present) expected length indicator
	 * (not the Le magic bytes)
	 */
	protected byte[] APDUHeader = null; // contains the 4-byte header
	protected byte[] APDUBody = null; // contains the remaining body.
	protected String commandName = ""; // a name for this command (optional
										// field, for later use when writing
										// detailed log or for stepping through)
	protected Byte expectedSW1 = null; // if specified, the expected status word
										// response SW1
	protected Byte expectedSW2 = null; // if specified, the expected status word
										// response SW2

	protected byte APDUCase = INVALID; // INVALID means not yet set

	protected static final byte INVALID = 10;
	protected static final byte CASE1 = 0;
	protected static final byte CASE2S = 1;
	protected static final byte CASE3S = 2;
	protected static final byte CASE4S = 3;
	protected static final byte CASE2E = 4;
	protected static final byte CASE3E = 5;
	protected static final byte CASE4E = 6;

	public CommandAPDU() {
	}

	/**
	 * Constructor allowing the breakdown of a byte array into CommandAPDU
	 * header and body.
	 * 
	 * @param header
	 *            CLS, INS, P1, P2
	 * @param body
	 *            body of the APDU (as per ISO 7816-4 specs)
	 * 
	 */
	public CommandAPDU(byte[] header, byte[] body)
			throws MalformedAPDUException {

		// ensure the header is the correct length
		if (header.length != 4) {
			throw new MalformedAPDUException(
					"APDU header must be 4 bytes long");
		}

		APDUHeader = new byte[4];
		System.arraycopy(header, 0, APDUHeader, 0, header.length);

		if (body != null) {

			// Determine the structure of the APDU (there are 6 possible cases)
			// and perform some simple error checking

			// First look at short forms
			if (body.length == 1) {
				APDUBody = new byte[body.length];
				System.arraycopy(body, 0, APDUBody, 0, body.length);
				APDUCase = CASE2S;
			} else {
				// First get the actual length specified
				int L = (int) (body[0] & 0xff);

				// Short Cases 3S or 4S
				if ((L == body.length - 2) || (L == body.length - 1)) {

					APDUBody = new byte[body.length];
					System.arraycopy(body, 0, APDUBody, 0, body.length);

					if (L == body.length - 1) {
						APDUCase = CASE3S;
						APDUBody = new byte[body.length];
						System.arraycopy(body, 0, APDUBody, 0, body.length);
					} else {
						APDUCase = CASE4S;
					}
				}

				// Else, common case for Short values being wrong!
				else {
					if (body[0] == (byte) 0) {
						// OK, so we're extended - which is then again?
						if (body.length == 3) {
							APDUBody = new byte[body.length];
							System.arraycopy(body, 0, APDUBody, 0, body.length);
							APDUCase = CASE2E;
						} else {

							// pick up length in BA0 and BA1

							L = (body[1] & 0xff) * 256;
							L = L | (body[2] & 0xff);

							// Length field is OK, so it must be 3E
							if (L == body.length - 3) {
								APDUCase = CASE3E;
								APDUBody = new byte[body.length];
								System.arraycopy(body, 0, APDUBody, 0,
										body.length);
							} else {
								// So it must be case 4 extended!
								if (L == body.length - 6) {
									APDUCase = CASE4E;
									APDUBody = new byte[body.length];
									System.arraycopy(body, 0, APDUBody, 0,
											body.length);
								}
							}
						}
					}
				}
			}
		} else {
			APDUBody = null;
			APDUCase = CASE1;
		}

	}

	public void setExpectedStatus(Byte sw1, Byte sw2) {
		expectedSW1 = sw1;
		expectedSW2 = sw2;
	}

	public Byte getExpectedSw1() {
		return expectedSW1;
	}

	public Byte getExpectedSw2() {
		return expectedSW2;
	}

	public void setCommandName(String name) {
		commandName = name;
	}

	public String getCommandName() {
		return commandName;
	}

	/**
	 * 
	 * Return the full byte array for the command
	 */
	public byte[] getIsoCommand() {
		byte[] result = null;
		if (APDUBody == null) {
			result = getIsoHeader();
		} else {
			result = new byte[APDUHeader.length + APDUBody.length];
			System.arraycopy(APDUHeader, 0, result, 0, APDUHeader.length);
			System.arraycopy(APDUBody, 0, result, APDUHeader.length,
					APDUBody.length);
		}
		return result;
	}

	/**
	 * Returns the header part of the APDU
	 * 
	 */
	public byte[] getIsoHeader() {
		byte[] result = new byte[APDUHeader.length];
		System.arraycopy(APDUHeader, 0, result, 0, result.length);
		return result;
	}

	/**
	 * 
	 * Return the body part of the APDU
	 */
	public byte[] getIsoBody() {
		byte[] result = null;
		if (APDUBody == null) {
			result = null;
		} else {
			result = new byte[APDUBody.length];
			System.arraycopy(APDUBody, 0, result, 0, result.length);
		}
		return result;
	}

	public byte getClassByte() {
		return APDUHeader[0];
	}

	public byte getInstructionByte() {
		return APDUHeader[1];
	}

	public byte getParameter1Byte() {
		return APDUHeader[2];
	}

	public byte getParameter2Byte() {
		return APDUHeader[3];
	}

	/**
	 * 
	 * Returns "LC" as a byte array. A 1-byte object if it's a (cases 3S / 4S)
	 * and a three byte object if it's a E case.
	 */
	public byte[] getDataLength() {
		byte[] result = null;

		switch (APDUCase) {
		case CASE3S:
		case CASE4S:
			result = new byte[1];
			result[0] = APDUBody[0];
			break;

		case CASE3E:
		case CASE4E:
			result = new byte[3];
			System.arraycopy(APDUBody, 0, result, 0, 3);
			break;
		}
		return result;
	}

	/**
	 * 
	 * Returns the data portion of a (S or E) Lc, data, Le APDU.
	 */
	public byte[] getData() {
		byte[] result = null;
		int length;

		switch (APDUCase) {
		case CASE3S:
		case CASE4S:
			// Step up as an unsigned byte
			length = (int) (0xff & APDUBody[0]);
			result = new byte[length];
			System.arraycopy(APDUBody, 1, result, 0, length);
			break;

		case CASE3E:
		case CASE4E:
			length = (APDUBody[1] & 0xff) * 256;
			length = length | (0xff & APDUBody[2]);
			result = new byte[length];
			System.arraycopy(APDUBody, 3, result, 0, length);
			break;
		}
		return result;
	}

	/**
	 * 
	 * Returns Le (S or E length field) as a byte array. If it's S, it's a 1
	 * byte array. If E, it's a three byte array (bytes [03]).
	 */
	public byte[] getExpectedLength() {
		byte[] result = null;

		switch (APDUCase) {
		case CASE2S:
		case CASE4S:
			result = new byte[1];
			result[0] = APDUBody[APDUBody.length - 1];
			break;

		case CASE2E:
		case CASE4E:
			result = new byte[3];
			System.arraycopy(APDUBody, APDUBody.length - 3, result, 0, 3);
			break;
		}
		return result;
	}

	public static void main(String argv[]) {
		byte[] testCase1 = new byte[] { (byte) 0x00, (byte) 0x01, (byte) 0x02,
				(byte) 0x03 };
		byte[] testCase2SBody = new byte[] { (byte) 0x04 };
		byte[] testCase3SBody = new byte[] { (byte) 0x02, (byte) 0x04,
				(byte) 0x05 };
		byte[] testCase4SBody = new byte[] { (byte) 0x02, (byte) 0x04,
				(byte) 0x05, (byte) 0x0a };
		byte[] testCase2EBody = new byte[] { (byte) 0x00, (byte) 0x01,
				(byte) 0x30 };
		byte[] testCase3EBody = new byte[] { (byte) 0x00, (byte) 0x00,
				(byte) 0x01, (byte) 0x30 };
		byte[] testCase4EBody = new byte[] { (byte) 0x00, (byte) 0x00,
				(byte) 0x01, (byte) 0xff, (byte) 0x00, (byte) 0x01, (byte) 0x30 };

		CommandAPDU test = null;

		try {
			test = new CommandAPDU(testCase1, null);
			test = new CommandAPDU(testCase1, testCase2SBody);
			test = new CommandAPDU(testCase1, testCase3SBody);
			test = new CommandAPDU(testCase1, testCase4SBody);
			test.getExpectedLength();
			test = new CommandAPDU(testCase1, testCase2EBody);
			test = new CommandAPDU(testCase1, testCase3EBody);
			test = new CommandAPDU(testCase1, testCase4EBody);
			test.getExpectedLength();
		} catch (Exception e) {
			System.err.println("Problem : " + e);
			e.printStackTrace();
		}
	}

	// Nicely formatted APDU print.
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("CommandAPDU ");
		buffer.append(getCommandName());
		buffer.append(": CLS=");
		buffer.append(getClassByte());
		buffer.append(", INS=");
		buffer.append(getInstructionByte());
		buffer.append(", Header=");
		buffer.append(ByteArrayUtilities.stringify_nospaces(getIsoHeader()));
		buffer.append(", Body=");
		buffer.append(ByteArrayUtilities.stringify_nospaces(getIsoBody()));
		return buffer.toString();
	}
}
