/*
 * Turns a two-byte ISO status word, held in the inherited errorByte array with SW1 first, into a
 * readable message. toString switches on SW1 and picks an entry from the matching table by SW2.
 * Every message except the 9000 one is prefixed with INTRO. Unknown or out-of-range codes yield
 * null, which ResponseApdu.getFailCode uses to tell recognised statuses from others.
 */
package com.evvalio.sds.translator.apdu;

import com.evvalio.sds.translator.utils.UnsignedByte;

public class IsoErrors extends StatusCodeErrorTranslator
{
	private static final String [] code62 = {"No information given (6200)",
		"Part of returned data may be corrupted (6281)",
		"End of file/record reached before reading Le bytes (6282)",
		"Selected file invalidated (6283)",
		"FCI not formatted according to ISO 7816-4 5.1.5 (6284)"};

	/**
	 * The third entry is not looked up by index: toString appends the hex SW2 to it for any 63Cx
	 * counter status.
	 */
	private static final String [] code63 = {"No information given (6300)",
		"File filled up by the last write (6381)",
		"sw2 = CX, Counter provided by 'X'"};

	private static final String [] code65 = {"No information given (6500)",
		"Memory failure (6581)"};

	private static final String [] code68 = {"No information given (6800)",
		"Logical channel not supported (6881)",
		"Secure messaging not supported (6882)"};

	private static final String [] code69 = {"No information given (6900)",
		"Command incompatible with file structure (6981)",
		"Security status not satisfied (6982)",
		"Authentication method blocked (6983)",
		"Referenced data invalidated (6984)",
		"Conditions of use not satisfied (6985)",
		"Command not allowed (no current EF) (6986)",
		"Expected SM data objects missing (6987)",
		"SM data objects incorrect (6988)"};

	private static final String [] code6A = {"No information given (6A00)",
		"Incorrect parameters in the data field (6A80)",
		"Function not supported (6A81)",
		"File not found (6A82)",
		"Record not found (6A83)",
		"Not enough memory space in the file (6A84)",
		"Lc inconsistent with TLV structure (6A85)",
		"Incorrect parameters P1-P2 (6A86)",
		"Lc inconsistent with P1-P2 (6A87)",
		"Referenced data not found (6A88)"};

	private static final String [] code90 = {"Success! (9000)"};

	private static final String INTRO = "Error in transmission to card. ISO error: ";

	public IsoErrors(byte [] errCode)
	{
		super(errCode);
	}
		
	public String toString()
	{
		int index;
		
		// SW1 selects the table, and each case below derives the table index from SW2.
		switch(errorByte[0])
		{
		
			case (byte)0x90:
				// code90 has one entry, so only SW2 0x00 matches, and 9000 returns "Success!"
				// without INTRO. Any other 90xx falls through to null.
				if (errorByte[1] >= 0 && errorByte[1]<(byte)code90.length)
					return code90[errorByte[1]];
				break;
			
			case (byte)0x62:
				if (errorByte[1]!=(byte)0x80)
				{
				// Only the low nibble is used, so 6281 gives index 1. 6285 gives index 5, which is
				// past the table and so returns null.
				index = (int)(errorByte[1] & 0x0f);
				if (index<code62.length)
					return INTRO + code62[index];
				}
				break;

			case (byte)0x63:
				// Catches every SW2 whose top two bits are set, 0xC0 to 0xFF. For example, 63C3
				// gives the counter text followed by the hex of SW2.
				if ((errorByte[1] & (byte)0xc0) == (byte)0xc0)
					return INTRO + code63[2] + UnsignedByte.toHexString(errorByte[1]);
				if (errorByte[1]!=(byte)0x80)
				{
				index = (int)(errorByte[1] & 0x7f);
				// The last table entry is kept for the counter case, so only 6300 and 6381 reach
				// this lookup.
				if (index < code63.length-1)
					return INTRO + code63[index];
				}
				break;

			case (byte)0x65:
				if (errorByte[1]!=(byte)0x80)
				{
				// SW2 0x80 is excluded, so index 0 comes only from SW2 0x00, and 6581 maps to
				// index 1.
				index = (int)(errorByte[1] & 0x7f);
				if (index<code65.length)
					return INTRO + code65[index];
				}
				break;

			case (byte)0x68:
				if (errorByte[1]!=(byte)0x80)
				{
				index = (int)(errorByte[1] & 0x7f);
				if (index<code68.length)
					return INTRO + code68[index];
				}
				break;

			case (byte)0x69:
				if (errorByte[1]!=(byte)0x80)
				{
				// For example, 6982 masks to 2 and returns "Security status not satisfied".
				index = (int)(errorByte[1] & 0x7f);
				if (index<code69.length)
					return INTRO + code69[index];
				}
				break;

			case (byte)0x6A:
				if (errorByte[1]==(byte)0x00)
					return INTRO + code6A[0];
				// The 6A8x codes are shifted by one because index 0 holds 6A00. So 6A80 becomes 0
				// and then 1, and 6A88 becomes 9, the last entry. 6A89 becomes 10, which is not
				// below the length, so it returns null.
				index = (int)(errorByte[1] & 0x7f);
				if (++index<code6A.length)
					return INTRO + code6A[index];
				break;

			case (byte)0x6B:
				if (errorByte[1]==(byte)0x00)
					return INTRO + "Wrong Parameters P1-P2 (6B00)";
				break;

			case (byte)0x6C:
				// Any SW2 is accepted here and reported in hex as the Le value.
				return INTRO + "(6C00) Wrong length Le = " + UnsignedByte.toHexString(errorByte[1]);

			case (byte)0x6D:
				if (errorByte[1]==(byte)0x00)
					return INTRO + "Instruction code not supported or invalid (6D00)";
				break;

			case (byte)0x6E:
				if (errorByte[1]==(byte)0x00)
					return INTRO + "Class not supported (6E00)";
				break;

			case (byte)0x6F:
				if (errorByte[1]==(byte)0x00)
					return INTRO + "No precise diagnosis (6F00)";
				break;
		}
					
		// Unrecognised status words give null rather than a message.
		return null;
		
	}
		
}
