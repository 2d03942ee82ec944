package com.evvalio.sds.example;

import com.evvalio.sds.translator.apdu.CommandAPDU;
import com.evvalio.standardinfrastructure.security.AffinaSCI;
import com.evvalio.standardinfrastructure.security.EncryptedKey;
import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;

import java.util.Random;

import net.cytelin.affina.globalplatform.card.TlsNsamNoDerivation;
import net.cytelin.affina.globalplatform.securechannel.GPSCP02I55SecureChannel;

/**
 * The example program: it plays the callers of the public entry points that
 * no class of the project calls. One command per caller job:
 * <pre>
 * scp02 KEY COUNTER AID HOSTCHALLENGE   (J13) prints the SCP02 i=55 script
 * </pre>
 */
public class SDSExample {

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.out.println("usage: SDSExample scp02 <key hex> <counter hex> <AID hex> <host challenge hex>");
			return;
		}
		if (args[0].equals("scp02")) {
			scp02(args);
		} else {
			System.out.println("unknown command " + args[0]);
		}
	}

	/**
	 * J13: opens an SCP02 i=55 channel (C-MAC and encryption) with KEY as the
	 * static ENC, MAC and DEK key and prints INITIALIZE UPDATE, EXTERNAL
	 * AUTHENTICATE and a wrapped GET STATUS.
	 */
	private static void scp02(String[] args) throws Exception {
		final byte[] hostChallenge = ByteArrayUtilities.byteify(args[4]);
		AffinaSCI.setRandom(new Random() {
			public void nextBytes(byte[] bytes) {
				System.arraycopy(hostChallenge, 0, bytes, 0, bytes.length);
			}
		});
		EncryptedKey key = new EncryptedKey(ByteArrayUtilities.byteify(args[1]));
		TlsNsamNoDerivation card = new TlsNsamNoDerivation(new byte[0], key, key, key);
		GPSCP02I55SecureChannel channel = new GPSCP02I55SecureChannel(card, (byte) 0,
				Integer.parseInt(args[2], 16), ByteArrayUtilities.byteify(args[3]), (byte) 3);
		channel.open();
		channel.sendCommand(new CommandAPDU(ByteArrayUtilities.byteify("80F24000"), ByteArrayUtilities.byteify("024F0000")));
		for (CommandAPDU command : channel.getCommands()) {
			System.out.println(ByteArrayUtilities.stringify_nospaces(command.getIsoCommand()));
		}
	}
}
