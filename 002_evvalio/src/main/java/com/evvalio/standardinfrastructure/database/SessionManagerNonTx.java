package com.evvalio.standardinfrastructure.database;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * The unit of work of a standalone (console) program, outside any container transaction.
 */
public class SessionManagerNonTx
{
	private static AffinaTOPLinkSessionManager s_manager = new AffinaTOPLinkSessionManager();

	/**
	 * @return the unit of work of the program, acquired when there is none
	 */
	public static UnitOfWork getUnitOfWork()
	{
		return s_manager.getUnitOfWork();
	}

	/**
	 * Releases the unit of work of the program.
	 */
	public static void release()
	{
		s_manager.release();
	}
}
