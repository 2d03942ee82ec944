package com.evvalio.standardinfrastructure.distributedworkflow;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Summary of one workflow for operator screens.
 */
public abstract class WorkflowOperationsAdapter
{
	protected WorkflowStub stub;

	protected WorkflowOperationsAdapter(WorkflowStub stub)
	{
		this.stub = stub;
	}

	/**
	 * @return PARKED, SUSPENDED or the engine state of the workflow
	 */
	public String getWorkflowState()
	{
		if (stub.isParked())
			return "PARKED";
		if (stub.isSuspended())
			return "SUSPENDED";
		switch (stub.getState())
		{
		case WorkflowStub.FORKED:
			return "FORKED";
		case WorkflowStub.COMPLETED:
			return "COMPLETED";
		case WorkflowStub.FAILED:
			return "FAILED";
		default:
			return "READY";
		}
	}

	public Timestamp getLastStateTransitionTime()
	{
		return stub.getLastTxnTime();
	}

	public BigDecimal getWorkflowStubOID()
	{
		return stub.getPrimaryKey();
	}
}
