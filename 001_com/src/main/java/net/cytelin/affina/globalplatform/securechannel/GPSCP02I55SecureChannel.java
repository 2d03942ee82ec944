package net.cytelin.affina.globalplatform.securechannel;

import com.evvalio.sds.translator.apdu.CommandAPDU;
import com.evvalio.sds.translator.apdu.Exception.MalformedAPDUException;
import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.EncDec;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.SecureCryptoModuleException;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSetArray;
import com.evvalio.securecrypto.generickeyvalue.SCIKeyException;
import com.evvalio.standardinfrastructure.security.AffinaSCI;
import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;

import java.util.ArrayList;

import net.cytelin.affina.globalplatform.apdu.OffsetFragmentSetArray;
import net.cytelin.affina.globalplatform.card.GPCard;
import net.cytelin.affina.globalplatform.card.InvalidHostChallengeException;
import net.cytelin.affina.globalplatform.card.InvalidSecureChannelSequenceException;
import net.cytelin.affina.globalplatform.card.NoExternalAuthenticateException;

import org.apache.log4j.Logger;

/**
 * A Global Platform SCP02 "i=55" secure channel.
 *
 * <p>Instances of this class prepare command APDUs for secure transport to a
 * card.  The session keys, the chained IV and the MAC calculation are
 * obtained from a card object (an instance of
 * <code>net.cytelin.affina.globalplatform.card.GPCard</code>), and the
 * secured commands are collected as instances of
 * <code>com.evvalio.sds.translator.apdu.CommandAPDU</code>.
 *
 * <p>This class also supports parameter masking and block counters in P1 or
 * P2 for commands that have to be split into several fragments.
 *
 * <p>A secure channel must be opened with {@link #open} before commands can
 * be sent on it.  Opening adds an INITIALIZE UPDATE command and an EXTERNAL
 * AUTHENTICATE command to the command sequence.  A command attempted on an
 * unopened secure channel throws an exception.
 *
 * <p>The command sequence on a <code>GPSCP02I55SecureChannel</code> can be
 * retrieved by calling {@link #getCommands}.
 */
public class GPSCP02I55SecureChannel
{
    /** An initialization vector consisting of 8 zero bytes */
    public static final byte[] ZERO_IV = new byte[8];

    /** Constant used in deriving an encryption session key */
    public static final byte[] ENC_SESSION_CONSTANT = ByteArrayUtilities.byteify("0182");

    /** Constant used in deriving a c-MAC session key */
    public static final byte[] CMAC_SESSION_CONSTANT = ByteArrayUtilities.byteify("0101");

    /** Constant used in deriving a data-decryption session key */
    public static final byte[] DEK_SESSION_CONSTANT = ByteArrayUtilities.byteify("0181");

    /** Padding used in deriving all session keys */
    public static final byte[] SESSION_DERIVATION_PADDING = ByteArrayUtilities.byteify("000000000000000000000000");

    /**
     * The length of the header of an ISO command APDU: the class byte, the
     * instruction byte, the two parameter bytes and the length byte Lc.
     **/
    public static final int APDU_HEADER_LENGTH = 5;

    private static Logger log = Logger.getLogger(GPSCP02I55SecureChannel.class);

    /** The version of the set of keys on the card */
    private byte keySetVersion;

    /** The secure channel sequence counter */
    private int sequence;

    /** The applet whose secure channel this is */
    private byte[] aid;

    /**
     * The security level of the secure channel: 0x00 for none, 0x01 for
     * c-MAC, 0x03 for c-MAC and data encryption
     */
    private byte securityLevel;

    private AffinaSCI sci;

    private byte[] hostChallenge;

    private byte[] chainIv;

    private GPCard card;

    private ArrayList<CommandAPDU> securedCommands = new ArrayList<CommandAPDU>();

