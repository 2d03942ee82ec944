package com.evvalio.standardinfrastructure.distributedworkflow;

import com.evvalio.standardinfrastructure.database.AffinaTOPLinkSessionManager;
import com.evvalio.standardinfrastructure.jms.OperationsMessenger;

import java.math.BigDecimal;

import org.eclipse.persistence.expressions.Expression;
import org.eclipse.persistence.expressions.ExpressionBuilder;
import org.eclipse.persistence.sessions.DatabaseSession;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Base of the operator back ends of an engine service: database access and the
 * lookup of workflow stubs.
 */
public class WorkflowOperations
{
	/**
	 * @param serviceName the engine service the operators work on
	 * @param dbManager the session manager of the service's database (the process
	 * has one database session, {@link AffinaTOPLinkSessionManager#getSession()})
	 * @param messenger the sender of commands to the service
	 */
	public WorkflowOperations(String serviceName, AffinaTOPLinkSessionManager dbManager, OperationsMessenger messenger)
	{
	}

	/**
	 * @return the database session; give it back with {@link #returnSession(DatabaseSession)}
	 */
	public DatabaseSession takeSession()
	{
		return AffinaTOPLinkSessionManager.getSession();
	}

	/**
	 * Gives back a session taken with {@link #takeSession()}. The session is shared
	 * by the process and stays logged in.
	 */
	public void returnSession(DatabaseSession session)
	{
	}

	/**
	 * @return a new UnitOfWork, to commit or roll back with the methods below
	 */
	public UnitOfWork takeUnitOfWork()
	{
		return takeSession().acquireUnitOfWork();
	}

	public void commitUnitOfWork(UnitOfWork uow)
	{
		uow.commit();
	}

	public void rollbackUnitOfWork(UnitOfWork uow)
	{
		uow.release();
	}

	/**
	 * @param type the simple class name of the workflow
	 * @param oid the primary key of the workflow
	 * @return the stub of that workflow, or null if there is none
	 */
	public WorkflowStub getWorkflowStubForWorkflow(String type, BigDecimal oid)
	{
		DatabaseSession session = takeSession();
		try
		{
			ExpressionBuilder builder = new ExpressionBuilder();
			Expression criteria = builder.getField("WORKFLOW_TYPE").equal(type)
					.and(builder.getField("WORKFLOW_OID").equal(oid));
			return (WorkflowStub) session.readObject(WorkflowStub.class, criteria);
		}
		finally
		{
			returnSession(session);
		}
	}
}
