/*
 * Checks that the JavaCard 2.05 translator, once it holds an authenticated session, turns
 * operations into exact APDU hex strings. JUnit makes a new test instance, and so a new
 * translator, for each test. The @Before call feeds that translator the session from
 * Java2_1ApduTranslatorTest. Each test then encodes an add or delete built here and renders its
 * command APDUs with the shared hex helpers. Unlike the 2.1 add, this add carries a JavaCardDap,
 * and its load blocks hold the raw image with no C4 header.
 */
package com.evvalio.sds.translator.javacard;

import static com.evvalio.sds.translator.javacard.Java2_1ApduTranslatorTest.LOAD_FILE_AID;
import static com.evvalio.sds.translator.javacard.Java2_1ApduTranslatorTest.hex;
import static com.evvalio.sds.translator.javacard.Java2_1ApduTranslatorTest.hexOf;
import static com.evvalio.sds.translator.javacard.Java2_1ApduTranslatorTest.image;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.evvalio.sds.cardoperation.CommandOperation;
import com.evvalio.sds.cardoperation.SimpleAddOperation;
import com.evvalio.sds.cardoperation.SimpleCommandOperation;
import com.evvalio.sds.cardoperation.SimpleDeleteOperation;
import com.evvalio.sds.translator.javacard.command.JavaCardCommand;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStoreElement;

/**
 * JavaCard 2.05: after an EXTERNAL AUTHENTICATE at security level 0 (clear APDUs),
 * an add (install for load with a DAP block) and a delete become their APDUs.
 */
public class Java2_05ApduTranslatorTest {
	private Java2_05ApduTranslator translator = new Java2_05ApduTranslator();

	@Before
	public void authenticate() throws Exception {
		translator.encodeCommandOperation(Java2_1ApduTranslatorTest.externalAuthenticate());
	}

	/** An add that loads the image ALU with its DAP. */
	private static SimpleAddOperation add(byte[] alu) throws Exception {
		SimpleAddOperation add = new SimpleAddOperation();
		add.setId("add");
		add.setAID(LOAD_FILE_AID);
		add.setAppletImage(alu, "ALU");
		add.setPlatformSpecificData(new SimpleTransDataStoreElement("InstallRefControlParam", Integer.valueOf(0x02), "Integer"));
		// The 8-byte DAP string appears again, after the bytes 00 08, inside the install-for-load
		// body.
		add.setPlatformSpecificData(new SimpleTransDataStoreElement("JavaCardDap", "1122334455667788", "String"));
		return add;
	}

	@Test
	public void addBecomesInstallForLoadAndLoadBlocks() throws Exception {
		byte[] alu = image(250);
		List<String> apdus = hex(translator.encodeAddOperation(add(alu)));

		assertEquals(3, apdus.size());
		// Lc 0x15 = 21 counts 08 and the 8-byte AID, then 00, then 08 and the 8-byte DAP, then
		// 0000. The final 01 follows the body.
		assertEquals("80E602001508" + LOAD_FILE_AID + "00081122334455667788" + "0000" + "01", apdus.get(0));
		// Blocks hold at most 200 (0xC8) image bytes, so the 250 bytes split 200 + 50. The second
		// block has P1 80 and block number 01 in P2, Lc 0x32 = 50, and a trailing 01.
		assertEquals("80E80000C8" + hexOf(alu, 0, 200), apdus.get(1));
		assertEquals("80E8800132" + hexOf(alu, 200, 250) + "01", apdus.get(2));
	}

	@Test
	public void aCommandThatIsNoSecureOperationIsEncodedWithoutASecureChannel() throws Exception {
		SimpleCommandOperation command = new SimpleCommandOperation(CommandOperation.APDU_COMMAND_TYPE, JavaCardCommand.GENERAL_CMD,
				(byte) 0x80, (byte) 0xCA, (byte) 0x9F, (byte) 0x7F, 0, 0, "COMMAND_BODY", null);
		command.setPlatformSpecificData(new SimpleTransDataStoreElement("SecureOperation", Boolean.FALSE, "Boolean"));
		command.setPlatformSpecificData(new SimpleTransDataStoreElement("GeneralCommandSecurityLevel", Integer.valueOf(0), "Integer"));
		SimpleCommandOperation session = Java2_1ApduTranslatorTest.externalAuthenticate();
		for (String name : new String[] { "SecurityLevel", "VOPMacSessionKey", "VOPAuthEncSessionKey" })
			command.setPlatformSpecificData(session.getPlatformSpecificData(name));

		// This fresh translator never saw the @Before session, so the session values are copied
		// onto the command instead. With SecureOperation false, the result is only the header and
		// 00, with no MAC bytes appended.
		assertEquals("80CA9F7F00", hex(new Java2_05ApduTranslator().encodeCommandOperation(command)).get(0));
	}

	@Test
	public void anImageOfWholeBlocksEndsWithTheLastBlock() throws Exception {
		byte[] alu = image(400);
		List<String> apdus = hex(translator.encodeAddOperation(add(alu)));

		assertEquals(3, apdus.size());
		// 400 bytes make exactly two 200-byte blocks. The second is marked last (P1 80) and is not
		// followed by an empty block, so the count stays 3.
		assertEquals("80E88001C8" + hexOf(alu, 200, 400) + "01", apdus.get(2));
	}

	@Test
	public void deleteBecomesDeleteWithTheAid() throws Exception {
		SimpleDeleteOperation delete = new SimpleDeleteOperation();
		delete.setId("delete");
		delete.setAID(LOAD_FILE_AID);
		delete.setPlatformSpecificData(new SimpleTransDataStoreElement("DeleteParam", Integer.valueOf(0), "Integer"));

		List<String> apdus = hex(translator.encodeDeleteOperation(delete));

		assertEquals(1, apdus.size());
		// Lc 0x0A = 10 counts tag 4F, length 08 and the 8-byte AID.
		assertEquals("80E400000A4F08" + LOAD_FILE_AID + "01", apdus.get(0));
	}
}
