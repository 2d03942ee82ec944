/*
 * Builds recovery operations for JavaCard add, delete and command operations by copying keys and
 * identifiers from the original operation's platform-specific data into new operations. An add is
 * undone by a delete of its AID, and that delete carries a pre-delete command with id 13. When
 * that pre-delete command is later passed to getCommandVerify, its id 13 routes it to
 * getPreDeleteVerify, which builds a command with id 9 for the same application marked with
 * onlyNoApplicationIsSuccess(). A delete is verified with a GET STATUS command whose body names
 * the AID. The class keeps no instance state, and a required data element missing from the source
 * operation ends in an InvalidArgumentException.
 */
package com.evvalio.sdsextensions.cardoperation.javacard;

import com.evvalio.sds.cardoperation.AddOperation;
import com.evvalio.sds.cardoperation.BuildableImageLeaf;
import com.evvalio.sds.cardoperation.CardOperation;
import com.evvalio.sds.cardoperation.CommandOperation;
import com.evvalio.sds.cardoperation.DefaultRecoveryOpFactory;
import com.evvalio.sds.cardoperation.DeleteOperation;
import com.evvalio.sds.cardoperation.SimpleAddOperation;
import com.evvalio.sds.cardoperation.SimpleCommandOperation;
import com.evvalio.sds.cardoperation.SimpleDeleteOperation;
import com.evvalio.sds.exception.InvalidArgumentException;
import com.evvalio.sds.translator.javacard.Java2_05ApduTranslator;
import com.evvalio.sds.translator.utils.ByteArrayUtilities;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.datastorage.EncodingDataStoreElement;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStoreElement;
import com.evvalio.standardinfrastructure.systemlogging.Message;

public class Java2_05DefaultRecoveryOpFactory implements DefaultRecoveryOpFactory
{

    private static final int LOW_SECURITY = 0x00;
    private static final int MEDIUM_SECURITY = 0x01;
    /**
     * Sent as GeneralCommandSecurityLevel on the GET STATUS command built by getDeleteVerify.
     */
    private static final int HIGH_SECURITY = 0x03;
    /**
     * Four bytes appended to the GET STATUS body right after the AID tag-length-value; the body
     * length in getDeleteVerify counts them as the fixed 4.
     */
    private static final byte[] DELETE_RECOVERY_PARAMS = {(byte) 0x9f, (byte) 0x70, (byte) 0x01, (byte) 0x07};

    public CardOperation getAddVerify( AddOperation addOp )
        throws InvalidArgumentException
    {
        // No verify operation is produced for an add, so main never reaches the translator.
        return null;
    }

