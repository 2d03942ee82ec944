/*
 * Turns generic card operations (add, delete and command) into ordered lists of MultOS APDUs, and
 * turns card responses back into OperationResults. An add parses an ALU image and an ALC
 * certificate from the operation. It then emits an open command that declares every section
 * length, a load command for each non-empty section, and a final create command. A delete emits
 * one command built from a delete certificate. Every command passes through buildCommand, which
 * cuts the body into APDUs of at most 249 data bytes, each expecting status 90 00. The decode
 * methods let MultosErrors judge the response and then remap a few specific status words to result
 * codes 8 or 9.
 */
package com.evvalio.sdsextensions.translator.multos;

import com.evvalio.sds.cardoperation.AddOperation;
import com.evvalio.sds.cardoperation.BuildableImage;
import com.evvalio.sds.cardoperation.BuildableImageLeaf;
import com.evvalio.sds.cardoperation.CommandOperation;
import com.evvalio.sds.cardoperation.DeleteOperation;
import com.evvalio.sds.cardoperation.OperationResult;
import com.evvalio.sds.translator.ApduTranslator;
import com.evvalio.sds.translator.apdu.ApduOperation;
import com.evvalio.sds.translator.apdu.CommandAPDU;
import com.evvalio.sds.translator.apdu.CommandResponse;
import com.evvalio.sds.translator.apdu.Exception.MalformedAPDUException;
import com.evvalio.sds.translator.apdu.ResponseApdu;
import com.evvalio.sds.translator.exception.TranslationFailureException;
import com.evvalio.sds.translator.utils.ByteArrayUtilities;
import com.evvalio.sdsextensions.translator.multos.command.CreateCommand;
import com.evvalio.sdsextensions.translator.multos.command.DeleteCommand;
import com.evvalio.sdsextensions.translator.multos.command.GetMultosDataCommand;
import com.evvalio.sdsextensions.translator.multos.command.LoadCodeCommand;
import com.evvalio.sdsextensions.translator.multos.command.LoadDataCommand;
import com.evvalio.sdsextensions.translator.multos.command.LoadDirCommand;
import com.evvalio.sdsextensions.translator.multos.command.LoadFciCommand;
import com.evvalio.sdsextensions.translator.multos.command.LoadKtuCommand;
import com.evvalio.sdsextensions.translator.multos.command.LoadSigCommand;
import com.evvalio.sdsextensions.translator.multos.command.MultosCommand;
import com.evvalio.sdsextensions.translator.multos.command.OpenCommand;
import com.evvalio.sdsextensions.translator.multos.command.SelectCommand;
import com.evvalio.sdsextensions.translator.multos.command.SelectMasterfileCommand;
import com.evvalio.sdsextensions.translator.multos.data.AdditionalData;
import com.evvalio.sdsextensions.translator.multos.data.AppDeleteCert;
import com.evvalio.sdsextensions.translator.multos.data.AppLoadCert;
import com.evvalio.sdsextensions.translator.multos.data.Length;
import com.evvalio.sdsextensions.translator.multos.data.MultOSApplicationLoadUnit;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStoreElement;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.util.Iterator;

/**
 * Has no fields, so each call works only on the objects it creates or is given, and calls do not
 * depend on each other.
 */
public class Multos4ApduTranslator implements ApduTranslator
{	

	/**
	 * Builds a Multos Delete Operation
	 * @param deleteCertificate - a signed Delete Certificate
	 * @return ApduOperation - An ordered list of apdu's
	 */
	private ApduOperation deleteApplication(byte[] deleteCertificate) throws MalformedAPDUException
	{
        // A MalformedAPDUException passes through unchanged. Any other Throwable, such as a parse
        // failure inside AppDeleteCert, becomes a MalformedAPDUException that carries its toString
        // text.
        try 
        {    
		    AppDeleteCert appDeleteCertificate = new AppDeleteCert(deleteCertificate);	
		    DeleteCommand deleteCommand = new DeleteCommand(appDeleteCertificate);
				
		    ApduOperation apduOperation = new ApduOperation();
		    // The delete is one logical command, but buildCommand may still split it into several
		    // APDUs when the certificate body is longer than 249 bytes.
		    buildCommand(apduOperation, deleteCommand);
		    return apduOperation;
		}
        catch (MalformedAPDUException t)
        {
            throw t;
        }
        catch (Throwable t)
        {
            throw new MalformedAPDUException("Error Detected in method deleteApplication : " +  t.toString());
        }
		    
	}
	