    /**
     * Creates a new <code>GPSCP02I55SecureChannel</code>.  No INITIALIZE
     * UPDATE command is added until it is opened.
     * 
     * @param card the card on which the secure channel resides
     * @param keySetVersion the version of the set of keys on the card
     * @param sequence the secure channel sequence counter
     * @param aid the applet whose secure channel this is
     * @param securityLevel the security level of the secure channel
     * (0x00, 0x01 or 0x03)
     * @throws InvalidSecureChannelException if the requested sequence
     * number is negative, or if the requested sequence number is larger than can be expressed in two bytes, or if
     * the requested security level is not supported
     */
    public GPSCP02I55SecureChannel(GPCard card, byte keySetVersion, int sequence,
        byte[] aid, byte securityLevel)
        throws InvalidSecureChannelException
    {
        this.card = card;
        this.keySetVersion = keySetVersion;
        // The sequence counter must fit in two bytes, 0 to 0xFFFF.
        if (sequence < 0)
        {
            log.warn("A secure channel could not be opened because the requested sequence number was negative: " + sequence);
            throw new InvalidSecureChannelException("The sequence number is negative");
        }
        else if (sequence < 0 || sequence > 0xFFFF)
        {
            log.warn("A secure channel could not be opened because the requested sequence number was too large: " + sequence);
            throw new InvalidSecureChannelException("The sequence number is too large");
        }
        else
        {
            this.sequence = sequence;
        }
        this.aid = aid;
        // Level 0x02 and all other values are rejected here. Only the constructor sets
        // securityLevel, so the fallback branches in sendSimpleCommand and getMaxDataLength are
        // never taken.
        if (securityLevel != 0x00 && securityLevel != 0x01 && securityLevel != (byte)0x03)
            throw new InvalidSecureChannelException("Requested security level is not supported");
        else
            this.securityLevel = securityLevel;
        sci = new AffinaSCI();
        if (log.isDebugEnabled())
        {
            log.debug("Secure channel created:\n" +
                    "  card type=     " + card.getClass().getName() +
                    "  card ID=       " + ByteArrayUtilities.stringify_nospaces(card.getCardId()) +
                    "  key version=   " + keySetVersion +
                    "  sequence=      " + sequence +
                    "  aid=           " + ByteArrayUtilities.stringify_nospaces(aid) +
                    "  security level=" + securityLevel);
        }
    }

    /**
     * Adds an INITIALIZE UPDATE command and an EXTERNAL AUTHENTICATE
     * command to this secure channel, thereby opening it.
     */
    public void open()
        throws SecureCryptoModuleException,
               NoExternalAuthenticateException,
               InvalidSecureChannelSequenceException,
               InvalidHostChallengeException,
               MalformedAPDUException,
               SCIKeyException,
               SecureCryptoException,
               InvalidSecureChannelException,
               InvalidSecureChannelAPDUException
    {
        // The order is required: eaRequest refuses to run until iuRequest has set the host
        // challenge.
        iuRequest();
        eaRequest();
    }

    /**
     * Generates a host challenge and adds an INITIALIZE UPDATE command
     * carrying it.
     */
    private void iuRequest()
        throws MalformedAPDUException,
               InvalidSecureChannelAPDUException,
               SecureCryptoException
    {
        if (hostChallenge != null)
        {
            String message = "The secure channel has already been opened";
            log.warn(message);
            throw new InvalidSecureChannelAPDUException(message);
        }
        // The host challenge doubles as the opened flag, and every public method checks it for
        // null. It is set here, before EXTERNAL AUTHENTICATE is generated, so a second open() is
        // refused even if the first one failed in eaRequest.
        hostChallenge = sci.generateRandom(8);
        // P2 stays 0x00, giving a header of 80 50, the key set version, 00. The body is Lc 08
        // followed by the 8-byte challenge.
        byte[] apduHeader = new byte[4];
        apduHeader[0] = (byte)0x80;
        apduHeader[1] = (byte)0x50;
        apduHeader[2] = keySetVersion;
        byte[] apduBody = new byte[1 + hostChallenge.length];
        apduBody[0] = (byte)hostChallenge.length;
        System.arraycopy(hostChallenge, 0, apduBody, 1, hostChallenge.length);
        CommandAPDU iuCommand = new CommandAPDU(apduHeader, apduBody);
        iuCommand.setExpectedStatus(new Byte((byte)0x90), new Byte((byte)0x00));
        if (log.isDebugEnabled())
        {
            log.debug("INITIALIZE UPDATE command added:\n" +
                      "  card ID=" + ByteArrayUtilities.stringify_nospaces(card.getCardId()) +
                      "  command=" + ByteArrayUtilities.stringify_nospaces(iuCommand.getIsoCommand()));
        }
        securedCommands.add(iuCommand);
    }