    /**
     * Attempts to supply an undo (delete) operation using:
     * <li>Card Application ID</li>
     * <li>DataStoreElement securityDomainAid</li>
     * <li>DataStoreElement cardManagerAuthKey</li>
     * <li>DataStoreElement cardManagerMacKey</li>
     * <li>DataStoreElement cardManagerKekKey</li>
     * <li>Security Level</li>
     */
    public CardOperation getAddUndo( AddOperation addOp )
        throws InvalidArgumentException
    {
        String aid = addOp.getAID();
        Message.trace( "JavacardDefaultRecoveryOpFactory.getAddUndo(): Aid=" + aid );

        // An empty or null AID is rejected before any data element is read, so no operation is
        // built for it.
        if ( aid == null || aid.length() <= 0 )
            throw new InvalidArgumentException( "AID in supplied AddOperation is NOT SET!" );

        SimpleDeleteOperation deleteApplication = new SimpleDeleteOperation();
        // Id 13 is the value getCommandVerify checks to recognise this pre-delete command and
        // build its verify.
        SimpleCommandOperation preDelete = new SimpleCommandOperation( 13 );

        try
        {
            DataStoreElement cardManagerAuthKey;
            DataStoreElement cardManagerMacKey;
            DataStoreElement cardManagerKekKey;
            DataStoreElement secureOperationDS;
            DataStoreElement vopKeyVersion;
            DataStoreElement vopKeyIndex;
            DataStoreElement vopSecurityLevel;

            cardManagerAuthKey = addOp.getPlatformSpecificData( "JavaCardStaticAuthKey" );
            if ( cardManagerAuthKey == null )
                throw new InvalidArgumentException( "No Auth key supplied in AddOperation" );

            cardManagerMacKey = addOp.getPlatformSpecificData( "JavaCardStaticMacKey" );
            if ( cardManagerMacKey == null )
                throw new InvalidArgumentException( "No Mac key supplied in AddOperation" );

            cardManagerKekKey = addOp.getPlatformSpecificData( "JavaCardStaticKekKey" );
            if ( cardManagerKekKey == null )
                throw new InvalidArgumentException( "No Kek key supplied in AddOperation" );

            // The static helper throws when the element is absent, so SecureOperation,
            // SecurityDomainAID and the three VOP elements are all required, not optional.
            secureOperationDS = (DataStoreElement)getPlatformSpecificData(addOp, "SecureOperation");

            DataStoreElement cmAidDataStoreElement = (DataStoreElement)getPlatformSpecificData(addOp, "SecurityDomainAID");

            vopKeyVersion = (DataStoreElement) getPlatformSpecificData(addOp, "VOPKeySetVersion");
            vopKeyIndex = (DataStoreElement) getPlatformSpecificData(addOp, "VOPKeySetIndex");
            vopSecurityLevel = (DataStoreElement) getPlatformSpecificData(addOp, "SecurityLevel" );

            /* Pre Delete Command */
            preDelete.setId("Javacard-Add-Undo-PreDelete-Command_" + System.currentTimeMillis());

            // The pre-delete command gets no Kek key; only the delete itself receives
            // cardManagerKekKey.
            preDelete.setPlatformSpecificData( secureOperationDS );

            // The application AID is stored under the key SecurityDomainAID here, and the security
            // domain AID under CardManagerApplicationId on the next line; getPreDeleteVerify reads
            // the two keys with exactly these meanings, so both sides must change together.
            preDelete.setPlatformSpecificData( new EncodingDataStoreElement( "SecurityDomainAID", aid ) );
            // The cast requires the SecurityDomainAID value to be a String, otherwise a
            // ClassCastException escapes uncaught by the catch below.
            preDelete.setPlatformSpecificData( new SimpleTransDataStoreElement( "CardManagerApplicationId", (String) cmAidDataStoreElement.getValue(), "String" ) );
            preDelete.setPlatformSpecificData( cardManagerAuthKey );
            preDelete.setPlatformSpecificData( cardManagerMacKey );
            preDelete.setPlatformSpecificData( vopKeyVersion );
            preDelete.setPlatformSpecificData( vopKeyIndex );
            preDelete.setPlatformSpecificData( vopSecurityLevel );

            /* Delete Command */
            deleteApplication.setAID( aid );
            // Ids carry the current millisecond, so two operations built within the same
            // millisecond get the same suffix.
            deleteApplication.setId("Javacard-Add-Undo-Delete-Command_" + System.currentTimeMillis());

            deleteApplication.setPlatformSpecificData( secureOperationDS );
            deleteApplication.setPlatformSpecificData( cmAidDataStoreElement );
            deleteApplication.setPlatformSpecificData( cardManagerAuthKey );
            deleteApplication.setPlatformSpecificData( cardManagerMacKey );
            deleteApplication.setPlatformSpecificData( cardManagerKekKey);

            deleteApplication.setPlatformSpecificData( vopKeyVersion );
            deleteApplication.setPlatformSpecificData( vopKeyIndex );
            deleteApplication.setPlatformSpecificData( vopSecurityLevel );

            // DeleteParam is fixed at 0 for every undo delete.
            deleteApplication.setPlatformSpecificData( new EncodingDataStoreElement( "DeleteParam", new Integer( 0x00 ) ) );

            // Attaching the pre-delete command to the delete keeps it with the delete it precedes;
            // its own verify is produced later through getCommandVerify.
            deleteApplication.addPreDeleteCommand( preDelete );
        }
        catch ( InvalidArgumentException iae )
        {
            // Only InvalidArgumentException is caught; the new exception keeps the message with a
            // method prefix but not the original as its cause.
            throw new InvalidArgumentException( "JavacardDefaultRecoveryOpFactory.getAddIndo(): " + iae.getMessage() );
        }

        return deleteApplication;
    }

