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
 * UVP to XVP APDU command translation for Install Command ( Version - 2.1 )
 *  
 *
 */
public class InstallCommand2_1 {


    /**
	 * Install Command Common parameters.
	 */
    private static final byte INS=(byte)0xE6;
    private static final byte P2=(byte)0x00;
    private static final byte LE=(byte)0x01;
    
	/**4 bytes ( 0x00 0x00 0x00 0x00 ) to be added as a separator 
	 * if the <Install for Load> command data field is not provided in the commandOperation.*/
	private static final byte[] END_LOAD_DATA = {0x00,0x00,0x00,0x00};

	/**4 bytes ( 0x01 0x00 0x00 0x00 ) to be added as a separator 
	 * if the <Install for_xxx> command data field is not provided in the commandOperation.*/
	private static final byte[] END_INSTALL_DATA = {0x01,0x00,0x00,0x00};

	/**Start of Selectable application data */
	private static final byte[] BEGIN_SELECTABLE_DATA = {0x00,0x00};
	
	/** End of Selectable application data */
	private static final byte[] END_SELECTABLE_DATA = {0x01,0x00,0x00,0x00};

	/**4 bytes ( 0x01 0x04 0x00 0x00 ) to be added as a separator 
	 * if the <Install for Install and Selectable> command data field is not provided in the commandOperation.*/
	private static final byte[] END_INSTALL_SELECTABLE_DATA = {0x01,0x04,0x00,0x00};

	/**
	 * Encodes the install command , based on the parsed Element data values. 
	 * The platform specific data values in the commandOperation parameter are encoded into a CommandAPDU. 
	 * This CommandAPDU in turn is set as the command list of the ApduOperation Object.
	 * The optional end data fields of the commandOperation, if not supplied, are added as defaults, in the APDU.
	 * @param vopSecurityManager2_1
	 * @param commandOperation
	 * @return the ApduOperation holding the encoded install command
	 * @throws TranslationFailureException The Javacard specific data parsed from commandOperation Object is not sufficient
	 * or data available in commandOperation is detected as invalid.
	 * @throws CryptoEngineConnectionException
	 */
	public static ApduOperation encodeInstallCommand(VopSecurityManager2_1 vopSecurityManager2_1, CommandOperation commandOperation)  throws TranslationFailureException, CryptoEngineConnectionException{
		ApduOperation apdu=null;
		
		// Creates the ApduOperation Object
		apdu=new ApduOperation();
		encodeInstallCommand(apdu, vopSecurityManager2_1, commandOperation);
		return apdu;
	}