    /**
     * Adds the EXTERNAL AUTHENTICATE command generated by the card object and
     * takes over its chained IV.
     */
    private void eaRequest()
        throws NoExternalAuthenticateException,
               SecureCryptoModuleException,
               InvalidSecureChannelSequenceException,
               InvalidHostChallengeException,
               MalformedAPDUException,
               SCIKeyException,
               SecureCryptoException,
               InvalidSecureChannelException
    {
        if (hostChallenge == null)
        {
            String message = "Internal error: INITIALIZE UPDATE has not been called";
            log.warn(message);
            throw new InvalidSecureChannelException(message);
        }
        // The card object builds EXTERNAL AUTHENTICATE from the same host challenge carried by
        // INITIALIZE UPDATE, so both must come from the same open() call.
        CommandAPDU eaCommand = card.generateExternalAuthenticate(aid, sequence, securityLevel, hostChallenge);
        if (log.isDebugEnabled())
        {
            log.debug("EXTERNAL AUTHENTICATE command added:\n" +
                      "  card ID=" + ByteArrayUtilities.stringify_nospaces(card.getCardId()) +
                      "  command=" + ByteArrayUtilities.stringify_nospaces(eaCommand.getIsoCommand()));
        }
        securedCommands.add(eaCommand);
        // The chained IV is read only after the card has generated EXTERNAL AUTHENTICATE, so the
        // first secured command chains from the state that command leaves behind.
        chainIv = card.getChainIv();
    }

    /**
     * Splits a too-long command which may require parameter masking into
     * several smaller commands and adds them to the end of the sequence on
     * this secure channel.  This method accepts and places no restrictions on
     * a command's expectations of the card after the fact (its expected
     * status words).
     *
     * @param command the command APDU to be split.  If the total command
     * length is too long for one message, this method will split it into
     * several smaller messages and send each of them separately.
     * @param useP1Mask whether to use P1 parameter masking.  If this is true,
     * the parameter <code>p1Mask</code> is bitwise ORed into P1.
     * @param maskLastP1 whether P1 parameter masking applies to the last
     * fragment (true) or to all fragments but the last (false)
     * @param p1Mask the mask which is bitwise ORed into P1
     * @param useP2Mask whether to use P2 parameter masking.  If this is true,
     * the parameter <code>p2Mask</code> is bitwise ORed into P2.
     * @param maskLastP2 whether P2 parameter masking applies to the last
     * fragment (true) or to all fragments but the last (false)
     * @param p2Mask the mask which is bitwise ORed into P2
     * @param useP1Counter whether the block counter is to be stored in P1
     * @param useP2Counter whether the block counter is to be stored in P2
     * @throws InvalidSecureChannelAPDUException if the block counter
     * overflows, or if Le requires extended length APDUs
     */
    public void sendSplittableCommand(CommandAPDU command, boolean useP1Mask,
        boolean maskLastP1, byte p1Mask, boolean useP2Mask, boolean maskLastP2,
        byte p2Mask, boolean useP1Counter, boolean useP2Counter)
        throws InvalidSecureChannelAPDUException,
               SecureCryptoModuleException,
               MalformedAPDUException,
               InvalidSecureChannelException,
               SecureCryptoException,
               NoExternalAuthenticateException,
               SCIKeyException
    {
        if (hostChallenge == null)
        {
            String message = "An attempt has been made to send a splittable APDU on an unopened secure channel";
            log.warn(message);
            throw new InvalidSecureChannelException(message);
        }
        if (log.isDebugEnabled())
        {
            log.debug("Splittable command:\n" +
                    "  card ID=" + ByteArrayUtilities.stringify_nospaces(card.getCardId()) +
                    "  command=" + ByteArrayUtilities.stringify_nospaces(command.getIsoCommand()) +
                    "  parameters:" +
                    "    useP1Mask=   " + useP1Mask +
                    "    maskLastP1=  " + maskLastP1 +
                    "    p1Mask=      " + p1Mask +
                    "    useP2Mask=   " + useP2Mask +
                    "    maskLastP2=  " + maskLastP2 +
                    "    p2Mask=      " + p2Mask +
                    "    useP1Counter=" + useP1Counter +
                    "    useP2Counter=" + useP2Counter);
        }
        // Absent data is treated as empty, so the splitter still sends one fragment.
        byte[] data = command.getData();
        if (data == null)
        {
            data = new byte[0];
        }
        splitSimpleCommand(command, useP1Mask, maskLastP1, p1Mask,
                           useP2Mask, maskLastP2, p2Mask,
                           useP1Counter, useP2Counter,
                           data);
    }

