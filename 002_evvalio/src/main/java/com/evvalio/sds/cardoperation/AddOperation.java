/*
 * Models a card operation that carries an AID and a buildable image, optionally followed by a
 * group of personalisation command operations. The image and the command group are held in
 * EclipseLink ValueHolder objects. processOperation runs the inherited step unless the add state
 * is already completed, then executes the command group, and combines both states through
 * getNewState. Success checks, element counts, reverts and recovery flags are passed on to the
 * command group wherever one exists.
 */
package com.evvalio.sds.cardoperation;

import com.evvalio.sds.deliverypackage.DeliveryPackageVisitor;
import com.evvalio.sds.deliverypackage.DeliveryVisitor;
import com.evvalio.sds.deliverypackage.exception.CardTerminalException;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.deliverypackage.exception.VisitFailedException;
import com.evvalio.sds.exception.InvalidArgumentException;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.ValueHolderInterface;

public abstract class AddOperation extends CardOperationImpl {
  private static final Logger log = Logger.getLogger(AddOperation.class);

  /**
   * State of the add step alone, kept apart from the inherited m_state, which combines it with the
   * command group's state; read and written through get/setRealOperationState.
   */
  protected int m_addState = CardOperationState.PENDING;
  protected String m_aid = null;
  protected ValueHolderInterface m_buildableImage = new ValueHolder();
  protected ValueHolderInterface m_persoCommandGroup = new ValueHolder();


  /**
   * Also renames an existing command group to the new id plus "-PersoCommandGroup"; a group
   * created afterwards by addPersoCommand is not renamed here.
   */
  public void setId(String id) {
    super.setId(id);
    if (this.getPersoCommandGroup() != null) {
      this.getPersoCommandGroup().setId(id + "-PersoCommandGroup");
    }
  }

  public AddOperation() {
    super();
  }

  public String getAID() {
    return m_aid;
  }

  public void setAID(String aid) {
    // A null AID is ignored, so the previous value stays and the AID cannot be cleared this way.
    if (aid != null) {
      this.m_aid = aid;
    }
  }

  public void setAppletImage(byte[] image, String name) throws InvalidArgumentException {
    // Null bytes are rejected before the holder is touched, so any previous image stays in place.
    if (image != null) {
      m_buildableImage.setValue(new BuildableImageLeaf(image, name));
    } else {
      throw new InvalidArgumentException("Image is NULL.");
    }
  }

  public void setAppletImage(BuildableImage image) throws InvalidArgumentException {
    if (image != null) {
      m_buildableImage.setValue(image);
    } else {
      throw new InvalidArgumentException("Image is NULL.");
    }
  }

  public BuildableImage getAppletImage() {
    return (BuildableImage)m_buildableImage.getValue();
  }

  public void addPersoCommand(CommandOperation command) {
    // Null commands are ignored; the first non-null command creates the group.
    if (command != null) {
      if (this.getPersoCommandGroup() == null) {
        this.setPersoCommandGroup(new GroupOperation());
      }
      this.getPersoCommandGroup().addOperation(command);
    }
  }

  public Iterator getPersoCommands() {
    // Returns null rather than an empty iterator when no group exists.
    if (this.getPersoCommandGroup() == null) {
      return null;
    }
    return this.getPersoCommandGroup().getOperations();
  }

  public GroupOperation getPersoCommandGroup() {
    return (GroupOperation)m_persoCommandGroup.getValue();
  }

  public void setPersoCommandGroup(GroupOperation op) {
    m_persoCommandGroup.setValue(op);
  }

  public boolean visit(DeliveryPackageVisitor visitor) throws VisitFailedException, ExternalProblemException, CardTerminalException {
    return visitor.visitAddOperation(this);
  }

  protected boolean deliverVisit(DeliveryVisitor visitor) throws VisitFailedException, ExternalProblemException, CardTerminalException {
    return visitor.visitAddOperation(this);
  }

  public void revertToPending(boolean realOperation) {
    super.revertToPending(realOperation);
    // The command group is only reverted when realOperation is false.
    if (!realOperation) {
      if (this.getPersoCommandGroup() != null) this.getPersoCommandGroup().revertToPending();
    }
  }

