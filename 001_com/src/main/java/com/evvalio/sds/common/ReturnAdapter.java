/*
 * Presents a bureau return workflow to the summary code through the SDSWorkflowOperationsAdapter
 * queries. The constructor takes the return request from the stub once, and each getter reads
 * filename, destination, count, start time or state from it, giving null where the request lacks
 * the value; only the parked count goes back to the monitor for the stub's child workflows.
 */
package com.evvalio.sds.common;

import com.evvalio.sds.bureaudestination.BureauReturnRequestState;
import com.evvalio.sds.bureaudestination.GenericBureauReturnRequest;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowMonitor;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowOperationsException;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowStub;

import java.util.Iterator;

class ReturnAdapter extends SDSWorkflowOperationsAdapter {
  GenericBureauReturnRequest batch = null;

  protected ReturnAdapter(WorkflowStub stub) {
    super(stub);
    // The cast throws ClassCastException unless the stub's workflow is a
    // GenericBureauReturnRequest; makeAdaptor checks this with instanceof first,
    // makereturnRequestAdaptor does not.
    batch = (GenericBureauReturnRequest)stub.getWorkflow();
  }


  @Override
  public String getFilename() {
    if (batch.getBureauFilename() != null)
      return batch.getBureauFilename();
    else
      return null;
  }

  @Override
  public GenericBureauReturnRequest getGenericBureauReturnRequest() {
    return batch;
  }

  @Override
  public String getDestinationID() {
    // Testing the bureau before its destination id means a request with no bureau yields null
    // rather than a NullPointerException.
    if (batch.getBureau() != null && batch.getBureau().getDestinationId() != null)
      return batch.getBureau().getDestinationId();
    else
      return null;
  }

  @Override
  public int getRequestCount() {
    return batch.getCount();
  }

  /**
   * @return number of child return file (sub) batches which are 'parked' by this batch (bureau return)
   */
  @Override
  public int getParkedRequestsCount(WorkflowMonitor monitor) throws WorkflowOperationsException {
    int parkedCount = 0;
    Iterator children = monitor.getChildrenOfWorkflowWithOID(stub.getPrimaryKey());
    while (children.hasNext()) {
      WorkflowStub child = (WorkflowStub)children.next();
      // A child counts once whether suspended, parked or both, so three children with one
      // suspended and one parked give 2.
      if (child.isSuspended() || child.isParked())
        parkedCount++;
    }
    return parkedCount;
  }

  @Override
  public String getInputType() {
    return "Bureau Return File";
  }

  @Override
  public String getStartTxnTime() {
    if (batch.getRequestTime() != null)
      return batch.getRequestTime().toString();
    else
      return null;
  }

  /**
   * convert batch status to a file status '1' is proper, '2' invalid and '4' receieved
   */
  @Override
  public int getFileStatus() {
    if (batch.getState() == BureauReturnRequestState.CANCELLED) {
      return 2; // unrecognised file
    } else if (batch.getState() == BureauReturnRequestState.COMPLETE) {
      return 1;
    } else {
      return 4; // received, denotes file is not yet processed enough to determine if recognizable and proper
    }
  }
}
