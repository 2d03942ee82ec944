package com.evvalio.sdsextensions.translator.multos;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import com.evvalio.sds.cardoperation.SimpleAddOperation;
import com.evvalio.sds.translator.apdu.CommandAPDU;
import com.evvalio.sds.translator.utils.ByteArrayUtilities;
import com.evvalio.sdsextensions.translator.multos.data.AppLoadCert;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStoreElement;

/**
 * MULTOS 4: an add (ALU + ALC) becomes OPEN MEL APPLICATION, the LOAD commands of the
 * ALU's non-empty components and CREATE MEL APPLICATION with the ALC, each body cut into
 * APDUs of at most 249 bytes; the LOAD commands carry the offset of each piece in P1 P2.
 */
public class Multos4ApduTranslatorTest {

	private static byte[] bytes(int length, int first) {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++)
			data[i] = (byte) (first + i);
		return data;
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	private static String hex(byte[] data, int from, int to) {
		byte[] part = new byte[to - from];
		System.arraycopy(data, from, part, 0, part.length);
		return ByteArrayUtilities.stringify_nospaces(part);
	}

	private static byte[] len(int length) {
		return new byte[] {(byte) (length >> 8), (byte) length};
	}

	@Test
	public void addBecomesOpenLoadsAndCreateIn249BytePieces() throws Exception {
		byte[] code = bytes(300, 1);
		byte[] data = bytes(10, 0x40);
		byte[] dir = bytes(4, 0x61);
		byte[] alu = concat(bytes(8, 0x11), len(300), code, len(10), data, len(4), dir, len(0), len(0), len(0));
		byte[] alc = concat(len(290), bytes(24, 0), // length, key type/id, methods, key lengths, algorithm, exponent
				bytes(76, 0x20), bytes(18, 0x70), // MCD and application attributes
				new byte[] {0x04}, bytes(16, 0xA0), // AID
				bytes(8, 0x30), new byte[] {0x00}, // random seed, file mode type
				len(300), len(10), len(0x20), len(4), len(0), // code, data, session data, DIR, FCI sizes
				new byte[] {0x00, 0x00, 0x00}, new byte[] {0x12, 0x34}, new byte[] {0x00}, // flags, access list, no hash
				bytes(128, 0x80)); // signature
		SimpleAddOperation add = new SimpleAddOperation();
		add.setId("add");
		add.setAppletImage(alu, "ALU");
		add.setPlatformSpecificData(new SimpleTransDataStoreElement("ALC", alc, "byte"));

		List<String> apdus = new ArrayList<String>();
		for (Iterator i = new Multos4ApduTranslator().encodeAddOperation(add).getCommandIterator(); i.hasNext();)
			apdus.add(ByteArrayUtilities.stringify_nospaces(((CommandAPDU) i.next()).getIsoCommand()));

		String open = "BE12000089" + hex(alc, 26, 146) + "012C" + "000A" + "0020" + "0000" + "0000" + "0004" + "0000" + "1234" + "00";
		assertEquals(open, apdus.get(0));
		assertEquals("BE240000F9" + hex(code, 0, 249), apdus.get(1));
		assertEquals("BE2400F933" + hex(code, 249, 300), apdus.get(2));
		assertEquals("BE2600000A" + hex(data, 0, 10), apdus.get(3));
		assertEquals("BE20000004" + hex(dir, 0, 4), apdus.get(4));
		assertEquals("BE160000F9" + hex(alc, 0, 249), apdus.get(5));
		assertEquals("BE16000029" + hex(alc, 249, 290), apdus.get(6));
		assertEquals(7, apdus.size());
	}

	@Test
	public void aLoadCertificateOfTheMultos34LayoutHasNoRandomSeed() throws Exception {
		byte[] alc = concat(len(177), new byte[24], bytes(76, 0x20), bytes(18, 0x70), new byte[] {0x04}, bytes(16, 0xA0), // key lengths 0
				new byte[] {0x00}, len(300), len(10), len(0x20), len(4), len(0), // file mode type, sizes
				new byte[] {0x00, 0x00, 0x00}, new byte[] {0x12, 0x34}, bytes(24, 0x80)); // flags, access list, signature
		AppLoadCert cert = new AppLoadCert(alc);

		assertEquals(0, cert.getVersion());
		assertEquals(300, cert.getCodeSize().getDataLength());
		assertEquals("1234", ByteArrayUtilities.stringify_nospaces(cert.getAccessList()));
		assertEquals(24, cert.getSignature().length);
	}
}