    /**
     * Attempts to supply a verify operation using:
     * <li>EncodingDataStoreElement applicationId</li>
     * <li>DataStoreElement cardManagerAuthKey</li>
     * <li>DataStoreElement cardManagerMacKey</li>
     * <li>Security Level</li>
     */
    private CardOperation getPreDeleteVerify(CommandOperation preDelete)
            throws InvalidArgumentException
    {
        // Under the key layout written by getAddUndo, this element holds the application AID, not
        // the security domain AID.
        DataStoreElement securityDomainAidDataStoreElement = (DataStoreElement)  getPlatformSpecificData(preDelete, "SecurityDomainAID");

        if ( securityDomainAidDataStoreElement == null )
            throw new InvalidArgumentException( "JavacardDefaultRecoveryOpFactory.getPreDeleteVerify() : application AID in supplied PreDeleteOperation is not present!" );

        String aid = (String) securityDomainAidDataStoreElement.getValue();
        Message.trace("JavacardDefaultRecoveryOpFactory.getPreDeleteVerify(): Aid=" + aid);

        CommandOperation selectFileCommand = null;

        // Command id 9; a maintainer changing this id should check the translator that encodes
        // command operations by id.
        selectFileCommand = new SimpleCommandOperation( 9 );
        DataStoreElement dataStoreKeyAuth = preDelete.getPlatformSpecificData("JavaCardStaticAuthKey");
        if (dataStoreKeyAuth == null)
            throw new InvalidArgumentException("No Auth key supplied in DeleteOperation");
        DataStoreElement dataStoreKeyMac = preDelete.getPlatformSpecificData("JavaCardStaticMacKey");
        if (dataStoreKeyMac == null)
            throw new InvalidArgumentException("No Mac key supplied in DeleteOperation");

        DataStoreElement secureOperationDS = (DataStoreElement)getPlatformSpecificData(preDelete, "SecureOperation");

        DataStoreElement cmAidDataStoreElement = (DataStoreElement)getPlatformSpecificData(preDelete, "CardManagerApplicationId");

        DataStoreElement vopKeyVersion = (DataStoreElement) getPlatformSpecificData(preDelete, "VOPKeySetVersion");

        DataStoreElement vopKeyIndex = (DataStoreElement) getPlatformSpecificData(preDelete, "VOPKeySetIndex");

        DataStoreElement vopSecurityLevel = (DataStoreElement) getPlatformSpecificData(preDelete, "SecurityLevel" );

        // Checked after the helper call above, which has already thrown if the element were
        // missing, so this branch is reached only with a non-null element.
        if (cmAidDataStoreElement == null)
            throw new InvalidArgumentException("JavacardDefaultRecoveryOpFactory.getPreDeleteVerify() : CM AID in supplied PreDeleteOperation is not present!");
        String cmAid = (String) cmAidDataStoreElement.getValue();

        selectFileCommand.setPlatformSpecificData(secureOperationDS);
        // The card manager AID read from CardManagerApplicationId is written back out under
        // SecurityDomainAID, while the application AID goes into ApplicationId below.
        selectFileCommand.setPlatformSpecificData(new SimpleTransDataStoreElement("SecurityDomainAID", cmAid, "String"));
        selectFileCommand.setPlatformSpecificData(dataStoreKeyAuth);
        selectFileCommand.setPlatformSpecificData(dataStoreKeyMac);

        selectFileCommand.setPlatformSpecificData(vopKeyVersion);
        selectFileCommand.setPlatformSpecificData(vopKeyIndex);
        selectFileCommand.setPlatformSpecificData(vopSecurityLevel);

        EncodingDataStoreElement appId = new EncodingDataStoreElement( "ApplicationId", aid );
        selectFileCommand.setPlatformSpecificData(appId);

        // Marks the verify so that a result of no application counts as success, which fits
        // checking that an undo delete removed the application.
        selectFileCommand.onlyNoApplicationIsSuccess();
        selectFileCommand.setId( "Javacard-Pre-Delete-Verify-Command_" + System.currentTimeMillis() );

        return selectFileCommand;
    }

