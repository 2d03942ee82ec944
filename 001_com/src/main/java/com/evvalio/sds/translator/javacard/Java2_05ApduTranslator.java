package com.evvalio.sds.translator.javacard;

import com.evvalio.sds.cardoperation.AddOperation;
import com.evvalio.sds.cardoperation.BuildableImage;
import com.evvalio.sds.cardoperation.CommandOperation;
import com.evvalio.sds.cardoperation.DeleteOperation;
import com.evvalio.sds.cardoperation.OperationResult;
import com.evvalio.sds.cardoperation.SimpleCommandOperation;
import com.evvalio.sds.translator.ApduTranslator;
import com.evvalio.sds.translator.apdu.ApduOperation;
import com.evvalio.sds.translator.apdu.CommandAPDU;
import com.evvalio.sds.translator.apdu.CommandResponse;
import com.evvalio.sds.translator.apdu.ResponseApdu;
import com.evvalio.sds.translator.exception.CryptoEngineConnectionException;
import com.evvalio.sds.translator.exception.TranslationFailureException;
import com.evvalio.sds.translator.javacard.command.DeleteCommand2_1;
import com.evvalio.sds.translator.javacard.command.ExternalAuthenticateCommand2_1;
import com.evvalio.sds.translator.javacard.command.GeneralCommand2_1;
import com.evvalio.sds.translator.javacard.command.InitializeUpdateCommand2_1;
import com.evvalio.sds.translator.javacard.command.InstallCommand2_05;
import com.evvalio.sds.translator.javacard.command.JavaCardCommand;
import com.evvalio.sds.translator.javacard.command.LoadCommand2_05;
import com.evvalio.sds.translator.javacard.command.PreDeleteCommand2_05;
import com.evvalio.sds.translator.javacard.command.PutKeyCommand2_1;
import com.evvalio.sds.translator.javacard.command.SelectCommand2_1;
import com.evvalio.sds.translator.utils.ByteArrayUtilities;
import com.evvalio.sds.translator.utils.PlatformSpecificDataUtilities;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStoreElement;

import java.util.Iterator;

/**
 * Java Card Card Translator
 *
 * Provides services needed to encode or decode a sequence of APDU's
 * and to translate error codes into something good humans can read.
 *
 */
public class Java2_05ApduTranslator implements ApduTranslator {

    private VopSecurityManager2_1 securityManager = null;
    private static final byte LIFE_CYCLE_STATE_PERSONALISED = 15;
    
    public Java2_05ApduTranslator() {
        // do nothing
    }

    /**
     * This method is responsible for converting an ApduOperation to an
     * OperationResult, based on the type of ApduOperation passed.  For
     * example.  If this translator had previously encoded a CommandOperation
     * of type APDU_COMMAND_TYPE, this method would be responsible for
     * interpreting the errors returned by the execution of that
     * command/response sequence and converting that sequence into
     * a suitable OperationResult.
     */
    public OperationResult decodeOperation(ApduOperation apduResponse) {

        OperationResult operationResult = null;

        operationResult = apduResponse.verifyOperationResult(new JavaErrors());

        if (operationResult.isSuccessful()) {

            Iterator results = apduResponse.getResponseIterator();
            while(results.hasNext()) {
                ResponseApdu nextResult = (ResponseApdu) results.next();

                // add the data from the result to the OperationResult
                byte[] resultBody = nextResult.getBody();

                if (resultBody != null) {
                    DataStoreElement dataElement = new SimpleTransDataStoreElement("Response", ByteArrayUtilities.stringify(resultBody), "byte");
                    operationResult.addDataElement(dataElement);
                }
            }
        }
        return operationResult;
    }

