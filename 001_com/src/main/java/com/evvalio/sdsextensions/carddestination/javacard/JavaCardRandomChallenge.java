/*
 * Holds an 8-byte random challenge. The challenge is either copied from the caller's array or
 * generated on first use through the SCI service. Once it is set, every call to getRandomChallenge
 * returns the same stored array.
 */
package com.evvalio.sdsextensions.carddestination.javacard;

import com.evvalio.sdsextensions.carddestination.javacard.exception.ExternalConnectionException;
import com.evvalio.sdsextensions.carddestination.javacard.exception.VopSecureChannelException;
import com.evvalio.standardinfrastructure.security.AffinaSCI;
import com.evvalio.standardinfrastructure.utilities.AffinaSCILocator;

import java.io.Serializable;

public class JavaCardRandomChallenge implements Serializable{

	public static final int RANDOM_LEN = 8;

    private byte[] m_randomNumber = null;

	public JavaCardRandomChallenge() {
		super();
	}
	
	public JavaCardRandomChallenge(byte[] randomNumber)
	{
		// Only exactly 8 bytes are accepted, and they are copied so later changes to the caller's
		// array do not alter the challenge.
		if (randomNumber.length != RANDOM_LEN)
			throw new IllegalArgumentException("Invalid random number length.");
		
		m_randomNumber = new byte[RANDOM_LEN];
		
		System.arraycopy(randomNumber, 0, m_randomNumber, 0, RANDOM_LEN);
	}
	
	public byte[] getRandomChallenge()
	throws VopSecureChannelException, ExternalConnectionException
	{
		// The challenge is generated once, so repeated calls return the same bytes, not a fresh
		// challenge.
		if (m_randomNumber == null)
			genRandomChallenge();
		
		return m_randomNumber;
	}
	
	private void genRandomChallenge() 
	throws VopSecureChannelException, ExternalConnectionException 
	{
		byte[][] randomNumber = null;
		try {
			AffinaSCI sci = AffinaSCILocator.locate();
			byte[] random = sci.generateRandom(RANDOM_LEN);
			m_randomNumber = new byte[RANDOM_LEN];
			// If generateRandom returns fewer than 8 bytes, this copy throws, and the catch turns
			// that into a VopSecureChannelException.
			System.arraycopy(random, 0, m_randomNumber, 0, RANDOM_LEN);

		} catch (Exception t) {
			t.printStackTrace();
			throw new VopSecureChannelException("Random challenge generation failed: " + t);
		}


	}
}
