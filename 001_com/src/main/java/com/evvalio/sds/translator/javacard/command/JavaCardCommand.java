package com.evvalio.sds.translator.javacard.command;

import com.evvalio.sds.translator.exception.TranslationFailureException;

/**
 * Java card specific command identifier and security encryption constants used for the command translation.
 *
 */
public class JavaCardCommand {

	// Java Card specific UVP commands.
	public static final int GENERAL_CMD=0;
	public static final int DELETE_CMD=1;
	public static final int GETDATA_CMD=2;
	public static final int GETSTATUS_CMD=3;
	public static final int INSTALL_CMD=4;
	public static final int LOAD_CMD=5;
	public static final int PINUNBLOCK_CMD=6;
	public static final int PUTDATA_CMD=7;
	public static final int PUTKEY_CMD=8;
	public static final int SELECT_CMD=9;
	public static final int SETSTATUS_CMD=10;
	public static final int INITIALIZEUPDATE_CMD=11;
	public static final int EXTAUTHENTICATE_CMD=12;
	public static final int PREDELETE_CMD=13;
	public static final int PERSO_VERIFY_CMD=14;
	public static final int STORE_DATA_CMD=15;
	public static final int APPEND_RECORD_CMD=16;
	public static final int SELECT_APPLICATION_INSTANCE=17;
	public static final int INVALID_CMD=18;

	// Java Card specific UVP command names, indexed by the command ids above
	public static final String VopCommandId[]={"GeneralCommand","DeleteCommand",
			"GetDataCommand","GetStatusCommand","InstallCommand", "LoadCommand", "PINUnblockCommand","PutDataCommand",
			"PutKeyCommand", "SelectCommand", "SetStatusCommand", "InitializeUpdateCommand", 
			"ExternalAuthenticateCommand", "PreDeleteCommand", "PersoVerifyCommand", "StoreDataCommand","AppendRecordCommand","SelectApplicationInstanceCommand", "InvalidCommand"};

	/**
	 * APDU Command is securely encrypted within CLA = 0x84. Clear command is CLA = 0x80.
	 */
	public static final byte SecureChannelCla=(byte)0x84;
	public static final byte NonSecureChannelCla=(byte)0x80;

	/**
	 * INS byte specific to various Java Card APDU commands.
	 */
	public static final byte[] VopIns={(byte)0xE4,(byte)0xCA,(byte)0xF2,(byte)0xE6,(byte)0xE8,
		(byte)0x24,(byte)0xDA,(byte)0xD8,(byte)0xA4,(byte)0xF0,
		(byte)0x50,(byte)0x82,(byte)0xDE,(byte)0xF2,(byte)0xE2,(byte)0xE2};

	/**
	 * Returns Java card specific command Id as defined in VopCommandId array above, if available for the command.
	 * @param command the command name
	 * @return the index of the command name in VopCommandId
	 * @throws TranslationFailureException - Incorrect command that has no specific Java card Id associated with it.
	 */
	public static int getCommandId(String command) throws TranslationFailureException{
		int i=JavaCardCommand.GENERAL_CMD;
		while(i<JavaCardCommand.INVALID_CMD){
			if(command.equals(JavaCardCommand.VopCommandId[i]))
				break;
			i++;
		}
		if(i==JavaCardCommand.INVALID_CMD){
			throw new TranslationFailureException("Invalid string commandId detected in method JavaCardCommand.getCommandId");
		}
		return i;
	}
}
