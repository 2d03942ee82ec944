package net.cytelin.affina.globalplatform.card;

import com.evvalio.sds.translator.apdu.CommandAPDU;
import com.evvalio.sds.translator.apdu.Exception.MalformedAPDUException;
import com.evvalio.securecrypto.Capability;
import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.EncDec;
import com.evvalio.securecrypto.Function;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.SecureCryptoModuleException;
import com.evvalio.securecrypto.generickeyvalue.SCIFragOffset;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSet;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSetArray;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentType;
import com.evvalio.securecrypto.generickeyvalue.SCIHashAlgorithm;
import com.evvalio.securecrypto.generickeyvalue.SCIHashParams;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.securecrypto.generickeyvalue.SCIKeyException;
import com.evvalio.standardinfrastructure.security.AffinaSCI;
import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;

import net.cytelin.affina.globalplatform.securechannel.GPSCP02I55SecureChannel;

import org.apache.log4j.Logger;

/**
 * This class represents a card that uses the TLS-nSAM E3 derivation method
 */
@SuppressWarnings("serial")
public class TlsNsamE3Derivation extends GPCard {	
	private static final byte ENC_CARD_CONSTANT = (byte)0x01;
	private static final byte MAC_CARD_CONSTANT = (byte)0x02;
	private static final byte DEK_CARD_CONSTANT = (byte)0x03;	
	
	private static Logger  log = Logger.getLogger(TlsNsamE3Derivation.class);
	
	// Working keys
	private SCIKey sEncKey;
	private SCIKey sMacKey;
	private SCIKey dekKey;
	private SCIKey sEncSessionKey;
	private SCIKey sMacSessionKey;
	private SCIKey sMacSessionKeyA;
	private SCIKey dekSessionKey;
	
	private byte[] chainIv;
	private byte[] byteSequence;
	
	private SCIHashAlgorithm retailMac = new SCIHashAlgorithm(0, 2, 8);
	private SCIHashAlgorithm wholesaleMac = new SCIHashAlgorithm(0, 1, 8);
	
	/**
	 * @param masterKey the master key that this card uses
	 * @param cardId the card's identifier
	 * @throws InvalidCardException if the card id is invalid
	 * @throws SecureCryptoException if there is a problem in the SCI layer
	 * @throws SecureCryptoModuleException if there is a problem in the secure crypto module
	 * @throws SCIKeyException if there is a key exception
	 */
	public TlsNsamE3Derivation(SCIKey masterKey, byte[] cardId) throws InvalidCardException, SecureCryptoModuleException, SecureCryptoException, SCIKeyException {
		super(cardId);
		
		if (cardId.length != 8) {
			log.warn("Supplied card id was "+cardId.length+" bytes (expected 8)");
			throw new InvalidCardException("Supplied card id not 8 bytes");
		}
		
		if (log.isDebugEnabled()) {
			log.debug("TLS card created for card ID="+ByteArrayUtilities.stringify_nospaces(cardId));
		}
		sci = new AffinaSCI();

		byte[] derivationData = new byte[16];
		System.arraycopy(cardId, 0, derivationData, 1, cardId.length);
		derivationData[cardId.length + 1] = (byte)0x80;
		
		// Generate S-ENC
		derivationData[0] = ENC_CARD_CONSTANT;
		sEncKey = sci.generateDerivedKey(derivationData, masterKey, CipherMode.CBC, GPSCP02I55SecureChannel.ZERO_IV);

		// Generate S-MAC
		derivationData[0] = MAC_CARD_CONSTANT;
		sMacKey = sci.generateDerivedKey(derivationData, masterKey, CipherMode.CBC, GPSCP02I55SecureChannel.ZERO_IV);

		// Generate DEK
		derivationData[0] = DEK_CARD_CONSTANT;
		dekKey = sci.generateDerivedKey(derivationData, masterKey, CipherMode.CBC, GPSCP02I55SecureChannel.ZERO_IV);
	}
	