    /**
     * Attempts to supply a verify operation using:
     * <li>Card Application ID</li>
     * <li>DataStoreElement cardManagerAuthKey</li>
     * <li>DataStoreElement cardManagerMacKey</li>
     * <li>Security Level</li>
     */
    public CardOperation getDeleteVerify( DeleteOperation delOp )
        throws InvalidArgumentException
    {
        // Both changes on this line and the next are made to the caller's delOp itself, before the
        // AID is validated, so they persist even if this method then throws.
        delOp.setRecoverComposedOperations();

        delOp.setPlatformSpecificData(new SimpleTransDataStoreElement("NewSecureSession", new Boolean(true), "Boolean"));

        String aid = delOp.getAID();
        Message.trace( "JavacardDefaultRecoveryOpFactory.getDeleteVerify(): Aid=" + aid );

        if ( aid == null || aid.length() <= 0 )
            throw new InvalidArgumentException( "AID in supplied DeleteOperation is NOT SET!" );

        //retrieve status command
        byte[] aidBytes = new byte[aid.length() / 2];
        // Lengths below come from the array byteify returns, not from aid.length() / 2, so the
        // earlier allocation only matters if byteify returns it.
        aidBytes = ByteArrayUtilities.byteify( aid );
        // Two bytes for the AID tag and length plus four for DELETE_RECOVERY_PARAMS. Example: if
        // byteify yields 7 bytes, fullData is 13 bytes, with 0x4F at index 0, 7 at index 1, the
        // AID at 2 to 8 and the parameters at 9 to 12.
        byte[] fullData = new byte[aidBytes.length + 4 + 2];

        //aid tlv
        fullData[0] = (byte) 0x4f;
        // The length is a single byte, so an AID longer than 127 bytes would read as a negative
        // byte value here.
        fullData[1] = (byte) aidBytes.length;
        System.arraycopy(aidBytes, 0, fullData, 2, aidBytes.length);

        //copy predefined other parameters that we need from card
        System.arraycopy(DELETE_RECOVERY_PARAMS, 0, fullData,2+aidBytes.length, DELETE_RECOVERY_PARAMS.length);

        // The command is built before the keys are checked, so a missing key still fails the whole
        // call through the catch below.
        SimpleCommandOperation getStatusCommand = new SimpleCommandOperation(
                (byte) 0x84, (byte) 0xF2, (byte) 0x40, (byte) 0x00, fullData.length,
                new BuildableImageLeaf( fullData, "COMMAND_BODY" ) );

        try
        {
            DataStoreElement cardManagerAuthKey;
            DataStoreElement cardManagerMacKey;
            DataStoreElement vopKeyVersion;
            DataStoreElement vopKeyIndex;
            DataStoreElement vopSecurityLevel;
            DataStoreElement secureOperation;
            DataStoreElement securityDomainAid;

            cardManagerAuthKey = delOp.getPlatformSpecificData( "JavaCardStaticAuthKey" );
            if ( cardManagerAuthKey == null )
                throw new InvalidArgumentException( "No Auth key supplied in DeleteOperation" );

            cardManagerMacKey = delOp.getPlatformSpecificData( "JavaCardStaticMacKey" );
            if ( cardManagerMacKey == null )
                throw new InvalidArgumentException( "No Mac key supplied in DeleteOperation" );

            secureOperation = (DataStoreElement)getPlatformSpecificData(delOp, "SecureOperation");

            securityDomainAid = (DataStoreElement)getPlatformSpecificData(delOp, "SecurityDomainAID");

            vopKeyVersion = (DataStoreElement) getPlatformSpecificData(delOp, "VOPKeySetVersion");
            vopKeyIndex = (DataStoreElement) getPlatformSpecificData(delOp, "VOPKeySetIndex");
            vopSecurityLevel = (DataStoreElement) getPlatformSpecificData(delOp, "SecurityLevel" );

            /* Get Status Command */
            getStatusCommand.setId("Javacard-Delete-Verify-Command_" + System.currentTimeMillis());

            getStatusCommand.setPlatformSpecificData( secureOperation );
            // NewSecureSession is set on both the delete operation and this verify command.
            getStatusCommand.setPlatformSpecificData(new SimpleTransDataStoreElement("NewSecureSession", new Boolean(true), "Boolean"));
            getStatusCommand.setPlatformSpecificData( securityDomainAid );
            getStatusCommand.setPlatformSpecificData( cardManagerAuthKey );
            getStatusCommand.setPlatformSpecificData( cardManagerMacKey );
            getStatusCommand.setPlatformSpecificData( vopKeyVersion );
            getStatusCommand.setPlatformSpecificData( vopKeyIndex );
            getStatusCommand.setPlatformSpecificData( vopSecurityLevel );
            // HIGH_SECURITY is added as GeneralCommandSecurityLevel in addition to the
            // SecurityLevel element copied from the delete.
            getStatusCommand.setPlatformSpecificData(new SimpleTransDataStoreElement("GeneralCommandSecurityLevel", new Integer(HIGH_SECURITY), "Integer"));
            getStatusCommand.onlyNoApplicationIsSuccess();
        }
        catch ( InvalidArgumentException iae )
        {
            // Adds this method's name to the message, as getAddUndo does for its own failures.
            throw new InvalidArgumentException( "JavacardDefaultRecoveryOpFactory.getDeleteVerify(): " + iae.getMessage() );
        }

        return getStatusCommand;
    }

