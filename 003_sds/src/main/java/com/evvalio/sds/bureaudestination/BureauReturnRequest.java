/*
 * Declares a bureau return request, a distributed workflow with sub-transactions, exposing its
 * identifier, the bureau it targets, its numeric state and the bureau's return message.
 */
package com.evvalio.sds.bureaudestination;

import com.evvalio.standardinfrastructure.distributedworkflow.DistributedWorkflow;
import com.evvalio.standardinfrastructure.workflow.WorkflowWithSubTxns;

import java.math.BigDecimal;

/**
 * Interface representing a bureau return request workflow.
 */
public interface BureauReturnRequest extends WorkflowWithSubTxns, DistributedWorkflow {
    public BigDecimal getOID();

    public BureauDestination getBureau();

    public int getState();
    
    public String getBureauReturnMessage();

}
