/*
 * Checked exception holding only a message, with no cause or extra data.
 */
package net.cytelin.affina.globalplatform.securechannel;

public class InvalidSecureChannelAPDUException extends Exception {

	public InvalidSecureChannelAPDUException(final String message) {
		super(message);
	}

}
