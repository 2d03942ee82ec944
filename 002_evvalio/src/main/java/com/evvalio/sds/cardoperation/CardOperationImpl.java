package com.evvalio.sds.cardoperation;

import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.DeliveryVisitor;
import com.evvalio.sds.deliverypackage.exception.CardTerminalException;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.deliverypackage.exception.VisitFailedException;
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.ValueHolderInterface;

/**
 * This is the abstract base class all card operation commands or requests inherit from.
 * <p>Services and PC based entities will construct new CardOperation classes and send them to the card for execution.</p>
 */
public abstract class CardOperationImpl implements CardOperation, Serializable {

    static final long serialVersionUID = 3727332306578874530L;

    @SuppressWarnings(value="PRMS")
    protected BigDecimal m_primaryKey = null;

    /**
     * Each operation has a state.  This state is used by the card operation list to execute a series of operations to achieve a goal.
     */
    protected int m_state = CardOperationState.PENDING;


    /**
     * The operation to verify this operation.
     */
    private ValueHolderInterface m_verify = new ValueHolder();

    /**
     * This is the undo operation to be performed if this operation (or the verify) fails.
     */
    private ValueHolderInterface m_undo = new ValueHolder();


    /**
     * Listeners of this operation that need to be notified
     * of any changes to this operations status.
     */
    protected transient ArrayList m_listeners = new ArrayList();

    /**
     * The card operation result of this operation.  It is set by the setResult method and retrieved by the getResult method
     */
    private ValueHolderInterface m_result = new ValueHolder();


    /**
     * Id assigned to this operation for PC/operation identification.
     */
    protected String m_id = null;

	/**
     *  Stores persistent platform specific data for this operation.
     *  This data will NOT be sent to the card when this operation
     *  is executed.
     */
    protected ValueHolderInterface m_platformSpecificData = new ValueHolder(new CardOperationImplDataStore());

    /**
    *  True if the operation has any composed operations that are being recovered.
    */
    protected boolean m_recoverComposedOperations = false;



	/**
	 * Stores the Delivery package that owns this operation without the need
	 * to iterate up the composite tree
	 */
	private ValueHolderInterface m_PackageOwner = new ValueHolder();

	private ValueHolderInterface m_GroupOwner = new ValueHolder();




    /**
     * Used to order operations within related delivery packages.
     */
    protected int m_sequenceNumber = 0;


    /**
     * Default Ctor. - state is PENDING
     */
    public CardOperationImpl()
    {
    }

