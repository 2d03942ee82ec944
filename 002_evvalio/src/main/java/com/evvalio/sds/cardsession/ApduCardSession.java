package com.evvalio.sds.cardsession;

import com.evvalio.sds.cardconnection.CardConnection;
import com.evvalio.sds.cardconnection.MessageHandler;
import com.evvalio.sds.cardoperation.CardOperation;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.FulfilmentDataStore;
import com.evvalio.sds.deliverypackage.exception.VisitFailedException;
import com.evvalio.sds.translator.ApduTranslator;

/**
 * Base of the card sessions that talk to the card in APDUs: the operations
 * are translated by the platform's ApduTranslator, sent through the card
 * connection, and the card's answers come back to the session as the
 * connection's MessageHandler.
 */
public abstract class ApduCardSession implements CardSession, MessageHandler {

	protected ApduTranslator theApduTranslator;
	protected CardConnection cardConnection;

	/**
	 * @param clientInformation the client the session is opened for
	 * @param cardId the card the session talks to
	 */
	public ApduCardSession(ClientInformation clientInformation, String cardId) {
	}

	/**
	 * The package itself needs no APDUs.
	 */
	public boolean visitDeliveryPackage(DeliveryPackage delivPack) {
		return true;
	}

	/**
	 * The fulfilment data needs no APDUs.
	 */
	public boolean visitFulfilmentData(FulfilmentDataStore fulfilmentData) {
		return true;
	}

	/**
	 * Nothing is left to apply: each operation's APDUs are sent to the card
	 * when the operation is visited.
	 */
	public void apply() {
	}

	/**
	 * @throws VisitFailedException if no translator has been set
	 */
	protected void verifyTranslator() throws VisitFailedException {
		if (theApduTranslator == null)
			throw new VisitFailedException("No APDU translator set for the card session.");
	}

	/**
	 * The label that ties an operation's APDUs to the card's answers.
	 * 
	 * @param operation CardOperation
	 * @return "OperationId=" followed by the operation's id
	 */
	protected String getLabel(CardOperation operation) {
		return "OperationId=" + operation.getId();
	}
}
