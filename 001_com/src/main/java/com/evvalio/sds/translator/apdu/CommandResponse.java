/*
 * Base for command responses whose defaults report failure and return null, so subclasses override
 * what they provide and must supply a fail code.
 */
package com.evvalio.sds.translator.apdu;

import java.io.Serializable;

abstract public class CommandResponse implements Serializable {

	public CommandResponse() {
	}

	public boolean isSuccessful(CommandAPDU command) {
		return false;
	}

	public byte[] getBody() {
		return null;
	}

	public byte[] getStatus() {
		return null;
	}

	public String getFailureMessage() {
		return null;
	}

	public abstract int getFailCode();
}
