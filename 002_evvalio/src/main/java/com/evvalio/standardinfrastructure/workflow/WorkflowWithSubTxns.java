package com.evvalio.standardinfrastructure.workflow;

/**
 * A workflow whose state changes may run sub-transactions of other workflows.
 */
public interface WorkflowWithSubTxns extends Workflow
{
}