	/**
	 * Builds a MultOS Application Load Operation
	 * @param ALU_Buffer - an unsigned MultOS Application Load Unit. (ALU Format)
	 * @param ALC_Buffer - a signed Application Load Certificate (ALC Format)
	 * @return ApduOperation - An ordered list of apdu's
	 */		
	private ApduOperation loadApplication(byte[] ALU_Buffer, byte[] ALC_Buffer)  throws MalformedAPDUException
	{
		// Created before the try, but it is only returned when every step succeeds; on any failure
		// the partly filled operation is dropped.
		ApduOperation apduOperation = new ApduOperation();		
		try
        {
			MultOSApplicationLoadUnit multosApplicationLoadUnit = new MultOSApplicationLoadUnit(ALU_Buffer);			
					
			AppLoadCert appLoadCertificate = new AppLoadCert(ALC_Buffer);
			// Collects the ALC fields that the open command sends ahead of any section data.
			AdditionalData additionalData = new AdditionalData(
					appLoadCertificate.getMSMAppPermissions(), 
						 appLoadCertificate.getAppId(), 
						 appLoadCertificate.getFileModeType(),
						 appLoadCertificate.getSessionDataSize(),
						 appLoadCertificate.getRandomSeed(),
						 appLoadCertificate.getAccessList(), 
						 appLoadCertificate.getAppCodeHash());
			
			// Each Length serves two roles: getDataBytes gives the encoded size placed in the open
			// command, and isZero later decides whether that section's load command is emitted at
			// all.
			Length codeLen = new Length(multosApplicationLoadUnit.getApplicationUnit().getCodeLength());		
			byte[] codeLenBytes = codeLen.getDataBytes();
			
			Length dataLen = new Length(multosApplicationLoadUnit.getApplicationUnit().getDataLength());
			byte[] dataLenBytes = dataLen.getDataBytes();
					
			byte[] sigBuff = multosApplicationLoadUnit.getSignature();
			Length appSigLen;
			// A missing signature is treated as zero length, so the open command still declares it
			// and no load-signature APDU follows.
			if (sigBuff != null)
			{
				appSigLen = new Length(sigBuff.length);
			}
			else
			{
				appSigLen = new Length(0);
			}
			
			byte[] appSigLenBytes = appSigLen.getDataBytes();
			
			Length dirLen = new Length(multosApplicationLoadUnit.getDirectoryEntry().getLength());
			byte[] dirLenBytes = dirLen.getDataBytes();
		
			Length fciLen = new Length(multosApplicationLoadUnit.getControlUnit().getLength());
			byte[] fciLenBytes = fciLen.getDataBytes();
			
			Length ktuLen;
			byte[] buffer = multosApplicationLoadUnit.getKeyTransformerBytes();
			// The key transformer is handled like the signature: when absent it is declared as
			// zero length and never loaded.
			if (buffer != null)
			{
				ktuLen = new Length(buffer.length);
			}
			else
			{
				ktuLen = new Length(0);
			}			
			byte[] ktuLenBytes = ktuLen.getDataBytes();
			
			// Open must come first because it announces all six section sizes before any section
			// is sent.
			OpenCommand openCommand = new OpenCommand(
				additionalData, 
				codeLenBytes, dataLenBytes, dirLenBytes, 
				fciLenBytes, appSigLenBytes, ktuLenBytes);
			
					
			buildCommand(apduOperation, openCommand);
					
			// Sections are sent in a fixed order: code, data, directory, FCI, signature, KTU. For
			// example, an ALU with code, data, directory and FCI but no signature and no KTU
			// yields open, load code, load data, load dir, load FCI, create.
			if (!codeLen.isZero())
			{
				LoadCodeCommand loadCodeCommand = new LoadCodeCommand(multosApplicationLoadUnit.getApplicationUnit().getCodeBlock());			
				buildCommand(apduOperation, loadCodeCommand);
			}
									
			if (!dataLen.isZero())
			{	
				LoadDataCommand loadDataCommand = new LoadDataCommand(multosApplicationLoadUnit.getApplicationUnit().getDataBlock());
				buildCommand(apduOperation, loadDataCommand);
			}
					
					
			if (!dirLen.isZero())
			{
				LoadDirCommand loadDirCommand = new LoadDirCommand(multosApplicationLoadUnit.getDirectoryEntry());				
				buildCommand(apduOperation, loadDirCommand);
			}
			
			if (!fciLen.isZero())
			{	
				LoadFciCommand loadFciCommand = new LoadFciCommand(multosApplicationLoadUnit.getControlUnit());			
				buildCommand(apduOperation, loadFciCommand);
			}
			
			if (!appSigLen.isZero())
			{
				LoadSigCommand loadSigCommand = new LoadSigCommand(multosApplicationLoadUnit.getSignature());
				buildCommand(apduOperation, loadSigCommand);
			}
			
			if (!ktuLen.isZero())
			{
				LoadKtuCommand loadKtuCommand = new LoadKtuCommand(multosApplicationLoadUnit.getKeyTransformerBytes());			
				buildCommand(apduOperation, loadKtuCommand);		
			}
					
			// Create closes the sequence and is built from the full load certificate, not from the
			// ALU.
			CreateCommand createCommand = new CreateCommand(appLoadCertificate);
			buildCommand(apduOperation, createCommand);
			
			return apduOperation;
		}
        catch (MalformedAPDUException t)
        {
            throw t;
        }
        catch (Throwable t)
        {
            throw new MalformedAPDUException("Error Detected in method loadApplication : " +  t.toString());
        }
	}	
				
		
	private void buildCommand(ApduOperation apduOperation, MultosCommand command)
	throws MalformedAPDUException			
	{		
        try 
        {    
		    // Called once per MultosCommand. It appends one or more CommandAPDUs to the shared
		    // operation, in the order the card must receive them.
		    byte[] commandBody = command.getCommandBody();
		    String commandName = command.getCommandName();
		    byte le = command.getResponseLength();
		    int offset = 0; // Offset into the command body of the current apdu
		    // Worked example: a 600-byte body makes the loop emit 249 bytes at offset 0 and 249 at
		    // offset 249, leaving 102 bytes for the final APDU at offset 498.
		    int maxCommandBodyLength = 249; // 254(Max APDU length) - 4 (CLA,INS,P1,P2) - 1 (P3)
		    int dataLength = commandBody.length;
		    // Every APDU this method builds, chunk or final, expects status 90 00.
		    byte[] expectedResponse = {(byte)0x90,(byte)0x00};
		    while (dataLength > maxCommandBodyLength)	
		    {
			    // The header is fetched per offset, so a command can vary its header bytes from
			    // one chunk to the next.
			    byte[] apduHeader = command.getApduHeader(offset);	//Gives apdu: CLA INS P1 P2
			    byte[] apduData = new byte[maxCommandBodyLength+1];
			    // The first data byte is the chunk length (249, which fits in one byte), followed
			    // by the body slice.
			    apduData[0] = (byte) maxCommandBodyLength;
			    System.arraycopy(commandBody, offset, apduData, 1, maxCommandBodyLength);					
			    CommandAPDU commandApdu = new CommandAPDU(apduHeader, apduData);		
			    commandApdu.setExpectedStatus(new Byte(expectedResponse[0]), new Byte(expectedResponse[1]));
			    commandApdu.setCommandName(commandName);
			    // Chunks never carry Le; only the last APDU below can ask for response data.
			    apduOperation.setCommandList(commandApdu);
			    offset += maxCommandBodyLength;	
			    dataLength -= maxCommandBodyLength;
		    }
		    
		    byte[] apduHeader = command.getApduHeader(offset);	//Gives apdu: CLA INS P1 P2
		    
		    byte[] apduData = null;
		    
		    // A zero Le means no response data is expected, so the APDU is the length byte plus
		    // the data. An empty body here yields a single byte 0.
		    if (le == 0x00)	
		    {	//Not Le
			    apduData = new byte[dataLength+1];
			    apduData[0] = (byte) dataLength;
			    System.arraycopy(commandBody, offset, apduData, 1, dataLength);			
		    }
		    else if (dataLength == 0x00)
		    {	//Only Le
			    // The body is empty but a response is wanted, so the only byte sent is Le itself.
			    apduData = new byte[1];
			    apduData[0] = le;
		    }
		    else
		    {	//Le + Data
			    // The length byte comes first, then the data, with Le last; the array is therefore
			    // dataLength plus two bytes.
			    apduData = new byte[dataLength+2];
			    apduData[0] = (byte) dataLength;
			    System.arraycopy(commandBody, offset, apduData, 1, dataLength);
			    apduData[apduData.length-1] = le;
		    }
		    
		    CommandAPDU commandApdu = new CommandAPDU(apduHeader, apduData);
		    commandApdu.setExpectedStatus(new Byte(expectedResponse[0]), new Byte(expectedResponse[1]));
		    commandApdu.setCommandName(commandName);
		    apduOperation.setCommandList(commandApdu);
		}
        catch (MalformedAPDUException t)
        {
            throw t;
        }
        catch (Throwable t)
        {
            // Wraps unexpected failures, such as a null body or a bad header, so callers only need
            // to handle MalformedAPDUException.
            throw new MalformedAPDUException("Error Detected in method buildCommand : " +  t.toString());
        }
    }
	
	
	public OperationResult decodeAddOperation(ApduOperation apduResponse) 
	{
		// MultosErrors gives the general result. A failure is then refined by looking at the first
		// error's status word.
		MultosErrors translator = new MultosErrors();
		OperationResult opRes = apduResponse.verifyOperationResult(translator);
		if (opRes.isSuccessful() == false)
		{
			CommandResponse cmdResp = apduResponse.GetFirstErrorResponse();
			byte[] respBytes = cmdResp.getStatus();
			if (respBytes != null)
			{
				// Status 9D 18 or 9D 12 is reported as result code 9, the already-on-card case.
				// Any other failure keeps the result from MultosErrors.
				if (	    respBytes[0] == (byte)0x9D
    			    &&      (   respBytes[1] == (byte)0x18 //Application already loaded
    			          ||    respBytes[1] == (byte)0x12 //Duplicate application id
    			        )
    			   )
				{
					opRes = new OperationResult(false, "Applicaton already on card", 9);
				}
			}
		}
		return opRes;
	}

