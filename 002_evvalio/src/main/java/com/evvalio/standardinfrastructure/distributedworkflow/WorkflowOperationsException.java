/*
 * Checked exception that holds only a message text, no cause.
 */
package com.evvalio.standardinfrastructure.distributedworkflow;

public class WorkflowOperationsException extends Exception {
	public WorkflowOperationsException(String message) {
		super(message);
	}
}
