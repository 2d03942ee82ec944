package com.evvalio.sds.translator.javacard;

import com.evvalio.sds.cardoperation.AddOperation;
import com.evvalio.sds.cardoperation.BuildableImage;
import com.evvalio.sds.cardoperation.CommandOperation;
import com.evvalio.sds.cardoperation.DeleteOperation;
import com.evvalio.sds.cardoperation.OperationResult;
import com.evvalio.sds.cardoperation.SimpleCommandOperation;
import com.evvalio.sds.translator.ApduTranslator;
import com.evvalio.sds.translator.apdu.ApduOperation;
import com.evvalio.sds.translator.apdu.CommandResponse;
import com.evvalio.sds.translator.apdu.ResponseApdu;
import com.evvalio.sds.translator.exception.CryptoEngineConnectionException;
import com.evvalio.sds.translator.exception.TranslationFailureException;
import com.evvalio.sds.translator.javacard.command.DeleteCommand2_1;
import com.evvalio.sds.translator.javacard.command.ExternalAuthenticateCommand2_1;
import com.evvalio.sds.translator.javacard.command.GeneralCommand2_1;
import com.evvalio.sds.translator.javacard.command.GetDataCommand2_1;
import com.evvalio.sds.translator.javacard.command.InitializeUpdateCommand2_1;
import com.evvalio.sds.translator.javacard.command.InstallCommand2_1;
import com.evvalio.sds.translator.javacard.command.JavaCardCommand;
import com.evvalio.sds.translator.javacard.command.LoadCommand2_1;
import com.evvalio.sds.translator.javacard.command.PutKeyCommand2_1;
import com.evvalio.sds.translator.javacard.command.SelectCommand2_1;
import com.evvalio.sds.translator.javacard.command.StoreCommand2_1;
import com.evvalio.sds.translator.utils.ByteArrayUtilities;
import com.evvalio.sds.translator.utils.PlatformSpecificDataUtilities;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStoreElement;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.util.Iterator;

public class Java2_1ApduTranslator implements ApduTranslator
{
	/**
	 * Shared by all encode calls on this instance. It stays null until an External Authenticate,
	 * or a command not marked SecureOperation, creates one. encodeAddOperation and
	 * encodeDeleteOperation refuse to run while it is null.
	 */
	private VopSecurityManager2_1 securityManager = null;

	/**
	 *
	 * Decodes the results from the apdu response.
	 *
	 * @param apduResponse A named entity containing the results returned from processing the APDUs.
	 * @return An OperationResult object containing the status of the operation.
	 */
	public OperationResult decodeOperation(ApduOperation apduResponse)
	{
		OperationResult operationResult = null;

 		// Verify that the Card Operation was successful
		operationResult = apduResponse.verifyOperationResult(new JavaErrors());

		// On success, every response that carries a body adds one element named "Response", in the
		// order the iterator yields them. Responses without a body add nothing.
		if( operationResult.isSuccessful() )
		{
			Iterator results = apduResponse.getResponseIterator();
			while( results.hasNext() )
			{
				ResponseApdu nextResult = (ResponseApdu)results.next();

				// Get response bytes, if available
				byte[] resultBody = nextResult.getBody();
				if(resultBody != null)
				{
					// If there are Response bytes, create a data store element
					// with them (as a stringified byte array) for the sds client to get
					// Such is the case in, e.g., a SelectCommand
					DataStoreElement dataElement = new SimpleTransDataStoreElement("Response", ByteArrayUtilities.stringify(resultBody), "byte");
					operationResult.addDataElement(dataElement);
				}
			}
		}
		else
		{
			//  Check if this is an error that means that there is no VOP loaded
			CommandResponse cmdResp = apduResponse.GetFirstErrorResponse();
			byte[] respBytes = cmdResp.getStatus();
			// Only these three status words become the "Application not loaded" result with error
			// code 8. Any other failure keeps the result from verifyOperationResult. Once the
			// array is non-null, two status bytes are read from it.
			if ( respBytes != null && ((( respBytes[0] == (byte)0x62)
				&&(respBytes[1] == (byte)0x00)) ||
				(( respBytes[0] == (byte)0x6A)
					&&(respBytes[1] == (byte)0x82))  ||
				(( respBytes[0] == (byte)0x6A)
					&&(respBytes[1] == (byte)0x88 ))
				))
			{
				//  Return a special OperationResult to indicate there is no VOP loaded
				//  Form is return new OperationResult(boolean result, String errorMsg, int errorCode);
				 operationResult = new OperationResult(false,"Application not loaded",8);

			}
		}


		return operationResult;
	}

