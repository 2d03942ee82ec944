package net.cytelin.affina.globalplatform.card;

import com.evvalio.sds.translator.apdu.CommandAPDU;
import com.evvalio.sds.translator.apdu.Exception.MalformedAPDUException;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.SecureCryptoModuleException;
import com.evvalio.securecrypto.generickeyvalue.SCIHashAlgorithm;
import com.evvalio.securecrypto.generickeyvalue.SCIHashParams;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.securecrypto.generickeyvalue.SCIKeyException;
import com.evvalio.standardinfrastructure.security.AffinaSCI;

/**
 * <p>
 * An abstract class from which all GP cards are derived.
 * </p>
 * <p>
 * Holds the card id and provides the MAC and padding helpers.
 * </p>
 * 
 */
public abstract class GPCard {
	/**
	 * The Affina Secure Crypto Internface.
	 */
	protected AffinaSCI sci;
	
	/**
	 * The card ID.
	 */
	protected byte[] cardId;

	/**
	 * Creates a new instance of the card based on the card ID supplied.
	 */
	public GPCard(byte[] cardId) {
		this.cardId = cardId;
		sci = new AffinaSCI();
	}

	public byte[] getCardId() {
		return cardId;
	}
	
	/**
	 * Generates the session key in the usual fashion. If this key has
	 * already been generated then the same key is returned, otherwise it is
	 * generated.
	 * 
	 * @return	The generated session key.
	 * @throws	SecureCryptoModuleException
	 *				Indicates an underlying cryptographic failure in
	 *				calculating the session key.
	 * @throws 	SecureCryptoException
	 * 				Indicates a failure in calculating the key derivation
	 * 				values, which originates outside the crypto module.
	 * @throws NoExternalAuthenticateException 
	 * 			The <i>EXTERNAL AUTHENTICATE</i> has not been created
	 * 			yet.
	 */
	public abstract SCIKey getSEncSessionKey() 
	throws 
			SecureCryptoModuleException, 
			SecureCryptoException, 
			NoExternalAuthenticateException;

	/**
	 * Generates the session key in the usual fashion. If this key has
	 * already been generated then the same key is returned, otherwise it is
	 * generated.
	 * 
	 * @return	The generated session key.
	 * @throws	SecureCryptoModuleException
	 *				Indicates an underlying cryptographic failure in
	 *				calculating the session key.
	 * @throws 	SecureCryptoException
	 * 				Indicates a failure in calculating the key derivation
	 * 				values, which originates outside the crypto module.
	 * @throws NoExternalAuthenticateException 
	 * 			The <i>EXTERNAL AUTHENTICATE</i> has not been created
	 * 			yet.
	 */
	public abstract SCIKey getSMacSessionKey() 
	throws 
			SecureCryptoModuleException, 
			SecureCryptoException, 
			NoExternalAuthenticateException;

	/**
	 * Generates the session key in the usual fashion. If this key has
	 * already been generated then the same key is returned, otherwise it is
	 * generated.
	 * 
	 * @return	The generated session key.
	 * @throws	SecureCryptoModuleException
	 *				Indicates an underlying cryptographic failure in
	 *				calculating the session key.
	 * @throws 	SecureCryptoException
	 * 				Indicates a failure in calculating the key derivation
	 * 				values, which originates outside the crypto module.
	 * @throws NoExternalAuthenticateException 
	 * 			The <i>EXTERNAL AUTHENTICATE</i> has not been created
	 * 			yet.
	 */
	public abstract SCIKey getDekSessionKey() 
	throws 
			SecureCryptoModuleException, 
			SecureCryptoException, 
			NoExternalAuthenticateException;



	/**
	 * Builds the <i>EXTERNAL AUTHENTICATE</i> CommandAPDU that opens
	 * a secure channel with the supplied parameters.
	 * 
	 * @param	aid
	 * 				The AID, one byte per byte of AID.
	 * @param	sequence
	 * 				The secure channel sequence number.
	 * @param	securityLevel
	 * 				The security level, sent as P1.
	 * @param	hostChallenge
	 * 				The eight-byte host challenge.
	 * @return	The <i>EXTERNAL AUTHENTICATE</i> CommandAPDU.
	 * @throws InvalidSecureChannelSequenceException
	 * 			The sequence number is negative or too large.
	 * @throws InvalidHostChallengeException
	 * 			The host challenge is not 8 bytes.
	 * @throws 	MalformedAPDUException
	 * 				If the APDU cannot be built correctly.
	 * @throws SCIKeyException 
	 * 			Failed in the crypto module.
	 * @throws SecureCryptoException 
	 * 			Unsupported algorithm.
	 * @throws SecureCryptoModuleException 
	 * 			Failed in the crypto module.
	 */
	public abstract CommandAPDU generateExternalAuthenticate(
			byte[] aid,
			int sequence,
			byte securityLevel,
			byte[] hostChallenge) 
	throws	
		InvalidSecureChannelSequenceException,
			InvalidHostChallengeException,
			MalformedAPDUException,
			SecureCryptoModuleException,
			SCIKeyException,
			SecureCryptoException;
 


