package com.evvalio.sds.bureaudestination;

import java.io.Serializable;

/**
 * BureauReturnRequestDetailState describes the _reasons_ a Bureau Return 
 * Request Detail (an individual return request sent to a bureau) fails or 
 * is rejected.
 */
public class BureauReturnRequestDetailState implements Serializable
{
	/**
	 * Any code other than 0, 1 or 2 gives "Unknown"; rejected and failed records share the
	 * description "Rejected".
	 */
	public static final int REJECTED_RECORD = 1;
	public static final int FAILED_RECORD = 2;
	public static final int COMPLETE = 0;
	

	public static String getDescription(int msgCode)
	{
		switch (msgCode)
		{
			case COMPLETE :
				return "Complete";
			case REJECTED_RECORD :
				return "Rejected";
			case FAILED_RECORD :
				return "Rejected";
			default :
				return "Unknown";
		}
	}
}