    /**
     * Splits a too-long command which may require parameter masking into
     * several smaller commands and adds them to the end of the sequence on
     * this secure channel.
     *
     * <p>This method is the same as {@link #sendSplittableCommand} save that
     * it also enciphers parts of the data field with the data encryption
     * session key before transmission, according to an array of
     * {@link OffsetFragmentSetArray} supplied to it.
     *
     * @param command the command APDU to be split
     * @param useP1Mask whether to use P1 parameter masking
     * @param maskLastP1 whether P1 parameter masking applies to the last
     * fragment (true) or to all fragments but the last (false)
     * @param p1Mask the mask which is bitwise ORed into P1
     * @param useP2Mask whether to use P2 parameter masking
     * @param maskLastP2 whether P2 parameter masking applies to the last
     * fragment (true) or to all fragments but the last (false)
     * @param p2Mask the mask which is bitwise ORed into P2
     * @param useP1Counter whether the block counter is to be stored in P1
     * @param useP2Counter whether the block counter is to be stored in P2
     * @param offsetFragSetArrays the fragment sets to be enciphered, each
     * with its offset into the data field of the command
     * @throws InvalidSecureChannelAPDUException if a fragment set image
     * overflows the data field, if the block counter overflows, or if Le
     * requires extended length APDUs
     **/
    public void sendSplittableFragmentCommand(CommandAPDU command, boolean useP1Mask,
        boolean maskLastP1, byte p1Mask, boolean useP2Mask, boolean maskLastP2,
        byte p2Mask, boolean useP1Counter, boolean useP2Counter,
        OffsetFragmentSetArray[] offsetFragSetArrays)
        throws InvalidSecureChannelAPDUException,
               SecureCryptoModuleException,
               MalformedAPDUException,
               InvalidSecureChannelException,
               SecureCryptoException,
               NoExternalAuthenticateException,
               SCIKeyException
    {
        if (hostChallenge == null)
        {
            String message = "An attempt has been made to send a splittable APDU on an unopened secure channel";
            log.warn(message);
            throw new InvalidSecureChannelException(message);
        }
        if (log.isDebugEnabled())
        {
            log.debug("Splittable command:\n" +
                    "  card ID=" + ByteArrayUtilities.stringify_nospaces(card.getCardId()) +
                    "  command=" + ByteArrayUtilities.stringify_nospaces(command.getIsoCommand()) +
                    "  parameters:" +
                    "    useP1Mask=   " + useP1Mask +
                    "    maskLastP1=  " + maskLastP1 +
                    "    p1Mask=      " + p1Mask +
                    "    useP2Mask=   " + useP2Mask +
                    "    maskLastP2=  " + maskLastP2 +
                    "    p2Mask=      " + p2Mask +
                    "    useP1Counter=" + useP1Counter +
                    "    useP2Counter=" + useP2Counter);
        }
        /* Encipher the unsecured data fragments. */
        byte[] data = command.getData();
        if (data == null)
        {
            data = new byte[0];
        }
        // Images are read from the original data and written into this copy, so bytes outside
        // every image stay as given. Where images overlap, the later array's output replaces the
        // earlier one's.
        byte[] encipheredData = (byte[])data.clone();
        for (OffsetFragmentSetArray offsetFragSetArray : offsetFragSetArrays)
        {
            /* Get the input data. */
            if (offsetFragSetArray.getOffset() + offsetFragSetArray.getImageLength() > data.length)
            {
                throw new InvalidSecureChannelAPDUException("SCIFragmentSet image (from " +
                    offsetFragSetArray.getOffset() + ", length " +
                    offsetFragSetArray.getImageLength() +
                    ") overflows command APDU (length " + data.length +
                    ")");
            }
            // The check above keeps offset plus image length within the data field. For 40 data
            // bytes, an image at offset 8 may be at most 32 bytes long.
            byte[] image = new byte[offsetFragSetArray.getImageLength()];
            System.arraycopy(data, offsetFragSetArray.getOffset(), image, 0, image.length);
            // Images are enciphered under the DEK session key in ECB without an IV. The whole
            // command is then split and secured like any other splittable command.
            byte[] enciphered = sci.buildEncipher(image, card.getDekSessionKey(),
                            CipherMode.ECB, null, offsetFragSetArray.getFragmentSetArray());
            System.arraycopy(enciphered, 0, encipheredData, offsetFragSetArray.getOffset(), image.length);
        }
        splitSimpleCommand(command, useP1Mask, maskLastP1, p1Mask,
                           useP2Mask, maskLastP2, p2Mask,
                           useP1Counter, useP2Counter,
                           encipheredData);
    }

