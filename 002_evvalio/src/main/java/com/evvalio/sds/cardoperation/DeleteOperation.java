package com.evvalio.sds.cardoperation;

import com.evvalio.sds.deliverypackage.DeliveryPackageVisitor;
import com.evvalio.sds.deliverypackage.DeliveryVisitor;
import com.evvalio.sds.deliverypackage.exception.CardTerminalException;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.deliverypackage.exception.VisitFailedException;
import com.evvalio.sds.exception.InvalidArgumentException;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.util.Iterator;

import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.ValueHolderInterface;

/**
 * <p>
 * Title: DeleteOperation
 * </p>
 *
 * <p>
 * Description: This class is the base class for all delete operations.
 * </p>
 *
 */
public abstract class DeleteOperation extends CardOperationImpl
{
    static final String ID_POSTFIX = "-PreDeleteCommandGroup";

    protected int m_delState = CardOperationState.PENDING;
    protected String m_aid = null;

    protected ValueHolderInterface m_preDeleteCommandGroup = new ValueHolder();

    /**
     * On by default, unlike the CommandOperation flag. It only turns a NO_APPLICATION failure into
     * success; every other result passes through unchanged.
     */
    private boolean m_allowNoApplicationAsSuccess = true;

    public DeleteOperation()
    {
    }

    /**
     * Keeps the group id derived from this id. For example, "OP1" gives the group id
     * "OP1-PreDeleteCommandGroup".
     */
    public void setId(String id)
    {
        super.setId(id);

        if (getPreDeleteCommandGroup() != null)
            getPreDeleteCommandGroup().setId(id + ID_POSTFIX);
    }

    /**
     * Get the application AID.
     *
     * @return String
     */
    public String getAID()
    {
        return m_aid;
    }

    /**
     * Set the application AID.
     *
     * @param aid
     *            java.lang.String
     */
    public void setAID(String aid)
    {
        // A null AID is ignored and the previous AID is kept.
        if (aid != null)
            m_aid = aid;
    }

    public void addPreDeleteCommand(CommandOperation command)
    {
        // Null commands are ignored. The group is created on the first real command.
        if (command != null) {
            if (getPreDeleteCommandGroup() == null) {
                setPreDeleteCommandGroup(new GroupOperation());
                // A group created after setId() takes its id from the current m_id.
                getPreDeleteCommandGroup().setId(m_id + ID_POSTFIX);
            }

            getPreDeleteCommandGroup().addOperation(command);
        }
    }

    public Iterator getPreDeleteCommands()
    {
        // Returns null rather than an empty iterator when no command was ever added.
        if (getPreDeleteCommandGroup() == null)
            return null;
        else
            return getPreDeleteCommandGroup().getOperations();
    }

    public void allowNoApplicationAsSuccess(boolean enable)
    {
        m_allowNoApplicationAsSuccess = enable;
    }

    /**
     * Accepts a visitor, a middle layer of double-dispatching
     *
     * @param visitor
     *            com.evvalio.sds.deliverypackage.DeliveryPackageVisitor
     */
    public boolean visit(DeliveryPackageVisitor visitor) throws VisitFailedException,
                                                                ExternalProblemException,
                                                                CardTerminalException
    {
        return visitor.visitDeleteOperation(this);
    }

    protected boolean deliverVisit(DeliveryVisitor visitor) throws VisitFailedException,
                                                                   ExternalProblemException,
                                                                   CardTerminalException
    {
        return visitor.visitDeleteOperation(this);
    }

    protected CardOperation getDefaultVerify(DefaultRecoveryOpFactory operationFactory)
    {
        CardOperation defaultVerify = null;
        try {
            defaultVerify = operationFactory.getDeleteVerify(this);
        }
        catch (InvalidArgumentException e) {
            Message.trace("Failed to get default Delete Verify: " + e.toString());
        }
        return defaultVerify;
    }

    protected CardOperation getDefaultUndo(DefaultRecoveryOpFactory operationFactory)
    {
        CardOperation defaultUndo = null;

        try {
            defaultUndo = operationFactory.getDeleteUndo(this);
        }
        catch (InvalidArgumentException e) {
            Message.trace("Failed to get default Delete Undo: " + e.toString());
        }

        return defaultUndo;
    }

    protected void setResult(OperationResult result)
    {
        // If no result has been specified or if we don't allow this
        // failure to be considered as success then pass it on unchanged
        if (result != null && m_allowNoApplicationAsSuccess) {

            // Failure code 8: no application found on the card
            if (!result.isSuccessful() &&
                result.getFailureCode() == OperationFailCodes.NO_APPLICATION) {
                result = new OperationResult(true,
                                             "No Application Found on Card, nothing deleted." +
                                             " AllowNoApplicationAsSuccess was specified.",
                                             OperationFailCodes.SUCCESS);
            }

        }

        super.setResult(result);
    }

