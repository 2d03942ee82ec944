/*
 * Runs a step-by-step secure-channel handshake with a card over a CardSession, sending one command
 * operation per step and acting on each result. establishSecureChannel stores the keys and
 * parameters, then queues a select (skipped for store commands) and an Initialize Update. Each
 * continueSessionEstablishment call runs the first pending operation against the adapter and hands
 * its result to a dispatcher. The Initialize Update result drives key derivation, a card
 * cryptogram check and an External Authenticate, and a successful External Authenticate sets the
 * state to ESTABLISHED. Steps share state through the pending-operation fields and the
 * IDLE/IN_PROGRESS/ESTABLISHED value; other helpers read IIN and CIN data and check the card id
 * they form.
 */
package com.evvalio.sdsextensions.carddestination.javacard;

import com.evvalio.sds.carddestination.exception.DeliveryFailureException;
import com.evvalio.sds.cardoperation.CardOperation;
import com.evvalio.sds.cardoperation.OperationListener;
import com.evvalio.sds.cardoperation.OperationResult;
import com.evvalio.sds.cardoperation.SimpleCommandOperation;
import com.evvalio.sds.cardsession.CardSession;
import com.evvalio.sds.deliverypackage.exception.CardTerminalException;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.deliverypackage.exception.VisitFailedException;
import com.evvalio.sds.translator.utils.ByteArrayUtilities;
import com.evvalio.sdsextensions.carddestination.javacard.exception.ExternalConnectionException;
import com.evvalio.sdsextensions.carddestination.javacard.exception.KeyDerivationException;
import com.evvalio.sdsextensions.carddestination.javacard.exception.VopCryptogramException;
import com.evvalio.sdsextensions.carddestination.javacard.exception.VopSecureChannelException;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStoreElement;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.io.Serializable;
import java.util.Iterator;

/**
 * Holds one handshake at a time, driven by the caller polling continueSessionEstablishment rather
 * than by the listener callback. Keys and parameters from the last establishSecureChannel call
 * stay in fields until the next call replaces them.
 */
public class JavaSecureChannel implements Serializable, OperationListener
{
    public static final String TEST_KEY = "00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00";

    /**
     * Values for m_secureChannelState, read by noSession, sessionPending and sessionEstablished;
     * closeExistingSession sets IDLE and the handshake sets IN_PROGRESS, then ESTABLISHED.
     */
    public static final int IDLE = 0;
    public static final int IN_PROGRESS = 1;
    public static final int ESTABLISHED = 2;
    private static final boolean DEBUG = true;
    protected static final int DAP_DERIVIATION_DATA_LEN = 16;

    /**
     * A non-null field means that step is still pending. getNextPendingSessionOperation picks
     * among them in a fixed order, and the handlers set them to null to move the handshake on.
     */
    private SimpleCommandOperation selectOperation = null;
    private SimpleCommandOperation initializeUpdateOperation = null;
    private SimpleCommandOperation externalAuthenticateOperation = null;
    private SimpleCommandOperation getIINDataOperation = null;
    private SimpleCommandOperation getCINDataOperation = null;

    private static final int AUTO_RECOVER_RETRY_COUNT = 0;
    /**
     * Static keys come from the caller or are derived from the master keys, and they stay cached
     * across handshakes unless newStaticKeys clears them; session keys are rebuilt from each
     * Initialize Update response.
     */
    private JavaCardSessionKey m_sessionKeyAuth = null;
    private JavaCardStaticKey m_staticKeyAuth = null;
    private JavaCardStaticKey m_staticKeyMac = null;
    private JavaCardStaticKey m_staticKeyKek = null;
    private JavaCardSessionKey m_sessionKeyMac = null;

    private int m_retryCounter;
    private int m_secureChannelState;
    private CardSession m_cardSession = null;
    private JavaCardRandomChallenge m_hostRandom;
    private SCIKey m_masterKeyAuth;
    private SCIKey m_masterKeyMac;
    private SCIKey m_masterKeyKek;
    private Integer m_keyVersion;
    private Integer m_keyIndex;
    private Integer m_securityLevel;
    private String m_securityDomainAid;
    private String m_operationId;
    private JavaPlatformAdapter m_javaAdaptor;
    private int m_platformType;
    private String m_chipId;
    
