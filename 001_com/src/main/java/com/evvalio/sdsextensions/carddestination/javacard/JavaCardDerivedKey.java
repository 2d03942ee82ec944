/*
 * Holds one of three secure-channel key roles, chosen by an index that is validated once in the
 * constructor. That index selects the role's name and description from two parallel arrays.
 * genDerivedKey locates the SCI service at call time and asks it to derive a key from a master key
 * and derivation data, using CBC mode with an all-zero IV. Any failure is printed and rethrown as
 * a KeyDerivationException.
 */
package com.evvalio.sdsextensions.carddestination.javacard;

import com.evvalio.sdsextensions.carddestination.javacard.exception.ExternalConnectionException;
import com.evvalio.sdsextensions.carddestination.javacard.exception.KeyDerivationException;
import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.standardinfrastructure.security.AffinaSCI;
import com.evvalio.standardinfrastructure.utilities.AffinaSCILocator;

import java.io.Serializable;

public class JavaCardDerivedKey implements Serializable {
	private static final boolean DEBUG = true;

	/**
	 * Eight zero bytes passed as the CBC initialization vector to every derivation, shared by all
	 * instances.
	 */
	private static final byte[] iv  = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	
	protected static final int DERIVIATION_DATA_LEN     = 0x10; 

	/** Secure Channel session: Derived Key     */
	public static final int K_AUTH_ENC = 0x0;
	public static final int K_MAC      = 0x1;
	public static final int K_KEK      = 0x2;

	// Names of the derived key types
	private static final String[] DERIVED_KEY_TYPE   = {"K_auth,enc",   // for Mutual Authentication and Command Envelope Protection
		"K_mac",        // for Command Envelope Authentication
		"K_kek",        // for Key Encryption during key ladder derivation
	};
	/**
	 * Indexed by the same constants as DERIVED_KEY_TYPE, so both arrays must keep the order
	 * K_AUTH_ENC, K_MAC, K_KEK (0, 1, 2).
	 */
	private static final String[] KEY_DESCRIPTION    = {"Secure Channel Mutual Authentication; Secure Channel Command Confidentiality",
		"Secure Channel Command Authentication and Integrity",
		"Key Confidentiality",
	};

	private int    m_keyType;

	public JavaCardDerivedKey(int keyType) {
		// This range check keeps m_keyType a valid index for both arrays; for example, type 3 is
		// rejected here instead of failing later in getKeyType.
		if ((keyType < K_AUTH_ENC) || (keyType > K_KEK))
			throw new IllegalArgumentException("Invalid key type definition for derived key.");

		m_keyType    = keyType;
	}

	public String getKeyType() {
		return DERIVED_KEY_TYPE[m_keyType];
	}

	public String getKeyDescription() {
		return KEY_DESCRIPTION[m_keyType];
	}

	// Static key derivation; throws KeyDerivationException if the derivation fails
	protected SCIKey genDerivedKey(SCIKey masterKey, byte[] derivationData) 
	throws KeyDerivationException, ExternalConnectionException
	{
		
		
		SCIKey retValue = null;
		
		try {
			AffinaSCI sci = AffinaSCILocator.locate();
			retValue = sci.generateDerivedKey(derivationData, masterKey, CipherMode.CBC, iv);

		} catch (Exception t) {
			t.printStackTrace();
			throw new KeyDerivationException("Static key derivation failed: " + t);
		}
		
		
		return retValue;

	}
}
