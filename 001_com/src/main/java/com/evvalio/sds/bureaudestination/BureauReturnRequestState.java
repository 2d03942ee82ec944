package com.evvalio.sds.bureaudestination;

import java.io.Serializable;

/**
 * BureauReturnRequestState is the state machine of a bureau request.
 * <p>
 * States are as follows:
 * <list>
 * <li>{@link #PENDING}</li>
 * </list>
 * <p>
 * Rather than store an object for a state machine, two integers are created:
 * <list>
 * <li>{@link #s_startMarker}
 * <li>{@link #s_endMarker}
 * </list>
 */
public class BureauReturnRequestState implements Serializable
{
	public static final String PENDING_STATE = "PENDING";
	public static final String PREPARING_STATE = "PREPARING";
	public static final String VALIDATING_STATE = "VALIDATING";
	public static final String PROCESSING_STATE = "PROCESSING";
	public static final String CANCELLING_STATE = "CANCELLING";
	public static final String CANCELLED_STATE = "CANCELLED";
	public static final String COMPLETE_STATE = "COMPLETE";
	
	public static final int PENDING = 0;
	public static final int PREPARING = 1;
	public static final int VALIDATING = 2;
	public static final int PROCESSING = 3;
	public static final int CANCELLING = 4;
	public static final int CANCELLED = 5;
	public static final int COMPLETE = 6;
	
	private static final int s_startMarker = 0;
	private static final int s_endMarker = 6;
	
	private BureauReturnRequestState()
	{
	}
	
	public static boolean validStatus(int status)
	{
		return (status >= s_startMarker && status <= s_endMarker);
	}

	public static String getDescription(int msgCode)
	{
		switch (msgCode)
		{
			case PENDING :
				return PENDING_STATE;
			case PREPARING :
				return PREPARING_STATE;
			case VALIDATING :
				return VALIDATING_STATE;
			case PROCESSING :
				return PROCESSING_STATE;
			case CANCELLING :
				return CANCELLING_STATE;
			case CANCELLED :
				return CANCELLED_STATE;
			case COMPLETE :
				return COMPLETE_STATE;
			default :
				return "UNKNOWN Bureau Return Request STATE (internal error!)";
		}
	}
}