    /**
     * Counters start at 0 and go up by one each time an operation of that kind is built, so every
     * operation id gets its own suffix, for example "... Initialise Update 0", then "...
     * Initialise Update 1".
     */
    private int m_cardManagerId = 0;
    private int m_initializeUpdateId = 0;
    private int m_externalAuthenticateId = 0;
    private int m_IINDataId = 0;
    private int m_CINDataId = 0;
    
    /**
     * Set from the Get IIN Data and Get CIN Data responses and joined after JAVA_OID to form the
     * card id that is checked against m_chipId.
     */
    private String IIN;
    private String CIN;
    
    private static String JAVA_OID = "2A864886FC6B03";

    /**
     * Starts IDLE with no pending operations; nothing is sent to the card until
     * establishSecureChannel.
     */
    public JavaSecureChannel(CardSession cardSession, JavaPlatformAdapter javaAdaptor, int platformType)
    {
        m_secureChannelState = IDLE;
        m_retryCounter = AUTO_RECOVER_RETRY_COUNT;
        m_cardSession = cardSession;
        m_javaAdaptor = javaAdaptor;
        m_platformType = platformType;
    }


    /**
     * Left empty: results are read back in continueSessionEstablishment through
     * handleSessionEstablishmentResult, not through this callback.
     */
    public void operationComplete(CardOperation operation, OperationResult result)
    {
    }


    public void establishSecureChannel(String securityDomainAid, SCIKey authMasterKey, SCIKey macMasterKey, SCIKey kekMasterKey, SCIKey authStaticKey, SCIKey macStaticKey, SCIKey kekStaticKey, Integer keyVersion, Integer keyIndex, Integer securityLevel, Boolean newStaticKeys, String cardId, boolean isStoreCommand, String operationId) throws VopSecureChannelException, ExternalConnectionException, VisitFailedException, ExternalProblemException, CardTerminalException
    {
        // IN_PROGRESS is set before any command is built, so sessionPending reports true for the
        // whole handshake.
        m_secureChannelState = IN_PROGRESS;
        m_masterKeyAuth = authMasterKey;
        m_masterKeyMac = macMasterKey;
        m_masterKeyKek = kekMasterKey;
        m_keyVersion = keyVersion;
        m_keyIndex = keyIndex;
        m_securityLevel = securityLevel;
        m_securityDomainAid = securityDomainAid;
        m_chipId = cardId;
        m_operationId = operationId;

        // newStaticKeys must be non-null, because it is unboxed here. When true, the cached static
        // keys are dropped so that handleInitializeUpdateResponse derives them again, unless
        // caller keys below replace them.
        if(newStaticKeys)
        {
            m_staticKeyMac = null;
            m_staticKeyAuth = null;
            m_staticKeyKek = null;
        }

        // Use the static keys supplied by the caller, if any.
        if(authStaticKey != null)
        {
            m_staticKeyAuth = new JavaCardStaticKey(authStaticKey);
        }

        if(macStaticKey != null)
        {
            m_staticKeyMac = new JavaCardStaticKey(macStaticKey);
        }

        if(kekStaticKey != null)
        {
            m_staticKeyKek = new JavaCardStaticKey(kekStaticKey);
        }

        // Both paths leave initializeUpdateOperation pending. The normal path also leaves
        // selectOperation pending, and because it comes first in the pick order, the select result
        // is handled before the Initialize Update result.
        if(!isStoreCommand)
        {
            Message.trace("--> Establish a secure channel");
            selectApplication(securityDomainAid);
            initializeUpdate();
        }
        else
        {
            Message.trace("--> Establish new channel for store command");
            initializeUpdate();
        }
    }

    /**
     * Returns false, keeping the current session, only when the key version, key index, security
     * level and AID all equal the stored values, the state is not IDLE and the operation id
     * matches ignoring case. Otherwise it closes the session and returns true. For example, equal
     * parameters with the state IDLE still return true. The arguments must be non-null because
     * methods are called on them.
     */
    public boolean startNewSession(Integer keyVersion, Integer keyIndex, Integer securityLevel, String securityDomainAid, String operationId)
    {
        if(keyVersion.equals(m_keyVersion) && keyIndex.equals(m_keyIndex) && securityLevel.equals(m_securityLevel) && securityDomainAid.equals(m_securityDomainAid)
                && (m_secureChannelState != IDLE) && operationId.equalsIgnoreCase(m_operationId))
        {
            return false;
        }
        else
        {
            closeExistingSession();
            return true;
        }
    }


