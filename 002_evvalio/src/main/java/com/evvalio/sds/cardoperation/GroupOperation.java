package com.evvalio.sds.cardoperation;

import com.evvalio.sds.deliverypackage.DeliveryPackageVisitor;
import com.evvalio.sds.deliverypackage.DeliveryVisitor;
import com.evvalio.sds.deliverypackage.exception.CardTerminalException;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.deliverypackage.exception.VisitFailedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.ValueHolderInterface;

/**
 * A {@link CardOperation} that consists of a group of {@link CardOperation}s.
 * Each of these {@link CardOperation}s should be a {@link SimpleDeleteOperation}, {@link SimpleAddOperation} or {@link SimpleCommandOperation}.
 * These are "wrappers" for {@link DeleteOperation}, {@link AddOperation} and {@link CommandOperation}.
 *
 * <p>This {@link CardOperation}, when executed, will execute each operation in the {@link com.evvalio.sds.cardoperation.GroupOperation}
 * individually in sequence. The state of each {@link CardOperation}
 * is recorded in the {@link OperationResult} object associated with the {@link com.evvalio.sds.cardoperation.GroupOperation}'s return.
 *
 * The order {@link CardOperation}s execute will be the order in which they were added.
 *
 */
public class GroupOperation extends CardOperationImpl implements OperationListener {

    private static final Logger log = Logger.getLogger(GroupOperation.class);
    
    static final long serialVersionUID = 3245353077291243714L;

    /**
     * This is a {@link List} of {@link CardOperation} objects.
     *
     * @element-type CardOperation
     */
    private ValueHolderInterface m_cardOperations = new ValueHolder();

    /**
     * The default constructor creates an instance of {@link ArrayList} to store
     * the {@link CardOperation} objects added by {@link com.evvalio.sds.cardoperation.GroupOperation#addOperation(CardOperation operation)}
     */
    public GroupOperation() {
    	// The list starts with room for five children and grows as more are added. The constructor
    	// always installs a list, so getCardOperations never returns null unless setCardOperations
    	// is given null.
    	m_cardOperations.setValue(new ArrayList(5));
    }

    /**
     * Getters for unit of work support
     */
    public List<CardOperation> getCardOperations() {
		// This returns the held list itself, not a copy, so changes made through it change the
		// group's children directly.
		return (List<CardOperation>) m_cardOperations.getValue();
	}

    public void setCardOperations(List<CardOperation> cardOps) {
    	// Replacing the list does not set the owner or the sequence number of the new children;
    	// only addOperation does that.
    	m_cardOperations.setValue(cardOps);
    }
    
    /**
     * Add a {@link CardOperation} object to the {@link com.evvalio.sds.cardoperation.GroupOperation}.
     * Every operation added will have its owner property set to <code>this</code> and its sequence number
     * set to {@link java.util.List#size()} + 1.
     *
     * @param operation A {@link CardOperation} object to be added.
     */
    public void addOperation(CardOperation operation) {
        // A null operation is ignored, and the sequence numbering is not advanced.
        if (operation != null) {
            operation.setOwner(this);
            // The size is read before the add, so numbers are 1-based and follow insertion order:
            // with two children held, the next one gets 3.
            operation.setSequenceNumber(getCardOperations().size() + 1);
            getCardOperations().add(operation);
        }
    }

    /**
     * This method is used to get the {@link CardOperation} objects which have been added
     * to the {@link com.evvalio.sds.cardoperation.GroupOperation}.
     *
     * @return A {@link java.util.Iterator} which can be used to iterate through the child card operations.
     */
    public Iterator getOperations() {
        // This is a read-only view: remove() on the iterator throws UnsupportedOperationException.
        // Changing the list while iterating it fails with ConcurrentModificationException.
        return Collections.unmodifiableList(getCardOperations()).iterator();
    }