    /**
     * Splits the given data into fragments no longer than the maximum data
     * length of this secure channel and sends each fragment as a separate
     * command, applying block counters and parameter masks.  Le is only added
     * to the last fragment.
     *
     * @throws InvalidSecureChannelAPDUException if Le requires extended
     * length APDUs or the block counter overflows
     **/
    private void splitSimpleCommand(CommandAPDU command, boolean useP1Mask,
        boolean maskLastP1, byte p1Mask, boolean useP2Mask, boolean maskLastP2,
        byte p2Mask, boolean useP1Counter, boolean useP2Counter, byte[] data)
        throws InvalidSecureChannelAPDUException,
               MalformedAPDUException,
               InvalidSecureChannelException,
               SecureCryptoModuleException,
               SecureCryptoException,
               NoExternalAuthenticateException,
               SCIKeyException
    {
        /* Get Le. */
        int maxDataLength = getMaxDataLength();
        // maxDataLength already leaves room for the MAC and padding at this channel's level. Each
        // fragment passed to sendCommand therefore passes the length checks in sendSimpleCommand;
        // at level 0x03, 239 passes all three.
        byte[] le = command.getExpectedLength();
        int leLength = 0;
        byte leValue = 0;
        /* Only a single-byte Le value is supported; any non-zero leading
         * byte would require extended length APDUs.
         */
        if (le != null)
        {
            leLength = le.length;
            for (int i = 0; i < leLength - 1; i++)
            {
                if (le[i] != 0)
                {
                    log.warn("Le requires extended length APDUs");
                    throw new InvalidSecureChannelAPDUException("Le requires extended length APDUs");
                }
            }
            // Only the final Le byte is kept: an Le of 00 10 becomes 10, while 01 00 is rejected
            // above. With a zero-length Le array, leValue stays 0, and because le is non-null the
            // last fragment still gets a 0x00 Le byte.
            if (leLength > 0)
                leValue = le[leLength - 1];
        }
        /* Split up the input data and send each block separately as a command
         * APDU. */
        int dataOffset = 0;
        if (data == null)
            data = new byte[0];
        int remainingLength = data.length - dataOffset;
        int blockCount = 0;
        while (true)
        {
            // This is checked at the top of each pass. With a counter in P1 or P2, at most 256
            // fragments (counter values 0 to 255) are sent, and the exception comes only after
            // those fragments are already in the sequence.
            if ((useP1Counter || useP2Counter) && blockCount > 0xFF)
            {
                /* Bail out if the maximum number of blocks has been exceeded. */
                String message = "The block counter has overflowed for a splittable APDU " +
                    " on a secure channel";
                log.warn(message);
                throw new InvalidSecureChannelAPDUException(message);
            }
            /* Get the length of the subcommand. */
            int unsecuredCommandLength = remainingLength > maxDataLength ?
                maxDataLength : remainingLength;
            // With empty data the loop still runs once, sending a single fragment with Lc 0 that
            // counts as the last block.
            boolean isLastBlock = remainingLength <= unsecuredCommandLength;
            /* Build the fragment header, with the block counter in P1 or P2
             * where requested.
             */
            byte[] fragmentHeader = new byte[4];
            fragmentHeader[0] = command.getClassByte();
            fragmentHeader[1] = command.getInstructionByte();
            // The counter replaces the original P1 (or P2 below) rather than being combined with
            // it, and it is 0 for the first fragment.
            if (useP1Counter)
                fragmentHeader[2] = (byte)blockCount;
            else
                fragmentHeader[2] = command.getParameter1Byte();
            if (useP2Counter)
                fragmentHeader[3] = (byte)blockCount;
            else
                fragmentHeader[3] = command.getParameter2Byte();
            /* Set P1 and P2 masks. */
            if (useP1Mask && isLastBlock == maskLastP1)
                fragmentHeader[2] |= p1Mask;
            // For both P1 and P2, the mask is ORed in on the last fragment only when maskLast is
            // true, and on every other fragment when it is false. A command that fits in one
            // fragment is never masked when maskLast is false. The mask is applied after the
            // counter is placed, so its bits combine with the counter value.
            if (useP2Mask && isLastBlock == maskLastP2)
                fragmentHeader[3] |= p2Mask;
            // Le goes only on the last fragment and is always a single byte.
            byte fragmentLeLength = (byte)(isLastBlock && le != null ? 1 : 0);
            byte[] fragmentBody = new byte[1 + unsecuredCommandLength +
                                           fragmentLeLength];
            fragmentBody[0] = (byte)unsecuredCommandLength;
            System.arraycopy(data, dataOffset, fragmentBody, 1, unsecuredCommandLength);
            /* Add Le where appropriate. */
            if (fragmentLeLength != 0)
                fragmentBody[fragmentBody.length - 1] = leValue;
            // Each fragment goes through sendCommand as a separate command. It gets its own MAC,
            // advances the chained IV and, at level 0x03, is encrypted on its own.
            CommandAPDU newCommand = new CommandAPDU(fragmentHeader,
                                                     fragmentBody);
            /* Set expectations of the card. */
            newCommand.setExpectedStatus(command.getExpectedSw1(),
                                         command.getExpectedSw2());
            /* Send the subcommand. */
            sendCommand(newCommand);
            /* Update offset and remaining length. */
            dataOffset += unsecuredCommandLength;
            remainingLength = data.length - dataOffset;
            blockCount++;
            if (remainingLength <= 0)
                break;
        }
    }