	public OperationResult decodeCommandOperation(ApduOperation apduResponse)
	{
		// Command results use the same decoding as Add results, including the "Response" body
		// elements.
		return decodeOperation(apduResponse);
	}

   	/**
	 * Encodes the CommandOperation into an ApduOperation
	 *
	 * @param command This is the command operation to be encoded into apdus.
	 * @throw TranslationFailureException Thrown if a data error occurs during translation of the data.
	 * @throw CryptoEngineConnectionException Thrown if an error occurs while sending a command to the cryptoEngine
	 * @return The ApduOperation representing the CommandOperation
	 */
	public ApduOperation encodeCommandOperation(CommandOperation command) throws TranslationFailureException, CryptoEngineConnectionException
	{
		Message.trace("Java2_1ApduTranslator: encodeCommandOperation: with command id-->" + command.getCommandId());
		ApduOperation apduOperation = null;
		try
		{
			// catch the class cast exceptions from the platform specific data elements.
			// This happens if the platform specific data was not placed in the proper
			// data store data types.
			switch(command.getCommandId()) {
			case JavaCardCommand.GENERAL_CMD:
				if (command.getCommandType() != CommandOperation.APDU_COMMAND_TYPE)
					throw new TranslationFailureException("commandId = UNSPECIFIED_COMMAND_ID, but command_type != APDU_COMMAND_TYPE in Java2_1ApduTranslator.encodeCommandOperation");

				// Create a SecurityManager to hold the Security Commands unless one already exists.
				if( securityManager == null)
				{
					// The SecureOperation value must be a Boolean. Any other type is reported
					// through the ClassCastException handler below.
					if(((Boolean)PlatformSpecificDataUtilities.getPlatformSpecificDataValue(command, "SecureOperation")).booleanValue())
					{
						throw new TranslationFailureException("securityManager = null, but operation is SECURE_OPERATION");
					}
					securityManager = new VopSecurityManager2_1();
					securityManager.makeVopSecurityManager2_1(command);
				}

				apduOperation = GeneralCommand2_1.encodeGeneralCommand2_1(securityManager, command);
				break;
			case JavaCardCommand.GETDATA_CMD:
				apduOperation = GetDataCommand2_1.encodeGetDataCommand(command);
				break;
			case JavaCardCommand.INSTALL_CMD:
				if( securityManager == null)
				{
					if(((Boolean)PlatformSpecificDataUtilities.getPlatformSpecificDataValue(command, "SecureOperation")).booleanValue())
					{
						throw new TranslationFailureException("securityManager = null, but operation is SECURE_OPERATION");
					}
					securityManager = new VopSecurityManager2_1();
					securityManager.makeVopSecurityManager2_1(command);
				}

				apduOperation = InstallCommand2_1.encodeInstallCommand(securityManager, command);
				break;
			case JavaCardCommand.PUTKEY_CMD:
				// Put Key on card
				if( securityManager == null)
				{
					if(((Boolean)PlatformSpecificDataUtilities.getPlatformSpecificDataValue(command, "SecureOperation")).booleanValue())
					{
						throw new TranslationFailureException("securityManager = null, but operation is SECURE_OPERATION");
					}
					securityManager = new VopSecurityManager2_1();
					securityManager.makeVopSecurityManager2_1(command);
				}

				apduOperation = PutKeyCommand2_1.encodePutKeyCommand(securityManager, command);
				break;
			case JavaCardCommand.SELECT_CMD:
				apduOperation = SelectCommand2_1.encodeSelectCommand(command);
				break;
			case JavaCardCommand.INITIALIZEUPDATE_CMD:
				apduOperation = InitializeUpdateCommand2_1.encodeInitializeUpdateCommand(command);
				break;
			case JavaCardCommand.EXTAUTHENTICATE_CMD:
				// Start a new security manager for the External Authenticate Apdu
				securityManager = new VopSecurityManager2_1();
				apduOperation = ExternalAuthenticateCommand2_1.encodeExternalAuthenticateCommand(securityManager, command);
				break;
			case JavaCardCommand.STORE_DATA_CMD:
				System.out.println("IN STORE_DATA_CMD");
				// Create a SecurityManager to hold the Security Commands unless one already exists.
				if( securityManager == null)
				{
					if(((Boolean)PlatformSpecificDataUtilities.getPlatformSpecificDataValue(command, "SecureOperation")).booleanValue())
					{
						throw new TranslationFailureException("securityManager = null, but operation is SECURE_OPERATION");
					}
					securityManager = new VopSecurityManager2_1();
					securityManager.makeVopSecurityManager2_1(command);
				}
				apduOperation = StoreCommand2_1.encodeStoreCommand(securityManager, command);
				break;
			 default:
				break;
			}

		}
		catch (ClassCastException e)
		{
			throw new TranslationFailureException("Wrong type of object passed in a platform specific data store in Java2_1ApduTranslator.encodeCommandOperation: " + e.toString());
		}

		return apduOperation;
	}

