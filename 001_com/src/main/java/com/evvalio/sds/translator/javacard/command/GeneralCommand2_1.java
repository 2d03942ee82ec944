package com.evvalio.sds.translator.javacard.command;

import com.evvalio.sds.cardoperation.BuildableImageLeaf;
import com.evvalio.sds.cardoperation.CommandOperation;
import com.evvalio.sds.cardoperation.OperationResult;
import com.evvalio.sds.exception.InvalidArgumentException;
import com.evvalio.sds.translator.apdu.ApduOperation;
import com.evvalio.sds.translator.apdu.CommandAPDU;
import com.evvalio.sds.translator.apdu.ResponseApdu;
import com.evvalio.sds.translator.exception.CryptoEngineConnectionException;
import com.evvalio.sds.translator.exception.TranslationFailureException;
import com.evvalio.sds.translator.javacard.VopSecurityManager2_1;
import com.evvalio.sds.translator.utils.ByteArrayUtilities;
import com.evvalio.sds.translator.utils.PlatformSpecificDataUtilities;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStoreElement;

/**
 * Encodes/decodes a general command.
 */
public class GeneralCommand2_1
{
    /**
     * Encodes generic command into a secure APDU for submission to the Card Acceptance Device.
     * 
     */
    public static ApduOperation encodeGeneralCommand2_1(VopSecurityManager2_1 vopSecurityManager2_1, CommandOperation command)
            throws TranslationFailureException, CryptoEngineConnectionException
    {                             
        ApduOperation apduOperation = null;
        
        try
        {
            // Get byte values for cla, ins, p1, p2, lc, and le.
            byte apduHeader[] = new byte[4];
            apduHeader[0] = command.getCla();
            apduHeader[1] = command.getIns();
            apduHeader[2] = command.getParam1();
            apduHeader[3] = command.getParam2();
            byte lc = (byte) command.getLc();
            byte le = (byte) command.getLe();      
            
            // Get the variable body of the general command, which could be key data for PUT KEY or something else.
            BuildableImageLeaf image = (BuildableImageLeaf) command.getCommandBody();
            if (image != null && !image.getName().equals("COMMAND_BODY"))
                throw new TranslationFailureException("invalid COMMAND_BODY image format detected in GeneralCommand2_1.encodeGeneralCommand");
            
            // Encrypt the body of this general command if needed.
            DataStoreElement kekEncryptElement = command.getPlatformSpecificData("KekEncrypt");
            if (kekEncryptElement != null)
            {
                Boolean kekEncrypt = (Boolean) kekEncryptElement.getValue();
                if (kekEncrypt)
                {
                    byte[] encryptedImage = vopSecurityManager2_1.encryptKey(image);
                    image = new BuildableImageLeaf(encryptedImage, "COMMAND_BODY");
                }
            }

            // Get the security level required for this general command.
            DataStoreElement securityLevelElement = (DataStoreElement) PlatformSpecificDataUtilities.getPlatformSpecificData(command,"GeneralCommandSecurityLevel");
            Integer securityLevelInteger = (Integer) securityLevelElement.getValue();
            byte securityLevel = securityLevelInteger.byteValue();

            // Make the secure APDU.
            CommandAPDU commandApdu = vopSecurityManager2_1.makeSecureApdu(securityLevel, apduHeader, lc, le, image);   

            // Set the command ID for debugging purposes.
            commandApdu.setCommandName(JavaCardCommand.VopCommandId[command.getCommandId()]);

            // Add the command APDU to the ApduOperation.
            apduOperation = new ApduOperation();
            apduOperation.setCommandList(commandApdu);
        }
        catch (InvalidArgumentException t)
        {
            throw new TranslationFailureException("Error Detected in method GeneralCommand2_1.encodeGeneralCommand : " + t.toString());
        }
        
        return apduOperation;
    } // encodeGeneralCommand2_1

    /**
     * The response body of a general command is just whatever was sent as a response.
     */
    public static void decodeGeneralResponse(OperationResult operationResult, ResponseApdu responseApdu)
    {
        DataStoreElement dataElement = new SimpleTransDataStoreElement("Response", ByteArrayUtilities.stringify(responseApdu.getBody()),
                "byte");
        operationResult.addDataElement(dataElement);
    } // decodeGeneralResponse
}
