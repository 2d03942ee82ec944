package com.evvalio.standardinfrastructure.jms;

import java.util.Hashtable;

/**
 * Names the operations queue of a workflow engine service, to which operator
 * back ends address their commands (none of this application sends any).
 */
public class OperationsMessenger
{
	/**
	 * @param queueName the operations queue of the service (JNDI jmsdom/MQueues/&lt;queueName&gt;)
	 * @param environment the JNDI environment, null for the default one
	 */
	public OperationsMessenger(String queueName, Hashtable environment)
	{
	}
}
