/*
 * Stand-in for the card terminal (the "Hyperion" client agent that runs SCML card scripts over PC/SC) and the card
 * in it (devices, not rebuilt here). It runs each script's APDUs against a tiny simulated card at once and answers
 * the registered MessageHandler with an SCML CardScriptResult: 9000 by default; for INITIALIZE UPDATE (80 50) the
 * 28-byte answer (key diversification data 00..09, key version and index as asked, card random 10..17, the card
 * cryptogram computed from the card's static key); for GET MULTOS DATA (80 00) 24 bytes holding the card id's
 * issuer (bytes 11-14) and MCD number (bytes 16-23).
 * Settings for the run: sds.card.statickey, the card's static key (hex); sds.card.error = <INS hex>:<status hex>,
 * the status the card answers to the commands with that INS.
 */
package com.evvalio.sds.stubs.card;

import com.evvalio.sds.cardconnection.CardConnection;
import com.evvalio.sds.cardconnection.MessageHandler;
import com.evvalio.sds.ejb.online.CardScriptResult;
import com.evvalio.sds.ejb.online.DeliveryMessage;
import com.evvalio.sds.translator.apdu.CommandAPDU;
import com.evvalio.sds.translator.utils.ByteArrayUtilities;
import com.evvalio.sdsextensions.carddestination.javacard.JavaCardCryptogram;
import com.evvalio.sdsextensions.carddestination.javacard.JavaCardRandomChallenge;
import com.evvalio.sdsextensions.carddestination.javacard.JavaCardSessionKey;
import com.evvalio.sdsextensions.carddestination.javacard.JavaCardStaticKey;
import com.evvalio.sdsextensions.cardsession.hyperion.SCMLUtilities;
import com.evvalio.standardinfrastructure.security.EncryptedKey;

import java.io.ByteArrayInputStream;
import java.util.Iterator;

import org.jdom.Element;

public class SimulatedCardConnection implements CardConnection {

	private static final String KEY_DIVERSIFICATION_DATA = "00010203040506070809";
	private static final String CARD_RANDOM = "1011121314151617";

	private String m_cardId;
	private SCMLUtilities m_scml;
	private MessageHandler m_handler;

	/**
	 * @param cardId the id of the card in the terminal
	 */
	public SimulatedCardConnection(String cardId) throws Exception {
		m_cardId = cardId;
		m_scml = new SCMLUtilities(cardId);
	}

	public void registerResponseHandler(MessageHandler msgHandler) {
		m_handler = msgHandler;
	}

	public void sendMessage(DeliveryMessage msg) {
		try {
			Element script = m_scml.parseSCML(new ByteArrayInputStream(msg.getCardScript().getScript()));
			Element answer = new Element(SCMLUtilities.ROOT).setAttribute("cardId", m_cardId);
			answer.addContent(((Element) m_scml.getLabels(script).get(0)).detach());
			for (Iterator apdus = m_scml.SCMLToApduList(script).iterator(); apdus.hasNext();)
				answer.addContent(new Element(SCMLUtilities.RESPONSE).setText(answer(((CommandAPDU) apdus.next()).getIsoCommand())));
			m_handler.handleResponseMessage(new CardScriptResult(m_scml.SCMLToString(answer).getBytes()));
		} catch (Exception e) {
			throw new IllegalArgumentException("The simulated card cannot run the script: " + e);
		}
	}

	public void closeConnection() {
	}

	/**
	 * @return the card's answer to one command: body and status word in hex
	 */
	private String answer(byte[] command) throws Exception {
		String ins = ByteArrayUtilities.stringify(new byte[] {command[1]});
		String error = System.getProperty("sds.card.error", "");
		if (error.startsWith(ins + ":"))
			return error.substring(3);
		if (command[0] == (byte) 0x80 && command[1] == 0x50) {
			byte[] hostRandom = new byte[8];
			System.arraycopy(command, 5, hostRandom, 0, 8);
			JavaCardStaticKey staticKey = new JavaCardStaticKey(new EncryptedKey(ByteArrayUtilities.byteify_nospaces(System.getProperty("sds.card.statickey"))));
			JavaCardRandomChallenge cardRandom = new JavaCardRandomChallenge(ByteArrayUtilities.byteify_nospaces(CARD_RANDOM));
			JavaCardSessionKey sessionKey = new JavaCardSessionKey(staticKey, new JavaCardRandomChallenge(hostRandom), cardRandom, 0);
			byte[] cryptogram = JavaCardCryptogram.genCryptogram(sessionKey.getSessionKey(), hostRandom, cardRandom.getRandomChallenge(), 0);
			return KEY_DIVERSIFICATION_DATA + ByteArrayUtilities.stringify(new byte[] {command[2], command[3]}) + CARD_RANDOM
					+ ByteArrayUtilities.stringify(cryptogram) + "9000";
		}
		if (command[0] == (byte) 0x80 && command[1] == 0x00)
			return "0000000000000000000000" + m_cardId.substring(12, 20) + "00" + m_cardId.substring(20) + "9000";
		return "9000";
	}
}