	public CommandAPDU generateExternalAuthenticate(byte[] aid, int sequence, byte securityLevel, byte[] hostChallenge)
		throws InvalidSecureChannelSequenceException, InvalidHostChallengeException, MalformedAPDUException, SecureCryptoModuleException, SCIKeyException, SecureCryptoException
	{
		if (sequence < 0) {
			log.warn("A secure channel could not be opened because the requested sequence number was negative: "+sequence);
			throw new InvalidSecureChannelSequenceException("The sequence number is negative");
		}
		if (sequence < 0 || sequence > 0xFFFF) {
			log.warn("A secure channel could not be opened because the requested sequence number was too large: "+sequence);
			throw new InvalidSecureChannelSequenceException("The sequence number is too large");
		}
		if (hostChallenge.length != 8) {
			log.warn("A secure channel could not be opened because the host challenge was "+hostChallenge.length+" bytes long. It should have been 8 bytes");
			throw new InvalidHostChallengeException("The host challenge is not 8 bytes");
		}
		
		byteSequence = ByteArrayUtilities.byteify(String.format("%04X", sequence));
		
		// Reset our keys just in case there are attempts to open secure channels more than once
		sEncSessionKey = null;
		sMacSessionKey = null;
		dekSessionKey = null;
		sMacSessionKeyA = null;
		
		byte[] hostCryptogram = null;
		byte[] mac = null;
		try {
			byte[] cardChallenge = calculateCardChallenge(aid);
			
			hostCryptogram = calculateHostCryptogram(cardChallenge, hostChallenge);
			
			byte[] toBeMacced = ByteArrayUtilities.byteify("8482"
						+ ByteArrayUtilities.stringify_nospaces(new byte[] { securityLevel })
						+ "0010"
						+ ByteArrayUtilities.stringify_nospaces(hostCryptogram)
			);
			mac = calculateInitialCMac(toBeMacced, sequence);

			if (log.isDebugEnabled()) {
				log.debug("External authenticate components:\n  cardId=        "+ByteArrayUtilities.stringify_nospaces(cardId)
					+ "  cardChallenge= "+ByteArrayUtilities.stringify_nospaces(cardChallenge)
					+ "  hostCryptogram="+ByteArrayUtilities.stringify_nospaces(hostCryptogram)
					+ "  C-MAC=         "+ByteArrayUtilities.stringify_nospaces(mac));
			}
		}
		catch (NoExternalAuthenticateException e) {
			// If we reach this point then there is a big problem with how this class calculates
			log.error("generateExternalAuthenticate is in an inconsistent state for: "+getClass().getName());
		}
		
		byte[] apduHeader = new byte[4];
		apduHeader[0] = (byte)0x84;
		apduHeader[1] = (byte)0x82;
		apduHeader[2] = securityLevel;
		
		byte[] apduBody = new byte[17];
		apduBody[0] = 0x10;
		System.arraycopy(hostCryptogram, 0, apduBody, 1, hostCryptogram.length);
		System.arraycopy(mac, 0, apduBody, 1 + hostCryptogram.length, mac.length);
		
		CommandAPDU eaCommand = new CommandAPDU(apduHeader, apduBody);
		eaCommand.setExpectedStatus(new Byte((byte)0x90), new Byte((byte)0x00));
		
		return eaCommand;
	}
	
	public byte[] getChainIv() throws NoExternalAuthenticateException {
		if (chainIv == null) {
			log.warn("A chain IV was retrieved without a secure channel having been opened");
			throw new NoExternalAuthenticateException();
		}
		return chainIv;
	}
	
	public SCIKey getSMacSessionKey() throws SecureCryptoModuleException, SecureCryptoException, NoExternalAuthenticateException {
		if (byteSequence == null) {
			log.warn("An S-MAC session key was retrieved without a secure channel having been opened");
			throw new NoExternalAuthenticateException();
		}
		if (sMacSessionKey == null) {
			byte[] sessionDerivationData = ByteArrayUtilities.byteify(
					ByteArrayUtilities.stringify_nospaces(GPSCP02I55SecureChannel.CMAC_SESSION_CONSTANT) +
					ByteArrayUtilities.stringify_nospaces(byteSequence) +
					ByteArrayUtilities.stringify_nospaces(GPSCP02I55SecureChannel.SESSION_DERIVATION_PADDING)
			);
			sMacSessionKey = sci.generateDerivedKey(sessionDerivationData, sMacKey, CipherMode.CBC, GPSCP02I55SecureChannel.ZERO_IV);
		}
		return sMacSessionKey;
	}
	
	public SCIKey getSMacSessionKeyA() throws SecureCryptoModuleException, SecureCryptoException, NoExternalAuthenticateException {
		if (byteSequence == null) {
			log.warn("An S-MAC session key (A) was retrieved without a secure channel having been opened");
			throw new NoExternalAuthenticateException();
		}
		if (sMacSessionKeyA == null) {
			byte[] sessionDerivationData = ByteArrayUtilities.byteify(
					ByteArrayUtilities.stringify_nospaces(GPSCP02I55SecureChannel.CMAC_SESSION_CONSTANT) +
					ByteArrayUtilities.stringify_nospaces(byteSequence) +
					ByteArrayUtilities.stringify_nospaces(GPSCP02I55SecureChannel.SESSION_DERIVATION_PADDING)
			);
			System.arraycopy(sessionDerivationData, 0, sessionDerivationData, 8, 8);
			sMacSessionKeyA = sci.generateDerivedKey(sessionDerivationData, sMacKey, CipherMode.ECB, GPSCP02I55SecureChannel.ZERO_IV);
		}
		return sMacSessionKeyA;
	}

