package com.evvalio.sds.carddestination;

import com.evvalio.sds.carddestination.exception.PlatformSpecificDataNotFoundException;
import com.evvalio.sds.cardoperation.AddOperation;
import com.evvalio.sds.cardoperation.CardOperation;
import com.evvalio.sds.cardoperation.CommandOperation;
import com.evvalio.sds.cardoperation.DeleteOperation;
import com.evvalio.sds.cardoperation.OperationResult;
import com.evvalio.sds.cardsession.CardSession;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.DeliveryVisitor;
import com.evvalio.sds.deliverypackage.FulfilmentDataStore;
import com.evvalio.sds.deliverypackage.exception.CardTerminalException;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.deliverypackage.exception.VisitFailedException;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.systemlogging.Message;

/**
 * Abstract class that forms the base class for all platform adapters. 
 * A platform adapter is an interface to a card session for a specific card platform.<br>
 * <p>
 * Adapter contains "templated" common methods used during delivery package serialization.<br>
 * <p>
 * The platform adapter lifecycle is defined as follows:
 * 1) create a platform adapter
 * 2) Open Card Session: call public void openSession(CardSession session)
 * 3) write delivery package data to the card: call 
 *		public boolean visitDeliveryPackage(DeliveryPackage pkg)
 * 4) Close Card Session: call public void closeSession() 
 * <p>
 * The public method defined here include a call to <code>performPlatformSpecificWork</code>. 
 * The latter method must be implemented by any platform adapter extending the base.
 * 
 */
public abstract class PlatformAdapter implements DeliveryVisitor {
	/**
	 * Boolean for turning Debug trace on and off. Specifies whether 
	 * debug messages should be generated.
	 **/
	protected static final boolean DEBUG = true;
	/**
	 * Card session associated with the platform adapter
	 */
	protected CardSession m_cardSession = null;
	
