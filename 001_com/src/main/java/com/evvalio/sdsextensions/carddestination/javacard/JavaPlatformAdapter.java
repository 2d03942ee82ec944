package com.evvalio.sdsextensions.carddestination.javacard;

import com.evvalio.sds.carddestination.exception.PlatformSpecificDataNotFoundException;
import com.evvalio.sds.cardoperation.CardOperation;
import com.evvalio.sds.cardoperation.CommandOperation;
import com.evvalio.sds.cardoperation.DeleteOperation;
import com.evvalio.sds.cardsession.CardSession;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.exception.CardTerminalException;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.deliverypackage.exception.VisitFailedException;
import com.evvalio.sdsextensions.carddestination.PlatformAdaptorImpl;
import com.evvalio.sdsextensions.carddestination.javacard.exception.ExternalConnectionException;
import com.evvalio.sdsextensions.carddestination.javacard.exception.VopSecureChannelException;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.systemlogging.Message;

/**
 * The Java Card Platform Adapter, specific methods for opening/closing session
 * are implemented. This class also handles the separation of store commands,
 * which get a secure channel session of their own.
 */

public class JavaPlatformAdapter extends PlatformAdaptorImpl
{
			
	/**
	 * The current secure channel.	
	 */	
	private JavaSecureChannel m_javaSecureChannel;
	
	/**
	 * The Chip Identification of the card currently managed.	
	 */	
	private String m_chipId = null;

	/**
	 * Constructor.
	 * @param targetPlatform The target platform type (only 2 and 3 are supported)
	 */

	public JavaPlatformAdapter(int targetPlatform)
	{
		super(targetPlatform);
		if (targetPlatform == 2 || targetPlatform == 3)
		{
			m_platformType = targetPlatform;
		}
		else
		{
			throw new IllegalArgumentException("Platform adapter doesn't support "+ targetPlatform);
		}
	}
		
	/**
	 * Initialize the new JavaSecureChannel for a new card session.
	 * @param session The card session used during the Platform Adaptor session with this card.
	 * @throws ExternalProblemException
	 */
	@Override
	protected void platformSpecificOpenSession(CardSession session) throws ExternalProblemException
	{
		m_javaSecureChannel = new JavaSecureChannel(session,this,m_platformType);
	}

	/**
	 * Reset the secure channel.
	 */
	
	protected void platformSpecificCloseSession()
	{		
		m_javaSecureChannel = null;		
	}	

		
	/**
	 *  Visit the given delivery package and collect some information which is needed
	 *  later in this platform adaptor. In particular it take note of the card
	 *  id of the actual card.
	 */
	
	public synchronized boolean visitDeliveryPackage(DeliveryPackage pkg) throws VisitFailedException
	{
		//check to see if we have a session open
        if (m_cardSession == null)
        {
         	throw new VisitFailedException("No card session established.");
        }
        
		// keep the card identification
		m_chipId = pkg.getCardId();

		return true;
	}
	/**
	 * Process the JAVA-specific situations (session establishment/reestablishment)
	 * @param operation Current operation
	 */
	
	protected boolean performPlatformSpecificWork(CardOperation operation) throws VisitFailedException, ExternalProblemException, CardTerminalException
	{
		boolean canSubmitPendingOperations = false;
		boolean storeCommand = false;
		
		//1. Handle Recovery For Delete Operations
		if (operation instanceof DeleteOperation)
		{
		  ((DeleteOperation) operation).setRecoverComposedOperations();
		}
		
		//2. Separate create and store commands (command id 15 is the store command)
		if (operation instanceof CommandOperation)
		{
			int commandId = ((CommandOperation) operation).getCommandId();
			if	(commandId == 15 && operation.getSequenceNumber()==1) storeCommand = true;
			Message.trace("---> sequenceNumber="+ operation.getSequenceNumber()+"\t commandId ="+commandId+"\t storeCommand="+storeCommand);
		}
		
		
		//3. Session Management
		try
		{
			
		    if ((!m_javaSecureChannel.noSession() && (!m_javaSecureChannel.sessionEstablished())))
		    {
		    	canSubmitPendingOperations = m_javaSecureChannel.continueSessionEstablishment(this); 
		    }	
		    else if((m_javaSecureChannel.noSession()))
		    {
		    	Message.trace("--> No session - Starting new session");
		    	this.startNewSession(operation, storeCommand);
		    }
		    /*session established*/
		    else if(m_javaSecureChannel.sessionEstablished())
		    {
		    	Message.trace("--> Session established");
		        Boolean secureChannel = false;	        
		        if (hasPlatformSpecificData(operation, "SecureOperation"))
		        {
		        	secureChannel = (Boolean) getPlatformSpecificData(operation, "SecureOperation");
		        }

		        //check whether currently using secure channel, create a new session if required
		        boolean newSessionRequired = false;
		        if (secureChannel)
		        {
		            //check if a new session is requested by the operation
		            DataStoreElement dataStoreNewSession = operation.getPlatformSpecificData("NewSecureSession");
		            if (dataStoreNewSession != null)
		            {
		                Boolean newSession = (Boolean) dataStoreNewSession.getValue();
		                newSessionRequired = newSession;
		            }
		            //not new requested: check a request of session key regeneration (for the case of resume operation)
		            if (!newSessionRequired)
		            {		            	
		            	newSessionRequired = m_javaSecureChannel.startNewSession
		            	(
		            			(Integer) getPlatformSpecificData(operation, "VOPKeySetVersion"),
		            	        (Integer) getPlatformSpecificData(operation, "VOPKeySetIndex"),
		            	        (Integer) getPlatformSpecificData(operation, "SecurityLevel"),
		            	        (String) getPlatformSpecificData(operation, "SecurityDomainAID"),
		            	        operation.getId()
		            	);
		            }
		        }

		        //a new session was required by one of the above checks
		        if (newSessionRequired)
		        {
		        	Message.trace("--> Starting a new session");
		        	startNewSession(operation, storeCommand);
		        }
		        //no need of a new session
		        else
		        {
		            //progress the operation
		            canSubmitPendingOperations = true;
		        }
		    }
		    //if a store command within a new session is required, the new session will be started here
		    if(storeCommand == true) 
		    {
		    	Message.trace("--> Starting a new session for store commands with no mac");
		    	Message.trace("VOP_SECURITY_LEVEL)="+(Integer) getPlatformSpecificData(operation, "SecurityLevel"));
		    	
		        boolean newSessionRequired = false;    	
				newSessionRequired = m_javaSecureChannel.startNewSession
		    	(
		    			(Integer) getPlatformSpecificData(operation, "VOPKeySetVersion"),
		    	        (Integer) getPlatformSpecificData(operation, "VOPKeySetIndex"),
		    	        (Integer) getPlatformSpecificData(operation, "SecurityLevel"),
		    	        (String) getPlatformSpecificData(operation, "SecurityDomainAID"),
		    	        operation.getId()
		    	);
		    	
		    	if(newSessionRequired) 
		    	{
		    		 Message.trace("**--> Starting new session for store command");
		    		 startNewSession (operation, storeCommand);
		    	}

		    }        						
		}
		catch (PlatformSpecificDataNotFoundException e)
		{
			throw new VisitFailedException("JavaPlatformAdaptor.performPlatformSpecificWork(): platform specific data missing: "+e);			
		}
		catch (ClassCastException e)
		{
			throw new VisitFailedException("Wrong type of object passed in a platform specific data store in JavaPlatformAdaptor.performPlatformSpecificWork: "  + e.toString());			
		}
		return canSubmitPendingOperations;
	}