	public ApduOperation encodeAddOperation(AddOperation add) throws TranslationFailureException
	{		
		try
		{
			BuildableImage image = null;
			// Prefers a child image named ALU_NO_KTU. Otherwise the applet image itself must be a
			// BuildableImageLeaf; any other type throws ClassCastException, which is mapped below.
			if (add.getAppletImage().getBuildableImage("ALU_NO_KTU") != null)
			{
				image = add.getAppletImage().getBuildableImage("ALU_NO_KTU");

				// Rejects a lookup that returns an image whose name differs from the key that was
				// asked for.
				if (image.getName().compareTo("ALU_NO_KTU") != 0)			
					throw new TranslationFailureException("invalid ALU_NO_KTU image format detected in Multos4Translator.encodeAddOperation");
			}
			else
			{
				image = (BuildableImageLeaf)add.getAppletImage();
			}
			Message.trace("Image -->" + image.toString());

			byte[] alu = image.getImageData();

			if (alu == null)
				throw new TranslationFailureException("null ALU data detected in Multos4Translator.encodeAddOperation");

			// The ALC comes from platform data under the key ALC. A value that is not a byte array
			// raises ClassCastException, which is reported as a TranslationFailureException.
			DataStoreElement alcElement = add.getPlatformSpecificData("ALC");        
			byte[] alc = (byte[]) alcElement.getValue();

			return loadApplication(alu, alc);
		}
		catch (MalformedAPDUException e)
		{
			// Only the message is kept in the new exception. The original stack is printed before
			// the new exception is thrown.
			TranslationFailureException translationException = new TranslationFailureException(e.getMessage());
            e.printStackTrace();
            translationException.fillInStackTrace();
			throw translationException;
		}
		catch (ClassCastException e)
		{
			throw new TranslationFailureException("Wrong type of object passed in a platform specific data store in Multos4ApduTranslator.encodeAddOperation: " + e.toString());
		}		
	}

