/*
 * Checks the JavaCard 2.1 translator's APDU output and also holds the fixtures that the 2.05 test
 * imports. These are the authenticated session, a patterned image and helpers that turn an
 * operation's command APDUs into hex. The translator is fed that session in @Before. Each test
 * then encodes an add, a STORE DATA or a delete and compares it byte for byte. In 2.1 the first
 * load block opens with tag C4 and the image length, so the image is split after that header, not
 * at 200.
 */
package com.evvalio.sds.translator.javacard;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.evvalio.sds.cardoperation.SimpleAddOperation;
import com.evvalio.sds.cardoperation.SimpleCommandOperation;
import com.evvalio.sds.cardoperation.SimpleDeleteOperation;
import com.evvalio.sds.cardoperation.BuildableImageLeaf;
import com.evvalio.sds.translator.apdu.ApduOperation;
import com.evvalio.sds.translator.apdu.CommandAPDU;
import com.evvalio.sds.translator.javacard.command.JavaCardCommand;
import com.evvalio.sds.translator.utils.ByteArrayUtilities;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStoreElement;
import com.evvalio.standardinfrastructure.security.EncryptedKey;

/**
 * JavaCard 2.1: after an EXTERNAL AUTHENTICATE at security level 0 (clear APDUs),
 * an add (install for load) and a delete become their GlobalPlatform APDUs.
 */
public class Java2_1ApduTranslatorTest {
	/**
	 * Used as the load file AID in both adds and deletes. It appears as is after length byte 08 in
	 * the expected APDUs.
	 */
	static final String LOAD_FILE_AID = "A000000003000001";

	private Java2_1ApduTranslator translator = new Java2_1ApduTranslator();

	/** The session a secure channel leaves behind: session keys, security level 0. */
	static SimpleCommandOperation externalAuthenticate() {
		// Other tests copy SecurityLevel and both session keys from this operation by name, so
		// changing those entries changes what they encode.
		SimpleCommandOperation ea = new SimpleCommandOperation(12);
		ea.setId("ea");
		ea.setPlatformSpecificData(new SimpleTransDataStoreElement("SecurityLevel", Integer.valueOf(0), "Integer"));
		ea.setPlatformSpecificData(new SimpleTransDataStoreElement("HostCryptogram", "0102030405060708", "String"));
		ea.setPlatformSpecificData(new SimpleTransDataStoreElement("VOPMacSessionKey",
				new EncryptedKey(ByteArrayUtilities.byteify("404142434445464748494A4B4C4D4E4F")), "Key"));
		ea.setPlatformSpecificData(new SimpleTransDataStoreElement("VOPAuthEncSessionKey",
				new EncryptedKey(ByteArrayUtilities.byteify("505152535455565758595A5B5C5D5E5F")), "Key"));
		return ea;
	}

	/**
	 * Byte i holds i mod 256, so each slice that hexOf takes fixes exact positions in the image.
	 */
	static byte[] image(int length) {
		byte[] image = new byte[length];
		for (int i = 0; i < length; i++)
			image[i] = (byte) i;
		return image;
	}

	/**
	 * Renders each command APDU of the operation as one hex string without spaces, in iterator
	 * order.
	 */
	static List<String> hex(ApduOperation operation) {
		List<String> apdus = new ArrayList<String>();
		for (Iterator i = operation.getCommandIterator(); i.hasNext();)
			apdus.add(ByteArrayUtilities.stringify_nospaces(((CommandAPDU) i.next()).getIsoCommand()));
		return apdus;
	}

	/**
	 * Gives the hex of the bytes from `from` (inclusive) to `to` (exclusive). For example, (alu,
	 * 197, 250) gives 53 bytes.
	 */
	static String hexOf(byte[] image, int from, int to) {
		byte[] part = new byte[to - from];
		System.arraycopy(image, from, part, 0, part.length);
		return ByteArrayUtilities.stringify_nospaces(part);
	}

	@Before
	public void authenticate() throws Exception {
		translator.encodeCommandOperation(externalAuthenticate());
	}

