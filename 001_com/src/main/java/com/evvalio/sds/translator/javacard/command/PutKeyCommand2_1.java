package com.evvalio.sds.translator.javacard.command;

import com.evvalio.sds.cardoperation.BuildableImageLeaf;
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
 * Builds a single PUT KEY command whose P1 and P2 are the key version and the key index.
 */
public class PutKeyCommand2_1
{
   private static final byte INS = (byte) 0xD8;
   private static final byte P2 = (byte) 0x00;
   private static final byte LE = (byte) 0xFF;
   private static final Integer KEY_LENGTH = new Integer( 16 );

   /**
    * encodePutKey This function will encode the Put Key command required to send to the card
    * @return ApduOperation
    * @param vSM VopSecurityManager2_1
    * @param command CommandOperation
    * @throws TranslationFailureException
    * @throws CryptoEngineConnectionException
    */
   public static ApduOperation encodePutKeyCommand(VopSecurityManager2_1 vSM, CommandOperation command)
   throws TranslationFailureException, CryptoEngineConnectionException
   {
      // Convenience overload that fills a new ApduOperation with the one command.
      ApduOperation apduOperation = null;
      apduOperation = new ApduOperation();
      encodePutKeyCommand( apduOperation, vSM, command );
      return apduOperation;
   }

   public static void encodePutKeyCommand(ApduOperation apduOperation, VopSecurityManager2_1 vSM,
      CommandOperation command) throws TranslationFailureException, CryptoEngineConnectionException
      {
      // Retrieve Key Version Number (p1)
      DataStoreElement p1Element =
         (DataStoreElement) PlatformSpecificDataUtilities.getPlatformSpecificData(command,
            "KeyVersion");
      Integer p1Integer = (Integer) p1Element.getValue();
      // byteValue keeps only the low 8 bits, so values outside 0..255 lose their high bits. The
      // same holds for the key index, new key set version and algorithm identifier below.
      byte p1Byte = p1Integer.byteValue();
      // Retrieve Key Index (p2)
      DataStoreElement p2Element =
         (DataStoreElement) PlatformSpecificDataUtilities.getPlatformSpecificData(command,
            "KeyIndex");
      Integer p2Integer = (Integer) p2Element.getValue();
      byte p2Byte = p2Integer.byteValue();

      //Retrieve New Key Set Version (data field)
      DataStoreElement newKeySetVersionElement =
         (DataStoreElement) PlatformSpecificDataUtilities.getPlatformSpecificData(command,
            "NewKeySetVersion");
      Integer newKeySetVersionInteger = (Integer) newKeySetVersionElement.getValue();
      byte newKeySetVersionByte = newKeySetVersionInteger.byteValue();

      //Retrieve Algorithm Identifier 1 (data field)
      DataStoreElement algorithmIdentifierElement =
         (DataStoreElement) PlatformSpecificDataUtilities.getPlatformSpecificData(command,
            "AlgorithmId");
      Integer algorithmIdentifierInteger = (Integer) algorithmIdentifierElement.getValue();
      byte algorithmIdentifierByte = algorithmIdentifierInteger.byteValue();

      // Get key data from commandOperation
      BuildableImageLeaf key = (BuildableImageLeaf) command.getCommandBody();

      // Verify the body of this operation is a KEY image
      if ((key != null) && ( !key.getName().equals( "KEY" )))
         throw new TranslationFailureException(
            "invalid KEY image format detected in PutKeyCommand2_1.encodePutKeyCommand");

      // get key check value from command data
      DataStoreElement keyCheckElement = command.getPlatformSpecificData("JavaCardKeyCheck");
      byte[] keyCheck = null;
      if (keyCheckElement != null)
      {
         keyCheck = ByteArrayUtilities.byteify((String) keyCheckElement.getValue());
      }
      else
      {
         // With no key check supplied, the body still carries a zero length byte after the key.
         keyCheck = new byte[0];
      }

      // Body size is 3 + encrypted key length + 1 + key check length. A 16-byte encrypted key with
      // a 3-byte check gives 23 bytes.
      byte[] apduData = null;
      // encrypt key through the security manager
      byte encryptedKey[] = vSM.encryptKey(key);

      // Data Format is as follows
      // ----------------------------------------------------------
      // New Key Set Version 1 byte
      // ----------------------------------------------------------
      // Algorithm Identifier 1 byte
      // ----------------------------------------------------------
      // Length of encrypted Key 1 byte
      // ----------------------------------------------------------
      // Encrypted Key n bytes
      // ----------------------------------------------------------
      // Length of Key Check 1 byte
      // ----------------------------------------------------------
      // Key Check m bytes
      // ----------------------------------------------------------

      // Calculate space needed for data to be sent with the command.
      // * 3 bytes for header length + encrypted key size + 1 byte for keycheck length.
      // * Optionally add the number of bytes required for the keyCheckBytes

      apduData = new byte[3 + encryptedKey.length + 1 + keyCheck.length];

      // load up the bytes for the APDU's body
      apduData[0] = newKeySetVersionByte; // Move in new key version.
      // Offsets follow the layout above: key length at 2, key from 3, check length at 3 + key
      // length, and the check right after it.
      apduData[1] = algorithmIdentifierByte; // Move in Algorithm
      // Identifier
      apduData[2] = (byte) encryptedKey.length; // Move in length of
      // encrypted key
      System.arraycopy(encryptedKey, 0, apduData, 3, encryptedKey.length); // Move in
      // encrypted
      // key
      apduData[3 + encryptedKey.length] = (byte) keyCheck.length; // Length of key
      // check
      if (keyCheck.length > 0)
      {
         // Key Check should be sent only if there are digits otherwise it
         // is not suposed to be sent
         System.arraycopy(keyCheck, 0, apduData, 3 + encryptedKey.length + 1, keyCheck.length);
      }

      byte apduHeader[] = new byte[4];
      apduHeader[0] = (byte) 0x80;
      apduHeader[1] = INS;
      apduHeader[2] = p1Byte;
      apduHeader[3] = p2Byte;

      // Only the low 8 bits of the body length reach Lc, so the body must stay within 255 bytes.
      // The single key-length and check-length bytes carry the same limit.
      byte lc = (byte) apduData.length;

      // Le is fixed at FF.
      CommandAPDU commandApdu = vSM.makeSecureApdu(apduHeader, lc, LE, apduData);

      commandApdu.setCommandName(JavaCardCommand.VopCommandId[command.getCommandId()]);

      apduOperation.setCommandList(commandApdu);

      } //end encodePutKey
}
