package com.evvalio.standardinfrastructure.distributedworkflow;

import com.evvalio.cxf.ContainerExtension;
import com.evvalio.cxf.ContainerExtensionException;
import com.evvalio.standardinfrastructure.database.AffinaTOPLinkSessionManager;

/**
 * Container extension that starts the workflow engine when the container has
 * started. Subclasses do their own work before and after the engine starts.
 */
public abstract class WorkflowContainerExtension implements ContainerExtension
{
	private WorkflowEngine m_engine;

	public void initialise() throws ContainerExtensionException
	{
	}

	/**
	 * Runs {@link #beforeEngineStart()}, starts the engine, then runs {@link #afterEngineStart()}.
	 */
	public void containerStarted() throws ContainerExtensionException
	{
		beforeEngineStart();
		m_engine = new WorkflowEngine(AffinaTOPLinkSessionManager.getSession(), WorkflowEngineBean.getServiceName());
		m_engine.start();
		afterEngineStart();
	}

	/**
	 * Stops the engine.
	 */
	public void shutDown() throws ContainerExtensionException
	{
		try
		{
			m_engine.stop();
		}
		catch (InterruptedException e)
		{
			throw new ContainerExtensionException(e.toString());
		}
	}

	/** Called before the engine starts */
	public abstract void beforeEngineStart();

	/** Called after the engine has started */
	public abstract void afterEngineStart();
}