    /**
     * Resets only the state value; pending-operation fields, cached keys and the host challenge
     * stay as they are.
     */
    public void closeExistingSession()
    {
        Message.trace("--> Close existing Secure Channel Session");
        m_secureChannelState = IDLE;
    }


    /**
     * Each state check compares m_secureChannelState with one constant.
     */
    public boolean noSession()
    {
        if(m_secureChannelState == IDLE)
        {
            return true;
        }
        else
        {
            return false;
        }
    }


    public boolean sessionPending()
    {
        if(m_secureChannelState == IN_PROGRESS)
        {
            return true;
        }
        else
        {
            return false;
        }
    }


    public boolean sessionEstablished()
    {
        if(m_secureChannelState == ESTABLISHED)
        {
            return true;
        }
        else
        {
            return false;
        }
    }


    /**
     * Advances the handshake by one step per call and returns true once the state is ESTABLISHED.
     * A call with nothing pending, such as one made after the handshake finished, throws
     * VisitFailedException.
     */
    public boolean continueSessionEstablishment(JavaPlatformAdapter visitor) throws VisitFailedException, ExternalProblemException, CardTerminalException
    {
        SimpleCommandOperation nextPendingOperation = getNextPendingSessionOperation();
        if(nextPendingOperation == null)
        {
            throw new VisitFailedException("JavaSecureChannel.performPlatformSpecificWork(): SDS error: no pending operation in secure session");
        }
        // The step runs against the given adapter before its result is read, so the result handler
        // sees the outcome of this execution.
        nextPendingOperation.execute(visitor);
        handleSessionEstablishmentResult(nextPendingOperation);
        return sessionEstablished();
    }


    /**
     * Does nothing when the operation has no result, which leaves the step pending for the next
     * call. It dispatches on which pending field is set, not on the operation passed in. Caught
     * failures close the session first: connection errors become ExternalProblemException and the
     * other caught types become VisitFailedException.
     */
    private void handleSessionEstablishmentResult(SimpleCommandOperation pendingOperation) throws VisitFailedException, ExternalProblemException, CardTerminalException
    {
        OperationResult result = pendingOperation.getResult();
        if(result != null)
        {
            try
            {
                // The select field is cleared whether or not the select worked, so the next step
                // is the Initialize Update; a failed select also closes the session.
                if(selectOperation != null)
                {
                    selectOperation = null;
                    if(!pendingOperation.isSuccessful())
                    {
                        closeExistingSession();
                        throw new VisitFailedException("Select Operation fails during secure session establishment");
                    }
                }
                else if((initializeUpdateOperation != null) && (result != null))
                {
                    handleInitializeUpdateResponse(result);
                }
                else if((externalAuthenticateOperation != null) && (result != null))
                {
                    handleExternalAuthenticateResponse(result);
                }
            }
            catch(VopSecureChannelException e)
            {
                closeExistingSession();
                throw new VisitFailedException(e.getMessage());
            }
            catch(DeliveryFailureException e)
            {
                closeExistingSession();
                throw new VisitFailedException(e.getMessage());
            }
            catch(VopCryptogramException e)
            {
                closeExistingSession();
                throw new VisitFailedException(e.getMessage());
            }
            catch(KeyDerivationException e)
            {
                closeExistingSession();
                throw new VisitFailedException(e.getMessage());
            }
            catch(ExternalConnectionException e)
            {
                closeExistingSession();
                throw new ExternalProblemException(e.getMessage());
            }
        }
    }


    /**
     * Builds a select operation that carries the AID as "ApplicationId" and runs it on the card
     * session. Clearing getCINDataOperation matters because a leftover CIN step would otherwise be
     * picked before this select. apply is not called here; the initializeUpdate that follows calls
     * it.
     */
    private void selectApplication(String aid) throws VopSecureChannelException, VisitFailedException, ExternalProblemException, CardTerminalException
    {
        Message.trace("--> Select the card manager application");
        selectOperation = new SimpleCommandOperation(9);
        SimpleTransDataStoreElement appId = new SimpleTransDataStoreElement("ApplicationId", aid, "String");
        selectOperation.setPlatformSpecificData(appId);
        selectOperation.setId("Operation ID - VOP Secure Session - Select Card Manager " + String.valueOf(m_cardManagerId));
        
        m_cardManagerId++;
        getCINDataOperation = null;
        selectOperation.execute(m_cardSession);
    }