	/**
	 * Establish a secure channel session.
	 * @param operation Current operation
	 * @throws VisitFailedException
	 */
	private void startNewSession(CardOperation operation, boolean isStoreCommand) throws VisitFailedException, ExternalProblemException, CardTerminalException
	{
		Message.trace("--> Start a Secure Channel Session");
		//establish new session
		SCIKey key = null;
		try 
		{
			SCIKey staticKeyAuth = null;
			DataStoreElement dataStoreStaticKeyAuth = operation.getPlatformSpecificData("JavaCardStaticAuthKey");
			if (dataStoreStaticKeyAuth != null) 
			{
				staticKeyAuth = (SCIKey) dataStoreStaticKeyAuth.getValue();
			}	        

			SCIKey staticKeyMac = null;
			DataStoreElement dataStoreStaticKeyMac = operation.getPlatformSpecificData("JavaCardStaticMacKey");
			if (dataStoreStaticKeyMac != null) 
			{
				staticKeyMac = (SCIKey) dataStoreStaticKeyMac.getValue();
			}	   
			
			SCIKey staticKeyKek = null;
			DataStoreElement dataStoreStaticKeyKek = operation.getPlatformSpecificData("JavaCardStaticKekKey");
			if (dataStoreStaticKeyKek != null) 
			{
				staticKeyKek = (SCIKey) dataStoreStaticKeyKek.getValue();
			}	   

			SCIKey masterKeyAuth = null;
			DataStoreElement dataStoreMasterKeyAuth = operation.getPlatformSpecificData("VOPMKauthKey");
			if (dataStoreMasterKeyAuth != null) 
			{
				masterKeyAuth = (SCIKey) dataStoreMasterKeyAuth.getValue();
			}
			
			SCIKey masterKeyMac = null;
			DataStoreElement dataStoreMasterKeyMac = operation.getPlatformSpecificData("VOPMKMacKey");
			if (dataStoreMasterKeyMac != null) 
			{
				masterKeyMac = (SCIKey) dataStoreMasterKeyMac.getValue();
			}
			
			SCIKey masterKeyKek = null;
			DataStoreElement dataStoreMasterKeyKek = operation.getPlatformSpecificData("JavaCardKekKey");
			if (dataStoreMasterKeyKek != null) 
			{
				masterKeyKek = (SCIKey) dataStoreMasterKeyKek.getValue();
			}
			
			Boolean newStaticKeys = false;
			DataStoreElement dataStorenewStaticKeys = operation.getPlatformSpecificData("VopNewStaticKeys");
			if (dataStorenewStaticKeys != null) 
			{
				newStaticKeys = (Boolean) dataStorenewStaticKeys.getValue();
			}
			
			Message.trace("JavaPlatformAdapter: startNewSession:");
        	m_javaSecureChannel.establishSecureChannel
        	(
        			(String) getPlatformSpecificData(operation, "SecurityDomainAID"),
        			masterKeyAuth,
        			masterKeyMac,
        			masterKeyKek,
        			staticKeyAuth,
        			staticKeyMac,
        			staticKeyKek,
        			(Integer) getPlatformSpecificData(operation, "VOPKeySetVersion"),
        			(Integer) getPlatformSpecificData(operation, "VOPKeySetIndex"),
        			(Integer) getPlatformSpecificData(operation, "SecurityLevel"),
        			newStaticKeys,
        			m_chipId,
        			isStoreCommand,
        			operation.getId()
        	);	
		}catch (PlatformSpecificDataNotFoundException e) {
			throw new VisitFailedException("Platform Specific Data not found: " + e.getMessage());
		}catch (VopSecureChannelException e) {
			throw new VisitFailedException("VOP Secure Channel problem: " + e.getMessage());
		}catch (ExternalConnectionException e) {
			throw new ExternalProblemException("VOP Secure Channel problem: " + e.getMessage());
		}
	}
}
