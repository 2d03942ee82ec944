package com.evvalio.standardinfrastructure.workflow;

/**
 * A workflow of the workflow engine: a persistent object that is moved on
 * one state at a time until it is complete.
 */
public interface Workflow
{
}