    /**
     * Sends the key version, key index and a new host challenge. The challenge object is kept in
     * m_hostRandom because handleInitializeUpdateResponse needs the same one for session keys and
     * cryptograms.
     */
    private void initializeUpdate() throws VopSecureChannelException, ExternalConnectionException, VisitFailedException, ExternalProblemException, CardTerminalException
    {
        // build the host challenge
        Message.trace("--> Create an Initialize Update command operation...");
        m_hostRandom = new JavaCardRandomChallenge();
        initializeUpdateOperation = new SimpleCommandOperation(11);

        // Data Create
        SimpleTransDataStoreElement keyVersion = new SimpleTransDataStoreElement("KeyVersion", m_keyVersion, "Integer");
        SimpleTransDataStoreElement keyIndex = new SimpleTransDataStoreElement("KeyIndex", m_keyIndex, "Integer");
        byte[] randomChallege;
        // Any failure while getting the challenge bytes, including an Error, is turned into
        // ExternalProblemException.
        try
        {
            randomChallege = m_hostRandom.getRandomChallenge();
        }
        catch(Throwable throwable)
        {
            throw new ExternalProblemException(throwable.getMessage());
        }
        // The challenge bytes go to the card as a string built by ByteArrayUtilities.stringify.
        SimpleTransDataStoreElement hostRandom = new SimpleTransDataStoreElement("HostRandom", ByteArrayUtilities.stringify(randomChallege), "String");

        // Data Attach
        initializeUpdateOperation.setPlatformSpecificData(keyVersion);
        initializeUpdateOperation.setPlatformSpecificData(keyIndex);
        initializeUpdateOperation.setPlatformSpecificData(hostRandom);

        // Data Execute
        initializeUpdateOperation.setId("Operation ID - VOP Secure Session - Initialise Update " + String.valueOf(m_initializeUpdateId));
        
        m_initializeUpdateId++;
        
        initializeUpdateOperation.registerOperationListener(this);
        initializeUpdateOperation.execute(m_cardSession);
        
        // apply is called after execute so the queued command reaches the card session.
        m_cardSession.apply();
    }


    /**
     * Needs m_sessionKeyMac and m_sessionKeyAuth already set, which handleInitializeUpdateResponse
     * does before calling here. The command carries the security level, the host cryptogram and
     * both session keys, plus the KEK static key only when one exists.
     */
    private void externalAuthenticate(byte[] hostCryptogram, byte[] derivationData) throws VopSecureChannelException, KeyDerivationException, ExternalConnectionException, VisitFailedException, ExternalProblemException, CardTerminalException
    {
        // set up an external authenticate command and execute it
        Message.trace("--> Set up an external authenticate command");
        externalAuthenticateOperation = new SimpleCommandOperation(12);
        SimpleTransDataStoreElement securityLevel = new SimpleTransDataStoreElement("SecurityLevel", m_securityLevel, "Integer");

        SimpleTransDataStoreElement hostCrypto = new SimpleTransDataStoreElement("HostCryptogram", ByteArrayUtilities.stringify(hostCryptogram), "String");

        externalAuthenticateOperation.setPlatformSpecificData(securityLevel);
        externalAuthenticateOperation.setPlatformSpecificData(hostCrypto);
        externalAuthenticateOperation.setId("Operation ID - VOP Secure Session - External Authenticate " + String.valueOf(m_externalAuthenticateId));
        
        m_externalAuthenticateId++;
        
        externalAuthenticateOperation.registerOperationListener(this);

        externalAuthenticateOperation.setPlatformSpecificData(new SimpleTransDataStoreElement("VOPMacSessionKey", m_sessionKeyMac.getSessionKey(), "Key"));
        externalAuthenticateOperation.setPlatformSpecificData(new SimpleTransDataStoreElement("VOPAuthEncSessionKey", m_sessionKeyAuth.getSessionKey(), "Key"));
        if(m_staticKeyKek != null)
        {
            externalAuthenticateOperation.setPlatformSpecificData(new SimpleTransDataStoreElement("VOPkekStaticKey", m_staticKeyKek.getStaticKey(), "Key"));
        }

        // Execute the external authenticate
        externalAuthenticateOperation.execute(m_cardSession);
        // Clearing the Initialize Update field makes the External Authenticate the next pending
        // step; if it stayed set, the next poll would pick the Initialize Update again.
        initializeUpdateOperation = null;
        m_cardSession.apply();
    }


