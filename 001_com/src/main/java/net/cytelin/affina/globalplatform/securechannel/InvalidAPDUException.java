/*
 * Checked exception holding only a message; callers must catch or declare it.
 */
package net.cytelin.affina.globalplatform.securechannel;

public class InvalidAPDUException extends Exception {

	public InvalidAPDUException(final String message) {
		super(message);
	}

}
