/*
 * Holds the ten-byte card id returned in an Initialize Update response and splits it into four
 * fixed sub-fields. The constructor copies the whole id and each slice into new arrays, so later
 * changes to the caller's array do not affect this object. The getters, however, hand out those
 * internal arrays directly.
 */
package com.evvalio.sdsextensions.carddestination.javacard;

import java.io.Serializable;

public class JavaCardIdentificationData implements Serializable
{
	public static final int CARD_ID_LENGTH = 10;
    /**
     * ID_LEN sizes the three two-byte fields, and SN_LEN sizes the four-byte serial number.
     */
    private static final int ID_LEN = 0x02;
    private static final int SN_LEN = 0x04;

    private static final int BEGINNING = 0x00;

    // Se identification data OFFSET         
    private static final int LASTAID_OFFSET         = BEGINNING + 0x00;
    /**
     * Each offset is the previous one plus that field's length. This gives last AID bytes at 0-1,
     * fabrication data at 2-3, serial number at 4-7 and batch id at 8-9, ending exactly at
     * CARD_ID_LENGTH.
     */
    private static final int IC_FAB_OFFSET          = LASTAID_OFFSET + ID_LEN;
    private static final int IC_SN_OFFSET           = IC_FAB_OFFSET + ID_LEN;
    private static final int IC_BATCHID_OFFSET      = IC_SN_OFFSET + SN_LEN;

    private byte[] m_keyDiversificationData = null;
	private byte[] m_lastAIDBytes           = null;
	private byte[] m_icFabricationData      = null;
	private byte[] m_icSerialNumber         = null;
	private byte[] m_icBatchIdentifier      = null;

	
	public JavaCardIdentificationData(byte[] keyDiversificationData)
	{
		// Requiring exactly ten bytes means the four slices below cannot read past the end; a null
		// array throws NullPointerException here.
		if (keyDiversificationData.length != CARD_ID_LENGTH)
			throw new IllegalArgumentException("Invalid key diversification data length.");
		
		m_keyDiversificationData = new byte[CARD_ID_LENGTH];
		System.arraycopy(keyDiversificationData, 0, m_keyDiversificationData, 0, CARD_ID_LENGTH);

		// CardID is composed of the following fields:
		m_lastAIDBytes           = new byte[ID_LEN];
		m_icFabricationData      = new byte[ID_LEN];
		m_icSerialNumber         = new byte[SN_LEN];
		m_icBatchIdentifier      = new byte[ID_LEN];
		
		System.arraycopy(keyDiversificationData, LASTAID_OFFSET, m_lastAIDBytes, 0, ID_LEN);
		System.arraycopy(keyDiversificationData, IC_FAB_OFFSET, m_icFabricationData, 0, ID_LEN);
		System.arraycopy(keyDiversificationData, IC_SN_OFFSET,  m_icSerialNumber, 0, SN_LEN);
		System.arraycopy(keyDiversificationData, IC_BATCHID_OFFSET, m_icBatchIdentifier, 0, ID_LEN);
	}
	
	/**
	 * Each getter returns the stored array itself, not a copy, so a caller that modifies it
	 * changes this object's state.
	 */
	public byte[] getKeyDiversificationData() {    return m_keyDiversificationData;   }
	public byte[] getLastAIDBytes() {    return m_lastAIDBytes;   }
	public byte[] getIcFabricationData() {    return m_icFabricationData;   }
	public byte[] getIcSerialNumber() {    return m_icSerialNumber;   }
	public byte[] getIcBatchIdentifier() {    return m_icBatchIdentifier;   }
}
