/*
 * Builds CommandAPDUs from one four-byte header with different bodies and checks how each body
 * splits into Lc, data and Le, for short and for extended lengths. A header shorter than four
 * bytes must be refused.
 */
package com.evvalio.sds.translator.apdu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.evvalio.sds.translator.apdu.Exception.MalformedAPDUException;
import com.evvalio.sds.translator.utils.ByteArrayUtilities;

/** The APDU cases 1 to 4, short and extended, as CommandAPDU.main builds them. */
public class CommandAPDUTest {
	/**
	 * CLA INS P1 P2; in case 1 this is the whole command.
	 */
	private static final byte[] HEADER = ByteArrayUtilities.byteify("00010203");

	private static CommandAPDU apdu(String body) throws Exception {
		return new CommandAPDU(HEADER, body == null ? null : ByteArrayUtilities.byteify(body));
	}

	@Test
	public void readsBackEachCase() throws Exception {
		CommandAPDU case1 = apdu(null);
		assertArrayEquals(HEADER, case1.getIsoCommand());
		assertNull(case1.getData());

		// A one-byte body is only Le, 04, with no data.
		assertArrayEquals(ByteArrayUtilities.byteify("04"), apdu("04").getExpectedLength());
		assertNull(apdu("04").getData());

		// 02 is Lc, so the two bytes 0405 are data and nothing is left for Le.
		CommandAPDU case3s = apdu("020405");
		assertArrayEquals(ByteArrayUtilities.byteify("0405"), case3s.getData());
		assertNull(case3s.getExpectedLength());

		// As above, with a trailing 0A taken as Le; getIsoCommand rebuilds header plus body byte
		// for byte.
		CommandAPDU case4s = apdu("0204050A");
		assertArrayEquals(ByteArrayUtilities.byteify("0405"), case4s.getData());
		assertArrayEquals(ByteArrayUtilities.byteify("0A"), case4s.getExpectedLength());
		assertArrayEquals(ByteArrayUtilities.byteify("000102030204050A"), case4s.getIsoCommand());

		// A three-byte body starting with 00 is taken as an extended Le, 000130.
		assertArrayEquals(ByteArrayUtilities.byteify("000130"), apdu("000130").getExpectedLength());

		// A leading 00 followed by 0001 gives an extended Lc of 1, reported as 000001, and the
		// single byte 30 as data.
		CommandAPDU case3e = apdu("00000130");
		assertArrayEquals(ByteArrayUtilities.byteify("30"), case3e.getData());
		assertArrayEquals(ByteArrayUtilities.byteify("000001"), case3e.getDataLength());

		// Extended Lc 000001, data FF, and the three remaining bytes 000130 are reported as Le.
		CommandAPDU case4e = apdu("000001FF000130");
		assertArrayEquals(ByteArrayUtilities.byteify("FF"), case4e.getData());
		assertArrayEquals(ByteArrayUtilities.byteify("000130"), case4e.getExpectedLength());
	}

	@Test(expected = MalformedAPDUException.class)
	public void refusesAShortHeader() throws Exception {
		// Three bytes cannot hold CLA INS P1 P2.
		new CommandAPDU(new byte[3], null);
	}
}
