package net.cytelin.affina.globalplatform.card;

/** 
 * Indicates that an <i>EXTERNAL AUTHENTICATE</i> was attempted
 * with an invalid host challenge (e.g. not 8 bytes).
 * 
 *
 */
public class InvalidHostChallengeException 
	extends Exception {
	
	public InvalidHostChallengeException(String msg) {
		super(msg);
	}

}
