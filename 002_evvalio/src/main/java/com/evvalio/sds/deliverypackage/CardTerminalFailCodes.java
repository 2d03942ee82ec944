package com.evvalio.sds.deliverypackage;

/**
 * This defines the CardTerminal fail codes which are used for all
 * operations associated with the Card Terminal.
 * 
 * See DeliveryPackageFailCodes & OperationFailCodes for a list of all
 * non-fulfilment specific codes used by the SDS.
 */

public class CardTerminalFailCodes {
	// ------------------- Define CardTerminal fail codes -----------------------------------------------
	public static final int SUCCESS							= 0;
	public static final int NO_RETURN_DATA					= 1; // data object is null or untyped when expecting pre-set format
	public static final int NO_CARD_READER					= 2; // There is no card reader associated with this terminal
	public static final int CARD_READER_ERROR				= 3; // Unable to set-up connection to card reader for the given terminal
	public static final int CARD_ERROR						= 4; // There appears to be no card installed in the reader
	public static final int INVALID_CARD_ID					= 5; // The serial # of the smart card did not match the serial # stored in the terminal configuration
	public static final int NO_CARD							= 6; // There is no card installed
	public static final int NO_PCSC							= 7; // The PC/SC driver is not installed on the system
	public static final int CARD_READER_SHARE				= 8; // Can't get exclusive access to card reader
	public static final int COMMAND_DENIED					= 9; // Command was denied by the terminal at the interface user
	public static final int TIME_OUT						= 10; // User took too long to enter password

	public static final int USER_CANCELLED					= 11; // The operaton was cancelled by the user at the interface

	public static final int EXECUTION_ERROR					= 12; // Unexpected execution related error occured, more detail may be present in the
																  // SDS Log located on the card terminal

	public static final int CARD_COMMAND_FAIL				= 13; // Unexpected return code from the the card command

	public static final int	UNKNOWN_ERROR					= 9999;	// Must always be last entry in list!

	// Used to provide POST check on valid card terminal result codes!
	// create start/end marker to make sure the result code is in the appropriate range
	private static final int s_startMarker		= SUCCESS;
	private static final int s_endMarker		= UNKNOWN_ERROR;
	
	private CardTerminalFailCodes() { }


	/**
	 * This method will check to see if the given result code is a valid CardTerminalResult.
	 * Must be kept up to date with all changes to Card Terminal Result Codes
	 */
	public static boolean isValid(int result) {
		boolean status = true;
		
		if (result < s_startMarker || result > s_endMarker) {
			status = false;
		}
		
		return status;
	}

	public static String toString(int code) {
		switch(code) {
		case CardTerminalFailCodes.SUCCESS: {
			return "SUCCESS";
		}
		case CardTerminalFailCodes.NO_RETURN_DATA: {
			return "NO_RETURN_DATA";
		}
		case CardTerminalFailCodes.NO_CARD_READER: {
			return "NO_CARD_READER";
		}
		case CardTerminalFailCodes.CARD_READER_ERROR: {
			return "CARD_READER_ERROR";
		}
		case CardTerminalFailCodes.CARD_ERROR: {
			return "CARD_ERROR";
		}
		case CardTerminalFailCodes.INVALID_CARD_ID: {
			return "INVALID_CARD_ID";
		}
		case CardTerminalFailCodes.NO_CARD: {
			return "NO_CARD";
		}
		case CardTerminalFailCodes.NO_PCSC: {
			return "NO_PCSC";
		}
		case CardTerminalFailCodes.CARD_READER_SHARE: {
			return "CARD_READER_SHARE";
		}
		case CardTerminalFailCodes.COMMAND_DENIED: {
			return "COMMAND_DENIED";
		}
		case CardTerminalFailCodes.TIME_OUT: {
			return "TIME_OUT";
		}
		case CardTerminalFailCodes.USER_CANCELLED: {
			return "USER_CANCELLED";
		}
		case CardTerminalFailCodes.EXECUTION_ERROR: {
			return "EXECUTION_ERROR";
		}
		case CardTerminalFailCodes.CARD_COMMAND_FAIL: {
			return "CARD_COMMAND_FAIL";
		}
		case CardTerminalFailCodes.UNKNOWN_ERROR: {
			return "UNKNOWN_ERROR";
		}
		default: {
			return "**INVALID CARD TERMINAL FAIL CODE (code= " + code + ")**";
		}
		} // END switch(code)

	}

}
