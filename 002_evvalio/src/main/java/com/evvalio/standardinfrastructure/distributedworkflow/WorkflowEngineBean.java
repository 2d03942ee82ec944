package com.evvalio.standardinfrastructure.distributedworkflow;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Entry point of the workflow engine for the code that starts workflows.
 */
public class WorkflowEngineBean
{
	/** System property naming the engine service that runs the workflows started here */
	public static final String SERVICE_NAME_PROPERTY = "workflow.service.name";

	/** The service name when the property is not set */
	public static final String DEFAULT_SERVICE_NAME = "SDS";

	/**
	 * Creates the stub of a new workflow and registers it, and the workflow, in
	 * the UnitOfWork bound to the current thread ({@link WorkflowServices#getUnitOfWork()}).
	 * The engine runs the workflow once that UnitOfWork is committed.
	 * @param workflow the workflow to run
	 * @param priority its priority
	 * @param parent the stub the workflow joins when it ends, or null for an independent workflow
	 * @return the new stub
	 */
	public static WorkflowStub createWorkflowStub(DistributedWorkflow workflow, int priority, WorkflowStub parent)
	{
		UnitOfWork uow = WorkflowServices.getUnitOfWork();
		DistributedWorkflow registered = (DistributedWorkflow) uow.registerObject(workflow);
		WorkflowStub stub = new WorkflowStub(registered, priority, parent, getServiceName());
		return (WorkflowStub) uow.registerNewObject(stub);
	}

	/**
	 * @return the engine service name of this process
	 */
	public static String getServiceName()
	{
		return System.getProperty(SERVICE_NAME_PROPERTY, DEFAULT_SERVICE_NAME);
	}
}
