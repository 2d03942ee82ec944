/*
 * Checked exception holding just a message; throwers must declare it explicitly.
 */
package net.cytelin.affina.globalplatform.securechannel;

public class InvalidSecureChannelException extends Exception {

	public InvalidSecureChannelException(final String message) {
		super(message);
	}

}
