package com.evvalio.standardinfrastructure.workflow;

/**
 * A named resource that workflows need, for example an outside system, which is
 * either available or not.
 */
public class WorkflowResourceDelegate
{
	private final String m_name;
	private boolean m_available;

	/**
	 * Construct a new Workflow Resource with the given name.
	 */
	public WorkflowResourceDelegate(String name)
	{
		this(name, true);
	}

	/**
	 * Construct a new Workflow Resource with the given name and the given concurrency
	 * (no workflow engine of this application limits the concurrency).
	 */
	public WorkflowResourceDelegate(String name, int maxConcurrent)
	{
		this(name, true);
	}

	/**
	 * Construct a new Workflow Resource with the given name and the given availability.
	 */
	public WorkflowResourceDelegate(String name, boolean available)
	{
		m_name = name;
		m_available = available;
	}

	/**
	 * Set the availability of this Workflow Resource.
	 * @param available the new availability
	 */
	public void setAvailability(boolean available)
	{
		m_available = available;
	}

	public boolean getAvailability()
	{
		return m_available;
	}

	public String getName()
	{
		return m_name;
	}
}
