package com.evvalio.standardinfrastructure.workflow;

import java.math.BigDecimal;

/**
 * A workflow of the workflow engine: a persistent object that is moved on
 * one state at a time until it is complete.
 */
public interface Workflow
{
	/**
	 * @return true if this workflow has reached its final state
	 */
	public boolean isComplete();

	/**
	 * @return the primary key of this workflow
	 */
	public BigDecimal getPrimaryKey();

	/**
	 * @return the priority of this workflow
	 */
	public long getPriority();

	/**
	 * Passes an event to this workflow.
	 * @param eventNumber the number of the event
	 * @param data the data of the event
	 */
	public void processEvent(int eventNumber, Object data);

	public void setParentWorkflow(Workflow parentWorkflow) throws WorkflowException;

	public Workflow getParentWorkflow() throws WorkflowException;

	/**
	 * @return true if this workflow waits for an event before its next state change
	 */
	public boolean awaitingEvent();

	/**
	 * Moves this workflow on to its next state.
	 * @throws WorkflowException if the state change failed
	 */
	public void moveToNextState() throws WorkflowException;

	/**
	 * @return the names of the workflow resources the next state change needs
	 */
	public String[] getRequiredResources();
}