    /**
     * Reads only the first data element, as a byte string, into an InitializeUpdateResponse. A
     * static key is derived only when none is cached or supplied, but both session keys are always
     * derived again from the static key, the host challenge and the card challenge. A KEK static
     * key is derived only when a KEK master key was given.
     */
    private void handleInitializeUpdateResponse(OperationResult result) throws VopSecureChannelException, ExternalConnectionException, KeyDerivationException, VopCryptogramException, VisitFailedException, ExternalProblemException,
            CardTerminalException
    {
        InitializeUpdateResponse initializeUpdateResponse = null;
        Message.trace("--> Receive the Initialize Update Response");
        Iterator responseData = result.getData();
        DataStoreElement dataStoreElement = null;
        if(responseData.hasNext())
        {
            dataStoreElement = (DataStoreElement) responseData.next();
            Message.trace("--> Initialize Update Response received");
            initializeUpdateResponse = new InitializeUpdateResponse(ByteArrayUtilities.byteify((String) dataStoreElement.getValue()), m_chipId, m_platformType);

            // key types: 0 = auth, 1 = mac, 2 = kek
            if(null == m_staticKeyAuth)
            {
                Message.trace("--> Derive authenticate static key");
                m_staticKeyAuth = new JavaCardStaticKey(m_masterKeyAuth, initializeUpdateResponse.getKeyDiversificationData(), JavaCardDerivedKey.K_AUTH_ENC);
            }
            Message.trace("--> Derive authenticate session key");
            m_sessionKeyAuth = new JavaCardSessionKey(m_staticKeyAuth, m_hostRandom, initializeUpdateResponse.getCardRandom(), JavaCardDerivedKey.K_AUTH_ENC);
            if(null == m_staticKeyMac)
            {
                Message.trace("--> Derive mac static key");
                m_staticKeyMac = new JavaCardStaticKey(m_masterKeyMac, initializeUpdateResponse.getKeyDiversificationData(), JavaCardDerivedKey.K_MAC);
            }
            Message.trace("--> Derive a mac session key");
            m_sessionKeyMac = new JavaCardSessionKey(m_staticKeyMac, m_hostRandom, initializeUpdateResponse.getCardRandom(), JavaCardDerivedKey.K_MAC);
            if((m_masterKeyKek != null) && (null == m_staticKeyKek))
            {
                Message.trace("--> Derive kek static key");
                m_staticKeyKek = new JavaCardStaticKey(m_masterKeyKek, initializeUpdateResponse.getKeyDiversificationData(), JavaCardDerivedKey.K_KEK);
            }

            Message.trace("--> Authenticate card cryptogram");
            // The card cryptogram is checked with the auth session key before any host cryptogram
            // is made, so a card that fails the check never gets an External Authenticate.
            if(initializeUpdateResponse.getCardCryptogram().isAuthenticate(m_sessionKeyAuth.getSessionKey(), m_hostRandom, initializeUpdateResponse.getCardRandom(), m_platformType))
            {
                Message.trace("--> Card cryptogram Authenticated");
                // The card challenge comes before the host challenge here, which is the reverse of
                // the order in the check above.
                byte[] hostCryptogram = JavaCardCryptogram.genCryptogram(m_sessionKeyAuth.getSessionKey(), initializeUpdateResponse.getCardRandom().getRandomChallenge(), m_hostRandom.getRandomChallenge(), m_platformType);
                Message.trace("--> Creat a host cryptogram");
                // Builds 16 bytes: bytes 0 to 9 are the first 10 bytes of the key diversification
                // data and bytes 10 to 15 are zero. arraycopy throws if the diversification data
                // has fewer than 10 bytes.
                byte[] derivationData = new byte[16];
                System.arraycopy(initializeUpdateResponse.getKeyDiversificationData().getKeyDiversificationData(), 0, derivationData, 0, 10);
                for(int i = 10; i < 16; i++)
                {
                    derivationData[i] = 0;
                }
                externalAuthenticate(hostCryptogram, derivationData);
            }
            else
            {
                Message.trace("--> Failed to authenticate the card cryptogram");
                throw new VopSecureChannelException("Failed to authenticate the card crytogram");
            }
        }
        else
        {
            // VisitFailedException is not among the dispatcher's caught types, so this path leaves
            // the state unchanged rather than closing the session.
            throw new VisitFailedException("JavaSecureChannel: invalid Initialize Update Response");
        }
    }


