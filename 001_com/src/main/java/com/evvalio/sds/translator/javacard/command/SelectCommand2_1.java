/*
 * Translates a select request into a command APDU and records what the card sends back. Both
 * encoders build the same data field around an application identifier and pair it with the shared
 * header. The first encoder takes the identifier from the command's "ApplicationId"
 * platform-specific data and creates a new ApduOperation. The second takes it from an AddOperation
 * and puts the command on an ApduOperation the caller passes in. The decoder stores the response
 * body, as a string, in the operation result under the name "Response".
 */
package com.evvalio.sds.translator.javacard.command;

import com.evvalio.sds.cardoperation.AddOperation;
import com.evvalio.sds.cardoperation.CommandOperation;
import com.evvalio.sds.cardoperation.OperationResult;
import com.evvalio.sds.translator.apdu.ApduOperation;
import com.evvalio.sds.translator.apdu.CommandAPDU;
import com.evvalio.sds.translator.apdu.Exception.MalformedAPDUException;
import com.evvalio.sds.translator.apdu.ResponseApdu;
import com.evvalio.sds.translator.exception.CryptoEngineConnectionException;
import com.evvalio.sds.translator.exception.TranslationFailureException;
import com.evvalio.sds.translator.utils.ByteArrayUtilities;
import com.evvalio.sds.translator.utils.PlatformSpecificDataUtilities;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStoreElement;
import com.evvalio.standardinfrastructure.systemlogging.Message;

public class SelectCommand2_1 {
	// select by AID apdu header for vop
	private static final byte[] APDU_HEADER = { (byte) 0x00, (byte) 0xA4,
			(byte) 0x04, (byte) 0x00 };

	/**
	 * decodeSelectResponse
	 * 
	 * @param operationResult
	 *            OperationResult The currently building operation result
	 * @param responseApdu
	 *            ResponseApdu Response APDU from card
	 * @throws TranslationFailureException
	 */
	public static void decodeSelectResponse(OperationResult operationResult,
			ResponseApdu responseApdu) throws TranslationFailureException {
		byte[] resultBody = responseApdu.getBody();
		// A response with no body adds nothing, so the result then has no "Response" element.
		if (resultBody != null) {
			DataStoreElement dataElement = new SimpleTransDataStoreElement(
					"Response", ByteArrayUtilities.stringify(resultBody),
					"byte");
			operationResult.addDataElement(dataElement);
		}
	}

	/**
	 * encodeSelectCommand
	 * 
	 * @param command
	 *            CommandOperation Platform Independent Select Operation
	 * @return ApduOperation Platform Dependent Select APDU to transmit to vop
	 *         based card
	 */
	public static ApduOperation encodeSelectCommand(CommandOperation command)
			throws TranslationFailureException, CryptoEngineConnectionException {
		ApduOperation apduOperation = null;

		try {
			// get the pack AID
			DataStoreElement applicationId = (DataStoreElement) PlatformSpecificDataUtilities
					.getPlatformSpecificData(command,
							"ApplicationId");
			// The stored value is cast to String, so any other value type fails here with a
			// ClassCastException.
			byte[] appIdBytes = ByteArrayUtilities.byteify((String) applicationId.getValue());

			// Data layout is one length byte, the identifier bytes, then a trailing 0xFF; a 5-byte
			// identifier gives 7 bytes: [5, id0..id4, 0xFF].
			byte[] apduData = new byte[appIdBytes.length + 2];
			// The cast keeps only the low 8 bits of the length, so lengths of 128 or more do not
			// come out as their plain value.
			apduData[0] = (byte) appIdBytes.length;
			apduData[apduData.length-1] = (byte)0xFF;
			System.arraycopy(appIdBytes, 0, apduData, 1, appIdBytes.length);

			CommandAPDU commandApdu = new CommandAPDU(APDU_HEADER, apduData);
			// The name is looked up by the command's id, so an id outside the VopCommandId array
			// throws ArrayIndexOutOfBoundsException.
			commandApdu
					.setCommandName(JavaCardCommand.VopCommandId[command
							.getCommandId()]);

			apduOperation = new ApduOperation();
			apduOperation.setCommandList(commandApdu);

			return apduOperation;
		} catch (MalformedAPDUException m) {
			throw new TranslationFailureException(
					"Error in SelectCommand2_1.encodeSelectCommand: " + m);
		}

	}

	/**
	 * encodeSelectCommand
	 * 
	 * @param add
	 *            AddOperation Platform Independent Select Operation
	 * @return ApduOperation Platform Dependent Select APDU to transmit to vop
	 *         based card
	 */
	public static ApduOperation encodeSelectCommand(
			ApduOperation apduOperation, AddOperation add)
			throws TranslationFailureException, CryptoEngineConnectionException {
		try {
			Message.trace("---> In encodeSelectCommand of Reperso");

			// get the pack AID
			String aidElement = add.getAID();

			// Same layout and length handling as the first encoder, but the identifier comes
			// straight from the AddOperation.
			byte[] appIdBytes = ByteArrayUtilities.byteify(aidElement);

			byte[] apduData = new byte[appIdBytes.length + 2];
			apduData[0] = (byte) appIdBytes.length;
			apduData[apduData.length-1] = (byte)0xFF;
			System.arraycopy(appIdBytes, 0, apduData, 1, appIdBytes.length);

			CommandAPDU commandApdu = new CommandAPDU(APDU_HEADER, apduData);
			commandApdu
					.setCommandName(JavaCardCommand.VopCommandId[17]);

			// The caller's apduOperation must not be null, since it is used without a check.
			apduOperation.setCommandList(commandApdu);
			Message.trace("---> In encodeSelectCommand of commandApdu="
					+ commandApdu);
			return apduOperation;
		} catch (MalformedAPDUException m) {
			throw new TranslationFailureException(
					"Error in SelectCommand2_1.encodeSelectCommand with AddOPeration: "
							+ m);
		}

	}

}
