package com.evvalio.sds.deliverypackage;

import java.io.Serializable;

/**
 * List of delivery package states
 */
public class DeliveryPackageState implements Serializable {
	public static final String PENDING_STATE				= "PENDING";
	public static final String DELIVERING_STATE				= "DELIVERING";
	public static final String PARTIALLY_DELIVERED_STATE	= "PARTIALLY_DELIVERED";
	public static final String DELIVERED_STATE			= "DELIVERED";
	public static final String CANCELLED_STATE				= "CANCELLED";
	public static final String EXPIRED_STATE				= "EXPIRED";
	public static final String BUILDING_STATE				= "BUILDING";
	public static final String AUTO_BRF_QUEUED_STATE		= "AUTO BRF QUEUED";
	public static final String FAILED_STATE					= "FAILED";

	public static final int PENDING						= 0;
	public static final int DELIVERING					= 1;
	public static final int PARTIALLY_DELIVERED			= 2;
	public static final int DELIVERED					= 3;
	public static final int CANCELLED					= 4;
	public static final int EXPIRED						= 5;
	public static final int BUILDING					= 6;
	public static final int AUTO_BRF_QUEUED				= 7;
	public static final int FAILED						= 8;
	public static final int OUT_OF_RETRIES				= 9;

	// Used to provide POST check on valid deliveryPackageState codes!
	// create start/end marker to make sure the state code is in the appropriate range
	private static final int s_startMarker		= PENDING;
	private static final int s_endMarker		= FAILED;

	/**
	 * This class will not be instantiated.
	 */
	private DeliveryPackageState() { }


	/**
	 * This method will perform a runtime check to see if the given state code is a valid
	 *
	 * @param status - the state code to check for validity
	 * @return true - if that state value has been defined, false - if not
	 */
	public static boolean validStatus(int status) {
		boolean isValid = true;

		if (status < s_startMarker || status > s_endMarker) {
			isValid = false;
		}

		return(isValid);
	}


	/**
	 * This method will return the string description of the given state code.
	 *
	 * @param status - the state code to retrieve a description for
	 * @return a String description of the given state code
	 */
	public static String getDescription(int status) {
		String description = "UNKNOWN DELIVERY PACKAGE STATE (internal error!)";
		switch(status) {
		case DeliveryPackageState.PENDING:
			description = PENDING_STATE;
			break;
		case DeliveryPackageState.DELIVERING:
			description = DELIVERING_STATE;
			break;
		case DeliveryPackageState.PARTIALLY_DELIVERED:
			description = PARTIALLY_DELIVERED_STATE;
			break;			
		case DeliveryPackageState.DELIVERED:
			description = DELIVERED_STATE;
			break;			
		case DeliveryPackageState.CANCELLED:
			description = CANCELLED_STATE;
			break;
		case DeliveryPackageState.EXPIRED:
			description = EXPIRED_STATE;
			break;	
		case DeliveryPackageState.BUILDING:
			description = BUILDING_STATE;
			break;	
		case DeliveryPackageState.AUTO_BRF_QUEUED:
			description = AUTO_BRF_QUEUED_STATE;
			break;
		case DeliveryPackageState.FAILED:
			description = FAILED_STATE;
			break;
		}

		return(description);
	}
}
