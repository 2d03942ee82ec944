package com.evvalio.standardinfrastructure.distributedworkflow;

import java.math.BigDecimal;
import java.util.Vector;

import org.eclipse.persistence.expressions.ExpressionBuilder;
import org.eclipse.persistence.queries.ReadAllQuery;
import org.eclipse.persistence.queries.ReadObjectQuery;
import org.eclipse.persistence.sessions.DatabaseSession;
import org.eclipse.persistence.sessions.UnitOfWork;

import com.evvalio.standardinfrastructure.systemlogging.Message;

/**
 * The workflow engine of one service. It polls WORKFLOW_STUBS for the
 * runnable workflows of its service (ready, neither parked nor suspended),
 * wherever they were created, runs one step of each in a transaction of its
 * own, with the step's UnitOfWork bound for {@link WorkflowServices#getUnitOfWork()},
 * and acts on the step's {@link WorkflowReturn}: succeeded, the workflow runs
 * again; completed or failed, it ends and joins its parent; retrying, the step
 * is rolled back and runs again later; parked, the step is rolled back and the
 * workflow parked; fully forked, it waits until its children have joined.
 */
public class WorkflowEngine implements Runnable
{
	/** Time between two polls when no workflow was runnable (ms) */
	private static final long POLL_INTERVAL = 1000;

	private final DatabaseSession m_session;

	private final String m_serviceName;

	private volatile boolean m_running;

	private Thread m_thread;

	/**
	 * @param session the database session the engine works in
	 * @param serviceName the service whose workflows it runs
	 */
	public WorkflowEngine(DatabaseSession session, String serviceName)
	{
		m_session = session;
		m_serviceName = serviceName;
	}

	/**
	 * Starts the engine's thread.
	 */
	public void start()
	{
		m_running = true;
		m_thread = new Thread(this, "WorkflowEngine-" + m_serviceName);
		m_thread.start();
		Message.trace("Workflow engine of service " + m_serviceName + " started");
	}

	/**
	 * Stops the engine's thread once its current step is done.
	 */
	public void stop() throws InterruptedException
	{
		m_running = false;
		m_thread.interrupt();
		m_thread.join();
		Message.trace("Workflow engine of service " + m_serviceName + " stopped");
	}

	public void run()
	{
		while (m_running)
		{
			try
			{
				if (runReadySteps() == 0)
					Thread.sleep(POLL_INTERVAL);
			}
			catch (InterruptedException e)
			{
				return;
			}
			catch (RuntimeException e)
			{
				Message.error("Workflow engine of service " + m_serviceName + " failed to poll", e);
				try
				{
					Thread.sleep(POLL_INTERVAL);
				}
				catch (InterruptedException ie)
				{
					return;
				}
			}
		}
	}

	/**
	 * Runs one step of each workflow of the service that is runnable now.
	 * @return the number of steps run
	 */
	public int runReadySteps()
	{
		ExpressionBuilder stub = new ExpressionBuilder();
		ReadAllQuery query = new ReadAllQuery(WorkflowStub.class,
				stub.get("m_serviceName").equal(m_serviceName)
						.and(stub.get("m_state").equal(WorkflowStub.READY))
						.and(stub.get("m_parked").equal(false))
						.and(stub.get("m_suspended").equal(false)));
		query.addDescendingOrdering("m_priority");
		query.addAscendingOrdering("m_primaryKey");
		query.refreshIdentityMapResult();
		Vector stubs = (Vector) m_session.executeQuery(query);
		for (int i = 0; i < stubs.size(); i++)
		{
			step(((WorkflowStub) stubs.get(i)).getPrimaryKey());
		}
		return stubs.size();
	}

	/**
	 * Runs one step of a workflow and acts on its return.
	 */
	private void step(BigDecimal oid)
	{
		// other processes change the rows too: the step reads them afresh
		m_session.getIdentityMapAccessor().initializeAllIdentityMaps();
		UnitOfWork uow = m_session.acquireUnitOfWork();
		WorkflowServices.setUnitOfWork(uow);
		try
		{
			WorkflowStub stub = readStub(uow, oid);
			WorkflowReturn ret;
			try
			{
				stub.getWorkflow().setWorkflowStubOID(oid);
				ret = stub.getWorkflow().workflowMessage(stub);
			}
			catch (RuntimeException e)
			{
				ret = WorkflowReturn.createRetrying(0, e.toString(), e);
			}
			int type = ret == null ? WorkflowReturn.SUCCEEDED : ret.getType();
			if (type == WorkflowReturn.RETRYING || type == WorkflowReturn.PARKED)
			{
				uow.release();
				Message.error("Workflow " + stub.getWorkflow().getClass().getSimpleName() + " " + oid
						+ (type == WorkflowReturn.PARKED ? " parked: " : " will retry: ") + ret.getReason(), ret.getCause());
				if (type == WorkflowReturn.PARKED)
				{
					uow = m_session.acquireUnitOfWork();
					readStub(uow, oid).park(ret.getReason());
					uow.commit();
				}
				return;
			}
			stub.stepped(ret == null ? null : ret.getReason());
			act(uow, stub, type);
			uow.commit();
		}
		finally
		{
			WorkflowServices.setUnitOfWork(null);
		}
	}

	/**
	 * Acts on the return of a step, a join or a full join.
	 */
	private void act(UnitOfWork uow, WorkflowStub stub, int type)
	{
		if (type == WorkflowReturn.COMPLETED || type == WorkflowReturn.FAILED)
		{
			stub.setState(type == WorkflowReturn.COMPLETED ? WorkflowStub.COMPLETED : WorkflowStub.FAILED);
			WorkflowStub parent = stub.getParent();
			if (parent != null)
			{
				parent.childJoined();
				WorkflowReturn ret = parent.getWorkflow().workflowJoin(parent, type == WorkflowReturn.COMPLETED, stub);
				if (ret != null && ret.getType() == WorkflowReturn.FAILED)
					act(uow, parent, WorkflowReturn.FAILED);
				else if (parent.getState() == WorkflowStub.FORKED && parent.allChildrenJoined())
					fullyJoined(uow, parent);
			}
		}
		else if (type == WorkflowReturn.FULLY_FORKED)
		{
			stub.setState(WorkflowStub.FORKED);
			if (stub.allChildrenJoined())
				fullyJoined(uow, stub);
		}
	}

	/**
	 * All children of a fully forked workflow have joined: it goes on.
	 */
	private void fullyJoined(UnitOfWork uow, WorkflowStub stub)
	{
		stub.setState(WorkflowStub.READY);
		WorkflowReturn ret = stub.getWorkflow().workflowFullyJoined(stub);
		if (ret != null)
			act(uow, stub, ret.getType());
	}

	private WorkflowStub readStub(UnitOfWork uow, BigDecimal oid)
	{
		ReadObjectQuery query = new ReadObjectQuery(WorkflowStub.class,
				new ExpressionBuilder().get("m_primaryKey").equal(oid));
		query.refreshIdentityMapResult();
		return (WorkflowStub) uow.executeQuery(query);
	}
}
