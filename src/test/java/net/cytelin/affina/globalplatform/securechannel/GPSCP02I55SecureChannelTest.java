/*
 * Checks an SCP02 secure channel from fixed inputs. open() must leave session keys equal to known
 * values for counter 0000. A GET STATUS sent after open must be wrapped into a known command with
 * a C-MAC. Keys are compared through assertSameKey, which encrypts one block under each key.
 */
package net.cytelin.affina.globalplatform.securechannel;

import static org.junit.Assert.assertEquals;

import com.evvalio.sds.translator.apdu.CommandAPDU;
import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.EncDec;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.standardinfrastructure.security.AffinaSCI;
import com.evvalio.standardinfrastructure.security.EncryptedKey;

import net.cytelin.affina.globalplatform.card.TlsNsamNoDerivation;

import org.junit.Test;

import static com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities.byteify;
import static com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities.stringify_nospaces;

/**
 * SCP02 against public values: the session keys of openjavacard-tools
 * (GPKeySetTest.testDeriveSCP02_0000) and a GET STATUS wrapped with C-MAC
 * from the GlobalPlatform library's scp02Test.c (get_status_mac_only).
 */
public class GPSCP02I55SecureChannelTest {

	/**
	 * One static key serves as all three card keys.
	 */
	private static final EncryptedKey K = new EncryptedKey(byteify("404142434445464748494A4B4C4D4E4F"));

	private static final byte[] AID = byteify("A000000151000000");

	@Test
	public void sessionKeys() throws Exception {
		TlsNsamNoDerivation card = new TlsNsamNoDerivation(byteify("0102030405060708"), K, K, K);
		// Counter 0x0000; open leaves the derived session keys in the card object read below.
		new GPSCP02I55SecureChannel(card, (byte) 0, 0x0000, AID, (byte) 3).open();
		assertSameKey("010b0371d78377b801f2d62afc671d95", card.getSEncSessionKey());
		assertSameKey("d1c28c601652a4770d67ad82d2d2e1c4", card.getSMacSessionKey());
		assertSameKey("e11987ee331b417a5d67d760692f89d4", card.getDekSessionKey());
	}

	@Test
	public void wrappedCommand() throws Exception {
		// The card of the recorded session: counter 069F, C-MAC of its EXTERNAL AUTHENTICATE BEF49310977617BA.
		TlsNsamNoDerivation card = new TlsNsamNoDerivation(byteify("0102030405060708"), K, K, K) {
			// Returns the recorded C-MAC, so the MAC of the next command chains from it.
			public byte[] getChainIv() {
				return byteify("BEF49310977617BA");
			}
		};
		GPSCP02I55SecureChannel sc = new GPSCP02I55SecureChannel(card, (byte) 0, 0x069F, AID, (byte) 1);
		sc.open();
		// Body 02 4F00 00: Lc 2, data 4F00, Le 00.
		sc.sendCommand(new CommandAPDU(byteify("80F22002"), byteify("024F0000")));
		// Index 2 is the command after the two queued by open. CLA turns from 80 to 84, and Lc 0A
		// = 2 data bytes plus the 8-byte MAC, followed by Le 00.
		assertEquals("84F220020A4F00BB6E71C0EFCFCF0D00", stringify_nospaces(sc.getCommands().get(2).getIsoCommand()).toUpperCase());
	}

	private static void assertSameKey(String expectedHex, SCIKey key) throws Exception {
		AffinaSCI sci = new AffinaSCI();
		// Encrypting one 8-byte block in ECB under each key gives equal output only when the keys
		// act the same, so the key value never has to be read out of the SCIKey.
		byte[] block = byteify("0011223344556677");
		assertEquals(stringify_nospaces(sci.cipherImage(block, EncDec.encrypt, new EncryptedKey(byteify(expectedHex)), CipherMode.ECB, null)),
				stringify_nospaces(sci.cipherImage(block, EncDec.encrypt, key, CipherMode.ECB, null)));
	}
}