   	/**
	 * Encodes the AddOperation into an ApduOperation
	 *
	 * @param add This is the Add operation to be encoded into apdus.
	 * @throw TranslationFailureException Thrown if a data error occurs during translation of the data.
	 * @throw CryptoEngineConnectionException Thrown if an error occurs while sending a command to the cryptoEngine
	 * @return The ApduOperation representing the AddOperation
	 */
	public ApduOperation encodeAddOperation(AddOperation add) throws TranslationFailureException, CryptoEngineConnectionException
	{
		Message.trace("IN encodeAddOperation");
		ApduOperation apduOperation = null;
		try
		{
			if( securityManager == null)
			{
				// securityManager does not exist, so throw an exception since add operation should already be secure
				throw new TranslationFailureException("securityManager = null, but add operation should be SECURE_OPERATION");
			}

			// install the DAP key on the card (if present)
			DataStoreElement keyElement = add.getPlatformSpecificData("JavaCardDapKey");
			if (keyElement != null)
			{
				// The key check element is looked up only when a DAP key element is present.
				apduOperation = installDapKey(keyElement, (DataStoreElement)PlatformSpecificDataUtilities.getPlatformSpecificData(add, "JavaCardKeyCheck"));
			}

			DataStoreElement installParameter = (DataStoreElement) PlatformSpecificDataUtilities.getPlatformSpecificData(add, "InstallRefControlParam");


			// Okay, got the value of the install parameter
			Integer installParameterInt = (Integer)installParameter.getValue();
			// Only the low 8 bits of the stored Integer are kept, so 0x10E is treated as 0x0E.
			byte installParameterByte = installParameterInt.byteValue();

			// if install for load
			if ((installParameterByte & (byte)0x02) == (byte)0x02) {
				Message.trace("installParameterByte in INSTALL_LOAD=" + installParameterByte);
				apduOperation = installLoad(apduOperation, add);
				// Do load commands
				load(apduOperation, add);
			}

			if ((installParameterByte & (byte)0x0C) == (byte)0x0C) {
				Message.trace("installParameterByte in INSTALL_INSTALL_SELECTABLE="+installParameterByte);
				apduOperation = installSelectable(apduOperation, add);

				// if there is a REPERSO or PERSO REFERENCE CONTROL
				Message.trace("--> Java2_1ApduTranslator: encodeAddOperation: After INSTALL_INSTALL_SELECTABLE");
				Message.trace("--> Java2_1ApduTranslator: encodeAddOperation: getPlatformSpecificData=" + PlatformSpecificDataUtilities.getPlatformSpecificData(add,"REPERSO"));
				Message.trace("--> Java2_1ApduTranslator: encodeAddOperation: Full PlatformSpecificData == " + add.toString());
				DataStoreElement repersoElement = (DataStoreElement)PlatformSpecificDataUtilities.getPlatformSpecificData(add,"REPERSO");
				// A select is added only when the REPERSO element holds exactly "REPERSO" or
				// "PERSO". Any other value, or no element, leaves the operation as it was after
				// install-selectable.
				if (repersoElement != null) {
					String reperso = (String)repersoElement.getValue();
					if (reperso != null && reperso != "" && (reperso.equals("REPERSO") || reperso.equals("PERSO") ))  {
						// encode REPERSO operation
						apduOperation = encodeRepersoOperation(apduOperation, add);
					}
				}
			}

		}
		catch (ClassCastException e)
		{
			throw new TranslationFailureException("Wrong type of object passed in a platform specific data store in Java2_1ApduTranslator.encodeAddOperation: " + e.toString());
		}

		return apduOperation;
	}

