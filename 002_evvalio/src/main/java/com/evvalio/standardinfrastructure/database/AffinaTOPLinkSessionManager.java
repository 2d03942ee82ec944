package com.evvalio.standardinfrastructure.database;

import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.standardinfrastructure.versioning.VersionMark;

import org.eclipse.persistence.sessions.DatabaseSession;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Hands out units of work on the database session of the process (one
 * session, shared by all session managers, logged in on first use).
 */
public class AffinaTOPLinkSessionManager
{
	private static DatabaseSession s_session = null;

	/**
	 * Set when the reference data project is in use.
	 */
	private static boolean s_referenceSession = false;

	private UnitOfWork m_unitOfWork = null;

	/**
	 * @return the database session of the process
	 */
	public static synchronized DatabaseSession getSession()
	{
		if (s_session == null)
		{
			s_session = TOPLinkDeploymentOrDevelopmentProjectCreator.createSession();
			s_session.setName(s_referenceSession ? "sds-reference" : "sds");
		}
		return s_session;
	}

	/**
	 * @return the unit of work of this manager, acquired when there is none
	 */
	public UnitOfWork getUnitOfWork()
	{
		if (m_unitOfWork == null)
		{
			m_unitOfWork = getSession().acquireUnitOfWork();
		}
		return m_unitOfWork;
	}

	/**
	 * Releases the unit of work of this manager.
	 */
	public void release()
	{
		if (m_unitOfWork != null)
		{
			m_unitOfWork.release();
			m_unitOfWork = null;
		}
	}

	/**
	 * Steps the configuration version within the unit of work, so that the
	 * holders of read-only caches see that the configuration changed.
	 */
	public static void updateConfigVersion(UnitOfWork uow)
	{
		VersionMark mark = (VersionMark) uow.readObject(VersionMark.class);
		if (mark == null)
		{
			mark = (VersionMark) uow.registerNewObject(new VersionMark());
		}
		mark.nextMark();
		Message.trace("Configuration version now " + mark.getMark());
	}

	/**
	 * Called by the reference data project: the session is the reference data session.
	 */
	public static void useReferenceSession()
	{
		s_referenceSession = true;
	}
}
