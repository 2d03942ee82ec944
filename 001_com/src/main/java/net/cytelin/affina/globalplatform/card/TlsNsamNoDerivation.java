package net.cytelin.affina.globalplatform.card;

import com.evvalio.sds.translator.apdu.CommandAPDU;
import com.evvalio.sds.translator.apdu.Exception.MalformedAPDUException;
import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.EncDec;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.SecureCryptoModuleException;
import com.evvalio.securecrypto.generickeyvalue.SCIFragOffset;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSet;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSetArray;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentType;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.securecrypto.generickeyvalue.SCIKeyException;
import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;

import net.cytelin.affina.globalplatform.securechannel.GPSCP02I55SecureChannel;

import org.apache.log4j.Logger;

/**
 * Card whose secure channel session keys are derived directly from the
 * static S-ENC, S-MAC and DEK keys it is given.
 * 
 */
public class TlsNsamNoDerivation extends GPCard {

    private static Logger log = Logger.getLogger(TlsNsamNoDerivation.class);

    private SCIKey sEncKey;

    private SCIKey sMacKey;

    private SCIKey dekKey;

    private SCIKey sEncSessionKey;

    private SCIKey sMacSessionKey;

    private SCIKey dekSessionKey;

    private byte[] chainIv;

    private byte[] byteSequence;

    /**
     * Constructor for a <code>TlsNsamNoDerivation</code>.
     * 
     * @param cardId
     *            the id of the card
     * @param sEncKey
     *            the static encryption key for this NSAM
     * @param sMacKey
     *            the static MAC key for this NSAM
     * @param dekKey
     *            the static DEK key for this NSAM
     */
    public TlsNsamNoDerivation(final byte[] cardId, final SCIKey sEncKey,
            final SCIKey sMacKey, final SCIKey dekKey) {

        super(cardId);

        this.sEncKey = sEncKey;
        this.sMacKey = sMacKey;
        this.dekKey = dekKey;
    }

    /**
     * Generate an external authenticate command.
     * 
     * @param aid
     *            the aid of the application we are authenticating to
     * @param sequence
     *            the sequence number to use for this authentication
     * @param securityLevel
     *            the security level to negotiate
     * @param hostChallenge
     *            the host challenge to use
     * @return a <code>CommandAPDU</code> representing this exchange
     * @throws InvalidSecureChannelSequenceException
     *             if the sequence number is invalid
     * @throws InvalidHostChallengeException
     *             if the host challenge is invalid
     * @throws MalformedAPDUException
     *             if there is a problem generating an APDU
     * @throws SecureCryptoModuleException
     *             if there is an error in cryptographic processing
     * @throws SCIKeyException
     *             if a key used in this exchange could not be retrieved
     * @throws SecureCryptoException
     *             if there is an error with encryption
     */
    @Override
    public CommandAPDU generateExternalAuthenticate(final byte[] aid,
            final int sequence,
            final byte securityLevel,
            final byte[] hostChallenge)
            throws InvalidSecureChannelSequenceException,
            InvalidHostChallengeException,
            MalformedAPDUException,
            SecureCryptoModuleException,
            SCIKeyException,
            SecureCryptoException {

        if (sequence < 0) {
            log.warn("A secure channel could not be opened because the "
                    + "requested sequence number was negative: " + sequence);
            throw new InvalidSecureChannelSequenceException("The sequence "
                    + "number is negative");
        }

        if (sequence < 0 || sequence > 65535) {
            log.warn("A secure channel could not be opened because the "
                    + "requested sequence number was too large: " + sequence);
            throw new InvalidSecureChannelSequenceException("The sequence "
                    + "number is too large");
        }

        if (hostChallenge.length != 8) {
            log.warn("A secure channel could not be opened because the host "
                    + "challenge was " + hostChallenge.length + " bytes long. "
                    + "It should have been 8 bytes");
            throw new InvalidHostChallengeException("The host challenge is "
                    + "not 8 bytes");
        }

        byte[] apduHeader = new byte[4];
        byte[] apduBody = null;

        byteSequence =
                ByteArrayUtilities.byteify(String.format("%04X", sequence));

        sEncSessionKey = null;

        sMacSessionKey = null;

        dekSessionKey = null;

        byte[] hostCryptogram = null;

        byte[] mac = null;

        try {

            hostCryptogram =
                    calculateHostCryptogram(calculateCardChallenge(aid),
                            hostChallenge);

            byte[] toBeMacced =
                    ByteArrayUtilities.byteify("8482"
                            + ByteArrayUtilities
                                    .stringify_nospaces(new byte[] {securityLevel})
                            + "0010"
                            + ByteArrayUtilities
                                    .stringify_nospaces(hostCryptogram));

            mac = calculateInitialCMac(toBeMacced, sequence);

        } catch (NoExternalAuthenticateException e) {
            log.error("generateExternalAuthenticate is in an inconsistent "
                    + "state for: " + this.getClass().getName());
        }

        apduHeader[0] = (byte) 0x84;
        apduHeader[1] = (byte) 0x82;
        apduHeader[2] = securityLevel;

        apduBody = new byte[17];
        apduBody[0] = ((byte) 0x10);
        System.arraycopy(hostCryptogram, 0, apduBody, 1,
                hostCryptogram.length);
        System.arraycopy(mac, 0, apduBody, 1 + hostCryptogram.length,
                mac.length);

        CommandAPDU eaCommand = new CommandAPDU(apduHeader, apduBody);

        eaCommand.setExpectedStatus(new Byte((byte) 0x90),
                new Byte((byte) 0x00));

        return eaCommand;

    }

