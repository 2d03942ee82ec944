package com.evvalio.sds.common;

import com.evvalio.sds.bureaudestination.BureauDeliveryBatch;
import com.evvalio.sds.bureaudestination.GenericBureauReturnRequest;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowMonitor;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowOperationsAdapter;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowOperationsException;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowStub;

public abstract class SDSWorkflowOperationsAdapter
    extends WorkflowOperationsAdapter {

  protected SDSWorkflowOperationsAdapter(WorkflowStub stub) {
    super(stub);
  }

  /**
   *
   * @return SDSWorkflowOperationsAdapter adapter
   */
  public static SDSWorkflowOperationsAdapter makeDeliveryBatchAdaptor(WorkflowStub stub) {
    return new DeliveryAdapter(stub);
  }

  public static SDSWorkflowOperationsAdapter makereturnRequestAdaptor(WorkflowStub stub) {
    return new ReturnAdapter(stub);
  }

  /**
   * create a batch adaptor, choosing the type from the stub's workflow
   *
   * @return the adaptor
   */
  public static SDSWorkflowOperationsAdapter makeAdaptor(WorkflowStub stub) {
    if (stub.getWorkflow() instanceof BureauDeliveryBatch) {
      return new DeliveryAdapter(stub);
    } else if (stub.getWorkflow() instanceof GenericBureauReturnRequest) {
      return new ReturnAdapter(stub);
    }

    throw new IllegalArgumentException("Workflow is not a recognised Request type");
  }

  /**
   * @return the uniqueName of the batch file being processed
   */
  public abstract String getFilename();

  /**
   * @return string of the start of the transaction in this batch (used in onscreen summary)
   */
  public abstract String getStartTxnTime();


  /**
   * @return string of the ID of the destination in this batch (used in onscreen summary)
   */
  public abstract String getDestinationID();

  /**
   * @return int value of the number of requests this batch represents
   */
  public abstract int getRequestCount();

  /**
   * @return number of child (sub) batches which are 'parked' by this batch
   */
  public abstract int getParkedRequestsCount(WorkflowMonitor monitor) throws WorkflowOperationsException;

  /**
   * @return short string description of the type of this batch (used in onscreen summary)
   */
  public abstract String getInputType();

  /**
   * @return status of the file and its contents, 1=SUCCESS, 2=FAILED, 3=PARTIALFAILED, 4=UNKNOWN
   */
  public abstract int getFileStatus();


  /**
   * @return return request if this adapter is a bureau return, otherwise null
   */
  public GenericBureauReturnRequest getGenericBureauReturnRequest() {
    return null;
  }

  /**
   * @return delivery batch if this adapter is a delivery, otherwise null
    */
  public BureauDeliveryBatch getBureauDeliveryBatch() {
    return null;
  }

}