	/*
	 * (non-Javadoc)
	 * @see com.evvalio.sds.deliverypackage.DeliveryVisitor#openSession(com.evvalio.sds.cardsession.CardSession)
	 **/
	public void openSession(CardSession session) throws ExternalProblemException {
		Message.trace("--> Open a card session");
		if (session!=null) {
			m_cardSession = session;
		} else {
			throw new ExternalProblemException("No valid card session supplied.");
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.evvalio.sds.deliverypackage.DeliveryVisitor#closeSession()
	 */
	public void closeSession() {
		Message.trace("--> Close the card session.");
		m_cardSession = null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.evvalio.sds.deliverypackage.DeliveryVisitor#visitDeliveryPackage(
	 * 			com.evvalio.sds.deliverypackage.DeliveryPackage)
	 */
	public boolean visitDeliveryPackage(DeliveryPackage pkg) 
		throws VisitFailedException, ExternalProblemException, CardTerminalException {

		return true;
	} 
	
	/*
	 * (non-Javadoc)
	 * @see com.evvalio.sds.deliverypackage.DeliveryVisitor#visitFulfilmentData(
	 * 			com.evvalio.sds.deliverypackage.FulfilmentDataStore)
	 */
	public boolean visitFulfilmentData(FulfilmentDataStore fulfilmentData)
	throws VisitFailedException, ExternalProblemException, CardTerminalException {

		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.evvalio.sds.deliverypackage.DeliveryVisitor#visitAddOperation(
	 * 			com.evvalio.sds.cardoperation.AddOperation)
	 */
	public boolean visitAddOperation(AddOperation add) 
		throws VisitFailedException, ExternalProblemException, CardTerminalException {
			Message.trace("--> Visit Add Operation");

		verifyCardSession();
		
		boolean canAcceptOperation = performPlatformSpecificWork(add);
		if (canAcceptOperation) {
			canAcceptOperation = m_cardSession.visitAddOperation(add);
		}
		Message.trace("--> Add Operation Accepted = " + canAcceptOperation);
		return canAcceptOperation;
	}

	/*
	 * (non-Javadoc)
	 * @see com.evvalio.sds.deliverypackage.DeliveryVisitor#visitDeleteOperation(
	 * 			com.evvalio.sds.cardoperation.DeleteOperation)
	 */
	public boolean visitDeleteOperation(DeleteOperation delete) 
		throws VisitFailedException, ExternalProblemException, CardTerminalException {
		Message.trace("--> Visit Delete Operation");

		verifyCardSession();

		boolean canAcceptOperation = performPlatformSpecificWork(delete);
		if (canAcceptOperation) {
			canAcceptOperation = m_cardSession.visitDeleteOperation(delete);
		}
		Message.trace("--> Delete Operation Accepted = " + canAcceptOperation);
		return canAcceptOperation;
	}

	/*
	 * (non-Javadoc)
	 * @see com.evvalio.sds.deliverypackage.DeliveryVisitor#visitCommandOperation(
	 * 			com.evvalio.sds.cardoperation.CommandOperation)
	 */
	public boolean visitCommandOperation(CommandOperation command) 
		throws VisitFailedException, ExternalProblemException, CardTerminalException {
		Message.trace("--> Visit Command Operation");

		verifyCardSession();

		boolean canAcceptOperation = performPlatformSpecificWork(command);
		if (canAcceptOperation) {
			canAcceptOperation = m_cardSession.visitCommandOperation(command);
		}
		Message.trace("--> Command Operation Accepted = " + canAcceptOperation);
		return canAcceptOperation;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.evvalio.sds.deliverypackage.DeliveryVisitor#getResult(
	 * 			com.evvalio.sds.cardoperation.CardOperation)
	 */
	public OperationResult getResult(CardOperation operation)
	throws ExternalProblemException, CardTerminalException, CardTerminalException {

		verifyCardSession();
		return m_cardSession.getResult(operation);
	}

	/*
	 * (non-Javadoc)
	 * @see com.evvalio.sds.deliverypackage.DeliveryVisitor#apply()
	 */
	public void apply() 
		throws VisitFailedException, ExternalProblemException {
		
		verifyCardSession();
		m_cardSession.apply();
	}
	
	/**
	 * Perform the platform specific work on the passed in operation.
	 * @param operation card operation to perform
	 * @return true if card write data was accepted
	 * @throws VisitFailedException if operation was invalid
	 * @throws ExternalProblemException if an internal problem occurred preventing performance of the operation.
	 * @throws CardTerminalException if the card could not be operated on by the selected platform adapter
	 */
	protected abstract boolean performPlatformSpecificWork(CardOperation operation) 
	throws VisitFailedException, ExternalProblemException, CardTerminalException;

	/**
	 * Verify that a card session exists.
	 * @throws ExternalProblemException
	 */
	protected void verifyCardSession() throws ExternalProblemException {
		if (m_cardSession==null) {
			throw new ExternalProblemException("No card session established.");
		}
	}
	
	/**
	 * Get platform specific data from the card operation.
	 * @param operation
	 * @param key
	 * @return platform specific data
	 * @throws PlatformSpecificDataNotFoundException
	 */
	protected Object getPlatformSpecificData(CardOperation operation, String key) 
		throws PlatformSpecificDataNotFoundException {
		
		DataStoreElement foundObject = operation.getPlatformSpecificData(key);
		if (foundObject == null) {
			throw new PlatformSpecificDataNotFoundException(
					"Data element " + key + " cannot be found in operation: id=" + operation.getId());
		}
		
		Object result = foundObject.getValue();
		if (result==null) {
			throw new PlatformSpecificDataNotFoundException(
					"Data element " + key + " cannot be found in operation: id=" + operation.getId());
		}
		
		return result;
	}
	
	/**
	 * Indicates if the opertion has a piece of platform specific data.
	 * @param operation
	 * @param key
	 * @return boolean flag
	 */
	protected boolean hasPlatformSpecificData(CardOperation operation, String key) {
		
		DataStoreElement foundObject = operation.getPlatformSpecificData(key);
		if (foundObject == null) {
			return false;
		}

		Object result = foundObject.getValue();
		if (result==null) {
			return false;
		}
		
		return true;
	}
}
