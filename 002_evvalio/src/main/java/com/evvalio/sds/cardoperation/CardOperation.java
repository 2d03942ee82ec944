package com.evvalio.sds.cardoperation;

import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.DeliveryPackageVisitor;
import com.evvalio.sds.deliverypackage.DeliveryVisitor;
import com.evvalio.sds.deliverypackage.exception.CardTerminalException;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.deliverypackage.exception.VisitFailedException;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;

import java.io.Serializable;

/**
 * This is the interface all card operation commands or requests implement.
 * <p>Services and PC based entities will construct new CardOperation classes and send them to the card for execution.</p>
 */


public interface CardOperation extends Serializable
{

	/**
	 * Registers a listener that is informed when this card operation
	 * has completed.
	 *
	 * @param listener - listener for this card operation.
	 */
	public void registerOperationListener(OperationListener listener);

	/**
	 * Deregister the listener from this operation when waiting
	 * for the operation to complete is not longer required.
	 *
	 * @param listener The listener to deregister
	 */
	public void deregisterOperationListener(OperationListener listener);

	/** This method visits the objects in the domain and allows these objects to
	 * accept and deliver themselves to the visitor for deliver.
	 *
	 * @param visitor - the visitor
	 * @return true if the package was accepted, false if rejected
	 * @throws VisitFailedException
	 * @throws ExternalProblemException
	 * @throws CardTerminalException
	 */
	public boolean visit(DeliveryPackageVisitor visitor) throws VisitFailedException, ExternalProblemException, CardTerminalException;

	/** This method visits the objects in the domain and allows these objects to
	 * accept and deliver themselves to the visitor for deliver.
	 *
	 * @param visitor - the visitor
	 * @return true if the package was accepted, false if not
	 * @throws VisitFailedException
	 * @throws ExternalProblemException
	 * @throws CardTerminalException
	 */
	public boolean execute(DeliveryVisitor visitor) throws VisitFailedException, ExternalProblemException, CardTerminalException;

	/** Sets the result of the command and notifies registered listeners.
	 *
	 * @param result the result to set
	 */
	public void processResult(OperationResult result);


	/**
	 * Return the result of this card operation.
	 *
	 * @return operation result.
	 */
	public OperationResult getResult();


	/**
	 * Return the result of this card operation. If there is no result and generate is true, an empty result will be generated.
	 *
	 * @return operation result.
	 * @param generate If true, a new result is generated if none already exists.
	 */
	public OperationResult getResult(boolean generate);



    /** Returns platform specific data stored in the persistent data store.  Returns
     * null if not found.
     *
     * @param key Name for the data element requested.
     *
     * @return Value for the data element or null if not found.
     */
    public DataStoreElement getPlatformSpecificData(String key);



    /** Set the platform specific data for this card operation.  These data elements
     * will be stored in a platform specific data element. This data SHOULD NOT be sent to the card.
     *
     * @param data the platform specific data to set.
     *
     * @throws IllegalArgumentException If data argument is null.
     */
    public void setPlatformSpecificData(DataStoreElement data);

    /**
     * Return the state of the operation
     * @return one of the CardOperationState values
     */
    public int getState();


    /**
     * Return the number of delivery elements within the operation
     * @return number of delivery elements
     */
    public int getNumberOfDeliveryElements();

    /**
     * Set id of this operation.
     *
     * @param id - the value to set
     */
    public void setId(String id);


    /**
     * Return the id of this operation.
     * @return id of operation.
     */
    public String getId();


    /**
     * Set operation to verify the action of this card operation.  If the verification fails, the card operations undo operation will be executed.
     * @param verify operation
     */
    public void setVerifyOperation(CardOperation verify);


    /**
    * Return an operation used to verify this operation.
    * @return CardOperation the verify operation for this operation or <code>NULL</code>
    */
    public CardOperation getVerifyOperation();


    /**
     * Set an operation used to undo this operation.
     * If the operation fails this operation must
     * attempt to undo itself.
     * @param undo operation
     */
    public void setUndoOperation(CardOperation undo);


    /**
    * Return an operation used to undo this operation.
    * @return CardOperation the undo operation for this operation or <code>NULL</code>
    */
    public CardOperation getUndoOperation();


    /**
    * Revert the state of the card operation by setting the state to pending.
    */
    public void revertToPending();


    /**
    * Update the state of the operation to reflect this is a new SDS session, i.e
    * all current requests should be dropped and recreated if not COMPLETED.
    *
    * @param operationFactory factory used to create default VERIFY and UNDO operations
    */
    public void newSession(DefaultRecoveryOpFactory operationFactory);


    /**
    * Return whether the operation completed successfully.
    *
    * @return boolean If true the operation validly completed.
    */
    public boolean isSuccessful();

    /**
     * Set sequence number of this operation.  This number reflects the order
     * in which this delivery package was created within the deliver group.
     * This is not the order in which it must be executed or delivered within
     * that system
     *
     * @param sequenceNumber operationSequenceNumber
     */
    public void setSequenceNumber(int sequenceNumber);


    /**
     * Return sequence number associated with this operation
     * @return operation sequence number.
     */
    public int getSequenceNumber();


    /**
     * Assigns the delivery package that owns this operation.
     *
     * @param owner the owning delivery package
     */
    public void setOwner(DeliveryPackage owner);

    /**
     * Assigns the parent group operation.
     *
     * @param owner the owning group operation
     */
    public void setOwner(GroupOperation owner);
}