	/** An add that loads the image ALU into its load file. */
	private static SimpleAddOperation add(byte[] alu) throws Exception {
		SimpleAddOperation add = new SimpleAddOperation();
		add.setId("add");
		add.setAID(LOAD_FILE_AID);
		add.setAppletImage(alu, "ALU");
		add.setPlatformSpecificData(new SimpleTransDataStoreElement("InstallRefControlParam", Integer.valueOf(0x02), "Integer"));
		add.setPlatformSpecificData(new SimpleTransDataStoreElement("AidLoadFile", LOAD_FILE_AID, "String"));
		return add;
	}

	@Test
	public void addBecomesInstallForLoadAndLoadBlocks() throws Exception {
		byte[] alu = image(250);
		List<String> apdus = hex(translator.encodeAddOperation(add(alu)));

		assertEquals(3, apdus.size());
		// Lc 0x0D = 13 counts 08, the 8-byte AID and four 00 bytes. The 01 follows the body.
		assertEquals("80E602000D08" + LOAD_FILE_AID + "0000000001", apdus.get(0));
		// first block: tag C4 with the image length, then the image
		assertEquals("80E80000C8C481FA" + hexOf(alu, 0, 197), apdus.get(1));
		// Because 250 > 127, the length is C4 81 FA, three header bytes, which leave 197 image
		// bytes in the 200-byte first block. The other 53 (0x35) go in the last block, with P1 80
		// and P2 01.
		assertEquals("80E8800135" + hexOf(alu, 197, 250) + "01", apdus.get(2));
	}

	@Test
	public void anImageWhoseRestIsWholeBlocksEndsWithTheLastBlock() throws Exception {
		byte[] alu = image(396);
		List<String> apdus = hex(translator.encodeAddOperation(add(alu)));

		assertEquals(3, apdus.size());
		// 396 takes C4 82 01 8C, four header bytes, so the first block holds 196 image bytes and
		// the remaining 200 fill the last block exactly.
		assertEquals("80E80000C8C482018C" + hexOf(alu, 0, 196), apdus.get(1));
		assertEquals("80E88001C8" + hexOf(alu, 196, 396) + "01", apdus.get(2));
	}

	/**
	 * The body is the given DGI followed by 01FF.
	 */
	private static SimpleCommandOperation store(String dgi) throws Exception {
		return new SimpleCommandOperation(JavaCardCommand.STORE_DATA_CMD,
				new BuildableImageLeaf(ByteArrayUtilities.byteify(dgi + "01FF"), "STORE"));
	}

	@Test
	public void storeDataBlocksAreNumberedWithinTheirSession() throws Exception {
		Java2_1ApduTranslator otherSession = new Java2_1ApduTranslator();
		otherSession.encodeCommandOperation(externalAuthenticate());
		translator.encodeCommandOperation(store("0702"));
		translator.encodeCommandOperation(store("0101"));
		otherSession.encodeCommandOperation(store("0702"));
		// The third STORE DATA on this translator has 02 in P2 (hex characters 6–7), although
		// otherSession encoded one in between. So block numbers are counted for each translator on
		// its own, not shared between them.
		assertEquals("02", hex(translator.encodeCommandOperation(store("0102"))).get(0).substring(6, 8));
	}

	@Test
	public void deleteBecomesDeleteWithTheAid() throws Exception {
		SimpleDeleteOperation delete = new SimpleDeleteOperation();
		delete.setId("delete");
		delete.setAID(LOAD_FILE_AID);
		delete.setPlatformSpecificData(new SimpleTransDataStoreElement("DeleteParam", Integer.valueOf(0), "Integer"));

		List<String> apdus = hex(translator.encodeDeleteOperation(delete));

		assertEquals(1, apdus.size());
		// Lc 0x0A = 10 counts tag 4F, length 08 and the AID.
		assertEquals("80E400000A4F08" + LOAD_FILE_AID + "01", apdus.get(0));
	}
}