    /**
     * Get the chain IV to use in verifying the C-MAC of the next command APDU
     * 
     * @return the chain IV to use next
     * @throws NoExternalAuthenticateException
     *             if an external authenticate has not been successfully
     *             performed
     */
    @Override
    public byte[] getChainIv() throws NoExternalAuthenticateException {
        if (chainIv == null) {
            log.warn("A chain IV was retrieved without a secure channel "
                    + "having been opened");
            throw new NoExternalAuthenticateException();
        }
        return chainIv;
    }

    /**
     * Get, and generate if necessary, the S-MAC session key
     * 
     * @return the S-MAC session key
     * @throws SecureCryptoModuleException
     *             if there is an error with encryption
     * @throws SecureCryptoException
     *             if there is an error with encryption
     * @throws NoExternalAuthenticateException
     *             if an external authenticate has not been successfully
     *             performed
     */
    @Override
    public SCIKey getSMacSessionKey() throws SecureCryptoModuleException,
        SecureCryptoException, NoExternalAuthenticateException {

        if (byteSequence == null) {
            log.warn("An S-MAC session key was retrieved without a secure "
                    + "channel having been opened");
            throw new NoExternalAuthenticateException();
        }

        if (sMacSessionKey == null) {

            byte[] sessionDerivationData =
                    ByteArrayUtilities.byteify(ByteArrayUtilities
                            .stringify_nospaces(GPSCP02I55SecureChannel.CMAC_SESSION_CONSTANT)
                            + ByteArrayUtilities
                                    .stringify_nospaces(byteSequence)
                            + ByteArrayUtilities
                                    .stringify_nospaces(GPSCP02I55SecureChannel.SESSION_DERIVATION_PADDING));

            sMacSessionKey =
                    sci.generateDerivedKey(sessionDerivationData, sMacKey,
                            CipherMode.CBC, GPSCP02I55SecureChannel.ZERO_IV);

        }

        return sMacSessionKey;
    }

    /**
     * Get, and generate if necessary, the S-ENC session key
     * 
     * @return the S-ENC session key
     * @throws SecureCryptoModuleException
     *             if there is an error with encryption
     * @throws SecureCryptoException
     *             if there is an error with encryption
     * @throws NoExternalAuthenticateException
     *             if an external authenticate has not been successfully
     *             performed
     */
    @Override
    public SCIKey getSEncSessionKey() throws SecureCryptoModuleException,
        SecureCryptoException, NoExternalAuthenticateException {

        if (byteSequence == null) {
            log.warn("An S-ENC session key was retrieved without a secure "
                    + "channel having been opened");
            throw new NoExternalAuthenticateException();
        }

        if (sEncSessionKey == null) {

            byte[] sessionDerivationData =
                    ByteArrayUtilities.byteify(ByteArrayUtilities
                            .stringify_nospaces(GPSCP02I55SecureChannel.ENC_SESSION_CONSTANT)
                            + ByteArrayUtilities
                                    .stringify_nospaces(byteSequence)
                            + ByteArrayUtilities
                                    .stringify_nospaces(GPSCP02I55SecureChannel.SESSION_DERIVATION_PADDING));

            sEncSessionKey =
                    sci.generateDerivedKey(sessionDerivationData, sEncKey, CipherMode.CBC,
                            GPSCP02I55SecureChannel.ZERO_IV);

        }

        return sEncSessionKey;
    }