	public SCIKey getSEncSessionKey() throws SecureCryptoModuleException, SecureCryptoException, NoExternalAuthenticateException {
		if (byteSequence == null) {
			log.warn("An S-ENC session key was retrieved without a secure channel having been opened");
			throw new NoExternalAuthenticateException();
		}
		if (sEncSessionKey == null) {
			byte[] sessionDerivationData = ByteArrayUtilities.byteify(
					ByteArrayUtilities.stringify_nospaces(GPSCP02I55SecureChannel.ENC_SESSION_CONSTANT) +
					ByteArrayUtilities.stringify_nospaces(byteSequence) +
					ByteArrayUtilities.stringify_nospaces(GPSCP02I55SecureChannel.SESSION_DERIVATION_PADDING)
			);
			sEncSessionKey = sci.generateDerivedKey(sessionDerivationData, sEncKey, CipherMode.CBC, GPSCP02I55SecureChannel.ZERO_IV);
		}
		return sEncSessionKey;
	}
	
	public SCIKey getDekSessionKey() throws SecureCryptoModuleException, SecureCryptoException, NoExternalAuthenticateException {
		if (byteSequence == null) {
			log.warn("An S-DEK session key was retrieved without a secure channel having been opened");
			throw new NoExternalAuthenticateException();
		}
		if (dekSessionKey == null) {
			byte[] sessionDerivationData = ByteArrayUtilities.byteify(
					ByteArrayUtilities.stringify_nospaces(GPSCP02I55SecureChannel.DEK_SESSION_CONSTANT) +
					ByteArrayUtilities.stringify_nospaces(byteSequence) +
					ByteArrayUtilities.stringify_nospaces(GPSCP02I55SecureChannel.SESSION_DERIVATION_PADDING)
			);
			dekSessionKey = sci.generateDerivedKey(sessionDerivationData, dekKey, CipherMode.CBC, GPSCP02I55SecureChannel.ZERO_IV);
		}
		return dekSessionKey;
	}
	
	public byte[] encipherData(byte[] data) throws SecureCryptoModuleException, SecureCryptoException, NoExternalAuthenticateException {
		if (byteSequence == null) {
			log.warn("Data was to be enciphered without a secure channel having been opened");
			throw new NoExternalAuthenticateException();
		}
		byte[] enciphered = sci.cipherImage(data, EncDec.encrypt, getDekSessionKey(), CipherMode.ECB, null);
		return enciphered;
	}
	
	public byte[] encipherDesKey(SCIKey key) throws SecureCryptoModuleException, SecureCryptoException, NoExternalAuthenticateException, SCIKeyException {
		if (byteSequence == null) {
			log.warn("Data was to be enciphered without a secure channel having been opened");
			throw new NoExternalAuthenticateException();
		}
		// Describe the clear text fragment (the KEK) to be enciphered
		SCIFragOffset offset = new SCIFragOffset(0, SCIFragmentType.WHOLE);
		SCIFragmentSet fragSet = new SCIFragmentSet(key, offset);
		SCIFragmentSetArray sciFragSetArray = new SCIFragmentSetArray(fragSet);
		// Notice that because we are passing in an array of fragments to encipher, we pass in a byte array containing zeroes
		byte[] enciphered = sci.buildEncipher(new byte[key.getKeySize() / 8], getDekSessionKey(), CipherMode.ECB, null, sciFragSetArray);
		return enciphered;
	}

	
	/**
	 * The card challenge is generated by getting the 8 byte RMAC of the data
	 * Including the AID with a padding of 80 0000 added so that the data length (to
	 * here) is a multiple of 8
	 * @param aid the aid of the instance for which the secure channel is being opened
	 * @return the card challenge information (currently 12 hex digits)
	 * @throws SCIKeyException if there is a key exception in the SCI layer
	 * @throws SecureCryptoException if there is a problem in the SCI layer
	 * @throws SecureCryptoModuleException if there is an issue in the secure crypto module
	 * @throws NoExternalAuthenticateException if there was an error when generating the data
	 */
	private byte[] calculateCardChallenge(byte[] aid)
		throws SecureCryptoModuleException, SCIKeyException, SecureCryptoException, NoExternalAuthenticateException
	{
		// Find the rounded up length of the array
		byte[] paddedAid = new byte[(aid.length + 8) / 8 * 8];
		System.arraycopy(aid, 0, paddedAid, 0, aid.length);
		// And pad with an 80
		paddedAid[aid.length] = (byte)0x80;
		
		byte[] mac = retailMac(paddedAid);
		
		byte[] challenge = new byte[6];
		
		System.arraycopy(mac, 0, challenge, 0, challenge.length);
		
		return challenge;
	}
	