    /**
     * Currently nothing can be done
     */
    public CardOperation getDeleteUndo( DeleteOperation delOp )
        throws InvalidArgumentException
    {
        // Every delete gets null here, whatever its contents.
        return null;
    }

    /**
     * Only pre-delete commands get a verify operation
     */
    public CardOperation getCommandVerify( CommandOperation cmdOp )
        throws InvalidArgumentException
    {
        // Only the pre-delete command that getAddUndo creates with id 13 gets a verify; any other
        // command id returns null.
        if ( cmdOp.getCommandId() == 13 )
            return getPreDeleteVerify( cmdOp );
        else
            return null;
    }

    /**
     * Currently not supported
     */
    public CardOperation getCommandUndo( CommandOperation cmdOp )
        throws InvalidArgumentException
    {
        // Every command gets null here, including the id 13 pre-delete.
        return null;
    }

    /**
     * Returns the named platform specific data of the operation, failing if it is absent.
     */
    public static Object getPlatformSpecificData( CardOperation operation, String key )
        throws InvalidArgumentException
    {
        // Shared by all builders above; unlike a direct getPlatformSpecificData call on the
        // operation, it turns a missing element into an InvalidArgumentException naming the key
        // and operation id.
        Object result = operation.getPlatformSpecificData( key );
        if ( result == null )
        {
            throw new InvalidArgumentException( "Data element " + key + " cannot be found in operation: id="
                    + operation.getId() );
        }
        return result;
    }

    /**
     * Builds an add with AID "0" and asks for its verify, then encodes it only if one was
     * returned.
     */
    public static void main( String[] args )
    {
        try
        {
            AddOperation addOp = new SimpleAddOperation();
            addOp.setAID("0");
            Java2_05DefaultRecoveryOpFactory factory = new Java2_05DefaultRecoveryOpFactory();
            CardOperation co = factory.getAddVerify( addOp );

            Java2_05ApduTranslator translator = new Java2_05ApduTranslator();
            // Since getAddVerify returns null, encodeCommandOperation is not called with the
            // current factory.
            if ( co != null ) // a JavaCard add has no verify operation
                translator.encodeCommandOperation((CommandOperation) co);
        }
        catch ( Throwable t )
        {
            // Any failure, including runtime errors, is printed and the method returns normally.
            t.printStackTrace();
        }
    }
}