    /**
     * Only the operation's success flag is read, not its data. The field is cleared on both
     * outcomes, so after success no step is pending. A rejection becomes VisitFailedException in
     * the dispatcher, after the session is closed.
     */
    private void handleExternalAuthenticateResponse(OperationResult result) throws DeliveryFailureException, VisitFailedException, ExternalProblemException, VopSecureChannelException, CardTerminalException
    {
        // the valid external authenticate indicates that we have a secure session
        // for mutual authentication.
        Message.trace("--> Receive the external authenticate response");
        if(!externalAuthenticateOperation.isSuccessful())
        {
            externalAuthenticateOperation = null;
            throw new VopSecureChannelException("External authenticate rejected by the card");
        }
        m_secureChannelState = ESTABLISHED;
        externalAuthenticateOperation = null;
        Message.trace("--> Submit all the pending commands");
    }


    /**
     * Finds the first "42" in the hex response, reads the next two characters as a decimal length
     * and takes length*2 characters after them, cutting at the first "FF". For example,
     * "42031234FF" gives length 3, then "1234FF", then an IIN of "1234". On success it goes
     * straight on to request the CIN.
     */
    private void handleGetIINDataResponse(OperationResult result) throws DeliveryFailureException, VisitFailedException, ExternalProblemException, VopSecureChannelException, CardTerminalException
    {
        
        String IINStripped;
        Message.trace("--> Receive the Get IIN Data response");
        getIINDataOperation = null;
        Iterator responseData = result.getData();
        DataStoreElement dataStoreElement = null;
        if(responseData.hasNext())
        {
            dataStoreElement = (DataStoreElement) responseData.next();
            String IIN_Response = (String) dataStoreElement.getValue();

            int lengthIndex = IIN_Response.indexOf("42") + 2;
            int responseIndex = lengthIndex + 2;

            int iinLength = new Integer(IIN_Response.substring(lengthIndex, responseIndex));

            IINStripped = IIN_Response.substring(responseIndex, responseIndex + iinLength * 2);

            int indexOfFF = IINStripped.toUpperCase().indexOf("FF");

            if(indexOfFF > -1)
            {
                IIN = IINStripped.substring(0, indexOfFF);
            }
            else
            {
                IIN = IINStripped;
            }

            Message.trace("-------> IIN Response Length=" + iinLength);
            Message.trace("-------> IIN Response=" + IIN);
            
            selectCINfromCard();
        }
        else
        {
            throw new VisitFailedException("JavaSecureChannel: invalid IIN Response");
        }

    }


