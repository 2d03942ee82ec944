package com.evvalio.stdsds.jmsimpl.bureaudelivery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

import com.evvalio.affinainterface.sds.BureauReturnMessage;
import com.evvalio.sds.bureaudestination.BureauError;

/** The bureau interface messages: rejects carry the interface code the table maps, a return message is read into its fields. */
public class MessageBuilderTest {

	@Test
	public void consignmentErrorBecomesARejectFileMessage() throws Exception {
		BureauError error = new BureauError("return-1.xml", 100, new Date(), "Unable to read the file");

		String xml = MessageBuilder.buildBureauReturnRejectMessage(error);

		assertEquals(MessageBuilder.BUREAU_RETURN_REJECT_FILE, MessageBuilder.getMessageType(error));
		assertTrue(xml, xml.contains("<BureauReturnRejectFile>"));
		assertTrue(xml, xml.contains("<FileName>return-1.xml</FileName>"));
		assertTrue(xml, xml.contains("<ErrorCode>-19110</ErrorCode>"));
		assertTrue(xml, xml.contains("<Description>Unable to read the file</Description>"));
	}

	@Test
	public void recordErrorBecomesARejectRecordMessage() throws Exception {
		BureauError error = new BureauError("return-1.xml", 205, new Date(), "Card data invalid");
		error.setTRN("PRHP", "DP-17");

		String xml = MessageBuilder.buildBureauReturnRejectMessage(error);

		assertEquals(MessageBuilder.BUREAU_RETURN_REJECT_RECORD, MessageBuilder.getMessageType(error));
		assertTrue(xml, xml.contains("<BureauReturnRejectRecord>"));
		assertTrue(xml, xml.contains("<Scope>PRHP</Scope>"));
		assertTrue(xml, xml.contains("<Id>DP-17</Id>"));
		assertTrue(xml, xml.contains("<ErrorCode>-19450</ErrorCode>"));
	}

	@Test
	public void readsABureauReturnMessage() throws Exception {
		String xml = "<BureauReturnMessage>"
				+ "<Bureau><Scope>PRHP</Scope><Id>BUREAU1</Id></Bureau>"
				+ "<TrackingReference><Scope>PRHP</Scope><Id>DP-17</Id></TrackingReference>"
				+ "<CardPersonalisationDate>1700000000000</CardPersonalisationDate>"
				+ "<Pass><CardIdentifier>4711</CardIdentifier>"
				+ "<ProductionData><Name>ValidateBRF</Name><Value>false</Value></ProductionData>"
				+ "<OperationResults><OperationId>op1</OperationId><AID>A000000003</AID></OperationResults>"
				+ "</Pass></BureauReturnMessage>";

		BureauReturnMessage message = MessageBuilder.parseBureauReturnMessage(xml);

		assertEquals("BUREAU1", message.getBureau().getId());
		assertEquals("DP-17", message.getTrackingReference().getId());
		assertEquals(1700000000000L, message.getCardPersonalisationDate().longValue());
		assertEquals("4711", message.getPass().getCardIdentifier().getValue());
		assertEquals("ValidateBRF", message.getPass().getProductionData().get(0).getName());
		BureauReturnMessage.Pass.OperationResults result = message.getPass().getOperationResults().get(0);
		assertEquals("op1", result.getOperationId());
		assertArrayEquals(new byte[] {(byte) 0xA0, 0, 0, 0, 3}, result.getAID());
		assertNull(message.getFail());
	}
}
