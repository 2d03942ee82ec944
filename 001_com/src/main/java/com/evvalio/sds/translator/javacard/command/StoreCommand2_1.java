package com.evvalio.sds.translator.javacard.command;

import com.evvalio.sds.cardoperation.BuildableImageHelper;
import com.evvalio.sds.cardoperation.BuildableImageLeaf;
import com.evvalio.sds.cardoperation.CommandOperation;
import com.evvalio.sds.translator.apdu.ApduOperation;
import com.evvalio.sds.translator.apdu.CommandAPDU;
import com.evvalio.sds.translator.exception.CryptoEngineConnectionException;
import com.evvalio.sds.translator.exception.TranslationFailureException;
import com.evvalio.sds.translator.javacard.VopSecurityManager2_1;
import com.evvalio.sds.translator.utils.ByteArrayUtilities;
import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.EncDec;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSetArray;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.security.AffinaSCI;
import com.evvalio.standardinfrastructure.utilities.AffinaSCILocator;

import java.util.Iterator;

public class StoreCommand2_1
{
   // all-zero initialization vector, shared across all store commands
   private static byte iv[] =
   {
      0, 0, 0, 0, 0, 0, 0, 0
   };

   // Length of each chunk
   private static final int APPLET_BLOCK_LENGTH = 200;

   // INS constant for Store Data command
   private static final byte INS = (byte) 0xE2;

   // P1 constants for plain, secure, last and secure last blocks
   private static final byte P1_MORE = (byte) 0x00;
   private static final byte P1_SECURE = (byte) 0x60;
   private static final byte P1_LAST = (byte) 0x80;
   private static final byte P1_SECURE_AND_LAST = (byte) 0xA0;

   // P2 set 00 constant
   private static final byte P2 = (byte) 0x00;

   /**
    * encodeStoreCommand This function will encode the Store command required to send to the card
    * @return ApduOperation
    * @param vSM VopSecurityManager2_1
    * @param command CommandOperation
    * @throws TranslationFailureException
    * @throws CryptoEngineConnectionException
    */
   public static ApduOperation encodeStoreCommand(VopSecurityManager2_1 vSM, CommandOperation command)
   throws TranslationFailureException, CryptoEngineConnectionException
   {
      try
      {
         SCIKey KEK = null;
         AffinaSCI sci = AffinaSCILocator.locate();
         byte[] persoImageToCard = null;
         DataStoreElement dataStoreStaticKeyKek =
            command.getPlatformSpecificData("JavaCardStaticKekKey");
         if (dataStoreStaticKeyKek != null)
         {
            KEK = (SCIKey) dataStoreStaticKeyKek.getValue();
         }
         // For the image to encrypt, extract the tag information and
         // set the data to encrypt as the data that follows the tag and length
         BuildableImageLeaf persoImage = (BuildableImageLeaf) command.getCommandBody();

         Iterator iter = persoImage.getImageFragmentSets();
         boolean isEncrypted =
            (iter != null && iter.hasNext()) ? true : false;

         byte[] persoImageData = new byte[persoImage.getImageData().length - 3];
         // note: starting from 3 because first 3 bytes are
         // 2 byte dgi + 1 byte len
         System.arraycopy(persoImage.getImageData(), 3, persoImageData, 0, persoImageData.length);
         SCIFragmentSetArray sfsa = null;
         // these dgis are always encrypted
         byte[] dgi = new byte[2];
         dgi[0] = persoImage.getImageData()[0];
         dgi[1] = persoImage.getImageData()[1];
         String s_dgi = stringify(dgi);
         if(s_dgi.equalsIgnoreCase("0009") || s_dgi.equalsIgnoreCase("000A"))
         {
            isEncrypted=true;
         }
         if (isEncrypted)
         {
            sfsa = BuildableImageHelper.createSciFragmentSetArray(persoImage, -3);
            if (sfsa != null)
            {
               persoImageData = sci.buildEncipher(
                  persoImageData, KEK, CipherMode.ECB, iv, sfsa);
            }
            else
            {
               // no fragments: encrypt the whole data
               persoImageData = sci.cipherImage(
                  persoImageData, EncDec.encrypt, KEK, CipherMode.ECB, null);
            }
            persoImageToCard = new byte[persoImageData.length + 3];
            System.arraycopy(
               persoImage.getImageData(), 0, persoImageToCard, 0, 3);
            System.arraycopy(
               persoImageData, 0, persoImageToCard, 3, persoImageData.length);
         }
         else
         {
            persoImageToCard = persoImage.getImageData();
         }

         // Header Format is | CLA | INS | P1 | P2 |, P2 being the block number
         byte apduHeader[] = new byte[4];
         apduHeader[0] = (byte) 0x80;

         apduHeader[1] = INS;
         // DGI 0702 starts a new sequence: reset the block counter
         if (s_dgi.equalsIgnoreCase("0702"))
         {
            vSM.storeBlockCount = 0;
            apduHeader[2] = P1_MORE;

         }
         if (isEncrypted)
         {
            apduHeader[2] = P1_SECURE;
         }
         apduHeader[3] = (byte) (vSM.storeBlockCount++);
         // DGI 0901 needs a modified header
         if(s_dgi.equalsIgnoreCase("0901"))
         {
            apduHeader[1] = (byte)0x40;
            apduHeader[2] = P1_MORE;
            apduHeader[3] = 0x00;
         }

         // Wrap the apduHeader and apduData
         CommandAPDU commandApdu =
            vSM.makeSecureApdu(
               (byte) 0x01, apduHeader, (byte) persoImageToCard.length, (byte) 0, persoImageToCard);
         commandApdu.setCommandName(JavaCardCommand.VopCommandId[command.getCommandId()]);

         ApduOperation apduOperation = new ApduOperation();
         apduOperation.setCommandList(commandApdu);
         return apduOperation;
      }
      catch (Exception e)
      {
         e.printStackTrace();
         throw new TranslationFailureException(e.toString());
      }
   } // end encodeStoreCommand


   /**
    * stringify Convert byte array to upper case hexadecimal string
    * @param data byte[] The bytes to convert
    * @return String The hex string, empty if data is null
    */
   private static String stringify(byte[] data)
   {
      if (data == null)
      {
         return "";
      }
      return ByteArrayUtilities.stringify_nospaces(data).toUpperCase();
   } // end stringify()


   /**
    * byteify Byteify a hex string
    * @param data String A hex string
    * @return byte[] The bytes represented by the hex string
    */
   private static byte[] byteify(String data)
   {
      return ByteArrayUtilities.byteify_nospaces(data);
   } // end byteify

}
