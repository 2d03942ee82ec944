/*
 * Holds one provider error: a type code, a length-capped message, and a link to either a
 * consignment-level request or a record-level detail. Each of the two static factories fills
 * exactly one of those links and leaves the other null.
 */
package com.evvalio.sds.bureaudestination;

import java.math.BigDecimal;

/**
 * Represents a single provider error message.
 * 
 * Please note that one of either {@link #m_genericBureauReturnRequest} or {@link #m_bureauReturnRequestDetail}
 * must be non-null.
 * 
 */

public class ProviderError {
	private int m_type;
	private String m_message;
	private BigDecimal m_primaryKey;
	private GenericBureauReturnRequest m_genericBureauReturnRequest;
	private BureauReturnRequestDetail m_bureauReturnRequestDetail;
	private final int _MaxMessageLength = 1000;
	
	public ProviderError() {
	}
	
	public ProviderError(GenericBureauReturnRequest genericBureauReturnRequest,
			BureauReturnRequestDetail bureauReturnRequestDetail,
			int type,
			String message) {
		m_genericBureauReturnRequest = genericBureauReturnRequest;
		m_type = type;
		m_bureauReturnRequestDetail = bureauReturnRequestDetail;
		// A message longer than the cap keeps its first 999 characters; for example, a
		// 1500-character message keeps characters 0 to 998. A null message throws
		// NullPointerException here.
		if (message.length() > _MaxMessageLength) {
			m_message = message.substring(0, _MaxMessageLength - 1);
		} else {
			m_message = message;
		}
	}

    public static ProviderError createBureauReturnRecordReject(
            BureauReturnRequestDetail bureauReturnRecordPrimaryKey,
            int type, String message) {

        return new ProviderError(null, bureauReturnRecordPrimaryKey, type, message);
    }
    
    public static ProviderError createBureauReturnConsignmentReject(
            GenericBureauReturnRequest bureauReturnConsignmentPrimaryKey,
            int type, String message) {

        return new ProviderError(bureauReturnConsignmentPrimaryKey, null, type, message);
    }

	/**
	 * @return int
	 */
	public int getType() {
		return m_type;
	}

	/**
	 * @return String
	 */
	public String getMessage() {
		return m_message;
	}

    /**
     * @return the m_primaryKey
     */
    public BigDecimal getPrimaryKey() {
        return m_primaryKey;
    }

}
