package com.evvalio.sds.translator.apdu;

import com.evvalio.sds.cardoperation.OperationResult;
import com.evvalio.sds.translator.utils.ByteArrayUtilities;
import com.evvalio.sds.translator.utils.UnsignedByte;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * ApduOperation
 * 
 * Holds command and response lists for the smart card after the API call
 * received from the user and the decoding of this call into smart card
 * commands has been done. The commands are stored in the APDU format. Holds the
 * response of the smart card after each command.
 * 
 */
public class ApduOperation implements Serializable {

	protected List commandApdus = Collections
			.synchronizedList(new ArrayList());
	protected CommandResponse nextResult;
	protected CommandAPDU nextCommand;
	protected List actualResponseApdus = Collections
			.synchronizedList(new ArrayList());

	public ApduOperation() {
	}

	// *******************************************
	// Accessors
	// *******************************************

	/**
	 * This function sets a command to the command list.
	 * 
	 */
	public void setCommandList(CommandAPDU apdu) {
		commandApdus.add(apdu);
	}

	/**
	 * This function replaces the card response list with the given responses.
	 * 
	 */
    public void setCommandResponseList(List responses) {
    	actualResponseApdus = Collections.synchronizedList(new ArrayList(responses));
    }

	/**
	 * Returns an iterator for the commands that have been stored
	 * 
	 */
	public Iterator getCommandIterator() {
		return Collections.unmodifiableList(commandApdus).iterator();
	}

	/**
	 * 
	 * Returns an iterator for the card response that have been stored
	 * 
	 */
	public Iterator getResponseIterator() {
		return Collections.unmodifiableList(actualResponseApdus).iterator();
	}

	/**
	 * 
	 * Returns the first fail response returned from the smart card, or null is
	 * no fail response is found
	 */
	public CommandResponse GetFirstErrorResponse() {

		if (actualResponseApdus.size() == 0) {
			// null responses are invalid
			return new TerminalResponse(
					"Undefined error - no information returned from client!",
					1);
		}

		Iterator results = actualResponseApdus.iterator();
		Iterator commands = commandApdus.iterator();

		while (results.hasNext()) {
			nextResult = (CommandResponse) results.next();
			nextCommand = (CommandAPDU) commands.next();
			if (!nextResult.isSuccessful(nextCommand)) {
				return nextResult;
			}
		}

		return null;
	}

	/**
	 * Gets the command apdu which triggered a failure
	 * 
	 */
	public CommandAPDU GetCurrentCommand() {
		return nextCommand;
	}

	// If exception caught just after command line was written and a response
	// from client line is invalid, a terminalResponse is returned
	public TerminalResponse getTerminalResponse() {
		CommandResponse response = GetFirstErrorResponse();
		if (response instanceof TerminalResponse) {
			return (TerminalResponse) response;
		} else {
			return null;
		}
	}

	public OperationResult verifyOperationResult() {
		return verifyOperationResult(null);
	}

	/**
	 * determines if operation has succeeded based on card response. Default
	 * status code interpretation according to ISO 7816-3. If a
	 * StatusCodeErrorTranslator is passed in, it is used to interpret status
	 * codes into meaningful messages
	 * 
	 */
	public OperationResult verifyOperationResult(
			StatusCodeErrorTranslator cardSpecificTranslator) {

		String errorResponse = "";
		CommandResponse response;
		String errorMsg;
		byte[] errorByte;
		int errorCode;

		if ((response = GetFirstErrorResponse()) == null) {
			return new OperationResult(true, "Commands Successful",
					0);
		}

		// We return a unified message to the user.The part of it which concerns
		// the response may be
		// given in a standardised format. In this case, we should make sure
		// that the command APDU is
		// also identified (always after the response message).
		errorMsg = response.getFailureMessage();
		errorResponse = "Command APDU: "
				+ (nextCommand != null ? ByteArrayUtilities.stringify(nextCommand.APDUHeader) : "")
				+ " Response: ";

		// The status is null for responses that did not come from the card
		// (e.g. a TerminalResponse).
		errorByte = response.getStatus();

		// Now work out the two (possible) standard error portions...

		if (cardSpecificTranslator != null && errorByte != null) {
			cardSpecificTranslator.setErrorCodes(errorByte);
			errorMsg = cardSpecificTranslator.toString();
		}

		if (errorMsg != null) {
			errorCode = 3;
		} else {
			UnsignedByte sw1 = new UnsignedByte(errorByte[0]);
			UnsignedByte sw2 = new UnsignedByte(errorByte[1]);
			errorMsg = "Unknown error. Status code from card: "
					+ sw1.toHexString() + sw2.toHexString();
			errorCode = 4;
		}

		return new OperationResult(false, errorResponse + errorMsg, errorCode);
	}
}
