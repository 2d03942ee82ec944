package net.cytelin.affina.globalplatform.card;

import com.evvalio.sds.translator.apdu.CommandAPDU;
import com.evvalio.sds.translator.apdu.Exception.MalformedAPDUException;
import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.EncDec;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.SecureCryptoModuleException;
import com.evvalio.securecrypto.generickeyvalue.SCIFragOffset;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSet;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSetArray;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentType;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.securecrypto.generickeyvalue.SCIKeyException;
import com.evvalio.standardinfrastructure.security.AffinaSCI;
import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;

import net.cytelin.affina.globalplatform.securechannel.GPSCP02I55SecureChannel;

import org.apache.log4j.Logger;

/**
 * <p>
 * A card whose S-ENC, S-MAC and DEK card keys are derived from the
 * card ID and the supplied master keys. The session keys are derived
 * from these card keys and the secure channel sequence number.
 * </p>
 */
public class CPG204Derivation extends GPCard {
	/**
	 * The logger.
	 */
	private static Logger log = Logger
			.getLogger(TlsNsamE3Derivation.class);
	
	
	private static final byte[] ENC_CARD_CONSTANT_1 = {(byte)0xf0, 0x01};
	private static final byte[] MAC_CARD_CONSTANT_1 = {(byte)0xf0, 0x02};
	private static final byte[] DEK_CARD_CONSTANT_1 = {(byte)0xf0, 0x03};

	private static final byte[] ENC_CARD_CONSTANT_2 = {0x0f, 0x01};
	private static final byte[] MAC_CARD_CONSTANT_2 = {0x0f, 0x02};
	private static final byte[] DEK_CARD_CONSTANT_2 = {0x0f, 0x03};

	/**
	 * The Affina Secure Crypto Internface.
	 */
	private AffinaSCI sci;
	
	/**
	 * The CS-ENC card key.
	 */
	private SCIKey sEncKey;
	/**
	 * The CS-MAC card key.
	 */
	private SCIKey sMacKey;
	/**
	 * The DEK card key.
	 */
	private SCIKey dekKey;
	
	/**
	 * The CS-ENC session key, or null if not
	 * yet generated.
	 */
	private SCIKey sEncSessionKey;
	/**
	 * The CS-MAC session key, or null if not
	 * yet generated.
	 */
	private SCIKey sMacSessionKey;
	/**
	 * The DEK session key, or null if not
	 * yet generated.
	 */
	private SCIKey dekSessionKey;

	/**
	 * The chain IV, set to the initial C-MAC
	 * when an EXTERNAL AUTHENTICATE APDU is
	 * generated, otherwise null.
	 */
	private byte[] chainIv;