    /**
     * Get, and generate if necessary, the S-DEK session key
     * 
     * @return the S-DEK session key
     * @throws SecureCryptoModuleException
     *             if there is an error with encryption
     * @throws SecureCryptoException
     *             if there is an error with encryption
     * @throws NoExternalAuthenticateException
     *             if an external authenticate has not been successfully
     *             performed
     */
    @Override
    public SCIKey getDekSessionKey() throws SecureCryptoModuleException,
        SecureCryptoException, NoExternalAuthenticateException {

        if (byteSequence == null) {
            log.warn("An S-DEK session key was retrieved without a secure "
                    + "channel having been opened");
            throw new NoExternalAuthenticateException();
        }

        if (dekSessionKey == null) {

            byte[] sessionDerivationData =
                    ByteArrayUtilities.byteify(ByteArrayUtilities
                            .stringify_nospaces(GPSCP02I55SecureChannel.DEK_SESSION_CONSTANT)
                            + ByteArrayUtilities
                                    .stringify_nospaces(byteSequence)
                            + ByteArrayUtilities
                                    .stringify_nospaces(GPSCP02I55SecureChannel.SESSION_DERIVATION_PADDING));

            dekSessionKey =
                    sci.generateDerivedKey(sessionDerivationData, dekKey, CipherMode.CBC,
                            GPSCP02I55SecureChannel.ZERO_IV);

        }

        return dekSessionKey;
    }

    /**
     * Encipher data using the S-DEK session key
     * 
     * @param data
     *            the data to encipher
     * @return the enciphered data
     * @throws SecureCryptoModuleException
     *             if there is an error with encryption
     * @throws SecureCryptoException
     *             if there is an error with encryption
     * @throws NoExternalAuthenticateException
     *             if an external authenticate has not been successfully
     *             performed
     */
    @Override
    public byte[] encipherData(final byte[] data)
            throws SecureCryptoModuleException, SecureCryptoException,
            NoExternalAuthenticateException {

        if (byteSequence == null) {
            log.warn("Data was to be enciphered without a secure channel "
                    + "having been opened");
            throw new NoExternalAuthenticateException();
        }

        byte[] enciphered =
                sci.cipherImage(data, EncDec.encrypt, getDekSessionKey(), CipherMode.ECB, null);

        return enciphered;
    }

    /**
     * Encipher key using the S-DEK session key
     * 
     * @param key
     *            the key to encipher
     * @return the enciphered data
     * @throws SecureCryptoModuleException
     *             if there is an error with encryption
     * @throws SecureCryptoException
     *             if there is an error with encryption
     * @throws NoExternalAuthenticateException
     *             if an external authenticate has not been successfully
     *             performed
     * @throws SCIKeyException
     *             if a key cannot be built
     */
    @Override
    public byte[] encipherDesKey(final SCIKey key)
        throws SecureCryptoModuleException, SecureCryptoException,
        NoExternalAuthenticateException, SCIKeyException {

        if (byteSequence == null) {
            log.warn("Data was to be enciphered without a secure channel "
                    + "having been opened");
            throw new NoExternalAuthenticateException();
        }

        SCIFragOffset offset =
                new SCIFragOffset(0, SCIFragmentType.WHOLE);

        SCIFragmentSet fragSet = new SCIFragmentSet(key, offset);

        SCIFragmentSetArray sciFragSetArray =
                new SCIFragmentSetArray(fragSet);

        byte[] enciphered =
                sci.buildEncipher(new byte[key.getKeySize() / 8],
                        getDekSessionKey(), CipherMode.ECB, null, sciFragSetArray);

        return enciphered;
    }

