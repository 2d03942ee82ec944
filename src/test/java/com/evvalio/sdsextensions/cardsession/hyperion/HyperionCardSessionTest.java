package com.evvalio.sdsextensions.cardsession.hyperion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

import com.evvalio.sds.cardconnection.CardConnection;
import com.evvalio.sds.cardconnection.MessageHandler;
import com.evvalio.sds.cardoperation.OperationResult;
import com.evvalio.sds.cardoperation.SimpleCommandOperation;
import com.evvalio.sds.cardsession.CardSessionFactory;
import com.evvalio.sds.cardsession.ClientInformation;
import com.evvalio.sds.deliverypackage.exception.CardTerminalException;
import com.evvalio.sds.ejb.online.CardScriptResult;
import com.evvalio.sds.ejb.online.DeliveryMessage;
import com.evvalio.sds.translator.apdu.CommandAPDU;
import com.evvalio.sds.translator.utils.ByteArrayUtilities;
import com.evvalio.sdsextensions.translator.multos.Multos4ApduTranslator;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;

/**
 * The SCML round trip of a MULTOS card-id check (SELECT MF + GET MULTOS DATA): the script
 * the session sends reads back into the translator's APDUs, and the terminal's answer
 * becomes the operation's result.
 */
public class HyperionCardSessionTest {
	private static final String CARD_ID = "4D554C544F53000000010000000000000001";

	private final List<byte[]> sent = new ArrayList<byte[]>();
	private HyperionCardSession session;
	private SimpleCommandOperation checkId;
	private SCMLUtilities scml;

	@Before
	public void visitOperation() throws Exception {
		session = (HyperionCardSession) CardSessionFactory.createApduCardSession(CARD_ID, new ClientInformation());
		session.setCardConnection(new CardConnection() {
			public void registerResponseHandler(MessageHandler handler) {
			}

			public void sendMessage(DeliveryMessage message) {
				sent.add(message.getCardScript().getScript());
			}

			public void closeConnection() {
			}
		});
		session.setTranslator(() -> new Multos4ApduTranslator());
		checkId = new SimpleCommandOperation(1);
		checkId.setId("check");
		session.visitCommandOperation(checkId);
		scml = new SCMLUtilities(CARD_ID);
	}

	private void answer(String apdus) throws Exception {
		session.handleResponseMessage(new CardScriptResult(
				("<SCML cardId=\"" + CARD_ID + "\"><Label>OperationId=check</Label>" + apdus + "</SCML>").getBytes()));
	}

	@Test
	public void scriptReadsBackIntoTheApdusAndAnswerIntoTheResult() throws Exception {
		assertEquals(1, sent.size());
		Element script = scml.parseSCML(new ByteArrayInputStream(sent.get(0)));
		assertEquals("OperationId=check", ((Element) scml.getLabels(script).get(0)).getText());
		Iterator expected = new Multos4ApduTranslator().encodeCommandOperation(checkId).getCommandIterator();
		List apdus = scml.SCMLToApduList(script);
		for (Object apdu : apdus)
			assertEquals(ByteArrayUtilities.stringify_nospaces(((CommandAPDU) expected.next()).getIsoCommand()),
					ByteArrayUtilities.stringify_nospaces(((CommandAPDU) apdu).getIsoCommand()));
		assertEquals(2, apdus.size());

		assertNull(session.getResult(checkId));
		answer("<Response>9000</Response><Response>0102039000</Response>");
		OperationResult result = session.getResult(checkId);
		assertTrue(result.isSuccessful());
		assertArrayEquals(new byte[] {1, 2, 3},
				ByteArrayUtilities.byteify((String) ((DataStoreElement) result.getData().next()).getValue()));
	}

	@Test
	public void terminalErrorBecomesCardTerminalException() throws Exception {
		answer("<TerminalResponse code=\"3\">Card removed</TerminalResponse>");
		try {
			session.getResult(checkId);
			fail();
		} catch (CardTerminalException e) {
			assertEquals(3, e.getFailCode());
			assertEquals("Card removed", e.getMessage());
		}
	}
}