	/**
	 * installDapKey
	 *
	 * @param keyElement This the key element with the Dap Key
	 * @param checkKeyElement This the key element with the check key
	 *
	 */
	public ApduOperation installDapKey(DataStoreElement keyElement, DataStoreElement checkKeyElement) throws TranslationFailureException, CryptoEngineConnectionException
	{
		ApduOperation apduOperation = null;

		SimpleCommandOperation putKey = new SimpleCommandOperation(JavaCardCommand.PUTKEY_CMD);

		SimpleTransDataStoreElement p1Element = new SimpleTransDataStoreElement("KeyVersion", new Integer(0x00),"Integer");
		putKey.setPlatformSpecificData(p1Element);

		SimpleTransDataStoreElement p2Element = new SimpleTransDataStoreElement("KeyIndex", new Integer(0x01),"Integer");
		putKey.setPlatformSpecificData(p2Element);

		SimpleTransDataStoreElement newKeySetVersionElement = new SimpleTransDataStoreElement("NewKeySetVersion", new Integer(0x7E),"Integer");
		putKey.setPlatformSpecificData(newKeySetVersionElement);

		SimpleTransDataStoreElement algorithmIdentifierElement = new SimpleTransDataStoreElement("AlgorithmId", new Integer(0x81),"Integer");
		putKey.setPlatformSpecificData(algorithmIdentifierElement);

		// Add the key check data
		putKey.setPlatformSpecificData(checkKeyElement);

		// Call down to PutKeyCommand2_1 to encode the PUT KEY command
		apduOperation = PutKeyCommand2_1.encodePutKeyCommand(securityManager, putKey);

		return apduOperation;
	}

  		/**
	 	 * installLoad
	 	 *
	 	 */
		public ApduOperation installLoad(ApduOperation apduOperation, AddOperation add) throws TranslationFailureException, CryptoEngineConnectionException
		{
			add.getAID();

			SimpleCommandOperation installLoad = new SimpleCommandOperation(JavaCardCommand.INSTALL_CMD);

			DataStoreElement aidLoadFile = (DataStoreElement) PlatformSpecificDataUtilities.getPlatformSpecificData(add, "AidLoadFile");
			installLoad.setPlatformSpecificData(aidLoadFile);

			SimpleTransDataStoreElement refControlParam = new SimpleTransDataStoreElement("InstallRefControlParam", new Integer(0x02),"Integer");
			installLoad.setPlatformSpecificData(refControlParam);


			DataStoreElement installLoadEndDataField = add.getPlatformSpecificData("InstallLoadEndDataField");
			// An element whose value is null is left out here, whereas installSelectable adds the
			// element whenever it exists.
			if(installLoadEndDataField != null)
			{
				if(installLoadEndDataField.getValue() != null)
				{
					installLoad.setPlatformSpecificData(installLoadEndDataField);
				}
			}

			if (apduOperation == null) {
				// Call down to InstallCommand2_1 to encode the install load command
				apduOperation = InstallCommand2_1.encodeInstallCommand(securityManager, installLoad);
			}
			else {
				InstallCommand2_1.encodeInstallCommand(apduOperation, securityManager, installLoad);
			}

			return apduOperation;
		}

