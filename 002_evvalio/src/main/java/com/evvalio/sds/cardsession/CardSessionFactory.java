package com.evvalio.sds.cardsession;

import com.evvalio.sds.cardsession.exception.CardSessionFactoryException;
import com.evvalio.sdsextensions.cardsession.hyperion.HyperionCardSession;

/**
 * Creates the card sessions.
 */
public class CardSessionFactory {

	/**
	 * Creates an APDU card session (a Hyperion session, which sends SCML card scripts).
	 * 
	 * @param cardId the card the session talks to
	 * @param clientInfo the client the session is opened for
	 * @return CardSession
	 * @throws CardSessionFactoryException if the session cannot be created
	 */
	public static CardSession createApduCardSession(String cardId, ClientInformation clientInfo)
			throws CardSessionFactoryException {
		try {
			return new HyperionCardSession(clientInfo, cardId);
		} catch (Exception e) {
			throw new CardSessionFactoryException("Unable to create a card session for card " + cardId + ": " + e.getMessage());
		}
	}
}
