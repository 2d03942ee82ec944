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
 * The JavaCard 2.1 GetData command encoder/decoder. 
 */
public class GetDataCommand2_1
{
    /**
     * Encode a GetData command as an Apdu Operation.
     * 
     */
    public static ApduOperation encodeGetDataCommand(CommandOperation command) throws TranslationFailureException, CryptoEngineConnectionException
    {
        ApduOperation apduOperation = null;
        
        try
        {   
            // Get the P2 value from the platform specific data.
            DataStoreElement p2Value = (DataStoreElement) PlatformSpecificDataUtilities.getPlatformSpecificData(command, "PARAM2");
            Integer value = (Integer) p2Value.getValue();
            byte p2 = value.byteValue();
                   
            byte apduHeader[] = new byte[4];
            apduHeader[0] = (byte) 0x80;
            apduHeader[1] = (byte) 0xCA;
            apduHeader[2] = (byte) 0x00; // P1
            apduHeader[3] = p2;

            byte apduData[] = new byte[] { (byte) 0x00 };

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
            throw new TranslationFailureException("Error in GetDataCommand2_1.encodeSelectCommand: " + m);
        }
        
        return apduOperation;
    } // encodeGetDataCommand

    /**
     * The response body of a GetData command is just whatever was encountered on the data tag.
     */
    public static void decodeGetDataResponse(OperationResult operationResult,ResponseApdu responseApdu) throws TranslationFailureException, CryptoEngineConnectionException
    {
        try
        {
            // The data we get from the get data response is a raw string of bytes.
            DataStoreElement dataElement = new SimpleTransDataStoreElement("Response",ByteArrayUtilities.stringify(responseApdu.getBody()),"byte");
            operationResult.addDataElement(dataElement);
        }
        catch (Exception e)
        {
            throw new TranslationFailureException(e.getMessage());
        }
        catch (Throwable t)
        {
            throw new TranslationFailureException("Error Detected in method GetDataCommand2_1.decodeGetDataResponse : " + t.toString());
        }
    } // decodeGetDataResponse
}