    /**
     * This method is responsible for converting an ApduOperation to an
     * OperationResult, based on the type of ApduOperation passed.  For
     * example.  If this translator had previously encoded a CommandOperation
     * of type APDU_COMMAND_TYPE, this method would be responsible for
     * interpreting the errors returned by the execution of that
     * command/response sequence and converting that sequence into
     * a suitable OperationResult.
     */
    public OperationResult decodeCommandOperation(ApduOperation apduResponse) {

        OperationResult operationResult = null;

        operationResult = apduResponse.verifyOperationResult(new JavaErrors());

        if (operationResult.isSuccessful()) {

            Iterator results = apduResponse.getResponseIterator();
            Iterator commands = apduResponse.getCommandIterator();
            while(results.hasNext()) {
                ResponseApdu nextResult = (ResponseApdu) results.next();
                CommandAPDU nextCommand = (CommandAPDU) commands.next();

                // add the data from the result to the OperationResult

                byte[] resultBody = nextResult.getBody();

                if (resultBody != null) {
                    if (nextCommand.getCommandName().equals(JavaCardCommand.VopCommandId[14])) {
                        // the life cycle state follows the length-prefixed AID
                        int aidLength = resultBody[0];
                        if (((aidLength + 1) < resultBody.length) && (resultBody[1 + aidLength] != LIFE_CYCLE_STATE_PERSONALISED)) {
                            operationResult = new OperationResult(false, "Applicaton not personalised", 7);
                        }
                    } else {
                        DataStoreElement dataElement = new SimpleTransDataStoreElement("Response", ByteArrayUtilities.stringify(resultBody), "byte");
                        operationResult.addDataElement(dataElement);
                    }
                }
            }
        } else {

            // Status words that mean the application is not present on the card.

            CommandResponse cmdResp = apduResponse.GetFirstErrorResponse();
            byte respBytes[] = cmdResp.getStatus();

            if (respBytes != null) {
                if (((respBytes[0] == 0x6A) && (respBytes[1] == ((byte) 0x82))) ||  // APPLET/FILE NOT FOUND
                    ((respBytes[0] == 0x6A) && (respBytes[1] == ((byte) 0x81))) ||
                    ((respBytes[0] == 0x6A) && (respBytes[1] == ((byte) 0x88)))) {
                    operationResult = new OperationResult(false, "Applicaton not present", 8);
                }
            }
        }

        return operationResult;
    }




    /**
     * Java Card Encoder.
     *
     * This method is responsible for accepting a CommandOperation, parsing the available
     * data, and producing a series of APDU commands to be handed to the Smart Card
     * Terminal.  Those APDU commands will be executed and the results handed
     * back to the decodeCommandOperation() method.
     *
     */
    public ApduOperation encodeCommandOperation(CommandOperation command) throws TranslationFailureException, CryptoEngineConnectionException {
        ApduOperation apduOperation = null;

        try {
            switch(command.getCommandId()) {
                case JavaCardCommand.SELECT_CMD:
                    apduOperation = SelectCommand2_1.encodeSelectCommand(command);
                    break;
                case JavaCardCommand.EXTAUTHENTICATE_CMD:
                    // before sending the external authenticate command, we build a new security manager
                    securityManager = new VopSecurityManager2_1();
                    apduOperation = ExternalAuthenticateCommand2_1.encodeExternalAuthenticateCommand(securityManager, command);
                    break;
                case JavaCardCommand.INITIALIZEUPDATE_CMD:
                    apduOperation = InitializeUpdateCommand2_1.encodeInitializeUpdateCommand(command);
                    break;
                case JavaCardCommand.GENERAL_CMD:
                    if(command.getCommandType() != CommandOperation.APDU_COMMAND_TYPE) {
                        throw new TranslationFailureException("commandId = UNSPECIFIED_COMMAND_ID, but command_type " +
                            "!= APDU_COMMAND_TYPE in Java2_05ApduTranslator.encodeCommandOperation");
                    }
    
                    if(securityManager == null) {
                        if( ((Boolean)PlatformSpecificDataUtilities.getPlatformSpecificDataValue(command, "SecureOperation")).booleanValue() ) {
                            throw new TranslationFailureException("securityManager = null, but operation is " +
                                "SECURE_OPERATION");
                        } else {
                            // no secure operation and no security manager found. Create one.
                            securityManager = new VopSecurityManager2_1();
                            securityManager.makeVopSecurityManager2_1(command);
                        }
                    }
    
                    apduOperation = GeneralCommand2_1.encodeGeneralCommand2_1(securityManager, command);
                    break;
                case JavaCardCommand.PREDELETE_CMD:
                    // build the security manager if it doesn't exist
                    if ( securityManager == null ) {
                        securityManager = new VopSecurityManager2_1();
                        securityManager.makeVopSecurityManager2_1(command);
                    }
                    apduOperation = PreDeleteCommand2_05.encodePreDeleteCommand(securityManager,command);
                    break;
                default:
                    break;
            }
        } catch(ClassCastException e) {
            throw new TranslationFailureException(
                "Wrong type of object passed in a platform specific data store in " +
                "Java2_05ApduTranslator.encodeCommandOperation: " + e.toString());
        }
        return apduOperation;
    }