    /**
     * Perform a retail MAC on the given data using the S-MAC session key.
     * 
     * @param toBeMacced
     *            the data to MAC
     * @return the MAC
     * @throws SCIKeyException
     *             if a key cannot be retrieved
     * @throws SecureCryptoException
     *             if there is a problem with encryption
     * @throws SecureCryptoModuleException
     *             if a secure crypto module cannot be used
     * @throws NoExternalAuthenticateException
     *             if an external authenticate has not been successfully
     *             performed
     */
    @Override
    public byte[] retailMac(final byte[] toBeMacced)
            throws SCIKeyException,
            SecureCryptoException,
            SecureCryptoModuleException,
            NoExternalAuthenticateException {
        return retailMac(getSMacSessionKey(), toBeMacced);
    }

    /**
     * Calculate the standard card challenge.
     * 
     * @param aid
     *            the aid of the application to use for the challenge
     * @return the card challenge
     * @throws SecureCryptoModuleException
     *             if a secure crypto module cannot be used
     * @throws SCIKeyException
     *             if a key cannot be retrieved
     * @throws SecureCryptoException
     *             if there is a problem with encryption
     * @throws NoExternalAuthenticateException
     *             if an external authenticate has not been successfully
     *             performed
     */
    private byte[] calculateCardChallenge(final byte[] aid)
            throws SecureCryptoModuleException,
            SCIKeyException,
            SecureCryptoException,
            NoExternalAuthenticateException {
        byte[] paddedAid =
                new byte[((aid.length + 8) / 8) * 8];
        System.arraycopy(aid, 0, paddedAid, 0, aid.length);
        paddedAid[aid.length] = (byte) 0x80;

        byte[] mac = retailMac(getSMacSessionKey(), paddedAid);

        byte[] challenge = new byte[6];
        System.arraycopy(mac, 0, challenge, 0, challenge.length);

        return challenge;
    }

    /**
     * Calculate the host cryptogram.
     * 
     * @param cardChallenge
     *            the card's challenge
     * @param hostChallenge
     *            the host's challenge
     * @return the host cryptogram
     * @throws SecureCryptoModuleException
     *             if a secure crypto module cannot be used
     * @throws SCIKeyException
     *             if a key cannot be retrieved
     * @throws SecureCryptoException
     *             if there is a problem with encryption
     * @throws NoExternalAuthenticateException
     *             if an external authenticate has not been successfully
     *             performed
     */
    private byte[] calculateHostCryptogram(final byte[] cardChallenge,
            final byte[] hostChallenge)
            throws SecureCryptoModuleException,
            SCIKeyException,
            SecureCryptoException,
            NoExternalAuthenticateException {

        byte[] concatenated =
                new byte[2 + hostChallenge.length
                        + cardChallenge.length];
        System.arraycopy(byteSequence, 0, concatenated, 0, 2);
        System.arraycopy(cardChallenge, 0, concatenated, 2,
                cardChallenge.length);
        System.arraycopy(hostChallenge, 0, concatenated, 2
                + cardChallenge.length, hostChallenge.length);
        byte[] toBeMacced = pad80(concatenated, 0, concatenated.length);

        return fullMac(getSEncSessionKey(), toBeMacced);

    }

    /**
     * Perform an initial C-MAC of the given insecure APDU.
     * 
     * @param insecureApdu
     *            the insecure APDU to MAC
     * @param sequence
     *            the host's sequence number
     * @return the calculated C-MAC which will be the chain IV
     * @throws SecureCryptoModuleException
     *             if a secure crypto module cannot be used
     * @throws SCIKeyException
     *             if a key cannot be retrieved
     * @throws SecureCryptoException
     *             if there is a problem with encryption
     * @throws NoExternalAuthenticateException
     *             if an external authenticate has not been successfully
     *             performed
     */
    private byte[] calculateInitialCMac(final byte[] insecureApdu,
            final int sequence) throws SecureCryptoModuleException,
            SCIKeyException,
            SecureCryptoException,
            NoExternalAuthenticateException {

        byte[] toBeMacced = pad80(insecureApdu, 0, insecureApdu.length);

        chainIv = retailMac(getSMacSessionKey(), toBeMacced);

        return chainIv;

    }

}
