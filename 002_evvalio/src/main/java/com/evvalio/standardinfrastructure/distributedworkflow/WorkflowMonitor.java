package com.evvalio.standardinfrastructure.distributedworkflow;

import java.math.BigDecimal;
import java.util.Iterator;

import org.eclipse.persistence.exceptions.DatabaseException;
import org.eclipse.persistence.expressions.ExpressionBuilder;
import org.eclipse.persistence.sessions.Session;

/**
 * Read-only view of the workflow stubs, for operators.
 */
public class WorkflowMonitor
{
	private final Session m_session;

	/**
	 * @param session the session to read the stubs with
	 */
	public WorkflowMonitor(Session session)
	{
		m_session = session;
	}

	/**
	 * @param oid the primary key of a workflow stub
	 * @return the stubs of the children forked by that workflow
	 * @throws WorkflowOperationsException if they cannot be read
	 */
	public Iterator getChildrenOfWorkflowWithOID(BigDecimal oid) throws WorkflowOperationsException
	{
		try
		{
			ExpressionBuilder builder = new ExpressionBuilder();
			return m_session.readAllObjects(WorkflowStub.class, builder.getField("PARENT_OID").equal(oid)).iterator();
		}
		catch (DatabaseException e)
		{
			throw new WorkflowOperationsException("Unable to read the children of workflow stub " + oid + ": " + e.getMessage());
		}
	}
}
