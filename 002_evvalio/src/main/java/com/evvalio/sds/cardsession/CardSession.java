package com.evvalio.sds.cardsession;

import com.evvalio.sds.cardconnection.CardConnection;
import com.evvalio.sds.deliverypackage.DeliveryVisitor;
import com.evvalio.sds.translator.TranslatorFactory;
import com.evvalio.sds.translator.exception.NoTranslatorAvailableException;

/**
 * A session with one card: the platform adapters hand it the operations to
 * deliver (it is their DeliveryVisitor), it translates them into the card's
 * commands, sends them through its card connection and reports the results.
 */
public interface CardSession extends DeliveryVisitor {

	/**
	 * Sets the connection to the card terminal the session talks through.
	 * 
	 * @param connection CardConnection
	 */
	public void setCardConnection(CardConnection connection);

	/**
	 * Sets the translator factory of the card's platform.
	 * 
	 * @param translatorFactory TranslatorFactory
	 * @throws NoTranslatorAvailableException if the factory has no translator
	 */
	public void setTranslator(TranslatorFactory translatorFactory) throws NoTranslatorAvailableException;
}
