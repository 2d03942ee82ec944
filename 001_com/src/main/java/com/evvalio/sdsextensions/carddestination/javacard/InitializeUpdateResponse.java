/*
 * Parses the fixed 28-byte Initialize Update response of a Java Card into typed fields used to set
 * up the secure channel. The constructor checks the length, then slices the buffer at fixed
 * offsets into ten bytes of key diversification data, one key set version byte, one key index
 * byte, an eight-byte card random and an eight-byte card cryptogram. Each multi-byte slice is
 * copied into its own array and wrapped in JavaCardIdentificationData, JavaCardRandomChallenge or
 * JavaCardCryptogram. The getters only read the fields, which nothing changes after construction.
 */
package com.evvalio.sdsextensions.carddestination.javacard;

import com.evvalio.sds.deliverypackage.exception.CardTerminalException;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.io.Serializable;

public class InitializeUpdateResponse implements Serializable
{
	// InitializeUppdate yaniti 28 byte'dan olusur.
	public static final int INITIALIZE_UPDATE_RESPONSE_LEN = 28;
	
	// Offsets of the fields in the 28 byte Initialize Update response.
	private static final int CARDID_OFFSET         = 0;
	/**
	 * The card id takes bytes 0 to 9, so the two single-byte fields sit at 10 and 11. The random
	 * spans 12 to 19 and the cryptogram 20 to 27, which ends exactly at the 28-byte length.
	 */
	private static final int KEYSETVERSION_OFFSET  = 10;
	private static final int KEYINDEX_OFFSET       = 11;
	private static final int RANDOM_OFFSET         = 12;
	private static final int CRYPTOGRAM_OFFSET     = 20;
    private static final int RN_LEN                 = 8; 
    private static final int CRYPTOGRAM_LEN         = 8;

    private JavaCardIdentificationData    m_keyDiversificationData = null;
    private byte                          m_keySetVersion;
    private byte                          m_keyIndex;
    private JavaCardRandomChallenge       m_cardRandom = null;
    private JavaCardCryptogram            m_cardCryptogram = null;

    
	/**
	 * A null array fails at the length check with NullPointerException, and any length other than
	 * 28 is rejected before anything is copied.
	 */
	public InitializeUpdateResponse(byte[] initializeUpdateResponse, String expectedCardId, int platformType) throws CardTerminalException
	{
		if (initializeUpdateResponse.length != INITIALIZE_UPDATE_RESPONSE_LEN)
    		throw new IllegalArgumentException("Invalid Initialize Update Response Length.");
    
		// The first 10 bytes of the response hold the card's key diversification data.
    	// It is not checked against the expected card id.
    	byte[] cardKeyDiversificationData = new byte[JavaCardIdentificationData.CARD_ID_LENGTH];
    	// Bytes 0 to 9 of the response become the identification data, which splits them into its
    	// own sub-fields.
    	System.arraycopy(initializeUpdateResponse, CARDID_OFFSET, cardKeyDiversificationData, 0, JavaCardIdentificationData.CARD_ID_LENGTH);
    	if (platformType == 2) { // card id cikarirken Galactic 2.1(4 bytedan) dolayi aradan 2 bytes atliyoruz.
    		byte[] cardKeyDiversificationDataForGalactic = new byte[cardKeyDiversificationData.length - 2];
    		System.arraycopy(cardKeyDiversificationData, 2, cardKeyDiversificationDataForGalactic, 0, cardKeyDiversificationData.length -2);
    		expectedCardId.substring(4);
    		Message.trace("--> InitializeUpdateResponse Exception not thrown");
    	}
    	else {
			Message.trace("--> InitializeUpdateResponse else Exception not thrown");

    	}

    	m_keyDiversificationData   = new JavaCardIdentificationData(cardKeyDiversificationData);                // Card id
    	m_keySetVersion            = initializeUpdateResponse[KEYSETVERSION_OFFSET];
    	m_keyIndex                 = initializeUpdateResponse[KEYINDEX_OFFSET];

    	// Rc
    	byte[] cardRandom = new byte[RN_LEN];
    	System.arraycopy(initializeUpdateResponse, RANDOM_OFFSET, cardRandom, 0, RN_LEN);
    	// Built with an explicit value, so getRandomChallenge on this object returns these card
    	// bytes rather than generating new ones.
    	m_cardRandom               = new JavaCardRandomChallenge(cardRandom);
    	
    	// Card cryptogram
    	byte[] cardCryptogram      = new byte[CRYPTOGRAM_LEN];
    	System.arraycopy(initializeUpdateResponse, CRYPTOGRAM_OFFSET, cardCryptogram, 0, CRYPTOGRAM_LEN);
    	m_cardCryptogram           = new JavaCardCryptogram(cardCryptogram);
	}

	public JavaCardIdentificationData getKeyDiversificationData()
	{
		return m_keyDiversificationData;
	}
	
	public byte getKeySetVersion() {
		return m_keySetVersion;
	}
	
	public byte getKeyIndex() {
		return m_keyIndex;
	}
	
	public JavaCardRandomChallenge getCardRandom() {
		return m_cardRandom;
	}
	
	public JavaCardCryptogram getCardCryptogram() {
		return m_cardCryptogram;
	}
}
