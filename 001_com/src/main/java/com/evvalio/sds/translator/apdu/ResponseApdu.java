/*
 * Holds a card response as a two-byte status word and an optional body. The constructors copy the
 * inputs, and getStatus and getBody return fresh copies. Success is judged against the command's
 * expected SW1 and SW2 when both are set, otherwise against 9000. Failure text and codes come from
 * IsoErrors applied to the status word.
 */
package com.evvalio.sds.translator.apdu;

import com.evvalio.sds.translator.apdu.Exception.MalformedAPDUException;

public class ResponseApdu extends CommandResponse {

	/**
	 * Default success status used when a command sets no expected status.
	 */
	public final static byte[] RESPONSE_OK = { (byte) 0x90, (byte) 0x00 };

	protected byte[] statusWord = new byte[2];
	protected byte[] responseBody = null;

	public ResponseApdu(byte[] status) throws MalformedAPDUException {
		setStatus(status);
	}

	public ResponseApdu(byte[] status, byte[] body)
			throws MalformedAPDUException {
		setStatus(status);
		// The body is copied, so later changes to the caller's array do not affect this response.
		responseBody = new byte[body.length];
		System.arraycopy(body, 0, responseBody, 0, body.length);
	}

	private void setStatus(byte[] status) throws MalformedAPDUException {
		// Rejects status arrays that are not exactly two bytes, so the indexed reads below stay in
		// range.
		if (status.length != 2) {
			throw new MalformedAPDUException(
					"status (SW1+SW2) must be 2 bytes long");
		}
		statusWord[0] = status[0];
		statusWord[1] = status[1];
	}

	public byte[] getStatus() {
		byte[] status = new byte[2];
		status[0] = statusWord[0];
		status[1] = statusWord[1];
		return status;
	}

	public byte getSW1() {
		return statusWord[0];
	}

	public byte getSW2() {
		return statusWord[1];
	}

	public byte[] getBody() {
		byte[] result = null;
		if (responseBody == null) {
			result = null;
		} else {
			result = new byte[responseBody.length];
			System.arraycopy(responseBody, 0, result, 0, result.length);
		}
		return result;
	}

	/**
	 * If either the expected SW1 or SW2 is missing, the default 9000 applies.
	 */
	public boolean isSuccessful(CommandAPDU command) {
		// check against its expected status (if any). Otherwise check against
		// 9000.

		if ((command.getExpectedSw1() == null)
				|| (command.getExpectedSw2() == null)) {
			// No status has been explicitly set, so use the normal value of 9000
			if ((RESPONSE_OK[0] == statusWord[0])
					&& (RESPONSE_OK[1] == statusWord[1])) {
				return true;
			}
			return false;
		}

		// Status has been explicitly set, so return true if that was what was
		// returned.
		if ((command.getExpectedSw1().byteValue() == statusWord[0])
				&& (command.getExpectedSw2().byteValue() == statusWord[1])) {
			return true;
		}

		return false;
	}

	public String getFailureMessage() {
		// Returns null when IsoErrors does not recognise the status word.
		return new IsoErrors(statusWord).toString();
	}

	public int getFailCode() {
		// Gives 2 for statuses IsoErrors recognises and 9999 for all others.
		if (new IsoErrors(statusWord).toString() != null) {
			return 2;
		}
		return 9999;
	}

}
