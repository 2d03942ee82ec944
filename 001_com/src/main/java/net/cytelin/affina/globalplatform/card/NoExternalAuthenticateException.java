package net.cytelin.affina.globalplatform.card;

/** 
 * Indicates that the <i>EXTERNAL AUTHENTICATE</i> has not been created,
 * and thus generate certain requested secrets is inappropriate.
 * 
 *
 */
public class NoExternalAuthenticateException 
	extends Exception {
}