    /** Prepares a simple command for secure transport, adds the prepared
     * command to the end of the sequence on this secure channel.  This method
     * accepts and places no restrictions on a command's expectations of the
     * card after the fact (its expected status words).
     * 
     * @param command a simple command APDU to be secured
     */
    public void sendCommand(CommandAPDU command)
        throws MalformedAPDUException,
               InvalidSecureChannelException,
               SecureCryptoModuleException,
               SecureCryptoException,
               NoExternalAuthenticateException,
               InvalidSecureChannelAPDUException,
               SCIKeyException
    {
        if (hostChallenge == null)
        {
            String message = "An attempt has been made to send an APDU on an unopened secure channel";
            log.warn(message);
            throw new InvalidSecureChannelException(message);
        }
        if (log.isDebugEnabled())
        {
            log.debug("Single command to be sent:" +
                      "  card ID=" + ByteArrayUtilities.stringify_nospaces(card.getCardId()) +
                      "  command=" + ByteArrayUtilities.stringify_nospaces(command.getIsoCommand()));
        }
        /* Get the plaintext data field.  If there is no data field, assign a
         * zero-length one. */
        byte[] unsecuredData = command.getData();
        if (unsecuredData == null)
            unsecuredData = new byte[0];
        sendSimpleCommand(command, unsecuredData);
    }

    /** Prepares a simple command for secure transport, adds the prepared
     * command to the end of the sequence on this secure channel.  The data
     * field is first enciphered with the data encryption session key
     * according to the given fragment sets.
     * 
     * @param command a simple command APDU to be secured
     * @param sciFragSetArray the fragment sets in the unsecured command data
     * field
     **/
    public void sendCommand(CommandAPDU command, SCIFragmentSetArray sciFragSetArray)
        throws MalformedAPDUException,
               InvalidSecureChannelException,
               SecureCryptoModuleException,
               SecureCryptoException,
               NoExternalAuthenticateException,
               InvalidSecureChannelAPDUException,
               SCIKeyException
    {
        if (hostChallenge == null)
        {
            String message = "An attempt has been made to send an APDU on an unopened secure channel";
            log.warn(message);
            throw new InvalidSecureChannelException(message);
        }
        if (log.isDebugEnabled())
        {
            log.debug("Single command to be sent:\n" +
                      "  card ID=" + ByteArrayUtilities.stringify_nospaces(card.getCardId()) +
                      "  command=" + ByteArrayUtilities.stringify_nospaces(command.getIsoCommand()));
        }
        /* Get the plaintext data field.  If there is no data field, assign a
         * zero-length one. */
        byte[] unsecuredData = command.getData();
        if (unsecuredData == null)
            unsecuredData = new byte[0];
        // The data field is enciphered in ECB under the DEK session key in whole 8-byte blocks, so
        // any other length is rejected before enciphering.
        if (unsecuredData.length % 8 != 0)
        {
            String message = "An attempt has been made to send an APDU whose data " +
                "field is not a multiple of 8 bytes on a secure channel";
            log.warn(message);
            throw new InvalidSecureChannelAPDUException(message);
        }
        /* Truncate the unsecured data field to a multiple of 8. */
        byte[] truncatedUnsecuredData = new byte[8 * (unsecuredData.length / 8)];
        System.arraycopy(unsecuredData, 0, truncatedUnsecuredData, 0, truncatedUnsecuredData.length);
        byte[] enciphered = sci.buildEncipher(truncatedUnsecuredData,
                card.getDekSessionKey(), CipherMode.ECB, null, sciFragSetArray);
        sendSimpleCommand(command, enciphered);
    }

