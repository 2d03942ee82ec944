/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package com.evvalio.standardinfrastructure.workflow;

public class WorkflowException extends Exception {
	public WorkflowException(String message) {
		super(message);
	}
}