    /**
     * Executes the operation according to its current state:
     * <li>VERIFY: the verify operation is executed.
     * <li>UNDO: the undo operation is executed.
     * <li>otherwise, unless COMPLETED: the operation itself is delivered or its result is collected.
     * <p>When the state is COMPLETED, generateOperationResult() is called.
     * @param visitor - the visitor for the operation
     * @return true if the operation was accepted
     * @throws VisitFailedException
     * @throws ExternalProblemException
     * @throws CardTerminalException
     */
    public final boolean execute(DeliveryVisitor visitor) throws VisitFailedException, ExternalProblemException, CardTerminalException {

        // Each pass checks VERIFY, then UNDO, then the main operation in that order, so a single
        // call can run a finished verify into UNDO, a finished undo back to PENDING, and then
        // deliver the operation again.
        boolean accepted = true;
        boolean trying = true;

        // The loop repeats only when a VisitFailedException hits during VERIFY or UNDO; every
        // other path clears trying or rethrows.
        while (trying) {
            try {
                if (!m_recoverComposedOperations) {
                    if (m_state == CardOperationState.VERIFY) {
                        accepted = processVerify(visitor, false);
                    }

                    if (m_state == CardOperationState.UNDO) {
                        accepted = processUndo(visitor, false);
                    }

                    if ((m_state != CardOperationState.VERIFY) && (m_state != CardOperationState.UNDO) && (m_state != CardOperationState.COMPLETED)) {
                        accepted = processOperation(visitor, false);
                    }

                } else { //recoverComposedOperations == true
                    // When composed operations are being recovered, VERIFY and UNDO are not
                    // handled here; processOperation is called for any state but COMPLETED.
                    if (m_state != CardOperationState.COMPLETED) { //if COMPLETED then we already have results so just return them
                        accepted = processOperation(visitor, false);
                    }
                }


                // This runs on every call that ends in COMPLETED, including calls that start
                // already COMPLETED, so generateOperationResult must tolerate being called more
                // than once.
                if (m_state == CardOperationState.COMPLETED) {
                    generateOperationResult();
                }

                trying = false;

            } catch (VisitFailedException e) {
                trying = false;
                //a failed visit during VERIFY or UNDO moves on and retries
                if (m_state == CardOperationState.VERIFY) {
                    Message.error("CardOperationImpl.execute(): Visit Failed during VERIFY: " + e);
                    // A failed verify visit falls to UNDO, or to PENDING if there is no undo
                    // operation, and the loop tries again at once.
                    moveToUndo(false);
                    trying = true;
                } else if (m_state == CardOperationState.UNDO) {
                    Message.error("CardOperationImpl.execute(): Visit Failed during UNDO: " + e);
                    // A failed undo visit gives up on the undo and drops back to PENDING, so the
                    // next pass redelivers the operation itself.
                    revertToPending();
                    trying = true;
                } else {
                    //record the result otherwise we're going to send
                    //based on last state -- which could be PENDING
                    setResult(new OperationResult(false, e.getMessage(), OperationFailCodes.OPERATION_INVALID_FAIL));
                    throw e;
                }
            } catch (ExternalProblemException e) {
                trying = false;
                // Once the operation has been sent, its effect on the card is unknown, so it is
                // checked by the verify operation rather than resent blindly.
                if (m_state == CardOperationState.AWAITING_RESPONSE) {
                    //if operation has been sent move to verify
                    moveToVerify(false);
                } else {
                    //else return to pending
                    revertToPending();
                    if ((m_state == CardOperationState.UNDO) || (m_state == CardOperationState.VERIFY)) {
                        trying = true;
                    }
                }
                // The result is cleared because the state has just changed and any earlier result
                // no longer matches it.
                setResult(null);
                throw e;

            } catch (CardTerminalException e) {
                trying = false;
                //if we weren't in VERIFY or UNDO revert to PENDING and let retry mechanism try operation again
                if ((m_state != CardOperationState.VERIFY) && (m_state != CardOperationState.UNDO)) {
                    revertToPending();
                    setResult(null);
                }
                throw e;
            }
        }
        return accepted;
    }


    /** Returns platform specific data stored in the persistent data store.  Returns
     * null if not found.
     *
     * @param key Name for the data element requested.
     *
     * @return Value for the data element or null if not found.
     */
    public DataStoreElement getPlatformSpecificData(final String key) {
        // The store is created with the operation, so this lookup needs no null check unless the
        // store was replaced with null.
        return getPlatformStore().getElement(key);
    }

    public DataStore getPlatformSpecificData() {
        return (DataStore) m_platformSpecificData.getValue();
    }


    /** Set the platform specific data for this card operation.  These data elements
     * will be stored in a platform specific data element. This data SHOULD NOT be sent to the card.
     * @param data the platform specific data to set.
     *
     * @throws IllegalArgumentException If data argument is null.
     */
    public void setPlatformSpecificData(final DataStoreElement data) {
        if (null != data) {
            getPlatformStore().addElement(data);
        } else {
            throw new IllegalArgumentException("Platform specific data argument supplied is null.");
        }
    }


    /**
     * Replaces the whole store, unlike the element setter, which adds to the existing one.
     */
    public void setPlatformSpecificData(final DataStore store) {
        m_platformSpecificData.setValue(store);
    }

    /**
     * Return state of operation
     * @return state
     */
    public  int getState()
    {
        return m_state;
    }

    /**
     * Return identifier associated with this operation
     * @return the id, or null if not set
     */
    public String getId() {
        return m_id;
    }

