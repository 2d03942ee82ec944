/*
 * Builds the recovery operations for a Java Card add or delete. Undoing an add yields a delete
 * operation for the same AID, carrying the authentication key, MAC key and security settings
 * copied from the add. Verifying a delete yields a command operation of type 9 that carries the
 * AID. Every other verify or undo request returns null, meaning there is no recovery operation. A
 * static helper fetches a required platform-specific entry or fails, and a small main exercises
 * the add-verify path.
 */
package com.evvalio.sdsextensions.cardoperation.javacard;

import com.evvalio.sds.cardoperation.AddOperation;
import com.evvalio.sds.cardoperation.CardOperation;
import com.evvalio.sds.cardoperation.CommandOperation;
import com.evvalio.sds.cardoperation.DefaultRecoveryOpFactory;
import com.evvalio.sds.cardoperation.DeleteOperation;
import com.evvalio.sds.cardoperation.SimpleAddOperation;
import com.evvalio.sds.cardoperation.SimpleCommandOperation;
import com.evvalio.sds.cardoperation.SimpleDeleteOperation;
import com.evvalio.sds.exception.InvalidArgumentException;
import com.evvalio.sds.translator.javacard.Java2_1ApduTranslator;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.datastorage.EncodingDataStoreElement;
import com.evvalio.standardinfrastructure.systemlogging.Message;

public class Java2_1DefaultRecoveryOpFactory implements DefaultRecoveryOpFactory
{
	/**
	 * Returns null, so a Java Card add gets no verify operation; main relies on this by checking
	 * for null before encoding.
	 */
	public CardOperation getAddVerify(AddOperation addOp) throws InvalidArgumentException
	{
		return null;
	}
	
	public CardOperation getAddUndo(AddOperation addOp) throws InvalidArgumentException
	{
		String aid = addOp.getAID();
		
		Message.trace("JavacardDefaultRecoveryOpFactory.getAddUndo(): Aid="+aid);
		
		// A null or empty AID is rejected before anything is built, because the undo delete
		// targets exactly this AID.
		if (aid == null || aid.length() <=0)
			throw new InvalidArgumentException("JavacardDefaultRecoveryOpFactory.getAddUndo() : AID in supplied AddOperation is NOT SET!");
		
		SimpleDeleteOperation deleteApplication = new SimpleDeleteOperation();
		
		// The catch below replaces any InvalidArgumentException raised in this block, including
		// the missing-key ones thrown here, with one generic message, so the specific cause is not
		// passed on.
		try
		{
			deleteApplication.setAID(aid);
			// The id is a fixed prefix followed by the current time in milliseconds, for example
			// Javacard-Add-Undo-Command_ plus the clock value.
			deleteApplication.setId( "Javacard-Add-Undo-Command_" + System.currentTimeMillis());
			
			// TODO Think about verifying these!!!
			
			DataStoreElement dataStoreKeyAuth = addOp.getPlatformSpecificData("JavaCardStaticAuthKey");
			// The auth key is looked up first as JavaCardStaticAuthKey, then as VOPMKauthKey; once
			// the first name gives a non-null element, the second is not consulted.
			if(dataStoreKeyAuth == null)
				dataStoreKeyAuth = addOp.getPlatformSpecificData("VOPMKauthKey");

			if(dataStoreKeyAuth == null)
				throw new InvalidArgumentException("JavacardDefaultRecoveryOpFactory.getAddIndo() : no Auth key supplied in AddOperation");

			DataStoreElement dataStoreKeyMac = addOp.getPlatformSpecificData("JavaCardStaticMacKey");
			// The MAC key uses the same two-name fallback as the auth key: JavaCardStaticMacKey
			// first, then VOPMKMacKey.
			if(dataStoreKeyMac == null)
				dataStoreKeyMac = addOp.getPlatformSpecificData("VOPMKMacKey");

			if(dataStoreKeyMac == null)
				throw new InvalidArgumentException("JavacardDefaultRecoveryOpFactory.getAddIndo() : no Mac key supplied in AddOperation");

			// These five entries are mandatory: the helper throws if any is absent, and each cast
			// assumes the stored value is a DataStoreElement.
			DataStoreElement secureOperation      = (DataStoreElement) getPlatformSpecificData(addOp,"SecureOperation");
			DataStoreElement securityDomainAid    = (DataStoreElement) getPlatformSpecificData(addOp,"SecurityDomainAID");
			DataStoreElement vopKeyVersion        = (DataStoreElement) getPlatformSpecificData(addOp,"VOPKeySetVersion");
			DataStoreElement vopKeyIndex          = (DataStoreElement) getPlatformSpecificData(addOp,"VOPKeySetIndex");
			DataStoreElement vopSecurityLevel     = (DataStoreElement) getPlatformSpecificData(addOp,"SecurityLevel");
			
			// The elements are set on the delete as the same objects read from the add; only
			// DeleteParam below is newly created.
			deleteApplication.setPlatformSpecificData(secureOperation);
			deleteApplication.setPlatformSpecificData(securityDomainAid);
			deleteApplication.setPlatformSpecificData(dataStoreKeyAuth);
			deleteApplication.setPlatformSpecificData(dataStoreKeyMac);
			deleteApplication.setPlatformSpecificData(vopKeyVersion);
			deleteApplication.setPlatformSpecificData(vopKeyIndex);
			deleteApplication.setPlatformSpecificData(vopSecurityLevel);
            // DeleteParam is not taken from the add; it is always added fresh with the value 0.
            deleteApplication.setPlatformSpecificData(new EncodingDataStoreElement("DeleteParam",new Integer(0)));
		}
		catch(InvalidArgumentException iae)
		{
			throw new InvalidArgumentException("JavacardDefaultRecoveryOpFactory.getAddIndo() : data supplied AddOperation is INVALID");
		}
		
		return deleteApplication;
	}
	
