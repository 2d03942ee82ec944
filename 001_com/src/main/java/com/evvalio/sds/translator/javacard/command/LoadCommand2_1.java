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
 * Works like the 2.0.5 version, except that the first full block is prefixed with a C4 tag, a
 * length-of-length byte and the image length bytes. That block therefore carries fewer image
 * bytes.
 */
public class LoadCommand2_1
{
   // length of each load chunk
   private static final int APPLET_BLOCK_LENGTH = 200;

   // INS constant for Load command
   private static final byte INS = (byte) 0xE8;

   // P1 constants for non-last block and last block respectively (P1 is set to 80 for the last block)

   private static final byte P1_MORE = (byte) 0x00;
   private static final byte P1_LAST = (byte) 0x80;

   // P2 set 00 constant
   private static final byte P2 = (byte) 0x00;

   // Le constants for non-last block / last block respectively

   private static final byte LE_MORE = (byte) 0x00;
   private static final byte LE_LAST = (byte) 0x01;

   // APPLET length tag, tag value 'C4'
   private static final byte APPLET_LENGTH_TAG = (byte) 0xC4;

   // constants used for indicating length of length
   private static final byte BER_SHORT_FORM_BASE = (byte) 0x80;

   /**
    * encodeLoadCommand This function will encode the Load commands required to send this 2.1 APPLET to the targetCard TODO: need
    * to re analyse the algorithm for changing length follows BER TLV format
    * @param apduOperation ApduOperation
    * @param vSM VopSecurityManager2_1
    * @param command CommandOperation
    * @throws TranslationFailureException
    * @throws CryptoEngineConnectionException
    */
   public static void encodeLoadCommand(ApduOperation apduOperation, VopSecurityManager2_1 vSM,
      CommandOperation command) throws TranslationFailureException, CryptoEngineConnectionException
      {
      // Get the Applet Image element data from CommandOperation
      DataStoreElement appletImgElement =
         (DataStoreElement) PlatformSpecificDataUtilities.getPlatformSpecificData(command,
            "AppletImage");
      // Retrieve the Applet Image from datastore element as an byte array
      byte[] appletImage = ByteArrayUtilities.byteify((String) appletImgElement.getValue());
      // Secure Apdu will be send once for the length of applet block.
      byte apduHeader[] = new byte[4];
      apduHeader[0] = (byte) 0x80;
      apduHeader[1] = INS;

      // Allocated under the same test that admits the first full block (length at least 200), so
      // apduData is non-null whenever the full-block branch uses it. An image under 200 bytes goes
      // out as a single last block with no C4 prefix.
      byte[] apduData = null;

      // check applet length is less than APPLET_BLOCK_LENGTH or not; for more than 1 load command,
      // the first command's body has a different format
      if (appletImage.length >= APPLET_BLOCK_LENGTH)
      {
         apduData = new byte[APPLET_BLOCK_LENGTH];
         apduHeader[2] = P1_MORE;
      }

      // Starting Block number will be set to '00'
      apduHeader[3] = P2;

      int blockIndex = 0; // for current position in appletImage
      boolean firstLoadCommand = true; // for first Load Commands special handling

      while (blockIndex < appletImage.length)
      {
         // The first block needs only 200 remaining bytes because it consumes fewer than 200 of
         // them. Later blocks need 201, so a remainder of exactly 200 becomes the last block.
         if ((appletImage.length - blockIndex) >= APPLET_BLOCK_LENGTH + (firstLoadCommand ? 0 : 1)) // set load block
         {
            // include TLV & the length if this is the first load command

            if (firstLoadCommand)
            {
               apduData[0] = APPLET_LENGTH_TAG; // length tag for applet image

               // the length is written as 0x80 + number of length bytes, followed by the length bytes

               byte[] appletImageLen = ByteArrayUtilities.renderToBytes(appletImage.length);
               // If renderToBytes returns n bytes, the prefix is C4, then 80 + n, then the n
               // bytes: 2 + n bytes in all. With n = 2 the first block carries 196 image bytes.
               apduData[1] = (byte) (BER_SHORT_FORM_BASE + appletImageLen.length);
               int lengthOfAppletLenTLV = 2 + appletImageLen.length;
               if (appletImageLen.length < 1){ throw new TranslationFailureException(
                     "Applet Image is empty, zero length!!"); }
               System.arraycopy(appletImageLen, 0, apduData, 2, appletImageLen.length); // copy length
               System.arraycopy(appletImage, blockIndex, apduData, lengthOfAppletLenTLV, APPLET_BLOCK_LENGTH
                  - lengthOfAppletLenTLV);
               // Advances only by the image bytes actually copied, not by the full block size.
               blockIndex = blockIndex + (APPLET_BLOCK_LENGTH - lengthOfAppletLenTLV);
            }
            else
            // subsequent Load command, no TLV required
            {
               //copy Applet Block into apduData

               System.arraycopy(appletImage, blockIndex, apduData, 0, APPLET_BLOCK_LENGTH);
               blockIndex = blockIndex + APPLET_BLOCK_LENGTH;
            }

            // secure APDU header and apduData

            CommandAPDU commandApdu = vSM.makeSecureApdu(apduHeader, (byte) APPLET_BLOCK_LENGTH, LE_MORE, apduData);

            commandApdu.setCommandName(JavaCardCommand.VopCommandId[command.getCommandId()]);
            apduOperation.setCommandList(commandApdu);

            // Increase block number for next APPLET_BLOCK_LENGTH
            apduHeader[3]++;
         } // last chunk in applet
         else
         {
            byte[] apduDataLast = new byte[appletImage.length - blockIndex];
            System.arraycopy(appletImage, blockIndex, apduDataLast, 0, (appletImage.length - blockIndex));

            // Set P1 to 80 for last block
            apduHeader[2] = P1_LAST;

            // secure APDU header and apduData
            CommandAPDU commandApdu =
               vSM.makeSecureApdu(apduHeader, (byte) apduDataLast.length, LE_LAST, apduDataLast);

            commandApdu.setCommandName(JavaCardCommand.VopCommandId[command.getCommandId()]);
            apduOperation.setCommandList(commandApdu);
            // The remainder here is at most 200 bytes, so this ends the loop.
            blockIndex = blockIndex + APPLET_BLOCK_LENGTH;
         }
         // Cleared after any command, so the C4 prefix appears at most once.
         firstLoadCommand = false;
      }
   }

}
