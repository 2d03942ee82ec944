package com.evvalio.sds.translator.javacard.command;

import com.evvalio.sds.cardoperation.CommandOperation;
import com.evvalio.sds.translator.apdu.ApduOperation;
import com.evvalio.sds.translator.apdu.CommandAPDU;
import com.evvalio.sds.translator.exception.CryptoEngineConnectionException;
import com.evvalio.sds.translator.exception.TranslationFailureException;
import com.evvalio.sds.translator.javacard.VopSecurityManager2_1;
import com.evvalio.sds.translator.utils.ByteArrayUtilities;

public class PreDeleteCommand2_05
{
   // INS constant
   private static final byte INS = (byte) 0xDD;

   // P1, P2 constants ( set as 00 00 )
   private static final byte P1 = (byte) 0x00;
   private static final byte P2 = (byte) 0x00;

   // Le set to 0x14
   private static final byte LE = (byte) 0x14;

   // pre-defined challenge data sent with the command
   private static final String CHALLENGE_DATA = "1122334455667788";

   /**
    * encodePreDeleteCommand This function will encode the PreDelete command required to send to the card
    * @return ApduOperation
    * @param vSM VopSecurityManager2_1
    * @param command CommandOperation
    * @throws TranslationFailureException
    * @throws CryptoEngineConnectionException
    */
   public static ApduOperation encodePreDeleteCommand(VopSecurityManager2_1 vSM, CommandOperation command)
   throws TranslationFailureException, CryptoEngineConnectionException
   {
      ApduOperation apduOperation = null;

      byte apduHeader[] = new byte[4];
      apduHeader[0] = (byte) 0x80;
      apduHeader[1] = INS;
      apduHeader[2] = P1;
      apduHeader[3] = P2;

      byte[] apduData = new byte[CHALLENGE_DATA.length() / 2];
      System.arraycopy(ByteArrayUtilities.byteify(CHALLENGE_DATA), 0, apduData, 0, CHALLENGE_DATA.length() / 2);

      byte lc = (byte) apduData.length;

      CommandAPDU commandApdu = vSM.makeSecureApdu(apduHeader, lc, LE, apduData);
      commandApdu.setCommandName(JavaCardCommand.VopCommandId[13]);
      apduOperation = new ApduOperation();
      apduOperation.setCommandList(commandApdu);

      return apduOperation;
   }
}
