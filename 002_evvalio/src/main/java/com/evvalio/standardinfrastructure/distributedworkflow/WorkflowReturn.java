package com.evvalio.standardinfrastructure.distributedworkflow;

/**
 * What a workflow step tells the engine to do next.
 */
public class WorkflowReturn
{
	/** The step succeeded: run the next one */
	public static final int SUCCEEDED = 0;
	/** The workflow has completed */
	public static final int COMPLETED = 1;
	/** The workflow has failed */
	public static final int FAILED = 2;
	/** The step failed: roll back and run it again later */
	public static final int RETRYING = 3;
	/** The step failed: roll back and park the workflow */
	public static final int PARKED = 4;
	/** All children are forked: wait until they have joined */
	public static final int FULLY_FORKED = 5;
	/** Nothing to do now */
	public static final int NULL = 6;

	private final int m_type;
	private final String m_reason;
	private final Throwable m_cause;

	private WorkflowReturn(int type, String reason, Throwable cause)
	{
		m_type = type;
		m_reason = reason;
		m_cause = cause;
	}

	public static WorkflowReturn createSucceeded()
	{
		return new WorkflowReturn(SUCCEEDED, null, null);
	}

	public static WorkflowReturn createCompleted()
	{
		return new WorkflowReturn(COMPLETED, null, null);
	}

	public static WorkflowReturn createFailed()
	{
		return new WorkflowReturn(FAILED, null, null);
	}

	public static WorkflowReturn createFailed(String reason, Throwable cause)
	{
		return new WorkflowReturn(FAILED, reason, cause);
	}

	/**
	 * @param delay the delay before the step runs again (the engine does not read it)
	 */
	public static WorkflowReturn createRetrying(int delay, String reason, Throwable cause)
	{
		return new WorkflowReturn(RETRYING, reason, cause);
	}

	public static WorkflowReturn createParked(String reason)
	{
		return new WorkflowReturn(PARKED, reason, null);
	}

	/**
	 * @param delay the delay before the engine looks at the children (the engine does not read it)
	 */
	public static WorkflowReturn createFullyForked(int delay)
	{
		return new WorkflowReturn(FULLY_FORKED, null, null);
	}

	public static WorkflowReturn createNull(String reason)
	{
		return new WorkflowReturn(NULL, reason, null);
	}

	/**
	 * @return one of SUCCEEDED, COMPLETED, FAILED, RETRYING, PARKED, FULLY_FORKED, NULL
	 */
	public int getType()
	{
		return m_type;
	}

	public String getReason()
	{
		return m_reason;
	}

	public Throwable getCause()
	{
		return m_cause;
	}
}
