/*
 * Derives a session key from a static key and the host and card random challenges. The constructor
 * only arranges the 16 derivation bytes. The key itself is computed on the first getSessionKey
 * call by encrypting that data with the static key in ECB mode through the located crypto service,
 * and the result is cached for later calls.
 */
package com.evvalio.sdsextensions.carddestination.javacard;

import com.evvalio.sdsextensions.carddestination.javacard.exception.ExternalConnectionException;
import com.evvalio.sdsextensions.carddestination.javacard.exception.KeyDerivationException;
import com.evvalio.sdsextensions.carddestination.javacard.exception.VopSecureChannelException;
import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.standardinfrastructure.security.AffinaSCI;
import com.evvalio.standardinfrastructure.utilities.AffinaSCILocator;

public class JavaCardSessionKey extends JavaCardDerivedKey {
	
	private static final byte[] iv  = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	
	private JavaCardStaticKey   m_staticKey = null;

	private static final int NIBBLE_LEN                = 0x04; // Nibble Length in mutual authentication
	
    private byte[]        m_derviationInputData;
    private SCIKey        m_sessionKey       = null;
	
	public JavaCardSessionKey(JavaCardStaticKey staticKey, JavaCardRandomChallenge hostRandom, JavaCardRandomChallenge cardRandom, int keyType) throws VopSecureChannelException, ExternalConnectionException
	{
		super(keyType);
	    m_staticKey                           = staticKey;
		
		// Example with card challenge C0..C7 and host challenge H0..H7: the data becomes C4 C5 C6
		// C7 H0 H1 H2 H3 C0 C1 C2 C3 H4 H5 H6 H7. Both challenges need at least 8 bytes and the
		// inherited length at least 16, or arraycopy throws.
		m_derviationInputData = new byte[DERIVIATION_DATA_LEN];

		// Derivation data to generate the Session Key
		System.arraycopy(cardRandom.getRandomChallenge(), NIBBLE_LEN, m_derviationInputData, 0, NIBBLE_LEN);
		System.arraycopy(hostRandom.getRandomChallenge(), 0, m_derviationInputData, NIBBLE_LEN, NIBBLE_LEN);
		System.arraycopy(cardRandom.getRandomChallenge(), 0, m_derviationInputData, 2*NIBBLE_LEN, NIBBLE_LEN);
		System.arraycopy(hostRandom.getRandomChallenge(), NIBBLE_LEN, m_derviationInputData, 3*NIBBLE_LEN, NIBBLE_LEN);
	}
	
	public SCIKey getSessionKey() throws KeyDerivationException, ExternalConnectionException
	{
	    // The static key is only requested here, so its own derivation failures surface from this
	    // call and not from the constructor.
	    if (m_sessionKey == null)
	    	m_sessionKey = genSCESessionKey(m_staticKey.getStaticKey(), m_derviationInputData);

	    return m_sessionKey;
	}
	
	
    protected SCIKey genSCESessionKey(SCIKey staticKey, byte[] derivationData)
	throws KeyDerivationException, ExternalConnectionException
    {
    	SCIKey retValue = null;

    	try {
    		// Javacard Session Key Derivation uses DES3/ECB
    		AffinaSCI sci = AffinaSCILocator.locate();
    		retValue = sci.generateDerivedKey(derivationData, staticKey, CipherMode.ECB, iv);
    	} catch (Exception t) {
    		t.printStackTrace();
    		throw new KeyDerivationException("Session key derivation failed: " + t);
    	}

    	return retValue;
    }
    
}