    /**************  ADD OPERATION PROCESSING *********************/

    /**
     * This method is responsible for accepting an AddOperation, parsing the available
     * data, and producing a series of APDU commands to be handed to the Smart Card
     * Terminal.
     *
     * What we are doing here is creating SimpleCommandOperations for each type of
     * APDU command.  Then we hand them off to the encoder classes.  This makes the
     * process of encoding much simpler.
     */
    public ApduOperation encodeAddOperation(AddOperation add) throws TranslationFailureException, CryptoEngineConnectionException {
        ApduOperation apduOperation = null;

        try {
            if(securityManager == null) {
                throw new TranslationFailureException("securityManager = null, but add operation should be " +
                    "SECURE_OPERATION");
            }

            DataStoreElement keyElement = add.getPlatformSpecificData("JavaCardDapKey");
            if(keyElement != null) {
                   apduOperation = installDapKey(keyElement,(DataStoreElement)PlatformSpecificDataUtilities.getPlatformSpecificData(add,"JavaCardKeyCheck"));
            }

            // check to see the type of publish to do (0x2 is Load, 0xC is SELECTABLE)
            byte initialInstallParameterByte = 0xE;
            if(add.getPlatformSpecificData("InstallRefControlParam") != null) {
                DataStoreElement initialInstallParameter = (DataStoreElement)PlatformSpecificDataUtilities.getPlatformSpecificData(add, "InstallRefControlParam");
                Integer initialInstallParameterInt = (Integer)initialInstallParameter.getValue();
                initialInstallParameterByte = initialInstallParameterInt.byteValue();
            }

            if ((initialInstallParameterByte & 0x2) == 0x2) {
                // before we send the ALU we first need to inform the card. 
                apduOperation = installLoad(apduOperation, add);
                load(apduOperation, add);
            }

            // decide if we need to send the InstallForInstall (0xC is SELECTABLE)
            if ((initialInstallParameterByte & 0xC) == 0xC) {
                apduOperation = installSelectable(apduOperation, add);
            }

        } catch(ClassCastException e) {
            throw new TranslationFailureException(
                "Wrong type of object passed in a platform specific data store in " +
                "Java2_05ApduTranslator.encodeAddOperation: " + e.toString());
        }

        return apduOperation;
    }

    public ApduOperation installDapKey(DataStoreElement keyElement, DataStoreElement checkKeyElement) throws TranslationFailureException, CryptoEngineConnectionException {
        ApduOperation apduOperation = null;
        try {
            // load in the Key
            SimpleCommandOperation putKey = new SimpleCommandOperation(JavaCardCommand.PUTKEY_CMD, null);

            // add P1 field (Key Version)
            SimpleTransDataStoreElement p1Element = new SimpleTransDataStoreElement("KeyVersion", new Integer(0), "Integer");
            putKey.setPlatformSpecificData(p1Element);

            // add P2 field (Key Index)
            SimpleTransDataStoreElement p2Element = new SimpleTransDataStoreElement("KeyIndex", new Integer(1), "Integer");
            putKey.setPlatformSpecificData(p2Element);

            // add new key set version
            SimpleTransDataStoreElement newKeySetVersionElement = new SimpleTransDataStoreElement("NewKeySetVersion", new Integer(0x7E), "Integer");
            putKey.setPlatformSpecificData(newKeySetVersionElement);

            // add algorithm identifier element
            SimpleTransDataStoreElement algorithmIdentifierElement = new SimpleTransDataStoreElement("AlgorithmId", new Integer(0x81), "Integer");
            putKey.setPlatformSpecificData(algorithmIdentifierElement);

            // add the key the card was setup with (if it should be there).
            putKey.setPlatformSpecificData(checkKeyElement);

            // encode the PUT KEY command
            apduOperation = PutKeyCommand2_1.encodePutKeyCommand(securityManager, putKey);
        } catch(ClassCastException e) {
            throw new TranslationFailureException(
                "Wrong type of object passed in a platform specific data store in " +
                "Java2_05ApduTranslator.encodeAddOperation: " + e.toString());
        }
        return apduOperation;

    }