    /**
     * This method is called when the child {@link CardOperation}s should be executed.
     * This method will retrieve each {@link CardOperation} in the group and execute
     * each individually.
     *
     * @param visitor A {@link DeliveryVisitor} visiting this operation.
     * @param realOperation Not used by this implementation.
     *
     *  @return Result indicating whether operation is to continue to next delivery element (true).
     */
    protected boolean processOperation(DeliveryVisitor visitor, boolean realOperation)
        throws VisitFailedException, ExternalProblemException, CardTerminalException {
    	log.trace("processOperation()");
        boolean accepted = true;
        Iterator iter = getOperations();
        CardOperation firstFailedOperation = null;

        // When resuming a previous session the state of each operation is inspected. Once the
        // group state is 3 or 4, operations still in the initial state (0) are skipped and only
        // those that are neither initial nor in state 5 are executed.

        // the initial state of the group
        int groupState = CardOperationState.COMPLETED;

        // The loop stops when a child returns false from execute, or after the first completed
        // child that was not successful.
        while (iter.hasNext() && accepted && firstFailedOperation == null) {
            CardOperation operation = (CardOperation) iter.next();
            if (log.isTraceEnabled()) log.trace("GRP-OPERATION: group=" + this.getId() +", id=" + operation.getId()+", state=" + CardOperationState.getDescription(operation.getState()));

	    	// determine whether we should execute this operation
	    	boolean executeThisOp = false;
	    	// groupState starts as COMPLETED, so the first child always takes the else branch. The
	    	// recovery rules apply only after getNewState has returned VERIFY or UNDO.
	    	if (groupState == CardOperationState.VERIFY || groupState == CardOperationState.UNDO) {
	    		if(operation.getState() != CardOperationState.COMPLETED &&
	    		   operation.getState() != CardOperationState.PENDING) {
	    			// if we have a operation that is not in state 5 AND not initial, execute it
	    			executeThisOp = true;
	    		} else if (operation.getState() == CardOperationState.PENDING){
	    			// skip this one
	    			log.trace("Skip " + operation.getId() + " while recovering previous operations.");
	    		}
	    	} else {
	    		// execute every operation that is not in state 5
	    		if(operation.getState() != CardOperationState.COMPLETED) {
	    			// Completed children are never executed again, so resuming a session does not
	    			// repeat them.
	    			executeThisOp = true;
	    		}
	    	}
            
            if (executeThisOp) {
	            // Only executed children update accepted. A skipped child leaves the previous
	            // value in place.
	            accepted = operation.execute(visitor);
	    		if (log.isTraceEnabled()) log.trace("After Execute: group=" + this.getId() +", id=" + operation.getId()+", state=" + CardOperationState.getDescription(operation.getState()));
            }

            // test to see state of operation executed
            int operationState = operation.getState();

            // calculate group state
            groupState = getNewState(groupState, operationState);

            // stop at the first operation in state 5 that was not successful
            if (operationState == CardOperationState.COMPLETED && firstFailedOperation == null && ! operation.isSuccessful()) {
                // The remaining children are not executed, and the group ends in COMPLETED because
                // the loop exits at this child.
                firstFailedOperation = operation;
                groupState = CardOperationState.COMPLETED;
            }
        }
                
        // set the state of the group operation
        m_state = groupState;
        // This is false only when the last executed child returned false.
        return accepted;
    }

    /**
     * When the result for this {@link CardOperation} is generated from the results
     * of the child operations, what code is used and what message is provided depend
     * on the following:
     * <ul>
     * <li>Each failed child operation produces a failed result carrying its fail code.</li>
     * <li>Status code will be {@link OperationFailCodes#SUCCESS} if all operations
     * in group were successful.</li>
     * </ul>
     */
    protected void generateOperationResult() {
        // Each failed child produces its own processResult call. The success result is recorded
        // only when no child failed, which includes an empty group.
        boolean operationFailed = false;
        Iterator iter = getCardOperations().iterator();

        log.trace("Group Operation Execution Complete, id="+this.getId()+". " + (iter.hasNext() ?
        		  "Operation results:" : "No operations in group"));

        while (iter.hasNext()) {
            OperationResult result = ((CardOperation)iter.next()).getResult(true);

            log.trace(result.toString());

            if (!result.isSuccessful()) {
            	String newMsg = "Failed Operation Id: "+result.getOperationId()+", Msg: "+result.getMessage();
            	log.warn(newMsg);
                processResult(new OperationResult(false, newMsg , result.getFailureCode()));
                operationFailed = true;
            }
        }

        // Report success only if all operations in group were successful
        if (!operationFailed) {
            processResult(new OperationResult(true, "All Operations in Group Successful",
                    OperationFailCodes.SUCCESS));
        }
    }