		public void load(ApduOperation apduOperation, AddOperation add) throws TranslationFailureException, CryptoEngineConnectionException
		{
			SimpleCommandOperation load = new SimpleCommandOperation(JavaCardCommand.LOAD_CMD);

			BuildableImage image = add.getAppletImage();

			// Only an image named "ALU" with non-null data is accepted. Its bytes are passed on as
			// a string under "AppletImage".
			if (!image.getName().equals("ALU")) {
				throw new TranslationFailureException("invalid ALU image format detected in Java2_1ApduTranslator.encodeAddOperation");
			}

			byte[] alu = image.getImageData();

			if (alu == null) {
				throw new TranslationFailureException("null ALU data detected in Java2_1ApduTranslator.encodeAddOperation");
			}

			SimpleTransDataStoreElement appletLoadImageStore = new SimpleTransDataStoreElement(
										"AppletImage",
										ByteArrayUtilities.stringify(alu),
										"String"
										);
			load.setPlatformSpecificData(appletLoadImageStore);

			// Call down to LoadCommand2_1 to encode the load command
			LoadCommand2_1.encodeLoadCommand(apduOperation, securityManager, load);
		}

		/**
		 * Builds install-and-make-selectable with reference control 0x0C. It carries the load file
		 * AID, the AID within it, the install end data, the add's AID and the applet image, and
		 * follows the same append-or-create rule as installLoad.
		 */
		public ApduOperation installSelectable(ApduOperation apduOperation, AddOperation add) throws TranslationFailureException, CryptoEngineConnectionException
		{
			String aid = add.getAID();

			SimpleCommandOperation installInstallSelectable = new SimpleCommandOperation(JavaCardCommand.INSTALL_CMD);

			DataStoreElement aidLoadFile = (DataStoreElement) PlatformSpecificDataUtilities.getPlatformSpecificData(add, "AidLoadFile");
			installInstallSelectable.setPlatformSpecificData(aidLoadFile);

			DataStoreElement aidWithinLoadFile = (DataStoreElement) PlatformSpecificDataUtilities.getPlatformSpecificData(add, "AidWithinLoadFile");
			installInstallSelectable.setPlatformSpecificData(aidWithinLoadFile);

			// add the install end data field
			DataStoreElement installEndDataField = (DataStoreElement) PlatformSpecificDataUtilities.getPlatformSpecificData(add, "InstallEndDataField");
			installInstallSelectable.setPlatformSpecificData(installEndDataField);

			DataStoreElement installLoadEndDataField = add.getPlatformSpecificData("InstallLoadEndDataField");
			if(installLoadEndDataField != null)
			{
				installInstallSelectable.setPlatformSpecificData(installLoadEndDataField);
			}

			SimpleTransDataStoreElement aidElement = new SimpleTransDataStoreElement("ApplicationId",aid,"String");
			installInstallSelectable.setPlatformSpecificData(aidElement);

			SimpleTransDataStoreElement refControlParam = new SimpleTransDataStoreElement("InstallRefControlParam", new Integer(0x0C),"Integer");
			installInstallSelectable.setPlatformSpecificData(refControlParam);

			BuildableImage image = add.getAppletImage();

			// Same image rule as load: the name must be "ALU" and the data non-null.
			if (!image.getName().equals("ALU")) {
				throw new TranslationFailureException("invalid PDI image format detected in Java2_1ApduTranslator.installSelectable");
			}

			byte[] alu = image.getImageData();

			if (alu == null) {
				throw new TranslationFailureException("null PDI data detected in Java2_1ApduTranslator.installSelectable");
			}

			SimpleTransDataStoreElement appletLoadImageStore = new SimpleTransDataStoreElement(
										"AppletImage",
										ByteArrayUtilities.stringify(alu),
										"String"
										);

			installInstallSelectable.setPlatformSpecificData(appletLoadImageStore);
			if (apduOperation == null) {
				// Call down to InstallCommand2_1 to encode the install selectable command
				apduOperation = InstallCommand2_1.encodeInstallCommand(securityManager, installInstallSelectable);
			}
			else {
				// Call down to InstallCommand2_1 to encode the install selectable command
				InstallCommand2_1.encodeInstallCommand(apduOperation, securityManager, installInstallSelectable);
			}

			return apduOperation;
		}

