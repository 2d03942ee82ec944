package com.evvalio.standardinfrastructure.distributedworkflow;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A workflow for the engine tests: each step returns what the next letter of
 * its script says (S succeeded, C completed, F failed, P parked, R retrying
 * the first time, K forks two children that complete, then fully forked).
 * Its log records the steps and the joins.
 */
public class ScriptedWorkflow implements DistributedWorkflow {
	static boolean s_retried;

	private BigDecimal m_primaryKey;
	private String m_script;
	private int m_position;
	private String m_log = "";

	public ScriptedWorkflow() {
	}

	public ScriptedWorkflow(String script) {
		m_script = script;
	}

	public WorkflowReturn workflowMessage(WorkflowData workflow) {
		char step = m_script.charAt(m_position++);
		m_log += step;
		switch (step) {
		case 'C':
			return WorkflowReturn.createCompleted();
		case 'F':
			return WorkflowReturn.createFailed("scripted", null);
		case 'P':
			return WorkflowReturn.createParked("scripted");
		case 'R':
			if (!s_retried) {
				s_retried = true;
				return WorkflowReturn.createRetrying(0, "scripted", null);
			}
			return WorkflowReturn.createSucceeded();
		case 'K':
			workflow.forkChild(new ScriptedWorkflow("C"));
			workflow.forkChild(new ScriptedWorkflow("C"));
			return WorkflowReturn.createFullyForked(0);
		default:
			return WorkflowReturn.createSucceeded();
		}
	}

	public WorkflowReturn workflowJoin(WorkflowData workflow, boolean succeeded, WorkflowData child) {
		m_log += succeeded ? "j" : "x";
		return null;
	}

	public WorkflowReturn workflowFullyJoined(WorkflowData workflow) {
		m_log += "J";
		return WorkflowReturn.createSucceeded();
	}

	public WorkflowReturn workflowEvent(WorkflowData workflow, int eventNumber, Serializable data) {
		return null;
	}

	public WorkflowReturn workflowTimedOut(WorkflowData workflow) {
		return null;
	}

	public void setWorkflowStubOID(BigDecimal stubOID) {
	}

	public String getProfilingContext(WorkflowData workflow) {
		return null;
	}

	public String getLoggingContext(WorkflowData workflow) {
		return null;
	}

	public Boolean shouldLockWorkflow() {
		return null;
	}

	public String getTrackingId() {
		return null;
	}

	String getLog() {
		return m_log;
	}
}