	public OperationResult decodeDeleteOperation(ApduOperation apduResponse) 
	{
		// Same pattern as decodeAddOperation, but here only status 9D 20 is remapped, to result
		// code 8.
		MultosErrors translator = new MultosErrors();
		OperationResult opRes = apduResponse.verifyOperationResult(translator);
		if (opRes.isSuccessful() == false)
		{
			CommandResponse cmdResp = apduResponse.GetFirstErrorResponse();
			byte[] respBytes = cmdResp.getStatus();
			if (respBytes != null)
			{
				if (    respBytes[0] == (byte)0x9D
    			    &&  respBytes[1] == (byte)0x20  //Application not loaded
    			   )
				{
					opRes = new OperationResult(false, "Applicaton not loaded", 8);
				}			
			}
		}
		return opRes;
	}
	public ApduOperation encodeDeleteOperation(DeleteOperation delete) throws TranslationFailureException
	{		
		try
		{
			// The delete certificate is read under the key ADC. A missing entry fails here with an
			// explicit message instead of a null dereference.
			DataStoreElement alcElement = delete.getPlatformSpecificData("ADC");
			if (alcElement == null)
				throw new TranslationFailureException("Error: No Delete Certificate Element in datastore from Delete Operation passed to encodeDeleteOperation!");
		
			byte[] alc = (byte[]) alcElement.getValue();
		
			return deleteApplication(alc);
		}
		catch (MalformedAPDUException e)
		{
			throw new TranslationFailureException(e.getMessage());
		}
		catch (ClassCastException e)
		{
			throw new TranslationFailureException("Wrong type of object passed in a platform specific data store in Multos4ApduTranslator.encodeDeleteOperation: " + e.toString());
		}
	}
	public OperationResult decodeCommandOperation(ApduOperation apduResponse) throws TranslationFailureException
	{			
		OperationResult operationResult = null;
		try 
		{
			// On success, every response body that is not null is added as a String element named
			// Response, in iterator order. Responses without a body are skipped.
			operationResult = apduResponse.verifyOperationResult(new MultosErrors());
			if(operationResult.isSuccessful())
			{

				Iterator results = apduResponse.getResponseIterator();						
				while (results.hasNext())
				{
					ResponseApdu nextResult = (ResponseApdu)results.next();
					byte[] resultBody = nextResult.getBody();
					if (resultBody != null)
					{
						DataStoreElement dataElement = 
							new SimpleTransDataStoreElement("Response", ByteArrayUtilities.stringify(resultBody), "String");
						operationResult.addDataElement(dataElement);
					}
				}  
			}
			else
			{
				CommandResponse cmdResp = apduResponse.GetFirstErrorResponse();
				byte[] respBytes = cmdResp.getStatus();
				if (respBytes != null)
				{
					// A failed command with status 6A 82 is reported as result code 8, the same
					// code the delete decoder uses for a missing application.
					if (	respBytes[0] == (byte)0x6A
	    			   &&   respBytes[1] == (byte)0x82  //Application not loaded
	    			   )
					{
						operationResult = new OperationResult(false, "Applicaton not loaded", 8);
					}			
				}
			}  
			return operationResult;            
		}
		catch (Throwable t)
		{
			// Any failure while decoding, including a bad cast of an iterator element, is rethrown
			// as a TranslationFailureException.
			throw new TranslationFailureException ("Error Detected in method Multos4ApduTranslator.decodeOperation : " +  t.toString());
		}
	}	
	