    public ApduOperation installLoad(ApduOperation apduOperation, AddOperation add) throws TranslationFailureException, CryptoEngineConnectionException {

        String aid = add.getAID();

        // let's start constructing our individual command objects
        // and push them on our sequence...

        // build the INSTALL for LOAD command to inform the card of the impending ALU to come

        SimpleCommandOperation installLoad = new SimpleCommandOperation(JavaCardCommand.INSTALL_CMD);
        SimpleTransDataStoreElement aidLoadFile = new SimpleTransDataStoreElement("AidLoadFile", aid, "String");
        installLoad.setPlatformSpecificData(aidLoadFile);
        SimpleTransDataStoreElement refControlParam = new SimpleTransDataStoreElement("InstallRefControlParam", new Integer(0x2), "Integer");
        installLoad.setPlatformSpecificData(refControlParam);
        DataStoreElement dapElement = (DataStoreElement)PlatformSpecificDataUtilities.getPlatformSpecificData(add, "JavaCardDap");
        installLoad.setPlatformSpecificData(dapElement);

        // extract the applet image to load.
        BuildableImage image = add.getAppletImage();
        if(!image.getName().equals("ALU")) {
            throw new TranslationFailureException("invalid ALU image format detected in Java2_05ApduTranslator.encodeAddOperation");
        }
        byte[] alu = image.getImageData();
        if(alu == null) {
            throw new TranslationFailureException("null ALU data detected in Java2_05ApduTranslator.encodeAddOperation");
        }
        SimpleTransDataStoreElement appletImageStore = new SimpleTransDataStoreElement("AppletImage", ByteArrayUtilities.stringify(alu), "String");
        installLoad.setPlatformSpecificData(appletImageStore);
        DataStoreElement installLoadEndDataField = add.getPlatformSpecificData("InstallLoadEndDataField");
        if((installLoadEndDataField != null) && (installLoadEndDataField.getValue() != null)) {
            installLoad.setPlatformSpecificData(installLoadEndDataField);
        }

        // call in to the command encoder to get our APDU
        if (apduOperation == null) {
            apduOperation = InstallCommand2_05.encodeInstallCommand(securityManager, installLoad);
        } else {
            InstallCommand2_05.encodeInstallCommand(apduOperation, securityManager, installLoad);        
        }
        return apduOperation;            
    }

    public void load(ApduOperation apduOperation, AddOperation add) throws TranslationFailureException, CryptoEngineConnectionException {
        SimpleCommandOperation load = new SimpleCommandOperation(JavaCardCommand.LOAD_CMD);

        // extract the applet image to load.
        BuildableImage image = add.getAppletImage();
        if(!image.getName().equals("ALU")) {
            throw new TranslationFailureException("invalid ALU image format detected in Java2_05ApduTranslator.encodeAddOperation");
        }
        byte[] alu = image.getImageData();
        if(alu == null) {
            throw new TranslationFailureException("null ALU data detected in Java2_05ApduTranslator.encodeAddOperation");
        }
        SimpleTransDataStoreElement appletLoadImageStore = new SimpleTransDataStoreElement("AppletImage", ByteArrayUtilities.stringify(alu), "String");
        load.setPlatformSpecificData(appletLoadImageStore);

        // call in to the command encoder to get our APDU and add it to the previous APDU sent
        LoadCommand2_05.encodeLoadCommand(apduOperation, securityManager, load);
    }

