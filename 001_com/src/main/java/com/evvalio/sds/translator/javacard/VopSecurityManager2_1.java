/*
 * Wraps card command APDUs for a secure channel: the header, length, data and expected-length byte
 * of a command are rebuilt with a marked class byte, optionally encrypted data and an optional
 * trailing MAC. makeVopSecurityManager2_1 must run first, because it loads the security level and
 * session keys from a command's platform-specific data into the instance. The makeSecureApdu
 * overloads then call macApdu and encryptVopData, which pad their input with padApdu and pass it
 * to the located crypto service through generateMac and encryptData. generateMac keeps the last
 * MAC in iv, so MACs chain across all commands wrapped by one instance, while encryptKey
 * separately enciphers key images under the optional KEK.
 */
package com.evvalio.sds.translator.javacard;

import com.evvalio.sds.cardoperation.BuildableImageLeaf;
import com.evvalio.sds.cardoperation.CommandOperation;
import com.evvalio.sds.cardoperation.FragmentSet;
import com.evvalio.sds.cardoperation.KeyFragment;
import com.evvalio.sds.translator.apdu.CommandAPDU;
import com.evvalio.sds.translator.apdu.Exception.MalformedAPDUException;
import com.evvalio.sds.translator.exception.CryptoEngineConnectionException;
import com.evvalio.sds.translator.exception.TranslationFailureException;
import com.evvalio.sds.translator.utils.ByteArrayUtilities;
import com.evvalio.sds.translator.utils.PlatformSpecificDataUtilities;
import com.evvalio.sds.translator.utils.UnsignedByte;
import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.EncDec;
import com.evvalio.securecrypto.generickeyvalue.SCIFragOffset;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSet;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSetArray;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentType;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.security.AffinaSCI;
import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.standardinfrastructure.utilities.AffinaSCILocator;

import java.io.Serializable;
import java.util.Iterator;

/**
 * A class to modify the parameters of javacard apdus for the Visa Open
 * Platform version 2.1.
 */
public class VopSecurityManager2_1 implements Serializable
{

