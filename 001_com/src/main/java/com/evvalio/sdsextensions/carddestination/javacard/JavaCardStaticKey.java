/*
 * Supplies the static key used for session key derivation, either given directly or derived from a
 * master key. In the derived case the key is built on the first getStaticKey call from the card
 * identification bytes padded with zeros, and it is cached afterwards.
 */
package com.evvalio.sdsextensions.carddestination.javacard;

import com.evvalio.sdsextensions.carddestination.javacard.exception.ExternalConnectionException;
import com.evvalio.sdsextensions.carddestination.javacard.exception.KeyDerivationException;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;

/**
 * <p>Title: JavaCardStaticKey</p>
 * <p>Description: This class enables to get static key for Javacard operations</p>
*/
public class JavaCardStaticKey extends JavaCardDerivedKey
{
    private SCIKey        m_masterKey        = null;  // Master Key
	private SCIKey        m_staticKey        = null;
	
	private JavaCardIdentificationData    m_keyDiversificationData = null;
    
/** Constructors is created according to derived key type. */
	public JavaCardStaticKey(SCIKey masterKey, JavaCardIdentificationData keyDiversificationData, int keyType)
	throws KeyDerivationException
	{
		super(keyType);
		// A null master key is rejected with KeyDerivationException; the catch only logs it before
		// rethrowing it.
		try {
			if ( masterKey == null )
							throw new KeyDerivationException("Null master key");
			else
				m_masterKey              = masterKey;
		}catch(Exception e){
			e.printStackTrace();
			System.out.println("Error:" + e);
			if (e instanceof KeyDerivationException)
				throw (KeyDerivationException) e;
		}

		m_keyDiversificationData = keyDiversificationData;
	}
	
	/**
	 * Wraps a ready key under the K_AUTH_ENC type, so getStaticKey returns it without derivation.
	 */
	public JavaCardStaticKey(SCIKey staticKey)
	{
		super(K_AUTH_ENC);
		
		m_staticKey = staticKey;
	}
	
	public SCIKey getStaticKey()
	throws KeyDerivationException, ExternalConnectionException
	{
		if (m_staticKey == null)
		{	// Derivation data for static key derivation
			// The first CARD_ID_LENGTH bytes come from the diversification data and every later
			// position up to DERIVIATION_DATA_LEN is zero.
			byte[] derivationData = new byte[DERIVIATION_DATA_LEN];
			System.arraycopy(m_keyDiversificationData.getKeyDiversificationData(), 0, derivationData, 0, JavaCardIdentificationData.CARD_ID_LENGTH);
			for (int i=JavaCardIdentificationData.CARD_ID_LENGTH; i<DERIVIATION_DATA_LEN; i++)
				derivationData[i] = 0;
			
			// genDerivedKey is inherited; caching its result means derivation runs at most once
			// per instance.
			m_staticKey         = genDerivedKey(m_masterKey, derivationData);
		}
		
        return m_staticKey;
	}
}
