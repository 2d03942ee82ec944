package com.evvalio.standardinfrastructure.distributedworkflow;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A workflow of the distributed workflow engine. The engine keeps a
 * {@link WorkflowStub} for it and calls these methods, one step per
 * transaction, with the stub as the {@link WorkflowData}.
 */
public interface DistributedWorkflow
{
	//////////////////////////////////////////////////////////////////////////////
	// WorkflowHandler methods
	//////////////////////////////////////////////////////////////////////////////

	/**
	 * Runs the next step of this workflow.
	 * @param workflow the engine's data of this workflow
	 * @return what the engine does next with this workflow
	 */
	public WorkflowReturn workflowMessage(WorkflowData workflow);

	/**
	 * Passes an event to this workflow.
	 */
	public WorkflowReturn workflowEvent(WorkflowData workflow, int eventNumber, Serializable data);

	/**
	 * Tells this workflow that it has timed out.
	 */
	public WorkflowReturn workflowTimedOut(WorkflowData workflow);

	/**
	 * Tells this workflow that one of its forked children has ended.
	 * @param workflow the engine's data of this workflow
	 * @param succeeded true if the child completed, false if it failed
	 * @param childData the engine's data of the child (read only)
	 */
	public WorkflowReturn workflowJoin(WorkflowData workflow, boolean succeeded, WorkflowData childData);

	/**
	 * Tells this workflow, once fully forked, that all its children have ended.
	 */
	public WorkflowReturn workflowFullyJoined(WorkflowData workflow);

	/**
	 * Gives this workflow the primary key of its stub.
	 */
	public void setWorkflowStubOID(BigDecimal stubOID);

	//////////////////////////////////////////////////////////////////////////////
	// ProfilingWorkflowHandler methods
	//////////////////////////////////////////////////////////////////////////////

	/**
	 * @return a short description of the current step, for profiling
	 */
	public String getProfilingContext(WorkflowData workflow);

	//////////////////////////////////////////////////////////////////////////////
	// LoggingWorkflowHandler methods
	//////////////////////////////////////////////////////////////////////////////

	/**
	 * @return the prefix of the engine's log lines about this workflow
	 */
	public String getLoggingContext(WorkflowData workflow);

	//////////////////////////////////////////////////////////////////////////////
	// LockingWorkflowHandler methods
	//////////////////////////////////////////////////////////////////////////////

	/**
	 * @return TRUE to always lock this workflow during a step, FALSE never,
	 * null for the engine's default
	 */
	public Boolean shouldLockWorkflow();

	/**
	 * @return the tracking id this workflow works for, or null if none
	 */
	public String getTrackingId();
}