	 public ApduOperation encodeCommandOperation(CommandOperation command) throws TranslationFailureException	 
	 {
		ApduOperation apduOperation = new ApduOperation();		
		try
		{
			// Command id 12 sends a select built from the command's image data. Id 1 sends two
			// commands in one operation: select master file, then get MultOS data. Any other id is
			// rejected.
			switch (command.getCommandId())
			{				
		        case 12:
					byte[] cmdBody = command.getCommandBody().getImageData();					
					SelectCommand selectCommand = new SelectCommand(cmdBody);
					buildCommand(apduOperation, selectCommand);
					break;
				case 1:
					SelectMasterfileCommand selectMasterfileCommand = new SelectMasterfileCommand();		
					buildCommand(apduOperation, selectMasterfileCommand);
					
					GetMultosDataCommand getMultosDataCommand = new GetMultosDataCommand();
					buildCommand(apduOperation, getMultosDataCommand);
					
					break;					
				default:
					throw new TranslationFailureException("Invalid CommandId in CommandOperation passed to method Multos4ApduTranslator.encodeCommandOperation");						
			}						
				
			return apduOperation;
		}
		catch (MalformedAPDUException t)
		{
			// Only MalformedAPDUException is caught here; the TranslationFailureException from the
			// default case reaches the caller directly.
			throw new TranslationFailureException ("Error Detected in method Multos4ApduTranslator.encodeCommandOperation : " +  t.toString());
		}
	}		   
}
