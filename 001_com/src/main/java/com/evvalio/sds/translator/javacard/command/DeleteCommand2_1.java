package com.evvalio.sds.translator.javacard.command;

import com.evvalio.sds.cardoperation.DeleteOperation;
import com.evvalio.sds.translator.apdu.ApduOperation;
import com.evvalio.sds.translator.apdu.CommandAPDU;
import com.evvalio.sds.translator.exception.CryptoEngineConnectionException;
import com.evvalio.sds.translator.exception.TranslationFailureException;
import com.evvalio.sds.translator.javacard.VopSecurityManager2_1;
import com.evvalio.sds.translator.utils.ByteArrayUtilities;
import com.evvalio.sds.translator.utils.PlatformSpecificDataUtilities;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;

/**
 * Encodes the JavaCard 2.1 DELETE command.
 */
public class DeleteCommand2_1
{
    private static final byte INS        = (byte) 0xE4; // Delete AID
    private static final byte P2         = (byte) 0x00;
    private static final byte LE         = (byte) 0x01;
    private static final byte DATA_START = (byte) 0x4F;

    /**
     * Encodes a DELETE [AID] command as a secure APDU.
     *
     * <ul>
     * <li>CLA : '80'</li>
     * <li>INS : 'E4'</li>
     * <li>P1 : the delete parameter taken from the platform specific data</li>
     * <li>P2 : '00'</li>
     * </ul>
     *
     * <pre>
     *      Data: Tag Length Value ('4F' X AID)
     * </pre>
     */
    public static ApduOperation encodeDeleteCommand(VopSecurityManager2_1 vopSecurityManager2_1, DeleteOperation command)
            throws TranslationFailureException, CryptoEngineConnectionException
    {
        ApduOperation apduOperation = null;

        // Get the delete parameter.
        DataStoreElement deleteParamElement = (DataStoreElement) PlatformSpecificDataUtilities.getPlatformSpecificData(command, "DeleteParam");
        Integer deleteParam = (Integer) deleteParamElement.getValue();
        byte deleteParamByte = deleteParam.byteValue();
        
        byte apduHeader[] = new byte[4];
        apduHeader[0] = (byte) 0x80;
        apduHeader[1] = INS;
        apduHeader[2] = deleteParamByte; // P1
        apduHeader[3] = P2;

        // Get the AID from the command operation.
        byte aid[] = ByteArrayUtilities.byteify(command.getAID());

        // Data holds the tag, the AID length and the AID.
        byte apduData[] = new byte[2 + aid.length];

        // 0x4F is the tag corresponding to an AID.
        apduData[0] = DATA_START;

        // Set the length of the AID.
        apduData[1] = (byte) aid.length;
        System.arraycopy(aid, 0, apduData, 2, aid.length);

        // Get the lc byte from apduData.
        byte lc = (byte) apduData.length;

        // Make a secure APDU from the encoded APDU command we made.
        CommandAPDU commandApdu = vopSecurityManager2_1.makeSecureApdu(apduHeader, lc, LE, apduData);

        // Set the command ID for debugging purposes.
        commandApdu.setCommandName(JavaCardCommand.VopCommandId[1]);

        // Add the command APDU to the ApduOperation.
        apduOperation = new ApduOperation();
        apduOperation.setCommandList(commandApdu);

        return apduOperation;
    } // encodeDeleteCommand(DeleteOperation)
}