	public static void encodeInstallCommand(ApduOperation apdu, VopSecurityManager2_1 vopSecurityManager2_1, CommandOperation commandOperation) throws TranslationFailureException,
	CryptoEngineConnectionException{


		// Initialize P1 
		byte P1=0x00;

		DataStoreElement installRefControlParamObject=(DataStoreElement)PlatformSpecificDataUtilities.getPlatformSpecificData(commandOperation, "InstallRefControlParam");
		Integer installRefControlParamObjectInt=(Integer)installRefControlParamObject.getValue();
		P1=installRefControlParamObjectInt.byteValue();

		byte[] apduData=null;

		DataStoreElement loadFileObject=null;
		DataStoreElement withInLoadFileObject=null;
		DataStoreElement appletAidObject=null;
		DataStoreElement appletImageObject=null;

		DataStoreElement commandInstallEndDataFieldObject=null;
		DataStoreElement commandInstallLoadEndDataFieldObject=null;
		
		byte[] appletImage=null;
		byte[] loadFileAid=null;
		byte[] withInLoadFileAid=null;
		byte[] appletAid=null;

		// Install EndDataField will be to follow <Applet AID> in APDU command for <Install for Install> and <Install for Install and Selectable>
		byte[] installCommandInstallEndDataField=null;
		
		// Install LoadEndDataField will be added at the end of APDU command for <Install for Load>
		byte[]	installCommandInstallLoadEndDataField=null;

		// Le value 
		byte le=LE;

		switch(P1){
		case 0x02: // Install for Load

			// Fetch the Load File AID from the commandOperation object
			loadFileObject=(DataStoreElement)PlatformSpecificDataUtilities.getPlatformSpecificData(commandOperation, "AidLoadFile");
			loadFileAid= ByteArrayUtilities.byteify((String)loadFileObject.getValue());

			// Store the Install LoadEndDataField If supplied
			commandInstallLoadEndDataFieldObject=commandOperation.getPlatformSpecificData("InstallLoadEndDataField");
			if(commandInstallLoadEndDataFieldObject!=null){
				installCommandInstallLoadEndDataField=ByteArrayUtilities.byteify((String)commandInstallLoadEndDataFieldObject.getValue());
			}
			else{
				installCommandInstallLoadEndDataField=END_LOAD_DATA;
			}
			
			// Create byte array of data length : 
			// 1  ...<LoadFileAidLength>
			// + loadFileAid.length  ...<Load File Aid> supplied in commandOperation object
			// + 4 ...<END LOAD DATA> 0X00 0X00 0X00 0X00 ( If supplied replace by supplied <Install LoadEndDataField> )
			apduData=new byte[1+loadFileAid.length+installCommandInstallLoadEndDataField.length];

			// Data Field 08 1122334455667788 00000000
			// Load File AID : 1122334455667788
			// Load File AID Length : 08
			// 00 00 00 00 ( If supplied replace by supplied <Install LoadEndDataField> )

			// Add the Load File AID length to byte{} APDU
			apduData[0]+=(byte)(loadFileAid.length);

			// ... and Load File AID to byte{} APDU
			System.arraycopy(loadFileAid, 0, apduData, 1, loadFileAid.length);

			// Copy the Install LoadEndDataField/END_LOAD_DATA to the end of byte{} APDU
			System.arraycopy(installCommandInstallLoadEndDataField, 0, apduData, (1+loadFileAid.length), installCommandInstallLoadEndDataField.length);

			break;

		case 0x04: // Install for Install

			// Fetch the Load File AID from the commandOperation object
			loadFileObject=(DataStoreElement)PlatformSpecificDataUtilities.getPlatformSpecificData(commandOperation, "AidLoadFile");
			loadFileAid= ByteArrayUtilities.byteify((String)loadFileObject.getValue());

			// Fetch the Applet AID within Load File from the commandOperation object
			withInLoadFileObject=(DataStoreElement)PlatformSpecificDataUtilities.getPlatformSpecificData(commandOperation, "AidWithinLoadFile");
			withInLoadFileAid= ByteArrayUtilities.byteify((String)withInLoadFileObject.getValue());

			// Fetch the Applet AID from the commandOperation object
			appletAidObject=(DataStoreElement)PlatformSpecificDataUtilities.getPlatformSpecificData(commandOperation, "ApplicationId");
			appletAid= ByteArrayUtilities.byteify((String)appletAidObject.getValue());

			// Store the Install EndDataField
			commandInstallEndDataFieldObject=commandOperation.getPlatformSpecificData("InstallEndDataField");
			if(commandInstallEndDataFieldObject!=null){
				installCommandInstallEndDataField=ByteArrayUtilities.byteify((String)commandInstallEndDataFieldObject.getValue());
			}
			else{
				installCommandInstallEndDataField=END_INSTALL_DATA;
			}

			// Create byte array of data length : 
			// 1 ...<LoadFileAidLength>
			// + loadFileAid.length ...<Load File Aid> supplied in commandOperation object
			// + 1 ...<Applet AID Within Load File Length>
			// + withInLoadFileAid.length ...<Applet AID within Load File> supplied in commandOperation object
			// + 1 ...<AppletAidLength> supplied in commandOperation object
			// + appletAid.length  ...<Applet AID> supplied in commandOperation object
			// + END INSTALL DATA 0X01 0x00 0x00 0x00 ( If supplied replace by supplied <Install EndDataField> ) 
			apduData=new byte[1+loadFileAid.length+1+withInLoadFileAid.length+1+appletAid.length+installCommandInstallEndDataField.length];

			// Data Field 08 1122334455667788 04 E2DEADBF 0100 EE
			// Load File AID : 081122334455667788
			// Security Domain AID  : 04 E2DEADBF
			// Optional Tag E extra data TLV : 0100 EE

			// Add the Load File AID length
			apduData[0]=(byte)loadFileAid.length;

			// ... and Load File AID to byte{} APDU
			System.arraycopy(loadFileAid, 0, apduData, 1, loadFileAid.length);

			// Add the Applet AID within Load File Length
			apduData[1+loadFileAid.length]=(byte)withInLoadFileAid.length;

			// ... and Applet AID within Load File to byte{} APDU
			System.arraycopy(withInLoadFileAid, 0, apduData, 1+loadFileAid.length+1, withInLoadFileAid.length);

			// Add the Applet AID Length
			apduData[1+loadFileAid.length+1+withInLoadFileAid.length]=(byte)appletAid.length;

			// ... and Applet AID to byte{} APDU
			System.arraycopy(appletAid, 0, apduData, 1+loadFileAid.length+1+withInLoadFileAid.length+1, appletAid.length);

			// Copy the Install EndDataField/END_INSTALL_DATA to the end of byte{} APDU
			System.arraycopy(installCommandInstallEndDataField, 0, apduData, (1+loadFileAid.length+1+withInLoadFileAid.length+1+appletAid.length),installCommandInstallEndDataField.length);

			// Le value 0
			le=(byte)0x00;
			break;

		case 0x08: // Install for Make Selectable

			// Fetch the Applet AID from the commandOperation object
			appletAidObject=(DataStoreElement)PlatformSpecificDataUtilities.getPlatformSpecificData(commandOperation, "ApplicationId");
			appletAid= ByteArrayUtilities.byteify((String)appletAidObject.getValue());

			// Create byte array of data length : 
			// 2 ...Start of Selectable application data 0000
			// + 1 ....<Applet AID Length> supplied in commandOperation object
			// + appletAid.length  ...<Applet AID> supplied in commandOperation object
			// + 4 ...End of Selectable application data 0X01 0x00 0x00 0x00
			apduData=new byte[BEGIN_SELECTABLE_DATA.length+1+appletAid.length+END_SELECTABLE_DATA.length];

			// Data Field 0000 06 EEEEEEEEEEEE 01000000


			// Add 0 ( zero ) data to byte{} APDU
			System.arraycopy(BEGIN_SELECTABLE_DATA, 0, apduData, 0, BEGIN_SELECTABLE_DATA.length);

			// Next Add the Applet AID Length to byte{} APDU 
			apduData[BEGIN_SELECTABLE_DATA.length]=(byte)appletAid.length;

			// ... and Applet AID to byte{} APDU
			System.arraycopy(appletAid, 0, apduData, BEGIN_SELECTABLE_DATA.length+1, appletAid.length);

			// Add End of Selectable application data to byte{} APDU
			System.arraycopy(END_SELECTABLE_DATA, 0, apduData, (BEGIN_SELECTABLE_DATA.length+1+appletAid.length), END_SELECTABLE_DATA.length);

			// Le value 0
			le=(byte)0x00;
			break;

		case 0x0C: // Install for Install and Selectable

			// Fetch the Load File AID from the commandOperation object
			loadFileObject=(DataStoreElement)PlatformSpecificDataUtilities.getPlatformSpecificData(commandOperation, "AidLoadFile");
			loadFileAid= ByteArrayUtilities.byteify((String)loadFileObject.getValue());

			// Fetch the Applet AID within Load File from the commandOperation object
			withInLoadFileObject=(DataStoreElement)PlatformSpecificDataUtilities.getPlatformSpecificData(commandOperation, "AidWithinLoadFile");
			withInLoadFileAid= ByteArrayUtilities.byteify((String)withInLoadFileObject.getValue());

			// Fetch the Applet AID from the commandOperation object
			appletAidObject=(DataStoreElement)PlatformSpecificDataUtilities.getPlatformSpecificData(commandOperation, "ApplicationId");
			appletAid= ByteArrayUtilities.byteify((String)appletAidObject.getValue());

			// Store the Install EndDataField
			commandInstallEndDataFieldObject=commandOperation.getPlatformSpecificData("InstallEndDataField");
			if(commandInstallEndDataFieldObject!=null){
				installCommandInstallEndDataField=ByteArrayUtilities.byteify((String)commandInstallEndDataFieldObject.getValue());
			}
			else{
				installCommandInstallEndDataField=END_INSTALL_SELECTABLE_DATA;
			}

			// Create byte array of data length : 
			// 1 ...<LoadFileAidLength>
			// + loadFileAid.length ...<Load File Aid> supplied in commandOperation object
			// + 1 ...<Applet AID Within Load File Length>
			// + withInLoadFileAid.length ...<Applet AID within Load File> supplied in commandOperation object
			// + 1 ...<AppletAidLength> supplied in commandOperation object
			// + appletAid.length  ...<Applet AID> supplied in commandOperation object
			// + END INSTALL DATA 0X01 0x04 0x00 0x00 ( If supplied replace by supplied <Install EndDataField> )
			apduData=new byte[1+loadFileAid.length+1+withInLoadFileAid.length+1+appletAid.length+installCommandInstallEndDataField.length];

			// Data Field 08 1122334455667788 04 E2DEADBF 0B 2E2E425CCC2E2E2E
			// Load File AID : 081122334455667788
			// Applet AID : 04 E2DEADBF
			// Security Domain AID  : 0B 2E2E425CCC2E2E2E
			// 01000000 0104 0000 

			// Add the Load File AID length
			apduData[0]=(byte)loadFileAid.length;

			// ... and Load File AID to byte{} APDU
			System.arraycopy(loadFileAid, 0, apduData, 1, loadFileAid.length);

			// Add the Applet AID within Load File Length
			apduData[1+loadFileAid.length]=(byte)withInLoadFileAid.length;

			// ... Applet AID within Load File to byte{} APDU  
			System.arraycopy(withInLoadFileAid, 0, apduData, 1+loadFileAid.length+1, withInLoadFileAid.length);

			// Add the Applet AID Length
			apduData[1+loadFileAid.length+1+withInLoadFileAid.length]=(byte)appletAid.length;

			// ... and Applet AID to byte{} APDU
			System.arraycopy(appletAid, 0, apduData, 1+loadFileAid.length+1+withInLoadFileAid.length+1, appletAid.length);

			// Copy the Install EndDataField/END_INSTALL_SELECTABLE_DATA to the end of byte{} APDU
			System.arraycopy(installCommandInstallEndDataField, 0, apduData, (1+loadFileAid.length+1+withInLoadFileAid.length+1+appletAid.length),installCommandInstallEndDataField.length);

			// Le value 0
			le=(byte)0x00;
			break;

		default:
			break;
		}
		
		// Create byte array of APDU Header length
		//   1  				..."80"
		// + 1 				 	..."E6"
		// + 1 				 	...P1
		// + 1  				..."00" - undefined
		byte[] apduHeader=new byte[4];
		apduHeader[0]=(byte)0x80;
		apduHeader[1]=INS;
		apduHeader[2]=P1;
		apduHeader[3]=(byte)0x00;

		// Lc : length of the command data
		byte apduLC=(byte)apduData.length;

		// Encrypt and hash for final transmission
		CommandAPDU commandAPDU=vopSecurityManager2_1.makeSecureApdu(apduHeader, apduLC, le, apduData);
		commandAPDU.setCommandName(JavaCardCommand.VopCommandId[commandOperation.getCommandId()]);

		// Add the install command APDU to the commandAPDUList 
		apdu.setCommandList(commandAPDU);
	}
}
