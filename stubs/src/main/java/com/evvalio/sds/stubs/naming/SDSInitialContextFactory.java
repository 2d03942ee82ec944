/*
 * Stand-in for the application server's naming service (a host, not rebuilt here).
 * A plain JNDI InitialContextFactory, selected by jndi.properties, that hands the JMS names the code looks up
 * on to ActiveMQ: "jmsdom/MQueueFactory" is a connection factory for the broker at java.naming.provider.url,
 * "jmsdom/MQueues/<queue>" the queue of that name. "java:comp/env/ejb/StdBatchPackageSender" is the home of the
 * PackageSender bean (PackageSenderContainer).
 */
package com.evvalio.sds.stubs.naming;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;

import com.evvalio.sds.stubs.ejb.PackageSenderContainer;

import org.apache.activemq.jndi.ActiveMQInitialContextFactory;
import org.apache.activemq.jndi.LazyCreateContext;
import org.apache.activemq.jndi.ReadOnlyContext;

public class SDSInitialContextFactory extends ActiveMQInitialContextFactory
{
	public Context getInitialContext(Hashtable environment) throws NamingException
	{
		Hashtable<Object, Object> env = new Hashtable<Object, Object>(environment);
		env.put("connectionFactoryNames", "jmsdom/MQueueFactory");
		return super.getInitialContext(env);
	}

	protected ReadOnlyContext createContext(Hashtable environment, Map<String, Object> data)
	{
		data.put("jmsdom/MQueues", new LazyCreateContext()
		{
			protected Object createEntry(String name)
			{
				return createQueue(name);
			}
		});
		data.put("java:comp/env/ejb/StdBatchPackageSender", new PackageSenderContainer());
		return super.createContext(environment, data);
	}
}