    /**
     * Order matters. The pre-delete group runs first unless it has completed. If it completed
     * unsuccessfully, this operation completes without sending the delete. While the group is in
     * VERIFY and the delete is still pending, the delete is held back until recovery finishes.
     * Otherwise the delete is sent only when the group accepted and the delete has not completed,
     * and the overall state is derived from both states.
     */
    protected boolean processOperation(DeliveryVisitor visitor,
                                       boolean realOperation) throws
        VisitFailedException,
        ExternalProblemException, CardTerminalException
    {
        Message.trace("DeleteOperation.processOperation()");

        boolean accepted = true;

        // First do the pre-delete commands
        if (getPreDeleteCommandGroup() != null &&
            getPreDeleteCommandGroup().getState() != CardOperationState.COMPLETED) {
            accepted = getPreDeleteCommandGroup().execute(visitor);
        }

        // If the pre-delete commands failed then bail out
        if (getPreDeleteCommandGroup() != null &&
            getPreDeleteCommandGroup().getState() == CardOperationState.COMPLETED &&
            ! getPreDeleteCommandGroup().isSuccessful()) {
            // No delete is sent on this path. generateOperationResult() carries the group's
            // failure into this operation's result.
            m_state = CardOperationState.COMPLETED;
        }
        else {

            // If the pre-delete operations are being recovered, display a debug message
            if (m_delState == CardOperationState.PENDING &&
                getPreDeleteCommandGroup() != null &&
                getPreDeleteCommandGroup().getState() == CardOperationState.VERIFY) {
                Message.trace("Pre-Delete Operations being recovered, can't sent delete till recovery is complete.");
            }
            else {
                // Now try to delete the actual application, but only if
                // the pre-delete commands were accepted and the delete
                // itself is not already in state 5.
                if (accepted && m_delState != CardOperationState.COMPLETED)
                    accepted = super.processOperation(visitor, true);
            }

            // Work out the new state based on the delState and the pre-delete states
            int preDeleteState = (getPreDeleteCommandGroup() == null ? 5 : getPreDeleteCommandGroup().getState());
            m_state = getNewState(m_delState,
                                  preDeleteState);
        }

        return accepted;
    }

    public void revertToPending(boolean realOperation)
    {
        super.revertToPending(realOperation);

        // Reset the pre-Delete commands to pending as well if this is not the real operation
        if (! realOperation && getPreDeleteCommandGroup() != null) {
            getPreDeleteCommandGroup().revertToPending();
        }
    }

    public void newSession(DefaultRecoveryOpFactory operationFactory)
    {
        Message.trace("DeleteOperation.newSession(): operationId=" + m_id);

        super.newSession(operationFactory);

        // The group joins the new session only when composed operations are being recovered.
        if (m_recoverComposedOperations && getPreDeleteCommandGroup() != null)
            getPreDeleteCommandGroup().newSession(operationFactory);
    }

    /**
     * Notify CardOperation that it must be ready to be recovered.
     * Also applied to the pre-delete command group.
     */
    public void setRecoverComposedOperations()
    {
        super.setRecoverComposedOperations();

        if (getPreDeleteCommandGroup() != null)
            getPreDeleteCommandGroup().setRecoverComposedOperations();
    }


    /**
     * Retrieve this class relationship to GroupOperation
     */
    public GroupOperation getPreDeleteCommandGroup()
    {
        return (GroupOperation) m_preDeleteCommandGroup.getValue();
    }

    /**
     * Inject this class relationship to GroupOperation
     */
    public void setPreDeleteCommandGroup(GroupOperation group)
    {
        m_preDeleteCommandGroup.setValue(group);
    }

    public boolean isSuccessful()
    {
        boolean result = super.isSuccessful();

        // An empty group does not affect success; only a group with elements can turn success into
        // failure.
        if (result && getPreDeleteCommandGroup() != null &&
            getPreDeleteCommandGroup().getNumberOfDeliveryElements() > 0)
            result = getPreDeleteCommandGroup().isSuccessful();

        return result;
    }

    public int getNumberOfDeliveryElements()
    {
        // For example, when the group reports 3 elements, the total is 4.
        int numberOfItems = 1; // Initial value for delete operation itself

        if (getPreDeleteCommandGroup() != null)
            numberOfItems += getPreDeleteCommandGroup().getNumberOfDeliveryElements();

        return numberOfItems;
    }

    /**
     * Overriding the generateOperationResult method here to propagate failure
     * of the pre-delete command group to the overall delete Failure.
     */
    protected void generateOperationResult()
    {
        OperationResult deleteResult = getResult();
        OperationResult grpResult = null;

        if (getPreDeleteCommandGroup() != null)
            grpResult = getPreDeleteCommandGroup().getResult(false);

        if (deleteResult != null && grpResult != null && ! grpResult.isSuccessful())
            processResult(grpResult);
    }

    /**
     * The delete step's own state, tracked separately from m_state, which combines it with the
     * pre-delete group.
     */
    protected void setRealOperationState(int newState)
    {
        m_delState = newState;
    }

    protected int getRealOperationState()
    {
        return m_delState;
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer("DeleteOperation: AID(" + m_aid + "),"
                                            + "delState="
                                            + CardOperationState.getDescription(m_delState)
                                            + ","
                                            + "AllowNoApplicationAsSuccess="
                                            + m_allowNoApplicationAsSuccess
                                            + super.toString());

        if (getPreDeleteCommandGroup() != null) {
            buf.append("\nPre-Delete Operations:\n");
            buf.append(getPreDeleteCommandGroup().toString());
        }
        else
            buf.append("\nDelete Operation has no Pre-Delete Commands.\n");

        return buf.toString();
    }
}