    /**
     * Set id of this operation.
     * @param id id of the operation.
     */
    public void setId(String id)
    {
        m_id = id;
    }
    /**
     * Set operation to verify the action of this card operation. The verify operation MUST NOT have an undo or verify operation. If the verification fails, the card operations undo operation will be executed.
     *
     * @param verify operation
     */
    public void setVerifyOperation(CardOperation verify)
    {
        //ensures we don't have to worry about nested verify/undo operations there are only
        //two levels of command
        if (verify != null)
        {
            // This changes the passed operation: any verify or undo it had is dropped, so recovery
            // is never more than two levels deep.
            verify.setUndoOperation(null);
            verify.setVerifyOperation(null);
        }
        m_verify.setValue(verify);
    }


    /**
     * Return an operation used to verify this operation.
     *
     * @return CardOperation
     */
    public CardOperation getVerifyOperation()
    {
        return (CardOperation)m_verify.getValue();
    }

    /**
     * Set an operation used to undo this operation.
     * If the operation fails this operation must
     * attempt to undo itself.   The undo operation MUST
     * NOT have an undo or verify operation.
     *
     * @param undo operation
     */
    public void setUndoOperation(CardOperation undo)
    {
        //ensures we don't have to worry about nested verify/undo operations there are only
        //two levels of command
        if (undo != null)
        {
            // This changes the passed operation: any verify or undo it had is dropped, so recovery
            // is never more than two levels deep.
            undo.setUndoOperation(null);
            undo.setVerifyOperation(null);
        }
        m_undo.setValue(undo);
    }

    /**
     * Return an operation used to undo this operation.
     *
     * @return CardOperation
     */
    public CardOperation getUndoOperation()
    {
        return (CardOperation)m_undo.getValue();
    }

    public OperationResult getResult()
    {
        return (OperationResult)m_result.getValue();
    }

    /**
     * Return the result of this card operation.
     * If there is no result, and generate is true then an empty result will be generated.
     * @param generate  generate a result based on state
     * @return operation result.
     */
    public OperationResult getResult(boolean generate)
    {
        // A generated result is built fresh on each call and is not stored, so getResult() still
        // returns null afterwards.
        OperationResult result = getResult();
        if ((result==null)&&(generate==true))
        {
            if (m_state==CardOperationState.AWAITING_RESPONSE)
            {
                //probably an internal error
                result = new OperationResult(false,"No Operation Results Received From Card",OperationFailCodes.INCOMPLETE);
            }
            else if ((m_state==CardOperationState.PENDING)||(m_state==CardOperationState.SENDING))
            {
                result = new OperationResult(false,"Operation Not Sent To Card",OperationFailCodes.INCOMPLETE);
            }
            else
            {
                //probably an internal error
                result = new OperationResult(false,"No Operation Results",OperationFailCodes.INCOMPLETE);
            }
            // The generated result carries this operation's id, just as stored results do through
            // setResult.
            result.setOperationId(m_id);
        }
        return result;
    }


    /**
     * Return the number of delivery elements within the operation
     * @return 1
     */
    public int getNumberOfDeliveryElements()
    {
        // A plain operation counts as one delivery element.
        return 1;
    }

    /**
     * With no result yet, the operation counts as not successful.
     */
    public boolean isSuccessful()
    {
        boolean success = false;
        if (getResult() != null)
        {
            success =getResult().isSuccessful();
        }
        return success;
    }


    /**
     * Registers a listener that is informed when this card operation
     * has completed.  A listener is only added once.
     * @param listener listener for this card operation.
     */
    public void registerOperationListener(OperationListener listener)
    {
        // The listener list is transient and is null after deserialization, so it is created on
        // demand here.
        initialiseListeners();
        // Duplicates are detected with equals, but deregistration below matches by identity.
        if (!m_listeners.contains(listener))
        {
            m_listeners.add(listener);
        }
    }