    /**
     * Uses the same layout, keyed on the first "45", and keeps only the last 12 characters when
     * the value is longer; for example, 16 characters become characters 4 to 15. The IIN must
     * already be set, or string concatenation adds "null" to the card id.
     */
    private void handleGetCINDataResponse(OperationResult result) throws DeliveryFailureException, VisitFailedException, ExternalProblemException, CardTerminalException, VopSecureChannelException, ExternalConnectionException
    {
        String CINStripped;
        Message.trace("--> Receive the Get CIN Data response");
        getCINDataOperation = null;
        Iterator responseData = result.getData();
        DataStoreElement dataStoreElement = null;
        if(responseData.hasNext())
        {
            dataStoreElement = (DataStoreElement) responseData.next();
            String CIN_Response = (String) dataStoreElement.getValue();

            int cinLengthIndex = CIN_Response.indexOf("45") + 2;
            int cinResponseIndex = cinLengthIndex + 2;
            int cinLength ;
            cinLength = new Integer(CIN_Response.substring(cinLengthIndex, cinResponseIndex));
            CINStripped = CIN_Response.substring(cinResponseIndex, cinResponseIndex + (cinLength * 2));
            
            if (CINStripped.length() > 12)
            {
                CIN =  CINStripped.substring(CINStripped.length()-12, CINStripped.length());
            }
            else
            {
                CIN = CINStripped; 
            }
            Message.trace("-------> CIN Response=" + CIN);
            
            String cardId = JAVA_OID + IIN + CIN;
            Message.trace("-------> Card ID after concatenation = " + cardId);
            Message.trace("-------> Chip ID from DB = " + m_chipId);

            // The compare ignores case. A mismatch stops the process with CardTerminalException
            // code 5 before any key exchange starts; a match goes on to an Initialize Update.
            if(!cardId.equalsIgnoreCase(m_chipId))
            {
                throw new CardTerminalException("The Card Id of the card we are downloading to is INVALID ", 5);
            }
        initializeUpdate();
        }
        else
        {
            throw new VisitFailedException("JavaSecureChannel: invalid CIN Response");
        }

    }


    /**
     * Picks the first non-null step in this order: IIN, CIN, select, Initialize Update, External
     * Authenticate. Returns null when none is pending.
     */
    public SimpleCommandOperation getNextPendingSessionOperation()
    {
        SimpleCommandOperation nextPendingSessionOperation = null;
        if(getIINDataOperation != null)
        {
            nextPendingSessionOperation = getIINDataOperation;
        }
        else if(getCINDataOperation != null)
        {
            nextPendingSessionOperation = getCINDataOperation;
        }
        else if(selectOperation != null)
        {
            nextPendingSessionOperation = selectOperation;
        }
        else if(initializeUpdateOperation != null)
        {
            nextPendingSessionOperation = initializeUpdateOperation;
        }
        else if(externalAuthenticateOperation != null)
        {
            nextPendingSessionOperation = externalAuthenticateOperation;
        }
        return nextPendingSessionOperation;
    }


    /**
     * Builds a data-read operation with PARAM2 set to 66, registers this object as its listener,
     * runs it and applies it to the card session.
     */
    private void selectIINfromCard() throws VopSecureChannelException, VisitFailedException, ExternalProblemException, CardTerminalException
    {
        Message.trace("--> Select the IIN from Card");
        getIINDataOperation = new SimpleCommandOperation(2);
        Integer m_param2 = new Integer(66);
        SimpleTransDataStoreElement p2Value = new SimpleTransDataStoreElement("PARAM2", m_param2, "Integer");

        getIINDataOperation.setPlatformSpecificData(p2Value);
        getIINDataOperation.setId("Operation ID - VOP Secure Session - Select IIN " + String.valueOf(m_IINDataId));
        
        m_IINDataId++;
        
        getIINDataOperation.registerOperationListener(this);
        getIINDataOperation.execute(m_cardSession);
        Message.trace("GetIINData command executed");
        m_cardSession.apply();
        
    }

    /**
     * Builds the same kind of operation as the IIN read, with PARAM2 set to 69, and runs and
     * applies it right away.
     */
    private void selectCINfromCard() throws VopSecureChannelException, VisitFailedException, ExternalProblemException, CardTerminalException
    {
        Message.trace("--> Select the CIN from Card");
        getCINDataOperation = new SimpleCommandOperation(2);
        getCINDataOperation.setId("Operation ID - VOP Secure Session - Select CIN " + String.valueOf(m_CINDataId));
        Integer m_param2 = new Integer(69);
        SimpleTransDataStoreElement p2Value = new SimpleTransDataStoreElement("PARAM2", m_param2, "Integer");

        getCINDataOperation.setPlatformSpecificData(p2Value);
        getCINDataOperation.setId("Operation ID - VOP Secure Session - Select CIN " + String.valueOf(m_CINDataId));
        
        m_CINDataId++;
        
        getCINDataOperation.registerOperationListener(this);
        getCINDataOperation.execute(m_cardSession);
        Message.trace("GetCINData command executed");
        m_cardSession.apply();
    }
}