  public boolean isSuccessful() {
    boolean result = super.isSuccessful();
    // A group with zero delivery elements does not change the inherited result; a group with
    // elements decides it once the inherited check has passed.
    if (result && this.getPersoCommandGroup() != null && this.getPersoCommandGroup().getNumberOfDeliveryElements() > 0) {
      result = this.getPersoCommandGroup().isSuccessful();
    }
    return result;
  }

  public int getNumberOfDeliveryElements() {
    // Counts one for the add itself plus the group's elements, so a group reporting 3 gives 4.
    int numberOfItems = 1;
    if (this.getPersoCommandGroup() != null) {
      numberOfItems += this.getPersoCommandGroup().getNumberOfDeliveryElements();
    }
    return numberOfItems;
  }

  public void setRecoverComposedOperations() {
    super.setRecoverComposedOperations();
    if (this.getPersoCommandGroup() != null) {
      this.getPersoCommandGroup().setRecoverComposedOperations();
    }
  }

  protected boolean processOperation(DeliveryVisitor visitor, boolean realOperation) throws VisitFailedException, ExternalProblemException, CardTerminalException {
    log.trace("AddOperation.processOperation()");
    boolean accepted = true;
    // Skipping the inherited step once the add is completed keeps a repeated run from redoing it;
    // the call always passes realOperation as true.
    if (m_addState != CardOperationState.COMPLETED) {
      accepted = super.processOperation(visitor, true);
    }
    // A completed add with a failed result marks the whole operation completed without running the
    // commands; otherwise the commands may run and the state is recombined.
    if (m_addState != CardOperationState.COMPLETED || getResult() == null || getResult().isSuccessful()) {
      // Commands run only if the add step was accepted and the group is not already completed.
      if (accepted && getPersoCommandGroup() != null && getPersoCommandGroup().getState() != CardOperationState.COMPLETED) {
        accepted = getPersoCommandGroup().execute(visitor);
      }
      //Grab the current state of the perso command framework.
      int persoState = (getPersoCommandGroup() == null) ? 5 : getPersoCommandGroup().getState();
      m_state = getNewState(m_addState, persoState);
    } else {
      m_state = CardOperationState.COMPLETED;
    }
    return accepted;
  }

  /**
   * Logs a warning and returns null if the factory throws InvalidArgumentException, rather than
   * passing the exception on.
   */
  protected CardOperation getDefaultVerify(DefaultRecoveryOpFactory operationFactory) {
    CardOperation defaultVerify = null;
    try {
      defaultVerify = operationFactory.getAddVerify(this);
    } catch (InvalidArgumentException e) {
      log.warn("Failed to get default Add Verify: " + e.toString(), e);
    }
    return defaultVerify;
  }

  /**
   * Same pattern as getDefaultVerify: a factory failure is logged and yields null.
   */
  protected CardOperation getDefaultUndo(DefaultRecoveryOpFactory operationFactory) {
    CardOperation defaultUndo = null;
    try {
      defaultUndo = operationFactory.getAddUndo(this);
    } catch (InvalidArgumentException e) {
      log.warn("Failed to get default Add Undo: " + e.toString(), e);
    }
    return defaultUndo;
  }

  protected void generateOperationResult() {
    OperationResult addResult = getResult();
    OperationResult grpResult = (this.getPersoCommandGroup() == null) ? null : this.getPersoCommandGroup().getResult(false);

    // Only a failed group result is merged into the add result through processResult; nothing
    // happens if either result is missing.
    if (addResult != null && grpResult != null && !grpResult.isSuccessful()) {
      processResult(grpResult);
    }

  }

  protected void setRealOperationState(int newState) {
    this.m_addState = newState;
  }


  protected int getRealOperationState() {
    return this.m_addState;
  }

  public String toString() {
    StringBuffer buf = new StringBuffer("AddOperation: ");
    buf.append("AID(").append(m_aid).append("),");
    buf.append("addState=").append(CardOperationState.getDescription(m_addState)).append(",");
    buf.append(super.toString());
    buf.append("\nApplet Images: ");
    if (getAppletImage() == null) {
      buf.append("[No Applet Images]");
    } else {
      buf.append("\n").append(getAppletImage().toString());
    }
    if (this.getPersoCommandGroup() != null) {
      buf.append("\nComposite Operations:\n");
      buf.append(getPersoCommandGroup().toString());
    } else {
      buf.append("\nAdd Operation has no Personalisation Commands.\n");
    }

    return buf.toString();
  }
}
