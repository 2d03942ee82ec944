package com.evvalio.sds.bureaudestination;

import com.evvalio.standardinfrastructure.distributedworkflow.DistributedWorkflow;
import com.evvalio.standardinfrastructure.workflow.WorkflowWithSubTxns;

import java.math.BigDecimal;

/**
 * BureauReturnRequest represents a request to return a range of cards to a 
 * particular bureau.
 */
public interface BureauReturnRequest extends WorkflowWithSubTxns, DistributedWorkflow
{

	public static final String COPY_PROPERTY =
		"BureauReturnRequest.transport.safe";

	public BigDecimal getOID();

	public BureauDestination getBureau();

	public abstract int getState();	
	
	public abstract String getBureauReturnMessage();	
}