    /**
     * Deregister the listener from this operation when waiting
     * for the operation to complete is not longer required.
     * @param listener The listener to deregister
     */
    public void deregisterOperationListener(OperationListener listener)
    {
        if (m_listeners!=null)
        {
            // The loop does not stop at the first match, so every entry identical to the listener
            // is removed.
            for (Iterator iter= m_listeners.iterator(); iter.hasNext();)
            {
                OperationListener ol = (OperationListener)iter.next();

                if (listener == ol)
                {
                    try
                    {
                        iter.remove();
                    }
                    catch (UnsupportedOperationException e)
                    {
                        Message.error("CardOperationImpl.deregisterOperationListener(): "+e);
                    }
                    catch (IllegalStateException ise)
                    {
                        Message.error("CardOperationImpl.deregisterOperationListener(): "+ise);
                    }
                }
            }
        }
    }



	/**
	* Sets the result of the command and notifies all registered listeners.
	*
	* @param result the result to set
	*/
	public void processResult(OperationResult result)
	{
	   // The result is stored before listeners are called, so getResult() inside operationComplete
	   // already returns it.
	   setResult(result);
	   //notify all processes that are waiting on the operation results
	   if (m_listeners!=null)
	   {
		   // This loop walks the live list, so a listener must not register or deregister on this
		   // operation from inside operationComplete.
		   for (Iterator iter= m_listeners.iterator(); iter.hasNext();)
		   {
			((OperationListener)iter.next()).operationComplete(this, result);
		   }
	   }
	}

    /**
     * Revert the state of the card operation by setting the state
     * to pending.
     */
    public void revertToPending()
    {
        revertToPending(false);
    }

    /**
     * Revert the state of the card operation by setting the state
     * to pending.
     *
     * @param realOperation If this complex operation is being executed as part
     *              of some other complex operation, then this flag identifies if
     *              this state change reverts the operation being executed, or
     *              the reverting the registered complex operation.
     */
    public void revertToPending(boolean realOperation)
    {
        // revert the registered state anyway.
        if (!realOperation)
        {
            // For an ordinary revert the real-operation state is reset as well; the base
            // setRealOperationState does nothing.
            setState(true, CardOperationState.PENDING);
        }

        // With realOperation true, only the real-operation state is reset and m_state keeps its
        // value.
        setState(realOperation, CardOperationState.PENDING);

        // Reverting drops every registered listener and the result, so callers waiting for
        // completion must register again.
        m_listeners = new ArrayList();
        setResult(null);
    }


    /**
     * Update the state of the operation to reflect this is a new SDS session, i.e
     * all current requests should be dropped and recreated if not COMPLETED.
     *
     * @param operationFactory factory used to create default VERIFY and UNDO operations
     */
    public void newSession(DefaultRecoveryOpFactory operationFactory) {
        Message.trace("CardOperationImpl.newSession(): operationId=" + m_id);

        // When composed operations are being recovered, this reads the real-operation state, which
        // throws unless a subclass overrides getRealOperationState.
        int state = getState(m_recoverComposedOperations);

        // Only operations that may already have reached the card are switched to recovery; PENDING
        // and COMPLETED ones are left as they are.
        if ((state == CardOperationState.SENDING) ||
            (state == CardOperationState.AWAITING_RESPONSE) ||
            (state == CardOperationState.VERIFY)) {
            //assign default recovery operations and move to verify
            setRecoveryOperations(operationFactory);
            moveToVerify(false);
        } else if (state == CardOperationState.UNDO) {
            //Check if current operation is null or not
            //if not, allow the sub operaton to reach a consistent
            //state
            CardOperation undoOp = getUndoOperation();
            // With no undo operation, defaults are attached and moveToUndo runs; if no default
            // undo exists either, the operation ends up in PENDING.
            if (undoOp == null) {
                setRecoveryOperations(operationFactory);
                moveToUndo(false);
            } else if (undoOp != null) {
                // An undo already in progress is told about the new session, so it settles its own
                // state while this operation stays in UNDO.
                undoOp.newSession(operationFactory);
            }
        }
    }


    /**
     * Call this method on the parent operation when all of the operation's
     * composed operations are being recovered.
     */
    public void setRecoverComposedOperations()
    {
        // There is no way to clear this flag again here; once set, execute skips its own VERIFY
        // and UNDO handling.
        m_recoverComposedOperations=true;
    }


	   /**
	    * Assigns the Delivery package that owns the operation.
	    *
	    * @param owner Delivery Package interface
	    */
	   public void setOwner(DeliveryPackage owner)
	   {
	       m_PackageOwner.setValue(owner);
	   }


