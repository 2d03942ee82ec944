/*
 * Checks session key derivation and both cryptograms against fixed recorded values. It also checks
 * that a master key the engine cannot use makes static key derivation fail.
 */
package com.evvalio.sdsextensions.carddestination.javacard;

import static com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities.byteify;
import static com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities.stringify_nospaces;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvalio.sdsextensions.carddestination.javacard.exception.KeyDerivationException;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.standardinfrastructure.security.EncryptedKey;

import org.junit.Test;

/**
 * SCP01 session key and cryptograms against the session recorded in the
 * GlobalPlatform library's scp01Test.c (get_status): static keys 4041..4F,
 * host challenge 10DBADDE5E94FCE1, card challenge F5571FE5ED3971F5, card
 * cryptogram D2FFBE28469E141D, host cryptogram 10674A7E0BAE4B33.
 */
public class JavaCardSessionKeyTest {

	@Test
	public void sessionKeyAndCryptograms() throws Exception {
		JavaCardRandomChallenge hostRandom = new JavaCardRandomChallenge(byteify("10DBADDE5E94FCE1"));
		JavaCardRandomChallenge cardRandom = new JavaCardRandomChallenge(byteify("F5571FE5ED3971F5"));
		JavaCardStaticKey staticKey = new JavaCardStaticKey(new EncryptedKey(byteify("404142434445464748494A4B4C4D4E4F")));
		// K_AUTH_ENC picks which key is derived from the static key and both challenges. Both
		// cryptogram checks below use this one session key.
		SCIKey sessionKey = new JavaCardSessionKey(staticKey, hostRandom, cardRandom, JavaCardDerivedKey.K_AUTH_ENC).getSessionKey();
		assertTrue(new JavaCardCryptogram(byteify("D2FFBE28469E141D")).isAuthenticate(sessionKey, hostRandom, cardRandom, 0));
		// genCryptogram gets the card challenge before the host challenge, and that order yields
		// the recorded host cryptogram.
		assertEquals("10674A7E0BAE4B33", stringify_nospaces(
				JavaCardCryptogram.genCryptogram(sessionKey, cardRandom.getRandomChallenge(), hostRandom.getRandomChallenge(), 0)).toUpperCase());
	}

	@Test(expected = KeyDerivationException.class)
	public void aMasterKeyTheEngineCannotUseFailsTheStaticKeyDerivation() throws Exception {
		// A 5-byte master key with 10 bytes of identification data is expected to end in
		// KeyDerivationException.
		new JavaCardStaticKey(new EncryptedKey(new byte[5]), new JavaCardIdentificationData(new byte[10]), JavaCardDerivedKey.K_AUTH_ENC).getStaticKey();
	}
}
