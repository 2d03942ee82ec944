package com.evvalio.sds.bureaudestination;

import java.math.BigDecimal;

/**
 * BureauReturnRequestDetail represents a return request sent to a bureau.
 * <p>
 * It contains a package Id and a bureau Return request.
 */
public class BureauReturnRequestDetail
{
	// database-generated primary key
	private BigDecimal m_primaryKey = null;

	// package Id
	private String m_packageId = null;

	// Return request consignment
	private GenericBureauReturnRequest m_bureauReturnConsignment = null;

	// Return Request State
	private int m_state = 0;
	
	    
	/**
	 * Create a BureauReturnRequestDetail with the minimum data.
	 */
	public BureauReturnRequestDetail()
	{

	}

	/**
	 * Create an BureauReturnRequestDetail that contains the 
	 * return request consignment to send
	 * 
	 * @param packageId package Id 
	 * @param bureauReturnConsignment The return request consignment
	 * @param state The Bureau Return Request State
	 */
	public BureauReturnRequestDetail(
		String packageId,
		GenericBureauReturnRequest bureauReturnConsignment, 
		int state)
	{
		m_packageId = packageId;
		m_bureauReturnConsignment = bureauReturnConsignment;
		m_state = state;
	}

	public void setState(int state)
	{
		m_state = state;
	}

	public int getState()
	{
		return m_state;
	}

	/**
	 * Return the package Id
	 * 
	 * @return package Id
	 */
	public String getPackageId()
	{
		return m_packageId;
	}
	
	/**
	 * Return the return request consignment to send to the endpoint
	 * 
	 * @return return request consignment
	 */
	public GenericBureauReturnRequest getBureauReturnConsignment()
	{
		return m_bureauReturnConsignment;
	}
	
	/**
	 * @return Returns the primaryKey database identifier.
	 */
	public BigDecimal getPrimaryKey()
	{
		return m_primaryKey;
	}
}