	public CardOperation getDeleteVerify(DeleteOperation delOp) throws InvalidArgumentException
	{
		String aid = delOp.getAID();
		CommandOperation selectFileCommand = null;		
	
		Message.trace("JavacardDefaultRecoveryOpFactory.getDeleteVerify(): Aid="+aid);
		
		if (aid == null || aid.length() <=0)
			throw new InvalidArgumentException("JavacardDefaultRecoveryOpFactory.getDeleteVerify() : AID in supplied DeleteOperation is NOT SET!");
		
		// Setup the select file command
		selectFileCommand = new SimpleCommandOperation(9);
		// Unlike the undo path, the AID is carried here as the raw string, wrapped in a new
		// element named ApplicationId.
		DataStoreElement appId = new EncodingDataStoreElement("ApplicationId", aid);
		selectFileCommand.setPlatformSpecificData(appId);
		selectFileCommand.onlyNoApplicationIsSuccess();
		
		selectFileCommand.setId("Javacard-Delete-Verify-Command_" + System.currentTimeMillis());
		
		return selectFileCommand;
	}
	
	/**
	 * Returns null, so deletes get no undo; the two command methods below likewise return null,
	 * giving command operations neither verify nor undo.
	 */
	public CardOperation getDeleteUndo(DeleteOperation delOp) throws InvalidArgumentException
	{
	   return null;
	}
	
	public CardOperation getCommandVerify(CommandOperation cmdOp) throws InvalidArgumentException
	{
		return null;
	}
	
	public CardOperation getCommandUndo(CommandOperation cmdOp) throws InvalidArgumentException
	{
		return null;
	}
	

     /**
      * Returns the stored object unchanged. A null lookup becomes an InvalidArgumentException
      * naming the key and the operation id, so a missing SecurityLevel on an operation with id X
      * gives "Data element SecurityLevel cannot be found in operation: id=X".
      */
     public static Object getPlatformSpecificData(CardOperation operation, String key) throws InvalidArgumentException
      {
          Object result = operation.getPlatformSpecificData(key);
          if (result == null)
          {
              throw new InvalidArgumentException(
                         "Data element " + key + " cannot be found in operation: id=" + operation.getId());
          }
          return result;
      }
      
    /**
     * Builds an add with AID "0" and asks for its verify operation, encoding it only if the result
     * is non-null. Because getAddVerify returns null, the translator is never called. Any
     * Throwable is printed rather than propagated.
     */
    public static void main(String[] args)
    {
		try {
			AddOperation addOp = new SimpleAddOperation();
			addOp.setAID("0");
			
			Java2_1DefaultRecoveryOpFactory factory = new Java2_1DefaultRecoveryOpFactory();
			
			CardOperation co = factory.getAddVerify(addOp);
			
			Java2_1ApduTranslator translator = new Java2_1ApduTranslator();
			if (co != null) // a JavaCard add has no verify operation
				translator.encodeCommandOperation((CommandOperation)co);
		} catch (Throwable t) {
			t.printStackTrace();
		}
    }  
}