	/**
	 * The cryptogram is generated by taking the sequence number, the card challenge and
	 * the host challenge and getting the full 16 byte MAC.
	 * @param cardChallenge the card challenge previously calculated
	 * @param hostChallenge the host challenge for this session
	 * @return the host cryptogram
	 * @throws SecureCryptoModuleException if there is an issue with the secure crypto module
	 * @throws SCIKeyException if there is an issue with the key object
	 * @throws SecureCryptoException if there is an issue in the SCI layer
	 * @throws NoExternalAuthenticateException if there was an error when generating the data
	 */
	private byte[] calculateHostCryptogram(byte[] cardChallenge, byte[] hostChallenge)
		throws SecureCryptoModuleException, SCIKeyException, SecureCryptoException, NoExternalAuthenticateException
	{
		byte[] concatenated = new byte[2 + hostChallenge.length + cardChallenge.length];
		System.arraycopy(byteSequence, 0, concatenated, 0, 2);
		System.arraycopy(cardChallenge, 0, concatenated, 2, cardChallenge.length);
		System.arraycopy(hostChallenge, 0, concatenated, 2 + cardChallenge.length, hostChallenge.length);
		
		byte[] toBeMacced = pad80(concatenated, 0, concatenated.length);
		return fullMac(getSEncSessionKey(), toBeMacced);
	}

	/**
	 * Calculate the C-MAC for an existing APDU. The APDU should have been built with the
	 * same data, except the C-MAC.
	 * Note that the chaining initial vector is set as a side-effect of calling this function.
	 * @param insecureApdu the incomplete APDU
	 * @param sequence the sequence number of this operation
	 * @return the calculated C-MAC
	 * @throws SecureCryptoModuleException if there is an issue in the secure crypto module
	 * @throws SCIKeyException if there is a problem with a key
	 * @throws SecureCryptoException if there was a problem in the SCI layer
	 * @throws NoExternalAuthenticateException if there was an error when generating the data
	 */
	private byte[] calculateInitialCMac(byte[] insecureApdu, int sequence)
		throws SecureCryptoModuleException, SCIKeyException, SecureCryptoException, NoExternalAuthenticateException
	{
		byte[] toBeMacced = pad80(insecureApdu, 0, insecureApdu.length);
		
		chainIv = retailMac(toBeMacced);
		
		return chainIv;
	}
	
	public byte[] retailMac(byte[] toBeMacced)
		throws SCIKeyException, SecureCryptoException, SecureCryptoModuleException, NoExternalAuthenticateException
	{
		Capability capability = sci.getCapability(Function.BUILD_HASH);
		
		byte[] mac = null;
		
		if (capability.isSupported(retailMac)) {
			SCIHashParams scihp = new SCIHashParams(retailMac, getSMacSessionKey());
			
			mac = sci.buildHash(toBeMacced, scihp);
			return mac;
		}
		if (toBeMacced.length == 0 || toBeMacced.length % 8 != 0) {
			throw new SecureCryptoException("Data to be MACed is not a non-zero multiple of 8 bytes ("+toBeMacced.length+" bytes)");
		}

		// Split off the last block, which is handled with the full triple-DES key
		byte[] singleDesBlocks = new byte[toBeMacced.length - 8];
		byte[] tripleDesBlock  = new byte[8];
		System.arraycopy(toBeMacced, 0, singleDesBlocks, 0, singleDesBlocks.length);
		System.arraycopy(toBeMacced, singleDesBlocks.length, tripleDesBlock, 0, tripleDesBlock.length);

		SCIHashParams scihp = new SCIHashParams(wholesaleMac, getSMacSessionKeyA());
		mac = sci.buildHash(singleDesBlocks, scihp);
		// We now need to triple-encrypt that mac with the remaining eight bytes of data
		byte[] finalMac = sci.cipherImage(tripleDesBlock, EncDec.encrypt, getSMacSessionKey(), CipherMode.CBC, mac);
		return finalMac;
	}
}
