package com.evvalio.standardinfrastructure.workflow;

/**
 * A workflow whose state changes may run sub-transactions of other workflows.
 */
public interface WorkflowWithSubTxns extends Workflow
{
	/**
	 * Runs the sub-transaction of another workflow within this one.
	 * @param subTxn the workflow whose sub-transaction runs
	 * @return true if the sub-transaction was processed
	 * @throws WorkflowException if it failed
	 */
	public boolean processSubTxn(WorkflowWithSubTxns subTxn) throws WorkflowException;

	/**
	 * @return true if the next state change has sub-transactions
	 */
	public boolean subTxnsInNextStateChange();
}