    /**
     * Applies the c-MAC and, at security level 0x03, encryption to the given
     * data field and adds the resulting command to the sequence.
     */
    private void sendSimpleCommand(CommandAPDU command, byte[] enciphered)
        throws InvalidSecureChannelAPDUException,
               SCIKeyException,
               SecureCryptoException,
               SecureCryptoModuleException,
               NoExternalAuthenticateException,
               InvalidSecureChannelException,
               MalformedAPDUException
    {
        byte[] apduHeader = command.getIsoHeader();
        int unsecuredCommandLength = enciphered.length;
        // Every level needs the data length in a single Lc byte. The narrower per-level limits
        // follow below.
        if (unsecuredCommandLength > 0xFF)
        {
            String message = "An attempt has been made to send an APDU with data " +
                "longer than 255 bytes on an unsecured secure channel";
            log.warn(message);
            throw new InvalidSecureChannelAPDUException(message);
        }
        /* c-MAC, if required. */
        byte[] securedApdu;
        // The MAC is computed before any encryption at level 0x03. It covers the CLA with bit 0x04
        // already set and the data field as passed in, so at that level it covers the data before
        // encryption.
        if (securityLevel != 0x00)
        {
            // The 8 MAC bytes must still fit in the one-byte Lc, which leaves at most 247 data
            // bytes. This matches getMaxDataLength for level 0x01.
            if (unsecuredCommandLength + 8 > 0xFF)
            {
                String message = "An attempt has been made to send an APDU with data " +
                    "longer than 247 bytes on an macced secure channel";
                log.warn(message);
                throw new InvalidSecureChannelAPDUException(message);
            }
            /* Set the secure messaging bit in the class byte. */
            apduHeader[0] |= (byte)0x04;
            /* Calculate MAC over the chained IV, the command header, the
             * length field and the data field.
             */
            byte[] toBeMacced = new byte[5 + 8 + unsecuredCommandLength];
            // The MAC input is the 8-byte chained IV followed by the 5-byte header at offset 8.
            // That puts the length byte at index 12 and the data at index 13. For 16 data bytes
            // the input is 29 bytes, which pad to 32.
            System.arraycopy(chainIv, 0, toBeMacced, 0, chainIv.length);
            System.arraycopy(apduHeader, 0, toBeMacced, 8, apduHeader.length);
            /* Set length field (MAC plus data field length). */
            toBeMacced[12] = (byte)(unsecuredCommandLength + 8);
            System.arraycopy(enciphered, 0, toBeMacced, 13, unsecuredCommandLength);
            // The MAC becomes the chained IV for the next command, so secured commands must be
            // built and added in exactly the order they will be sent. Dropping or reordering one
            // breaks the chain for every later MAC.
            chainIv = retailMac(card, pad80(toBeMacced, 0, toBeMacced.length));
        }
        if (securityLevel == 0x03)
        {
            // This limit matches getMaxDataLength at this level. 255 less 8 MAC bytes and up to 8
            // padding bytes leaves 239.
            if (unsecuredCommandLength > 239)
            {
                String message = "An attempt has been made to send an APDU with data " +
                    "longer than 239 bytes on an encrypted secure channel";
                log.warn(message);
                throw new InvalidSecureChannelAPDUException(message);
            }
            // Example at the 239-byte limit: padding gives 240 bytes, CBC keeps 240, and the
            // 8-byte MAC makes Lc 248, which still fits in one byte.
            byte[] paddedCommand = pad80(enciphered, 0, unsecuredCommandLength);
            // Each command is encrypted in CBC from ZERO_IV with the encryption session key. The
            // chained IV only feeds the MAC.
            byte[] encryptedCommand =
                sci.cipherImage(paddedCommand, EncDec.encrypt,
                                card.getSEncSessionKey(), CipherMode.CBC, ZERO_IV);
            /* len is the length of the encrypted data plus the length
             * of the c-MAC.
             */
            securedApdu = new byte[5 + encryptedCommand.length + 8];
            System.arraycopy(apduHeader, 0, securedApdu, 0, apduHeader.length);
            securedApdu[4] = (byte)(encryptedCommand.length + 8);
            System.arraycopy(encryptedCommand, 0, securedApdu, 5, encryptedCommand.length);
            /* Add the c-MAC. */
            System.arraycopy(chainIv, 0, securedApdu, 5 + encryptedCommand.length, 8);

        }
        else if (securityLevel == (byte)0x01)
        {
            /* len is the length of the plaintext data plus the length
             * of the c-MAC.
             */
            securedApdu = new byte[5 + unsecuredCommandLength + 8];
            System.arraycopy(apduHeader, 0, securedApdu, 0, apduHeader.length);
            securedApdu[4] = (byte)(unsecuredCommandLength + 8);
            System.arraycopy(enciphered, 0, securedApdu, 5, unsecuredCommandLength);
            /* Add the c-MAC. */
            System.arraycopy(chainIv, 0, securedApdu, securedApdu.length - 8, 8);
        }
        else if (securityLevel == (byte)0x00)
        {
            securedApdu = new byte[5 + unsecuredCommandLength];
            System.arraycopy(apduHeader, 0, securedApdu, 0, apduHeader.length);
            securedApdu[4] = (byte)(unsecuredCommandLength);
            System.arraycopy(enciphered, 0, securedApdu, APDU_HEADER_LENGTH, unsecuredCommandLength);
        }
        else
        {
            String message = "Unsupported secure channel security level";
            log.warn(message + ": 0x" + String.format("%02x", securityLevel));
            throw new InvalidSecureChannelException(message);
        }
        // Only CLA, INS, P1 and P2 of the secured APDU form the new header. Its Lc is rebuilt as
        // the first byte of the body.
        byte[] securedApduHeader = new byte[4];
        System.arraycopy(securedApdu, 0, securedApduHeader, 0, securedApduHeader.length);
        /* Get the length of Le and allocate the appropriate subfields. */
        byte[] le = command.getExpectedLength();
        int leLength = 0;
        if (le != null)
            leLength = le.length;
        // The body is the Lc byte, the secured data field, and any Le bytes copied unchanged from
        // the original command. Lc counts only the secured data field. Example: 16 data bytes at
        // level 0x01 give a 24-byte field, Lc 0x18, and a body of 25 bytes plus Le.
        byte[] securedApduBody = new byte[securedApdu.length - APDU_HEADER_LENGTH + 1 +
                                          leLength];
        securedApduBody[0] = (byte)(securedApdu.length - APDU_HEADER_LENGTH);
        System.arraycopy(securedApdu, APDU_HEADER_LENGTH,
                         securedApduBody, 1,
                         securedApduBody.length - 1 - leLength);
        if (le != null)
            System.arraycopy(le, 0,
                             securedApduBody,
                             securedApduBody.length - leLength, leLength);
        CommandAPDU securedCommand = new CommandAPDU(securedApduHeader,
                                                     securedApduBody);
        securedCommand.setExpectedStatus(command.getExpectedSw1(),
                                         command.getExpectedSw2());
        if (log.isDebugEnabled())
        {
            log.debug("Secure channel command:\n" +
                      "  card ID=" + ByteArrayUtilities.stringify_nospaces(card.getCardId()) +
                      "  command=" + ByteArrayUtilities.stringify_nospaces(securedCommand.getIsoCommand()));
        }
        /* Add the secured command to the sequence. */
        securedCommands.add(securedCommand);
    }

