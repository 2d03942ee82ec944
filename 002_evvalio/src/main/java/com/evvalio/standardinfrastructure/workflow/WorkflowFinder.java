package com.evvalio.standardinfrastructure.workflow;

/**
 * Finds the persistent workflows of one kind, so that the engine can resume them.
 */
public interface WorkflowFinder
{
	/**
	 * @param key the key of the workflow (its primary key as a string)
	 * @return the workflow with that key
	 * @throws WorkflowException if it cannot be read
	 */
	public Workflow findInstance(String key) throws WorkflowException;

	/**
	 * @return the workflows that are not yet complete
	 * @throws WorkflowException if they cannot be read
	 */
	public Workflow[] findPendingWorkflows() throws WorkflowException;
}
