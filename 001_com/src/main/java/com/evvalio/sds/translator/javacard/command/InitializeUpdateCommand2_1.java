package com.evvalio.sds.translator.javacard.command;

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

/**
 * Encodes and decodes the JavaCard 2.1 INITIALIZE UPDATE command.
 */
public class InitializeUpdateCommand2_1
{
    private static final byte INS = (byte) 0x50; // Initialize update
    private static final byte LC  = (byte) 0x08; // lengthDataReceived
    private static final byte LE  = (byte) 0x1C; // lengthExpectedResponse
    
    /** 
	 * The INITIALIZE UPDATE method is used to initiate the update process. It contains the values which allow off-card entities to derive session keys
	 * and calculate and verify the card and host cryptograms.
	 * 
	 * Message Definition: ^CLA : '80' ^INS : '50' ^P1 : the key set version number. ^P2 : the key index.
	 * ^Lc:'08' ^data: the host random. ^Le: '1C'
	 * 
	 * Lc indicates how much data the terminal is supplying and Le indicates how much outgoing data to expect.
     */
    public static ApduOperation encodeInitializeUpdateCommand(CommandOperation command)
            throws TranslationFailureException, CryptoEngineConnectionException
    {
        ApduOperation apduOperation = null;

        try
        {   
            DataStoreElement keyVersionElement = (DataStoreElement) PlatformSpecificDataUtilities.getPlatformSpecificData(command, "KeyVersion");
            Integer keyVersion = (Integer) keyVersionElement.getValue();
            byte keyVersionByte = keyVersion.byteValue();
            
            DataStoreElement keyIndexElement = (DataStoreElement) PlatformSpecificDataUtilities.getPlatformSpecificData(command, "KeyIndex");
            Integer keyIndex = (Integer) keyIndexElement.getValue();
            byte keyIndexByte = keyIndex.byteValue();
            
            DataStoreElement hostRandomElement = (DataStoreElement) PlatformSpecificDataUtilities.getPlatformSpecificData(command, "HostRandom");
            byte hostRandom[] = ByteArrayUtilities.byteify((String) hostRandomElement.getValue());
            
            byte apduHeader[] = new byte[4];
            apduHeader[0] = (byte) 0x80;
            apduHeader[1] = INS;
            apduHeader[2] = keyVersionByte;
            apduHeader[3] = keyIndexByte;

            // [byte] The byte with a value of '08' is the Lc
            // [real data] The input data is: host challenge
            // [byte] The byte is the Le
            byte apduData[] = new byte[hostRandom.length + 2];
            apduData[0] = LC;
            apduData[hostRandom.length + 1] = LE;
            System.arraycopy(hostRandom,0,apduData,1,hostRandom.length);

            // Create a command APDU from the encoded apduHeader and apduData.
            CommandAPDU commandApdu = new CommandAPDU(apduHeader, apduData);
            
            // Set the command ID for debugging purposes.
            commandApdu.setCommandName(JavaCardCommand.VopCommandId[command.getCommandId()]);

            // Add the command APDU to the ApduOperation.
            apduOperation = new ApduOperation();
            apduOperation.setCommandList(commandApdu);
        }
        catch (MalformedAPDUException m)
        {
            throw new TranslationFailureException("Error in InitializeUpdateCommand2_1.encodeInitializeUpdateCommand: " + m);
        }

        return apduOperation;
    } // encodeInitializeUpdateCommand


    /**
     * Stores the response body of the INITIALIZE UPDATE command as raw bytes.
     */
    public static void decodeInitializeUpdateResponse(OperationResult operationResult, ResponseApdu responseApdu)
            throws TranslationFailureException, CryptoEngineConnectionException
    {
        try
        {
            DataStoreElement dataElement = new SimpleTransDataStoreElement("Response",ByteArrayUtilities.stringify(responseApdu.getBody()),"byte");
            operationResult.addDataElement(dataElement);                                    
        }
        catch (Exception e)
        {
            throw new TranslationFailureException(e.getMessage());
        }
        catch (Throwable t)
        {
            throw new TranslationFailureException("Error Detected in method InitializeUpdateCommand2_1.decodeInitializeUpdateResponse : " + t.toString());
        }
    }// init update
}
