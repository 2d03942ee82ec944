package com.evvalio.standardinfrastructure.distributedworkflow;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * The engine's persistent record of a workflow (table WORKFLOW_STUBS). The
 * workflow is referenced by WORKFLOW_TYPE (the simple class name of the
 * workflow) and WORKFLOW_OID (its primary key).
 */
public class WorkflowStub implements WorkflowData
{
	/** The workflow is waiting for its next step */
	public static final int READY = 0;
	/** The workflow is fully forked and waits for its children to join */
	public static final int FORKED = 1;
	/** The workflow has completed */
	public static final int COMPLETED = 2;
	/** The workflow has failed */
	public static final int FAILED = 3;

	/** OID */
	private BigDecimal m_primaryKey;
	/** WORKFLOW_TYPE and WORKFLOW_OID */
	private DistributedWorkflow m_workflow;
	/** SERVICE_NAME: the engine service that runs the workflow */
	private String m_serviceName;
	/** PARKED */
	private boolean m_parked;
	/** SUSPENDED */
	private boolean m_suspended;
	/** LAST_TXN_TIME: time of the last step */
	private Timestamp m_lastTxnTime;
	/** STATE: READY, FORKED, COMPLETED or FAILED */
	private int m_state;
	/** REASON: the reason given with the last return that had one */
	private String m_reason;
	/** PRIORITY */
	private int m_priority;
	/** PARENT_OID: the stub this workflow joins when it ends, or null */
	private WorkflowStub m_parent;
	/** CHILD_COUNT: children forked */
	private int m_childCount;
	/** JOINED_COUNT: children joined */
	private int m_joinedCount;

	/** For the persistence layer */
	public WorkflowStub()
	{
	}

	WorkflowStub(DistributedWorkflow workflow, int priority, WorkflowStub parent, String serviceName)
	{
		m_workflow = workflow;
		m_priority = priority;
		m_parent = parent;
		m_serviceName = serviceName;
		m_state = READY;
		m_lastTxnTime = new Timestamp(System.currentTimeMillis());
	}

	/**
	 * Starts a child workflow (in the current step's UnitOfWork) that joins this one.
	 */
	public void forkChild(DistributedWorkflow child)
	{
		m_childCount++;
		WorkflowEngineBean.createWorkflowStub(child, m_priority, this);
	}

	/**
	 * Starts an independent workflow in the current step's UnitOfWork.
	 */
	public void spawnWorkflow(DistributedWorkflow workflow)
	{
		WorkflowEngineBean.createWorkflowStub(workflow, m_priority, null);
	}

	/**
	 * @return true if every child forked so far has joined
	 */
	public boolean allChildrenJoined()
	{
		return m_joinedCount == m_childCount;
	}

	public BigDecimal getPrimaryKey()
	{
		return m_primaryKey;
	}

	public DistributedWorkflow getWorkflow()
	{
		return m_workflow;
	}

	public String getServiceName()
	{
		return m_serviceName;
	}

	public boolean isParked()
	{
		return m_parked;
	}

	public boolean isSuspended()
	{
		return m_suspended;
	}

	public Timestamp getLastTxnTime()
	{
		return m_lastTxnTime;
	}

	/**
	 * @return READY, FORKED, COMPLETED or FAILED
	 */
	public int getState()
	{
		return m_state;
	}

	/**
	 * @return the stub this workflow joins when it ends, or null
	 */
	WorkflowStub getParent()
	{
		return m_parent;
	}

	/**
	 * Records a step: its time and, when given, the reason of its return.
	 */
	void stepped(String reason)
	{
		m_lastTxnTime = new Timestamp(System.currentTimeMillis());
		if (reason != null)
			m_reason = reason;
	}

	/**
	 * @param state READY, FORKED, COMPLETED or FAILED
	 */
	void setState(int state)
	{
		m_state = state;
	}

	/**
	 * Parks the workflow: the engine runs it no more.
	 */
	void park(String reason)
	{
		m_parked = true;
		stepped(reason);
	}

	/**
	 * Counts a child that has joined.
	 */
	void childJoined()
	{
		m_joinedCount++;
	}
}
