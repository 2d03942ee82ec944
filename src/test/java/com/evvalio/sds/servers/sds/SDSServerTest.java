package com.evvalio.sds.servers.sds;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.evvalio.cxf.ContainerExtension;

/** The server plays the container: extensions up in order, down in reverse. */
public class SDSServerTest {
	private final List<String> m_calls = new ArrayList<String>();

	private ContainerExtension extension(final String name) {
		return new ContainerExtension() {
			public void initialise() {
				m_calls.add("initialise " + name);
			}

			public void containerStarted() {
				m_calls.add("started " + name);
			}

			public void shutDown() {
				m_calls.add("shutDown " + name);
			}
		};
	}

	@Test
	public void bringsTheExtensionsUpInOrderAndDownInReverse() throws Exception {
		System.setProperty("java.naming.provider.url", "tcp://127.0.0.1:0");
		SDSServer server = new SDSServer(new ContainerExtension[] { extension("A"), extension("B") });
		server.start();
		server.stop();
		assertEquals("[initialise A, initialise B, started A, started B, shutDown B, shutDown A]", m_calls.toString());
	}
}
