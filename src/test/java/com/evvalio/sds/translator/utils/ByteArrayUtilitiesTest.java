package com.evvalio.sds.translator.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The hex conversions the APDU code rests on. */
public class ByteArrayUtilitiesTest {
	@Test
	public void hexRoundTrips() {
		byte[] data = { 0x00, (byte) 0x8A, 0x7F, (byte) 0xFF };
		assertEquals("008A7FFF", ByteArrayUtilities.stringify(data));
		assertArrayEquals(data, ByteArrayUtilities.byteify("00 8A 7F FF"));
		assertArrayEquals(data, ByteArrayUtilities.byteify(ByteArrayUtilities.stringify(data)));
	}

	@Test
	public void unsignedByteHexHasNoPadding() {
		assertEquals("A", UnsignedByte.toHexString((byte) 0x0A));
		assertEquals("F0", UnsignedByte.toHexString((byte) 0xF0));
	}

	@Test
	public void lengthsRenderAndEvaluate() {
		assertArrayEquals(new byte[] { 0x01, 0x00 }, ByteArrayUtilities.renderToBytes(256));
		assertEquals(0, ByteArrayUtilities.renderToBytes(0).length);
		assertEquals(0x0130, ByteArrayUtilities.evaluate(ByteArrayUtilities.padLeft(new byte[] { 0x01, 0x30 }, 4, (byte) 0)));
	}
}
