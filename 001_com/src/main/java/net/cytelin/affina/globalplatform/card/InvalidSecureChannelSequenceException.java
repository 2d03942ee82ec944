package net.cytelin.affina.globalplatform.card;

/** 
 * Indicates that an <i>EXTERNAL AUTHENTICATE</i> was attempted
 * with an invalid sequence number (e.g. negative or too big).
 * 
 *
 */
public class InvalidSecureChannelSequenceException 
	extends Exception {
	
	public InvalidSecureChannelSequenceException(String msg) {
		super(msg);
	}

}
