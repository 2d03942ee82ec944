package com.evvalio.standardinfrastructure.security;

import static com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities.byteify;
import static com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities.stringify_nospaces;
import static org.junit.Assert.assertEquals;

import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.EncDec;
import com.evvalio.securecrypto.generickeyvalue.SCIFragOffset;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSet;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSetArray;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentType;

import org.junit.Test;

public class AffinaSCITest {

	@Test
	public void buildEncipherPutsTheKeyPartAtItsOffset() throws Exception {
		AffinaSCI sci = new AffinaSCI();
		EncryptedKey kek = new EncryptedKey(byteify("404142434445464748494A4B4C4D4E4F"));
		EncryptedKey key = new EncryptedKey(byteify("00112233445566778899AABBCCDDEEFF"));
		SCIFragmentSetArray frags = new SCIFragmentSetArray(new SCIFragmentSet(key, new SCIFragOffset(8, SCIFragmentType.KEY2)));
		byte[] built = sci.buildEncipher(new byte[24], kek, CipherMode.ECB, null, frags);
		byte[] clear = sci.cipherImage(built, EncDec.decrypt, kek, CipherMode.ECB, null);
		assertEquals("0000000000000000" + "8899AABBCCDDEEFF" + "0000000000000000", stringify_nospaces(clear).toUpperCase());
	}
}
