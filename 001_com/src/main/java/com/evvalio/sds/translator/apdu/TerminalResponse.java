/*
 * Describes a failure reported by the card terminal rather than the card, carrying a message and a
 * terminal-specific fail code. getFailCode always returns 5, while the terminal code passed to the
 * constructor is kept separately.
 */
package com.evvalio.sds.translator.apdu;

import com.evvalio.sds.deliverypackage.CardTerminalFailCodes;

public class TerminalResponse extends CommandResponse {
	private String errorMessage;
	private int terminalFailCode = 9999; // default value

	public TerminalResponse(String errorMsg, int failCode) {
		errorMessage = errorMsg;
		terminalFailCode = failCode;
	}

	public String getFailureMessage() {
		return errorMessage;
	}

	public int getFailCode() {
		return 5;
	}

	public int getTerminalFailCode() {
		return terminalFailCode;
	}

	public synchronized String toString() {
		// CardTerminalFailCodes renders the stored terminal code as text.
		StringBuffer buf = new StringBuffer("TerminalResponse: code="
				+ CardTerminalFailCodes.toString(terminalFailCode) + ", message="
				+ errorMessage);
		return buf.toString();
	}
}