	/**
	 * Returns the chain IV.
	 * 
	 * @return
	 * 			The most recent chain IV.
	 * @throws NoExternalAuthenticateException 
	 * 			The <i>EXTERNAL AUTHENTICATE</i> has not been created
	 * 			yet.
	 */
	public abstract byte[] getChainIv() 
	throws 
			NoExternalAuthenticateException;


	public abstract byte[] encipherData(byte[] data) 
	throws 
			SecureCryptoModuleException, 
			SecureCryptoException, 
			NoExternalAuthenticateException;
	
	/**
	 * 
	 * @param key
	 * 			The un-encrypted key to be enciphered.
	 * @return The enciphered key
	 */
	public abstract byte[] encipherDesKey(SCIKey key) 
	throws 
			SecureCryptoModuleException, 
			SecureCryptoException, 
			SCIKeyException, 
			NoExternalAuthenticateException;

	/**
	 * Calculates the RETAIL-MAC on the data supplied using the
	 * S-MAC session key.
	 * 
	 * @param	toBeMacced
	 * 				The data to be calculated the RETAIL-MAC over,
	 * 				must be a multiple of eight bytes in length.
	 * @return	A RETAIL-MAC byte array.
	 * @throws SecureCryptoModuleException
	 * @throws SecureCryptoException
	 * @throws SCIKeyException
	 * @throws NoExternalAuthenticateException 
	 */
	public abstract byte[] retailMac(byte[] toBeMacced) 
	throws 
			SCIKeyException, 
			SecureCryptoException, 
			SecureCryptoModuleException, 
			NoExternalAuthenticateException;
	/**
	 * Calculates the RETAIL-MAC on the data supplied.
	 * 
	 * @param	key
	 * 				The key to use (SMAC-key).
	 * @param	toBeMacced
	 * 				The data to be calculated the RETAIL-MAC over,
	 * 				must be a multiple of eight bytes in length.
	 * @return	A RETAIL-MAC byte array.
	 * @throws SecureCryptoModuleException
	 * @throws SecureCryptoException
	 * @throws SCIKeyException
	 */
	protected byte[] retailMac(SCIKey key, byte[] toBeMacced) 
	throws 
			SCIKeyException, 
			SecureCryptoException, 
			SecureCryptoModuleException {
		
		// Create the hash algorithm representing 
		// retail MAC.
		SCIHashAlgorithm sciha = 
			new SCIHashAlgorithm(
					0,
					2, 
					8);
		
		// Create the SCIHashParams from the custom hash 
		// algorithm and the chain key.
		SCIHashParams scihp = 
			new SCIHashParams(sciha, key);

		// Calculate the retail MAC over the data brought 
		// in as a parameter to this method.
		byte[] mac = sci.buildHash(
				toBeMacced,
				scihp);
		
		return mac;
	}
	
	/**
	 * Calculates the full MAC for the toBeMacced supplied.
	 * 
	 * @param	key
	 * 				The key to use.
	 * @param	toBeMacced
	 * 				The data to be calculated the MAC over,
	 * 				must be a multiple of eight bytes in length.
	 * @return	A full MAC byte array.
	 * @throws SecureCryptoModuleException 
	 * 			Failed in the crypto module.
	 * @throws SecureCryptoException 
	 * 			Unsupported algorithm.
	 * @throws SCIKeyException 
	 * 			Failed in the crypto module.
	 */
	protected byte[] fullMac(SCIKey key, byte[] toBeMacced) 
	throws SCIKeyException, 
			SecureCryptoException, 
			SecureCryptoModuleException {
		
		// Create the hash algorithm representing 
		// full MAC.
		SCIHashAlgorithm sciha = 
			new SCIHashAlgorithm(
					0,
					1, 
					8);
		
		// Create the SCIHashParams from the custom hash 
		// algorithm and the chain key.
		SCIHashParams scihp = 
			new SCIHashParams(sciha, key);

		// Calculate the full MAC over the data brought 
		// in as a parameter to this method.
		byte[] mac = sci.buildHash(
				toBeMacced,
				scihp);
		
		return mac;
	}

	/**
	 * Returns a copy of the supplied unpadded byte array, padded with 
	 * 0x80 followed by zeros up to the next multiple of eight bytes
	 * (a whole block is added if already a multiple).
	 * 
	 * @param	unpadded
	 * 				A byte array that needs to be padded.
	 * @param	offset
	 * 				The start offset in the unpadded array.
	 * @param 	unpaddedLength
	 * 				The length of the data in unpadded following the offset.
	 * @return
	 * 				The new padded byte array.
	 */
	protected static byte[] pad80( 
			byte[] unpadded, 
			int offset, 
			int unpaddedLength) {
			
			byte[] padded = new byte[(unpaddedLength + 8) / 8 * 8];
			
			// Copy the data, then mark its end with 0x80.
			System.arraycopy(unpadded, offset, 
					padded, 0, unpaddedLength);
			padded[unpaddedLength] = (byte)0x80;
			
			return padded;
		}

}