	   /**
		* Assigns the parent group operation.
		*
		* @param owner the owning group operation
		*/
	   public void setOwner(GroupOperation owner)
	   {
	       m_GroupOwner.setValue(owner);
	   }

    /**
     * Set the result of this card operation.
     * @param result the result to set
     */
    protected void setResult(OperationResult result) {
        // ensure that the operation Id is set property.
        if (result != null) {
            // The operation id is written onto the result object itself, so a result passed in is
            // changed, not copied.
            result.setOperationId(m_id);
        }
        m_result.setValue(result);
    }

    public void clearResult() {
        setResult(null);
    }


    /**
     * Set sequence number of this operation.  This number reflects the order
     * in which this delivery package was created within the deliver group.
     * This is not the order in which it must be executed or delivered within
     * that system
     * @param sequenceNumber operationSequenceNumber
     */
    public void setSequenceNumber(int sequenceNumber)
    {
        m_sequenceNumber = sequenceNumber;
    }


    /**
     * Return sequence number associated with this operation
     * @return operation sequence number.
     */
    public int getSequenceNumber()
    {
        return m_sequenceNumber;
    }

    /**
     * Needed because m_listeners is transient and is null after deserialization.
     */
    private void initialiseListeners()
    {
        if (m_listeners== null)
        {
            m_listeners = new ArrayList();
        }
    }


    /**
     * Hook for operations that need to generate their result once
     * they have reached the COMPLETED state.
     */
    protected void generateOperationResult()
    {
    }


    /**
     * Moves to VERIFY, or to UNDO if there is no verify operation.
     * @return boolean always true
     */
    private boolean moveToVerify(boolean realOperation)
    {
        CardOperation verify = getVerifyOperation();
        if (verify == null) {
            return moveToUndo(realOperation);
        } else {
            // The verify operation is reset to PENDING so it runs afresh, dropping its earlier
            // result and listeners.
            verify.revertToPending();
            // The state is written through the recovery flag, not through the realOperation
            // argument, which is only passed on when falling to UNDO.
            setState(m_recoverComposedOperations, CardOperationState.VERIFY);
            Message.trace("CardOperationImpl: operationId=" + m_id + " - Moved to VERIFY state.");
            return true;
        }
    }

    /**
     * Moves to UNDO, or back to PENDING if there is no undo operation.
     * @return boolean always true
     */
    private boolean moveToUndo(boolean realOperation) {
        CardOperation undo = getUndoOperation();
        // With no undo operation, the operation goes back to PENDING and will simply be delivered
        // again.
        if (undo == null) {
            revertToPending(realOperation);
            Message.trace("CardOperationImpl: No UNDO so moved back to PENDING state, operationId=" + m_id);
            return true;
        } else {
            setState(m_recoverComposedOperations, CardOperationState.UNDO);
            Message.trace("CardOperationImpl: operationId=" + m_id + " - Moved to UNDO state.");
            return true;
        }
    }




    /**
     * Returns the default verify operation used for recovery after a
     * disconnect or reset. Subclasses override this to support recovery.
     *
     * @return CardOperation that verifies this operation, or null if no default verification exists.
     */
    protected CardOperation getDefaultVerify(DefaultRecoveryOpFactory operationFactory) {
        return null;
    }


    /**
     * Returns the default undo operation used for recovery after a
     * disconnect or reset. Subclasses override this to support recovery.
     *
     * @return CardOperation undo operation, or null if no default undo exists.
     */
    protected CardOperation getDefaultUndo(DefaultRecoveryOpFactory operationFactory) {
        return null;
    }


    /**
     * A null factory leaves both operations untouched.
     */
    private final void setRecoveryOperations(DefaultRecoveryOpFactory operationFactory) {
        if (operationFactory == null)
            return;

        if (getVerifyOperation() == null) {
            setVerifyOperation(getDefaultVerify(operationFactory));
        }

        if (getUndoOperation() == null) {
             setUndoOperation(getDefaultUndo(operationFactory));
        }
    }


