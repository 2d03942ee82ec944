/*
 * Presents one bureau delivery batch workflow through the SDSWorkflowOperationsAdapter getters:
 * file name, destination, package counts, build time and a numeric file status. The batch is taken
 * from the stub once, in the constructor, and each getter asks it again on every call.
 */
package com.evvalio.sds.common;

import com.evvalio.sds.bureaudestination.BureauDeliveryBatch;
import com.evvalio.sds.bureaudestination.BureauDeliveryBatchState;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowMonitor;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowOperationsException;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowStub;

import java.util.Iterator;

class DeliveryAdapter extends SDSWorkflowOperationsAdapter {
  BureauDeliveryBatch batch = null;

  protected DeliveryAdapter(WorkflowStub stub) {
    super(stub);
    // The cast assumes the stub's workflow is a BureauDeliveryBatch; any other workflow throws
    // ClassCastException here.
    batch = (BureauDeliveryBatch)stub.getWorkflow();
  }


  @Override
  public String getFilename() {
    return batch.getFilename();
  }

  @Override
  public BureauDeliveryBatch getBureauDeliveryBatch() {
    return batch;
  }

  @Override
  public String getDestinationID() {
    // Null when the batch has no delivery request, or the request has no bureau.
    if (batch.getDeliveryRequestForOperations() != null && batch.getDeliveryRequestForOperations().getBureau() != null)
      return batch.getDeliveryRequestForOperations().getBureau().getDestinationId();
    else
      return null;
  }

  @Override
  public int getRequestCount() {
    return batch.numberOfPackagesInBatch();
  }

  /**
   * @return number of child builder (sub) batches which are 'parked' by this batch (bureau delivery)
   */
  @Override
  public int getParkedRequestsCount(WorkflowMonitor monitor) throws WorkflowOperationsException {
    int parkedCount = 0;
    // The monitor supplies the children by this stub's primary key; a child that is both suspended
    // and parked is counted once.
    Iterator children = monitor.getChildrenOfWorkflowWithOID(stub.getPrimaryKey());
    while (children.hasNext()) {
      WorkflowStub child = (WorkflowStub)children.next();
      if (child.isSuspended() || child.isParked())
        parkedCount++;
    }
    return parkedCount;
  }

  @Override
  public String getInputType() {
    return "Bureau Delivery File";
  }

  @Override
  public String getStartTxnTime() {
    // Null until the batch records a build date.
    if (batch.getDateBuilt() != null)
      return batch.getDateBuilt().toString();
    else
      return null;
  }

  /**
   * convert batch state to a file status: '1' all packages delivered, '2' failed or cancelled,
   * '3' some packages failed and '4' not yet complete
   */
  @Override
  public int getFileStatus() {
    // With 10 packages: 0 failed gives 1, 3 failed gives 3 and 10 failed gives 2. A complete batch
    // with 0 packages also gives 1.
    if (batch.getState() == BureauDeliveryBatchState.COMPLETE) {
      if (batch.failedPackagesInBatch() == 0)
        return 1;
      else if (batch.failedPackagesInBatch() < batch.numberOfPackagesInBatch())
        return 3;
      else
        return 2;
    } else if (batch.getState() == BureauDeliveryBatchState.CANCELLED) {
      return 2;
    } else {
      return 4; // not yet complete
    }
  }
}
