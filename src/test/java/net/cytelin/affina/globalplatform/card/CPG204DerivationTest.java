/*
 * Derives card keys from a master key and a card id. It checks them against a card built from
 * known keys by comparing what both cards produce, not the keys themselves.
 */
package net.cytelin.affina.globalplatform.card;

import static com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities.byteify;
import static com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities.stringify_nospaces;
import static org.junit.Assert.assertEquals;

import com.evvalio.standardinfrastructure.security.EncryptedKey;

import org.junit.Test;

/**
 * CPG 2.0.4 / EMV CPS card keys from the master key 4041..4F and KDD
 * 0102030405060708090A (card id = its last six bytes); the card keys are
 * those of openjavacard-tools GPKeySetTest.testDiversifyEMV_0102030405060708090A.
 */
public class CPG204DerivationTest {

	@Test
	public void derivesTheEmvCpsCardKeys() throws Exception {
		// The master key and the six-byte card id.
		GPCard derived = new CPG204Derivation(new EncryptedKey(byteify("404142434445464748494A4B4C4D4E4F")), byteify("05060708090A"));
		// The same card id with three fixed keys.
		GPCard expected = new TlsNsamNoDerivation(byteify("05060708090A"),
				new EncryptedKey(byteify("6438a05ac377df302423bc5e2038fb5b")),
				new EncryptedKey(byteify("5a9402ddabc5b9497bbece0884929b83")),
				new EncryptedKey(byteify("acb4c129b3912fb782a4eaee043bae95")));
		byte[] aid = byteify("A000000151000000");
		byte[] hostChallenge = byteify("1122334455667788");
		// Both cards get the same AID, arguments and host challenge, so equal EXTERNAL
		// AUTHENTICATE commands mean the derived keys used there match.
		assertEquals(stringify_nospaces(expected.generateExternalAuthenticate(aid, 7, (byte) 3, hostChallenge).getIsoCommand()),
				stringify_nospaces(derived.generateExternalAuthenticate(aid, 7, (byte) 3, hostChallenge).getIsoCommand()));
		// Enciphering one DES key with each card checks the key used for that step as well.
		assertEquals(stringify_nospaces(expected.encipherDesKey(new EncryptedKey(byteify("00112233445566778899AABBCCDDEEFF")))),
				stringify_nospaces(derived.encipherDesKey(new EncryptedKey(byteify("00112233445566778899AABBCCDDEEFF")))));
	}
}