	/**
	 *
	 * Decodes the results from the apdu response.
	 *
	 * @param apduResponse A named entity containing the results returned from processing the APDUs.
	 * @return An OperationResult object containing the status of the operation.
	 */
	public OperationResult decodeAddOperation(ApduOperation apduResponse) throws TranslationFailureException
	{
		return decodeOperation(apduResponse);
	}


	/**
	 *
	 * Decodes the results from the apdu response.
	 *
	 * @param apduResponse A named entity containing the results returned from processing the APDUs.
	 * @return An OperationResult object containing the status of the operation.
	 */
	public OperationResult decodeDeleteOperation(ApduOperation apduResponse) throws TranslationFailureException
	{
		JavaErrors translator = new JavaErrors();
		OperationResult opRes = apduResponse.verifyOperationResult(translator);

		// Same status-word mapping as decodeOperation. A successful delete returns the verified
		// result without copying response bodies into data elements.
		if (!opRes.isSuccessful())
		{
			CommandResponse cmdResp = apduResponse.GetFirstErrorResponse();
			byte[] respBytes = cmdResp.getStatus();
			if ( respBytes != null && ((respBytes[0] == (byte)0x62 &&
						   respBytes[1] == (byte)0x00)
						  ||
						  (respBytes[0] == (byte)0x6A &&
						   respBytes[1] == (byte)0x82) ||
						 (respBytes[0] == (byte)0x6A &&
							 respBytes[1] == (byte)0x88 )))
									{
				//  Return a special OperationResult to indicate there is no VOP loaded
			//  Form is return new OperationResult(boolean result, String errorMsg, int errorCode);
				 opRes = new OperationResult(false,"Application not loaded",8);
			}
		}


		return opRes;
	}

   	/**
	 * Encodes the DeleteOperation into an ApduOperation
	 *
	 * @param delete This is the Delete operation to be encoded into apdus.
	 * @throw TranslationFailureException Thrown if a data error occurs during translation of the data.
	 * @throw CryptoEngineConnectionException Thrown if an error occurs while sending a command to the cryptoEngine
	 * @return The ApduOperation representing the DeleteOperation
	 */
	public ApduOperation encodeDeleteOperation(DeleteOperation delete) throws TranslationFailureException, CryptoEngineConnectionException
	{
		ApduOperation apduOperation = null;
		try
		{
			// Delete, like Add, needs a manager created earlier by an External Authenticate or an
			// unsecured command.
			if( securityManager == null)
			{
				throw new TranslationFailureException("securityManager = null, but add operation should be SECURE_OPERATION");
			}

			apduOperation = DeleteCommand2_1.encodeDeleteCommand(securityManager, delete);
		}
		catch (ClassCastException e)
		{
			throw new TranslationFailureException("Wrong type of object passed in a platform specific data store in Java2_1ApduTranslator.encodeDeleteOperation: " + e.toString());
		}

		return apduOperation;
	}

		/**
	 	 * encodeRepersoOperation
	 	 *
	 	 */
		public ApduOperation encodeRepersoOperation(ApduOperation apduOperation, AddOperation add) throws TranslationFailureException, CryptoEngineConnectionException
		{
			ApduOperation repersoApduOperation = null;
			try
			{
				Message.trace("--> In encodeRepersoOperation");
				repersoApduOperation = SelectCommand2_1.encodeSelectCommand(apduOperation, add);
			}
			catch (ClassCastException e)
			{
			throw new TranslationFailureException("Wrong type of object passed in a platform specific data store in Java2_1ApduTranslator.encodeRepersoOperation: " + e.toString());
		}

			return repersoApduOperation;
	}
}