	/**
	 * The two-byte initial secure channel
	 * sequence number associated with the
	 * current secure channel session as
	 * a byte sequence, if the secure
	 * channel has been opened, otherwise
	 * null.
	 */
	private byte[] byteSequence;
		
	
	/**
	 * Creates a new parrticipant ready for creating <i>EXTERNAL
	 * AUTHENTICATE</i> <code>CommandAPDU</code>s with the
	 * parameters given, using the supplied master key.
	 * @param	masterKey	
	 * 				The key to be used to derive the S-ENC, S-MAC
	 * 				and DEK card keys.
	 * @param	cardId
	 * 				The six-byte card ID for the GlobalPlatform
	 * 				card from which these keys were derived.			
	 */
	public CPG204Derivation(
			SCIKey masterKey,
			byte[] cardId)
	throws	InvalidCardException, 
				SecureCryptoModuleException, 
				SecureCryptoException {
		// Set the card ID.
		super(cardId);
		
		// Verify that the card ID has the correct length.
		if (cardId.length != 6) {
			log.warn("Supplied card id was " + cardId.length + 
					" bytes (expected 8)");
			throw new InvalidCardException (
					"Supplied card id not 8 bytes");
		}
		// The guard avoids building the hex string when debug logging is off.
		if (log.isDebugEnabled()) {
			log.debug("TLS card created for card ID=" + 
					ByteArrayUtilities.stringify_nospaces(cardId));
		}
		
		// Create the AffinaSCI.
		sci = new AffinaSCI();
		
		// Create the sixteen-byte derivation data, holding the
		// card ID once in each eight-byte block; it is reused
		// for all derived keys.
		byte derivationData[] = new byte[16];
		// The card ID fills bytes 0-5 and 8-13 and is never overwritten. Bytes 6-7 and 14-15 are
		// the holders that each key's constants replace, so for S-ENC the data is cardId || F0 01
		// || cardId || 0F 01. This layout relies on the six-byte check above.
		System.arraycopy(cardId, 0, derivationData, 0, cardId.length); 
		System.arraycopy(cardId, 0, derivationData, 8, cardId.length); 
		
		// Insert the "first block" constants into the holders.
		System.arraycopy(ENC_CARD_CONSTANT_1, 0, derivationData, 6, 
					ENC_CARD_CONSTANT_1.length);
		// Insert the "second block" constants into the holders.
		System.arraycopy(ENC_CARD_CONSTANT_2, 0, derivationData, 14, 
					ENC_CARD_CONSTANT_2.length);

		// S-ENC must be derived before the MAC constants are copied in, because all three keys
		// share one array.
		sEncKey = sci.generateDerivedKey(
				derivationData, 
				masterKey,
				CipherMode.ECB, 
				GPSCP02I55SecureChannel.ZERO_IV);
		
		// Insert the "first block" constants into the holders.
		System.arraycopy(MAC_CARD_CONSTANT_1, 0, derivationData, 6, 
					MAC_CARD_CONSTANT_1.length);
		// Insert the "second block" constants into the holders.
		System.arraycopy(MAC_CARD_CONSTANT_2, 0, derivationData, 14, 
					MAC_CARD_CONSTANT_2.length);
		
		sMacKey = sci.generateDerivedKey(
				derivationData, 
				masterKey,
				CipherMode.ECB, 
				GPSCP02I55SecureChannel.ZERO_IV);
		
		// Insert the "first block" constants into the holders.
		System.arraycopy(DEK_CARD_CONSTANT_1, 0, derivationData, 6, 
					DEK_CARD_CONSTANT_1.length);
		// Insert the "second block" constants into the holders.
		System.arraycopy(DEK_CARD_CONSTANT_2, 0, derivationData, 14, 
					DEK_CARD_CONSTANT_2.length);
		
		dekKey = sci.generateDerivedKey(
				derivationData, 
				masterKey,
				CipherMode.ECB, 
				GPSCP02I55SecureChannel.ZERO_IV);

	}
	
	/**
	 * Creates a new parrticipant ready for creating <i>EXTERNAL
	 * AUTHENTICATE</i> <code>CommandAPDU</code>s with the
	 * parameters given, using the supplied master keys.
	 * @param	sEncMasterKey	
	 * 				The CS-ENC key to be used to derive S-ENC card
	 * 				keys.
	 * @param	sMacMasterKey	
	 * 				The CS-MAC key to be used to derive S-MAC card
	 * 				keys.
	 * @param	dekMasterKey	
	 * 				The DEK key to be used to derive DEK card
	 * 				keys.
	 * @param	cardId
	 * 				The six-byte card ID for the GlobalPlatform
	 * 				card from which these keys were derived.			
	 */
	public CPG204Derivation(
			SCIKey sEncMasterKey,
			SCIKey sMacMasterKey,
			SCIKey dekMasterKey,
			byte[] cardId)
	throws	InvalidCardException, 
				SecureCryptoModuleException, 
				SecureCryptoException {
		// Set the card ID.
		super(cardId);
		
		// Verify that the card ID has the correct length.
		if (cardId.length != 6) {
			log.warn("Supplied card id was " + cardId.length + 
					" bytes (expected 8)");
			throw new InvalidCardException (
					"Supplied card id not 8 bytes");
		}
		if (log.isDebugEnabled()) {
			log.debug("TLS card created for card ID=" + 
					ByteArrayUtilities.stringify_nospaces(cardId));
		}
		
		// Create the AffinaSCI.
		sci = new AffinaSCI();
		
		// Create the sixteen-byte derivation data, holding the
		// card ID once in each eight-byte block; it is reused
		// for all derived keys.
		byte derivationData[] = new byte[16];
		// The card ID fills bytes 0-5 and 8-13. Only the holders at 6-7 and 14-15 change between
		// keys, so each key's data is cardId || constant 1 || cardId || constant 2.
		System.arraycopy(cardId, 0, derivationData, 0, cardId.length); 
		System.arraycopy(cardId, 0, derivationData, 8, cardId.length); 
		
		// Insert the "first block" constants into the holders.
		System.arraycopy(ENC_CARD_CONSTANT_1, 0, derivationData, 6, 
					ENC_CARD_CONSTANT_1.length);
		// Insert the "second block" constants into the holders.
		System.arraycopy(ENC_CARD_CONSTANT_2, 0, derivationData, 14, 
					ENC_CARD_CONSTANT_2.length);

		// Derive S-ENC before the MAC constants overwrite the holders. The array is shared by all
		// three derivations.
		sEncKey = sci.generateDerivedKey(
				derivationData, 
				sEncMasterKey,
				CipherMode.ECB, 
				GPSCP02I55SecureChannel.ZERO_IV);
		
		// Insert the "first block" constants into the holders.
		System.arraycopy(MAC_CARD_CONSTANT_1, 0, derivationData, 6, 
					MAC_CARD_CONSTANT_1.length);
		// Insert the "second block" constants into the holders.
		System.arraycopy(MAC_CARD_CONSTANT_2, 0, derivationData, 14, 
					MAC_CARD_CONSTANT_2.length);
		
		sMacKey = sci.generateDerivedKey(
				derivationData, 
				sMacMasterKey,
				CipherMode.ECB, 
				GPSCP02I55SecureChannel.ZERO_IV);
		
		// Insert the "first block" constants into the holders.
		System.arraycopy(DEK_CARD_CONSTANT_1, 0, derivationData, 6, 
					DEK_CARD_CONSTANT_1.length);
		// Insert the "second block" constants into the holders.
		System.arraycopy(DEK_CARD_CONSTANT_2, 0, derivationData, 14, 
					DEK_CARD_CONSTANT_2.length);
		
		dekKey = sci.generateDerivedKey(
				derivationData, 
				dekMasterKey,
				CipherMode.ECB, 
				GPSCP02I55SecureChannel.ZERO_IV);

	}
		