    /**
    * @param visitor Deliver protocol.
    * @return boolean true is attempt to deliver operation was successful
    */
    protected boolean deliverVisit(DeliveryVisitor visitor) throws VisitFailedException, ExternalProblemException, CardTerminalException
    {
        // The default accepts at once, so an operation that does not override this moves straight
        // to AWAITING_RESPONSE.
        return true;
    }

    /**
     *
     * @param visitor The deliver protocol of the visitor, passed on to deliverVisit.
     *
     * @param realOperation If this complex operation is being
     *              executed as part of some other complex operation, then
     *              this flag identifies if this state change reverts the operation
     *              being executed, or the reverting the registered complex
     *              operation.
     *
     * @return boolean true is attempt to perform operation was successful.
     * @throws VisitFailedException
     * @throws ExternalProblemException
     * @throws CardTerminalException
     */
    protected boolean processOperation(DeliveryVisitor visitor, boolean realOperation) throws VisitFailedException, ExternalProblemException, CardTerminalException
    {
        boolean accepted = false;
        // Only the real-operation path handles VERIFY and UNDO here; for the operation itself,
        // execute does that first.
        if (realOperation)
        {
            if (getState(realOperation) == CardOperationState.VERIFY)
            {
                accepted = processVerify(visitor, true);
            }

            if (getState(realOperation)== CardOperationState.UNDO)
            {
                accepted = processUndo(visitor, true);
            }
        }


        if (getState(realOperation) == CardOperationState.PENDING)
        {
            accepted = deliverVisit(visitor);
            //this is true if operation added to visitor's proxy card commands
            if (accepted)
            {
                // The operation moves to AWAITING_RESPONSE, never SENDING; SENDING only comes from
                // combined states or subclasses.
                setState(realOperation, CardOperationState.AWAITING_RESPONSE);
            }
        }
        //operation sent or awaiting response
        else if ((getState(realOperation) == CardOperationState.SENDING) ||
                (getState(realOperation) == CardOperationState.AWAITING_RESPONSE))
        {
            accepted = true;
            //check response
            OperationResult result = visitor.getResult(this);
            // A null result means the card has not answered yet; the state is left unchanged and
            // the operation still counts as accepted.
            if (result != null)
            {
                //notify this command and any other on the queue of completion
                processResult(result);
                // Listeners are notified before the state becomes COMPLETED, so within
                // operationComplete getState() still reports the earlier state.
                setState(realOperation, CardOperationState.COMPLETED);
            }

        }
        //everything else ie. VERIFY/UNDO/COMPLETE
        //those cases are already taken care of in execute

        return accepted;
    }




    /**
     * @param visitor Deliver protocol.
     * @return boolean true if the undo operation was accepted
     */
    private boolean processUndo(DeliveryVisitor visitor, boolean realOperation) throws VisitFailedException, ExternalProblemException, CardTerminalException
    {
        boolean accepted = false;

        // Attempt an undo.
        CardOperation undo = getUndoOperation();

        // no undo => move back to pending
        if (undo == null)
        {
            revertToPending(realOperation);
        }
        else
        {
            // execute undo at state UNDO
            accepted = undo.execute(visitor);

            //determine if the operation has completed
            if (undo.getState() == CardOperationState.COMPLETED)
            {
                // The undo's own result is only logged; after the undo, the operation goes back to
                // PENDING to be delivered again.
                Message.event("Operation UNDO Complete: " + undo.getResult());
                // Don't process this result,  just throw it away.
                revertToPending(realOperation);
            }
        }

        return accepted;
    }




