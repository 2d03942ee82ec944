package net.cytelin.affina.globalplatform.card;

/** 
 * Indicates that the card with which a participant refused to work, 
 * because it had the wrong type of key, or an invalid card ID.
 * 
 */
public class InvalidCardException 
	extends Exception {
	
	public InvalidCardException(String msg) {
		super(msg);
	};

}