	/* (non-Javadoc)
	 * @see net.cytelin.affina.globalplatform.card.GPCard#generateExternalAuthenticate(byte[], int, byte, byte[])
	 */
	@Override
	public CommandAPDU generateExternalAuthenticate(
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
			SecureCryptoException {
		
		// Verify that the sequence is in the valid range.
		if (sequence < 0) {
			log.warn("A secure channel could not be opened because " +
					"the requested sequence number was negative: " +
					sequence);
			throw new InvalidSecureChannelSequenceException (
					"The sequence number is negative");
		}
		if ((sequence < 0) || (sequence > 65535)) {
			log.warn("A secure channel could not be opened because " +
					"the requested sequence number was too large: " +
					sequence);
			throw new InvalidSecureChannelSequenceException (
					"The sequence number is too large");
		}
		
		// Verify that the host challenge is 8 bytes long.
		if (hostChallenge.length != 8) {
			log.warn("A secure channel could not be opened because " +
					"the host challenge was " + hostChallenge.length + 
					" bytes long. It should have been 8 bytes");
			throw new InvalidHostChallengeException (
					"The host challenge is not 8 bytes");
		}

		// Only 0..65535 reaches this point, so "%04X" always gives four hex digits and the result
		// is two bytes. For example, sequence 10 becomes "000A", which is {0x00, 0x0A}. This must
		// be set before the cryptogram is calculated, because the session key getters throw while
		// it is null.
		byteSequence = ByteArrayUtilities.byteify(
				String.format("%04X", sequence));
		// Clearing the cached session keys forces them to be derived again from the new sequence.
		// Without this, a second EXTERNAL AUTHENTICATE would reuse the previous session's keys.
		sEncSessionKey = null;
		sMacSessionKey = null;
		dekSessionKey = null;

		byte[] hostCryptogram = null;
		byte[] mac = null;

		try {
			hostCryptogram = calculateHostCryptogram(
					calculateCardChallenge(aid),
					hostChallenge);
			
			// The MACed data is the header 84 82 <securityLevel> 00, then Lc 10, then the host
			// cryptogram. It must match the header and body built below byte for byte.
			byte[] toBeMacced = ByteArrayUtilities.byteify(
					"8482" + 
					ByteArrayUtilities.stringify_nospaces(
							new byte[] {securityLevel}) +
					"0010" +
					ByteArrayUtilities.stringify_nospaces(hostCryptogram));
			
			mac = calculateInitialCMac(toBeMacced, sequence);			
		} catch (NoExternalAuthenticateException e) {
			// Not expected, as the sequence has just been set.
			log.error("generateExternalAuthenticate is in an " +
					"inconsistent state for: " + 
					this.getClass().getName());
		}

		// P2, the fourth byte, keeps its default of zero. This matches the 00 in the MACed data
		// above.
		byte[] apduHeader = new byte[4];
		apduHeader[0] = (byte)0x84;
		apduHeader[1] = (byte)0x82;
		apduHeader[2] = securityLevel;
		
		// Lc, followed by the host cryptogram and the MAC.
		byte[] apduBody = new byte[17];
		// Lc is 0x10, sixteen bytes: the host cryptogram followed by the MAC. Together they must
		// fill exactly 16 bytes, or the copies below run past the array or leave trailing zeros.
		apduBody[0] = 0x10;
		System.arraycopy(hostCryptogram, 0, apduBody, 
				1, hostCryptogram.length); 
		System.arraycopy(mac, 0, apduBody, 
				hostCryptogram.length + 1, mac.length); 

		CommandAPDU eaCommand = new CommandAPDU(apduHeader, apduBody);
		eaCommand.setExpectedStatus(
				new Byte((byte)0x90), new Byte((byte)0x00));
		return eaCommand;
	}
	
	/* (non-Javadoc)
	 * @see net.cytelin.affina.globalplatform.card.GPCard#getChainIv()
	 */
	@Override
	public byte[] getChainIv() throws NoExternalAuthenticateException {
		// Null until the first EXTERNAL AUTHENTICATE. A later one does not clear it but replaces
		// it once its C-MAC is computed.
		if (chainIv == null) {
			log.warn("A chain IV was retrieved without a " +
					"secure channel having been opened");
			throw new NoExternalAuthenticateException();
		}
		return chainIv;
	}

	/* (non-Javadoc)
	 * @see net.cytelin.affina.globalplatform.card.GPCard#getSMacSessionKey()
	 */
	@Override
	public SCIKey getSMacSessionKey() 
	throws 
			SecureCryptoModuleException, 
			SecureCryptoException, 
			NoExternalAuthenticateException {
		
		// Opening the channel sets byteSequence, and every session key getter checks it first.
		if (byteSequence == null) {
			log.warn("An S-MAC session key was retrieved without a " +
					"secure channel having been opened");
			throw new NoExternalAuthenticateException();			
		}
		
		// Derived on first use and cached until the next EXTERNAL AUTHENTICATE clears it. The data
		// is the C-MAC session constant, the two sequence bytes and the padding, enciphered in CBC
		// mode with a zero IV under the S-MAC card key.
		if (sMacSessionKey == null) {
			byte[] sessionDerivationData = ByteArrayUtilities.byteify(
					ByteArrayUtilities.stringify_nospaces(
							GPSCP02I55SecureChannel.CMAC_SESSION_CONSTANT) + 
					ByteArrayUtilities.stringify_nospaces(byteSequence) +
					ByteArrayUtilities.stringify_nospaces(
							GPSCP02I55SecureChannel.SESSION_DERIVATION_PADDING));
			
			sMacSessionKey = sci.generateDerivedKey(
					sessionDerivationData,
					sMacKey, 
					CipherMode.CBC, 
					GPSCP02I55SecureChannel.ZERO_IV);
		}
		return sMacSessionKey;
	}

	/* (non-Javadoc)
	 * @see net.cytelin.affina.globalplatform.card.GPCard#getSEncSessionKey()
	 */
	@Override
	public SCIKey getSEncSessionKey() 
	throws 
			SecureCryptoModuleException, 
			SecureCryptoException, 
			NoExternalAuthenticateException {
		
		if (byteSequence == null) {
			log.warn("An S-ENC session key was retrieved without a " +
					"secure channel having been opened");
			throw new NoExternalAuthenticateException();			
		}
		
		// Derived lazily like the S-MAC session key, from the ENC session constant and the S-ENC
		// card key.
		if (sEncSessionKey == null) {
			byte[] sessionDerivationData = ByteArrayUtilities.byteify(
					ByteArrayUtilities.stringify_nospaces(
							GPSCP02I55SecureChannel.ENC_SESSION_CONSTANT) + 
					ByteArrayUtilities.stringify_nospaces(byteSequence) +
					ByteArrayUtilities.stringify_nospaces(
							GPSCP02I55SecureChannel.SESSION_DERIVATION_PADDING));
			
			sEncSessionKey = sci.generateDerivedKey(
					sessionDerivationData,
					sEncKey, 
					CipherMode.CBC, 
					GPSCP02I55SecureChannel.ZERO_IV);
		}
		return sEncSessionKey;
	}

	/* (non-Javadoc)
	 * @see net.cytelin.affina.globalplatform.card.GPCard#getDekSessionKey()
	 */
	@Override
	public SCIKey getDekSessionKey() 
	throws 
			SecureCryptoModuleException, 
			SecureCryptoException, 
			NoExternalAuthenticateException {
		
		if (byteSequence == null) {
			log.warn("An S-DEK session key was retrieved without a " +
					"secure channel having been opened");
			throw new NoExternalAuthenticateException();			
		}
		
		// Derived lazily like the S-MAC session key, from the DEK session constant and the DEK
		// card key.
		if (dekSessionKey == null) {
			byte[] sessionDerivationData = ByteArrayUtilities.byteify(
					ByteArrayUtilities.stringify_nospaces(
							GPSCP02I55SecureChannel.DEK_SESSION_CONSTANT) + 
					ByteArrayUtilities.stringify_nospaces(byteSequence) +
					ByteArrayUtilities.stringify_nospaces(
							GPSCP02I55SecureChannel.SESSION_DERIVATION_PADDING));
			
			dekSessionKey = sci.generateDerivedKey(
					sessionDerivationData,
					dekKey, 
					CipherMode.CBC, 
					GPSCP02I55SecureChannel.ZERO_IV);
		}
		return dekSessionKey;
	}


	/* (non-Javadoc)
	 * @see net.cytelin.affina.globalplatform.card.GPCard#encipherData(byte[])
	 */
	@Override
	public byte[] encipherData(byte[] data) 
	throws 
			SecureCryptoModuleException, 
			SecureCryptoException, 
			NoExternalAuthenticateException {

		if (byteSequence == null) {
			log.warn("Data was to be enciphered without a " +
					"secure channel having been opened");
			throw new NoExternalAuthenticateException();
		}
		
		// Enciphered in ECB mode under the DEK session key, so no IV is passed and each block is
		// enciphered on its own.
		byte[] enciphered = sci.cipherImage(
				data, EncDec.encrypt, getDekSessionKey(), CipherMode.ECB, null);
		return enciphered;
		
	}
	
	/* (non-Javadoc)
	 * @see net.cytelin.affina.globalplatform.card.GPCard#encipherDesKey(SCIKey key)
	 */
	@Override
	public byte[] encipherDesKey(SCIKey key) 
	throws 
			SecureCryptoModuleException, 
			SecureCryptoException, 
			SCIKeyException, 
			NoExternalAuthenticateException {

		if (byteSequence == null) {
			log.warn("Data was to be enciphered without a " +
					"secure channel having been opened");
			throw new NoExternalAuthenticateException();
		}

		SCIFragOffset offset = new SCIFragOffset(0, SCIFragmentType.WHOLE);
		SCIFragmentSet fragSet = new SCIFragmentSet(key, offset);
		SCIFragmentSetArray sciFragSetArray = new SCIFragmentSetArray(fragSet);
		// getKeySize is divided by eight to size the buffer, so 128 gives 16 bytes. The fragment
		// set places the whole key at offset 0 of that buffer.
		byte[] enciphered = sci.buildEncipher(
				new byte[key.getKeySize() / 8], // A buffer the size of the key.
				getDekSessionKey(), // The key.
				CipherMode.ECB, // The mode.
				null, // The IV.
				sciFragSetArray);
		return enciphered;
	}


	/**
	 * Calculates the card challenge as the RETAIL-MAC of the
	 * padded AID that has been supplied.
	 * 
	 * @param aid	
	 * 			The AID in the form of a byte array with 
	 * 			one byte per byte of AID.
	 * @return
	 * 			The left-most six bytes of the RETAIL-MAC,
	 * 			representing the card challenge.
	 * @throws SecureCryptoModuleException
	 * 			Failed in the crypto module.
	 * @throws SCIKeyException
	 * 			Failed in the crypto module.
	 * @throws SecureCryptoException
	 * 			Unsupported algorithm.
	 * @throws NoExternalAuthenticateException 
	 * 			The <i>EXTERNAL AUTHENTICATE</i> has not been created
	 * 			yet.
	 */
	private byte[] calculateCardChallenge(
			byte[] aid) 
	throws 
			SecureCryptoModuleException, 
			SCIKeyException, 
			SecureCryptoException, 
			NoExternalAuthenticateException {
		
		// Rounds up to the next multiple of eight while always leaving room for the 0x80 marker. A
		// 7-byte AID pads to 8, an 8-byte AID to 16, and an empty AID to the single block 80 00 00
		// 00 00 00 00 00.
		byte[] paddedAid = new byte[(aid.length + 8) / 8 * 8];
		System.arraycopy(aid, 0, paddedAid, 0, aid.length);
		paddedAid[aid.length] = (byte)0x80;
		
		// Uses the S-MAC session key, so byteSequence must already hold the current sequence.
		byte[] mac = retailMac(this.getSMacSessionKey(), paddedAid);
		
		// Select the left-most six bytes of the mac to return
		// as the card challenge ...
		byte[] challenge = new byte[6];
		// Only the first six bytes of the MAC are used, matching the six bytes reserved for the
		// card challenge in the host cryptogram data.
		System.arraycopy(mac, 0, challenge, 0, challenge.length);
		return challenge;
	}
	
	
	/**
	 * Calculates the host cryptogram over the sequence number, the
	 * card challenge and the host challenge that have been supplied.
	 * 
	 * @param cardChallenge
	 * 			The MAC of the card AID, as 6 bytes.
	 * @param hostChallenge
	 * 			The host random, as 8 bytes.
	 * @return
	 * 			The host cryptogram, as an eight-byte byte array.
	 * @throws SecureCryptoModuleException
	 * 			Failed in the crypto module.
	 * @throws SCIKeyException
	 * 			Failed in the crypto module.
	 * @throws SecureCryptoException
	 * 			Unsupported algorithm.
	 * @throws NoExternalAuthenticateException 
	 * 			The <i>EXTERNAL AUTHENTICATE</i> has not been created
	 * 			yet.
	 */
	private byte[] calculateHostCryptogram(
			byte[] cardChallenge,  
			byte[] hostChallenge) 
	throws 
			SecureCryptoModuleException, 
			SCIKeyException, 
			SecureCryptoException, 
			NoExternalAuthenticateException {

		// Sequence (2) || card challenge (6) || host challenge (8) makes 16 bytes before padding.
		byte[] concatenated = new byte[2 + 
		                               hostChallenge.length + 
		                               cardChallenge.length];
		// Copies exactly two bytes, which is always the length of byteSequence because the
		// sequence is limited to 0..65535.
		System.arraycopy(byteSequence, 0, concatenated, 
				0, 2);
		System.arraycopy(cardChallenge, 0, concatenated, 
				2, cardChallenge.length);
		System.arraycopy(hostChallenge, 0, concatenated, 
				2 + cardChallenge.length, hostChallenge.length);
		byte[] toBeMacced = pad80(
				concatenated, 
				0, 
				concatenated.length);
		// The host cryptogram uses the S-ENC session key, whereas the card challenge and the C-MAC
		// use S-MAC.
		return fullMac(this.getSEncSessionKey(), toBeMacced);
	}
	
	
	/**
	 * Calculates the initial C-MAC over the padded
	 * <i>EXTERNAL AUTHENTICATE</i> and stores it as the chain IV.
	 * 
	 * @param insecureApdu
	 * 			The <i>EXTERNAL AUTHENTICATE</i> without the 
	 * 			MAC on the end.
	 * @param sequence
	 * 			The secure channel sequence number.
	 * @return
	 * 			The initial C-MAC.
	 * @throws SecureCryptoModuleException
	 * 			Failed in the crypto module.
	 * @throws SCIKeyException
	 * 			Failed in the crypto module.
	 * @throws SecureCryptoException
	 * 			Unsupported algorithm.
	 * @throws NoExternalAuthenticateException 
	 * 			The <i>EXTERNAL AUTHENTICATE</i> has not been created
	 * 			yet.
	 */
	private byte[] calculateInitialCMac(
			byte[] insecureApdu,
			int sequence) 
	throws 
			SecureCryptoModuleException, 
			SCIKeyException, 
			SecureCryptoException, 
			NoExternalAuthenticateException {
		
		byte[] toBeMacced = pad80(
				insecureApdu, 
				0, 
				insecureApdu.length);
		// Kept as the chain IV, so getChainIv throws until an EXTERNAL AUTHENTICATE has been
		// generated.
		this.chainIv = retailMac(getSMacSessionKey(), toBeMacced);
		return this.chainIv;
	}

	/* (non-Javadoc)
	 * @see net.cytelin.affina.globalplatform.card.GPCard#retailMac(byte[])
	 */
	@Override
	public byte[] retailMac(byte[] toBeMacced) 
	throws SCIKeyException, 
			SecureCryptoException,
			SecureCryptoModuleException,
			NoExternalAuthenticateException 	{

		// Uses the S-MAC session key, so this throws NoExternalAuthenticateException until a
		// secure channel has been opened.
		return retailMac(getSMacSessionKey(), toBeMacced);		
	}

}