    /**
     * @param visitor Deliver protocol.
     * @return boolean true if the verify operation was accepted
     */
    private boolean processVerify(DeliveryVisitor visitor, boolean realOperation) throws VisitFailedException, ExternalProblemException, CardTerminalException
    {
        boolean accepted = false;
        CardOperation verify = getVerifyOperation();

        if (verify == null)
        {
            // no verify, so moving to verify falls through to UNDO
            moveToVerify(realOperation);
        }


        //if we have a verify operation
        if (verify != null)
        {
            accepted = verify.execute(visitor);
            //drop out if verify not yet complete
            if (verify.getState() == CardOperationState.COMPLETED)
            {
                // A successful verify turns this operation into COMPLETED with a success result of
                // its own, even though the operation's own reply never came.
                if (verify.isSuccessful())
                {
                    //We obviously can't complete the operation, but the verify
                    //has told us that the operation was successful
                    Message.event("Operation Verified Successfully: ");

                    //just return success.
                    processResult(new OperationResult(true,"Operation was VERIFIED to be successful.",OperationFailCodes.SUCCESS));
                    setState(realOperation, CardOperationState.COMPLETED);
                }
                else
                {
                    Message.event("Operation Verify Failed: " + verify.getResult());
                    // A verify that completed but failed moves to UNDO, or to PENDING when there
                    // is no undo operation.
                    moveToUndo(realOperation);
                }
            }
        }
        else
        {
            // With no verify operation, this runs after moveToVerify above, which has already
            // fallen through to moveToUndo.
            moveToUndo(realOperation);
        }


        return accepted;
    }


    /**
     * Folds one operation's state into a running state, with recovery states taking priority.
     * Examples: PENDING with PENDING stays PENDING; COMPLETED with PENDING gives SENDING; PENDING
     * with AWAITING_RESPONSE gives SENDING; COMPLETED with AWAITING_RESPONSE gives
     * AWAITING_RESPONSE; anything with VERIFY gives VERIFY; VERIFY with UNDO stays VERIFY; a
     * COMPLETED operation leaves the running state unchanged.
     */
    protected int getNewState(int state, int operationState) {
        int returnState = state;

        switch(operationState) {
            case CardOperationState.PENDING:
                if (state != CardOperationState.PENDING) {
                    returnState = CardOperationState.SENDING;
                }
                break;
            case CardOperationState.SENDING:
                returnState = CardOperationState.SENDING;
                break;
            case CardOperationState.AWAITING_RESPONSE:
                if ((state == CardOperationState.PENDING) || (state == CardOperationState.SENDING)) {
                    returnState = CardOperationState.SENDING;
                } else {
                    returnState = CardOperationState.AWAITING_RESPONSE;
                }
                break;
            case CardOperationState.VERIFY:
                returnState = CardOperationState.VERIFY;
                break;
            case CardOperationState.UNDO:
                if (state != CardOperationState.VERIFY) {
                    returnState = CardOperationState.UNDO;
                }
                break;
            default:
                break;
        }

        return returnState;
    }

    // These methods are implemented by complex operations so that the real operation doesn't have to be tracking
    // the state of all the complex operations in addition to itself.

    protected void setRealOperationState(int state) {
        // To override
    }

    /**
     * Every realOperation == true path reaches this method, so subclasses that use that path must
     * override it.
     */
    protected int getRealOperationState() {
        throw new IllegalStateException("Not available.");
    }

    /**
     * realOperation chooses between the subclass-tracked real-operation state and this object's
     * own m_state.
     */
    private void setState(boolean realOperation, int state) {
        if (realOperation) {
            setRealOperationState(state);
        } else {
            m_state = state;
        }
    }

    private int getState(boolean realOperation) {
        if (realOperation) {
            return getRealOperationState();
        }

        return m_state;
    }



    private DataStore getPlatformStore()
	{
		return (DataStore)m_platformSpecificData.getValue();
	}

	@Override
	public String toString()
	{
        // This creates the listener list if it is missing, so toString still works after
        // deserialization.
        initialiseListeners();
		String description =
			new StringBuilder().append("id(").append(m_id).append("),")
                .append("state(").append(m_state).append(":").append(CardOperationState.getDescription(m_state)).append("),")
				.append("recoverComposedOps=").append(m_recoverComposedOperations).append(",")
				.append("result[").append(getResult()).append("],")
                .append("listenersCount=").append(m_listeners.size())
                .append(",sequenceNumber=").append(m_sequenceNumber)
                .append("\n").append("platform specific data:").append(getPlatformStore()).toString();

		return description;
	}





	public BigDecimal getPrimaryKey()
	{
		return m_primaryKey;
	}


}
