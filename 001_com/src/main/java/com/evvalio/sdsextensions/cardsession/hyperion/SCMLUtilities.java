package com.evvalio.sdsextensions.cardsession.hyperion;

import com.evvalio.sds.translator.apdu.CommandAPDU;
import com.evvalio.sds.translator.apdu.CommandResponse;
import com.evvalio.sds.translator.apdu.ResponseApdu;
import com.evvalio.sds.translator.apdu.TerminalResponse;
import com.evvalio.sds.translator.apdu.Exception.MalformedAPDUException;
import com.evvalio.sds.translator.utils.ByteArrayUtilities;
import com.evvalio.sdsextensions.cardsession.hyperion.exception.SCMLException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.IllegalDataException;
import org.jdom.JDOMException;
import org.jdom.Verifier;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Writes and reads SCML, the XML card script exchanged with the card terminal.
 * <p>
 * A script sent to the terminal holds the labelled command APDUs of one operation:
 * <pre>
 * &lt;SCML cardId="..." sequence="Add"&gt;
 *   &lt;Label&gt;OperationId=...&lt;/Label&gt;
 *   &lt;Command&gt;CLA INS P1 P2 and body in hex&lt;/Command&gt; ...
 * &lt;/SCML&gt;
 * </pre>
 * The terminal's answer carries the same label and, in command order, the card's
 * responses (&lt;Response&gt; body and status word in hex), or a terminal error
 * (&lt;TerminalResponse code="..."&gt;message&lt;/TerminalResponse&gt;) where it could not go on.
 */
public class SCMLUtilities {

	public static final String ROOT = "SCML";
	public static final String LABEL = "Label";
	public static final String COMMAND = "Command";
	public static final String RESPONSE = "Response";
	public static final String TERMINAL_RESPONSE = "TerminalResponse";

	private String cardId;

	/**
	 * @param cardId the card the scripts are meant for
	 * @throws SCMLException if the card id cannot be written in XML
	 */
	public SCMLUtilities(String cardId) throws SCMLException {
		// Rejecting the card id here keeps every later setAttribute call for it from failing, so
		// an IllegalDataException in encodeSequence can only come from the label.
		String reason = Verifier.checkCharacterData(cardId);
		if (reason != null)
			throw new SCMLException("Invalid card id for SCML: " + reason);
		this.cardId = cardId;
	}

	public Element encodeAddSequence(Iterator apdus, String label) throws SCMLException {
		return encodeSequence("Add", apdus, label);
	}

	public Element encodeDeleteSequence(Iterator apdus, String label) throws SCMLException {
		return encodeSequence("Delete", apdus, label);
	}

	public Element encodeCommandSequence(Iterator apdus, String label) throws SCMLException {
		return encodeSequence("Command", apdus, label);
	}

	private Element encodeSequence(String sequence, Iterator apdus, String label) throws SCMLException {
		try {
			Element script = new Element(ROOT);
			script.setAttribute("cardId", cardId);
			script.setAttribute("sequence", sequence);
			script.addContent(new Element(LABEL).setText(label));
			while (apdus.hasNext()) {
				// Every element of the iterator must be a CommandAPDU, or a ClassCastException is
				// thrown.
				CommandAPDU apdu = (CommandAPDU) apdus.next();
				// Header and body are written as one hex string without spaces, which
				// SCMLToApduList splits back after four bytes.
				script.addContent(new Element(COMMAND).setText(ByteArrayUtilities.stringify_nospaces(apdu.getIsoCommand())));
			}
			return script;
		} catch (IllegalDataException e) {
			throw new SCMLException("Label cannot be written in SCML: " + e.getMessage());
		}
	}

	/**
	 * @return the script as XML text
	 */
	public String SCMLToString(Element script) {
		return new XMLOutputter(Format.getCompactFormat()).outputString(script);
	}

	/**
	 * Ends the script with a line break, so that scripts written one after
	 * another (as FileCardConnection does) stand one per line.
	 */
	public String postProcessXMLString(String xml) {
		return xml + "\n";
	}

	/**
	 * @return the root element of the SCML read from the stream
	 * @throws SCMLException if the stream holds no well-formed XML
	 */
	public Element parseSCML(InputStream in) throws SCMLException {
		try {
			SAXBuilder builder = new SAXBuilder();
			// These three features make the parser read only the stream, with no external DTD and
			// no external general or parameter entities.
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return builder.build(in).getRootElement();
		} catch (JDOMException e) {
			throw new SCMLException("Invalid SCML: " + e.getMessage());
		} catch (IOException e) {
			throw new SCMLException("Unable to read SCML: " + e.getMessage());
		}
	}

	/**
	 * @return the Label elements of the script
	 */
	public List getLabels(Element script) {
		return script.getChildren(LABEL);
	}

	/**
	 * Reads the APDUs of a script in their order: a Command becomes a CommandAPDU,
	 * a Response a ResponseApdu and a TerminalResponse a TerminalResponse.
	 */
	public List SCMLToApduList(Element script) {
		List apdus = new ArrayList();
		// Children are read in document order. Label and any unknown element add nothing to the
		// list.
		Iterator elements = script.getChildren().iterator();
		try {
			while (elements.hasNext()) {
				Element element = (Element) elements.next();
				if (COMMAND.equals(element.getName())) {
					byte[] command = ByteArrayUtilities.byteify_nospaces(element.getTextTrim());
					byte[] header = new byte[4];
					// The first four bytes are CLA INS P1 P2, e.g. "80F24000024F00" splits into
					// 80F24000 and a 3-byte body. A command of fewer than four bytes throws
					// ArrayIndexOutOfBoundsException here.
					System.arraycopy(command, 0, header, 0, 4);
					// A command of exactly four bytes keeps a null body.
					byte[] body = null;
					if (command.length > 4) {
						body = new byte[command.length - 4];
						System.arraycopy(command, 4, body, 0, body.length);
					}
					apdus.add(new CommandAPDU(header, body));
				} else if (RESPONSE.equals(element.getName())) {
					apdus.add(toResponseApdu(ByteArrayUtilities.byteify_nospaces(element.getTextTrim())));
				} else if (TERMINAL_RESPONSE.equals(element.getName())) {
					// The message text is taken untrimmed. A missing or non-decimal code attribute
					// throws NumberFormatException.
					apdus.add(new TerminalResponse(element.getText(), Integer.parseInt(element.getAttributeValue("code"))));
				}
			}
		} catch (MalformedAPDUException e) {
			// This rethrow is unchecked, so callers need not declare MalformedAPDUException.
			throw new IllegalArgumentException("Malformed APDU in SCML: " + e.getMessage());
		}
		return apdus;
	}

	private CommandResponse toResponseApdu(byte[] response) throws MalformedAPDUException {
		byte[] status = new byte[2];
		// The last two bytes are the status word and the rest is the body, e.g. "01029000" gives
		// body 0102 and status 9000. A response of fewer than two bytes throws
		// ArrayIndexOutOfBoundsException, not MalformedAPDUException.
		System.arraycopy(response, response.length - 2, status, 0, 2);
		if (response.length == 2)
			return new ResponseApdu(status);
		byte[] body = new byte[response.length - 2];
		System.arraycopy(response, 0, body, 0, body.length);
		return new ResponseApdu(status, body);
	}
}