    /**
     * Returns the secured command sequence on this secure channel.
     * 
     * @return the secured commands in the order they were added
     * @throws InvalidSecureChannelException if the secure channel has not
     * been opened
     */
    public ArrayList<CommandAPDU> getCommands()
        throws InvalidSecureChannelException
    {
        if (hostChallenge == null)
        {
            String message = "An attempt has been made to retrieve commands from an unopened secure channel";
            log.warn(message);
            throw new InvalidSecureChannelException(message);
        }
        // The live list is returned, so changes made by the caller alter this channel's sequence,
        // and commands sent later are appended to the same list.
        return securedCommands;
    }

    /**
     * Returns the longest data field a command sent on the current secure
     * channel may legally have.  This value is based on the desired security
     * level.
     **/
    public int getMaxDataLength()
    {
        // 0xF7 is 255 less the 8-byte MAC. 0xEF is 255 less the MAC and up to 8 padding bytes
        // added before encryption.
        if (securityLevel == 0)
            return 0xFF;
        else if (securityLevel == 1)
            return 0xF7;
        else if (securityLevel == 3)
            return 0xEF;
        else
            return 0x00;
    }

    /**
     * Calculates a retail MAC through the card object.
     * @param card        the card
     * @param toBeMacced  the data to be MACed
     * @return            the MAC
     */
    private byte[] retailMac(GPCard card, byte[] toBeMacced)
        throws SCIKeyException,
               SecureCryptoException,
               SecureCryptoModuleException,
               NoExternalAuthenticateException
    {
        return card.retailMac(toBeMacced);
    }

    /**
     * Pads <code>unpaddedLength</code> bytes of <code>unpadded</code>,
     * starting at <code>offset</code>, with ISO 7816-4 Padding Method 2
     * (0x80 followed by zero bytes) to a multiple of 8 bytes and returns a
     * copy of the result.  At least one padding byte is always added.
     * @param unpadded the unpadded data
     * @param offset the offset in the unpadded data at which the data starts
     * @param unpaddedLength the length in bytes of the data
     * @return the padded copy of the data
     **/
    private static byte[] pad80(byte[] unpadded, int offset, int unpaddedLength)
    {
        // Rounding (n + 8) / 8 * 8 always adds one to eight bytes. 13 bytes pad to 16, and 16
        // bytes pad to 24 with a full block of 80 00 00 00 00 00 00 00. The bytes after 0x80 are
        // zero because new Java arrays are zero-filled.
        byte[] padded = new byte[(unpaddedLength + 8) / 8 * 8];
        System.arraycopy(unpadded, offset, padded, 0, unpaddedLength);
        padded[unpaddedLength] = (byte)0x80;
        return padded;
    }
}