    /**
     * Number of MAC bytes kept from the cipher output; macApdu also adds it to the length byte it
     * MACs, which matches the lc growth in makeSecureApdu.
     */
    private static final int MAC_LENGTH = 8;
    /**
     * Source of fill bytes for padApdu, which copies from its start as many bytes as it needs,
     * never more than eight.
     */
    private static final byte[] PADDING =
    {
            (byte) 0x80, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };
    /**
     * IV given to every data and key encryption; nothing in this class writes to it, so each
     * encryption starts from the same IV, unlike MACs.
     */
    private static final byte[] encryptIv =
    {
            0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Chaining value for MACs: generateMac uses it as the CBC IV and then overwrites it with the
     * MAC it returns, so each MAC depends on the one before it in this instance.
     */
    private byte[] iv =
    {
            0, 0, 0, 0, 0, 0, 0, 0
    };
    private byte[] dapIv =
    {
            0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Flags used by the overloads that take no explicit level; compared whole against CLEAR and
     * tested bitwise for MAC and ENCRYPT.
     */
    private byte securityLevel;

    /**
     * Keys set by makeVopSecurityManager2_1: the auth/enc key encrypts command data and the MAC
     * key produces MACs; the KEK stays null unless a command carried one, and encryptKey refuses
     * to run without it.
     */
    private SCIKey m_sessionKeyAuth = null;
    private SCIKey m_sessionKeyMac = null;
    private SCIKey m_staticKeyKek = null;

    // block number of this session's STORE DATA commands
    public int storeBlockCount = 0;

    /**
     * Leaves keys and level unset; makeVopSecurityManager2_1 must be called before any APDU is
     * wrapped or any key is encrypted.
     */
    public VopSecurityManager2_1() throws TranslationFailureException
    {
    }

    /**
     * Loads the security level and both session keys through PlatformSpecificDataUtilities, then
     * looks up the KEK directly on the command and stores it only when present, so a KEK from an
     * earlier call survives a later command that lacks one.
     */
    public void makeVopSecurityManager2_1(CommandOperation command)
            throws TranslationFailureException
    {
        try
        {
            DataStoreElement securityLevelElement = (DataStoreElement) PlatformSpecificDataUtilities
                    .getPlatformSpecificData(
                            command,
                            VopSecureSessionDefinitions.VOP_SECURITY_LEVEL);
            Integer securityLevelInteger = (Integer) securityLevelElement
                    .getValue();
            // Only the low eight bits of the stored Integer are kept as flags.
            securityLevel = securityLevelInteger.byteValue();
            DataStoreElement authEncKeyElement = (DataStoreElement) PlatformSpecificDataUtilities
                    .getPlatformSpecificData(
                            command,
                            VopSecureSessionDefinitions.AUTH_ENC_SESSION_KEY);
            m_sessionKeyAuth = (SCIKey) authEncKeyElement.getValue();
            DataStoreElement macKeyElement = (DataStoreElement) PlatformSpecificDataUtilities
                    .getPlatformSpecificData(
                            command,
                            VopSecureSessionDefinitions.MAC_SESSION_KEY);
            m_sessionKeyMac = (SCIKey) macKeyElement.getValue();
            // This kek may not be in the command unless it is a key load.
            DataStoreElement kekKeyElement = command
                    .getPlatformSpecificData("VOPkekStaticKey");
            // Only set it in the manager if it was there.
            if (kekKeyElement != null)
            {
                m_staticKeyKek = (SCIKey) kekKeyElement.getValue();
            }
        }
        catch (ClassCastException e)
        {
            // A stored value of the wrong type surfaces as a translation failure rather than a
            // ClassCastException.
            throw new TranslationFailureException(
                    "Wrong type of object passed in a platform specific data store in VopSecurityManager2_1.makeVopSecurityManager2_1: "
                            + e.toString());
        }
    }

    /**
     * Uses the level loaded by makeVopSecurityManager2_1 for this command.
     */
    public CommandAPDU makeSecureApdu(byte[] apdu, byte lc, byte le,
            byte[] data) throws TranslationFailureException,
            CryptoEngineConnectionException
    {
        // If not set for specific security level application of this
        // function,
        // assume that the object security level can be applied to all.
        return makeSecureApdu(securityLevel, apdu, lc, le, data);
    }

    /**
     * Marks the class byte, computes the MAC over the clear data, then encrypts, and lays the body
     * out as lc, clear or encrypted data, MAC, le. Example with lc 10, ten data bytes, MAC and
     * ENCRYPT set and le 0: lc becomes 18 after the MAC, encryption turns the 11-byte
     * length-prefixed data into 16 bytes, adding 6, so lc is 24 and the body is 1 + 16 + 8 = 25
     * bytes.
     */
    public CommandAPDU makeSecureApdu(byte apduEncryption, byte[] apduHeader,
            byte lc, byte le, byte[] apduData)
            throws TranslationFailureException,
            CryptoEngineConnectionException
    {
        CommandAPDU commandApdu = null;
        try
        {
            StringBuffer sb = new StringBuffer();
            // Keeps the high hex digit of the class byte and sets the low digit to 0 for CLEAR or
            // 4 for any other level; a one-digit hex string means the high digit is 0. Example:
            // 0x80 with MAC set becomes 0x84.
            String aByteString = UnsignedByte.toHexString(apduHeader[0]);
            if (aByteString.length() == 1)
            {
                sb.append('0');
            }
            else
            {
                sb.append(aByteString.charAt(0));
            }

            if (apduEncryption == VopSecureSessionDefinitions.CLEAR)
            {
                sb.append('0');
            }
            else
            {
                sb.append('4');
            }
            // The header array is changed in place, so the caller sees the new class byte; this
            // must precede macApdu, which copies the header into the MAC input.
            apduHeader[0] = (byte) Integer.parseInt(sb.toString(), 16);

            byte[] mac = null;
            int macLength = 0;
            // if mac flag is set, do the mac with the existing length.
            if ( (apduEncryption & VopSecureSessionDefinitions.MAC) == VopSecureSessionDefinitions.MAC)
            {
                // macApdu receives lc before the MAC is counted and adds eight itself, so the MAC
                // input carries lc plus eight but not the growth from encryption applied below.
                mac = macApdu(apduEncryption, apduHeader, lc, apduData);
                macLength = mac.length;

                // lc is a byte, so a total above 127 wraps to a negative value that still holds
                // the right low eight bits.
                lc += macLength;

            }
            byte[] encryptedData = null;
            int additionalEncryptedDataLength = 0;
            // if the encrypt flag is set, do encryption on the data with the
            // existing length
            if ( (apduEncryption & VopSecureSessionDefinitions.ENCRYPT) == 
                VopSecureSessionDefinitions.ENCRYPT
                && apduData != null)
            {
                // Encryption runs after the MAC, so the MAC is taken over the clear data.
                encryptedData = encryptVopData(apduEncryption, apduData);
                // add the extra encrypted data length to the
                // length byte.
                additionalEncryptedDataLength = encryptedData.length
                        - apduData.length;
                // The length-prefixed, padded ciphertext is between one and eight bytes longer
                // than the clear data; lc grows by that difference.
                lc += additionalEncryptedDataLength;
            }
            // if there was a le, the length must be incremented.
            int leLength = 0;
            // An le of zero is treated as absent and is never appended.
            if (le != 00)
            {
                leLength = 1;
            }
            int apduDataLength = 0;
            if (apduData != null)
            {
                apduDataLength = apduData.length;
            }
            // Sized for lc, the clear data plus encryption growth (the ciphertext length when
            // encrypting), the MAC, and one byte for le.
            byte[] finalApduData = new byte[1 + apduDataLength
                    + additionalEncryptedDataLength + macLength + leLength];
            finalApduData[0] = lc;
            int finalApduDataIndex = 1;
            // When encrypting, the ciphertext replaces the clear data rather than following it.
            if (encryptedData == null && apduData != null)
            {
                System.arraycopy(apduData, 0, finalApduData,
                        finalApduDataIndex, apduData.length);
                finalApduDataIndex += apduData.length;
            }
            else if (encryptedData != null)
            {
                System.arraycopy(encryptedData, 0, finalApduData,
                        finalApduDataIndex, encryptedData.length);
                finalApduDataIndex += encryptedData.length;
            }
            if (mac != null)
            {
                System.arraycopy(mac, 0, finalApduData, finalApduDataIndex,
                        mac.length);
                finalApduDataIndex += mac.length;
            }
            if (le != 00)
            {
                finalApduData[finalApduDataIndex] = le;
            }
            // The body starts with the lc byte, so the header and everything after it are passed
            // together.
            commandApdu = new CommandAPDU(apduHeader, finalApduData);
            byte[] apduDebug = new byte[4];
            apduDebug[0] = commandApdu.getClassByte();
            apduDebug[1] = commandApdu.getInstructionByte();
            apduDebug[2] = commandApdu.getParameter1Byte();
            apduDebug[3] = commandApdu.getParameter2Byte();
            // Tracing happens only when the debug_mode system property equals DEBUG; it prints the
            // command name, the four header bytes and the ISO body.
            String debugMode = System.getProperty("debug_mode", "NO_DEBUG");
            if (debugMode.equals("DEBUG"))
            {
                Message.trace("Command = "
                        + commandApdu.getCommandName()
                        + " "
                        + ByteArrayUtilities.stringify(apduDebug)
                        + " "
                        + ByteArrayUtilities.stringify(commandApdu
                                .getIsoBody()));
            }
        }
        catch (MalformedAPDUException t)
        {
            // A malformed header or body from CommandAPDU becomes a translation failure.
            throw new TranslationFailureException(
                    "Error Detected in method VopSecurityManager2_1.makeSecureApdu: : "
                            + t.toString());
        }

        return commandApdu;
    }

    /**
     * Same as the byte-array form with the loaded level, but the data comes from a buildable image
     * whose fragment sets go to the crypto service.
     */
    public CommandAPDU makeSecureApdu(byte[] apdu, byte lc, byte le,
            BuildableImageLeaf buildableImage)
            throws TranslationFailureException,
            CryptoEngineConnectionException
    {
        // If not set for specific security level application of this
        // function,
        // assume that the object security level can be applied to all.
        return makeSecureApdu(securityLevel, apdu, lc, le, buildableImage);
    }

    /**
     * Follows the byte-array overload step by step; the data is read from the image, the image's
     * fragment sets go with the MAC and encryption calls, and a missing or empty image leaves a
     * body of only lc, any ciphertext, the MAC and le.
     */
    public CommandAPDU makeSecureApdu(byte apduEncryption, byte[] apduHeader,
            byte lc, byte le, BuildableImageLeaf buildableImage)
            throws TranslationFailureException,
            CryptoEngineConnectionException
    {
        CommandAPDU commandApdu = null;
        try
        {
            StringBuffer sb = new StringBuffer();
            String aByteString = UnsignedByte.toHexString(apduHeader[0]);
            if (aByteString.length() == 1)
            {
                sb.append('0');
            }
            else
            {
                sb.append(aByteString.charAt(0));
            }

            if (apduEncryption == VopSecureSessionDefinitions.CLEAR)
            {
                sb.append('0');
            }
            else
            {
                sb.append('4');
            }
            apduHeader[0] = (byte) Integer.parseInt(sb.toString(), 16);

            byte[] mac = null;
            int macLength = 0;
            // if mac flag is set, do the mac with the existing length.
            if ( (apduEncryption & VopSecureSessionDefinitions.MAC) == 
                VopSecureSessionDefinitions.MAC)
            {
                mac = macApdu(apduEncryption, apduHeader, lc, buildableImage);
                macLength = mac.length;

                lc += macLength;

            }
            byte[] encryptedData = null;
            int additionalEncryptedDataLength = 0;
            // if the encrypt flag is set, do encryption on the data with the
            // existing length
            if ( (apduEncryption & VopSecureSessionDefinitions.ENCRYPT) == 
                VopSecureSessionDefinitions.ENCRYPT
                && buildableImage != null)
            {
                encryptedData = encryptVopData(apduEncryption, buildableImage);
                // add the extra encrypted data length to the
                // length byte.
                additionalEncryptedDataLength = encryptedData.length
                        - buildableImage.getImageDataLength();
                // Growth is measured against the image data length, which must equal the length of
                // the array copied below for the body size to add up.
                lc += additionalEncryptedDataLength;
            }
            // if there was a le, the length must be incremented.
            int leLength = 0;
            if (le != 00)
            {
                leLength = 1;
            }
            byte[] apduData = null;
            int apduDataLength = 0;
            // With no image or an empty one, apduData stays null and no clear data is copied.
            if (buildableImage != null
                    && buildableImage.getImageDataLength() > 0)
            {
                apduData = buildableImage.getImageData();
                apduDataLength = apduData.length;
            }
            byte[] finalApduData = new byte[1 + apduDataLength
                    + additionalEncryptedDataLength + macLength + leLength];
            finalApduData[0] = lc;
            int finalApduDataIndex = 1;
            if (encryptedData == null && apduData != null)
            {
                System.arraycopy(apduData, 0, finalApduData,
                        finalApduDataIndex, apduData.length);
                finalApduDataIndex += apduData.length;
            }
            else if (encryptedData != null)
            {
                System.arraycopy(encryptedData, 0, finalApduData,
                        finalApduDataIndex, encryptedData.length);
                finalApduDataIndex += encryptedData.length;
            }
            if (mac != null)
            {
                System.arraycopy(mac, 0, finalApduData, finalApduDataIndex,
                        mac.length);
                finalApduDataIndex += mac.length;
            }
            if (le != 00)
            {
                finalApduData[finalApduDataIndex] = le;
            }
            commandApdu = new CommandAPDU(apduHeader, finalApduData);
            byte[] apduDebug = new byte[4];
            apduDebug[0] = commandApdu.getClassByte();
            apduDebug[1] = commandApdu.getInstructionByte();
            apduDebug[2] = commandApdu.getParameter1Byte();
            apduDebug[3] = commandApdu.getParameter2Byte();
            String debugMode = System.getProperty("debug_mode", "NO_DEBUG");
            if (debugMode.equals("DEBUG"))
            {
                Message.trace("Command = "
                        + commandApdu.getCommandName()
                        + " "
                        + ByteArrayUtilities.stringify(apduDebug)
                        + " "
                        + ByteArrayUtilities.stringify(commandApdu
                                .getIsoBody()));
            }
        }
        catch (MalformedAPDUException t)
        {
            throw new TranslationFailureException(
                    "Error Detected in method VopSecurityManager2_1.makeSecureApdu: "
                            + t.toString());
        }
        return commandApdu;
    }

    /**
     * Builds the MAC input as the first four header bytes, lc plus eight, then the clear data,
     * pads it and returns the eight-byte chained MAC. Example: with no data the five-byte input is
     * padded to eight.
     */
    private byte[] macApdu(byte apduEncryption, byte[] apduHeader, byte lc,
            byte[] apduData) throws TranslationFailureException,
            CryptoEngineConnectionException
    {

        byte[] mac = null;
        byte[] apdu = null;
        if (apduData != null)
        {
            apdu = new byte[5 + apduData.length];
        }
        else
        {
            apdu = new byte[5];
        }
        byte macLength = MAC_LENGTH;
        // increment the length byte by the mac length.
        lc += macLength;
        System.arraycopy(apduHeader, 0, apdu, 0, 4);
        apdu[4] = lc;
        if (apduData != null)
        {
            System.arraycopy(apduData, 0, apdu, 5, apduData.length);
        }

        byte[] paddedApdu = padApdu(VopSecureSessionDefinitions.MAC, apdu);
        mac = generateMac(paddedApdu);

        return mac;
    }

    /**
     * Same MAC input as the byte-array form, but the image's fragment offsets are shifted by five,
     * the header and lc bytes that precede the data in the MAC input.
     */
    private byte[] macApdu(byte apduEncryption, byte[] apduHeader, byte lc,
            BuildableImageLeaf buildableImage)
            throws TranslationFailureException,
            CryptoEngineConnectionException
    {

        byte[] mac = null;
        byte[] apduData = null;
        SCIFragmentSetArray sceFragmentSetStructs = null;
        if (buildableImage != null)
        {
            if (buildableImage.getImageDataLength() > 0)
            {
                apduData = buildableImage.getImageData();
            }
            // Get this before the data is encrypted!
            sceFragmentSetStructs = buildableImage2SceFragentSet(
                    buildableImage, 5);
        }
        byte[] apdu = null;
        if (apduData != null)
        {
            apdu = new byte[5 + apduData.length];
        }
        else
        {
            apdu = new byte[5];
        }
        byte macLength = MAC_LENGTH;
        // increment the length byte by the mac length.
        lc += macLength;
        System.arraycopy(apduHeader, 0, apdu, 0, 4);
        apdu[4] = lc;
        if (apduData != null)
        {
            System.arraycopy(apduData, 0, apdu, 5, apduData.length);
        }

        byte[] paddedApdu = padApdu(VopSecureSessionDefinitions.MAC, apdu);
        mac = generateMac(paddedApdu, sceFragmentSetStructs);

        return mac;
    }

    /**
     * Turns each fragment set of the image into an SCI fragment set holding its key and the offset
     * and type of its first key fragment, the offset moved by offsetShift to where the image data
     * sits in the buffer being ciphered. Returns null for an image without fragment sets, which
     * sends callers down the plain cipher path.
     */
    private SCIFragmentSetArray buildableImage2SceFragentSet(
            BuildableImageLeaf buildableImage, int offsetShift)
            throws TranslationFailureException
    {
        if (buildableImage.fragmentSetsSize() == 0)
        {
            return null;
        }
        SCIFragOffset sfo = null;
        SCIFragmentSet sfs = null;
        SCIFragmentSetArray sfsa = null;
        SCIKey imageKey = null;
        Iterator i_fragmentSet = null;
        Iterator i_keyFragment = null;
        FragmentSet fragmentSet = null;
        KeyFragment keyFragment = null;
        i_fragmentSet = buildableImage.getImageFragmentSets();

        try
        {
            // The first set is handled outside the loop because the SCIFragmentSetArray is created
            // from it; later sets are added to it.
            fragmentSet = (FragmentSet) i_fragmentSet.next();
            imageKey = fragmentSet.getKey();
            i_keyFragment = fragmentSet.getKeyFragments();
            // Only the first key fragment of each set is read; a set without one throws from
            // next() and ends as a translation failure.
            keyFragment = (KeyFragment) i_keyFragment.next();
            sfo = new SCIFragOffset(keyFragment.getImageOffset() + offsetShift,
                    SCIFragmentType.getFragmentType(keyFragment.getKeyFragment()));
            sfs = new SCIFragmentSet(imageKey, sfo);
            sfsa = new SCIFragmentSetArray(sfs);
            while (i_fragmentSet.hasNext())
            {
                fragmentSet = (FragmentSet) i_fragmentSet.next();
                imageKey = fragmentSet.getKey();
                i_keyFragment = fragmentSet.getKeyFragments();
                keyFragment = (KeyFragment) i_keyFragment.next();
                sfo = new SCIFragOffset(keyFragment.getImageOffset()
                        + offsetShift, SCIFragmentType
                        .getFragmentType(keyFragment.getKeyFragment()));
                sfs = new SCIFragmentSet(imageKey, sfo);
                sfsa.addFragmentSet(sfs);
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace(System.out);
            throw new TranslationFailureException(
                    "Error Detected in method VopSecurityManager2_1.buildableImage2SceFragentSet: "
                            + exception.toString());
        }

        return sfsa;
    }

    /**
     * Encrypts a buffer of one length byte followed by the data, padded to a multiple of eight,
     * under the auth/enc session key in CBC from encryptIv. Example: 10 data bytes give an 11-byte
     * buffer, padded to 16.
     */
    private byte[] encryptVopData(byte apduEncryption, byte[] apduData)
            throws TranslationFailureException,
            CryptoEngineConnectionException
    {
        byte[] encryptedData = null;
        String debugMode = System.getProperty("debug_mode", "NO_DEBUG");
        if (debugMode.equals("DEBUG"))
        {
            // Only the length is traced; the data itself is sensitive.
            Message.trace("apduData length = " + apduData.length);
        }

        byte[] apdu = new byte[1 + apduData.length];

        // The prefix holds only the low eight bits of the data length.
        apdu[0] = (byte) apduData.length;
        System.arraycopy(apduData, 0, apdu, 1, apduData.length);

        byte[] paddedApdu = padApdu(VopSecureSessionDefinitions.ENCRYPT, apdu);
        encryptedData = encryptData(paddedApdu);

        return encryptedData;
    }

    /**
     * Image form of encryptVopData; an image with no data is encrypted as a single zero length
     * byte plus padding, and fragment offsets are shifted by one for that length byte.
     */
    private byte[] encryptVopData(byte apduEncryption,
            BuildableImageLeaf buildableImage)
            throws TranslationFailureException,
            CryptoEngineConnectionException
    {
        byte[] encryptedData = null;
        byte[] apduData = new byte[0];
        SCIFragmentSetArray sceFragmentSetStructs = null;
        if (buildableImage.getImageDataLength() > 0)
        {
            apduData = buildableImage.getImageData();
        }
        // Get this before the data is encrypted!
        sceFragmentSetStructs = buildableImage2SceFragentSet(buildableImage, 1);

        byte[] apdu = new byte[1 + apduData.length];

        apdu[0] = (byte) apduData.length;
        System.arraycopy(apduData, 0, apdu, 1, apduData.length);

        byte[] paddedApdu = padApdu(VopSecureSessionDefinitions.ENCRYPT, apdu);
        encryptedData = encryptData(paddedApdu, sceFragmentSetStructs);

        return encryptedData;
    }

    /**
     * Pads to a multiple of eight with bytes from PADDING. When the flag has the ENCRYPT bit, an
     * aligned buffer gets no padding; otherwise one to eight bytes are always added, so a 16-byte
     * buffer grows to 24.
     */
    private byte[] padApdu(byte apduEncryption, byte[] apdu)
    {
        byte[] paddedApdu = null;
        if ( (apduEncryption & VopSecureSessionDefinitions.ENCRYPT) == 
            VopSecureSessionDefinitions.ENCRYPT)
        {
            if (apdu.length % 8 != 0)
            {
                paddedApdu = new byte[apdu.length + (8 - apdu.length % 8)];
            }
            else
            {
                paddedApdu = new byte[apdu.length];
            }
        }
        else
        {
            paddedApdu = new byte[apdu.length + (8 - apdu.length % 8)];
        }
        System.arraycopy(apdu, 0, paddedApdu, 0, apdu.length);

        // Copies nothing when no padding was needed.
        System.arraycopy(PADDING, 0, paddedApdu, apdu.length, paddedApdu.length
                - apdu.length);
        return paddedApdu;
    }

    private byte[] generateMac(byte inData[])
            throws TranslationFailureException,
            CryptoEngineConnectionException
    {
        return generateMac(inData, null);
    }

    /**
     * CBC-encrypts the padded input under the MAC session key starting from iv, through
     * buildEncipher when fragment sets are given and cipherImage otherwise, and keeps the last
     * eight output bytes as the MAC.
     */
    private byte[] generateMac(byte inData[], SCIFragmentSetArray fragSetArray)
            throws TranslationFailureException,
            CryptoEngineConnectionException
    {
        byte macResult[] = new byte[8];
        try
        {
            AffinaSCI sci = AffinaSCILocator.locate();
            byte[] mac = null;
            // iv reaches the crypto service by way of its hex text.
            String ivModified = ByteArrayUtilities.stringify_nospaces(iv);
            if (fragSetArray == null)
            {
                mac = sci.cipherImage(inData, EncDec.encrypt, m_sessionKeyMac,
                        CipherMode.CBC, ByteArrayUtilities
                                .byteify_nospaces(ivModified));

            }
            else
            {
                mac = sci.buildEncipher(inData, m_sessionKeyMac,
                        CipherMode.CBC, ByteArrayUtilities
                                .byteify_nospaces(ivModified), fragSetArray);
            }
            // The last cipher block is the MAC; storing it in iv ties the next MAC of this
            // instance to this one, so MACs depend on the order in which commands are wrapped.
            System.arraycopy(mac, mac.length - 8, macResult, 0, 8);
            // Set IV for next iteration to be the current mac.
            System.arraycopy(macResult, 0, iv, 0, 8);
        }
        catch (Exception t)
        {
            // Any failure, including locating the service, is printed and rethrown as a
            // translation failure.
            t.printStackTrace(System.out);
            throw new TranslationFailureException(
                    "Error Detected in method VopSecurityManager2_1.generateMac, SCE error : "
                            + t.toString());
        }

        return macResult;
    }

    private byte[] encryptData(byte inData[])
            throws TranslationFailureException,
            CryptoEngineConnectionException
    {
        return encryptData(inData, null);
    }

    /**
     * Ciphers with the auth/enc session key in CBC from the fixed encryptIv, so nothing chains
     * between calls; the service's result replaces the preallocated array.
     */
    private byte[] encryptData(byte inData[], SCIFragmentSetArray fragSetArray)
            throws TranslationFailureException,
            CryptoEngineConnectionException
    {
        byte[] encryptedData = new byte[inData.length];
        try
        {
            AffinaSCI sci = AffinaSCILocator.locate();

            if (fragSetArray == null)
            {
                encryptedData = sci.cipherImage(inData,
                        EncDec.encrypt, m_sessionKeyAuth,
                        CipherMode.CBC, encryptIv);
            }
            else
            {
                encryptedData = sci.buildEncipher(inData,
                        m_sessionKeyAuth, CipherMode.CBC,
                        encryptIv, fragSetArray);
            }
        }
        catch (Exception t)
        {
            t.printStackTrace(System.out);
            throw new TranslationFailureException(
                    "Error Detected in method VopSecurityManager2_1.generateMac, SCE error : "
                            + t.toString());
        }

        return encryptedData;
    }

   
    /**
     * Enciphers a key image under the KEK in ECB, with fragment offsets unshifted because the
     * image is ciphered as is, with no header or length byte. Fails when no KEK was loaded by
     * makeVopSecurityManager2_1.
     */
    public byte[] encryptKey(BuildableImageLeaf buildableImage)
	throws TranslationFailureException,
	   CryptoEngineConnectionException
    {
	byte[] encryptedData = null;
	byte[] keyImage = null;
	SCIFragmentSetArray sceFragmentSetStructs = null;
	try
	{
	    if(m_staticKeyKek == null)
	    {
		throw new TranslationFailureException(
		    "Key load required but no KEK present");
	    }
	    if (buildableImage.getImageDataLength() > 0)
	    {
		keyImage = buildableImage.getImageData();
	    }
	    sceFragmentSetStructs = buildableImage2SceFragentSet(
		buildableImage, 0);

	    AffinaSCI sci = AffinaSCILocator.locate();
	    if (sceFragmentSetStructs == null)
	    {
		encryptedData = sci.cipherImage(keyImage,
		    EncDec.encrypt, m_staticKeyKek,
		    CipherMode.ECB, encryptIv);
	    }
	    else
	    {
		encryptedData = sci.buildEncipher(keyImage,
		    m_staticKeyKek, CipherMode.ECB,
		    encryptIv, sceFragmentSetStructs);
	    }					    
	}
	catch (Exception t)
	{
	    t.printStackTrace(System.out);
	    // The missing-KEK failure thrown above is caught here too and rewrapped with this generic
	    // message.
	    throw new TranslationFailureException(
		"Error Detected in method VopSecurityManager2_1.generateMac, SCE error : "
		    + t.toString());
	}

	return encryptedData;
    }

}
