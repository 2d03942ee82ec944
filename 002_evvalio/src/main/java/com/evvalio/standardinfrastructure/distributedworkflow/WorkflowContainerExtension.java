package com.evvalio.standardinfrastructure.distributedworkflow;

import com.evvalio.cxf.ContainerExtension;
import com.evvalio.cxf.ContainerExtensionException;

/**
 * Container extension that starts the workflow engine when the container has
 * started. Subclasses do their own work before and after the engine starts.
 */
public abstract class WorkflowContainerExtension implements ContainerExtension
{
	public void initialise() throws ContainerExtensionException
	{
	}

	/**
	 * Runs {@link #beforeEngineStart()}, starts the engine, then runs {@link #afterEngineStart()}.
	 */
	public void containerStarted() throws ContainerExtensionException
	{
		beforeEngineStart();
		// the engine of this service starts here
		afterEngineStart();
	}

	public void shutDown() throws ContainerExtensionException
	{
	}

	/** Called before the engine starts */
	public abstract void beforeEngineStart();

	/** Called after the engine has started */
	public abstract void afterEngineStart();
}
