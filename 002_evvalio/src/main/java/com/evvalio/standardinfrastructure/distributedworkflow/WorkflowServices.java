package com.evvalio.standardinfrastructure.distributedworkflow;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Services of the workflow engine to the code it runs.
 */
public class WorkflowServices
{
	private static final ThreadLocal<UnitOfWork> s_unitOfWork = new ThreadLocal<UnitOfWork>();

	/**
	 * @return the UnitOfWork bound to the current thread: in a workflow step the
	 * step's transaction, elsewhere the one its caller has bound
	 */
	public static UnitOfWork getUnitOfWork()
	{
		return s_unitOfWork.get();
	}

	/**
	 * Binds a UnitOfWork to the current thread (null unbinds it). The engine binds
	 * the transaction of each step; a caller outside the engine binds its own
	 * before it creates workflows.
	 * @param uow the UnitOfWork
	 */
	public static void setUnitOfWork(UnitOfWork uow)
	{
		if (uow == null)
			s_unitOfWork.remove();
		else
			s_unitOfWork.set(uow);
	}
}