    public ApduOperation installSelectable(ApduOperation apduOperation, AddOperation add) throws TranslationFailureException, CryptoEngineConnectionException {

        String aid = add.getAID();

        // let's start constructing our individual command objects
        // and push them on our sequence...
        SimpleCommandOperation installInstallSelectable = new SimpleCommandOperation(JavaCardCommand.INSTALL_CMD);

        DataStoreElement aidLoadFile = add.getPlatformSpecificData("AidLoadFile");
        if(aidLoadFile != null) {
            installInstallSelectable.setPlatformSpecificData(aidLoadFile);
        } else {
            installInstallSelectable.setPlatformSpecificData(new SimpleTransDataStoreElement("AidLoadFile", aid, "String"));            
        }

        DataStoreElement aidWithinLoadFile = add.getPlatformSpecificData("AidWithinLoadFile");
        if(aidWithinLoadFile != null) {
            installInstallSelectable.setPlatformSpecificData(aidWithinLoadFile);
        } else {
            installInstallSelectable.setPlatformSpecificData(new SimpleTransDataStoreElement("AidWithinLoadFile", aid, "String"));            
        }

        // there is only one aid, from where ever.
        SimpleTransDataStoreElement aidElement = new SimpleTransDataStoreElement("ApplicationId", aid, "String");
        installInstallSelectable.setPlatformSpecificData(aidElement);

        DataStoreElement installLoadEndDataField = add.getPlatformSpecificData("InstallLoadEndDataField");
        if((installLoadEndDataField != null) && (installLoadEndDataField.getValue() != null)) {
            installInstallSelectable.setPlatformSpecificData(installLoadEndDataField);
        }

        DataStoreElement installEndDataField = add.getPlatformSpecificData("InstallEndDataField");
        if((installEndDataField != null) && (installEndDataField.getValue() != null)) {
            installInstallSelectable.setPlatformSpecificData(installEndDataField);
        }

        SimpleTransDataStoreElement refControlParam = new SimpleTransDataStoreElement("InstallRefControlParam", new Integer(0xC), "Integer");
        installInstallSelectable.setPlatformSpecificData(refControlParam);

        // call in to the command encoder to get our APDU
        if (apduOperation == null) {
            apduOperation = InstallCommand2_05.encodeInstallCommand(securityManager, installInstallSelectable);
        } else {
            InstallCommand2_05.encodeInstallCommand(apduOperation, securityManager, installInstallSelectable);        
        }

        return apduOperation;            
    }



    public OperationResult decodeAddOperation(ApduOperation apduResponse) throws TranslationFailureException {

        return decodeOperation(apduResponse);
    }


    /**
     * Decode a delete operation
     * 
     * @param apduResponse the response from the delete operation execution
     * @return an OperationResult describing the status of the delete operation
     */
    public OperationResult decodeDeleteOperation(ApduOperation apduResponse) throws TranslationFailureException {
        JavaErrors translator = new JavaErrors();
        OperationResult opRes = apduResponse.verifyOperationResult(translator);

        if(!opRes.isSuccessful()) {
            CommandResponse cmdResp = apduResponse.GetFirstErrorResponse();
            byte respBytes[] = cmdResp.getStatus();

            if (respBytes != null) {
                if( ((respBytes[0] == 0x62) && (respBytes[1] == 0x00)) ||
                     ((respBytes[0] == 0x6A) && (respBytes[1] == ((byte) 0x82))) ||  // APPLET/FILE NOT FOUND
                     ((respBytes[0] == 0x6A) && (respBytes[1] == ((byte) 0x88)))) {
                    opRes = new OperationResult(false, "Applicaton not loaded", 8);
                }
            }
        }

        return opRes;
    }

    /**
     * Encode a delete operation
     * 
     * @param delete the operation to be encoded
     * @return an ApduOperation that corresponds to the delete operation
     */

    public ApduOperation encodeDeleteOperation(DeleteOperation delete) throws TranslationFailureException, CryptoEngineConnectionException {
        ApduOperation apduOperation = null;

        try {

            if(securityManager == null) {
                throw new TranslationFailureException("securityManager = null, but add operation should be " +
                    "SECURE_OPERATION");
            }

            apduOperation = DeleteCommand2_1.encodeDeleteCommand(securityManager, delete);

        } catch(ClassCastException e) {
            throw new TranslationFailureException(
                "Wrong type of object passed in a platform specific data store in " +
                "Java2_05ApduTranslator.encodeDeleteOperation: " + e.toString());
        }
        return apduOperation;
    }

}
