/*
 * Holds an 8-byte cryptogram received from a card and checks it against one computed from the host
 * and card random challenges, or computes one for the host to send. Both paths go through
 * computeCryptogram. It joins the two 8-byte challenges and a fixed 8-byte block into 24 bytes and
 * CBC-encrypts them under the session key with a zero IV, and the last 8 output bytes are the
 * cryptogram. A failed computation gives false from isAuthenticate and an exception from
 * genCryptogram.
 */
package com.evvalio.sdsextensions.carddestination.javacard;

import com.evvalio.sdsextensions.carddestination.javacard.exception.ExternalConnectionException;
import com.evvalio.sdsextensions.carddestination.javacard.exception.VopCryptogramException;
import com.evvalio.sdsextensions.carddestination.javacard.exception.VopSecureChannelException;
import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.EncDec;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.standardinfrastructure.security.AffinaSCI;
import com.evvalio.standardinfrastructure.utilities.AffinaSCILocator;

import java.io.Serializable;

public class JavaCardCryptogram implements Serializable{

	public static final int CRYPTOGRAM_LEN = 8;
	
    private static final byte[] INITIAL_VECTOR  = new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00}; // initial vector => 0X0000000000000000
    
    // Galactic 2.1 fixed data. Used to create cryptograms
    // 80 00 00 00 00 00 00 00
    private static final byte[] GALACTIC_21_FIXED_DATA  = new byte[] {(byte)0x80, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};  

    private byte[] m_cryptogram = null;

    
	/**
	 * Copies the input, so later changes to the caller's array do not alter the stored value; a
	 * null array fails with NullPointerException at the length check.
	 */
	public JavaCardCryptogram(byte[] cardCryptogram)
	{
		if (cardCryptogram.length != CRYPTOGRAM_LEN)
			throw new IllegalArgumentException("Invalid cryptogram length.");
		
		m_cryptogram = new byte[CRYPTOGRAM_LEN];
		System.arraycopy(cardCryptogram, 0, m_cryptogram, 0, CRYPTOGRAM_LEN);
	}
	
    /**
     * The host challenge is the left block and the card challenge the right one. The result must
     * match the stored cryptogram in all 8 bytes, and any mismatch or failed computation returns
     * false.
     */
    public boolean isAuthenticate(SCIKey sessionKey, JavaCardRandomChallenge hostRandom, JavaCardRandomChallenge cardRandom, int platformType)
	throws VopCryptogramException, ExternalConnectionException, VopSecureChannelException
    {
		byte[] macResult = null;
		macResult = computeCryptogram(sessionKey, hostRandom.getRandomChallenge(), cardRandom.getRandomChallenge());
		if (macResult == null)
			return false;
		
		for (int i=0; i<CRYPTOGRAM_LEN; i++) {
		    if (macResult[i] != m_cryptogram[i])
		    	return false;
		}
	    
		return true;
    }

    /**
     * Unlike isAuthenticate, a failed computation is reported as VopCryptogramException rather
     * than as a false result.
     */
    public static byte[] genCryptogram(SCIKey sessionKey, byte[] randomL, byte[] randomR, int platformType)
    throws VopCryptogramException, ExternalConnectionException
    {
    	byte[] macResult = computeCryptogram(sessionKey, randomL, randomR);
    	if (macResult == null)
    		throw new VopCryptogramException("Cryptogram cannot be computed.");

    	return macResult;
    }

    // Returns null if the cryptogram cannot be computed
    private static byte[] computeCryptogram(SCIKey sessionKey, byte[] randomL, byte[] randomR)
    {
    	byte[] macResult = new byte[CRYPTOGRAM_LEN];
    	
		try {
			// Layout is bytes 0-7 randomL, 8-15 randomR and 16-23 the fixed block; a challenge
			// shorter than 8 bytes makes arraycopy throw, which the catch below handles.
			byte[] inputBytes = new byte[24];
			System.arraycopy(randomL, 0, inputBytes, 0, 8);
			System.arraycopy(randomR, 0, inputBytes, 8, 8);
			// The fixed data is appended for every platform type
			System.arraycopy(GALACTIC_21_FIXED_DATA, 0, inputBytes, 16, 8);
		
			AffinaSCI sci = AffinaSCILocator.locate();

			
			byte[] mac = null;

			mac = sci.cipherImage(inputBytes, EncDec.encrypt, sessionKey, CipherMode.CBC, INITIAL_VECTOR);

			// The last 8 bytes of the CBC output form the cryptogram
			System.arraycopy(mac, mac.length - 8, macResult, 0, 8);

		} catch (Exception t) {
			// Any failure, including one from the crypto service, is printed and turned into a
			// null result for the callers to handle.
			t.printStackTrace();
			return null;
		}
    	

    	return macResult;
    }
}
