package com.evvalio.standardinfrastructure.distributedworkflow;

/**
 * The engine's data of a running workflow, handed to each of its steps.
 */
public interface WorkflowData
{
	/**
	 * Starts a child workflow that joins this one when it ends.
	 * @param child the child workflow
	 */
	public void forkChild(DistributedWorkflow child);

	/**
	 * Starts an independent workflow.
	 * @param workflow the new workflow
	 */
	public void spawnWorkflow(DistributedWorkflow workflow);
}
