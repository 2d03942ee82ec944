package com.evvalio.sds.servers.sds;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.activemq.broker.BrokerService;

import com.evvalio.cxf.ContainerExtension;
import com.evvalio.cxf.ContainerExtensionException;
import com.evvalio.sds.ejb.ext.AlarmManagerInitialisation;
import com.evvalio.sds.ejb.ext.ClientLocatorSetup;
import com.evvalio.sds.ejb.ext.ConfigSetup;
import com.evvalio.sds.ejb.ext.WorkflowEngineStartup;
import com.evvalio.standardinfrastructure.systemlogging.Message;

/**
 * The SDS server. It plays the container: it starts the JMS broker the naming
 * service points at (java.naming.provider.url), then runs the container
 * extensions - initialise() on each, then containerStarted() on each - and
 * calls shutDown() on each in reverse order when the process is stopped.
 */
public class SDSServer
{
	private ContainerExtension[] m_extensions;

	private BrokerService m_broker;

	public SDSServer(ContainerExtension[] extensions)
	{
		m_extensions = extensions;
	}

	/**
	 * Starts the broker and the container extensions.
	 */
	public void start() throws Exception
	{
		m_broker = new BrokerService();
		m_broker.setPersistent(false);
		m_broker.setUseJmx(false);
		m_broker.addConnector((String) new InitialContext().getEnvironment().get(Context.PROVIDER_URL));
		m_broker.start();
		for (int i = 0; i < m_extensions.length; i++)
		{
			m_extensions[i].initialise();
		}
		for (int i = 0; i < m_extensions.length; i++)
		{
			m_extensions[i].containerStarted();
		}
		Message.trace("SDS server " + Version.VERSION_NUMBER + " started");
	}

	/**
	 * Shuts the container extensions down in reverse order, then the broker.
	 */
	public void stop() throws Exception
	{
		for (int i = m_extensions.length - 1; i >= 0; i--)
		{
			try
			{
				m_extensions[i].shutDown();
			}
			catch (ContainerExtensionException e)
			{
				Message.error("Shut down of " + m_extensions[i].getClass().getName() + " failed", e);
			}
		}
		m_broker.stop();
		Message.trace("SDS server stopped");
	}

	public static void main(String[] args) throws Exception
	{
		final SDSServer server = new SDSServer(new ContainerExtension[] {
				new ConfigSetup(), new ClientLocatorSetup(),
				new AlarmManagerInitialisation(), new WorkflowEngineStartup() });
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			public void run()
			{
				try
				{
					server.stop();
				}
				catch (Exception e)
				{
					Message.error("SDS server stop failed", e);
				}
			}
		});
		Thread.currentThread().join();
	}
}
