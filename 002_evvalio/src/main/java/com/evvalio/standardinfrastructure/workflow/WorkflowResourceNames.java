package com.evvalio.standardinfrastructure.workflow;

/**
 * Marks the class that names the workflow resources of an application.
 */
public interface WorkflowResourceNames
{
}
