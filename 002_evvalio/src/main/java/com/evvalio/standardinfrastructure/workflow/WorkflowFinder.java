package com.evvalio.standardinfrastructure.workflow;

/**
 * Finds the persistent workflows of one kind, so that the engine can resume them.
 */
public interface WorkflowFinder
{
}
