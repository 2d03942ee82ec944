package com.evvalio.sds.translator.javacard.command;

import com.evvalio.sds.cardoperation.CommandOperation;
import com.evvalio.sds.translator.apdu.ApduOperation;
import com.evvalio.sds.translator.apdu.CommandAPDU;
import com.evvalio.sds.translator.exception.CryptoEngineConnectionException;
import com.evvalio.sds.translator.exception.TranslationFailureException;
import com.evvalio.sds.translator.javacard.VopSecurityManager2_1;
import com.evvalio.sds.translator.utils.ByteArrayUtilities;
import com.evvalio.sds.translator.utils.PlatformSpecificDataUtilities;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;

/**
 * Encodes the JavaCard 2.1 EXTERNAL AUTHENTICATE command.
 */
public class ExternalAuthenticateCommand2_1
{
    private static final byte INS                = (byte) 0x82; // External Authenticate
    private static final byte P2                 = (byte) 0x00;
    private static final byte LC                 = (byte) 0x08;
    private static final byte LE                 = (byte) 0x00;

    /**
     * Encodes an External Authenticate command into an ApduOperation ready to send to the Card Acceptance Device. The External Authenticate command
     * needs host cryptogram information and security level from the CommandOperation to function properly.
     */
    public static ApduOperation encodeExternalAuthenticateCommand(VopSecurityManager2_1 vopSecurityManager2_1, CommandOperation command)
            throws TranslationFailureException, CryptoEngineConnectionException
    {
        ApduOperation apduOperation = null;
        
        // Get the security level and host cryptogram values.
        DataStoreElement securityLevelElement = (DataStoreElement) PlatformSpecificDataUtilities.getPlatformSpecificData(command, "SecurityLevel");
        Integer securityLevel = (Integer) securityLevelElement.getValue();
        byte securityLevelByte = securityLevel.byteValue();
        DataStoreElement hostCryptogramElement = (DataStoreElement) PlatformSpecificDataUtilities.getPlatformSpecificData(command, "HostCryptogram");
        byte hostCryptogram[] = ByteArrayUtilities.byteify((String) hostCryptogramElement.getValue());
        
        byte apduHeader[] = new byte[4];
        apduHeader[0] = (byte) 0x84;
        apduHeader[1] = INS;
        apduHeader[2] = securityLevelByte;
        apduHeader[3] = P2;

        byte apduData[] = new byte[hostCryptogram.length];
        System.arraycopy(hostCryptogram, 0, apduData, 0, hostCryptogram.length);

        // Prepare the security manager for this command.
        vopSecurityManager2_1.makeVopSecurityManager2_1(command);

        // Create a secure APDU from the encoded command we made.
        CommandAPDU commandApdu = vopSecurityManager2_1.makeSecureApdu((byte) 1, apduHeader, LC, LE, apduData);
        
        // Set the command ID for debugging purposes.
        commandApdu.setCommandName(JavaCardCommand.VopCommandId[command.getCommandId()]);

        // Add the command APDU to the ApduOperation.
        apduOperation = new ApduOperation();
        apduOperation.setCommandList(commandApdu);

        return apduOperation;
    } // encodeExternalAuthenticateCommand(CommandOperation)
}
