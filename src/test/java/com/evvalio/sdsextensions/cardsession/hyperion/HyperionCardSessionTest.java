/*
 * Builds a Hyperion session for a MULTOS card id, gives it a connection that drops every call and
 * a MULTOS 4 translator, and registers one command operation. A scripted SCML answer is then fed
 * to handleResponseMessage. getResult must throw the terminal error carried in that answer.
 */
package com.evvalio.sdsextensions.cardsession.hyperion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

import com.evvalio.sds.cardconnection.CardConnection;
import com.evvalio.sds.cardconnection.MessageHandler;
import com.evvalio.sds.cardoperation.SimpleCommandOperation;
import com.evvalio.sds.cardsession.CardSessionFactory;
import com.evvalio.sds.cardsession.ClientInformation;
import com.evvalio.sds.deliverypackage.exception.CardTerminalException;
import com.evvalio.sds.ejb.online.CardScriptResult;
import com.evvalio.sds.ejb.online.DeliveryMessage;
import com.evvalio.sdsextensions.translator.multos.Multos4ApduTranslator;

/**
 * A MULTOS card-id check (SELECT MF + GET MULTOS DATA) sent by the session: the
 * terminal's error answer becomes the operation's CardTerminalException.
 */
public class HyperionCardSessionTest {
	private static final String CARD_ID = "4D554C544F53000000010000000000000001";

	private HyperionCardSession session;
	private SimpleCommandOperation checkId;

	@Before
	public void visitOperation() throws Exception {
		// The factory chooses the session type from the card id; the cast expects a Hyperion
		// session for this id.
		session = (HyperionCardSession) CardSessionFactory.createApduCardSession(CARD_ID, new ClientInformation());
		// Every method is empty, so nothing leaves the test and answers come only from answer().
		session.setCardConnection(new CardConnection() {
			public void registerResponseHandler(MessageHandler handler) {
			}

			public void sendMessage(DeliveryMessage message) {
			}

			public void closeConnection() {
			}
		});
		session.setTranslator(() -> new Multos4ApduTranslator());
		checkId = new SimpleCommandOperation(1);
		checkId.setId("check");
		// The label OperationId=check built in answer matches this id.
		session.visitCommandOperation(checkId);
	}

	private void answer(String apdus) throws Exception {
		// The cardId attribute and the label must match the session's card and the visited
		// operation.
		session.handleResponseMessage(new CardScriptResult(
				("<SCML cardId=\"" + CARD_ID + "\"><Label>OperationId=check</Label>" + apdus + "</SCML>").getBytes()));
	}

	@Test
	public void terminalErrorBecomesCardTerminalException() throws Exception {
		answer("<TerminalResponse code=\"3\">Card removed</TerminalResponse>");
		try {
			session.getResult(checkId);
			fail();
		} catch (CardTerminalException e) {
			// The code 3 and the text of the TerminalResponse come back as the fail code and the
			// message.
			assertEquals(3, e.getFailCode());
			assertEquals("Card removed", e.getMessage());
		}
	}
}