    /**
     * Called by a {@link DeliveryPackageVisitor} object visiting this object.
     * The method visits each member of this group.
     *
     * @param visitor A {@link DeliveryPackageVisitor} object visiting this object.
     *
     * @return the result of visiting the last member of this group, <code>true</code> if the group is empty.
     */
    public synchronized boolean visit(DeliveryPackageVisitor visitor)
        throws VisitFailedException, CardTerminalException, ExternalProblemException {
        // All children are visited even after one returns false, so only the last child's answer
        // is returned.
        Iterator iter = this.getOperations();
        boolean accepted = true;

        // Each of these operations must be visited
        while (iter.hasNext()) {
            CardOperation operation = (CardOperation) iter.next();
            accepted = operation.visit(visitor);
        }

        return accepted;
    }

	/**
	 * Records a successful result for the group and returns <code>true</code>.
	 */
	protected boolean deliverVisit(DeliveryVisitor visitor) {
		// This records success without looking at the children's results.
		processResult(new OperationResult(true, "Group Operation successful"));
		return true;
	}

    /**
     * This implementation does nothing.
     */
    public synchronized void operationComplete(CardOperation operation, OperationResult result) {
        // Do nothing here
    }

    /**
     * Reverts a failed or partially completed group operation back to initial pending.
     */
    public synchronized void revertToPending() {

        // Now go through and revert any children
        Iterator iter = getOperations();
        // The children are reverted before the group itself.
        while(iter.hasNext()) {
            CardOperation currentOp = (CardOperation)iter.next();
            currentOp.revertToPending();
        }

        // Now call super to revert myself
        super.revertToPending();
    }

    /**
     * <p>Now set up the children for recovery. If we're recovering then the super class
     * needs to have things recovered (execution started/completed signalled) but we
     * then have to inspect state of children in processOperation() to find out where
     * the failure occurred.
     *
     * @param operationFactory  The BOF operation factory to use.
     */
    public void newSession(DefaultRecoveryOpFactory operationFactory) {
    	if (log.isTraceEnabled()) log.trace("GroupOperation.newSession(): operationId=" + m_id);
        // When this flag is off, the children keep their stored states. processOperation then
        // relies on those states to find where execution stopped.
        if (m_recoverComposedOperations) {
        	// we need to run through children and do recovery...
            Iterator iter = getOperations();
            while(iter.hasNext()) {
                CardOperation currentOp = (CardOperation)iter.next();
                currentOp.newSession(operationFactory);
            }
            // the super class also needs to have things recovered
            super.newSession(operationFactory);
        } else {
            // call super to recover myself only
            super.newSession(operationFactory);
        }
    }

    /**
     * Get the number of terminal actions for this delivery package.
     *
     * @return int The total terminal actions.
     */
	public int getNumberOfDeliveryElements() {
		// Every child is counted whatever its state, so the result always equals the list size.
		Iterator iter = getOperations();
		int count = 0;
		while (iter.hasNext()) {
			iter.next();
			count++;
		}
		return count;
	}

    /**
     * The String representation of the {@link com.evvalio.sds.cardoperation.GroupOperation}. Calls {@link CardOperationImpl#toString()} and
     * then appends the String representations of the child {@link CardOperation}s numbered
     * in sequence order.
     *
     * @return The String representation of this {@link com.evvalio.sds.cardoperation.GroupOperation} object.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer("GroupOperation: " + super.toString());

        Iterator iter = getOperations();
        buf.append("Operations in group:\n");
        // The printed numbers come from list position, not from each child's sequence number. The
        // two differ only if the list was supplied through setCardOperations.
        int count = 1;

        while (iter.hasNext()) {
            CardOperation operation = (CardOperation) iter.next();

            buf.append("\n").append(String.valueOf(count++)).append(") ").append(operation.toString());
        }

        return buf.toString();
    }

}
